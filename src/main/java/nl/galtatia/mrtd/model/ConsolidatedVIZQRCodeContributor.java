/*
 * Adds the text of a QR code found on the document image as the personal number, at confidence
 * 0.25. It does so only for a Dutch document whose QR text passes a weighted modulo-11 check. The
 * document counts as Dutch when the TD1 or TD3 MRZ from the visual OCR of the front image, or else
 * the back image, parses and names NLD as issuing state. Every failed check returns without
 * contributing; only a failed checksum is logged here.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * A contributor of QR Code information from the {@link nl.galtatia.mrtd.model.VIZQRCodeSession}.
 * <br><br>
 * For Dutch passports and ID cards it contributes a valid BSN from the QR Code as personal number.
 */
public class ConsolidatedVIZQRCodeContributor
{

    /**
     * Above the 0.2 used by the MRZ contributors, so this value replaces an MRZ personal number
     * but not one stored with higher confidence.
     */
    private static final float CONFIDENCE = 0.25f;

    /**
     * "nl.galtatia.mrtd.model" logger used to log various messages for
     * debugging.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd.model");

    public static void contributeTo(ConsolidatedIdentityData consolidatedIdentityData, ReadIDSession readIDSession, VIZQRCodeSession vizqrCodeSession)
    {
        if (null == readIDSession) {
            return;
        }

        if (null == vizqrCodeSession) {
            return;
        }

        if (!ConsolidatedVIZQRCodeContributor.isDutchPassportOrIdCard(readIDSession.getVIZImages())) {
            return;
        }

        String qrResult = vizqrCodeSession.getQRResult();
        if (null == qrResult) {
            return;
        }

        if (!ConsolidatedVIZQRCodeContributor.isValidBsn(qrResult.toCharArray())) {
            logger.log(Level.WARNING, "BSN in QR Code is NOT valid");
            return;
        }

        // The source name comes from the QR code source's description rather than a fixed name.
        ConsolidatedValue.Source source = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.VISUAL_AUTOMATIC,
                vizqrCodeSession.getQRCodeSource().getDescription());

        consolidatedIdentityData.contributeToPersonalNumber(contributeValue(vizqrCodeSession.getQRResult(), CONFIDENCE, source));
    }

    private static <T extends Serializable> ConsolidatedValue<T> contributeValue(T value, float confidence, ConsolidatedValue.Source source)
    {
        if (null != value) {
            return new ConsolidatedValue<>(value, confidence, source);
        } else {
            return null;
        }
    }

    /**
     * @param images can be null
     */
    private static boolean isDutchPassportOrIdCard(VIZImages images)
    {
        if (null == images) {
            return false;
        }
        // Front is checked first; the back MRZ is parsed only when the front does not show NLD.
        if (isDutchPassportOrIdCard(images.getFrontVizImage())) {
            return true;
        }
        return isDutchPassportOrIdCard(images.getBackVizImage());
    }

    /**
     * Accepts 8 or 9 characters, weighting each by its distance from the end (9 down to 2 for nine
     * digits) except the last, which gets -1; the weighted sum must be a positive multiple of 11.
     * Example "111222333": 9+8+7+12+10+8+9+6-3 = 66, and 66 % 11 = 0, so it is valid. With a wrong
     * length the loop never runs, so sum stays 0.
     */
    private static boolean isValidBsn(char[] qrResult)
    {
        int sum = 0;

        int length = qrResult.length;
        // If the length is wrong, it should not be valid
        boolean validLength = length > 7 & length < 10;
        int i = 0;
        while (validLength & i < length) {
            int factor = length - i;
            int digit = qrResult[i++] - '0';
            // Only the last position has factor 1, and it is turned into -1, so the final digit is
            // subtracted instead of added.
            if (factor < 2) {
                factor = -1;
            }
            sum += factor * digit;
        }

        // A sum of 0 is not valid.
        return sum > 0 & sum % 11 < 1;
    }

    private static boolean isDutchPassportOrIdCard(VIZImage vizImage)
    {
        if (null == vizImage) {
            return false;
        }
        VIZOCRSession vizocrSession = vizImage.getVIZOCRSession();
        if (null == vizocrSession) {
            return false;
        }
        // Only TD1 and TD3 MRZs are parsed; any other or null type counts as not Dutch.
        if (vizocrSession.getMrzType() != MRZType.TD1 && vizocrSession.getMrzType() != MRZType.TD3) {
            return false;
        }

        if (null == vizocrSession.getMRZ()) {
            return false;
        }

        MRZInfo mrzInfo;
        try {
            mrzInfo = new MRZInfo(vizocrSession.getMRZ());
        } catch (Exception e) {
            logger.log(Level.WARNING, "MRZ in VIZOCRSession could not be parsed, probably not a valid MRZ");
            return false;
        }

        return "NLD".equals(mrzInfo.getIssuingState());
    }

    /**
     * Private constructor to prevent instantiating this class.
     */
    private ConsolidatedVIZQRCodeContributor()
    {
    }

}
