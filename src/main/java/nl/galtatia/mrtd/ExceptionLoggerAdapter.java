package nl.galtatia.mrtd;

import java.util.logging.Level;

/** An {@link ExceptionLogger} that drops what it is given. */
public class ExceptionLoggerAdapter implements ExceptionLogger {

  /**
   * Use this where no reporting is wanted; subclasses may override log.
   */
  @Override
  public void log(Level level, Throwable throwable) {
    // Nothing to report to.
  }
}
