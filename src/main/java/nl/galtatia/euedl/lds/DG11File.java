/*
 * Parses and writes a data group whose fields are tag-to-string pairs, labelled by the static
 * tagNames table. The parser checks an outer 0x6D or 0x62 tag and an INTEGER field count, expects
 * a 0x7F70 container, then reads tag-length-value entries until the stream ends into a map sorted
 * by tag. Text is decoded as UTF-8 for tags 0x85 to 0x88 and as ISO-8859-1 otherwise, and
 * writeContent makes the same choice so values survive a round trip. toString and getTagName use
 * tagNames for labels.
 */
package nl.galtatia.euedl.lds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

public class DG11File extends DataGroup {
    /* Burgerservicenummer */
    public static final int BURG_SERV_NR_CD_TAG = 0x80;
    /* Nationaliteit conform ISO 3166 */
    public static final int GBA_NAT_ISO_CD = 0x81;
    /* Geslacht */
    public static final int GESL_AAND_CD = 0x82;
    /* Achternaam v/d houder in ICAO-notatie */
    public static final int RYB_NAA_ICAO_CD = 0x83;
    /* Voornamen v/d houder in ICAO-notatie */
    public static final int VOORN_L_ICAO_CD = 0x84;
    /* Achternaam v/d houder in GBA-notatie */
    public static final int RYB_NAAM_GBA_CD = 0x85;
    /* Voornamen v/d houder in GBA-notatie */
    public static final int VOORN_L_GBA_CD = 0x86;
    /* Geboorteplaats conform GBA */
    public static final int GEB_PL_GBA_CD = 0x87;
    /* Geboorteland geconformeerd met betrekking tot GBA */
    public static final int LAND_NAAM_GEB_P = 0x88;
    private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");
    /**
     * Static label table filled once in the static block; tags outside it are still stored, but
     * parsing logs them as unknown.
     */
    private static final Map<Integer, String> tagNames = new TreeMap();
    /**
     * Values keyed by tag; the TreeMap keeps ascending tag order, which toString and writeContent
     * both follow whatever order the input had.
     */
    private Map<Integer, String> tagValues = new TreeMap();

    static {
        tagNames.put(128, "BSN");
        tagNames.put(129, "Nationality according to ISO 3166");
        tagNames.put(130, "Gender");
        tagNames.put(131, "Surname of holder in ICAO notation");
        tagNames.put(132, "First name(s) of holder in ICAO notation");
        tagNames.put(133, "Surname of holder in GBA notation");
        tagNames.put(134, "First Name of holder in GBA notation");
        tagNames.put(135, "Birth Place in GBA notation");
        tagNames.put(136, "Birth Country in GBA notation");
    }

    public DG11File(InputStream inputStream) throws IOException {
        TLVInputStream t;
        if (inputStream instanceof TLVInputStream) {
            t = (TLVInputStream)inputStream;
        } else {
            t = new TLVInputStream(inputStream);
        }

        int tag = t.readTag();
        // Both tags are accepted on input, while getTag and writeContent always use 0x6D.
        if (tag != 109 && tag != 98) {
            throw new IllegalArgumentException("Wrong tag, expected EF_DG11_TAG or EF_DG11_TAG_ALT, found " + Integer.toHexString(tag));
        } else {
            t.readLength();
            tag = t.readTag();
            if (tag != 2) {
                throw new IllegalArgumentException("Wrong tag, expected INTEGER_TYPE_TAG, found " + Integer.toHexString(tag));
            } else {
                t.readLength();
                // Only the first byte of the INTEGER value is taken as the count; a mismatch is
                // logged and parsing carries on.
                byte fieldsCount = t.readValue()[0];
                if (fieldsCount != 1) {
                    logger.warning("Wrong total fields count, expected 1, found " + fieldsCount);
                }

                tag = t.readTag();
                // A different container tag is only logged; its length is still consumed and its
                // contents are read as entries.
                if (tag != 32624) {
                    logger.warning("Was expecting ADDITIONAL_INFO_TAG, found " + tag);
                }

                t.readLength();

                try {
                    // The loop ends only through an EOFException from the reads; a repeated tag
                    // overwrites the earlier value, so the last one wins.
                    while(true) {
                        tag = t.readTag();
                        t.readLength();
                        Charset charset = isUtf8Tag(tag) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                        String value = new String(t.readValue(), charset);
                        if (!tagNames.keySet().contains(tag)) {
                            logger.log(Level.WARNING, "Unknown tag " + Integer.toHexString(tag) + " in DG11");
                        }

                        this.tagValues.put(tag, value);
                    }
                } catch (EOFException e) {
                    logger.log(Level.FINE, "Expected end of file", e);
                    // Closes t, which is the caller's own stream when one was passed in as a
                    // TLVInputStream.
                    t.close();
                }
            }
        }
    }

    public int getTag() {
        return 109;
    }

    /**
     * Returns the key set view of the static table rather than a copy.
     */
    public static Set<Integer> getKnowTags() {
        return tagNames.keySet();
    }

    public static String getTagName(int tag) {
        return (String)tagNames.get(tag);
    }

    /**
     * A missing tag yields the literal text NOT FOUND instead of null.
     */
    public String getTagValue(int tag) {
        if (!this.tagValues.containsKey(tag)) {
            return "NOT FOUND";
        } else {
            return (String)this.tagValues.get(tag);
        }
    }

    public Map<Integer, String> getTagsAndValues() {
        // Returns a copy, so changes by the caller do not affect this object.
        return new TreeMap(this.tagValues);
    }

    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("DG11File [");
        boolean first = true;

        // first suppresses the separator before the first entry; a tag with no label appears as
        // null, since StringBuilder appends a null name that way.
        for(Iterator entryIterator = this.tagValues.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<Integer, String> tagAndValue = (Map.Entry)entryIterator.next();
            if (first) {
                first = false;
            } else {
                resultBuilder.append(", ");
            }

            int tag = (Integer)tagAndValue.getKey();
            String value = (String)tagAndValue.getValue();
            resultBuilder.append(tagNames.get(tag)).append(": ").append(value);
        }

        resultBuilder.append("]");
        return resultBuilder.toString();
    }

    public void writeContent(OutputStream outputStream) throws IOException {
        TLVOutputStream tlvOut;
        if (outputStream instanceof TLVOutputStream) {
            tlvOut = (TLVOutputStream)outputStream;
        } else {
            tlvOut = new TLVOutputStream(outputStream);
        }

        tlvOut.writeTag(109);
        // The field count is written as the single byte 1, the value the parser expects.
        tlvOut.writeTag(2);
        tlvOut.write(1);
        tlvOut.writeValueEnd();
        tlvOut.writeTag(32624);
        Iterator entryIterator = this.tagValues.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Integer, String> tagAndValue = (Map.Entry)entryIterator.next();
            int tag = (Integer)tagAndValue.getKey();
            tlvOut.writeTag(tag);
            // Each value is encoded with the same charset that is used when reading its tag.
            Charset charset = isUtf8Tag(tag) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
            tlvOut.writeValue(((String)tagAndValue.getValue()).getBytes(charset));
        }

        // The first end closes the 0x7F70 container, the second the outer 0x6D object.
        tlvOut.writeValueEnd();
        tlvOut.writeValueEnd();
    }

    /**
     * Example: tag 134 (0x86), first names in GBA notation, gives true and so UTF-8; tag 131
     * (0x83) gives false and so ISO-8859-1.
     */
    private static boolean isUtf8Tag(int tag) {
        boolean isUtf8Tag;
        switch(tag) {
            case 133:
            case 134:
            case 135:
            case 136:
                isUtf8Tag = true;
                break;
            default:
                isUtf8Tag = false;
        }

        return isUtf8Tag;
    }
}
