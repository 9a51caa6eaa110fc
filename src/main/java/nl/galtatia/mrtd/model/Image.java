/*
 * Holds one encoded image (a MIME type, pixel dimensions and an optional byte payload) and hands
 * it to pluggable decoders. Every public constructor funnels into the package-private byte-array
 * constructor, which takes a private copy of the bytes and computes their SHA-256 digest. Identity
 * is based on that digest, not on the raw bytes. Decoders are kept in one static map shared by all
 * instances, keyed by the class they produce, and getImage looks a decoder up there and passes it
 * this image to decode.
 */
package nl.galtatia.mrtd.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.util.Completable;

/**
 * Abstraction of an image.
 */
public class Image implements Serializable {

  public static enum ImageDataType {

    TYPE_JPEG,

    TYPE_JPEG2000,

    TYPE_WSQ,

    TYPE_PNG;
  }

  public static enum ImageColorSpace {

    UNSPECIFIED,

    RGB24,

    YUV422,

    GRAY8,

    OTHER
  }

  public static final String PNG_MIME_TYPE = "image/png";

  public static final String JPEG_MIME_TYPE = "image/jpeg";

  public static final String JPEG2000_MIME_TYPE = "image/jp2";

  public static final String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";

  public static final String WSQ_MIME_TYPE = "image/x-wsq";

  private static final long serialVersionUID = 1;

  private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");

  /**
   * Lookups use the exact Class object passed to getImage, so a decoder is found only under the
   * same class it reports as its return type.
   */
  protected static final Map<Class<?>, ImageDecoder<?>> imageDecoders = new HashMap<Class<?>,
      ImageDecoder<?>>();

  private int width;

  private int height;

  protected String mimeType;

  private byte[] imageData;

  /**
   * Byte count of the stored payload, set to 0 when there is no payload.
   */
  private Integer fileSize;

  /**
   * Stays null when there is no payload or SHA-256 is unavailable, unless putSHA256Hash fills it
   * later.
   */
  private byte[] sha256Sum;

  private boolean isRenderable;

  /**
   * A later decoder with the same return type replaces the earlier one, and the change is seen by
   * every Image.
   */
  public static final void addDecoder(final ImageDecoder<?> decoder) {
    imageDecoders.put(decoder.getReturnType(), decoder);
  }

  /**
   * Drains the stream in chunks of at most 1024 bytes until read returns -1. A null stream, an
   * empty stream or an IOException all yield null, and any bytes read before the exception are
   * dropped.
   */
  private static byte[] toByteArray(final InputStream inputStream) {
    if (inputStream == null) {
      return null;
    }
    final int bufSize = 1024;
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      final byte[] buffer = new byte[bufSize];
      int read;
      do {
        read = inputStream.read(buffer, 0, bufSize);
        if (read == -1) {
          break;
        }
        baos.write(buffer, 0, read);
      } while (true);
      baos.flush();
      final byte[] imageData = baos.toByteArray();
      if (imageData.length == 0) {
        return null;
      }
      return imageData;
    } catch (final IOException e) {
      LOGGER.log(Level.WARNING, "Unexpected IO exception", e);
    } finally {
      if (baos != null) {
        try {
          baos.close();
        } catch (final IOException e) {
          LOGGER.log(Level.FINE, "Ignored", e);
        }
      }
    }
    return null;
  }

  /**
   * A null type throws NullPointerException from the switch. The final throw is reached only for a
   * constant the switch does not list.
   */
  public static String toMimeType(final ImageDataType type) {
    switch (type) {
      case TYPE_PNG:
        return PNG_MIME_TYPE;
      case TYPE_JPEG:
        return JPEG_MIME_TYPE;
      case TYPE_JPEG2000:
        return JPEG2000_MIME_TYPE;
      case TYPE_WSQ:
        return WSQ_MIME_TYPE;
    }
    throw new IllegalArgumentException("Unknown image type");
  }

  public Image(final int width, final int height, final ImageDataType type,
      final byte[] imageData) {
    this(width, height, toMimeType(type), imageData, true);
  }

  public Image(final int width, final int height, final ImageDataType type,
      final InputStream inputStream) {
    this(width, height, toMimeType(type), inputStream);
  }

  public Image(final int width, final int height, final ImageDataType type,
      final InputStream inputStream, final boolean isRenderable) {
    this(width, height, toMimeType(type), inputStream, isRenderable);
  }

  public Image(final int width, final int height, final String mimeType) {
    this(width, height, mimeType, (InputStream) null);
  }

  public Image(final int width, final int height, final String mimeType,
      final InputStream inputStream) {
    this(width, height, mimeType, toByteArray(inputStream), true);
  }

  public Image(final int width, final int height, final String mimeType,
      final InputStream inputStream, final boolean isRenderable) {
    this(width, height, mimeType, toByteArray(inputStream), isRenderable);
  }

  /**
   * Both null and empty data leave imageData and sha256Sum null, with fileSize 0. Otherwise the
   * caller's array is copied, so later changes to it do not affect this image, and the digest is
   * taken over those same bytes. If SHA-256 cannot be obtained, the failure is only logged and the
   * image keeps no digest.
   */
  Image(final int width, final int height, final String mimeType, final byte[] imageData,
      final boolean isRenderable) {
    this.width = width;
    this.height = height;
    this.mimeType = mimeType;
    if (imageData == null || imageData.length == 0) {
      /* An empty array is treated as no image data. */
      this.imageData = null;
      fileSize = 0;
    } else {
      this.imageData = new byte[imageData.length];
      System.arraycopy(imageData, 0, this.imageData, 0, imageData.length);
      fileSize = imageData.length;
      try {
        final MessageDigest hashFunction = MessageDigest.getInstance("SHA-256");
        this.sha256Sum = hashFunction.digest(imageData);
      } catch (final NoSuchAlgorithmException e) {
        LOGGER.log(Level.SEVERE, "Cannot get SHA-256 algorithm", e);
      }
    }
    this.isRenderable = isRenderable;
  }

  /**
   * Compares dimensions, MIME type and digest only, so the payload is matched through its hash,
   * and isRenderable and fileSize are ignored. Two images without data have null digests, so they
   * are equal whenever their dimensions and MIME type match.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Image other = (Image) obj;
    if (height != other.height) {
      return false;
    }
    if (mimeType == null) {
      if (other.mimeType != null) {
        return false;
      }
    } else if (!mimeType.equals(other.mimeType)) {
      return false;
    }
    if (!Arrays.equals(sha256Sum, other.sha256Sum)) {
      return false;
    }
    if (width != other.width) {
      return false;
    }
    return true;
  }

  /**
   * Gets the height.
   * 
   * @return a number of pixels.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Gets an image (e.g., a java.awt.Image) from the image bytes.
   * 
   * @param targetClazz the class of the image (e.g., java.awt.Image)
   * 
   * @return an object.
   */
  @SuppressWarnings("unchecked")
  public <T> Completable<T> getImage(final Class<T> targetClazz) {
    // The renderable check comes first, so a non-renderable image throws even when no decoder or
    // data exists.
    if (!isRenderable) {
      throw new IllegalStateException("Image should not be rendered");
    }
    // Returns null, rather than throwing, when no decoder is registered for exactly this class.
    if (!imageDecoders.containsKey(targetClazz)) {
      return null;
    }
    final ImageDecoder<T> decoder = (ImageDecoder<T>) imageDecoders.get(targetClazz);
    if (imageData == null || imageData.length == 0) {
      return null;
    }
    return decoder.decodeImage(this);
  }

  /**
   * Gets the image data
   * 
   * @return a stream containing the image data.
   */
  public InputStream getImageData() {
    // Each call returns a fresh stream positioned at the first byte, so callers can read the data
    // more than once.
    if (imageData == null || imageData.length == 0) {
      return null;
    }
    return new ByteArrayInputStream(imageData);
  }

  /**
   * Gets the image data as byte array
   * 
   * @return a byte array containing the image data
   */
  public byte[] getImageDataBytes() {
    // Returns a copy, so callers cannot change the stored payload or desynchronise it from its
    // digest.
    if (imageData == null) {
      return null;
    }
    return Arrays.copyOf(imageData, imageData.length);
  }

  /**
   * Gets the MIME type of the image data.
   * 
   * @return a string.
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * Get the SHA256 of the image data.
   * 
   * @return a byte array, digest of the image data.
   */
  public byte[] getSha256Sum() {
    if (sha256Sum == null) {
      return null;
    }
    return Arrays.copyOf(sha256Sum, sha256Sum.length);
  }

  /**
   * Gets the width.
   * 
   * @return a number of pixels.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Uses the same four fields as equals, so equal images always produce equal hash codes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + height;
    result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
    result = prime * result + Arrays.hashCode(sha256Sum);
    result = prime * result + width;
    return result;
  }

  /**
   * Gets whether the image is supposed to be renderable (displayed in GUI) or not.
   * 
   * @return a boolean.
   */
  public boolean isRenderable() {
    return isRenderable;
  }

  /**
   * Only sets the SHA256 sum (hash) if it is not already set.
   * 
   * @param sha256Sum The digest of the image data.
   */
  public void putSHA256Hash(byte[] sha256Sum) {
    // A digest that is already stored is never overwritten, and a null argument is ignored. This
    // only changes an image that had no payload or could not compute a hash.
    if (this.sha256Sum == null && sha256Sum != null) {
      this.sha256Sum = Arrays.copyOf(sha256Sum, sha256Sum.length);
    }
  }

  @Override
  public String toString() {
    return "Image [width=" + width + ", height=" + height + "]";
  }
}
