package nl.galtatia.docmetadata;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * A collection of auxiliary methods that are used by ASN.1 encodable and decodable classes.
 */
class Asn1Codec {
    /**
     * Integers are written as octet strings holding two's-complement big-endian bytes, not as
     * ASN.1 INTEGER; decodeInt reads both forms.
     */
    public static ASN1Encodable encodeInt(int num) {
        return encodeLong(num);
    }

    public static ASN1Encodable toAsn1Integer (long num) {
        return new ASN1Integer(num);
    }

    public static int decodeInt(ASN1Encodable obj) {
        if (obj instanceof ASN1Integer) {
            // intValue keeps only the low 32 bits, so values beyond int range wrap silently.
            return ((ASN1Integer) obj).getValue().intValue();
        } else if (obj instanceof ASN1OctetString) {
            final ASN1OctetString octets = (ASN1OctetString) obj;
            // Octet contents are read as signed big-endian; an empty octet string makes the
            // BigInteger constructor throw.
            return new ASN1Integer(new BigInteger(octets.getOctets())).getValue().intValue();
        }
        throw new IllegalArgumentException("Cannot decode integer from " + obj);
    }

    public static long decodeLong(ASN1Encodable obj) {
        if (obj instanceof ASN1Integer) {
            return ((ASN1Integer) obj).getValue().longValue();
        } else if (obj instanceof ASN1OctetString) {
            final ASN1OctetString octets = (ASN1OctetString) obj;
            return new ASN1Integer(new BigInteger(octets.getOctets())).getValue().longValue();
        }
        throw new IllegalArgumentException("Cannot decode long from " + obj);
    }

    /** Expects the timestamp to either be encoded as an Integer, Octet String or UTF-8 string
     * that holds a human readable date in the format yyyy-MM-dd HH:mm, which is 
     * expected to be UTC.  
     * @param obj Asn1Encodable that encodes the timestamp
     * @return the timestamp in milliseconds since 1970 UTC
     */
    public static long decodeTimestamp(ASN1Encodable obj) {
        if (obj instanceof DERUTF8String) {
            Date date = null;
            try {
                // Pattern HH is the 24-hour field, so hours are read in the 0 to 23 range; a new
                // formatter per call avoids sharing SimpleDateFormat across threads.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(((DERUTF8String) obj).getString());
            } catch (ParseException pe) {
                throw new IllegalArgumentException("Cannot decode timestamp from " + obj, pe);
            }
            return date.getTime();
        } else if (obj instanceof ASN1Integer || obj instanceof ASN1OctetString) {
            // Numeric timestamps are taken as milliseconds since 1970 UTC, unconverted.
            return decodeLong(obj);
        }
        throw new IllegalArgumentException("Cannot decode timestamp from " + obj);
    }

    public static ASN1Encodable encodeLong(long num) {
        // toByteArray gives the minimal signed form: 255 becomes two bytes, 0x00 0xFF, so it
        // decodes back as positive.
        return new DEROctetString(BigInteger.valueOf(num).toByteArray());
    }
    
    public static String decodeString(ASN1Encodable obj) {
        if (obj instanceof ASN1OctetString) {
            final byte[] octets = ((ASN1OctetString) obj).getOctets();
            return new String(octets, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("Cannot decode date from " + obj);
    }
    
    public static ASN1Encodable encodeBoolean(boolean b) {
        // True is written as 0xFF; decoding treats any non-zero first byte as true.
        final byte[] content = {(byte) (b ? 0xFF : 0x00)};
        return new DEROctetString(content);
    }

    public static boolean decodeBoolean(ASN1Encodable obj) {
        if (obj instanceof ASN1Boolean) {
            return ((ASN1Boolean) obj).isTrue();
        } else if (obj instanceof ASN1OctetString) {
            final ASN1OctetString octets = (ASN1OctetString) obj;
            // Only the first octet counts; an empty octet string throws
            // ArrayIndexOutOfBoundsException.
            final int octet = octets.getOctets()[0] & 0xFF;
            return octet != 0;
        }
        throw new IllegalArgumentException("Could not decode boolean from " + obj);
    }
    
    /** Encodes a string as an UTF-8 OctetString.
     *
     * @param input text to encode
     * @return ASN.1 encodable object
     */
    public static ASN1Encodable encodeString(String input) {
        return new DEROctetString(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Converts an Asn1Object to an equivalent list of ASN1Encodables. If the
     * given object is a sequence or a set, its elements are extracted.
     * Otherwise, the given object is put in a list.
     *
     * @param obj object to convert
     * @return the list of elements, or null if the given object is null
     */
    public static List<ASN1Encodable> toList(ASN1Object obj) {
        // Null input yields null rather than an empty list, so callers that take size() fail on
        // null.
        if (obj == null) {
            return null;
        } else if (obj instanceof ASN1Sequence) {
            final ASN1Sequence seq = (ASN1Sequence) obj;
            final List<ASN1Encodable> encodables = new ArrayList<ASN1Encodable>(seq.size());
            for (ASN1Encodable a : seq) {
                encodables.add(a);
            }
            return encodables;
        } else if (obj instanceof ASN1Set) {
            final ASN1Set seq = (ASN1Set) obj;
            final List<ASN1Encodable> encodables = new ArrayList<ASN1Encodable>(seq.size());
            for (ASN1Encodable a : seq) {
                encodables.add(a);
            }
            return encodables;
        } else {
            final List<ASN1Encodable> list = new ArrayList<ASN1Encodable>(1);
            list.add(obj);
            return list;
        }
    }
}
