package nl.galtatia.euedl.lds;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A security object indicator of EF.COM: a sequence naming a data group (its first INTEGER) and
 * the security mechanism that data group serves.
 */
public class SecurityObjectIndicator {

  private final ASN1Sequence sequence;
  private final int dgNumber;

  public SecurityObjectIndicator(ASN1Sequence sequence) {
    this.sequence = sequence;
    int number = -1;
    for (ASN1Encodable element : sequence) {
      if (element instanceof ASN1Integer) {
        number = ((ASN1Integer) element).intValueExact();
        break;
      }
    }
    this.dgNumber = number;
  }

  public int getDGNumber() {
    return dgNumber;
  }

  public ASN1Sequence getASN1Sequence() {
    return sequence;
  }

  @Override
  public String toString() {
    return "SecurityObjectIndicator [DG" + dgNumber + ", " + sequence + "]";
  }
}
