package nl.galtatia.euedl.lds;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The security object indicator of DG13, the data group that holds the public key for active
 * authentication of the chip.
 */
public class SecurityObjectIndicatorDG13 extends SecurityObjectIndicator {

    /**
     * Parsed exactly as the base class; the subclass only marks the kind of indicator.
     */
    public SecurityObjectIndicatorDG13(ASN1Sequence sequence) {
        super(sequence);
    }
}
