/*
 * Names where a QR code came from; each constant keeps a fixed description that getDescription
 * returns unchanged.
 */
package nl.galtatia.mrtd.model;

/**
 * Each constant carries a description string.
 */
public enum QRCodeSource {
    SDK("ReadID VIZ QR Code SDK"),
    SERVER("ReadID VIZ QR Code Server"),
    @Deprecated NO_VALUE("ReadID VIZ QR Code");

    private final String description;

    QRCodeSource(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
