package nl.galtatia.euedl.lds;

import org.bouncycastle.asn1.ASN1Sequence;

/** The security object indicator of DG13, which holds the active authentication public key. */
public class SecurityObjectIndicatorDG13 extends SecurityObjectIndicator {

  public SecurityObjectIndicatorDG13(ASN1Sequence sequence) {
    super(sequence);
  }
}
