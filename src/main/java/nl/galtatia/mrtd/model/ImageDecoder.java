package nl.galtatia.mrtd.model;

import nl.galtatia.mrtd.util.Completable;

/** Decodes an {@link Image} into an object of the return type, such as a platform bitmap. */
public interface ImageDecoder<T> {

  Completable<T> decodeImage(Image image);

  /**
   * The runtime class of T, which erasure hides from the generic type.
   */
  Class<T> getReturnType();
}
