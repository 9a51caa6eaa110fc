/*
 * Has the same pitch, roll and yaw shape as PoseAngle but is a separate type. Its values may be
 * null, and an instance never equals a PoseAngle.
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
public class PoseAngleUncertainty implements Serializable {

    private static final long serialVersionUID = 240151L;

    private Integer pitch;
    private Integer roll;
    private Integer yaw;

    /**
     * The argument order pitch, roll, yaw must match field declaration order, which the private
     * Lombok constructor follows.
     */
    public static PoseAngleUncertainty of(final Integer pitch, final Integer roll, final Integer yaw) {
        return new PoseAngleUncertainty(pitch, roll, yaw);
    }
}
