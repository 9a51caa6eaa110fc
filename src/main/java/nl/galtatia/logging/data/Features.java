package nl.galtatia.logging.data;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@NoArgsConstructor
public class Features {
    private Feature mrz;
    private Feature faceImage;
    private Feature qrCode;

    /**
     * Static constructor wrapper to simplify readability and for consistency.
     *
     * @param mrz        The result of the MRZ capture
     * @param faceImage  The result of the Face Image capture
     * @param qrCode     The result of the QR Code capture
     * @return The constructed {@link Features} object
     */
    public static Features of(
            Feature mrz,
            Feature faceImage,
            Feature qrCode) {
        // Arguments are stored as given; null features are allowed.
        return new Features(mrz, faceImage, qrCode);
    }
}
