package nl.galtatia.mrtd.util;

/** Receives the result of a {@link Completable}. */
public interface SuccessHandler<T> {

  /**
   * Called with the value a Completable produced.
   */
  void onSuccess(T result);
}
