package nl.galtatia.mrtd;

import java.util.logging.Level;

/** Receives exceptions that a read survived, to report or log them. */
public interface ExceptionLogger {

  /**
   * Called for exceptions that were already handled; the level gives their severity.
   */
  void log(Level level, Throwable throwable);
}
