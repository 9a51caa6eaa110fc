/*
 * Holds the descriptive values of one face image. The static factory `of` is the only way to build
 * one, because the Lombok constructor is private. Lombok also generates equals, hashCode and
 * toString over every instance field. The nested PoseAngle, PoseAngleUncertainty and FeaturePoint
 * types are Serializable too, so the whole graph can be serialized.
 */
package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@SuppressWarnings("WeakerAccess")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class FaceImageInfo implements Serializable {

    /**
     * Changing this value makes streams written with the previous value fail to deserialize into
     * this class.
     */
    private static final long serialVersionUID = 539190L;

    /**
     * Every field is a boxed type, so any may be null. The generated equals treats two nulls as
     * equal, and toString prints them as null.
     */
    private Integer colorSpace;
    private Integer deviceType;
    private Integer expression;
    private Boolean eyeColorPresent;
    private Boolean eyeColorReserved;
    private Boolean eyeColorUnknown;
    private Boolean eyeColorUnspecified;
    private Integer faceImageType;
    private Integer featureMask;
    /**
     * Compared element by element and in order, so the same points in another order make unequal
     * objects. Serialization also needs the list implementation itself to be Serializable.
     */
    private List<FeaturePoint> featurePoints;
    private Boolean genderPresent;
    private Boolean genderUnknown;
    private Boolean genderUnspecified;
    private Boolean hairColorPresent;
    private Boolean hairColorReserved;
    private Boolean hairColorUnknown;
    private Boolean hairColorUnspecified;
    private Integer height;
    private Integer imageLength;
    private String mimeType;
    private PoseAngle poseAngle;
    private PoseAngleUncertainty poseAngleUncertainty;
    private Integer quality;
    private Long recordLength;
    private Integer sourceType;
    private Integer width;

    /**
     * Parameters mirror field declaration order because Lombok builds the constructor in that
     * order. Reordering fields would silently shift values among the same-typed Integer and
     * Boolean parameters without any compile error.
     */
    public static FaceImageInfo of(
            final Integer colorSpace,
            final Integer deviceType,
            final Integer expression,
            final Boolean eyeColorPresent,
            final Boolean eyeColorReserved,
            final Boolean eyeColorUnknown,
            final Boolean eyeColorUnspecified,
            final Integer faceImageType,
            final Integer featureMask,
            final List<FeaturePoint> featurePoints,
            final Boolean genderPresent,
            final Boolean genderUnknown,
            final Boolean genderUnspecified,
            final Boolean hairColorPresent,
            final Boolean hairColorReserved,
            final Boolean hairColorUnknown,
            final Boolean hairColorUnspecified,
            final Integer height,
            final Integer imageLength,
            final String mimeType,
            final PoseAngle poseAngle,
            final PoseAngleUncertainty poseAngleUncertainty,
            final Integer quality,
            final Long recordLength,
            final Integer sourceType,
            final Integer width) {
        return new FaceImageInfo(
                colorSpace,
                deviceType,
                expression,
                eyeColorPresent,
                eyeColorReserved,
                eyeColorUnknown,
                eyeColorUnspecified,
                faceImageType,
                featureMask,
                featurePoints,
                genderPresent,
                genderUnknown,
                genderUnspecified,
                hairColorPresent,
                hairColorReserved,
                hairColorUnknown,
                hairColorUnspecified,
                height,
                imageLength,
                mimeType,
                poseAngle,
                poseAngleUncertainty,
                quality,
                recordLength,
                sourceType,
                width);
    }
}
