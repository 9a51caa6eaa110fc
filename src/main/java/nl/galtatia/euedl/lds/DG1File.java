/*
 * Parses a licence DG1 once, in the constructor. The outer element's body is kept, then walked
 * element by element: the demographic block becomes a DocumentInfo, and the category block becomes
 * CategoryInfo entries. Unknown tags, and a category count that differs from the entries found,
 * are only logged, so parsing goes on. Only the date of birth becomes a Date; the other dates stay
 * digit strings. writeContent emits the kept bytes, not the parsed fields.
 */
package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * EF.DG1 of a driving licence: the chip identifier, the holder and licence data and the vehicle
 * categories. Layout (tag 0x61):
 * <pre>
 *   5F01 chip identifier (text, optional)
 *   5F02 demographic data: 5F03 issuing country, 5F04 surname, 5F05 given names,
 *        5F06 date of birth, 5F07 place of birth, 5F0A date of issue, 5F0B date of expiry,
 *        5F0C issuing authority, 5F0E licence number
 *   7F63 categories: 02 number of categories, then one 87 per category (see CategoryInfo)
 * </pre>
 * Dates are four BCD bytes, day first (ddMMyyyy); text is ISO-8859-1.
 */
public class DG1File extends DataGroup {

    /**
     * Shared by all instances and used only for warnings; no logged case stops parsing.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");

    private static final int EF_DG1_TAG = 0x61;
    private static final int CHIP_IDENTIFIER_TAG = 0x5F01;
    private static final int DEMOGRAPHIC_DATA_TAG = 0x5F02;
    private static final int COUNTRY_TAG = 0x5F03;
    private static final int SURNAME_TAG = 0x5F04;
    private static final int GIVEN_NAMES_TAG = 0x5F05;
    private static final int BIRTH_DATE_TAG = 0x5F06;
    private static final int BIRTH_PLACE_TAG = 0x5F07;
    private static final int ISSUE_DATE_TAG = 0x5F0A;
    private static final int EXPIRY_DATE_TAG = 0x5F0B;
    private static final int ISSUER_TAG = 0x5F0C;
    private static final int DOCUMENT_NUMBER_TAG = 0x5F0E;
    private static final int CATEGORIES_TAG = 0x7F63;
    private static final int CATEGORY_COUNT_TAG = 0x02;
    private static final int CATEGORY_TAG = 0x87;

    /**
     * The outer element's body as read; writeContent writes it back unchanged.
     */
    private final byte[] content;
    private String chipIdentifier;
    private DocumentInfo documentInfo;
    /**
     * Filled by readCategories; a repeated category block adds to the same list.
     */
    private final List<CategoryInfo> categories = new ArrayList<>();

    /**
     * A wrong outer tag throws IllegalArgumentException; a file without demographic data gives a
     * null DocumentInfo.
     */
    public DG1File(InputStream inputStream) throws IOException {
        content = readContent(inputStream, EF_DG1_TAG);

        TLVInputStream elements = new TLVInputStream(new ByteArrayInputStream(content));
        while (elements.available() > 0) {
            int tag = elements.readTag();
            elements.readLength();
            byte[] value = elements.readValue();
            switch (tag) {
                case CHIP_IDENTIFIER_TAG:
                    chipIdentifier = text(value);
                    break;
                case DEMOGRAPHIC_DATA_TAG:
                    documentInfo = readDocumentInfo(value);
                    break;
                case CATEGORIES_TAG:
                    readCategories(value);
                    break;
                default:
                    // Unknown top-level elements are skipped after a warning, so extra elements do
                    // not stop parsing.
                    logger.warning("Unknown tag " + Integer.toHexString(tag) + " in DG1");
            }
        }
    }

    private static DocumentInfo readDocumentInfo(byte[] demographicData) throws IOException {
        // Fields are collected by tag first, so their order inside the block does not matter; a
        // repeated tag keeps its last value.
        Map<Integer, byte[]> fields = new HashMap<>();
        TLVInputStream t = new TLVInputStream(new ByteArrayInputStream(demographicData));
        while (t.available() > 0) {
            int tag = t.readTag();
            t.readLength();
            fields.put(tag, t.readValue());
        }
        // Stays null when the field is missing or its digits do not parse.
        Date birthDate = null;
        String birthDateText = bcdDate(fields.get(BIRTH_DATE_TAG));
        if (birthDateText != null) {
            try {
                // A new SimpleDateFormat is lenient and uses the default time zone, so digits such
                // as 31022000 roll over to 2 March 2000 instead of failing.
                birthDate = new SimpleDateFormat("ddMMyyyy").parse(birthDateText);
            } catch (ParseException e) {
                logger.warning("Could not parse date of birth " + birthDateText);
            }
        }
        // Any field missing from the block becomes null in DocumentInfo.
        return new DocumentInfo(text(fields.get(COUNTRY_TAG)), text(fields.get(SURNAME_TAG)),
                text(fields.get(GIVEN_NAMES_TAG)), birthDate, text(fields.get(BIRTH_PLACE_TAG)),
                bcdDate(fields.get(ISSUE_DATE_TAG)), bcdDate(fields.get(EXPIRY_DATE_TAG)),
                text(fields.get(ISSUER_TAG)), text(fields.get(DOCUMENT_NUMBER_TAG)));
    }

    private void readCategories(byte[] categoryData) throws IOException {
        TLVInputStream t = new TLVInputStream(new ByteArrayInputStream(categoryData));
        // -1 marks a missing count element, so a block without one always logs a mismatch, even
        // when it has no categories.
        int count = -1;
        while (t.available() > 0) {
            int tag = t.readTag();
            t.readLength();
            byte[] value = t.readValue();
            if (tag == CATEGORY_COUNT_TAG) {
                // Only the first byte counts; e.g. value 0x03 gives 3, and an empty value gives 0.
                count = value.length == 0 ? 0 : value[0] & 0xFF;
            } else if (tag == CATEGORY_TAG) {
                categories.add(new CategoryInfo(text(value)));
            } else {
                logger.warning("Unknown tag " + Integer.toHexString(tag) + " in DG1 categories");
            }
        }
        // A mismatch is only logged; the parsed entries are kept.
        if (count != categories.size()) {
            logger.warning("Category count " + count + " does not match " + categories.size() + " categories");
        }
    }

    private static String text(byte[] value) {
        // ISO-8859-1 maps each byte to one character; trim drops spaces and control characters at
        // both ends.
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1).trim();
    }

    /** Four BCD bytes as their digits, e.g. 0x31 0x12 0x20 0x30 gives "31122030". */
    private static String bcdDate(byte[] value) {
        // A missing field gives null, which readDocumentInfo passes on.
        if (value == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        // Any length is accepted: each byte adds two characters.
        for (byte b : value) {
            digits.append(String.format("%02X", b & 0xFF));
        }
        return digits.toString();
    }

    public String getChipIdentifier() {
        return chipIdentifier;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public List<CategoryInfo> getCategories() {
        // Returns the list itself, so a caller's changes to it show in this object.
        return categories;
    }

    public int getTag() {
        return EF_DG1_TAG;
    }

    public void writeContent(OutputStream outputStream) throws IOException {
        // A TLVOutputStream given by the caller is reused, so the element nests in the caller's
        // encoding.
        TLVOutputStream tlvOut = outputStream instanceof TLVOutputStream ? (TLVOutputStream) outputStream : new TLVOutputStream(outputStream);
        tlvOut.writeTag(EF_DG1_TAG);
        // The kept bytes are written as read, so changes made through getCategories are not
        // written out.
        tlvOut.writeValue(content);
    }
}
