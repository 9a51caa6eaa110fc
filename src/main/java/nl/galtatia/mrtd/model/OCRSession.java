/*
 * Holds one MRZ reading: its type, its text and the image it was taken from. withMRZ checks the
 * type and text before building a session, and copy returns a new session that shares the same
 * text and image objects.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class OCRSession implements Serializable {

    private static final long serialVersionUID = -1L;
    /**
     * Package-private, so same-package code can set it directly, as withMRZ and copy do.
     */
    MRZType mrzType;
    private String mrz;
    private Image mrzImage;

    public static OCRSession withMRZ(MRZType type, String mrz, Image mrzImage) {

        if (type == null) {
            throw new NullPointerException("Type should not be null.");
        } else if (mrz == null) {
            throw new NullPointerException("The mrz should not be null.");
        } else if (!type.hasProperLength(mrz.replace("\n", "").trim())) {
            // The message gives the expected length and the newline count, which is the line count
            // minus one.
            throw new IllegalArgumentException(
                    "MRZ type "
                    + type.name()
                    + "Should be "
                    + type.length
                    + " long "
                    + "excluding "
                    + (type.numberOfLines - 1)
                    + " newlines"
            );
        }

        OCRSession session = new OCRSession();
        session.mrzType = type;
        session.mrz = mrz;
        session.mrzImage = mrzImage;
        return session;
    }

    /**
     * Shallow copy: the image object is shared with this session, not duplicated.
     */
    OCRSession copy() {
		OCRSession session = new OCRSession();
		session.mrzType = this.mrzType;
		session.mrz = this.mrz;
		session.mrzImage = this.mrzImage;
		return session;
    }

    public String getMRZ() {
      return this.mrz;
    }

    public Image getMRZImage() {
      return this.mrzImage;
    }

    public MRZType getMRZType() {
      return this.mrzType;
    }

}
