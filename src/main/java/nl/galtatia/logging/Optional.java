/*
 * Wraps a value that may be absent, adding unwrap, which returns null instead of throwing, so
 * projection code can pass from(...).unwrap() straight to setters. A value counts as present when
 * it is non-null, and every empty instance is the shared EMPTY object.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Optional<T> {
    /**
     * The cast in empty() is unchecked, but EMPTY holds no value, so no element of the wrong type
     * can come out of it.
     */
    private static final Optional<?> EMPTY = new Optional<>();

    private final T value;

    private Optional() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Objects.requireNonNull throws NullPointerException for null, so an instance built here is
     * always present.
     */
    public static <T> Optional<T> of(T value) {
        Objects.requireNonNull(value);
        return new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? (Optional<T>) EMPTY : of(value);
    }

    /**
     * Requires the exact Optional class. Two empties are equal, an empty and a present one are
     * not, and two present ones compare their values with equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Optional.class != obj.getClass()) {
            return false;
        }
        Optional<?> other = (Optional<?>) obj;
        if (!isPresent()) {
            return !other.isPresent();
        }
        if (!other.isPresent()) {
            return false;
        }
        return get().equals(other.get());
    }

    /**
     * Throws NoSuchElementException when empty, unlike unwrap.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Optional is empty");
        }
        return value;
    }

    /**
     * Empty hashes to 0, which matches equals treating all empties as equal.
     */
    @Override
    public int hashCode() {
        return !isPresent() ? 0 : get().hashCode();
    }

    public boolean isPresent() {
        return value != null;
    }

    public T orElse(T other) {
        return isPresent() ? value : other;
    }

    @Override
    public String toString() {
        return String.format("Optional[%s]", Objects.toString(value));
    }

    /**
     * Returns null when empty instead of throwing.
     */
    public T unwrap() {
        return isPresent() ? value : null;
    }

    private Optional(T value) {
        this.value = value;
    }

}
