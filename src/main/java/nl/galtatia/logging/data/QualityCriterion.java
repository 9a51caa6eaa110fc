/*
 * Immutable pair of a required flag and a result string, built only through of. It has no getters,
 * so its values show only through equals, hashCode and toString.
 */
package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class QualityCriterion {
    private final Boolean required;
    private final String result;

    private QualityCriterion(Boolean required, String result) {
        this.required = required;
        this.result = result;
    }

    public static QualityCriterion of(
            Boolean required,
            String result
    ) {
        return new QualityCriterion(required, result);
    }
}
