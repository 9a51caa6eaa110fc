/*
 * Explains why a side must be scanned again and returns to the camera. The title marks the third
 * attempt as the last. The lines list the server's failed checks in a fixed order, or show the
 * reason when none failed. The retry button calls proceed, which lets the journey go on.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck.ImageQualityCheckStatus
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.wellenix.mjcs.R

/**
 * Shown when the server asks for a side again: says which attempt this is and which of the server's
 * image checks failed, and goes back to the camera when the user is ready.
 */
class TripleScanFragment(
    private val imageQualityCheck: ImageQualityCheck,
    private val attempt: RequiredActionAttempted,
    private val reason: HighLevelResultEnum?
) : CustomerJourneyFragment() {

    override val TAG = "TripleScanFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_triple_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tripleScanTitle).setText(
            if (attempt == RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT) R.string.MJCS_triple_scan_last_attempt_title
            else R.string.MJCS_triple_scan_title
        )
        // Only checks whose status is FAILED are kept, each turned into its message. For example,
        // failed blur and glare checks give two lines, blur first.
        val failed = listOf(
            imageQualityCheck.fullDocumentInViewCheck to R.string.MJCS_quality_error_not_in_frame_description,
            imageQualityCheck.blurCheck to R.string.MJCS_quality_error_blur_description,
            imageQualityCheck.glareCheck to R.string.MJCS_quality_error_glare_description,
            imageQualityCheck.lowResolutionCheck to R.string.MJCS_quality_error_low_res_description
        ).filter { it.first == ImageQualityCheckStatus.FAILED }.map { getString(it.second) }
        view.findViewById<TextView>(R.id.tripleScanReasons).text =
            failed.ifEmpty { listOf(getString(R.string.MJCS_triple_scan_reason, reason?.value ?: "")) }.joinToString("\n")
        view.findViewById<View>(R.id.tripleScanRetryButton).setOnClickListener { proceed() }
    }
}
