/*
 * Models a single-line machine-readable zone of up to 30 characters as an identifier, a
 * configuration and up to 27 characters of discretionary data, with JMRTD's MRZInfo.checkDigit
 * supplying the check digit. Instances come either from the validating public constructor or from
 * fromString, which parses a text line; both strip trailing '<' fillers from the discretionary
 * data. toString goes the other way: it pads the data with '<' to 27 characters and appends a
 * freshly computed check digit, so its output is 30 characters long. No method changes the fields
 * after construction.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Logger;

import org.jmrtd.lds.icao.MRZInfo;

public class EDLMRZInfo implements Serializable {

    /**
     * The only characters that mrzFormat keeps; it writes any other character as '<'.
     */
    private static final String MRZ_CHARS = "<0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final long serialVersionUID = 429592600683267188L;
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");
    
    private String identifier;
    private String configuration;
    private String discretionaryData;        

    public EDLMRZInfo(String identifier, String configuration, String discretionaryData) {
        // Only the literal identifier D is accepted. The configuration must be exactly one
        // character, and the discretionary data at most 27 characters, measured before filler
        // trimming.
        if (!"D".equals(identifier)) {
            throw new IllegalArgumentException("Not a valid identifier");
        }
        if (configuration == null || configuration.length() != 1) {
            throw new IllegalArgumentException("Not a valid configuration");
        }
        if (discretionaryData == null || discretionaryData.length() > 27) {
            throw new IllegalArgumentException("Invalid discretionary data");
        }
        this.identifier = identifier;
        this.configuration = configuration;
        this.discretionaryData = trimTrailingFillerChars(discretionaryData);
    }

    /**
     * Unlike the public constructor, this parse does not check the identifier or configuration
     * values, and a check digit mismatch only logs a warning instead of rejecting the input.
     */
    private EDLMRZInfo(String mrz) {
        if (mrz == null) {
            throw new IllegalArgumentException("Could not parse MRZ: null");
        }
        if (mrz.contains("\n")) {
            mrz = mrz.replace("\n", "");
        }
        // Newlines are removed before trimming, so a zone split over several lines is joined;
        // uppercasing happens before the length test.
        mrz = mrz.toUpperCase().trim();
        int mrzLength = mrz.length();
        if (mrzLength > 30) {
            throw new IllegalArgumentException("Could not parse MRZ: MRZ string too long");
        }
        // Only a full 30-character string is verified: its last character is compared with the
        // digit computed over the first 29 characters. Shorter input is taken to lack a check
        // digit.
        if (mrz.length() == 30) {
            String checkDigitString = mrz.substring(29);
            char checkDigit = MRZInfo.checkDigit(mrz.substring(0, 29));
            char[] checkDigits = checkDigitString.toCharArray();
            if (checkDigits[0] != checkDigit) {
                LOGGER.warning("Wrong check digit");
            }
        }
        // Assumes at least two characters; the discretionary data runs from index 2 up to index 29
        // or the end of the string. For example, D1ABC followed by 24 '<' and a check digit parses
        // to identifier D, configuration 1 and data ABC.
        this.identifier = mrz.substring(0, 1);
        this.configuration = mrz.substring(1, 2);
        this.discretionaryData = trimTrailingFillerChars(mrz.substring(2, Math.min(mrzLength, 29)));
    }

    public static EDLMRZInfo fromString(String mrz) {
        return new EDLMRZInfo(mrz);
    }
        
    // Replaces trailing '<' filler characters with spaces and trims them off
    private static String trimTrailingFillerChars(String string) {
        // Only the run of '<' at the very end is removed, so interior fillers stay: AB<C<< becomes
        // AB<C. The final trim also drops any spaces left just before those fillers.
        string = string.trim();
        byte[] data = string.getBytes();
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == '<') {
                data[i] = ' ';
            } else {
                break;
            }
        }
        return new String(data).trim();
    }    

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        EDLMRZInfo other = (EDLMRZInfo) obj;
        if (configuration == null) {
            if (other.configuration != null) return false;
        } else if (!configuration.equals(other.configuration)) return false;
        if (discretionaryData == null) {
            if (other.discretionaryData != null) return false;
        } else if (!discretionaryData.equals(other.discretionaryData)) return false;
        if (identifier == null) {
            if (other.identifier != null) return false;
        } else if (!identifier.equals(other.identifier)) return false;
        return true;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getDiscretionaryData() {
        return discretionaryData;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((configuration == null) ? 0 : configuration.hashCode());
        result = prime * result + ((discretionaryData == null) ? 0 : discretionaryData.hashCode());
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Appends identifier, configuration, the data padded to 27 characters, and a check digit
        // computed over those 29 characters. For configuration 1 and data ABC, the result is
        // D1ABC, then 24 '<', then the check digit.
        StringBuilder mrzBuffer = new StringBuilder();
        mrzBuffer.append(identifier);
        mrzBuffer.append(configuration);
        mrzBuffer.append(mrzFormat(discretionaryData, 27));
        mrzBuffer.append(MRZInfo.checkDigit(mrzBuffer.toString()));
        return mrzBuffer.toString();
    }
    
    /**
     * Null gives an empty string. Otherwise the value is uppercased and trimmed, any character
     * outside MRZ_CHARS is replaced by '<', and the result is padded with '<' to width t. Example:
     * ab-1 with t 27 becomes AB<1 followed by 23 '<'.
     */
    private static String mrzFormat(String s, int t) {
        if (s == null) {
            return "";
        }
        if (s.length() > t) {
            throw new IllegalArgumentException("Argument too wide (" + s.length() + " > " + t + ")");
        }
        s = s.toUpperCase().trim();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (MRZ_CHARS.indexOf(c) == -1) {
                result.append('<');
            } else {
                result.append(c);
            }
        }
        while (result.length() < t) {
            result.append("<");
        }
        return result.toString();
    }

}
