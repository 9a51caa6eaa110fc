package nl.galtatia.euedl.lds;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A security object indicator from EF.COM (tag 0x86): a sequence that names a security mechanism
 * (its object identifier) and the data group that serves it (the first INTEGER of the sequence).
 */
public class SecurityObjectIndicator {

    private final ASN1Sequence sequence;
    private final int dgNumber;

    /**
     * A sequence without an INTEGER gives data group number -1.
     */
    public SecurityObjectIndicator(ASN1Sequence sequence) {
        this.sequence = sequence;
        int number = -1;
        for (ASN1Encodable element : sequence.toArray()) {
            if (element instanceof ASN1Integer) {
                // intValue() keeps only the low 32 bits of a larger integer.
                number = ((ASN1Integer) element).getValue().intValue();
                // If there are several INTEGERs, only the first counts.
                break;
            }
        }
        this.dgNumber = number;
    }

    public int getDGNumber() {
        return dgNumber;
    }

    /**
     * Kept whole so the indicator can be encoded again unchanged.
     */
    public ASN1Sequence getASN1Sequence() {
        return sequence;
    }

    public String toString() {
        // For example, "SOI DG13", or "SOI DG-1" when the sequence has no INTEGER.
        return "SOI DG" + dgNumber;
    }
}
