package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Container that may or may not hold a {@code boolean} value.
 */
public final class OptionalBoolean {
    /**
     * Common instance for <code>{@code true}</code>.
     */
    private static final OptionalBoolean TRUE = new OptionalBoolean(true);

    /**
     * Common instance for <code>{@code false}</code>.
     */
    private static final OptionalBoolean FALSE = new OptionalBoolean(false);

    /**
     * Common instance for empty {@code OptionalBoolean}.
     */
    private static final OptionalBoolean EMPTY = new OptionalBoolean();

    /**
     * If true then the value is present, otherwise no value is present.
     */
    private final boolean present;

    /**
     * The value, if present.
     */
    private final boolean value;

    /**
     * Constructs an empty instance.
     */
    private OptionalBoolean() {
        // Empty instances keep value at false, so equals must check present first or empty would
        // match of(false).
        this.present = false;
        this.value = false;
    }

    /**
     * Returns an empty {@code OptionalBoolean} instance.
     *
     * @return an empty {@code OptionalBoolean} instance
     */
    public static OptionalBoolean empty() {
        // Always the same shared instance, but equals still treats any two empty instances as
        // equal.
        return EMPTY;
    }

    /**
     * Returns an {@code OptionalBoolean} with the specified present value.
     *
     * @param value the value to be present
     * @return an {@code OptionalBoolean} with the value present
     */
    public static OptionalBoolean of(final boolean value) {
        Objects.requireNonNull(value);
        // Only two present instances ever exist, so of(true) == of(true) holds by identity. The
        // private constructor is the only other way in.
        return value ? TRUE : FALSE;
    }

    /**
     * Indicates whether some other object is "equal to" this OptionalBoolean. The other object is
     * considered equal if:
     * <ul>
     * <li>it is also an {@code OptionalBoolean} and;
     * <li>both instances have no value present or;
     * <li>the present values are "equal to" each other via {@code ==}.
     * </ul>
     *
     * @param obj an object to be tested for equality
     * @return {@code true} if the other object is "equal to" this object otherwise {@code false}
     */
    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut; it covers the shared TRUE, FALSE and EMPTY instances without reading
        // fields.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OptionalBoolean)) {
            return false;
        }

        final OptionalBoolean other = (OptionalBoolean) obj;
        // Presence is compared before value because an empty instance holds false, which would
        // otherwise equal of(false).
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
     * If a value is present in this {@code OptionalBoolean}, returns the value, otherwise throws
     * {@code NoSuchElementException}.
     *
     * @return the value held by this {@code OptionalBoolean}
     * @throws NoSuchElementException if there is no value present
     * @see OptionalBoolean#isPresent()
     */
    public boolean getAsBoolean() {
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
        // Empty gives 0 and the present values give -1 and 1, so all three states hash apart.
        if (!present) {
            return 0;
        }
        // false maps to -1 and true to 1, never 0, so neither collides with the empty hash.
        return (value == false) ? -1 : 1;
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
    public boolean orElse(final boolean other) {
        // The default is returned only when empty; a present false is returned as false, not
        // replaced by other.
        return isPresent() ? value : other;
    }

    /**
     * Returns the value as a {@link Boolean}, or {@code null} if no value is present.
     *
     * @return the boxed value or {@code null}
     */
    public Boolean toBoolean() {
        if (!present) {
            // A null return stands for empty, so callers must null-check before unboxing.
            return null;
        }
        return value;
    }

    /**
     * Returns a non-empty string representation of this {@code OptionalBoolean} suitable for
     * debugging.
     *
     * @return the string representation of this instance
     */
    @Override
    public String toString() {
        // Empty prints "OptionalBoolean[]", while of(false) prints "OptionalBoolean[false]".
        return String.format("OptionalBoolean[%s]", present ? Boolean.toString(value) : "");
    }

    /**
     * Constructs an instance with the value present.
     *
     * @param value the boolean value occupying the <code>OptionalBoolean</code>
     */
    private OptionalBoolean(final boolean value) {
        // Used only for the TRUE and FALSE constants.
        this.present = true;
        this.value = value;
    }
}
