/*
 * Groups four optional Feature checks, for the document, the face image, the MRZ and a QR code, in
 * one serializable value. The package-private copy is deep down to each Feature, calling
 * Feature.copy per slot and keeping null slots null. equals compares the four slots with
 * Objects.equals, and hashCode feeds the same four, in the same order, to Objects.hash, so equal
 * instances hash alike.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class Features implements Serializable {

    private static final long serialVersionUID = 1L;

    private Feature document;
    private Feature faceImage;
    private Feature mrz;
    private Feature qrCode;

    public Features(Feature document, Feature faceImage, Feature mrz, Feature qrCode) {
        super();
        this.document = document;
        this.faceImage = faceImage;
        this.mrz = mrz;
        this.qrCode = qrCode;
    }

    Features copy() {
        return new Features(document == null ? null : document.copy(),
                faceImage == null ? null : faceImage.copy(),
                mrz == null ? null : mrz.copy(),
                qrCode == null ? null : qrCode.copy());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        Features that = (Features) other;
        // Negated form of "all four slots equal": the result is true only when every pair matches,
        // and a null slot equals only another null slot.
        return !(!Objects.equals(this.document, that.document) || !Objects.equals(this.faceImage, that.faceImage) || !Objects.equals(this.mrz, that.mrz) || !Objects.equals(this.qrCode, that.qrCode));
    }

    public Feature getDocument() {
        return document;
    }

    public Feature getFaceImage() {
        return faceImage;
    }

    public Feature getMrz() {
        return mrz;
    }

    public Feature getQRCode() {
        return qrCode;
    }

    @Override
    public int hashCode() {
        // Objects.hash treats null slots as 0, so a Features with every slot null still gets a
        // stable hash.
        return Objects.hash(document, faceImage, mrz, qrCode);
    }

    public void setDocument(Feature document) {
        this.document = document;
    }

    public void setFaceImage(Feature faceImage) {
        this.faceImage = faceImage;
    }

    public void setMrz(Feature mrz) {
        this.mrz = mrz;
    }

    public void setQRCode(Feature qrCode) {
        this.qrCode = qrCode;
    }

    @Override
    public String toString() {
        // The QR code slot is printed under the label "QRCode", unlike its field name.
        return "Features [document=" + document + ", faceImage=" + faceImage + ", mrz=" + mrz + ", QRCode=" + qrCode + "]";
    }
}
