/*
 * Implements MRTDVerifier without performing any check. verify ignores the config, source, data
 * groups and SOD and builds a fresh status on every call, while the AA and CA results given to it
 * are carried into the status unchanged. Every boolean check returns false.
 */
package nl.galtatia.mrtd;

import static nl.galtatia.mrtd.model.VerificationStatus.ReasonCode.NO_VERIFIER;
import static nl.galtatia.mrtd.model.VerificationStatus.Verdict.PRESENT_NOT_CHECKED;

import java.util.Collection;
import java.util.Collections;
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
 * A dummy MRTDVerifier implementation that always returns PRESENT_NOT_CHECKED
 * verdicts for AA, CA, DG hashes and SignedData signature verification.
 */
public class DefaultMRTDVerifier implements MRTDVerifier {

	@Override
	public Collection<TrustedCertStore> getTrustedCertStores() {
		// Collections.emptyList is immutable, so callers cannot add stores to the returned list.
		return Collections.emptyList();
	}

	@Override
	public VerificationStatus verify(final DocumentType documentType,
			final VerifierConfig config, final Object source,
			final Map<Integer, byte[]> dataGroups, final SODFile sod,
			final ActiveAuthenticationResult aa, final CAResult caResult) {
		return new VerificationStatusBuilder()
				.withHT(PRESENT_NOT_CHECKED, NO_VERIFIER, null)
				.withDS(PRESENT_NOT_CHECKED, NO_VERIFIER)
				.withCS(PRESENT_NOT_CHECKED, NO_VERIFIER, null)
				.withAA(PRESENT_NOT_CHECKED, NO_VERIFIER, aa)
				.withEACCA(PRESENT_NOT_CHECKED, NO_VERIFIER, caResult).build();
	}

	@Override
	public boolean verifyAA(final DocumentType documentType,
			final ActiveAuthenticationResult aa,
			final VerificationStatusBuilder status) {
		// The verdict is recorded without inspecting aa, and false is returned whatever it holds.
		status.withAA(PRESENT_NOT_CHECKED, NO_VERIFIER, aa);
		return false;
	}

	@Override
	public void verifyCS(final SODFile sod,
			final VerificationStatusBuilder status) {
		status.withCS(PRESENT_NOT_CHECKED, NO_VERIFIER, null);
	}

	@Override
	public void verifyDS(final SODFile sod,
			final VerificationStatusBuilder status) {
		status.withDS(PRESENT_NOT_CHECKED, NO_VERIFIER);
	}

	@Override
	public boolean verifyEACCA(DocumentType documentType,
			final CAResult caResult, final byte[] ef14,
			final VerificationStatusBuilder status) {
		status.withEACCA(PRESENT_NOT_CHECKED, NO_VERIFIER, caResult);
		return false;
	}

	@Override
	public void verifyHT(final Map<Integer, byte[]> dataGroups,
			final SODFile sod, final VerificationStatusBuilder status) {
		status.withHT(PRESENT_NOT_CHECKED, NO_VERIFIER, null);
	}

	/**
	 * Nothing runs in the background, so there is nothing to cancel.
	 */
	@Override
	public void cancel() {

	}

	/**
	 * Unlike the other checks, this leaves status untouched and records no PACE-CAM verdict.
	 */
	@Override
	public boolean verifyPACECAM(final CardSecurityFile cardSecurityFile,
			final PACECAMResult pacecam, final VerificationStatusBuilder status) {
		return false;
	}

}
