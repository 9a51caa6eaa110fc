package nl.galtatia.mrtd;

import java.util.Collection;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.protocol.PACECAMResult;

/**
 * Checks data read from a document. Each verify method records its outcome in the given
 * VerificationStatusBuilder. The boolean methods also return the result of their check.
 */
public interface MRTDVerifier {

    /**
     * Called by MRTDReader.cancel on every cancel, whether or not a read is in progress.
     */
    void cancel();

    Collection<TrustedCertStore> getTrustedCertStores();

    /**
     * Verifies the whole read result at once. The AA and EAC-CA results may be those of steps that
     * were not run.
     */
    VerificationStatus verify(DocumentType documentType, VerifierConfig verificationConfig, Object pa, Map<Integer, byte[]> rawFileMap, SODFile sodFile, ActiveAuthenticationResult aaResult, CAResult eaccaResult);

    /**
     * Active Authentication.
     *
     * @param documentType the document type
     * @param aaResult the active authentication result
     * @param verificationStatusBuilder the builder receiving the verification result
     */
    boolean verifyAA(DocumentType documentType, ActiveAuthenticationResult aaResult, VerificationStatusBuilder verificationStatusBuilder);

    void verifyCS(SODFile sod, VerificationStatusBuilder verificationStatusBuilder);

    void verifyDS(SODFile sod, VerificationStatusBuilder verificationStatusBuilder);

    /**
     * EAC Chip Authentication.
     *
     * @param documentType the document type for which EAC-CA is to be verified
     * @param caResult the chip authentication result
     * @param cardChallenge the challenge
     * @param verificationStatusBuilder the builder receiving the verification result
     */
    boolean verifyEACCA(DocumentType documentType, CAResult caResult, byte[] cardChallenge, VerificationStatusBuilder verificationStatusBuilder);

    /**
     * Compares the raw file bytes, keyed by file identifier, with the hashes in the SOD.
     */
    void verifyHT(Map<Integer, byte[]> rawFileMap, SODFile sod, VerificationStatusBuilder verificationStatusBuilder);

    /**
     * PACE Chip Authentication Mapping.
     *
     * @param cardSecurityFile the file contents from the CardSecurity file.
     * @param pacecamResult the PACE-CAM result
     * @param verificationStatusBuilder the builder receiving the verification result
     */
    boolean verifyPACECAM(CardSecurityFile cardSecurityFile, PACECAMResult pacecamResult, VerificationStatusBuilder verificationStatusBuilder);
}
