package com.wellenix.mjcs.liveness

import androidx.fragment.app.Fragment
import com.renvovo.idscan.bento.enterprice.RequestLiveness

/**
 * The active liveness screen of the journey. Its face-action engine is issue 13's part; the journey
 * hands it the listener below and uploads what it reports.
 */
class OnlineLivenessFragment : Fragment() {

    var livenessListener: OnResultLivenessListener? = null

    interface OnResultLivenessListener {
        fun onLivenessResult(request: RequestLiveness)
        fun onLivenessError(code: Int, message: String)
    }
}
