package nl.galtatia.logging;

/**
 * Which visual-inspection-zone image a capture belongs to.
 */
public enum ImageType {
    FRONT,
    BACK,
    /**
     * CUSTOM covers a capture that is neither the front nor the back.
     */
    CUSTOM
}
