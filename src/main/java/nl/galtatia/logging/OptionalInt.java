package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Container that may or may not hold an {@code int} value.
 */
public final class OptionalInt {
    /**
     * Common instance for empty {@code OptionalInt}.
     */
    private static final OptionalInt EMPTY = new OptionalInt();

    /**
     * The value, if present.
     */
    private final int value;

    /**
     * If true then the value is present, otherwise no value is present.
     */
    private final boolean present;

    /**
     * Constructs an empty instance.
     */
    private OptionalInt() {
        // The placeholder 0 means presence must be checked before value in equals, or empty would
        // equal of(0).
        this.value = 0;
        this.present = false;
    }

    /**
     * Returns an empty {@code OptionalInt} instance.
     *
     * @return an empty {@code OptionalInt} instance.
     */
    public static OptionalInt empty() {
        return EMPTY;
    }

    /**
     * Returns an {@code OptionalInt} with the specified present value.
     *
     * @param value the value to be present
     * @return an {@code OptionalInt} with the value present
     */
    public static OptionalInt of(final int value) {
        Objects.requireNonNull(value);
        // A new instance is made on every call, so two present instances may be equal without
        // being the same object.
        return new OptionalInt(value);
    }

    /**
     * Indicates whether some other object is "equal to" this OptionalInt. The other object is
     * considered equal if:
     * <ul>
     * <li>it is also an {@code OptionalInt} and;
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

        if (!(obj instanceof OptionalInt)) {
            return false;
        }

        final OptionalInt other = (OptionalInt) obj;
        // Presence is compared before value because an empty instance stores 0, which would
        // otherwise equal of(0).
        if (!isPresent()) {
            return !other.isPresent();
        }

        if (!other.isPresent()) {
            return false;
        }

        // Reached only when both are present.
        return value == other.value;
    }

    /**
     * If a value is present in this {@code OptionalInt}, returns the value, otherwise throws
     * {@code NoSuchElementException}.
     *
     * @return the value held by this {@code OptionalInt}
     * @throws NoSuchElementException if there is no value present
     * @see OptionalInt#isPresent()
     */
    public int getasInt() {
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
        // Empty hashes to 0, and so does of(0); equals still tells them apart, so this only costs
        // a collision.
        if (!isPresent()) {
            return 0;
        }
        // For an int, Integer.hashCode returns the value itself, so of(42) hashes to 42.
        return Integer.hashCode(value);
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
    public int orElse(final int other) {
        // The default is returned only when empty; a present 0 is kept.
        return isPresent() ? value : other;
    }

    /**
     * Returns the value as an {@link Integer}, or {@code null} if no value is present.
     *
     * @return the boxed value or {@code null}
     */
    public Integer toInteger() {
        // The ternary's type is Integer, so value is boxed and the null branch is returned without
        // unboxing.
        return isPresent() ? value : null;
    }

    /**
     * Returns a non-empty string representation of this {@code OptionalInt} suitable for debugging.
     *
     * @return the string representation of this instance
     */
    @Override
    public String toString() {
        // Empty prints "OptionalInt[]", while of(0) prints "OptionalInt[0]".
        return String.format("OptionalInt[%s]", present ? value : "");
    }

    /**
     * Constructs an instance with the value present.
     *
     * @param value the int value occupying the <code>OptionalInt</code>
     */
    private OptionalInt(final int value) {
        this.value = value;
        this.present = true;
    }
}
