package nl.galtatia.mrtd.util;

/** A result that comes later: it is handed to one of the two handlers. */
public interface Completable<T> extends Cancellable {

  /**
   * Registers both handlers at once; the result goes to one of them.
   */
  void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler);
}
