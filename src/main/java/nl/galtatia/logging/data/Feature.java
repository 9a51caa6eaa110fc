package nl.galtatia.logging.data;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * The constructor is private, so instances come only from of().
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@Setter
@ToString
public class Feature {
    /**
     * Boxed so that an unknown requirement can stay null.
     */
    private Boolean required;
    private String result;

    /**
     * Static constructor wrapper to simplify readability and for consistency.
     *
     * @param required The requirement for this feature
     * @param result   The (capture) result for the given feature
     * @return The constructed {@link Feature} object
     */
    public static Feature of(Boolean required, String result) {
        return new Feature(required, result);
    }
}
