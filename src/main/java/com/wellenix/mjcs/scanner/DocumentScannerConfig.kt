/*
 * Holds the document scanner's settings and carries them between Android components as a
 * Parcelable. The settings are a nested QualityCheckConfig, two Long timing values that default to
 * 15000, and three Boolean switches. Callers can set them through the constructor, through the
 * mutable properties, or by chaining calls on Builder and then calling build. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, because a Parcel stores only
 * raw values and no field names.
 */
package com.wellenix.mjcs.scanner

import android.os.Parcel
import android.os.Parcelable

import com.wellenix.mjcs.customerJourney.QualityCheckConfig

class DocumentScannerConfig(
    var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
    var manualCaptureAppearTime: Long = 15000L,
    var manualCaptureToggleAppearTime: Long = 15000L,
    var manualCaptureDisabled: Boolean = false,
    var manualCaptureToggleEnabled: Boolean = true,
    var enableScreenshots: Boolean = false
) : Parcelable {
    /**
     * Uses the same defaults as the outer constructor, so an empty Builder().build() gives the
     * same result as DocumentScannerConfig(). Each setter returns this builder through apply,
     * which lets the calls be chained.
     */
    data class Builder(
        private var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
        private var manualCaptureAppearTime: Long = 15000L,
        private var manualCaptureToggleAppearTime: Long = 15000L,
        private var manualCaptureDisabled: Boolean = false,
        private var manualCaptureToggleEnabled: Boolean = true,
        private var enableScreenshots: Boolean = false
    ) {

        fun setQualityCheckConfig(config: QualityCheckConfig) = apply { qualityCheckConfig = config }
        fun setManualCaptureAppearTime(appearTime: Long) = apply { manualCaptureAppearTime = appearTime }
        fun setManualCaptureToggleAppearTime(appearTime: Long) = apply { manualCaptureToggleAppearTime = appearTime }
        fun setManualCaptureDisabled(disabled: Boolean) = apply { manualCaptureDisabled = disabled }
        fun setManualCaptureToggle(enabled: Boolean) = apply { manualCaptureToggleEnabled = enabled }
        fun setEnableScreenshots(enable: Boolean) = apply { enableScreenshots = enable }

        /**
         * Arguments are passed by position, so they must stay in the outer constructor's parameter
         * order. Swapping the two Longs or any two Booleans would still compile and silently mix
         * up the values.
         */
        fun build(): DocumentScannerConfig {
            return DocumentScannerConfig(
                qualityCheckConfig,
                manualCaptureAppearTime,
                manualCaptureToggleAppearTime,
                manualCaptureDisabled,
                manualCaptureToggleEnabled,
                enableScreenshots
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The nested config is written first, then two longs, then three ints. createFromParcel
        // reads in exactly this order.
        qualityCheckConfig.writeToParcel(out, flags)
        out.writeLong(manualCaptureAppearTime)
        out.writeLong(manualCaptureToggleAppearTime)
        // Booleans are stored as ints, 1 for true and 0 for false.
        out.writeInt(if (manualCaptureDisabled) 1 else 0)
        out.writeInt(if (manualCaptureToggleEnabled) 1 else 0)
        out.writeInt(if (enableScreenshots) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<DocumentScannerConfig> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            DocumentScannerConfig(
                QualityCheckConfig.CREATOR.createFromParcel(this),
                readLong(),
                readLong(),
                readInt() != 0,
                readInt() != 0,
                readInt() != 0
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<DocumentScannerConfig?>(size)
    }
}
