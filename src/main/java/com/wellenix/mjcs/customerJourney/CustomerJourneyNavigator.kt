/*
 * Defines hooks the journey asks for optional fragments at three points: before an action runs,
 * before a cancel, and when an upload starts. The default before-action hook returns a
 * TripleScanFragment only for second or third attempts at a front or back side scan that carry an
 * image quality check. There is no default cancel fragment. Both liveness actions get a
 * LivenessLoadingFragment on upload.
 */
package com.wellenix.mjcs.customerJourney

import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.Action.BackSide
import com.renvovo.idscan.bento.enterprice.journey.Action.FrontSide
import com.renvovo.idscan.bento.enterprice.journey.Action.Liveness
import com.renvovo.idscan.bento.enterprice.journey.Action.PassiveLiveness
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT
import java.io.Serializable

interface CustomerJourneyNavigator : Serializable {

    fun actionBefore(action: Action, responseUpload: ResponseUpload?): CustomerJourneyFragment? {
        return if (action.isActionTripleScan()) {
            // Returns null when there is no upload response or it has no imageQualityCheck, even
            // on a retry attempt.
            responseUpload?.imageQualityCheck?.let {
                TripleScanFragment(it, action.attempt, responseUpload.tripleScanReason)
            }
        } else {
            null
        }
    }

    fun actionBeforeCancel(): CustomerJourneyCancelFragment? {
        return null
    }

    fun onUploadStarted(action: Action): CustomerJourneyLoadingFragment? {
        return when (action) {
            PassiveLiveness,
            Liveness -> {
                LivenessLoadingFragment()
            }

            else -> {
                null
            }
        }
    }

    /**
     * A first attempt never qualifies. For example, FrontSide on its second attempt yields true,
     * while PassiveLiveness on any attempt yields false.
     */
    private fun Action.isActionTripleScan(): Boolean {
        return (this == FrontSide || this == BackSide) &&
            (REQUIRED_ACTION_SECOND_ATTEMPT == attempt || REQUIRED_ACTION_THIRD_ATTEMPT == attempt)
    }
}
