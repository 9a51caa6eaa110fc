/*
 * Turns face biometrics read by JMRTD into this package's CBEFF logging types. Projection runs top
 * down: toFaceInfos sends each FaceInfo through toFaceInfo, which projects its image list with
 * toFaceImageInfos, which in turn sends each image through toFaceImageInfo. There, feature points,
 * pose angle and pose angle uncertainty are converted alongside eye colour, gender and hair colour
 * flags. At every list level, entries that project to empty are dropped, and a list left with
 * nothing becomes an empty result rather than an empty list, so a face with no usable images
 * disappears from the output. The projector holds no state and is shared through create().
 */
package nl.galtatia.logging;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.lds.cbeff.FeaturePoint;
import nl.galtatia.logging.data.lds.cbeff.PoseAngle;
import nl.galtatia.logging.data.lds.cbeff.PoseAngleUncertainty;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * A Biometrics (as read from an ICAO Document LDS-1 document) data projector.
 */
public class BiometricsProjector {

    private static class InstanceHolder {

        static final BiometricsProjector instance = new BiometricsProjector();
    }

    BiometricsProjector() {
        super();
    }

    /**
     * Get the shared instance.
     *
     * @return The shared instance.
     */
    public static BiometricsProjector create() {

        return InstanceHolder.instance;
    }

    /**
     * Returns empty only for a null source; any non-null image produces a result, even when its
     * feature points or pose arrays do not project.
     */
    Optional<nl.galtatia.logging.data.lds.cbeff.FaceImageInfo> toFaceImageInfo(org.jmrtd.lds.iso19794.FaceImageInfo source) {

        if (source == null) {

            return Optional.empty();
        }

        final FaceImageInfo.EyeColor sourceEyeColor = source.getEyeColor();
        final int sourceHairColor = source.getHairColor();
        final Gender sourceGender = source.getGender();
        final Integer sourceColorSpace = source.getColorSpace();
        final Integer sourceDeviceType = source.getDeviceType();
        final Integer sourceExpression = source.getExpression();

        // Each eye colour flag is computed on its own: membership in ProjectionSupport.eyeColors,
        // equality with UNKNOWN, and equality with UNSPECIFIED; a null eye colour makes both
        // equality flags false.
        final Boolean knownEyeColor = ProjectionSupport.eyeColors.contains(sourceEyeColor);
        final Boolean unknownEyeColor = FaceImageInfo.EyeColor.UNKNOWN.equals(sourceEyeColor);
        final Boolean unspecifiedEyeColor = FaceImageInfo.EyeColor.UNSPECIFIED.equals(sourceEyeColor);
        final Integer faceImageType = source.getFaceImageType();
        final Integer featureMask = source.getFeatureMask();

        final org.jmrtd.lds.iso19794.FaceImageInfo.FeaturePoint[] featurePoints = source.getFeaturePoints();
        final Optional<List<FeaturePoint>> cbeffFeaturePoints = this.toFeaturePoints(featurePoints);
        final List<FeaturePoint> projectedFeaturePoints = cbeffFeaturePoints.unwrap();

        // Gender flags follow the same pattern as eye colour, checked against
        // ProjectionSupport.genders and the Gender UNKNOWN and UNSPECIFIED constants.
        final Boolean knownGender = ProjectionSupport.genders.contains(sourceGender);
        final Boolean unknownGender = Gender.UNKNOWN.equals(sourceGender);
        final Boolean unspecifiedGender = Gender.UNSPECIFIED.equals(sourceGender);

        final Set<Integer> hairColorCodes = ProjectionSupport.hairColorCodes;
        final boolean knownHairColor = hairColorCodes.contains(sourceHairColor);
        // Hair colour buckets: a listed code is known, 0 is unspecified, 0xFF is unknown, and any
        // other value counts as known-but-reserved. Exactly one of the four flags is true.
        final boolean knownButReserved = !hairColorCodes.contains(sourceHairColor) && (FaceImageInfo.HAIR_COLOR_UNKNOWN != sourceHairColor) && (FaceImageInfo.HAIR_COLOR_UNSPECIFIED != sourceHairColor);
        final boolean unspecifiedHairColor = FaceImageInfo.HAIR_COLOR_UNSPECIFIED == sourceHairColor;
        final boolean unknownHairColor = FaceImageInfo.HAIR_COLOR_UNKNOWN == sourceHairColor;

        final int[] jmrtdPoseAngle = source.getPoseAngle();
        final Optional<PoseAngle> projectedPoseAngle = this.toPoseAngle(jmrtdPoseAngle);

        final int[] jmrtdPoseAngleUncertainty = source.getPoseAngleUncertainty();
        final Optional<PoseAngleUncertainty> projectedPoseAngleUncertainty = this.toPoseAngleUncertainty(jmrtdPoseAngleUncertainty);

        // The factory takes positional arguments, so reordering any of these shifts values into
        // the wrong fields without a compile error; the fifth slot is passed as null and the
        // trailing values are read straight from the source.
        final nl.galtatia.logging.data.lds.cbeff.FaceImageInfo result = nl.galtatia.logging.data.lds.cbeff.FaceImageInfo.of(
                sourceColorSpace,
                sourceDeviceType,
                sourceExpression,
                knownEyeColor,
                null,
                unknownEyeColor,
                unspecifiedEyeColor,
                faceImageType,
                featureMask,
                projectedFeaturePoints,
                knownGender,
                unknownGender,
                unspecifiedGender,
                knownHairColor,
                knownButReserved,
                unspecifiedHairColor,
                unknownHairColor,
                source.getHeight(),
                source.getImageLength(),
                source.getMimeType(),
                projectedPoseAngle.unwrap(),
                projectedPoseAngleUncertainty.unwrap(),
                source.getQuality(),
                source.getRecordLength(),
                source.getSourceType(),
                source.getWidth());

        return  Optional.of(result);
    }

    /**
     * Accepts only an array of exactly three values; null or any other length gives empty. The
     * values reach PoseAngleUncertainty.of reordered, so source {a, b, c} becomes of(b, c, a).
     */
    Optional<PoseAngleUncertainty> toPoseAngleUncertainty(int[] theJMRTDPoseAngleUncertainty) {

        if ((theJMRTDPoseAngleUncertainty == null) || (theJMRTDPoseAngleUncertainty.length != 3)) {

            return Optional.empty();
        }

        return Optional.of(PoseAngleUncertainty.of(theJMRTDPoseAngleUncertainty[1],
                                                   theJMRTDPoseAngleUncertainty[2],
                                                   theJMRTDPoseAngleUncertainty[0]));
    }

    /**
     * Returns empty for a null list and also when no FaceInfo projects, so callers never receive
     * an empty list.
     */
    Optional<List<nl.galtatia.logging.data.lds.cbeff.FaceInfo>> toFaceInfos(List<org.jmrtd.lds.iso19794.FaceInfo> faceInfos) {

        final List<nl.galtatia.logging.data.lds.cbeff.FaceInfo> result = new LinkedList<>();

        if (faceInfos == null) {

            return Optional.empty();
        }

        for (org.jmrtd.lds.iso19794.FaceInfo sourceFaceInfo : faceInfos) {

            final Optional<nl.galtatia.logging.data.lds.cbeff.FaceInfo> projectedFaceInfo = this.toFaceInfo(sourceFaceInfo);

            if (projectedFaceInfo.isPresent()) {

                result.add(projectedFaceInfo.get());
            }
        }

        if (result.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(result);
    }

    Optional<FeaturePoint> toFeaturePoint(FaceImageInfo.FeaturePoint theSourceFeaturePoint) {

        if (theSourceFeaturePoint == null) {

            return Optional.empty();
        }

        return Optional.of(FeaturePoint.of(theSourceFeaturePoint.getMajorCode(),
                                           theSourceFeaturePoint.getMinorCode(),
                                           theSourceFeaturePoint.getX(),
                                           theSourceFeaturePoint.getY()));
    }


    /**
     * A null array gives empty; null entries are skipped, and an array holding only nulls also
     * gives empty.
     */
    Optional<List<FeaturePoint>> toFeaturePoints(FaceImageInfo.FeaturePoint[] theSourceFeaturePoints) {

        if (theSourceFeaturePoints == null) {

            return Optional.empty();
        }

        final List<FeaturePoint> result = new LinkedList<>();

        for (FaceImageInfo.FeaturePoint sourceFeaturePoint : theSourceFeaturePoints) {

            final Optional<FeaturePoint> projectedResultPoint = this.toFeaturePoint(sourceFeaturePoint);

            if (projectedResultPoint.isPresent()) {

                result.add(projectedResultPoint.get());
            }
        }

        if (result.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(result);
    }

    /**
     * Unlike toFaceInfos, an empty input list is rejected up front; entries that project to empty,
     * which given toFaceImageInfo means null entries, are skipped.
     */
    Optional<List<nl.galtatia.logging.data.lds.cbeff.FaceImageInfo>> toFaceImageInfos(List<org.jmrtd.lds.iso19794.FaceImageInfo> theSourceFaceImageInfos) {

        if ((theSourceFaceImageInfos == null) || theSourceFaceImageInfos.isEmpty()) {

            return Optional.empty();
        }

        final List<nl.galtatia.logging.data.lds.cbeff.FaceImageInfo> result = new LinkedList<>();

        for (org.jmrtd.lds.iso19794.FaceImageInfo sourceFaceImageInfo : theSourceFaceImageInfos) {

            final Optional<nl.galtatia.logging.data.lds.cbeff.FaceImageInfo> projectedFaceImageInfo = this.toFaceImageInfo(sourceFaceImageInfo);

            if (projectedFaceImageInfo.isPresent()) {

                result.add(projectedFaceImageInfo.get());
            }
        }

        if (result.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(result);
    }

    /**
     * A FaceInfo whose image list is null, empty or all null projects to empty and is then dropped
     * by toFaceInfos.
     */
    Optional<nl.galtatia.logging.data.lds.cbeff.FaceInfo> toFaceInfo(org.jmrtd.lds.iso19794.FaceInfo theSourceFaceInfo) {

        if (theSourceFaceInfo == null) {

            return Optional.empty();
        }

        final List<org.jmrtd.lds.iso19794.FaceImageInfo> sourceFaceImageInfos = theSourceFaceInfo.getFaceImageInfos();

        final Optional<List<nl.galtatia.logging.data.lds.cbeff.FaceImageInfo>> projectedFaceImageInfos = this.toFaceImageInfos(sourceFaceImageInfos);

        if (! projectedFaceImageInfos.isPresent()) {

            return Optional.empty();
        }

        final nl.galtatia.logging.data.lds.cbeff.FaceInfo result = nl.galtatia.logging.data.lds.cbeff.FaceInfo.of(projectedFaceImageInfos.get());

        return Optional.of(result);
    }

    /**
     * Same shape rule as toPoseAngleUncertainty: exactly three values, passed to PoseAngle.of as
     * elements 1, 2 and then 0, so {10, 20, 30} becomes of(20, 30, 10).
     */
    Optional<PoseAngle> toPoseAngle(int[] theJMRTDPoseAngle) {

        if ((theJMRTDPoseAngle == null) || (theJMRTDPoseAngle.length != 3)) {

            return Optional.empty();
        }

        return Optional.of(PoseAngle.of(theJMRTDPoseAngle[1],
                                        theJMRTDPoseAngle[2],
                                        theJMRTDPoseAngle[0]));
    }

}
