/*
 * Projects the mrtd model objects into the logging data objects, with one overload of from for
 * each source type, each returning this package's Optional so that callers can unwrap a missing
 * part to null. Two-argument overloads copy fields into a target supplied by the caller and return
 * it. One-argument overloads build a fresh target and delegate to them. Nested parts are projected
 * by calling the matching overload and unwrapping, so a missing child becomes a null field rather
 * than an error. The NFC projection fans out into helpers that sort arrays, append attempts and
 * attach metric holders, while enum-like values become names through the shared ProjectionSupport.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galtatia.logging.data.Dimension;
import nl.galtatia.logging.data.MRTDConfiguration;
import nl.galtatia.logging.data.MRTDConfigurationPreferences;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.OCRConfiguration;
import nl.galtatia.mrtd.model.API;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCAttempt;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.api.APICall;
import nl.galtatia.mrtd.model.api.Metadata;

/**
 * The only state is the ProjectionSupport helper, so the one instance that create() hands out
 * serves every caller.
 */
public class MiscProjector {
    /**
     * Used for list-to-array conversion (int, long, String) and for turning enum-like values into
     * names.
     */
    private final ProjectionSupport projectionSupport;
    /**
     * Package-private, so code in this package can build a projector with another
     * ProjectionSupport, while create() returns the shared one.
     */
    MiscProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    /**
     * Returns the same instance on every call.
     */
    public static MiscProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only when create() first reads INSTANCE, so the singleton
     * and its ProjectionSupport are built lazily and once, under the JVM's class initialization
     * rules.
     */
    private static class InstanceHolder {
        static final MiscProjector INSTANCE = new MiscProjector(ProjectionSupport.create());
    }

    public Optional<Dimension> from(nl.galtatia.mrtd.model.Dimension in) {
        if (in == null) {
            return Optional.empty();
        }
        return Optional.of(
                Dimension.of(in.getWidth(), in.getHeight())
        );
    }

    /**
     * Builds a deduplicated, sorted array. Null entries are skipped, duplicates collapse according
     * to Dimension's equals and hashCode, and the order comes from Dimension's natural order. For
     * example, [null, 640x480, 640x480] gives a one-element array. A collection that holds only
     * nulls yields empty, just like null or empty input, so callers that unwrap get null rather
     * than a zero-length array.
     */
    public Optional<Dimension[]> from(Collection<nl.galtatia.mrtd.model.Dimension> in) {
        if (in == null || in.isEmpty()) {
            return Optional.empty();
        } else {
            // The HashSet drops duplicates but not the input order, which is why the array is
            // sorted afterwards, giving the same order for the same set of sizes.
            Set<Dimension> set = new HashSet<>();
            for (nl.galtatia.mrtd.model.Dimension sub : in) {
                if (sub == null) {
                    continue;
                }
                set.add(
                        Dimension.of(sub.getWidth(), sub.getHeight())
                );
            }
            if (set.isEmpty()) {
                return Optional.empty();
            }
            Dimension[] result = set.toArray(new Dimension[set.size()]);
            Arrays.sort(result);
            return Optional.of(result);
        }
    }

    public Optional<MRTDConfiguration> from(nl.galtatia.mrtd.model.MRTDConfiguration in) {
        return this.from(in, new MRTDConfiguration());
    }

    /**
     * Returns empty without touching out when either argument is null. Otherwise every field is
     * overwritten, so a reused target keeps nothing of its earlier configuration. Document type
     * and access control priority are stored as names.
     */
    public Optional<MRTDConfiguration> from(nl.galtatia.mrtd.model.MRTDConfiguration in, MRTDConfiguration out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setAAEnabled(in.getAAEnabled());
        // toIntArray yields this package's Optional, and unwrap turns a missing FID list into a
        // null field instead of throwing.
        out.setAllowedFIDs(projectionSupport.toIntArray(in.getAllowedFIDs()).unwrap());
        out.setBACByDefaultEnabled(in.getBACByDefaultEnabled());
        out.setClientServerBaseUrl(in.getClientServerBaseUrl());
        out.setClientServerHttpRetries(in.getClientServerHttpRetries());
        out.setClientServerHttpWaitPeriod(in.getClientServerHttpWaitPeriod()
        );
        out.setCSCAKeyStoreType(in.getCSCAKeyStoreTypeName());
        out.setDebugModeEnabled(in.getDebugModeEnabled());
        out.setDocumentType(projectionSupport.toName(in.getDocumentType()));
        out.setDSCSEnabled(in.getDSCSEnabled());
        out.setEACCAEnabled(in.getEACCAEnabled());
        out.setExtendedLengthAPDUEnabled(in.getExtendedLengthAPDUEnabled());
        out.setExtendedLengthMaxBufferBlockSize(in.getExtendedLengthMaxBufferBlockSize());
        out.setNFCMinimalIsoDepTimeout(in.getNFCMinimalIsoDepTimeout());
        out.setNFCReaderModePresenceCheckDelay(in.getNFCReaderModePresenceCheckDelay());
        out.setPACEEnabled(in.getPACEEnabled());
        out.setAccessControlPriority(projectionSupport.toName(in.getAccessControlPriority()));
        return Optional.of(out);
    }

    public Optional<OCRConfiguration> from(nl.galtatia.mrtd.model.OCRConfiguration in) {
        return this.from(in, new OCRConfiguration());
    }

    /**
     * Allowed sizes go through the collection overload, so they are stored deduplicated and
     * sorted, or as null when the source list is null, empty or all nulls.
     */
    public Optional<OCRConfiguration> from(nl.galtatia.mrtd.model.OCRConfiguration in, OCRConfiguration out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setAllowedSizes(
                from(in.getAllowedSizes()).unwrap()
        );
        out.setDefaultCorrectnessCriterionUsed(in.getDefaultCorrectnessCriterionUsed());
        out.setDiligence(in.getDiligence());
        out.setFocusMode(in.getFocusMode());
        out.setScaleMode(in.getScaleMode());
        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.App> from(App in) {
        return this.from(in, new nl.galtatia.logging.data.App());
    }

    /**
     * Copies the three app fields unchanged; either argument being null yields empty.
     */
    public Optional<nl.galtatia.logging.data.App> from(App in, nl.galtatia.logging.data.App out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setAppVersion(in.getAppVersion());
        out.setCustomerName(in.getCustomerName());
        out.setPackageName(in.getPackageName());
        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.DeviceInfo> from(DeviceInfo in) {
        return this.from(in, new nl.galtatia.logging.data.DeviceInfo());
    }

    /**
     * Plain field-by-field copy with no conversion; either argument being null yields empty and
     * leaves out untouched.
     */
    public Optional<nl.galtatia.logging.data.DeviceInfo> from(DeviceInfo in, nl.galtatia.logging.data.DeviceInfo out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setBrand(in.getBrand());
        out.setExtendedLengthApduSupported(in.getExtendedLengthApduSupported());
        out.setManufacturer(in.getManufacturer());
        out.setMaxTransceiveLength(in.getMaxTransceiveLength());
        out.setModel(in.getModel());
        out.setOSVersion(in.getOSVersion());
        out.setPlatform(in.getPlatform());
        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.Lib> from(Lib in) {
        return this.from(in, new nl.galtatia.logging.data.Lib());
    }

    /**
     * Version fields are copied directly. The three nested configurations go through their own
     * overloads, so any missing one leaves the matching field null.
     */
    public Optional<nl.galtatia.logging.data.Lib> from(Lib in, nl.galtatia.logging.data.Lib out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setCoreVersion(in.getCoreVersion());
        out.setMobileCountryCode(in.getMobileCountryCode());
        out.setNFCVersion(in.getNFCVersion());
        out.setOCRVersion(in.getOCRVersion());
        out.setMRTDConfiguration(
                from(in.getMRTDConfiguration()).unwrap()
        );
        out.setOCRConfiguration(
                from(in.getOCRConfiguration()).unwrap()
        );
        out.setMRTDConfigurationPreferences(
                from(in.getMRTDConfigurationPreferences()).unwrap()
        );
        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.NFC> from(NFC in) {
        return this.from(in, new nl.galtatia.logging.data.NFC());
    }

    /**
     * Scalar fields are copied first, then each helper fills a separate part of out, so the
     * helpers do not depend on one another's order.
     */
    public Optional<nl.galtatia.logging.data.NFC> from(NFC in, nl.galtatia.logging.data.NFC out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setFindTime(in.getFindTime());
        out.setReadTime(in.getReadTime());
        out.setNFCTypeA(in.getNFCTypeA());
        out.setNFCTypeB(in.getNFCTypeB());
        out.setExtendedLengthFallbackTriggered(in.isExtendedLengthFallbackTriggered());
        // The timestamp and technology helpers return without writing when the source list is null
        // or empty, so a reused target keeps its earlier arrays. The metric and count helpers
        // instead clear their field to null.
        projectTagFoundTimestamps(in, out);
        projectTagLostTimestamps(in, out);
        projectTagTechnology(in, out);
        projectAttempts(in, out);
        projectNFCPerformanceMetrics(in, out);
        projectCommunicationStatusCodeCounts(in, out);
        return Optional.of(out);
    }

    /**
     * Copies the found timestamps into a long array sorted ascending. For example, [30, 10, 20] is
     * stored as [10, 20, 30].
     */
    public void projectTagFoundTimestamps(NFC in, nl.galtatia.logging.data.NFC out) {
        List<Long> tagFoundTimestamps = in.getTagFoundTimestamps();
        if (tagFoundTimestamps == null) {
            return;
        }
        if (tagFoundTimestamps.isEmpty()) {
            return;
        }
        long[] values = projectionSupport.toLongArray(tagFoundTimestamps);
        Arrays.sort(values);
        out.setTagFoundTimestamps(values);
    }

    /**
     * Same treatment as the found timestamps: a null or empty list leaves out unchanged, otherwise
     * a sorted ascending long array replaces the old one.
     */
    public void projectTagLostTimestamps(NFC in, nl.galtatia.logging.data.NFC out) {
        List<Long> tagLostTimestamps = in.getTagLostTimestamps();
        if (tagLostTimestamps == null) {
            return;
        }
        if (tagLostTimestamps.isEmpty()) {
            return;
        }
        long[] values = projectionSupport.toLongArray(tagLostTimestamps);
        Arrays.sort(values);
        out.setTagLostTimestamps(values);
    }

    /**
     * Technology names are sorted in String natural order. For example, ["NfcA", "IsoDep"] is
     * stored as ["IsoDep", "NfcA"].
     */
    public void projectTagTechnology(NFC in, nl.galtatia.logging.data.NFC out) {
        List<String> tagTechnology = in.getTagTechnology();
        if (tagTechnology == null) {
            return;
        }
        if (tagTechnology.isEmpty()) {
            return;
        }
        String[] values = projectionSupport.toStringArray(tagTechnology);
        Arrays.sort(values);
        out.setTagTechnology(values);
    }

    /**
     * When the source has no attempt list, or an empty one, only the read attempt count is copied.
     * When attempts exist, the count is not copied and each attempt is appended instead.
     */
    public void projectAttempts(NFC in, nl.galtatia.logging.data.NFC out) {
        List<NFCAttempt> attempts = in.getAttempts();
        if (attempts == null) {
            out.setReadAttempts(
                    in.getReadAttempts()
            );
            return;
        }
        if (attempts.isEmpty()) {
            out.setReadAttempts(
                    in.getReadAttempts()
            );
            return;
        }
        // Appends to the list that out already holds, creating and attaching one only when none
        // exists. Projecting into the same target twice therefore adds the attempts again.
        List<nl.galtatia.logging.data.NFCAttempt> sub = out.getAttempts();
        if (sub == null) {
            sub = new ArrayList<>();
            out.setAttempts(sub);
        }
        for(NFCAttempt attempt : attempts) {
            projectAttempt(attempt, sub);
        }
    }

    /**
     * A null attempt is skipped, so the output list can be shorter than the source. The fourth
     * argument to NFCAttempt.of is always passed as null here.
     */
    public void projectAttempt(NFCAttempt in, List<nl.galtatia.logging.data.NFCAttempt> out) {
        if (in == null) {
            return;
        }
        out.add(
                nl.galtatia.logging.data.NFCAttempt.of(
                        projectionSupport.toName(in.getAccessControlPriority()),
                        in.getExtendedLengthEnabled(),
                        in.getTimestamp(),
                        null
                )
        );
    }

    /**
     * When the source has no metrics, or all four are null, the target's metrics are set to null,
     * which drops any holder it had. Otherwise each of the four is projected separately, and a
     * missing one becomes a null field.
     */
    public void projectNFCPerformanceMetrics(NFC in, nl.galtatia.logging.data.NFC out) {
        NFCPerformanceMetrics metrics = in.getNfcPerformanceMetrics();
        if (metrics == null) {
            out.setNfcPerformanceMetrics(null);
            return;
        }
        if (
            metrics.getAccessControl() == null
            && metrics.getLdsBuffering() == null
            && metrics.getVerification() == null
            && metrics.getDocument() == null
        ) {
            out.setNfcPerformanceMetrics(null);
            return;
        }
        // This reuses whatever metrics object the output already holds and creates one when none
        // is attached, so the four setters write into that instance.
        nl.galtatia.logging.data.NFCPerformanceMetrics sub = out.getNfcPerformanceMetrics();
        if (sub == null) {
            sub = new nl.galtatia.logging.data.NFCPerformanceMetrics();
            out.setNfcPerformanceMetrics(sub);
        }
        sub.setAccessControl(
                from(metrics.getAccessControl()).unwrap()
        );
        sub.setLdsBuffering(
                from(metrics.getLdsBuffering()).unwrap()
        );
        sub.setVerification(
                from(metrics.getVerification()).unwrap()
        );
        sub.setDocument(
                from(metrics.getDocument()).unwrap()
        );
    }

    /**
     * Passes the seven source values to NFCPerformanceMetric.of in this order; null input yields
     * empty.
     */
    public Optional<NFCPerformanceMetric> from(nl.galtatia.mrtd.model.NFCPerformanceMetric in) {
        if (in == null) {
            return Optional.empty();
        }
        return Optional.of(
                NFCPerformanceMetric.of(
                        in.getApduEventCount(),
                        in.getBytesReceived(),
                        in.getBytesSent(),
                        in.getDuration(),
                        in.getMaxCommandAPDUSize(),
                        in.getMaxResponseAPDUSize(),
                        in.getReaderStatus()
                )
        );
    }

    /**
     * Counts are treated as absent when all four lists are null or empty, and the target's holder
     * is then cleared. Otherwise each list is projected by the list overload. A null list becomes
     * a null field, while an empty list becomes a present empty list, because that overload
     * returns empty only for null.
     */
    void projectCommunicationStatusCodeCounts(NFC in, nl.galtatia.logging.data.NFC out) {
        NFCCommunicationStatusCodeCounts metrics = in.getNfcCommunicationStatusCodeCounts();
        if (metrics == null) {
            out.setNfcCommunicationStatusCodeCounts(null);
            return;
        }
        if (
                isNullOrEmpty(metrics.getAccessControl())
                        && isNullOrEmpty(metrics.getLdsBuffering())
                        && isNullOrEmpty(metrics.getVerification())
                        && isNullOrEmpty(metrics.getDocument())
        ) {
            out.setNfcCommunicationStatusCodeCounts(null);
            return;
        }
        // Like the performance metrics, the counts holder is created on demand, so a fresh
        // output NFC gets one attached here.
        nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts sub = getOrCreateCommunicationStatusCodeCounts(out);
        sub.setAccessControl(
                from(metrics.getAccessControl()).unwrap()
        );
        sub.setLdsBuffering(
                from(metrics.getLdsBuffering()).unwrap()
        );
        sub.setVerification(
                from(metrics.getVerification()).unwrap()
        );
        sub.setDocument(
                from(metrics.getDocument()).unwrap()
        );
    }

    /**
     * Returns empty only for a null list. Null entries are skipped, so [null, (code, 3)] gives a
     * one-element list, and an empty or all-null input gives a present, empty list.
     */
    public Optional<List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount>> from(List<NFCCommunicationStatusCodeCount> in) {
        if (in == null) {
            return Optional.empty();
        }
        List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount> list = new ArrayList<>();
        for (NFCCommunicationStatusCodeCount sub : in) {
            if (sub == null) {
                continue;
            }
            list.add(
                    nl.galtatia.logging.data.NFCCommunicationStatusCodeCount.of(
                            sub.getStatusCode(),
                            sub.getCount()
                    )
            );
        }
        return Optional.of(list);
    }

    /**
     * Builds a single count from its status code and count; null input yields empty.
     */
    public Optional<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount> from(NFCCommunicationStatusCodeCount in) {
        if (in == null) {
            return Optional.empty();
        }
        nl.galtatia.logging.data.NFCCommunicationStatusCodeCount out = nl.galtatia.logging.data.NFCCommunicationStatusCodeCount.of(
                in.getStatusCode(),
                in.getCount()
        );
        if (out == null) {
            return Optional.empty();
        }
        return Optional.of(out);
    }

    /**
     * Creates a fresh target and delegates to the two-argument overload.
     */
    public Optional<nl.galtatia.logging.data.DocumentMetadata> from(DocumentMetadata in) {
        if (in == null) {
            return Optional.empty();
        }
        return this.from(in, new nl.galtatia.logging.data.DocumentMetadata());
    }

    /**
     * The limitation, read location, chip support and source are stored as names. The fallback
     * support flag and the creation timestamp are copied as they are.
     */
    public Optional<nl.galtatia.logging.data.DocumentMetadata> from(DocumentMetadata in, nl.galtatia.logging.data.DocumentMetadata out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setAccessControlLimitation(projectionSupport.toName(in.getAccessControlLimitation()));
        out.setExtendedLengthAPDUFallbackSupport(in.getExtendedLengthAPDUFallbackSupport());
        out.setNfcReadLocation(projectionSupport.toName(in.getNfcReadLocation()));
        out.setNfcChipSupport(projectionSupport.toName(in.getNfcChipSupport()));
        out.setSource(projectionSupport.toName(in.getSource()));
        out.setCreationTimestamp(in.getCreationTimestamp());
        return Optional.of(out);
    }

    /**
     * Creates a fresh preferences target and delegates to the two-argument overload.
     */
    public Optional<MRTDConfigurationPreferences> from(nl.galtatia.mrtd.model.MRTDConfigurationPreferences in) {
        if (in == null) {
            return Optional.empty();
        }
        return this.from(in, new MRTDConfigurationPreferences());
    }

    /**
     * Both preferences are stored as names through ProjectionSupport.
     */
    public Optional<MRTDConfigurationPreferences> from(nl.galtatia.mrtd.model.MRTDConfigurationPreferences in, MRTDConfigurationPreferences out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setAccessControlPreference(projectionSupport.toName(in.getAccessControlPreference()));
        out.setExtendedLengthAPDUPreference(projectionSupport.toName(in.getExtendedLengthAPDUPreference()));
        return Optional.of(out);
    }

    /**
     * Only the duration and timeout are carried over.
     */
    public Optional<nl.galtatia.logging.data.api.APICall> from(APICall in) {
        if (in == null) {
            return Optional.empty();
        }
        return Optional.of(nl.galtatia.logging.data.api.APICall.of(in.getDuration(), in.getTimeout()));
    }

    public Optional<nl.galtatia.logging.data.api.Metadata> from(Metadata in) {
        return this.from(in, new nl.galtatia.logging.data.api.Metadata());
    }

    /**
     * Both API calls go through the APICall overload, so an absent call becomes a null field.
     */
    public Optional<nl.galtatia.logging.data.api.Metadata> from(Metadata in, nl.galtatia.logging.data.api.Metadata out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setGetDeviceInfo(
                from(in.getGetDeviceInfo()).unwrap()
        );
        out.setGetDocumentInfo(
                from(in.getGetDocumentInfo()).unwrap()
        );
        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.API> from(API in) {
        return this.from(in, new nl.galtatia.logging.data.API());
    }

    /**
     * Only the metadata is projected, and a missing one leaves the field null.
     */
    public Optional<nl.galtatia.logging.data.API> from(API in, nl.galtatia.logging.data.API out) {
        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }
        out.setMetadata(
                from(in.getMetadata()).unwrap()
        );
        return Optional.of(out);
    }

    /**
     * Each listed chip type maps to its logging constant, and any other constant maps to UNKNOWN,
     * so only null input yields empty.
     */
    public Optional<nl.galtatia.logging.data.ChipType> fromChipType(ChipType in) {
        if (in == null) {
            return Optional.empty();
        }
        // The switch has no default: constants without a case fall out of it and reach the UNKNOWN
        // return below.
        switch (in) {
            case IsoDep:
                return Optional.of(nl.galtatia.logging.data.ChipType.ISO_DEP);
            case MifareClassic:
                return Optional.of(nl.galtatia.logging.data.ChipType.MIFARE_CLASSIC);
            case MifareUltralight:
                return Optional.of(nl.galtatia.logging.data.ChipType.MIFARE_ULTRA_LIGHT);
            case Ndef:
                return Optional.of(nl.galtatia.logging.data.ChipType.NDEF);
            case NdefFormatable:
                return Optional.of(nl.galtatia.logging.data.ChipType.NDEF_FORMATABLE);
            case NfcA:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_A);
            case NfcB:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_B);
            case NfcBarcode:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_BARCODE);
            case NfcF:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_F);
            case NfcV:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_V);
        }
        return Optional.of(nl.galtatia.logging.data.ChipType.UNKNOWN);
    }

    /**
     * Returns the holder already attached to in, or attaches a new one first, so later setters
     * write into the object that in holds.
     */
    nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts getOrCreateCommunicationStatusCodeCounts(nl.galtatia.logging.data.NFC in) {
        nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts out = in.getNfcCommunicationStatusCodeCounts();
        if (out == null) {
            out = new nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts();
            in.setNfcCommunicationStatusCodeCounts(out);
        }
        return out;
    }

    NFCCommunicationStatusCodeCounts getOrCreateSourceCommunicationStatusCodeCounts(NFC in) {
        NFCCommunicationStatusCodeCounts out = in.getNfcCommunicationStatusCodeCounts();
        if (out == null) {
            out = new NFCCommunicationStatusCodeCounts();
            in.setNfcCommunicationStatusCodeCounts(out);
        }
        return out;
    }

    /**
     * Null counts as empty, so one call tests both a missing list and a list with no entries.
     */
    public <T> boolean isNullOrEmpty(Collection<T> in) {
        if (in == null) {
            return true;
        }
        return in.isEmpty();
    }

}
