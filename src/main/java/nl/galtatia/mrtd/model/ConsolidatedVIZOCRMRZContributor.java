package nl.galtatia.mrtd.model;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsolidatedVIZOCRMRZContributor
{

    /**
     * Equals the MRZ contributor's confidence, so this does not override an earlier MRZ result.
     */
    private static final float CONFIDENCE = 0.2f;

    /**
     * "nl.galtatia.mrtd.model" logger used to log various messages for
     * debugging.
     */
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");

    /**
     * Source of the values contributed from the VIZ OCR.
     */
    private final static ConsolidatedValue.Source SOURCE = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.VISUAL_AUTOMATIC,
            "ReadID VIZ OCR");

    /**
     * Contribute the MRZ OCR result of a session to the specified set of
     * consolidated data.
     *
     *
     * @param cid the data set to contribute the results to
     * @param ocr the OCR session that contains the MRZ results
     */
    public static void contributeTo(ConsolidatedIdentityData cid, VIZOCRSession ocr)
    {
        if (null == ocr) {
            return;
        }

        // Without a type nothing is contributed.
        MRZType mrzType = ocr.getMrzType();
        if (null == mrzType) {
            return;
        }

        try {
            ConsolidatedMRZContributor.contributeTo(cid, mrzType, ocr.getMRZ(), ConsolidatedVIZOCRMRZContributor.CONFIDENCE, ConsolidatedVIZOCRMRZContributor.SOURCE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ");
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ConsolidatedVIZOCRMRZContributor()
    {
    }

}
