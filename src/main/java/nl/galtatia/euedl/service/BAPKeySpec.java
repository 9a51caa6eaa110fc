package nl.galtatia.euedl.service;

import org.jmrtd.AccessKeySpec;

/**
 * Key for basic access protection (BAP, ISO/IEC 18013-3), the driving licence counterpart of
 * BAC: getKey() gives the key seed from which the 3DES encryption and MAC keys are derived.
 */
public interface BAPKeySpec extends AccessKeySpec {
}
