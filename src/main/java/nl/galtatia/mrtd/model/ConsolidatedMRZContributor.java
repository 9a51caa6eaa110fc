package nl.galtatia.mrtd.model;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * Turns an MRZ string into consolidated values; all methods are static.
 */
public class ConsolidatedMRZContributor
{

    /**
     * Same confidence as the VIZ OCR contributor, so whichever of the two contributes first wins
     * on equal fields.
     */
    private static final float CONFIDENCE = 0.2f;

    /**
     * "nl.galtatia.mrtd.model" logger used to log various messages for
     * debugging.
     */
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");

    /**
     * Source of the values contributed from the MRZ OCR.
     */
    private final static ConsolidatedValue.Source SOURCE = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.VISUAL_AUTOMATIC,
            "ReadID MRZ");

    /**
     * Contribute the MRZ OCR result of a session to the specified set of
     * consolidated data.
     *
     *
     * @param cid the data set to contribute the results to
     * @param ocr the OCR session that contains the MRZ results
     */
    public static void contributeTo(ConsolidatedIdentityData cid, OCRSession ocr)
    {
        if (null == ocr) {
            return;
        }

        // Without a type the MRZ format is unknown, so nothing is contributed.
        MRZType mrzType = ocr.getMRZType();
        if (null == mrzType) {
            return;
        }

        contributeTo(cid, mrzType, ocr.getMRZ(), ConsolidatedMRZContributor.CONFIDENCE, ConsolidatedMRZContributor.SOURCE);
    }

    /**
     * Contribute the MRZ data to the specified set of consolidated data.
     *
     *
     * @param cid        the data set to contribute the results to
     * @param mrzType    the type of the MRZ data
     * @param mrz        the MRZ data
     * @param confidence the confidence of these details
     * @param source     the source of these details
     */
    public static void contributeTo(ConsolidatedIdentityData cid, MRZType mrzType, String mrz, float confidence, ConsolidatedValue.Source source)
    {
        // A null mrzType throws NullPointerException here; the session overload checks for it
        // first.
        switch (mrzType) {
            case TD1:
            case TD2:
            case TD3:
            case MRV_A:
            case MRV_B:
                try {
                    // All ICAO formats are parsed by MRZInfo; parsing failures are logged and no
                    // field is contributed.
                    MRZInfo mrzInfo = new MRZInfo(mrz);
                    ConsolidatedMRZInfoContributor.contributeTo(cid, mrzInfo, confidence, source);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ", e);
                }
                break;
            case EDL:
                try {
                    // A driving licence MRZ only yields the document code, built by appending the
                    // configuration to the identifier.
                    EDLMRZInfo mrzInfo = EDLMRZInfo.fromString(mrz);
                    String documentCode = mrzInfo.getIdentifier() + mrzInfo.getConfiguration();
                    cid.contributeToDocumentCode(new ConsolidatedValue<>(documentCode, confidence, source));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ", e);
                }
                break;
            default:
                LOGGER.warning("Not contributing MRZ, unsupported type");
                break;
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ConsolidatedMRZContributor()
    {
    }

}
