/*
 * Maps a parsed jmrtd MRZInfo onto ConsolidatedIdentityData, wrapping each present field with the
 * caller's confidence and source so it only wins where that confidence beats the stored one. '<'
 * fillers in names become spaces, gender is converted to the model's enum, and the holder name is
 * joined from both identifiers. An exception is logged and stops further contributions, while the
 * earlier ones remain.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

public class ConsolidatedMRZInfoContributor
{


    /**
     * "nl.galtatia.mrtd.model" logger used to log various messages for
     * debugging.
     */
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");


    /**
     * A null mrzInfo contributes nothing; a null cid throws inside the try, and that exception is
     * logged as a parse warning.
     */
    public static void contributeTo(ConsolidatedIdentityData cid, MRZInfo mrzInfo, float confidence, ConsolidatedValue.Source source)
    {
        if (null == mrzInfo) {
            return;
        }

        try {
            String primaryIdentifier = mrzInfo.getPrimaryIdentifier();
            if (null != primaryIdentifier) {
                // The MRZ pads names with '<', so for example "AB<CD" becomes "AB CD".
                primaryIdentifier = primaryIdentifier.replace("<", " ");
            }
            String secondaryIdentifier = mrzInfo.getSecondaryIdentifier();
            if (null != secondaryIdentifier) {
                secondaryIdentifier = secondaryIdentifier.replace("<", " ");
            }
            // A missing field gives null from contributeValue, which consolidate ignores, so
            // absent MRZ data never clears an existing value.
            cid.contributeToDocumentCode(contributeValue(mrzInfo.getDocumentCode(), confidence, source));
            cid.contributeToDocumentNumber(contributeValue(mrzInfo.getDocumentNumber(), confidence, source));
            cid.contributeToDateOfExpiry(contributeValue(mrzInfo.getDateOfExpiry(), confidence, source));
            cid.contributeToIssuingCountry(contributeValue(mrzInfo.getIssuingState(), confidence, source));
            cid.contributeToNationality(contributeValue(mrzInfo.getNationality(), confidence, source));
            cid.contributeToPrimaryIdentifier(contributeValue(primaryIdentifier, confidence, source));
            cid.contributeToSecondaryIdentifier(contributeValue(secondaryIdentifier, confidence, source));
            String personalNumber = mrzInfo.getPersonalNumber();
            // An empty personal number is skipped like null, so a blank optional field cannot
            // displace a personal number stored with lower confidence.
            if (null != personalNumber && !personalNumber.isEmpty()) {
                cid.contributeToPersonalNumber(contributeValue(personalNumber, confidence, source));
            }
            cid.contributeToDateOfBirth(contributeValue(mrzInfo.getDateOfBirth(), confidence, source));
            cid.contributeToGender(contributeValue(genderFromGender(mrzInfo.getGender()), confidence, source));

            // Built only when both identifiers are present, as primary, space, secondary; e.g.
            // "AB" and "CD EF" give "AB CD EF".
            if (null != primaryIdentifier && null != secondaryIdentifier) {
                cid.contributeToNameOfHolder(contributeValue(primaryIdentifier + " " + secondaryIdentifier, confidence, source));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "MRZ Info could not be parsed, probably not a valid MRZ");
        }
    }


    /**
     * Returns null for a null value so that the contribution is ignored rather than storing an
     * empty value with a confidence.
     */
    private static <T extends Serializable> ConsolidatedValue<T> contributeValue(T value, float confidence, ConsolidatedValue.Source source)
    {
        if (null != value) {
            return new ConsolidatedValue<>(value, confidence, source);
        } else {
            return null;
        }
    }

    /**
     * @param gender to be converted to {@link ICAODocumentContent.Gender}.
     *
     * @return converted gender, null if the specified gender cannot be converted
     */
    private static ICAODocumentContent.Gender genderFromGender(Gender gender)
    {
        // Null, or a constant not listed here, yields null, so gender is then not contributed.
        if (null != gender) {
            switch (gender) {
                case MALE:
                    return ICAODocumentContent.Gender.MALE;
                case FEMALE:
                    return ICAODocumentContent.Gender.FEMALE;
                case UNKNOWN:
                    return ICAODocumentContent.Gender.UNKNOWN;
                case UNSPECIFIED:
                    return ICAODocumentContent.Gender.UNSPECIFIED;
            }
        }
        return null;
    }

    /**
     * Private constructor to prevent instantiating this class.
     */
    private ConsolidatedMRZInfoContributor()
    {
    }

}
