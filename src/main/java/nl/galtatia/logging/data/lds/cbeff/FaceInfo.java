/*
 * Wraps a list of FaceImageInfo entries, built only through `of`. The generated equals depends on
 * list order and on each entry's own equals.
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
public class FaceInfo implements Serializable {

    private static final long serialVersionUID = 128855L;

    private List<FaceImageInfo> faceImageInfos;

    public static FaceInfo of(final List<FaceImageInfo> faceImageInfos) {
        return new FaceInfo(faceImageInfos);
    }
}
