/*
 * Tracks one liveness step: a start timestamp, elapsed whole seconds and a frame counter. These
 * are reported as two SIMPLE metadata entries tagged with the Liveness step. Call
 * setLivenessStartTime before setLivenessTime; reset zeroes all three values.
 */
package com.wellenix.mjcs.metadata

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.metadata.JourneyMetadata

class LivenessMetadata : JourneyMetadata {

    private var livenessStartTime: Long = 0

    var livenessFrameCount: Int = 0

    var livenessEndTime: Long = 0

    override val metadata: List<Metadata>
        get() {
            val list = ArrayList<Metadata>()
            // The list is built anew on each read, so it shows the values current at that moment.
            list.add(getStepMetada("MJCS_METADATA_LIVENESS_TIME", livenessEndTime.toString()))
            list.add(getStepMetada("MJCS_METADATA_LIVENESS_FRAME_COUNT", livenessFrameCount.toString()))

            return list
        }

    override var step: Action = Action.Liveness

    fun setLivenessTime() {
        // Integer division truncates to whole seconds, so 2999 ms elapsed gives 2.
        this.livenessEndTime = (System.currentTimeMillis() - livenessStartTime) / 1000
    }

    fun setLivenessStartTime() {
        this.livenessStartTime = System.currentTimeMillis()
    }

    fun incrementLivenessFrameCount() {
        livenessFrameCount += 1
    }

    fun reset() {
        livenessFrameCount = 0
        livenessEndTime = 0
        livenessStartTime = 0
    }

    private fun getStepMetada(name: String, value: String): Metadata {
        return Metadata(name, value, step, Metadata.Type.SIMPLE)
    }
}
