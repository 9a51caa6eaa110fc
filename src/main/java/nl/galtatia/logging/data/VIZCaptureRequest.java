/*
 * Carries a capture's requirement and allowance flags plus a description, an MRZ validation string
 * and a Long allowManualCaptureAfter; Lombok generates setters, equals, hashCode and toString, but
 * no getters.
 */
package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class VIZCaptureRequest {
    private String description;
    /**
     * Boxed Booleans keep an unset null apart from false, and the generated equals compares nulls
     * too.
     */
    private Boolean requireSharpImage;
    private Boolean requireNoGlareOnDocument;
    private Boolean requireNoFingerOnDocument;
    private Boolean requireMRZ;
    private Boolean requireFaceImage;
    private Boolean requireQRCode;
    private Boolean allowLoweringQualityRequirements;
    private Boolean allowDisregardingFaceImageRequirement;
    private Boolean allowDisregardingMRZRequirement;
    private Boolean allowDisregardingQRCodeRequirement;
    private String mrzValidation;
    private Long allowManualCaptureAfter;
    private Boolean fastCaptureMode;
}
