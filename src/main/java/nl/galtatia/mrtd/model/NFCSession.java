/*
 * Records what was read from a document chip: its type, access control and verification status,
 * discovered feature names, and a set of NFCFile entries keyed by fid. The reader calls
 * onDocumentStart first, because onDocumentStart sets the type that dgToFid needs, and dgToFid
 * throws IllegalStateException while the type is unset. Later, onDGFinished and onSODFinished add
 * files, onDGFailed removes one, and onReadError can clear them all. The copy constructor copies
 * each file, so a copied session can be changed on its own.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NFCSession implements Serializable {

    /**
     * These are the fids for ICAO_MRTD documents; EU_EDL documents use 0x001d and 0x001e instead,
     * written inline in onSODFinished.
     */
    public static final short EF_SOD = (short) 0x011d;
    public static final short EF_COM = (short) 0x011e;
    private static final long serialVersionUID = 1L;
    private AccessControlStatus accessControlStatus;
    private DocumentType documentType;
    private VerificationStatus verificationStatus;
    /**
     * NFCFile compares by fid only, so the set holds one entry per fid, and adding a second entry
     * with the same fid keeps the first one.
     */
    private Set<NFCFile> data = new HashSet<>();
    private Set<String> features = new HashSet<>();

    public NFCSession() {
    }

    /**
     * With a null source, the new session keeps its defaults: empty sets and null type and
     * statuses.
     */
    protected NFCSession(NFCSession oldSession) {
        if (oldSession == null) return;

        this.setDocumentType(oldSession.getDocumentType());
        this.setAccessControlStatus(oldSession.getAccessControlStatus());
        this.setVerificationStatus(oldSession.getVerificationStatus());

        // Shallow copy features
        this.setFeatures(new HashSet<>(oldSession.getFeatures()));

        // Deep copy data
        Collection<NFCFile> oldData = oldSession.getData();
        // getData always returns a new list, so this copy never changes the old session; null
        // entries are skipped rather than copied.
        if (oldData != null) {
            List<NFCFile> newData = new ArrayList<>(oldData.size());
            for (NFCFile oldDataItem : oldData) {
                if (oldDataItem != null) {
                    newData.add(oldDataItem.copy());
                }
            }
            // setData rebuilds a HashSet, so the copied files end up in a set again.
            this.setData(newData);
        }
    }

    protected NFCSession copy() {
        return new NFCSession(this);
    }

    /**
     * Maps a data group number to its fid for the current document type. For ICAO_MRTD, groups 1
     * to 16 map to 0x0100 plus the number; for example 0x0b gives 0x010b. For EU_EDL, groups 1 to
     * 14 map to the number itself, so 0x0b gives 0x000b.
     */
    public short dgToFid(int dgNumber) {
        final short fid;
        if (this.documentType == DocumentType.ICAO_MRTD) {
            switch (dgNumber) {
                case 0x01:
                    fid = 0x0101;
                    break;
                case 0x02:
                    fid = 0x0102;
                    break;
                case 0x03:
                    fid = 0x0103;
                    break;
                case 0x04:
                    fid = 0x0104;
                    break;
                case 0x05:
                    fid = 0x0105;
                    break;
                case 0x06:
                    fid = 0x0106;
                    break;
                case 0x07:
                    fid = 0x0107;
                    break;
                case 0x08:
                    fid = 0x0108;
                    break;
                case 0x09:
                    fid = 0x0109;
                    break;
                case 0x0a:
                    fid = 0x010a;
                    break;
                case 0x0b:
                    fid = 0x010b;
                    break;
                case 0x0c:
                    fid = 0x010c;
                    break;
                case 0x0d:
                    fid = 0x010d;
                    break;
                case 0x0e:
                    fid = 0x010e;
                    break;
                case 0x0f:
                    fid = 0x010f;
                    break;
                case 0x10:
                    fid = 0x0110;
                    break;
                default:
                    // The message shows the group in hex; for example 17 gives "Unknown fid 11".
                    throw new NumberFormatException("Unknown fid " + Integer.toHexString(dgNumber));
            }
        } else if (this.documentType == DocumentType.EU_EDL) {
            switch (dgNumber) {
                case 0x01:
                    fid = 0x0001;
                    break;
                case 0x02:
                    fid = 0x0002;
                    break;
                case 0x03:
                    fid = 0x0003;
                    break;
                case 0x04:
                    fid = 0x0004;
                    break;
                case 0x05:
                    fid = 0x0005;
                    break;
                case 0x06:
                    fid = 0x0006;
                    break;
                case 0x07:
                    fid = 0x0007;
                    break;
                case 0x08:
                    fid = 0x0008;
                    break;
                case 0x09:
                    fid = 0x0009;
                    break;
                case 0x0a:
                    fid = 0x000a;
                    break;
                case 0x0b:
                    fid = 0x000b;
                    break;
                case 0x0c:
                    fid = 0x000c;
                    break;
                case 0x0d:
                    fid = 0x000d;
                    break;
                case 0x0e:
                    fid = 0x000e;
                    break;
                default:
                    throw new NumberFormatException("Unknown fid " + Integer.toHexString(dgNumber));
            }
        } else {
            // Reached while the type is null or any other value, for example before
            // onDocumentStart has run.
            throw new IllegalStateException("DocumentType unknown");
        }
        return fid;
    }

    public AccessControlStatus getAccessControlStatus() {
        return this.accessControlStatus;
    }

    /**
     * Returns an unmodifiable snapshot, so changes to it never reach the session; the order
     * follows HashSet iteration and is not fixed.
     */
    public List<NFCFile> getData() {
        return Collections.unmodifiableList(new LinkedList<>(this.data));
    }

    public DocumentType getDocumentType() {
        return this.documentType;
    }

    /**
     * Returns the live set, so callers that add to it change this session directly.
     */
    public Set<String> getFeatures() {
        return features;
    }

    public VerificationStatus getVerificationStatus() {
        return this.verificationStatus;
    }

    public final void onBACFailed() {
    }

    /**
     * The fid is resolved before the loop, so an unknown group or document type throws without
     * removing anything. Removal goes through the iterator so the set can be changed during the
     * loop.
     */
    public final void onDGFailed(int dg) {
        Iterator<NFCFile> it = this.data.iterator();
        short fid = this.dgToFid(dg);
        while (it.hasNext()) {
            if ((it.next()).getFid() == fid) {
                it.remove();
            }
        }
    }

    /**
     * The byte array is stored as given, not copied. If a file with the same fid is already
     * present, the set keeps the older entry and this content is not stored.
     */
    public final void onDGFinished(int dg, byte[] content) {
        NFCFile nfcFile = new NFCFile();
        nfcFile.setFid(this.dgToFid(dg));
        nfcFile.setContent(content);
        this.data.add(nfcFile);
    }

    /**
     * Only the files are cleared; features and both statuses carry over from any earlier document.
     */
    public final void onDocumentStart(DocumentType documentType) {
        this.resetNFCSessionData();
        this.setDocumentType(documentType);
    }

    /**
     * Only adds names, never removes any, so repeated calls add to the same set; a name already
     * present is kept only once.
     */
    public void onFeaturesDiscovered(
            boolean hasAA,
            boolean hasBAC,
            boolean hasBAP,
            boolean hasEAC,
            boolean hasPACE
    ) {
        if (hasAA) {
            this.features.add("AA");
        }
        if (hasBAC) {
            this.features.add("BAC");
        }
        if (hasBAP) {
            this.features.add("BAP");
        }
        if (hasEAC) {
            this.features.add("EAC");
        }
        if (hasPACE) {
            this.features.add("PACE");
        }
    }

    /**
     * A failure before any APDU was sent leaves the read files in place; once one was sent, all
     * files are discarded.
     */
    public final void onReadError(boolean didSendAPDU) {
        if (didSendAPDU) {
            this.resetNFCSessionData();
        }
    }

    public final void onSODFinished(
            byte[] sodContent,
            byte[] comContent
    ) {
        NFCFile sodFile = new NFCFile();
        if (this.documentType == DocumentType.ICAO_MRTD) {
            sodFile.setFid(EF_SOD);
        } else if (this.documentType == DocumentType.EU_EDL) {
            sodFile.setFid((short) 0x001d);
        }
        sodFile.setContent(sodContent);
        this.data.add(sodFile);
        NFCFile comFile = new NFCFile();
        if (this.documentType == DocumentType.ICAO_MRTD) {
            comFile.setFid(EF_COM);
        } else if (this.documentType == DocumentType.EU_EDL) {
            comFile.setFid((short) 0x001e);
        }
        comFile.setContent(comContent);
        this.data.add(comFile);
    }

    /**
     * Goes through setData, so the data field ends up as a new empty HashSet.
     */
    protected void resetNFCSessionData() {
        this.setData(new LinkedList<>());
    }

    public void setAccessControlStatus(AccessControlStatus accessControlStatus) {
        this.accessControlStatus = accessControlStatus;
    }

    /**
     * Copies the given collection into a new HashSet, so later changes to the caller's collection
     * are not seen; a null argument throws a NullPointerException.
     */
    public void setData(Collection<NFCFile> data) {
        this.data = new HashSet<>(data);
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * Stores the caller's set itself, not a copy; null is replaced by a new empty set so
     * getFeatures never returns null.
     */
    public void setFeatures(Set<String> features) {
        if (features != null) {
            this.features = features;
        } else {
            this.features = new HashSet<>();
        }
    }

    public void setVerificationStatus(VerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }
}
