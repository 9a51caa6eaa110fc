package nl.galtatia.mrtd.model;

import lombok.Getter;
import lombok.Setter;

/** An exception noted during a session: its level name, category, message and stack trace. */
@Getter
@Setter
public class ExceptionLogItem extends Timestamped<ExceptionLogItem> {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the level's name as text, not a Level.
   */
  private String level;
  private String category;
  private String message;
  private String stackTrace;

  public ExceptionLogItem() {
    // The class is passed to Timestamped to match its self-referencing type parameter.
    super(ExceptionLogItem.class);
  }
}
