package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Immutable duration in years plus months, normalised so months stays below 12 for non-negative
 * input; ordering and equality use total months only.
 */
public class ValidityDuration implements Comparable<ValidityDuration> {
    private final int years;
    private final int months;

    /**
     * Creates a validity duration of the given number of years and months. The additional number of months is
     * interpreted as mod 12. E.g. new ValidityDuration(5, 0) means 5 years,
     * new ValidityDuration(0, 10) means 10 months, and
     * new ValidityDuration(1, 14) means 1 year and 2 months.
     * 
     * @param years the number of years in the duration
     * @param months the number of additional months in the duration
     */
    public ValidityDuration(int years, int months) {
        // Excess months carry into years: (1, 14) gives years 1 + 1 = 2? No: 14 / 12 = 1, so years
        // becomes 2 and months 2, i.e. 26 months in total.
        this.years = years + (months / 12);
        // Negative months keep their sign under Java's %, so (1, -1) yields years 1, months -1.
        this.months = months % 12;
    }

    /**
     * Encodes this validity duration as an Asn1Primitive.
     * @return the object to encode
     */
    ASN1Primitive toAsn1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Implicit context tags 1 and 2 identify years and months; the decoder below looks up the
        // same tag numbers.
        v.add(new DLTaggedObject(false, 1, Asn1Codec.encodeInt(years)));
        v.add(new DLTaggedObject(false, 2, Asn1Codec.encodeInt(months)));
        return new DLSequence(v);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ValidityDuration other = (ValidityDuration) obj;
        // Equality compares total months, so (1, 0) equals (0, 12) only if built unnormalised,
        // e.g. via the ASN.1 constructor.
        if (getTotalMonths() != other.getTotalMonths())
            return false;
        return true;
    }

    /**
     * Returns the remaining number of months in the duration after subtracting all years.
     * 
     * @return the number of months in this duration
     */
    public int getMonths() {
        return months;
    }

    /**
     * Returns the total duration in months.
     *
     * @return the total duration in months
     */
    public int getTotalMonths() {
        return years * 12 + months;
    }

    /**
     * Returns the number of years in the duration.
     * 
     * @return the number of years in this duration
     */
    public int getYears() {
        return years;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes years and months separately; two durations equal by total months but split
        // differently hash differently.
        result = prime * result + months;
        result = prime * result + years;
        return result;
    }

    @Override
    public String toString() {
        return "ValidityDuration [years: " + years + ", months: " + months + "]";
    }

    @Override
    public int compareTo(ValidityDuration other) {
        if (this.getTotalMonths() < other.getTotalMonths()) {
            return -1;
        } else if (this.getTotalMonths() > other.getTotalMonths()) {
            return 1;
        }
        return 0;
    }

    /**
     * Creates a validity duration by reading one encoded validity duration from the given stream.
     * This constructor wraps the other constructor.
     *
     * @param data the data to pass on to the DER decoder
     * @throws IOException in case an IO error occurs during reading 
     */
    public ValidityDuration(final InputStream data) throws IOException {
        // Reuses an existing ASN1InputStream so already buffered data is not skipped; reads
        // exactly one object and requires it to be a sequence.
        this(ASN1Sequence.getInstance(((data instanceof ASN1InputStream) ? (ASN1InputStream) data : new ASN1InputStream(data)).readObject()));
    }

    /**
     * Creates a validity duration based on the given encoded validity duration.
     * 
     * @param object Asn1Object representing a ValidityDuration
     */
    ValidityDuration(final ASN1Object object) {
        // Decoded values are stored as-is, without the month carry the int constructor applies, so
        // months may be 12 or more here.
        final ASN1Sequence sequence = (ASN1Sequence) object;
        final Map<Integer, ASN1Encodable> fields = new HashMap<Integer, ASN1Encodable>(sequence.size());
        final Iterator<ASN1Encodable> iter = sequence.iterator();

        while (iter.hasNext()) {
            ASN1Encodable obj = iter.next();
            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = ASN1TaggedObject.getInstance(obj);
                // A repeated tag number replaces the earlier value; the last occurrence wins.
                fields.put(taggedObj.getTagNo(), taggedObj.getObject());
            } else {
                throw new IllegalArgumentException("Unexpected element type in sequence " + obj.getClass().getCanonicalName());
            }
        }

        // Absent fields default to zero, so an empty sequence yields a zero-length duration.
        if (fields.containsKey(1)) {
            years = Asn1Codec.decodeInt(fields.get(1));
        } else {
            years = 0;
        }
        if (fields.containsKey(2)) {
            months = Asn1Codec.decodeInt(fields.get(2));
        } else {
            months = 0;
        }
    }
}
