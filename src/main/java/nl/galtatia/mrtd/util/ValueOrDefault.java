/*
 * Unboxes nullable wrapper values for boolean, int, long and short, substituting a default when
 * the value is null. The one-argument forms use the type default, which is false or zero, and the
 * two-argument forms let the caller choose it. In both cases callers avoid the
 * NullPointerException that plain auto-unboxing of null throws.
 */
package nl.galtatia.mrtd.util;

public class ValueOrDefault {

  public static final boolean DEFAULT_BOOLEAN = false;
  public static final int DEFAULT_INT = 0;
  public static final long DEFAULT_LONG = 0L;
  public static final short DEFAULT_SHORT = 0;

  /**
   * Only static methods are offered, so instances cannot be created.
   */
  private ValueOrDefault() {}

  public static boolean valueOrDefault(Boolean value) {
    return valueOrDefault(value, DEFAULT_BOOLEAN);
  }

  public static boolean valueOrDefault(Boolean value, boolean defaultValue) {
    // The wrapper is unboxed only on the non-null branch, so null never reaches unboxing; for
    // example null with default true returns true.
    return value == null ? defaultValue : value;
  }

  public static int valueOrDefault(Integer value) {
    return valueOrDefault(value, DEFAULT_INT);
  }

  public static int valueOrDefault(Integer value, int defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static long valueOrDefault(Long value) {
    return valueOrDefault(value, DEFAULT_LONG);
  }

  public static long valueOrDefault(Long value, long defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static short valueOrDefault(Short value) {
    return valueOrDefault(value, DEFAULT_SHORT);
  }

  public static short valueOrDefault(Short value, short defaultValue) {
    // Both branches have type short, so the result is never widened to int.
    return value == null ? defaultValue : value;
  }
}
