/*
 * Holds the settings for one scanner screen (camera facing, template name, button visibility,
 * timings, image limits and quality-check options) as mutable properties that can be passed
 * between Android components as a Parcelable. The Factory object builds preset variants: each one
 * starts from getDefaultScanner, overrides a few fields and sets a matching Type. writeToParcel
 * and the Parcel constructor must stay in step, because the parcel is read back purely by
 * position. Fields that a preset does not touch keep their declared defaults.
 */
package com.wellenix.mjcs.util

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.customerJourney.QualityCheckConfig

/**
 * Parcelable object, used to set `ScannerType` parameters.
 */
@Internal
class ScannerType : Parcelable {
    var rotation = 0
    var maxEdgeLength = 0
    var isFrameProcessing = false
    var photoSize = 0
    var popupMessage = 0
    var popupMessageString: String = ""
    var title = 0
    var subTitle = 0
    var template: String = "id_template"
    var isCaptureButtonVisible = false
    var isCancelButtonVisible = false
    var isInfoButtonVisible = false
    var isSwitchButtonVisible = false
    var cameraFacing = 0
    var popupDuration: Long = 0
    var templateDuration: Long = 0
    var captureButtonShowDelay: Long = 0
    var manualCaptureToggleAppearDelay: Long = 0
    var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig()
    /**
     * Defaults to CUSTOM; every Factory method replaces it with its own constant.
     */
    var type = Type.CUSTOM

    /**
     * Leaves every property at its declared default; the Parcel constructor chains through it
     * before overwriting the parcelled fields.
     */
    constructor()

    /**
     * Initializes `Parcelable` object.
     *
     * @param [parcel] `ParcelableObject` to initialize `ScannerType`with values from that object.
     */
    constructor(parcel: Parcel) : this() {
        // The read order must match writeToParcel field for field; popupMessageString and
        // isSwitchButtonVisible are not parcelled and reset to their defaults.
        rotation = parcel.readInt()
        maxEdgeLength = parcel.readInt()
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        isFrameProcessing = parcel.readByte() != 0.toByte()
        photoSize = parcel.readInt()
        popupMessage = parcel.readInt()
        // A null string falls back to an empty template name, not to the declared default
        // id_template.
        template = parcel.readString() ?: ""
        isCaptureButtonVisible = parcel.readByte() != 0.toByte()
        isCancelButtonVisible = parcel.readByte() != 0.toByte()
        isInfoButtonVisible = parcel.readByte() != 0.toByte()
        cameraFacing = parcel.readInt()
        popupDuration = parcel.readLong()
        templateDuration = parcel.readLong()
        captureButtonShowDelay = parcel.readLong()
        manualCaptureToggleAppearDelay = parcel.readLong()
        // The class loader of QualityCheckConfig is passed so the nested Parcelable's class can be
        // resolved; if null is read, a fresh QualityCheckConfig with its own defaults is used.
        qualityCheckConfig = parcel.readParcelable(
            QualityCheckConfig::class.java.classLoader,
        ) ?: QualityCheckConfig()
        // The enum is stored by name, so "SELFIE" maps back to Type.SELFIE; a null string gives
        // CUSTOM, and a name that is not a Type constant makes valueOf throw
        // IllegalArgumentException.
        type = Type.valueOf(parcel.readString() ?: Type.CUSTOM.toString())
        title = parcel.readInt()
        subTitle = parcel.readInt()
    }

    /**
     * Same effect as assigning isCaptureButtonVisible directly; the Factory presets go through
     * these setters for all three button flags.
     */
    fun setCaptureButtonVisibility(mCaptureButtonVisibility: Boolean) {
        isCaptureButtonVisible = mCaptureButtonVisibility
    }

    fun setCancelButtonVisibility(cancelButtonVisibility: Boolean) {
        isCancelButtonVisible = cancelButtonVisibility
    }

    fun setInfoButtonVisibility(infoButtonVisibility: Boolean) {
        isInfoButtonVisible = infoButtonVisibility
    }

    /**
     * Creates Parcelable object with `ScannerType` parameters.
     *
     * @param [parcel] Parcel, that contains `ScannerType` object.
     */
    @SuppressLint("WrongConstant")
    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
        parcel.writeInt(rotation)
        parcel.writeInt(maxEdgeLength)
        parcel.writeByte(if (isFrameProcessing) 1.toByte() else 0)
        parcel.writeInt(photoSize)
        parcel.writeInt(popupMessage)
        parcel.writeString(template)
        parcel.writeByte(if (isCaptureButtonVisible) 1.toByte() else 0)
        parcel.writeByte(if (isCancelButtonVisible) 1.toByte() else 0)
        parcel.writeByte(if (isInfoButtonVisible) 1.toByte() else 0)
        parcel.writeInt(cameraFacing)
        parcel.writeLong(popupDuration)
        parcel.writeLong(templateDuration)
        parcel.writeLong(captureButtonShowDelay)
        parcel.writeLong(manualCaptureToggleAppearDelay)
        // Writes the nested quality-check settings in place, so the readParcelable call at the
        // same position in the Parcel constructor restores them.
        parcel.writeParcelable(qualityCheckConfig, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        // Type does not override toString, so this writes the constant's name, which Type.valueOf
        // in the Parcel constructor accepts.
        parcel.writeString(type.toString())
        parcel.writeInt(title)
        parcel.writeInt(subTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Also reports popupMessageString and isSwitchButtonVisible, which are not parcelled, and
     * shows qualityCheckConfig only through four of its flags under their own labels; title,
     * subTitle and manualCaptureToggleAppearDelay are not included.
     */
    override fun toString(): String {
        return "ScannerType(" +
            "rotation=$rotation, " +
            "maxEdgeLength=$maxEdgeLength, " +
            "isFrameProcessing=$isFrameProcessing, " +
            "photoSize=$photoSize, " +
            "popupMessage=$popupMessage, " +
            "popupMessageString='$popupMessageString', " +
            "template='$template', " +
            "isCaptureButtonVisible=$isCaptureButtonVisible, " +
            "isCancelButtonVisible=$isCancelButtonVisible, " +
            "isInfoButtonVisible=$isInfoButtonVisible, " +
            "isSwitchButtonVisible=$isSwitchButtonVisible, " +
            "cameraFacing=$cameraFacing, " +
            "popupDuration=$popupDuration, " +
            "templateDuration=$templateDuration, " +
            "captureButtonShowDelay=$captureButtonShowDelay, " +
            "isEnabledAlertShow=${qualityCheckConfig.enableAlert}, " +
            "isEnabledAlertBlur=${qualityCheckConfig.enableBlur}, " +
            "isEnabledGlare=${qualityCheckConfig.enableGlare}, " +
            "isEnabledDistance=${qualityCheckConfig.enableDistance}, " +
            "type=$type" +
            ")"
    }

    object Factory {

        /**
         * Base preset the others build on: back-facing camera, id_template, all three buttons
         * hidden, frame processing on with maxEdgeLength 2000, and both popup and template
         * durations set to -1.
         */
        fun getDefaultScanner(
            @StringRes message: Int,
        ): ScannerType {
            val scannerType = ScannerType()
            scannerType.popupMessage = message
            scannerType.template = "id_template"
            scannerType.setCaptureButtonVisibility(false)
            scannerType.setCancelButtonVisibility(false)
            scannerType.setInfoButtonVisibility(false)
            // back camera
            scannerType.cameraFacing = 0
            scannerType.popupDuration = -1
            scannerType.templateDuration = -1
            scannerType.rotation = 0
            scannerType.isFrameProcessing = true
            scannerType.maxEdgeLength = 2000
            scannerType.photoSize = 1
            scannerType.type = Type.DEFAULT
            return scannerType
        }

        /**
         * Identical to getBackScanner apart from the Type: the capture button is shown after
         * CAMERA_CAPTURE_BUTTON_SHOW_DELAY, which is 15000.
         */
        fun getFrontScanner(
            @StringRes message: Int,
        ): ScannerType {
            val scannerType = getDefaultScanner(message)
            scannerType.setCaptureButtonVisibility(true)
            scannerType.captureButtonShowDelay = CAMERA_CAPTURE_BUTTON_SHOW_DELAY
            scannerType.type = Type.FRONT
            return scannerType
        }

        fun getBackScanner(
            @StringRes message: Int,
        ): ScannerType {
            val scannerType = getDefaultScanner(message)
            scannerType.setCaptureButtonVisibility(true)
            scannerType.captureButtonShowDelay = CAMERA_CAPTURE_BUTTON_SHOW_DELAY
            scannerType.type = Type.BACK
            return scannerType
        }

        /**
         * Keeps captureButtonShowDelay at its default 0, because getDefaultScanner never sets it,
         * while switching to a4_template, a maxEdgeLength of 5000, no frame processing and
         * photoSize 0.
         */
        fun getProofOfAddressScanner(
            @StringRes message: Int,
        ): ScannerType {
            val scannerType = getDefaultScanner(message)

            scannerType.template = "a4_template"
            scannerType.setCaptureButtonVisibility(true)
            scannerType.maxEdgeLength = 5000
            scannerType.isFrameProcessing = false
            scannerType.photoSize = 0
            scannerType.type = Type.PROOF_OF_ADDRESS

            return scannerType
        }

        /**
         * Switches to the front camera and face_template, turns frame processing off, and shows
         * the capture button with no delay.
         */
        fun getSelfieScanner(
            @StringRes message: Int,
        ): ScannerType {
            val scannerType = getDefaultScanner(message)
            // front camera
            scannerType.cameraFacing = 1
            scannerType.template = "face_template"
            scannerType.setCaptureButtonVisibility(true)
            scannerType.captureButtonShowDelay = 0L
            scannerType.isFrameProcessing = false
            scannerType.photoSize = 1
            scannerType.type = Type.SELFIE

            return scannerType
        }

        /**
         * Passes 0 as the popup message and sets title and subTitle instead; apart from those
         * fields and the Type, it is configured the same way as getSelfieScanner.
         */
        fun getPassiveLiveness(
            @StringRes title: Int,
            @StringRes subTitle: Int,
        ): ScannerType {
            val scannerType = getDefaultScanner(0)
            scannerType.title = title
            scannerType.subTitle = subTitle
            // front camera
            scannerType.cameraFacing = 1
            scannerType.template = "face_template"
            scannerType.setCaptureButtonVisibility(true)
            scannerType.captureButtonShowDelay = 0L
            scannerType.isFrameProcessing = false
            scannerType.photoSize = 1
            scannerType.type = Type.PASSIVE_LIVENESS

            return scannerType
        }
    }

    /**
     * Constants travel through the parcel by name, so a parcel holding a renamed or removed
     * constant makes valueOf in the Parcel constructor throw.
     */
    enum class Type {
        FRONT, BACK, PROOF_OF_ADDRESS, SELFIE, DEFAULT, PASSIVE_LIVENESS, CUSTOM
    }

    companion object {
        private const val CAMERA_CAPTURE_BUTTON_SHOW_DELAY = 15000L

        @JvmField val CREATOR: Parcelable.Creator<ScannerType?> =
            object : Parcelable.Creator<ScannerType?> {
                override fun createFromParcel(source: Parcel): ScannerType = ScannerType(source)

                override fun newArray(size: Int): Array<ScannerType?> = arrayOfNulls(size)
            }
    }
}
