/*
 * Holds pitch, roll and yaw, built only through `of`. The generated equals demands another
 * PoseAngle, so it never equals a PoseAngleUncertainty with the same numbers.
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
public class PoseAngle implements Serializable {

    private static final long serialVersionUID = 752033L;

    private Integer pitch;
    private Integer roll;
    private Integer yaw;

    public static PoseAngle of(final Integer pitch, final Integer roll, final Integer yaw) {
        return new PoseAngle(pitch, roll, yaw);
    }
}
