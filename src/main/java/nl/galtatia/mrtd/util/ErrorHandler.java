package nl.galtatia.mrtd.util;

/** Receives the failure of a {@link Completable}. */
public interface ErrorHandler {

  /**
   * Called with the cause when a Completable fails.
   */
  void onError(Throwable error);
}
