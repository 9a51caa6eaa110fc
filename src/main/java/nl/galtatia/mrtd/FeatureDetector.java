package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG15File;

/**
 * Class that checks available features (PACE, EAC, AA).
 *
 */
public class FeatureDetector {

    private static final Logger LOG = Logger.getLogger("nl.galtatia");

    private static final Provider bouncyCastleProvider = JMRTDSecurityProvider.getBouncyCastleProvider();

    /* A "raw RSA" cipher, used internally in AA. */
    private Cipher aaCipher;

    /**
     * Default constructor.
     */
    public FeatureDetector() {
        try {
            // Raw RSA with no padding, so block and output sizes depend only on the key modulus.
            aaCipher = Cipher.getInstance("RSA/NONE/NoPadding", bouncyCastleProvider);
        } catch (GeneralSecurityException e) {
            LOG.log(Level.WARNING, "Could not construct AA RSA Cipher", e);
        }
    }

    /**
     * Reads the AA public key from the relevant data-group.
     *
     * @return the public key, or null if it is not available.
     */
    private static PublicKey readAaPublicKey(DocumentType documentType, Map<Integer, byte[]> dataGroups) {
        try {
            /* Get the bytes of the data-group holding the AA public key. */
            int dataGroupNumber = getDataGroupNumber(documentType);
            byte[] dataGroupBytes = dataGroups.get(dataGroupNumber);
            // The data group was never read, so there is no key; this is not an error.
            if (dataGroupBytes == null) {
                return null;
            }

            /* Parse the data-group and get the public key. */
            ByteArrayInputStream inputStream = new ByteArrayInputStream(dataGroupBytes);
            DG15File dg15 = new DG15File(inputStream);
            return dg15.getPublicKey();
        } catch (NumberFormatException nfe) {
            LOG.log(Level.WARNING, "Could not determine data-group number for AA", nfe);
        } catch (IOException ioe) {
            LOG.log(Level.FINE, "Could not read data-group for AA", ioe);
        }
        return null;
    }

    /**
     * Checks if active authentication can be performed using extended length APDUs only.
     * @param aaConfig The active authentication configuration.
     * @return true if extended length APDUs are needed for this document during AA, false otherwise.
     */
    public boolean aaRequiresExtendedLength(AAConfig aaConfig) {
        Key key = aaConfig.getPublicKey();
        // aaCipher is null when the constructor failed, and then init throws a
        // NullPointerException, which this catch does not handle.
        try {
            String publicKeyAlgorithm = key.getAlgorithm();
            // Only RSA keys are checked; EC and every other algorithm always report false.
            if (!"RSA".equals(publicKeyAlgorithm)) {
                return false;
            }
            /* Extended length is needed when the RSA block or output size exceeds short APDU limits. */
            aaCipher.init(Cipher.ENCRYPT_MODE, key);
            // A short APDU carries at most 255 data bytes and expects at most 256 response bytes.
            // A 2048-bit key gives a 256-byte block, so it needs extended length; a 1024-bit key
            // gives 128 and does not.
            if (aaCipher.getBlockSize() >= 255 || aaCipher.getOutputSize(20) >= 256) {
                return true;
            } else {
                return false;
            }
        } catch (GeneralSecurityException gse) {
            LOG.log(Level.WARNING, "Unexpected security exception", gse);
            return false;
        }
    }

    /**
     * Detects access control features.
     * The produced {@link AccessControlStatus} is put in the {@code acStatusBuilder}.
     *
     * @param documentType The document type.
     * @param dataGroupNumbers Collection of data-group numbers.
     * @param securityInfos Collection of security infos.
     * @param acStatusBuilder A status builder.
     */
    public void detectAccessControlFeatures(DocumentType documentType, Collection<Integer> dataGroupNumbers,
                                             Collection<SecurityInfo> securityInfos,
                                             AccessControlStatusBuilder acStatusBuilder) {
        setAccessControlFeatures(documentType, dataGroupNumbers, securityInfos, acStatusBuilder);
    }

    /**
     * Detects verification features.
     * The produced {@link VerificationStatus} is put in the {@code vStatusBuilder}.
     *
     * @param documentType The document type.
     * @param dataGroupNumbers Collection of data-group numbers.
     * @param readDataGroupNumbers Collection of data-group numbers from which bytes could be read.
     * @param securityInfos Collection of security infos.
     * @param vStatusBuilder A status builder.
     */
    public void detectVerificationFeatures(DocumentType documentType, Collection<Integer> dataGroupNumbers,
                                            Collection<Integer> readDataGroupNumbers,
                                            Collection<SecurityInfo> securityInfos,
                                            VerificationStatusBuilder vStatusBuilder) {
        detectChipAuthentication(documentType, dataGroupNumbers, readDataGroupNumbers, securityInfos, vStatusBuilder);
        detectActiveAuthentication(documentType, dataGroupNumbers, vStatusBuilder);
    }

    /**
     * Tries to read AA key and determine AA algorithm from the relevant data-group and security infos.
     *
     * @param documentType The document type.
     * @param dataGroups Filesystem map
     * @param securityInfos Security info collection
     * @return {@link AAConfig} or null if the document does not support AA
     */
    public AAConfig determineAAConfig(DocumentType documentType, Map<Integer, byte[]> dataGroups,
            Collection<SecurityInfo> securityInfos) {
        PublicKey publicKey = readAaPublicKey(documentType, dataGroups);
        return createAAConfig(publicKey, securityInfos);
    }

    /**
     * Determines the DG number in which the AA public key is stored for the given {@code documentType}.
     *
     * @param documentType The document type.
     *
     * @return The DG number.
     */
    private static int getDataGroupNumber(DocumentType documentType) {
        switch (documentType) {
            case ICAO_MRTD:
                return 15;
            case EU_EDL:
                return 13;
        }

        // Unsupported types surface as NumberFormatException so readAaPublicKey can catch them and
        // log them as a warning.
        throw new NumberFormatException("Unsupported document type: " + documentType);
    }

    /**
     * Detects access control features.
     * The produced {@link AccessControlStatus} is put in the {@code acStatusBuilder}.
     *
     * @param documentType The document type.
     * @param dataGroupNumbers Collection of data-group numbers.
     * @param securityInfos Collection of security infos.
     * @param acStatusBuilder A status builder.
     */
    private static void setAccessControlFeatures(DocumentType documentType, Collection<Integer> dataGroupNumbers,
                                             Collection<SecurityInfo> securityInfos,
                                             AccessControlStatusBuilder acStatusBuilder) {
        /* PACE support */
        Collection<?> paceInfos = SecurityInfoUtil.getPACEInfos(securityInfos);
        if (paceInfos.isEmpty()) {
            acStatusBuilder.withPACE(AccessControlStatus.Verdict.NOT_PRESENT,
                    AccessControlStatus.ReasonCode.NOT_SUPPORTED,
                    null, null, null);
        } else if (!acStatusBuilder.getPACE().isPresent()) {
            acStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED,
                    AccessControlStatus.ReasonCode.PRESENCE_DETECTED,
                    null, null, null);
        }

        /* EAC-TA support */
        switch (documentType) {
            case EU_EDL:
                /* eDL doesn't support EAC-TA */
                acStatusBuilder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
                break;

            case ICAO_MRTD:
                // Without DG14 the TA infos are never consulted.
                if (!dataGroupNumbers.contains(14)) {
                    /* ICAO MRTDs don't support EAC-TA without DG 14 */
                    acStatusBuilder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT,
                            AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
                } else {
                    Collection<?> eacTAInfos = SecurityInfoUtil.getTerminalAuthenticationInfos(securityInfos);
                    if (eacTAInfos.isEmpty()) {
                        acStatusBuilder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT,
                                AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
                    } else if (acStatusBuilder.getEACTA() == AccessControlStatus.Verdict.UNKNOWN) {
                        acStatusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED,
                                AccessControlStatus.ReasonCode.PRESENCE_DETECTED, null);
                    }
                }
                break;

            default:
                acStatusBuilder.withEACTA(AccessControlStatus.Verdict.UNKNOWN,
                        AccessControlStatus.ReasonCode.UNKNOWN, null);
                break;
        }
    }

    /**
     * Detects EAC chip authentication.
     * The produced {@link VerificationStatus} is put in the {@code vStatusBuilder}.
     *
     * @param documentType The document type.
     * @param dataGroupNumbers Collection of data-group numbers.
     * @param readDataGroupNumbers Collection of data-group numbers from which bytes could be read.
     * @param securityInfos Collection of security infos.
     * @param vStatusBuilder A status builder.
     */
    private static void detectChipAuthentication(DocumentType documentType, Collection<Integer> dataGroupNumbers,
                                          Collection<Integer> readDataGroupNumbers,
                                          Collection<SecurityInfo> securityInfos,
                                          VerificationStatusBuilder vStatusBuilder) {
        /*
         * DG 14 present? If no, then no EAC support.
         * DG 14 read success? If no, then unknown verdict
         * SecurityInfos contains entry for EAC-CA (i.e. ChipAuthenticationPublicKeyInfo)? If no, then no EAC support.
         * Verdict is now PRESENT_NOT_CHECKED
         */
        Integer dataGroupNumber = 14;
        if (!dataGroupNumbers.contains(dataGroupNumber)) {
            vStatusBuilder.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            return;
        }

        // DG14 is listed but its bytes were not read, so support cannot be decided either way.
        if (!readDataGroupNumbers.contains(dataGroupNumber)) {
            vStatusBuilder.withEACCA(VerificationStatus.Verdict.UNKNOWN, VerificationStatus.ReasonCode.UNKNOWN, null);
            return;
        }

        Collection<?> securityInfosEACCA = SecurityInfoUtil.getChipAuthenticationPublicKeyInfos(securityInfos);
        if (securityInfosEACCA.isEmpty()) {
            vStatusBuilder.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            return;
        }

        // Detection never downgrades a verdict an actual CA check already set.
        if (vStatusBuilder.getEACCA() == VerificationStatus.Verdict.UNKNOWN) {
            vStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                    VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        }
    }

    /**
     * Detects active authentication.
     * The produced {@link VerificationStatus} is put in the {@code vStatusBuilder}.
     *
     * @param documentType The document type.
     * @param dataGroupNumbers Collection of DG numbers.
     * @param vStatusBuilder A status builder.
     */
    private static void detectActiveAuthentication(DocumentType documentType, Collection<Integer> dataGroupNumbers,
                                             VerificationStatusBuilder vStatusBuilder) {
        // Presence of the key data group alone marks AA as supported; the key itself is not parsed
        // here.
        switch (documentType) {
            case ICAO_MRTD:
                /*
                 * DG 15 present? If yes, then AA is supported.
                 * Verdict is now PRESENT_NOT_CHECKED
                 */
                if (dataGroupNumbers.contains(15)) {
                    if (vStatusBuilder.getAA() == VerificationStatus.Verdict.UNKNOWN) {
                        vStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                    }
                } else {
                    vStatusBuilder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
                }
                break;

            case EU_EDL:
                /*
                 * DG 13 present? If yes, then AA is supported.
                 * Verdict is now PRESENT_NOT_CHECKED
                 */
                if (dataGroupNumbers.contains(13)) {
                    if (vStatusBuilder.getAA() == VerificationStatus.Verdict.UNKNOWN) {
                        vStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                    }
                } else {
                    vStatusBuilder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
                }
                break;

            default:
                vStatusBuilder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        }        
    }

    /**
     * Create {@link AAConfig} for the specified AA {@code publicKey}.
     *
     * @param publicKey
     *            An AA public key, as read from a chip, or {@code null} if not
     *            available.
     * @param securityInfos
     *            Security infos containing AA information.
     *
     * @return The AA config.
     */
    private static AAConfig createAAConfig(PublicKey publicKey,
                                           Collection<SecurityInfo> securityInfos) {
        // No key means no AA config, even if the security infos name an AA algorithm.
        if (publicKey == null) {
            LOG.info("Public key is null");
            return null;
        }
        try {
            String publicKeyAlgorithm = publicKey.getAlgorithm();
            if ("RSA".equals(publicKeyAlgorithm)) {
                /* Assuming the hash algorithm is SHA-1 for RSA based AA... */
                return new AAConfig(publicKey, "SHA1", "SHA1WithRSA/ISO9796-2");
            } else if ("EC".equals(publicKeyAlgorithm)
                    || "ECDSA".equals(publicKeyAlgorithm)) {
                /*
                 * Assuming EC based document, try to use SecurityInfo, AA type
                 * and AA public key to determine the hash algorithm used for
                 * signing, and from that infer the signature algorithm.
                 */
                List<ActiveAuthenticationInfo> aaInfos = null;
                // Null security infos give no config at all, while an empty AA info list below
                // still gives a config with the key and no algorithms.
                if (securityInfos == null) {
                    return null;
                }
                aaInfos = SecurityInfoUtil.getActiveAuthenticationInfos(securityInfos);
                if (aaInfos == null || aaInfos.isEmpty()) {
                    return new AAConfig(publicKey, null, null);
                }
                int aaInfoCount = aaInfos.size();
                if (aaInfoCount > 1) {
                    LOG.warning("Found " + aaInfoCount + " in EF.DG14, expected 1.");
                }
                // Only the first AA info is used when there are several.
                ActiveAuthenticationInfo aaInfo = aaInfos.get(0);
                String oid = aaInfo.getSignatureAlgorithmOID();
                String algorithmName = ActiveAuthenticationInfo
                        .lookupMnemonicByOID(oid);
                String digestAlgorithmName = Util
                        .inferDigestAlgorithmFromSignatureAlgorithm(algorithmName);
                return new AAConfig(publicKey, digestAlgorithmName,
                        algorithmName);
            } else {
                LOG.log(Level.WARNING, "Unsupported public key algorithm "
                        + publicKeyAlgorithm);
                return null;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception", e);
            return null;
        }
    }

}
