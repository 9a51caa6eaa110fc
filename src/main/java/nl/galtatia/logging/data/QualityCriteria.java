/*
 * Groups three image-quality criteria. Lombok @Data supplies getters, setters, equals, hashCode
 * and toString, and instances come from the no-argument constructor or from the of factory.
 */
package nl.galtatia.logging.data;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QualityCriteria {
    private QualityCriterion sharpImage;
    private QualityCriterion noGlare;
    private QualityCriterion noFinger;

    /**
     * Reached only through of, which passes the three criteria on unchanged; null arguments are
     * stored as they are.
     */
    private QualityCriteria(QualityCriterion sharpImage, QualityCriterion noGlare, QualityCriterion noFinger) {
        this.sharpImage = sharpImage;
        this.noGlare = noGlare;
        this.noFinger = noFinger;
    }

    public static QualityCriteria of(
            QualityCriterion sharpImage,
            QualityCriterion noGlare,
            QualityCriterion noFinger
    ) {
        return new QualityCriteria(sharpImage, noGlare, noFinger);
    }
}
