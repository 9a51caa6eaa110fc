/*
 * Extends Image with the capture source and colour space of a face photo. The four constructors
 * funnel into the last one. Those taking an ImageDataType convert it with Image.toMimeType, and
 * those without a wrapInputStream flag pass true, before width, height, type, data and flag go to
 * Image. equals and hashCode build on Image's versions and add the two enum fields.
 */
package nl.galtatia.mrtd.model;

import java.io.InputStream;

public class FaceImage extends Image {

    private static final long serialVersionUID = 1L;
    private SourceType source;
    private ImageColorSpace colorSpace;

    /**
     * Describes how the face image was captured; the value is stored as given, null included, and
     * equals compares it by identity.
     */
    public enum SourceType {
        UNSPECIFIED,
        STATIC_PHOTO_UNKNOWN_SOURCE,
        STATIC_PHOTO_DIGITAL_CAM,
        STATIC_PHOTO_SCANNER,
        VIDEO_FRAME_UNKNOWN_SOURCE,
        VIDEO_FRAME_ANALOG_CAM,
        VIDEO_FRAME_DIGITAL_CAM,
        UNKNOWN
    }

    public FaceImage(int width, int height, ImageDataType mimeType, ImageColorSpace colorSpace, SourceType source, InputStream imageData) {
        this(width, height, Image.toMimeType(mimeType), colorSpace, source, imageData);
    }

    public FaceImage(int width, int height, String mimeType, ImageColorSpace colorSpace, SourceType source, InputStream imageData) {
        // Defaults wrapInputStream to true; use the seven-argument form to choose otherwise.
        this(width, height, mimeType, colorSpace, source, imageData, true);
    }

    public FaceImage(int width, int height, ImageDataType type, ImageColorSpace colorSpace, SourceType source, InputStream imageData, boolean wrapInputStream) {
        this(width, height, Image.toMimeType(type), colorSpace, source, imageData, wrapInputStream);
    }

    public FaceImage(int width, int height, String type, ImageColorSpace colorSpace, SourceType source, InputStream imageData, boolean wrapInputStream) {
        super(width, height, type, imageData, wrapInputStream);
        this.source = source;
        this.colorSpace = colorSpace;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        // An exact class match after Image's checks keeps a subclass from comparing equal to a
        // FaceImage.
        if (getClass() != obj.getClass()) return false;
        FaceImage other = (FaceImage) obj;
        if (colorSpace != other.colorSpace) return false;
        if (source != other.source) return false;
        return true;
    }

    public ImageColorSpace getColorSpace() {
        return colorSpace;
    }

    public SourceType getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeds with Image's hash and then adds colorSpace and source, with null adding 0,
        // matching the fields that equals compares.
        int result = super.hashCode();
        result = prime * result + ((colorSpace == null) ? 0 : colorSpace.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists only the two fields declared here; width, height and image data from Image do not
        // appear.
        return "FaceImage [source: " + source + ", colorSpace: " + colorSpace + "]";
    }

}
