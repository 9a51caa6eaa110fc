package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Represents a rectangular dimension W x H.
 * <p>
 * The length of the diagonal is used to compare the object to another. For
 * example, Dimension#compareTo(Dimension b) checks which of these dimensions
 * (this and b) is the greatest, based on the length of the diagonal of the
 * respective rectangle.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
public class Dimension implements Serializable, Comparable<Dimension> {
    @Serial
    private static final long serialVersionUID = 364161L;

    /**
     * Exponent for Math.pow when squaring width and height.
     */
    private static final double POW_2 = 2.0;

    private Integer width;
    private Integer height;

    /**
     * Either argument may be null; length() then counts it as 0.
     */
    public static Dimension of(Integer width, Integer height) {
        return new Dimension(width, height);
    }

    /**
     * Obtain the length of the diagonal of the rectangle. A missing width or
     * height counts as 0.
     *
     * @return The length of the diagonal of the rectangle.
     */
    public double length() {
        final var wh = width == null ? 0 : width;
        final var ht = height == null ? 0 : height;
        // For width 3 and height 4 this gives sqrt(9 + 16) = 5.0.
        return Math.sqrt(Math.pow(wh, POW_2) + Math.pow(ht, POW_2));
    }

    /**
     * Compares 2 dimensions by their length (diagonal of the rectangle WxH).
     * The diagonal of this dimension is compared against the diagonal of the
     * provided dimension [dimension].
     *
     * @return 0 if no dimension is greater, 1 if this instance is larger, -1
     * if the provided dimension is larger.
     */
    public int compareTo(Dimension dimension) {
        // Comparing with null throws NullPointerException, as the Comparable contract requires.
        if (dimension == null) {
            throw new NullPointerException("Provided dimension is null");
        }

        double thisLength = this.length();
        double thatLength = dimension.length();

        // Exact double equality, so 3x4 and 4x3 compare as 0 even though equals() tells them
        // apart.
        if (thisLength == thatLength)
            return 0;
        // Ordering uses only the diagonal, so it is not consistent with the generated equals().
        return thatLength < thisLength ? 1 : -1;
    }
}
