/*
 * Collects capture-step diagnostics: smart-capture and processing durations, counts of rejected
 * frames, camera settings, focus area and memory use since the last reset. Callers bump counters
 * and start or stop timers while frames are analysed, then read metadata, which turns the values
 * into SIMPLE entries tagged with the current step. reset should run at the start of a step
 * because it also samples the memory and battery baselines.
 */
package com.wellenix.mjcs.metadata

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.metadata.JourneyMetadata

import io.fotoapparat.hardware.metering.RectF
import io.fotoapparat.parameter.camera.CameraParameters

import kotlin.math.abs

class MjcsMetadata(private val context: Context) : JourneyMetadata {

    enum class CaptureType {
        SMART_CAPTURE, MANUAL_CAPTURE
    }

    private var smartCaptureStartTime: Long = 0
    private var smartCaptureEndTime: Float = 0f
    /**
     * This latch makes repeated setSmartCaptureStartTime calls keep the first timestamp; only
     * reset clears it.
     */
    private var smartCaptureSet = false
    private var startingBatteryLevel: Float = 0f
    private var startingMemory: Long = 0
    private var isManualCaptureToggleEnabled: Boolean = false
    /**
     * This latch for the processing timer is cleared by setIdesProcessingTime,
     * resetIdesProcessingTime and reset, so each processing run can restart the clock.
     */
    private var idesProcessingSet = false
    private var idesProcessingStartTime: Long = 0
    private var idesProcessingEndTime: Float = 0f
    var focusArea: RectF? = null
    private var blurryFrameCount = 0
    private var glareFrameCount = 0
    private var lowResFrameCount = 0
    private var documentBoundaryFrameCount = 0
    private var smartCaptureFrameCount = 0
    var cameraParameters: CameraParameters? = null
    /**
     * Each entry is tagged with whatever step holds when metadata is read.
     */
    override var step: Action = Action.FrontSide
    var captureType = CaptureType.SMART_CAPTURE

    override val metadata: List<Metadata>
        get() {
            val list = ArrayList<Metadata>()
            // For the Liveness step the list stays empty. Otherwise timings and counters equal to
            // zero are left out, while the toggle, memory, capture method and any camera or focus
            // data are added.
            if (step != Action.Liveness) {
                if (smartCaptureEndTime != 0f) {
                    // The value is seconds with three decimals, so 1.5f becomes "1.500"; the
                    // default locale decides the decimal separator.
                    val smartCaptureTime = String.format("%.3f", smartCaptureEndTime)
                    list.add(getStepMetada("MJCS_METADATA_SMART_CAPTURE_TIME", smartCaptureTime))
                }
                if (idesProcessingEndTime != 0f) {
                    val idesProcessingTime = String.format("%.3f", idesProcessingEndTime)
                    list.add(getStepMetada("MJCS_METADATA_IDES_PROCESS_TIME", idesProcessingTime))
                }
                if (blurryFrameCount != 0) {
                    list.add(getStepMetada("MJCS_METADATA_BLURRY_FRAME_COUNT", blurryFrameCount.toString()))
                }
                if (glareFrameCount != 0) {
                    list.add(getStepMetada("MJCS_METADATA_GLARY_FRAME_COUNT", glareFrameCount.toString()))
                }
                if (lowResFrameCount != 0) {
                    list.add(getStepMetada("MJCS_METADATA_LOW_RES_FRAME_COUNT", lowResFrameCount.toString()))
                }
                if (smartCaptureFrameCount != 0) {
                    list.add(getStepMetada("MJCS_METADATA_SMART_CAPTURE_FRAME_COUNT", smartCaptureFrameCount.toString()))
                }
                list.add(getStepMetada("MJCS_METADATA_CONFIG_MANUAL_CAPTURE_TOGGLE_ENABLED", if (isManualCaptureToggleEnabled) "1" else "0"))
                // Memory is sampled during the read, so the value can differ between reads.
                list.add(getStepMetada("MJCS_METADATA_JOURNEY_MEMORY_USAGE", getCurrentMemoryUsage().toString()))
                list.add(getStepMetada("MJCS_METADATA_CAPTURE_METHOD", captureType.toString()))
                cameraParameters?.run {
                    list.add(getStepMetada("MJCS_METADATA_VIDEO_FRAME_RESOLUTION", previewResolution.toString()))
                    list.add(getStepMetada("MJCS_METADATA_CAMERA_ISO", sensorSensitivity.toString()))
                    // This entry is always the constant "true"; no camera parameter is read for
                    // it.
                    list.add(getStepMetada("MJCS_METADATA_CAMERA_AUTO_EXPOSURE", "true"))
                    list.add(getStepMetada("MJCS_METADATA_CAMERA_MAX_RESOLUTION", pictureResolution.toString()))

                }
                focusArea?.run {
                    list.add(getStepMetada("MJCS_METADATA_CAMERA_FOCUS_AREA",
                            "top:$top left:$left bottom:$bottom right:$right"))
                }
            }

            return list
        }

    fun setSmartCaptureTime() {
        // Elapsed time is stored as fractional seconds, so 1234 ms gives 1.234. This call is not
        // latched, so a later call overwrites the value from the same start.
        this.smartCaptureEndTime = (System.currentTimeMillis() - smartCaptureStartTime) / 1000f
    }

    fun setIdesProcessingTime() {
        this.idesProcessingEndTime = (System.currentTimeMillis() - idesProcessingStartTime) / 1000f
        // Clearing the latch lets the next setIdesProcessingStartTime take a fresh timestamp.
        this.idesProcessingSet = false
    }

    fun setSmartCaptureStartTime() {
        if (!smartCaptureSet) {
            this.smartCaptureStartTime = System.currentTimeMillis()
            this.smartCaptureSet = true
        }
    }

    fun setIdesProcessingStartTime() {
        if (!idesProcessingSet) {
            this.idesProcessingStartTime = System.currentTimeMillis()
            this.idesProcessingSet = true
        }
    }

    fun resetIdesProcessingTime() {
        this.idesProcessingSet = false
    }

    fun setManualCaptureToggleEnabled(enabled: Boolean) {
        this.isManualCaptureToggleEnabled = enabled
    }

    fun incrementBlurryFrame() {
        blurryFrameCount += 1
    }

    fun incrementGlareFrame() {
        glareFrameCount += 1
    }

    fun incrementLowResFrame() {
        lowResFrameCount += 1
    }

    fun incrementDocumentBoundary() {
        documentBoundaryFrameCount += 1
    }

    fun incrementSmartCaptureFrameCount() {
        smartCaptureFrameCount += 1
    }

    fun reset() {
        startingMemory = 0
        startingBatteryLevel = 0f
        blurryFrameCount = 0
        glareFrameCount = 0
        lowResFrameCount = 0
        documentBoundaryFrameCount = 0
        smartCaptureFrameCount = 0
        smartCaptureEndTime = 0f
        smartCaptureStartTime = 0
        smartCaptureSet = false
        idesProcessingSet = false
        idesProcessingEndTime = 0f
        idesProcessingStartTime = 0
        // The baselines are sampled after the counters are zeroed, and getCurrentMemoryUsage
        // measures against this value.
        startingMemory = this.getCurrentMemory()
        startingBatteryLevel = this.getBatteryLevel()
    }

    private fun getCurrentMemoryUsage(): Long {
        // Because of abs, a drop is also reported as positive: a baseline of 120 and a current 95
        // gives 25.
        return abs(getCurrentMemory() - startingMemory)
    }

    @Suppress("unused")
    private fun getBatteryUsage(): Float {
        return abs(startingBatteryLevel - getBatteryLevel())
    }

    private fun getStepMetada(name: String, value: String): Metadata {
        return Metadata(name, value, step, Metadata.Type.SIMPLE)
    }

    private fun getBatteryLevel(): Float {
        // A null receiver returns the sticky battery broadcast without registering anything; if
        // there is no broadcast, the result is 0.
        val intent = context.registerReceiver(null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return 0f
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
        // The result is a percentage, so level 45 of scale 50 gives 90.0. A scale of 0 makes the
        // float division yield infinity or NaN.
        return level.toFloat() / scale * 100f
    }


    private fun getCurrentMemory(): Long {
        val runtime = Runtime.getRuntime()
        return bytesToMegaBytes(runtime.maxMemory() - runtime.freeMemory())
    }

    private fun bytesToMegaBytes(bytes: Long): Long {
        // Conversion is to decimal megabytes with truncation, so 2,500,000 bytes gives 2.
        return bytes / 1000 / 1000
    }
}
