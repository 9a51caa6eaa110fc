package nl.galtatia.mrtd;

/** Lets a server take part in EAC chip authentication: it turns the chip's DG14 into blinded parameters. */
public interface EACCACallbacks {

  /**
   * @param dg14Contents the raw bytes of DG14
   * @return the parameters for chip authentication, or {@code null} to skip it
   */
  BlindedCAParameters getCAChallenge(byte[] dg14Contents);

  /** Hands over DG14 as soon as it is read, so that the parameters can be asked for early. */
  void handleDG14(byte[] dg14Contents);
}
