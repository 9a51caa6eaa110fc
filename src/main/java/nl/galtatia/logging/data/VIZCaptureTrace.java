/*
 * Records timings, device state, scores, counts and a raw byte log gathered during one capture
 * run. Callers fill it through setters only; the fields have package access and no getters, so
 * reading happens from code in the same package or through equals, hashCode and toString, which
 * all read the fields directly. Every field, including the byte array, takes part in equality,
 * hashing and the text form, so two traces are equal only when all of them match.
 */
package nl.galtatia.logging.data;

public class VIZCaptureTrace {
    /**
     * Same contract as in VIZCaptureResult: equals calls this on the other object, so a subclass
     * can override it to refuse comparison with this base class and keep equality symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof VIZCaptureTrace;
    }

    /**
     * Walks every field in a fixed order and stops at the first difference; the byte log is
     * compared last, so a mismatch in any boxed field returns before the array contents are
     * scanned.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VIZCaptureTrace)) return false;
        final VIZCaptureTrace other = (VIZCaptureTrace) o;
        if (!other.canEqual((Object)this)) return false;
        // Fields are read directly rather than through accessors, so a subclass cannot change what
        // is compared by overriding methods.
        final Object this$documentDetectedTime = this.documentDetectedTime;
        final Object other$documentDetectedTime = other.documentDetectedTime;
        // A null on both sides counts as equal, null on one side only as unequal; otherwise the
        // wrapper's own equals decides, so a Long 5 equals another Long 5 even when they are
        // distinct objects.
        if (this$documentDetectedTime == null ? other$documentDetectedTime != null : !this$documentDetectedTime.equals(other$documentDetectedTime)) return false;
        final Object this$glareDetectedTime = this.glareDetectedTime;
        final Object other$glareDetectedTime = other.glareDetectedTime;
        if (this$glareDetectedTime == null ? other$glareDetectedTime != null : !this$glareDetectedTime.equals(other$glareDetectedTime)) return false;
        final Object this$fingerDetectedTime = this.fingerDetectedTime;
        final Object other$fingerDetectedTime = other.fingerDetectedTime;
        if (this$fingerDetectedTime == null ? other$fingerDetectedTime != null : !this$fingerDetectedTime.equals(other$fingerDetectedTime)) return false;
        final Object this$sharpDocumentTime = this.sharpDocumentTime;
        final Object other$sharpDocumentTime = other.sharpDocumentTime;
        if (this$sharpDocumentTime == null ? other$sharpDocumentTime != null : !this$sharpDocumentTime.equals(other$sharpDocumentTime)) return false;
        final Object this$mrzDetectedTime = this.mrzDetectedTime;
        final Object other$mrzDetectedTime = other.mrzDetectedTime;
        if (this$mrzDetectedTime == null ? other$mrzDetectedTime != null : !this$mrzDetectedTime.equals(other$mrzDetectedTime)) return false;
        final Object this$mrzValidTime = this.mrzValidTime;
        final Object other$mrzValidTime = other.mrzValidTime;
        if (this$mrzValidTime == null ? other$mrzValidTime != null : !this$mrzValidTime.equals(other$mrzValidTime)) return false;
        final Object this$faceImageDetectedTime = this.faceImageDetectedTime;
        final Object other$faceImageDetectedTime = other.faceImageDetectedTime;
        if (this$faceImageDetectedTime == null ? other$faceImageDetectedTime != null : !this$faceImageDetectedTime.equals(other$faceImageDetectedTime)) return false;
        final Object this$qrDetectedTime = this.qrDetectedTime;
        final Object other$qrDetectedTime = other.qrDetectedTime;
        if (this$qrDetectedTime == null ? other$qrDetectedTime != null : !this$qrDetectedTime.equals(other$qrDetectedTime)) return false;
        final Object this$qrValidTime = this.qrValidTime;
        final Object other$qrValidTime = other.qrValidTime;
        if (this$qrValidTime == null ? other$qrValidTime != null : !this$qrValidTime.equals(other$qrValidTime)) return false;
        final Object this$batterySavingOrLowPowerMode = this.batterySavingOrLowPowerMode;
        final Object other$batterySavingOrLowPowerMode = other.batterySavingOrLowPowerMode;
        if (this$batterySavingOrLowPowerMode == null ? other$batterySavingOrLowPowerMode != null : !this$batterySavingOrLowPowerMode.equals(other$batterySavingOrLowPowerMode)) return false;
        final Object this$batteryLevel = this.batteryLevel;
        final Object other$batteryLevel = other.batteryLevel;
        // Float.equals compares bit patterns, so two NaN values count as equal here while 0.0f and
        // -0.0f do not; the same holds for the three score fields below.
        if (this$batteryLevel == null ? other$batteryLevel != null : !this$batteryLevel.equals(other$batteryLevel)) return false;
        final Object this$torchOn = this.torchOn;
        final Object other$torchOn = other.torchOn;
        // torchOn is a Boolean, so equality distinguishes three states: true, false and null.
        if (this$torchOn == null ? other$torchOn != null : !this$torchOn.equals(other$torchOn)) return false;
        final Object this$torchOnTime = this.torchOnTime;
        final Object other$torchOnTime = other.torchOnTime;
        if (this$torchOnTime == null ? other$torchOnTime != null : !this$torchOnTime.equals(other$torchOnTime)) return false;
        final Object this$sharpnessScore1 = this.sharpnessScore1;
        final Object other$sharpnessScore1 = other.sharpnessScore1;
        if (this$sharpnessScore1 == null ? other$sharpnessScore1 != null : !this$sharpnessScore1.equals(other$sharpnessScore1)) return false;
        final Object this$sharpnessScore2 = this.sharpnessScore2;
        final Object other$sharpnessScore2 = other.sharpnessScore2;
        if (this$sharpnessScore2 == null ? other$sharpnessScore2 != null : !this$sharpnessScore2.equals(other$sharpnessScore2)) return false;
        final Object this$glareScore = this.glareScore;
        final Object other$glareScore = other.glareScore;
        if (this$glareScore == null ? other$glareScore != null : !this$glareScore.equals(other$glareScore)) return false;
        final Object this$multipleFacesDetectedTime = this.multipleFacesDetectedTime;
        final Object other$multipleFacesDetectedTime = other.multipleFacesDetectedTime;
        if (this$multipleFacesDetectedTime == null ? other$multipleFacesDetectedTime != null : !this$multipleFacesDetectedTime.equals(other$multipleFacesDetectedTime)) return false;
        final Object this$faceCount = this.faceCount;
        final Object other$faceCount = other.faceCount;
        if (this$faceCount == null ? other$faceCount != null : !this$faceCount.equals(other$faceCount)) return false;
        final Object this$maxFaceCount = this.maxFaceCount;
        final Object other$maxFaceCount = other.maxFaceCount;
        if (this$maxFaceCount == null ? other$maxFaceCount != null : !this$maxFaceCount.equals(other$maxFaceCount)) return false;
        final Object this$multipleQRCodesDetectedTime = this.multipleQRCodesDetectedTime;
        final Object other$multipleQRCodesDetectedTime = other.multipleQRCodesDetectedTime;
        if (this$multipleQRCodesDetectedTime == null ? other$multipleQRCodesDetectedTime != null : !this$multipleQRCodesDetectedTime.equals(other$multipleQRCodesDetectedTime)) return false;
        final Object this$qrCodeCount = this.qrCodeCount;
        final Object other$qrCodeCount = other.qrCodeCount;
        if (this$qrCodeCount == null ? other$qrCodeCount != null : !this$qrCodeCount.equals(other$qrCodeCount)) return false;
        final Object this$maxQRCodeCount = this.maxQRCodeCount;
        final Object other$maxQRCodeCount = other.maxQRCodeCount;
        if (this$maxQRCodeCount == null ? other$maxQRCodeCount != null : !this$maxQRCodeCount.equals(other$maxQRCodeCount)) return false;
        final Object this$previewResolution = this.previewResolution;
        final Object other$previewResolution = other.previewResolution;
        if (this$previewResolution == null ? other$previewResolution != null : !this$previewResolution.equals(other$previewResolution)) return false;
        // Arrays.equals compares length and every byte, so two separately allocated logs with the
        // same contents are equal; two null arrays are equal, and a null array never equals a
        // non-null one, even an empty one.
        if (!java.util.Arrays.equals(this.vizTraceLog, other.vizTraceLog)) return false;
        return true;
    }

    /**
     * Folds every field that equals compares, in the same order, so equal traces always share a
     * hash code; changing any field later, including writing into the byte array, changes the hash
     * of an instance that may already sit in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $documentDetectedTime = this.documentDetectedTime;
        // With documentDetectedTime set to 5L the first step is 1*59 + Long.hashCode(5) = 59 + 5 =
        // 64, while a null there gives 1*59 + 43 = 102; each later field repeats result*59 plus
        // its hash or 43, with int overflow wrapping.
        result = result * PRIME + ($documentDetectedTime == null ? 43 : $documentDetectedTime.hashCode());
        final Object $glareDetectedTime = this.glareDetectedTime;
        result = result * PRIME + ($glareDetectedTime == null ? 43 : $glareDetectedTime.hashCode());
        final Object $fingerDetectedTime = this.fingerDetectedTime;
        result = result * PRIME + ($fingerDetectedTime == null ? 43 : $fingerDetectedTime.hashCode());
        final Object $sharpDocumentTime = this.sharpDocumentTime;
        result = result * PRIME + ($sharpDocumentTime == null ? 43 : $sharpDocumentTime.hashCode());
        final Object $mrzDetectedTime = this.mrzDetectedTime;
        result = result * PRIME + ($mrzDetectedTime == null ? 43 : $mrzDetectedTime.hashCode());
        final Object $mrzValidTime = this.mrzValidTime;
        result = result * PRIME + ($mrzValidTime == null ? 43 : $mrzValidTime.hashCode());
        final Object $faceImageDetectedTime = this.faceImageDetectedTime;
        result = result * PRIME + ($faceImageDetectedTime == null ? 43 : $faceImageDetectedTime.hashCode());
        final Object $qrDetectedTime = this.qrDetectedTime;
        result = result * PRIME + ($qrDetectedTime == null ? 43 : $qrDetectedTime.hashCode());
        final Object $qrValidTime = this.qrValidTime;
        result = result * PRIME + ($qrValidTime == null ? 43 : $qrValidTime.hashCode());
        final Object $batterySavingOrLowPowerMode = this.batterySavingOrLowPowerMode;
        result = result * PRIME + ($batterySavingOrLowPowerMode == null ? 43 : $batterySavingOrLowPowerMode.hashCode());
        final Object $batteryLevel = this.batteryLevel;
        result = result * PRIME + ($batteryLevel == null ? 43 : $batteryLevel.hashCode());
        final Object $torchOn = this.torchOn;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so together with the 43 for
        // null the three torch states each add a different amount at this step.
        result = result * PRIME + ($torchOn == null ? 43 : $torchOn.hashCode());
        final Object $torchOnTime = this.torchOnTime;
        result = result * PRIME + ($torchOnTime == null ? 43 : $torchOnTime.hashCode());
        final Object $sharpnessScore1 = this.sharpnessScore1;
        result = result * PRIME + ($sharpnessScore1 == null ? 43 : $sharpnessScore1.hashCode());
        final Object $sharpnessScore2 = this.sharpnessScore2;
        result = result * PRIME + ($sharpnessScore2 == null ? 43 : $sharpnessScore2.hashCode());
        final Object $glareScore = this.glareScore;
        result = result * PRIME + ($glareScore == null ? 43 : $glareScore.hashCode());
        final Object $multipleFacesDetectedTime = this.multipleFacesDetectedTime;
        result = result * PRIME + ($multipleFacesDetectedTime == null ? 43 : $multipleFacesDetectedTime.hashCode());
        final Object $faceCount = this.faceCount;
        result = result * PRIME + ($faceCount == null ? 43 : $faceCount.hashCode());
        final Object $maxFaceCount = this.maxFaceCount;
        result = result * PRIME + ($maxFaceCount == null ? 43 : $maxFaceCount.hashCode());
        final Object $multipleQRCodesDetectedTime = this.multipleQRCodesDetectedTime;
        result = result * PRIME + ($multipleQRCodesDetectedTime == null ? 43 : $multipleQRCodesDetectedTime.hashCode());
        final Object $qrCodeCount = this.qrCodeCount;
        result = result * PRIME + ($qrCodeCount == null ? 43 : $qrCodeCount.hashCode());
        final Object $maxQRCodeCount = this.maxQRCodeCount;
        result = result * PRIME + ($maxQRCodeCount == null ? 43 : $maxQRCodeCount.hashCode());
        final Object $previewResolution = this.previewResolution;
        result = result * PRIME + ($previewResolution == null ? 43 : $previewResolution.hashCode());
        // Arrays.hashCode hashes the byte contents and gives 0 for a null array, unlike the 43
        // used for null boxed fields; hashing by content matches the content-based Arrays.equals
        // above.
        result = result * PRIME + java.util.Arrays.hashCode(this.vizTraceLog);
        return result;
    }

    /**
     * Fields have package access and start as null; no setter validates its value, so times,
     * counts and scores hold whatever the caller passes, null included.
     */
    Dimension previewResolution; // The size of the preview screen
    /**
     * The Long times are nullable, so an unset time stays null and is not confused with a recorded
     * 0.
     */
    Long documentDetectedTime; // The time that a document was first seen after the start of the capture
    Long glareDetectedTime; // The time that glare was detected
    Long fingerDetectedTime; // The time that a finger was first seen after the start of the capture
    Long sharpDocumentTime; // The time that a document was first seen without motion blur, after the start of the capture
    Long mrzDetectedTime; // The time that an MRZ was first seen after the start of the capture
    Long mrzValidTime; // The time that the MRZ was first checked to be valid after the start of the capture
    Long faceImageDetectedTime; // The time that a face image was first detected after the start of the capture
    Long qrDetectedTime;
    Long qrValidTime;  
    /**
     * The device state fields are boxed like the rest, so each stays null when the caller never
     * sets it.
     */
    Boolean batterySavingOrLowPowerMode;
    Float batteryLevel;
    Boolean torchOn; // True if torch was on, false if not
    Long torchOnTime;
    /**
     * Both sharpness scores and the glare score are Float, compared with Float.equals and hashed
     * with Float.hashCode, so values that differ only in their last bit make two traces unequal.
     */
    Float sharpnessScore1;
    Float sharpnessScore2;
    Float glareScore;
    Long multipleFacesDetectedTime; // The time that multiple faces were first detected after the start of the capture
    /**
     * faceCount and maxFaceCount are written through separate setters, so keeping maxFaceCount at
     * least as large as faceCount is left to the caller.
     */
    Integer faceCount; // The number of faces detected
    Integer maxFaceCount; // The maximum number of faces detected
    
    Long multipleQRCodesDetectedTime; // The time that multiple QR codes were first detected after the start of the capture
    /**
     * qrCodeCount and maxQRCodeCount follow the same pattern as the face counts, each written by
     * its own setter.
     */
    Integer qrCodeCount; // The number of QR codes detected
    Integer maxQRCodeCount; // The maximum number of QR codes detected

    /**
     * Each setter stores its argument as is, null included, with no check or conversion.
     */
    public void setBatteryLevel(Float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatterySavingOrLowPowerMode(Boolean batterySavingOrLowPowerMode) {
        this.batterySavingOrLowPowerMode = batterySavingOrLowPowerMode;
    }

    public void setDocumentDetectedTime(Long documentDetectedTime) {
        this.documentDetectedTime = documentDetectedTime;
    }

    public void setFaceCount(Integer faceCount) {
        this.faceCount = faceCount;
    }

    public void setFaceImageDetectedTime(Long faceImageDetectedTime) {
        this.faceImageDetectedTime = faceImageDetectedTime;
    }
    
    public void setFingerDetectedTime(Long fingerDetectedTime) {
        this.fingerDetectedTime = fingerDetectedTime;
    }

    public void setGlareDetectedTime(Long glareDetectedTime) {
        this.glareDetectedTime = glareDetectedTime;
    }

    public void setGlareScore(Float glareScore) {
        this.glareScore = glareScore;
    }

    public void setMaxFaceCount(Integer maxFaceCount) {
        this.maxFaceCount = maxFaceCount;
    }

    public void setMaxQRCodeCount(Integer maxQRCodeCount) {
        this.maxQRCodeCount = maxQRCodeCount;
    }

    public void setMrzDetectedTime(Long mrzDetectedTime) {
        this.mrzDetectedTime = mrzDetectedTime;
    }

    public void setMrzValidTime(Long mrzValidTime) {
        this.mrzValidTime = mrzValidTime;
    }

    public void setMultipleFacesDetectedTime(Long multipleFacesDetectedTime) {
        this.multipleFacesDetectedTime = multipleFacesDetectedTime;
    }

    public void setMultipleQRCodesDetectedTime(Long multipleQRCodesDetectedTime) {
        this.multipleQRCodesDetectedTime = multipleQRCodesDetectedTime;
    }

    public void setPreviewResolution(Dimension previewResolution) {
        this.previewResolution = previewResolution;
    }

    public void setQrCodeCount(Integer qrCodeCount) {
        this.qrCodeCount = qrCodeCount;
    }

    public void setQrDetectedTime(Long qrDetectedTime) {
        this.qrDetectedTime = qrDetectedTime;
    }

    public void setQrValidTime(Long qrValidTime) {
        this.qrValidTime = qrValidTime;
    }

    public void setSharpDocumentTime(Long sharpDocumentTime) {
        this.sharpDocumentTime = sharpDocumentTime;
    }

    public void setSharpnessScore1(Float sharpnessScore1) {
        this.sharpnessScore1 = sharpnessScore1;
    }

    public void setSharpnessScore2(Float sharpnessScore2) {
        this.sharpnessScore2 = sharpnessScore2;
    }

    public void setTorchOn(Boolean torchOn) {
        this.torchOn = torchOn;
    }

    public void setTorchOnTime(Long torchOnTime) {
        this.torchOnTime = torchOnTime;
    }

    /**
     * Stores the caller's array reference without copying, so later writes into that array by the
     * caller change this trace's equals, hashCode and toString results.
     */
    public void setVizTraceLog(byte[] vizTraceLog) {
        this.vizTraceLog = vizTraceLog;
    }
    /**
     * Prints every field, and Arrays.toString writes the whole byte log as a bracketed list of
     * signed decimal values, so the output grows with the log's length; a null log prints as null.
     */
    public String toString() {
        return "VIZCaptureTrace(previewResolution=" + this.previewResolution + ", documentDetectedTime=" + this.documentDetectedTime + ", glareDetectedTime=" + this.glareDetectedTime + ", fingerDetectedTime=" + this.fingerDetectedTime + ", sharpDocumentTime=" + this.sharpDocumentTime + ", mrzDetectedTime=" + this.mrzDetectedTime + ", mrzValidTime=" + this.mrzValidTime + ", faceImageDetectedTime=" + this.faceImageDetectedTime + ", qrDetectedTime=" + this.qrDetectedTime + ", qrValidTime=" + this.qrValidTime + ", batterySavingOrLowPowerMode=" + this.batterySavingOrLowPowerMode + ", batteryLevel=" + this.batteryLevel + ", torchOn=" + this.torchOn + ", torchOnTime=" + this.torchOnTime + ", sharpnessScore1=" + this.sharpnessScore1 + ", sharpnessScore2=" + this.sharpnessScore2 + ", glareScore=" + this.glareScore + ", multipleFacesDetectedTime=" + this.multipleFacesDetectedTime + ", faceCount=" + this.faceCount + ", maxFaceCount=" + this.maxFaceCount + ", multipleQRCodesDetectedTime=" + this.multipleQRCodesDetectedTime + ", qrCodeCount=" + this.qrCodeCount + ", maxQRCodeCount=" + this.maxQRCodeCount + ", vizTraceLog=" + java.util.Arrays.toString(this.vizTraceLog) + ")";
    }
    /**
     * Declared after the methods but still starts as null like the other fields; it is the only
     * array field, so it alone is compared, hashed and printed through java.util.Arrays.
     */
    byte[] vizTraceLog; // The trace of the VIZ capture and processing
}
