/*
 * Holds one feature point as two codes and an x, y pair. It can only be built through `of`,
 * because the constructor is private.
 */
package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@SuppressWarnings("WeakerAccess")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class FeaturePoint implements Serializable {

    private static final long serialVersionUID = 962840L;

    private Integer majorCode;
    private Integer minorCode;
    private Integer x;
    private Integer y;

    /**
     * All four arguments are Integer and positional, so swapping x and y, or the two codes,
     * compiles unnoticed.
     */
    public static FeaturePoint of(final Integer majorCode, final Integer minorCode, final Integer x, final Integer y) {
        return new FeaturePoint(majorCode, minorCode, x, y);
    }
}
