package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Age bounds use -1 to mean unbounded; maxValidity may be null when no duration applies.
 */
public class ValidityRange {

    private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");
    private ValidityDuration maxValidity;
    private int minAge;
    private int maxAge;

    /** Constructs a new model with the specified fields set.
     *
    * @param newValidity the  maximum amount of time this document may be valid
    * @param newMinAge the minimum age the holder must be; pass -1 when there is no minimum age
    * @param newMaxAge the maximum age the holder may be; pass -1 when there is no maximum age
    */
    public ValidityRange(final ValidityDuration newValidity, final int newMinAge, final int newMaxAge) {
        maxValidity = newValidity;
        minAge = newMinAge;
        maxAge = newMaxAge;
    }

    /**
     * Encodes this ValidityRange as an Asn1Object.
     * @return an Asn1Object built from this object
     */
    ASN1Object toAsn1() {
        final ASN1EncodableVector v = new ASN1EncodableVector();

        if (maxValidity != null) {
            v.add(new DLTaggedObject(false, 1, maxValidity.toAsn1Primitive()));
        }
        // Negative ages are left out of the encoding, matching the -1 defaults restored on
        // decoding.
        if (minAge >= 0) {
            v.add(new DLTaggedObject(false, 2, Asn1Codec.encodeInt(minAge)));
        }
        if (maxAge >= 0) {
            v.add(new DLTaggedObject(false, 3, Asn1Codec.encodeInt(maxAge)));
        }

        return new DLSequence(v);
    }

    /** 
     * Checks whether an age is in the allowed range
     *
     * @param age age to check for
     * @return true iff the age is within the allowed range
     */
    public boolean contains(int age) {
        // With both bounds at -1 every age is accepted; bounds are inclusive, so with minAge 18
        // and maxAge 65 both 18 and 65 pass.
        boolean result = true;
        if (minAge >= 0) {
            result &= age >= minAge;
        }
        if (maxAge >= 0) {
            result &= age <= maxAge;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ValidityRange other = (ValidityRange) obj;
        if (maxAge != other.maxAge) {
            return false;
        }
        if (minAge != other.minAge) {
            return false;
        }
        if (maxValidity == null) {
            if (other.maxValidity != null) {
                return false;
            }
        } else if (!maxValidity.equals(other.maxValidity)) {
            return false;
        }
        return true;
    }

    /** Returns the maximum age a holder may be. When there is no maximum age, returns -1.
     *
     * @return the maximum age the holder may be; -1 when there is no maximum age
     */
    public int getMaxAge() {
        return maxAge;
    }

    /** Returns the maximum duration this document may be valid for
      *
      * @return the maximum time this document may be valid
      */
    public ValidityDuration getMaxValidity() {
        return maxValidity;
    }

    /** Returns the minimum age a holder must be. When there is no minimum age, returns -1.
     *
     * @return the minimum age the holder must be; -1 when there is no minimum age
     */
    public int getMinAge() {
        return minAge;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + maxAge;
        result = prime * result + minAge;
        result = prime * result + ((maxValidity == null) ? 0 : maxValidity.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ValidityRange [maxValidity: " + maxValidity + ", minAge: " + minAge + ", maxAge: " + maxAge + "]";
    }

    /**
     * Creates a ValidityRange by reading one encoded ValidityRange from the given stream.
     * This constructor wraps the other constructor.
     *
     * @param data the data to pass on to the DER decoder
     * @throws IOException in case an IO error occurs during reading 
     */
    public ValidityRange(final InputStream data) throws IOException {
        // Unlike ValidityDuration, the read object is passed on without a sequence check; toList
        // wraps a non-sequence into a one-element list.
        this(((data instanceof ASN1InputStream) ? ((ASN1InputStream) data) : new ASN1InputStream(data)).readObject());
    }

    /**
     * Creates a ValidityRange based on the given encoded data.
     * 
     * @param object Asn1Object representing a ValidityRange
     */
    ValidityRange(final ASN1Object object) {
        final List<ASN1Encodable> seq = Asn1Codec.toList(object);

        // Three fields at most are defined, so more than three elements or an empty sequence is
        // rejected before parsing.
        if (seq.size() < 1 || seq.size() > 3) {
            throw new IllegalArgumentException("Expected sequence of min length 1, max length 3, found length " + seq.size());
        }

        // Defaults mean absent: no duration and no age bounds, matching what toAsn1 omits.
        maxValidity = null;
        minAge = -1;
        maxAge = -1;

        final Map<Integer, ASN1Encodable> fields = new HashMap<Integer, ASN1Encodable>(seq.size());
        Iterator<ASN1Encodable> it = seq.iterator();
        while (it.hasNext()) {
            ASN1Encodable obj = it.next();
            if (obj instanceof ASN1TaggedObject) {
                final ASN1TaggedObject taggedObj = ASN1TaggedObject.getInstance(obj);
                fields.put(taggedObj.getTagNo(), taggedObj.getObject());
            } else if (obj instanceof ASN1Sequence) {
                // If an untagged sequence gets in the mix, we assume it's a maxValidity duration.
                logger.warning("Found untagged sequence in validity range");
                // An untagged sequence is accepted as the duration; a later tag 1 field still
                // takes precedence below.
                maxValidity = parseValidityDuration(obj);
            } else {
                throw new IllegalArgumentException("Unexpected element in sequence: " + obj.getClass().getCanonicalName());
            }
        }

        // Tagged fields are applied after the loop, so tag 1 overrides any untagged duration
        // regardless of element order.
        if (fields.containsKey(1)) {
            if (maxValidity != null) {
                logger.warning("Overwriting validity duration");
            }
            maxValidity = parseValidityDuration(fields.get(1));
        }
        if (fields.containsKey(2)) {
            minAge = Asn1Codec.decodeInt(fields.get(2));
        }
        if (fields.containsKey(3)) {
            maxAge = Asn1Codec.decodeInt(fields.get(3));
        }
    }

    /**
     * Decodes a validity duration from the given encoded sequence of years and months.
     * @param obj the object encoding the validity duration
     * @return the duration
     */
    private static ValidityDuration parseValidityDuration(final ASN1Encodable obj) {
        // The cast assumes the element is an ASN.1 sequence; the ValidityDuration constructor
        // casts it again and fails otherwise.
        return new ValidityDuration((ASN1Object) obj);
    }
}
