/*
 * Converts between raw data-group bytes of a travel document and readable values: it parses the
 * bytes into library objects and back, turns MRZ strings, dates, genders and country codes into
 * display text, and extracts face images. Every member is static and the only shared state is the
 * logger, so calls need no particular order. The date helpers resolve two-digit MRZ years by
 * choosing a century window from a pivot date or a lower bound. Where a conversion can fail, most
 * methods log the failure and return the input or a default instead of throwing; interpretMRZDate
 * and interpretFaceImageInfo throw instead.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Country;
import net.sf.scuba.data.Gender;

import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.icao.ICAOCountry;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class InterpreterUtil {

    /**
     * Layout that interpretIncompleteDateWithKnownUpperBound follows, with 00 standing in for an
     * unknown day or month.
     */
    public final static String DOCUMENT_CONTENT_INTERPRETED_OUTPUT_FORMAT = "dd.MM.yyyy";
    /**
     * Eight-digit year-month-day order, e.g. 19900305, which reverseOrderEDLDate produces from a
     * ddMMyyyy string.
     */
    public final static String DOCUMENT_CONTENT_OUTPUT_FORMAT = "yyyyMMdd";
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Only static helpers exist, so instances are never needed.
     */
    private InterpreterUtil() {
    }

    /**
     * Adds whole centuries until the date is no longer before lowerBound. An input already on or
     * after the bound comes back unchanged; e.g. year 1930 with bound 1985 becomes 2030. Calendar
     * works in the default time zone.
     */
    private static Date advanceByCenturiesUntil(Date input, Date lowerBound) {
        Calendar c = Calendar.getInstance();
        Date result = input;
        while (result.before(lowerBound)) {
            c.setTime(result);
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 100);
            result = c.getTime();
        }
        return result;
    }

    /**
     * Interpret the string from the MRZ.
     *
     * @param string the string to be processed
     * @param name whether the string is a name
     * @return the interpreted string
     */
    public static String fromMRZString(String string, boolean name) {
        if (string == null) {
            return null;
        }
        // Assume double < signs denote the white space
        String result = string.replace("<", " ").trim();
        // Once each < is a space, a former << is a double space. Names join their parts with one
        // space and other strings use ", ", so "SMITH<<JOHN<PAUL" gives "SMITH JOHN PAUL" or
        // "SMITH, JOHN PAUL".
        result = result.replace("  ", name ? " " : ", ");
        // Next, collapse runs of spaces into a single space
        result = result.replaceAll(" +", " ").trim();
        return result;
    }

    /**
     * Deserialize the data groups to the appropriate language objects
     *
     * @param rawBytesMap the data groups to be deserialized
     * @return the deserialized data groups
     */
    public static Map<Integer, InterpretedBytes<Object>> interpret(Map<Integer, byte[]> rawBytesMap) {
        // The TreeMap orders entries by data-group number. Every input key gets an entry, with a
        // null object when the bytes are null or parsing fails, so the raw bytes are kept either
        // way.
        Map<Integer, InterpretedBytes<Object>> result = new TreeMap<Integer, InterpretedBytes<Object>>();
        for (Map.Entry<Integer, byte[]> e : rawBytesMap.entrySet()) {
            int key = e.getKey();
            byte[] value = e.getValue();
            if (value == null) {
                result.put(key, new InterpretedBytes<Object>(value, null));
            }
            if (value != null) {
                try {
                    // The number maps to a file identifier, which selects the LDSFileUtil parser.
                    // Any failure, including an unknown number or a result that is not a DataGroup
                    // (ClassCastException), lands in the catch below.
                    short fid = LDSFileUtil.lookupFIDByDataGroupNumber(key);
                    DataGroup dataGroup = (DataGroup) LDSFileUtil.getLDSFile(fid, new ByteArrayInputStream(value));
                    result.put(key, new InterpretedBytes<Object>(value, dataGroup));
                } catch (Exception ex) {
                    result.put(key, new InterpretedBytes<Object>(value, null));
                    logger.log(Level.WARNING, "Exception during interpretation of data-group", ex);
                }
            }
        }
        return result;
    }

    /**
     * Any exception from formatting, such as one caused by a null date, is logged and def is
     * returned instead.
     */
    public static String interpretDate(Date date, DateFormat outputFormat, String def) {
        try {
            return outputFormat.format(date);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return def;
        }
    }

    /**
     * Joins both names exactly as given with ", ", without the filler conversion that
     * interpretICAONameOfHolder applies.
     */
    public static String interpretEDLNameOfHolder(String mrzName, String mrzSecondName) {
        return mrzName + ", " + mrzSecondName;
    }

    /**
     * Reads exactly getImageLength bytes into memory; readFully throws EOFException if the stream
     * ends sooner. The stream is closed in finally, whether or not the read succeeds.
     */
    public static FaceImage interpretFaceImageInfo(FaceImageInfo faceImageInfo, boolean portrait) throws IOException {
        DataInputStream in = null;
        try {
            byte[] imageBytes = new byte[faceImageInfo.getImageLength()];
            in = new DataInputStream(faceImageInfo.getImageInputStream());
            in.readFully(imageBytes);
            // The numeric codes index the model enums' values(), so each code must be a valid
            // ordinal. An out-of-range code raises ArrayIndexOutOfBoundsException, which is not an
            // IOException.
            Image.ImageDataType imageDataType = Image.ImageDataType.values()[faceImageInfo.getImageDataType()];
            Image.ImageColorSpace imageColorSpace = Image.ImageColorSpace.values()[faceImageInfo.getColorSpace()];
            FaceImage.SourceType sourceType = FaceImage.SourceType.values()[faceImageInfo.getSourceType()];
            FaceImage faceImage = new FaceImage(faceImageInfo.getWidth(), faceImageInfo.getHeight(), imageDataType, imageColorSpace, sourceType, new ByteArrayInputStream(imageBytes), portrait);
            return faceImage;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns one FaceImage for each image info that reads without IOException; a failing one is
     * logged and skipped, so the list can be shorter than the input. A null or empty input gives
     * an empty list.
     */
    public static List<FaceImage> interpretFaceInfo(FaceInfo faceInfo, boolean portrait) {
        @SuppressWarnings("unchecked")
        List<FaceImageInfo> faceImageInfos = faceInfo.getFaceImageInfos();
        List<FaceImage> faceImages = new ArrayList<FaceImage>(faceImageInfos == null ? 0 : faceImageInfos.size());
        if (faceImageInfos == null || faceImageInfos.isEmpty()) {
            logger.info("No face image infos in face info");
        } else {
            if (faceImageInfos.size() != 1) {
                logger.info("Found " + faceImageInfos.size() + " face image infos in face info");
            }
            for (FaceImageInfo faceImageInfo : faceImageInfos) {
                try {
                    faceImages.add(interpretFaceImageInfo(faceImageInfo, portrait));
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Error interpreting face image info", e);
                }
            }
        }
        return faceImages;
    }

    /**
     * A null gender throws NullPointerException from the switch; any constant not listed maps to
     * UNKNOWN.
     */
    public static ICAODocumentContent.Gender interpretGender(Gender gender) {
        switch (gender) {
            case MALE:return ICAODocumentContent.Gender.MALE;
            case FEMALE:return ICAODocumentContent.Gender.FEMALE;
            case UNSPECIFIED:return ICAODocumentContent.Gender.UNSPECIFIED;
            default: return ICAODocumentContent.Gender.UNKNOWN;
        }
    }

    /**
     * E.g. ("VAN<DER<BERG", "ANNA<MARIE") gives "VAN DER BERG, ANNA MARIE".
     */
    public static String interpretICAONameOfHolder(String mrzName, String mrzSecondName) {
        // Assume double < signs denote the white space
        return fromMRZString(mrzName, true) + ", " + fromMRZString(mrzSecondName, true);
    }
    
    /**
     * Handles dates whose day, or day and month, are filler: "YY<<<<" or "YYMM<<". The century
     * comes from the parser's two-digit-year window, and the result always uses the dd.MM.yyyy
     * layout with 00 for unknown parts; e.g. "8503<<" gives "00.03.1985" when the window places 85
     * in the 1900s. Other shapes throw IllegalArgumentException to the caller, while a
     * ParseException returns the input unchanged.
     */
    public static String interpretIncompleteDateWithKnownUpperBound(String string, Date upperBound, SimpleDateFormat parser, SimpleDateFormat outputFormatter) {
        try {
            if (string == null || !string.matches("[0-9]{2}<<<<") && !string.matches("[0-9]{4}<<")) {
                throw new IllegalArgumentException("Unsupported incomplete date format");
            }
            // Add either 2000 or 1900 to the YY string
            String cc = string.substring(0, 2);
            Calendar c = Calendar.getInstance();
            if (string.matches("[0-9]{2}<<<<")) {
                // MRZ date outputFormat YY
                Date oneDate = parser.parse(cc + "0101");
                c.setTime(oneDate);
                return "00.00." + String.format("%04d", c.get(Calendar.YEAR));
            } else if (string.matches("[0-9]{4}<<")) {
                // MRZ date outputFormat YYMM
                Date oneDate = parser.parse(cc + string.substring(2, 4) + "01");
                c.setTime(oneDate);
                int month = c.get(Calendar.MONTH) + 1;
                int year = c.get(Calendar.YEAR);
                return "00." + String.format("%02d", month) + "." + String.format("%04d", year);
            } else {
                throw new IllegalArgumentException("Unsupported incomplete date format");
            }
        } catch (ParseException e) {
            logger.log(Level.WARNING, "Returning input date, probably wrong format", e);
            return string;
        }
    }

    /**
     * Unlike the other date helpers, this throws on bad input rather than returning it.
     */
    public static Date interpretMRZDate(String string, int pivotYear) throws ParseException {
        if (string.length() != 6) {
            throw new ParseException("Unexpected length", 0);
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat parser = new SimpleDateFormat("yyMMdd");
        // Shifts the window start from now by pivotYear % 100 - 100 years. E.g. pivotYear 2030
        // starts the window 70 years ago, so two-digit years cover up to 30 years ahead.
        c.add(Calendar.YEAR, pivotYear % 100 - 100);
        parser.set2DigitYearStart(c.getTime());
        Date result = parser.parse(string);
        return result;
    }

    public static String interpretMRZDateOfBirth(String string, Date pivotDate, String outputFormat) {        
        try {
            Calendar c = Calendar.getInstance();
            // Starting the window 100 years before pivotDate resolves a birth date to the latest
            // century not after pivotDate. With pivotDate set to now, no birth date lands in the
            // future.
            c.setTime(pivotDate);
            c.add(Calendar.YEAR, -100);
            Date startDate = c.getTime();
            {
                SimpleDateFormat parser = new SimpleDateFormat("yyMMdd");
                parser.set2DigitYearStart(startDate);
                SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);
                try {
                    Date result = parser.parse(string);
                    return outputFormatter.format(result);
                } catch (ParseException e) {
                    logger.log(Level.FINEST, "Parse exception in date", e);
                    // Filler in the day or month makes the full parse fail, so the same windowed
                    // parser is reused for the partial form.
                    return interpretIncompleteDateWithKnownUpperBound(string, pivotDate, parser, outputFormatter);
                }
            }
        } catch (Exception e) {
            // Catches a null pivotDate, a bad outputFormat and the IllegalArgumentException for
            // unsupported shapes, and returns the input unchanged.
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return string;
        }
    }

    public static String interpretMRZDateOfExpiry(String string, Date passportIssueDate, String mrzDateOfBirth, String outputFormat) {
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat parser = new SimpleDateFormat("yyMMdd");
            // This parser uses SimpleDateFormat's default window around its creation time, so the
            // year chosen here is provisional.
            Date parsedDate = parser.parse(string);
            SimpleDateFormat formatter = new SimpleDateFormat(outputFormat);
            c.setTime(passportIssueDate);
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
            formatter.set2DigitYearStart(passportIssueDate);
            // Formatting to outputFormat and reparsing with a window starting at passportIssueDate
            // re-resolves the century only when outputFormat has a two-digit year. With a
            // four-digit year the round trip keeps the year.
            Date date = formatter.parse(formatter.format(parsedDate));
            Date defaultLowerBound = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTime();
            Date lowerBound = defaultLowerBound;
            try {
                // mrzDateOfBirth must already be in outputFormat to serve as the lower bound;
                // otherwise the fixed default bound stays.
                lowerBound = formatter.parse(mrzDateOfBirth);
            } catch (ParseException e) {
                logger.log(Level.FINEST, "Failed to parse date of birth, falling back to lower bound date " + defaultLowerBound, e);
            }
            // Pushes the expiry forward by whole centuries, so the result is never before the
            // lower bound.
            Date advancedDate = advanceByCenturiesUntil(date, lowerBound);
            String humanReadableExpiryDate = formatter.format(advancedDate);
            return humanReadableExpiryDate;
        } catch (Exception e) {
            // Any other failure, such as a null issue date or an unparsable expiry, returns the
            // input string.
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return string;
        }
    }

    /**
     * Reorders ddMMyyyy into yyyyMMdd, e.g. "05031990" becomes "19900305". Null or any length
     * other than 8 is logged and returned unchanged; the characters themselves are not checked.
     */
    public static String reverseOrderEDLDate(String mrzDate) {
        if (mrzDate == null || mrzDate.length() != 8) {
            logger.warning("Unexpected date format");
            return mrzDate;
        }
        String dd = mrzDate.substring(0, 2);
        String mm = mrzDate.substring(2, 4);
        String yyyy = mrzDate.substring(4, 8);
        String resultDate = yyyy + mm + dd;
        return resultDate;
    }

    /**
     * Reverses interpret by keeping only each entry's raw bytes, ordered by number. Null entries
     * are dropped, an entry whose bytes are null keeps a null value, and a null map gives null.
     */
    public static Map<Integer, byte[]> toDataGroupBytes(Map<Integer, InterpretedBytes<Object>> dataGroups) {
        if (dataGroups == null) {
            return null;
        }
        Map<Integer, byte[]> result = new TreeMap<Integer, byte[]>();
        for (Map.Entry<Integer, InterpretedBytes<Object>> e : dataGroups.entrySet()) {
            int dgNumber = e.getKey();
            InterpretedBytes<Object> ib = e.getValue();
            if (ib != null) {
                byte[] dgBytes = ib.getRawBytes();
                result.put(dgNumber, dgBytes);
            }
        }
        return result;
    }

    /**
     * Pre-process the string into MRZ form.
     *
     * @param string the string to be preprocesed
     * @return the preprocessed string
     */
    public static String toMRZString(String string) {
        if (string == null) {
            return null;
        }
        String result = string.toUpperCase();
        // First, replace comma separators with double spaces (they become << below)
        result = result.replace(", ", "  ").trim();
        // Next, replace remaining ones with a <
        result = result.replace(" ", "<");
        return result;
    }

    /**
     * Looks up the country name for a three-letter ICAO code. Null gives an empty string; a lookup
     * exception, an unknown code or a missing name each return the code itself.
     */
    public static String interpretIssuingCountry(String iso3) {
        if (iso3 == null) {
            return "";
        }
        Country country = null;
        try {
            country = ICAOCountry.getInstance(iso3);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e);
            return iso3;
        }
        if (country == null) {
            return iso3;
        }
        String result = country.getName();
        if (result != null) {
            return result;
        }
        return iso3;
    }

    /**
     * Prefers the nationality, then the country name, then the code itself; null gives an empty
     * string.
     */
    public static String interpretNationality(String iso3) {
        if (iso3 == null) {
            return "";
        }
        Country country = null;
        try {
            country = ICAOCountry.getInstance(iso3);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e);
            return iso3;
        }
        if (country == null) {
            return iso3;
        }
        String result = country.getNationality();
        if (result != null) {
            return result;
        }
        result = country.getName();
        if (result != null) {
            return result;
        }
        return iso3;
    }
}
