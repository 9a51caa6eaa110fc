/*
 * Builds the rows of the NFC security result page once, from the current read session: chip facts,
 * access control and verification verdicts, one section per certificate in the signing chain, and
 * per data group hash comparisons, after which addEmptyPlaceholder is called. Each section is
 * first gathered into a local list and gets a header only if it produced rows. A header is
 * coloured as an error when any row in its section failed. Failed verdicts, mismatched hashes and
 * certificates outside their validity dates mark both the row and the header. The finished list is
 * published once through items.
 */
package com.pelmelin.nfc.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.resultpage.model.ResultPageItem
import com.pelmelin.core.resultpage.model.ResultPageLabelText
import com.pelmelin.core.resultpage.model.ResultPageSectionHeader
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.nfc.R
import net.sf.scuba.util.Hex
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.SessionType
import nl.galtatia.mrtd.model.VerificationStatus
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.Date

internal class NfcSecurityResultViewModel(
    readIDDataRepository: ReadIDDataRepository = ServiceLocator.readIDDataRepository
) : ViewModel() {

    /**
     * Written only in init; the view sees it read-only through items.
     */
    private val mutableItems = MutableLiveData<List<ResultPageItem>>()
    val items: LiveData<List<ResultPageItem>> = mutableItems

    /**
     * Sections appear in the order chip, validity, certificates, hashes. Without the flow's UI
     * resources nothing is added and an empty list is published. Without a session only
     * addEmptyPlaceholder runs.
     */
    init {
        val results = mutableListOf<ResultPageItem>()
        val uiResources = readIDDataRepository.getFlow()?.uiResources

        if (uiResources != null) {
            val session = readIDDataRepository.getReadIDSession()
            if (session != null) {
                addChipInformation(results, uiResources, session)
                addValiditySection(results, uiResources, session)
                addCertificates(results, uiResources, session)
                addDataGroupHashes(results, uiResources, session)
            }
            addEmptyPlaceholder(results, uiResources)
        }

        // setValue is used rather than postValue, so the view model has to be created on the main
        // thread.
        mutableItems.value = results
    }

    private fun addChipInformation(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        session: ReadIDSession
    ) {
        // Without document content the whole chip section, header included, is skipped.
        val documentContent = session.documentContent ?: return

        results.add(ResultPageSectionHeader(uiResources, R.string.readid_chip_information))

        addLabelValue(results, uiResources, R.string.readid_chip_lds_version, documentContent.ldsVersion)

        session.nfcSession?.let { nfcSession ->
            addLabelValue(
                results, uiResources, R.string.readid_chip_features,
                nfcSession.features.joinToString()
            )
        }

        // joinToString uses ", " by default, so data groups 1, 2 and 14 show as "1, 2, 14".
        val dataGroups = documentContent.dataGroupNumbers.joinToString()
        addLabelValue(results, uiResources, R.string.readid_chip_data_groups, dataGroups)

        removeTrailingSectionHeader(results)
    }

    private fun addDataGroupHashes(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        session: ReadIDSession
    ) {
        // LIGHT sessions show no hash section, as with the validity and certificate sections.
        if (session.sessionType == SessionType.LIGHT) return
        val hashResults = session.nfcSession?.verificationStatus?.hashResults ?: return
        if (hashResults.isEmpty()) return

        val hashItems = mutableListOf<ResultPageItem>()
        var hasMismatch = false

        for ((dgNumber, result) in hashResults) {
            // Entries with no stored hash give no row at all, while a missing computed hash still
            // yields a row marked not computed.
            if (result == null || result.storedHash == null) continue

            // Only a computed hash that differs from the stored one counts as a mismatch
            val isMismatch = !result.isMatch && result.computedHash != null
            if (isMismatch) hasMismatch = true

            // isMatch is checked first. E.g. isMatch false with a null computed hash shows "not
            // computed" in the normal colour and leaves hasMismatch false. isMatch false with a
            // computed hash present shows "mismatch" in the error colour.
            val statusRes = when {
                result.isMatch -> R.string.readid_hash_match
                result.computedHash == null -> R.string.readid_hash_not_computed
                else -> R.string.readid_hash_mismatch
            }

            val statusColor = if (isMismatch) UIResources.ReadIDColor.ERROR_COLOR else null
            // The first data group row has no top divider; each later one is separated from the
            // previous group's hash rows.
            hashItems.add(ResultPageLabelText(
                uiResources = uiResources,
                labelResId = R.string.readid_data_group_hash,
                valueResId = statusRes,
                valueColor = statusColor,
                labelArgument = dgNumber,
                addTopDivider = hashItems.isNotEmpty()
            ))

            addHashRow(hashItems, uiResources, R.string.readid_stored_hash, result.storedHash)
            addHashRow(hashItems, uiResources, R.string.readid_computed_hash, result.computedHash)
        }

        // The header goes in front of the collected rows only when some entry survived the filter,
        // and is red if any entry was a mismatch.
        if (hashItems.isNotEmpty()) {
            val headerColor = if (hasMismatch) UIResources.ReadIDColor.ERROR_COLOR else null
            results.add(ResultPageSectionHeader(uiResources, R.string.readid_data_group_hashes_information, headerColor))
            results.addAll(hashItems)
        }
    }

    /**
     * Hashes print as spaced hex through scuba's Hex. A null hash prints the not-available string
     * instead, which here happens only for the computed hash, since entries without a stored one
     * are skipped earlier.
     */
    private fun addHashRow(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        labelRes: Int,
        hash: ByteArray?
    ) {
        if (hash != null) {
            results.add(ResultPageLabelText(
                uiResources = uiResources,
                labelResId = labelRes,
                value = net.sf.scuba.util.Hex.bytesToSpacedHexString(hash)
            ))
        } else {
            results.add(ResultPageLabelText(
                uiResources = uiResources,
                labelResId = labelRes,
                valueResId = R.string.readid_not_available
            ))
        }
    }

    private fun addValiditySection(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        session: ReadIDSession
    ) {
        // No NFC session or a LIGHT session means no validity section at all.
        val nfcSession = session.nfcSession ?: return
        if (session.sessionType == SessionType.LIGHT) return

        val validityItems = mutableListOf<ResultPageItem>()
        addAccessControl(validityItems, uiResources, nfcSession.accessControlStatus)
        // Only the verdict rows decide the header colour; the access control row never marks the
        // section as failed.
        val hasError = addVerificationStatus(validityItems, uiResources, nfcSession.verificationStatus)

        if (validityItems.isNotEmpty()) {
            val color = if (hasError) UIResources.ReadIDColor.ERROR_COLOR else null
            results.add(ResultPageSectionHeader(uiResources, R.string.readid_validity_information, color))
            results.addAll(validityItems)
        }
    }

    /**
     * Adds at most one row, and none when neither BAC nor PACE is set.
     */
    private fun addAccessControl(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        status: AccessControlStatus?
    ) {
        status ?: return
        if (status.bac != null || status.pace != null) {
            // BAC is checked first, so when both succeeded the row shows "BAC". E.g. a failed BAC
            // with a succeeded PACE shows "PACE", and failures on both show the unknown-reason
            // string.
            val value: String? = when {
                status.bac != null && status.isBACSucceeded -> "BAC"
                status.pace != null && status.isPACESucceeded -> "PACE"
                else -> null
            }
            if (value == null) {
                results.add(ResultPageLabelText(
                    uiResources = uiResources,
                    labelResId = R.string.readid_type_access_control,
                    valueResId = R.string.readid_verification_reason_unknown,
                    addTopDivider = false
                ))
            } else {
                results.add(ResultPageLabelText(
                    uiResources = uiResources,
                    labelResId = R.string.readid_type_access_control,
                    value = value,
                    addTopDivider = false
                ))
            }
        }
    }

    /**
     * A null status adds no rows and returns false.
     */
    private fun addVerificationStatus(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        verificationStatus: VerificationStatus?
    ): Boolean {
        verificationStatus ?: return false

        // Each verdict is stored in its own variable before the final OR, so every non-null
        // verdict gets a row even after an earlier failure. Rows appear as active authentication,
        // chip authentication, data group hashes, document signer, country signer.
        val aaFailed = addVerdictRow(results, uiResources, R.string.readid_active_authentication,
            verificationStatus.aa, verificationStatus.aaReason)
        val eaccaFailed = addVerdictRow(results, uiResources, R.string.readid_chip_authentication,
            verificationStatus.eacca, verificationStatus.eaccaReason)
        val htFailed = addVerdictRow(results, uiResources, R.string.readid_data_group_hashes,
            verificationStatus.ht, verificationStatus.htReason)
        val dsFailed = addVerdictRow(results, uiResources, R.string.readid_document_signer,
            verificationStatus.ds, verificationStatus.dsReason)
        val csFailed = addVerdictRow(results, uiResources, R.string.readid_country_signer,
            verificationStatus.cs, verificationStatus.csReason)

        return aaFailed || eaccaFailed || htFailed || dsFailed || csFailed
    }

    /**
     * A null verdict adds nothing and counts as not failed; only PRESENT_FAILED counts as a
     * failure and is coloured red.
     */
    private fun addVerdictRow(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        labelRes: Int,
        verdict: VerificationStatus.Verdict?,
        reason: VerificationStatus.ReasonCode?
    ): Boolean {
        verdict ?: return false
        val failed = verdict == VerificationStatus.Verdict.PRESENT_FAILED
        // The divider depends on the previous item being a label row, so the first verdict gets
        // one when the access control row was added before it.
        results.add(ResultPageLabelText(
            uiResources = uiResources,
            labelResId = labelRes,
            valueResId = getVerdictStringRes(verdict),
            valueColor = if (failed) UIResources.ReadIDColor.ERROR_COLOR else null,
            value2ResId = getReasonStringRes(reason),
            addTopDivider = results.lastOrNull() is ResultPageLabelText
        ))
        return failed
    }

    /**
     * Certificates are listed only for non-LIGHT sessions that have a certificate chain and a
     * non-null country signer verdict.
     */
    private fun addCertificates(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        session: ReadIDSession
    ) {
        if (session.sessionType == SessionType.LIGHT) return
        val nfcSession = session.nfcSession ?: return
        val verificationStatus = nfcSession.verificationStatus ?: return
        val certificateChain = verificationStatus.certificateChain ?: return
        verificationStatus.cs ?: return

        // Entries that are not X509 are skipped but still count toward index, so labels follow
        // chain positions. E.g. a three-certificate chain whose last entry is self-signed, with
        // isCSPresent true, is labelled document signing, link, country signing. A one-certificate
        // chain is always labelled document signing.
        certificateChain.forEachIndexed { index, certificate ->
            if (certificate !is X509Certificate) return@forEachIndexed
            // The last certificate is the country signer only when it is self-signed
            val labelRes = when {
                index == 0 -> R.string.readid_document_signing_certificate
                // With isCSPresent false the last entry is labelled a link certificate whatever
                // its issuer.
                index == certificateChain.size - 1 && verificationStatus.isCSPresent -> {
                    if (certificate.issuerX500Principal == certificate.subjectX500Principal) {
                        R.string.readid_country_signing_certificate
                    } else {
                        R.string.readid_link_certificate
                    }
                }
                else -> R.string.readid_link_certificate
            }

            val certItems = mutableListOf<ResultPageItem>()
            val hasError = addCertificateDetails(certItems, uiResources, certificate)

            // Each certificate gets its own section, with a red header when its validity dates
            // failed.
            if (certItems.isNotEmpty()) {
                val color = if (hasError) UIResources.ReadIDColor.ERROR_COLOR else null
                results.add(ResultPageSectionHeader(uiResources, labelRes, color))
                results.addAll(certItems)
            }
        }
    }

    /**
     * Only the validity dates feed the returned error flag; the identifying fields are shown
     * without any check.
     */
    private fun addCertificateDetails(
        results: MutableList<ResultPageItem>,
        uiResources: UIResources,
        cert: X509Certificate
    ): Boolean {
        addLabelValue(results, uiResources, R.string.readid_cert_serial_number,
            cert.serialNumber?.toString())
        addLabelValue(results, uiResources, R.string.readid_cert_signature_alg,
            cert.sigAlgName)
        addLabelValue(results, uiResources, R.string.readid_cert_pubkey_alg,
            cert.publicKey.algorithm)
        // The thumbprint is null when hashing fails.
        addLabelValue(results, uiResources, R.string.readid_cert_thumbprint,
            computeThumbprint(cert))
        addLabelValue(results, uiResources, R.string.readid_cert_issuer,
            cert.issuerX500Principal?.toString())
        addLabelValue(results, uiResources, R.string.readid_cert_subject,
            cert.subjectX500Principal?.toString())

        var hasDateError = false
        // Validity is judged against the device clock when the page is built, so a certificate
        // that expires while the page is open stays uncoloured.
        val now = Date()

        // A start date later than now means not yet valid, e.g. a certificate starting tomorrow
        // shows its start date in red.
        cert.notBefore?.let {
            val notYetValid = it.after(now)
            if (notYetValid) hasDateError = true
            results.add(ResultPageLabelText(
                uiResources = uiResources,
                labelResId = R.string.readid_cert_valid_from,
                value = it.toString(),
                valueColor = if (notYetValid) UIResources.ReadIDColor.ERROR_COLOR else null
            ))
        }

        cert.notAfter?.let {
            // An end date earlier than now marks the certificate expired; a date equal to now
            // passes both checks, since neither after nor before holds.
            val expired = it.before(now)
            if (expired) hasDateError = true
            results.add(ResultPageLabelText(
                uiResources = uiResources,
                labelResId = R.string.readid_cert_valid_to,
                value = it.toString(),
                valueColor = if (expired) UIResources.ReadIDColor.ERROR_COLOR else null
            ))
        }

        return hasDateError
    }

    /**
     * SHA-1 over the certificate's encoded form, as unspaced hex. It logs and returns null when
     * the encoding or the algorithm is unavailable.
     */
    private fun computeThumbprint(x509Certificate: X509Certificate): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update(x509Certificate.encoded)
            val hash = digest.digest()
            Hex.bytesToHexString(hash)
        } catch (e: CertificateEncodingException) {
            LogUtils.e("NFCResultSecurityPageViewModel", "Certificate encoding not supported", e)
            null
        } catch (e: NoSuchAlgorithmException) {
            LogUtils.e("NFCResultSecurityPageViewModel", "Digest algorithm not supported", e)
            null
        }
    }
}
