package nl.galtatia.mrtd;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import nl.galtatia.mrtd.ReaderConfig.AgreementTypePreferredOrder;
import nl.galtatia.mrtd.ReaderConfig.PACEMappingPreferredOrder;
import nl.galtatia.mrtd.ReaderConfig.SymmetricCipherPreferredOrder;

import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.PACEInfo.MappingType;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;

/**
 * Static helpers that pick typed entries out of a collection of security infos (as read from
 * EF.DG14) and choose a preferred one by configured order. Every list getter returns a new,
 * possibly empty list and never null, even for a null collection.
 */
public final class SecurityInfoUtil {

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    private SecurityInfoUtil() {

    }

    /**
     * Ranks two values against a preference pair: equal values give 0, the most preferred value
     * sorts first, and the least preferred value sorts last. Anything matching neither end gives 0
     * with a warning, so for three values only the two ends are ranked. With ("GM", "IM"), CAM
     * against IM gives -1 but CAM against itself gives 0. The mostPreferred and leastPreferred
     * arguments and info1 must be non-null; info2 may be null.
     */
    private static <K> int comparePreferred(K mostPreferred, K leastPreferred, K info1, K info2) {
        if (info1.equals(info2)) {
            return 0;
        }
        if (mostPreferred.equals(info1)) {
            return -1;
        }
        if (mostPreferred.equals(info2)) {
            return 1;
        }
        if (leastPreferred.equals(info1)) {
            return 1;
        }
        if (leastPreferred.equals(info2)) {
            return -1;
        }
        logger.warning("Cannot compare " + info1 + " with " + info2);
        return 0;
    }

    /**
     * Gets the Active Authentication information from a collection of security information objects.
     *
     * @param securityInfoCollection a collection of security information objects (as obtained from EF.DG14)
     *
     * @return Active Authentication information objects
     */
    public static List<ActiveAuthenticationInfo> getActiveAuthenticationInfos(Collection<SecurityInfo> securityInfoCollection) {
        List<ActiveAuthenticationInfo> result = new ArrayList<>();
        if (securityInfoCollection == null) {
            return result;
        }
        for (SecurityInfo securityInfo: securityInfoCollection) {
            if (securityInfo instanceof ActiveAuthenticationInfo) {
                ActiveAuthenticationInfo aaInfo = (ActiveAuthenticationInfo)securityInfo;
                result.add(aaInfo);
            }
        }
        return result;
    }

    /**
     * Gets the CVCA FID from the security infos.
     * This method returns the default CVCA FID (284) if it contains no
     * version 1 {@link TerminalAuthenticationInfo TerminalAuthenticationInfo}
     * with a file ID.
     *
     * @param securityInfos the security infos
     *
     * @return the CVCA FID.
     */
    public static short getCVCAFID(Collection<SecurityInfo> securityInfos) {
        if (securityInfos == null) {
            return 284;
        }

        // Only a version 1 entry with a non-negative file ID overrides the default; the first such
        // entry in iteration order wins. Any other entries are ignored.
        for (TerminalAuthenticationInfo tai: getTerminalAuthenticationInfos(securityInfos)) {
            if (tai.getVersion() == 1) {
                int fid = tai.getFileId();
                if (fid >= 0) {
                    // The file ID is narrowed to short, so a value above 32767 wraps to a negative
                    // number.
                    return (short)fid;
                }
            }
        }
        // The same default is used when the collection is null and when no entry qualifies.
        return 284;
    }

    /**
     * Finds a chip authentication info with given keyId in a collection of security info objects.
     *
     * @param keyId    key identifier, possibly {@code null} for default key
     * @param securityInfoCollection collection of security info objects
     * @return chip authentication info, possibly {@code null}
     */
    public static ChipAuthenticationInfo getChipAuthenticationInfo(BigInteger keyId, Collection<? extends SecurityInfo> securityInfoCollection) {
        List<ChipAuthenticationInfo> cais = getChipAuthenticationInfos(securityInfoCollection);
        for (ChipAuthenticationInfo cai: cais) {
            // A null keyId matches the first entry, so the caller gets whatever comes first in the
            // collection.
            if (keyId == null || keyId.equals(cai.getKeyId())) {
                return cai;
            }
        }
        logger.warning("No ChipAuthenticationInfo found for keyId " + keyId);
        // If no entry matches a non-null keyId, the first entry is still returned and not null.
        // Callers that need an exact key match must compare getKeyId themselves. Null is returned
        // only when there are no entries at all.
        if (!cais.isEmpty()) {
            return cais.get(0);
        }
        return null;
    }

    /**
     * Returns the Chip Authentication infos in collection order as a new list; it is empty for a
     * null collection.
     */
    public static List<ChipAuthenticationInfo> getChipAuthenticationInfos(Collection<? extends SecurityInfo> securityInfoCollection) {
        List<ChipAuthenticationInfo> result = new ArrayList<>();
        if (securityInfoCollection == null) {
            return result;
        }
        for (SecurityInfo securityInfo: securityInfoCollection) {
            if (securityInfo instanceof ChipAuthenticationInfo) {
                ChipAuthenticationInfo chipAuthInfo = (ChipAuthenticationInfo)securityInfo;
                result.add(chipAuthInfo);
            }
        }
        return result;
    }

    /**
     * Finds a chip authentication public key info with given keyId in a collection of security info objects.
     *
     * @param keyId key identifier, possibly {@code null} for default key
     * @param securityInfoCollection a collection of security info objects
     *
     * @return a CA public key info, or {@code null} if not found
     */
    public static ChipAuthenticationPublicKeyInfo getChipAuthenticationPublicKeyInfo(BigInteger keyId, Collection<? extends SecurityInfo> securityInfoCollection) {
        List<ChipAuthenticationPublicKeyInfo> caPublicKeyInfos = getChipAuthenticationPublicKeyInfos(securityInfoCollection);
        for (ChipAuthenticationPublicKeyInfo caPublicKeyInfo: caPublicKeyInfos) {
            // A null keyId takes the first entry. An unmatched keyId falls back to the first entry
            // below, as in getChipAuthenticationInfo.
            if (keyId == null || keyId.equals(caPublicKeyInfo.getKeyId())) {
                return caPublicKeyInfo;
            }
        }
        logger.warning("No ChipAuthenticationPublicKeyInfo found for keyId " + keyId);
        if (!caPublicKeyInfos.isEmpty()) {
            return caPublicKeyInfos.get(0);
        }
        return null;
    }

    /**
     * Gets the Chip Authentication public key information from a collection of security information objects.
     *
     * @param securityInfoCollection a collection of security information objects (as obtained from EF.DG14 file)
     *
     * @return a list of Chip Authentication public key information objects
     */
    public static List<ChipAuthenticationPublicKeyInfo> getChipAuthenticationPublicKeyInfos(Collection<? extends SecurityInfo> securityInfoCollection) {
        List<ChipAuthenticationPublicKeyInfo> result = new ArrayList<>();
        if (securityInfoCollection == null) {
            return result;
        }
        for (SecurityInfo securityInfo: securityInfoCollection) {
            if (securityInfo instanceof ChipAuthenticationPublicKeyInfo) {
                ChipAuthenticationPublicKeyInfo publicKeyInfo = (ChipAuthenticationPublicKeyInfo)securityInfo;
                result.add(publicKeyInfo);
            }
        }
        return result;
    }

    /**
     * Gets PACE information from a collection of security information objects.
     *
     * @param securityInfoCollection a collection of security information objects
     *
     * @return a (possibly empty) list of PACE information objects
     */
    public static List<PACEInfo> getPACEInfos(Collection<SecurityInfo> securityInfoCollection) {
        List<PACEInfo> result = new ArrayList<>();
        if (securityInfoCollection == null) {
            return result;
        }
        for (SecurityInfo securityInfo: securityInfoCollection) {
            if (securityInfo instanceof PACEInfo) {
                PACEInfo paceInfo = (PACEInfo)securityInfo;
                result.add(paceInfo);
            }
        }
        return result;
    }

    /**
     * Gets chip authentication info, sorted by agreement type and cipher algorithm.
     *
     * @param securityInfoCollection a collection of security info objects
     * @param cipherOrder the cipher order
     * @param agreementOrder the agreement order
     *
     * @return the preferred chip authentication info
     */
    public static ChipAuthenticationInfo getPreferredChipAuthenticationInfo(Collection<SecurityInfo> securityInfoCollection, SymmetricCipherPreferredOrder cipherOrder, AgreementTypePreferredOrder agreementOrder) {
        List<ChipAuthenticationInfo> caInfos = getChipAuthenticationInfos(securityInfoCollection);

        // The null check cannot fail, because the list getter always returns a list. The sort
        // reorders only this fresh list, not the caller's collection.
        if (caInfos != null && !caInfos.isEmpty()) {
            // Collections.sort is stable, so entries the comparator ranks as equal keep their
            // collection order, and the first of them is returned.
            Collections.sort(caInfos, new ChipAuthenticationInfoComparator(cipherOrder, agreementOrder));
            return caInfos.get(0);
        }
        return null;
    }

    /**
     * Gets chip authentication public key info, sorted by agreement type.
     *
     * @param securityInfoCollection a collection of security info objects
     * @param agreementOrder the agreement order
     *
     * @return the preferred chip authentication public key info
     */
    public static ChipAuthenticationPublicKeyInfo getPreferredChipAuthenticationPublicKeyInfo(Collection<SecurityInfo> securityInfoCollection, AgreementTypePreferredOrder agreementOrder) {
        List<ChipAuthenticationPublicKeyInfo> caPublicKeyInfos = getChipAuthenticationPublicKeyInfos(securityInfoCollection);

        if (caPublicKeyInfos != null && !caPublicKeyInfos.isEmpty()) {
            Collections.sort(caPublicKeyInfos, new ChipAuthenticationPublicKeyInfoComparator(agreementOrder));
            return caPublicKeyInfos.get(0);
        }
        return null;
    }

    /**
     * Gets pace info, sorted by mapping type and key agreement type.
     *
     * @param securityInfoCollection a collection of security info objects (as obtained from the EF.DG14 file)
     * @param mappingOrder the mapping order
     * @param agreementOrder the agreement order
     *
     * @return the preferred pace info
     */
    public static PACEInfo getPreferredPACEInfo(Collection<SecurityInfo> securityInfoCollection, PACEMappingPreferredOrder mappingOrder, AgreementTypePreferredOrder agreementOrder) {
        List<PACEInfo> paceInfos = getPACEInfos(securityInfoCollection);

        // The sort is stable. Infos the comparator treats as equal, including ones whose
        // algorithms fall outside the configured pair, stay in collection order.
        if (paceInfos != null && !paceInfos.isEmpty()) {
            /* Sort the list by mapping type and key agreement type. */
            Collections.sort(paceInfos, new PaceInfoComparator(mappingOrder, agreementOrder));
            return paceInfos.get(0);
        }
        return null;
    }

    /**
     * Gets Terminal Authentication information from a collection of security information objects.
     *
     * @param securityInfoCollection a collection of security information objects (as obtained from the EF.DG14 file)
     *
     * @return a collection of Terminal Authentication information objects
     */
    public static List<TerminalAuthenticationInfo> getTerminalAuthenticationInfos(Collection<SecurityInfo> securityInfoCollection) {
        List<TerminalAuthenticationInfo> result = new ArrayList<>();
        if (securityInfoCollection == null) {
            return result;
        }
        for (SecurityInfo securityInfo: securityInfoCollection) {
            if (securityInfo instanceof TerminalAuthenticationInfo) {
                TerminalAuthenticationInfo tai = (TerminalAuthenticationInfo)securityInfo;
                result.add(tai);
            }
        }
        return result;
    }

    /**
     * Orders PACE infos so that the preferred one comes first. Nulls sort last. Mapping type
     * decides first; key agreement is used only to break ties within the same mapping type.
     */
    private static class PaceInfoComparator implements Comparator<PACEInfo>, Serializable {

        private final PACEMappingPreferredOrder mappingOrder;
        private final AgreementTypePreferredOrder agreementOrder;

        PaceInfoComparator(PACEMappingPreferredOrder mappingOrder, AgreementTypePreferredOrder agreementOrder) {
            this.mappingOrder = mappingOrder;
            this.agreementOrder = agreementOrder;
        }

        @Override
        public int compare(PACEInfo info1, PACEInfo info2) {
            if (info1 != null && info2 == null) {
                return -1;
            }
            if (info1 == null && info2 != null) {
                return 1;
            }
            if (info1 == null && info2 == null) {
                return 0;
            }

            MappingType mappingType1 = PACEInfo.toMappingType(info1.getObjectIdentifier());
            MappingType mappingType2 = PACEInfo.toMappingType(info2.getObjectIdentifier());

            // Key agreement decides only when the mapping types are equal. An unexpected agreement
            // order falls through to the mapping comparison, which then gives 0 for equal mapping
            // types.
            if (mappingType1 == mappingType2) {
                String keyAgreement1 = PACEInfo.toKeyAgreementAlgorithm(info1.getObjectIdentifier());
                String keyAgreement2 = PACEInfo.toKeyAgreementAlgorithm(info2.getObjectIdentifier());

                // A null agreementOrder makes this switch throw NullPointerException.
                switch (agreementOrder) {
                    case PREFER_ECDH_OVER_DH:
                        return comparePreferred("ECDH", "DH", keyAgreement1, keyAgreement2);
                    case PREFER_DH_OVER_ECDH:
                        return comparePreferred("DH", "ECDH", keyAgreement1, keyAgreement2);
                    default:
                        logger.warning("Unexpected agreement type preferred order: " + agreementOrder);
                }
            }
            switch (mappingOrder) {
                // Only the two ends of each three-way order are passed on, so the middle mapping
                // ranks equal to nothing but itself. For example, under GM over CAM over IM, CAM
                // against GM gives 1 and CAM against IM gives -1.
                case PREFER_GM_OVER_CAM_OVER_IM:
                    return comparePreferred(MappingType.GM, MappingType.IM, mappingType1, mappingType2);
                case PREFER_IM_OVER_CAM_OVER_GM:
                    return comparePreferred(MappingType.IM, MappingType.GM, mappingType1, mappingType2);
                case PREFER_GM_OVER_IM_OVER_CAM:
                    return comparePreferred(MappingType.GM, MappingType.CAM, mappingType1, mappingType2);
                case PREFER_IM_OVER_GM_OVER_CAM:
                    return comparePreferred(MappingType.IM, MappingType.CAM, mappingType1, mappingType2);
                case PREFER_CAM_OVER_GM_OVER_IM:
                    return comparePreferred(MappingType.CAM, MappingType.IM, mappingType1, mappingType2);
                case PREFER_CAM_OVER_IM_OVER_GM:
                    return comparePreferred(MappingType.CAM, MappingType.GM, mappingType1, mappingType2);
                default:
                    logger.warning("Unexpected mapping preferred order: " + mappingOrder);
                    logger.warning("Cannot compare " + info1 + " with " + info2);
                    return 0;
            }
        }
    }

    /**
     * Orders Chip Authentication public key infos by key agreement only. Unlike the other
     * comparators, it does no null check, so a null element throws.
     */
    private static class ChipAuthenticationPublicKeyInfoComparator implements Comparator<ChipAuthenticationPublicKeyInfo>, Serializable {

        private final AgreementTypePreferredOrder agreementOrder;

        public ChipAuthenticationPublicKeyInfoComparator(AgreementTypePreferredOrder agreementOrder) {
            this.agreementOrder = agreementOrder;
        }

        @Override
        public int compare(ChipAuthenticationPublicKeyInfo info1, ChipAuthenticationPublicKeyInfo info2) {
            // An algorithm string outside ECDH/DH ranks equal to everything in comparePreferred,
            // apart from the two ends.
            String keyAgreement1 = ChipAuthenticationPublicKeyInfo.toKeyAgreementAlgorithm(info1.getObjectIdentifier());
            String keyAgreement2 = ChipAuthenticationPublicKeyInfo.toKeyAgreementAlgorithm(info2.getObjectIdentifier());
            switch (agreementOrder) {
                case PREFER_ECDH_OVER_DH:
                    return comparePreferred("ECDH", "DH", keyAgreement1, keyAgreement2);
                case PREFER_DH_OVER_ECDH:
                    return comparePreferred("DH", "ECDH", keyAgreement1, keyAgreement2);
                default:
                    logger.warning("Cannot compare. Unexpected agreement type preferred order: " + agreementOrder);
                    return 0;
            }
        }
    }

    /**
     * Orders Chip Authentication infos so that the preferred one comes first. Nulls sort last. Key
     * agreement decides first, and the cipher breaks ties only within the same key agreement.
     */
    private static class ChipAuthenticationInfoComparator implements Comparator<ChipAuthenticationInfo>, Serializable {

        private final SymmetricCipherPreferredOrder cipherOrder;
        private final AgreementTypePreferredOrder agreementOrder;

        public ChipAuthenticationInfoComparator(SymmetricCipherPreferredOrder cipherOrder, AgreementTypePreferredOrder agreementOrder) {
            this.cipherOrder = cipherOrder;
            this.agreementOrder = agreementOrder;
        }

        @Override
        public int compare(ChipAuthenticationInfo info1, ChipAuthenticationInfo info2) {
            if (info1 != null && info2 == null) {
                return -1;
            }
            if (info1 == null && info2 != null) {
                return 1;
            }
            if (info1 == null && info2 == null) {
                return 0;
            }

            String oid1 = info1.getObjectIdentifier();
            String oid2 = info2.getObjectIdentifier();

            String keyAgreement1 = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid1);
            String keyAgreement2 = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid2);
            // keyAgreement1 must be non-null here, or this line throws.
            if (keyAgreement1.equals(keyAgreement2)) {
                String cipherAlgorithm1 = ChipAuthenticationInfo.toCipherAlgorithm(oid1);
                String cipherAlgorithm2 = ChipAuthenticationInfo.toCipherAlgorithm(oid2);

                // An unexpected cipher order falls through to the agreement comparison, which
                // gives 0 for equal agreements.
                switch (cipherOrder) {
                    case PREFER_AES_OVER_DESEDE:
                        return comparePreferred("AES", "DESede", cipherAlgorithm1, cipherAlgorithm2);
                    case PREFER_DESEDE_OVER_AES:
                        return comparePreferred("DESede", "AES", cipherAlgorithm1, cipherAlgorithm2);
                    default:
                        logger.warning("Unexpected cipher algorithm preferred order: " + cipherOrder);
                }
            }

            switch (agreementOrder) {
                case PREFER_ECDH_OVER_DH:
                    return comparePreferred("ECDH", "DH", keyAgreement1, keyAgreement2);
                case PREFER_DH_OVER_ECDH:
                    return comparePreferred("DH", "ECDH", keyAgreement1, keyAgreement2);
                default:
                    logger.warning("Unexpected agreement type preferred order: " + agreementOrder);
                    logger.warning("Cannot compare " + info1 + " with " + info2);
                    return 0;
            }
        }
    }
}
