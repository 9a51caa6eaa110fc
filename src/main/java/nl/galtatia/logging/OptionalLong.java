package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Container that may or may not hold a {@code long} value.
 */
public final class OptionalLong {
    /**
     * Common instance for empty {@code OptionalLong}.
     */
    private static final OptionalLong EMPTY = new OptionalLong();

    /**
     * The value, if present.
     */
    private final long value;

    /**
     * If true then the value is present, otherwise no value is present.
     */
    private final boolean present;

    /**
     * Constructs an empty instance.
     */
    private OptionalLong() {
        // The placeholder 0 means presence must be checked before value in equals, or empty would
        // equal of(0L).
        this.value = 0;
        this.present = false;
    }

    /**
     * Returns an empty {@code OptionalLong} instance.
     *
     * @return an empty {@code OptionalLong} instance.
     */
    public static OptionalLong empty() {
        return EMPTY;
    }

    /**
     * Returns an {@code OptionalLong} with the specified present value.
     *
     * @param value the value to be present
     * @return an {@code OptionalLong} with the value present
     */
    public static OptionalLong of(final long value) {
        Objects.requireNonNull(value);
        // A new instance is made on every call; equality rests on equals, not identity.
        return new OptionalLong(value);
    }

    /**
     * Indicates whether some other object is "equal to" this OptionalLong. The other object is
     * considered equal if:
     * <ul>
     * <li>it is also an {@code OptionalLong} and;
     * <li>both instances have no value present or;
     * <li>the present values are "equal to" each other via {@code ==}.
     * </ul>
     *
     * @param obj an object to be tested for equality
     * @return {@code true} if the other object is "equal to" this object otherwise {@code false}
     */
    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut; it is needed only for speed because EMPTY is shared.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OptionalLong)) {
            return false;
        }

        final OptionalLong other = (OptionalLong) obj;
        // Presence is compared before value because an empty instance stores 0, which would
        // otherwise equal of(0L).
        if (!isPresent()) {
            return !other.isPresent();
        }

        if (!other.isPresent()) {
            return false;
        }

        // Reached only when both are present; all 64 bits are compared.
        return value == other.value;
    }

    /**
     * If a value is present in this {@code OptionalLong}, returns the value, otherwise throws
     * {@code NoSuchElementException}.
     *
     * @return the value held by this {@code OptionalLong}
     * @throws NoSuchElementException if there is no value present
     * @see OptionalLong#isPresent()
     */
    public long getasLong() {
        if (!present) {
            throw new NoSuchElementException("Optional is empty");
        }
        return value;
    }

    /**
     * Return the hash code value of the present value, if any, or 0 (zero) if no value is present.
     *
     * @return hash code value of the present value or 0 if no value is present
     */
    @Override
    public int hashCode() {
        // Empty hashes to 0, and so does of(0L); equals still tells them apart.
        if (!isPresent()) {
            return 0;
        }
        // Folds the high 32 bits into the low 32 bits by XOR, so 1L << 32 and 1L both hash to 1
        // while still being unequal.
        return Long.hashCode(value);
    }

    /**
     * Return {@code true} if there is a value present otherwise {@code false}.
     *
     * @return {@code true} if there is a value present otherwise {@code false}
     */
    public boolean isPresent() {
        return present;
    }

    /**
     * If a value is present, return the value otherwise return the default value, {@code other}.
     *
     * @param other the value to return if there is no value present
     * @return the value present or the provided default value if no value is present
     */
    public long orElse(final long other) {
        // The default is returned only when empty; a present 0L is kept.
        return isPresent() ? value : other;
    }

    /**
     * Returns the value as a {@link Long}, or {@code null} if no value is present.
     *
     * @return the boxed value or {@code null}
     */
    public Long toLong() {
        // The ternary's type is Long, so value is boxed and the null branch is returned without
        // unboxing.
        return isPresent() ? value : null;
    }

    /**
     * Returns a non-empty string representation of this {@code OptionalLong} suitable for debugging.
     *
     * @return the string representation of this instance
     */
    @Override
    public String toString() {
        // Empty prints "OptionalLong[]", while of(0L) prints "OptionalLong[0]".
        return String.format("OptionalLong[%s]", present ? value : "");
    }

    /**
     * Constructs an instance with the value present.
     *
     * @param value the long value occupying the <code>OptionalLong</code>
     */
    private OptionalLong(final long value) {
        this.value = value;
        this.present = true;
    }
}
