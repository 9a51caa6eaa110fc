package nl.galtatia.mrtd.util;

/** Something running that can be stopped. */
public interface Cancellable {

  /**
   * May be called while the work is still running, to stop it early.
   */
  void cancel();
}
