/*
 * Converts verification results read from a travel document chip into logging data objects: active
 * authentication, chip authentication, certificate chains and the security object (SOD), from
 * model and JMRTD types. Each conversion returns an Optional that is empty when its source is
 * null. Nested conversions are passed through unwrap straight into the parent's setters. fromSOD
 * is the largest path: it copies the data group hashes, skipping any a name filter excludes, then
 * hands certificate handling to fromDocSigningCertificate, which fills the same target in place.
 * create hands out one shared instance built around a ProjectionSupport, and the projector keeps
 * no other state.
 */
package nl.galtatia.logging;

import java.math.BigInteger;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import nl.galtatia.logging.data.Certificate;
import nl.galtatia.logging.data.EACCAResult;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.SODFile;

public class VerificationProjector {
  /**
   * Supplies the name and display-string conversions used for the verdicts, reasons, key ids,
   * distinguished names and serial numbers below.
   */
  private final ProjectionSupport support;

  /**
   * Package-private, so outside this package instances come only from create.
   */
  VerificationProjector(ProjectionSupport support) {
    this.support = support;
  }

  /**
   * Return the shared default instance of this projector.
   *
   * @return the shared {@code VerificationProjector}
   */
  public static VerificationProjector create() {
    // Holder idiom: the instance is built on the first call, and JVM class initialization makes
    // that construction happen exactly once even under concurrent calls.
    return InstanceHolder.instance;
  }

  /**
   * Create a new {@code nl.galtatia.logging.data.AAConfig} data object containing information
   * from a model {@code AAConfig}.
   *
   * @param aaConfig source configuration
   */
  Optional<nl.galtatia.logging.data.AAConfig> fromAAConfig(AAConfig aaConfig) {
    if (aaConfig == null) return Optional.empty();
    // The key is kept as encoded bytes rather than as a Key object.
    return Optional.of(nl.galtatia.logging.data.AAConfig.of(
            aaConfig.getDigestAlgorithm(),
            encodePublicKey(aaConfig).unwrap(),
            aaConfig.getSignatureAlgorithm()));
  }

  /**
   * Return the encoded public key of aaConfig.
   */
  Optional<byte[]> encodePublicKey(final AAConfig aaConfig) {
    if (aaConfig == null) return Optional.empty();
    final Key publicKey = aaConfig.getPublicKey();
    // A null key gives empty; getEncoded may itself return null for keys without an encoding, and
    // ofNullable maps that to empty too.
    if (publicKey == null) return Optional.empty();
    return Optional.ofNullable(publicKey.getEncoded());
  }

  public Optional<EFSOD> fromDocSigningCertificate(final SODFile sodFile, final EFSOD efsod) {
    if (sodFile == null) return Optional.empty();
    if (efsod == null) return Optional.empty();

    try {
      X509Certificate certificate = sodFile.getDocSigningCertificate();
      // With no certificate, only the error text is set, and any certificate bytes already on
      // efsod stay as they were.
      if (certificate == null) {
        efsod.setDocSigningCertificateError("DocSigningCertificate is null");
      } else {
        efsod.setDocSigningCertificate(sodFile.getDocSigningCertificate().getEncoded());
        efsod.setDocSigningCertificateError(null);
      }
    } catch (CertificateException e) {
      efsod.setDocSigningCertificate(null);
      efsod.setDocSigningCertificateError(e.getMessage());
    }
    // The same efsod is returned, so a caller that only wants the side effect on efsod can ignore
    // the result.
    return Optional.of(efsod);
  }

  Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> fromActiveAuthentication(
          final ActiveAuthenticationResult aaResult) {
    // Each call gets a fresh result object, so no state leaks between calls.
    return fromActiveAuthentication(aaResult, new nl.galtatia.logging.data.ActiveAuthenticationResult());
  }

  /**
   * Fill target result from aaResult (using same names).
   *
   * @return target result
   */
  Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> fromActiveAuthentication(
          final ActiveAuthenticationResult aaResult,
          final nl.galtatia.logging.data.ActiveAuthenticationResult target) {
    if (aaResult == null) return Optional.empty();
    target.setChallenge(aaResult.getChallenge());
    target.setResponse(aaResult.getResponse());
    target.setAAConfig(fromAAConfig(aaResult.getAAConfig()).unwrap());
    return Optional.of(target);
  }

  Optional<nl.galtatia.logging.data.VerificationStatus> fromVerificationStatus(
          final VerificationStatus verificationStatus,
          final nl.galtatia.logging.data.VerificationStatus target) {
    if (verificationStatus == null) return Optional.empty();
    if (target == null) return Optional.empty();
    // Each check is stored as a verdict and reason pair converted to names. The nested AA result,
    // EAC-CA result and certificate chain use the sibling converters, which give empty for a null
    // source.
    target.setAAReason(support.toName(verificationStatus.getAAReason()));
    target.setAAVerdict(support.toName(verificationStatus.getAA()));
    target.setAAResult(fromActiveAuthentication(verificationStatus.getAAResult()).unwrap());
    target.setCSReason(support.toName(verificationStatus.getCSReason()));
    target.setCSVerdict(support.toName(verificationStatus.getCS()));
    target.setDSReason(support.toName(verificationStatus.getDSReason()));
    target.setDSVerdict(support.toName(verificationStatus.getDS()));
    target.setEACCAReason(support.toName(verificationStatus.getEACCAReason()));
    target.setEACCAVerdict(support.toName(verificationStatus.getEACCA()));
    target.setEACCAResult(fromCAResult(verificationStatus.getEACCAResult()).unwrap());
    target.setHTReason(support.toName(verificationStatus.getHTReason()));
    target.setHTVerdict(support.toName(verificationStatus.getHT()));
    target.setCertificateChain(fromCertificates(verificationStatus.getCertificateChain()).unwrap());
    return Optional.of(target);
  }

  Optional<EACCAResult> fromCAResult(CAResult caResult) {
    return fromCAResult(caResult, new EACCAResult());
  }

  Optional<EACCAResult> fromCAResult(
          final CAResult caResult, final EACCAResult target) {
    if (caResult == null) return Optional.empty();
    if (target == null) return Optional.empty();
    // The key hash is always cleared, and the key id is stored only as a display string.
    target.setKeyHash(null);
    target.setKeyId(support.toDisplayString(caResult.getKeyId()));
    target.setOID(caResult.getOid());
    return Optional.of(target);
  }

  Optional<Certificate> fromCertificate(
          final java.security.cert.Certificate certificate) {
    if (certificate == null) return Optional.empty();
    // A certificate that is not X.509 still yields an entry, holding its class name and a final
    // flag of false. Every non-null certificate in a chain is therefore recorded.
    if (!(certificate instanceof  X509Certificate)) {
      return Optional.of(Certificate.of(certificate.getClass().getName(),
              null, null, null, null, null, null, null, false));
    }
    final X509Certificate x509Certificate = (X509Certificate)certificate;
    return Optional.of(Certificate.of(certificate.getClass().getName(),
            support.toDisplayString(x509Certificate.getIssuerDN()),
            x509Certificate.getNotAfter(),
            x509Certificate.getNotBefore(),
            support.toDisplayString(x509Certificate.getSerialNumber()),
            x509Certificate.getSigAlgName(),
            support.toDisplayString(x509Certificate.getSubjectDN()),
            x509Certificate.getVersion(),
            true));
  }

  Optional<Certificate[]> fromCertificates(
          final List<java.security.cert.Certificate> certificates) {
    // A null list and an empty list both give empty, not a zero-length array.
    if (certificates == null || certificates.isEmpty()) return Optional.empty();
    List<Certificate> list =
            new ArrayList<Certificate>(certificates.size());
    for (java.security.cert.Certificate certificate : certificates) {
      final Optional<Certificate> certificateW =
              fromCertificate(certificate);
      // Null entries in the list are skipped. A list holding only nulls reaches the isEmpty check
      // below and gives empty.
      if (certificateW.isPresent()) {
        list.add(certificateW.get());
      }
    }
    if (list.isEmpty()) return Optional.empty();
    return Optional.of(list.toArray(
            new Certificate[list.size()]));
  }

  Optional<byte[]> fromDataGroup(
          final Set<String> filter,
          final Map<Integer, byte[]> dataGroups,
          final int dataGroup) {
    if (dataGroups == null) return Optional.empty();
    // The filter holds names such as "DG2". With filter {"DG2"}, group 2 gives empty even when a
    // hash for it exists. This line reads filter without a null check; fromSOD swaps a null filter
    // for an empty set before calling.
    if (filter.contains("DG" + dataGroup)) return Optional.empty();
    byte[] data = dataGroups.get(dataGroup);
    if (data == null) return Optional.empty();
    return Optional.of(data);
  }

  /**
   * Create a new {@code EFSOD} data object containing information from raw SOD data and a
   * {@code SODFile}.
   *
   * @param sodData raw SOD data
   * @param sodFile SOD file
   * @return new {@code EFSOD}
   */
  Optional<EFSOD> fromSOD(
          final byte[] sodData,
          final SODFile sodFile,
          final EFSOD target,
          Set<String> filter) {
    // A null filter means nothing is filtered.
    if (filter == null) filter = new HashSet<String>();
    if (sodFile == null) return Optional.empty();
    if (target == null) return Optional.empty();

    // The raw SOD is kept only when the filter is empty, since those bytes also encode the hashes
    // of any filtered groups.
    if (sodData != null && filter.isEmpty()) {
      target.setRawData(sodData);
    }
    final Map<Integer, byte[]> dataGroups = sodFile.getDataGroupHashes();

    // Only groups 1 to 16 are copied; a hash keyed by any other number is dropped.
    target.setDg1hash(fromDataGroup(filter, dataGroups, 1).unwrap());
    target.setDg2hash(fromDataGroup(filter, dataGroups, 2).unwrap());
    target.setDg3hash(fromDataGroup(filter, dataGroups, 3).unwrap());
    target.setDg4hash(fromDataGroup(filter, dataGroups, 4).unwrap());
    target.setDg5hash(fromDataGroup(filter, dataGroups, 5).unwrap());
    target.setDg6hash(fromDataGroup(filter, dataGroups, 6).unwrap());
    target.setDg7hash(fromDataGroup(filter, dataGroups, 7).unwrap());
    target.setDg8hash(fromDataGroup(filter, dataGroups, 8).unwrap());
    target.setDg9hash(fromDataGroup(filter, dataGroups, 9).unwrap());
    target.setDg10hash(fromDataGroup(filter, dataGroups, 10).unwrap());
    target.setDg11hash(fromDataGroup(filter, dataGroups, 11).unwrap());
    target.setDg12hash(fromDataGroup(filter, dataGroups, 12).unwrap());
    target.setDg13hash(fromDataGroup(filter, dataGroups, 13).unwrap());
    target.setDg14hash(fromDataGroup(filter, dataGroups, 14).unwrap());
    target.setDg15hash(fromDataGroup(filter, dataGroups, 15).unwrap());
    target.setDg16hash(fromDataGroup(filter, dataGroups, 16).unwrap());

    target.setDigestAlgorithm(sodFile.getDigestAlgorithm());
    target.setDigestEncryptionAlgorithm(sodFile.getDigestEncryptionAlgorithm());
    // The result is ignored because this call sets the certificate or its error directly on
    // target.
    fromDocSigningCertificate(sodFile, target);

    target.setEncryptedDigest(sodFile.getEncryptedDigest());
    // The issuer is stored as encoded bytes only when present; otherwise target keeps whatever
    // issuer it already held.
    final X500Principal issuer = sodFile.getIssuerX500Principal();
    if (issuer != null) {
      target.setIssuerX500Principal(issuer.getEncoded());
    }
    final BigInteger serial = sodFile.getSerialNumber();

    target.setLdsVersion(sodFile.getLDSVersion());
    // The serial number is stored as a decimal string, or null when absent.
    target.setSerialNumber(serial != null ? serial.toString() : null);
    target.setSignerInfoDigestAlgorithm(sodFile.getSignerInfoDigestAlgorithm());
    target.setUnicodeVersion(sodFile.getUnicodeVersion());

    return Optional.of(target);
  }

  /**
   * Add SOD information into new EFSOD.
   *
   * @return updated EFSOD
   */
  Optional<EFSOD> fromSOD(byte[] sodData, SODFile sodFile, Set<String> filter) {
    // Fills a fresh EFSOD; a null sodFile still gives empty.
    return fromSOD(sodData, sodFile, new EFSOD(), filter);
  }

  /**
   * Holds the shared instance returned by create, built with the default ProjectionSupport.
   */
  private static class InstanceHolder {
    static final VerificationProjector instance =
            new VerificationProjector(ProjectionSupport.create());
  }
  
}
