/*
 * Records timing information for two API calls, one that fetches document information and one that
 * fetches device information, each as an APICall value set through its setter. equals and hashCode
 * compare and mix the two fields null-safely in the same order, and toString prints both.
 */
package nl.galtatia.logging.data.api;

import java.io.Serializable;

/**
 * Metadata about API calls.
 */
public class Metadata implements Serializable {

    private static final long serialVersionUID = 599216L;

    private APICall getDocumentInfo;
    private APICall getDeviceInfo;

    /**
     * Called on the other object from equals so that a subclass can refuse equality with a plain
     * Metadata and keep the comparison symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Metadata;
    }

    /**
     * Equal only when both APICall fields match or are both null; APICall does not override
     * equals, so two Metadata objects match here only if they hold the very same APICall
     * instances.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Metadata)) {
            return false;
        }
        final Metadata other = (Metadata) o;
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$GetDocumentInfo = this.getGetDocumentInfo();
        final Object other$GetDocumentInfo = other.getGetDocumentInfo();
        Label_0065: {
            if (this$GetDocumentInfo == null) {
                if (other$GetDocumentInfo == null) {
                    break Label_0065;
                }
            }
            else if (this$GetDocumentInfo.equals(other$GetDocumentInfo)) {
                break Label_0065;
            }
            return false;
        }
        final Object this$GetDeviceInfo = this.getGetDeviceInfo();
        final Object other$GetDeviceInfo = other.getGetDeviceInfo();
        if (this$GetDeviceInfo == null) {
            if (other$GetDeviceInfo == null) {
                return true;
            }
        }
        else if (this$GetDeviceInfo.equals(other$GetDeviceInfo)) {
            return true;
        }
        return false;
    }

    public APICall getGetDeviceInfo() {
        return this.getDeviceInfo;
    }

    public APICall getGetDocumentInfo() {
        return this.getDocumentInfo;
    }

    /**
     * Multiplies by 59 and adds 43 for each null field; with both fields null the result is (1 *
     * 59 + 43) * 59 + 43 = 6061. A non-null APICall adds its identity hash, since APICall does not
     * override hashCode.
     */
    @Override
    public int hashCode() {
        int result = 1;
        final Object $GetDocumentInfo = this.getGetDocumentInfo();
        result = result * 59 + (($GetDocumentInfo == null) ? 43 : $GetDocumentInfo.hashCode());
        final Object $GetDeviceInfo = this.getGetDeviceInfo();
        result = result * 59 + (($GetDeviceInfo == null) ? 43 : $GetDeviceInfo.hashCode());
        return result;
    }

    public void setGetDeviceInfo(final APICall GetDeviceInfo) {
        this.getDeviceInfo = GetDeviceInfo;
    }

    public void setGetDocumentInfo(final APICall GetDocumentInfo) {
        this.getDocumentInfo = GetDocumentInfo;
    }

    @Override
    public String toString() {
        return "Metadata(getDocumentInfo=" + this.getGetDocumentInfo() + ", getDeviceInfo=" + this.getGetDeviceInfo() + ")";
    }
}
