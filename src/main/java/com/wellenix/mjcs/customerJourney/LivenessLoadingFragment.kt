/*
 * Shows the liveness upload screen as a loading state or as one of two error states, driven by the
 * private errorState field. onError records which kind of error arrived and redraws the title,
 * subtitle, progress bar and button for it. A later button tap runs setState, which reads that
 * field to pick the next step. setState also runs once in onActivityCreated, after the view
 * exists, so a new fragment with errorState NONE starts in the loading look. Every view lookup
 * goes through requireView, so these methods need the fragment's view to be created.
 */
package com.wellenix.mjcs.customerJourney

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.google.android.material.button.MaterialButton
import com.wellenix.mjcs.R
import com.wellenix.mjcs.util.AnnouncementManager

class LivenessLoadingFragment : CustomerJourneyLoadingFragment() {

    override var TAG = "LivenessLoadingFragment"

    /**
     * Starts as NONE; onError writes it and setState reads it to decide what the button does.
     */
    private var errorState = ErrorType.NONE

    /**
     * Lazy and nullable: it is resolved on the first announcement, and is null if the fragment has
     * no context then or the service is not an AccessibilityManager; that null is passed to
     * AnnouncementManager as is.
     */
    private val accessibilityManager by lazy {
        context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_liveness_upload, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setState()
        // The loading look sets this button to GONE, so a tap can only come after an error state
        // has made it visible again.
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.setOnClickListener {
                handleState()
            }

    }

    /**
     * Any error that is neither a PassiveLivenessError nor an Int is ignored, and errorState and
     * the screen stay as they were. For example, FACE_NOT_FOUND sets LIVENESS_ERROR, so the next
     * tap calls finish, while any Int sets LOADING_ERROR, so the next tap calls retry. The Int's
     * value itself is not read.
     */
    override fun <E> onError(error: E) {
        if (error is PassiveLivenessError) {
            errorState = ErrorType.LIVENESS_ERROR
            showPassiveLivenessError(error)
        } else if (error is Int) {
            errorState = ErrorType.LOADING_ERROR
            showErrorState()
        }
    }

    private fun setState() {
        when (errorState) {
            ErrorType.LIVENESS_ERROR -> finish()
            ErrorType.LOADING_ERROR -> {
                // The loading look is drawn before retry is called, so the progress bar is already
                // showing while the retry runs.
                showLoadingState()
                retry()
            }
            ErrorType.NONE -> showLoadingState()
        }
    }

    /**
     * setState alone answers the tap, so a loading error retries once and a liveness error
     * finishes once.
     */
    private fun handleState() {
        setState()
    }

    private fun showPassiveLivenessError(error: PassiveLivenessError) {
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.setText(R.string.MJCS_liveness_upload_loading_button_retry_text)

        // Because the when is used as an expression, it must be exhaustive over
        // PassiveLivenessError, so a new error value will not compile until it is mapped here.
        val textId = when (error) {
            PassiveLivenessError.FACE_TOO_CLOSE -> R.string.MJCS_passive_liveness_upload_error_face_too_close_message
            PassiveLivenessError.FACE_CLOSE_TO_BORDER -> R.string.MJCS_passive_liveness_upload_error_face_close_border_message
            PassiveLivenessError.FACE_NOT_FOUND -> R.string.MJCS_passive_liveness_upload_error_face_not_found_message
            PassiveLivenessError.FACE_TOO_SMALL -> R.string.MJCS_passive_liveness_upload_error_face_too_small_message
            PassiveLivenessError.FACE_ANGLE_TOO_LARGE -> R.string.MJCS_passive_liveness_upload_error_face_angle_too_large_message
            PassiveLivenessError.TOO_MANY_FACES -> R.string.MJCS_passive_liveness_upload_error_too_many_faces_message
            PassiveLivenessError.FACE_CROPPED -> R.string.MJCS_passive_liveness_upload_error_face_cropped_message
            PassiveLivenessError.FACE_IS_OCCLUDED -> R.string.MJCS_passive_liveness_upload_error_occluded_face_message
            PassiveLivenessError.UNKNOWN -> R.string.MJCS_passive_liveness_upload_error_unknown_message
            PassiveLivenessError.INTERNAL -> R.string.MJCS_passive_liveness_upload_error_internal_message
        }

        val titleString = getString(R.string.MJCS_passive_liveness_upload_error_title)
        val errorString = getString(textId)

        requireView().findViewById<TextView>(R.id.textViewLivenessUploadTitle)?.text = titleString
        requireView().findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)?.text = errorString

        // Title and message are read out as one announcement joined by a comma, so screen-reader
        // users hear the same text the two views show.
        AnnouncementManager.announce(accessibilityManager, "$titleString, $errorString")

        // The button text was already set to the retry string above; here the spinner goes and the
        // button appears so the user can act on the error.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar)?.hide()
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.visibility = View.VISIBLE
    }

    /**
     * This is the inverse of the error views. GONE removes the button from the layout, so it takes
     * no space and cannot be tapped while loading.
     */
    private fun showLoadingState() {
        requireView().findViewById<TextView>(R.id.textViewLivenessUploadTitle).text =
            getString(R.string.MJCS_liveness_upload_loading_title)
        requireView().findViewById<TextView>(R.id.textViewLivenessUploadSubTitle).text =
            getString(R.string.MJCS_liveness_upload_loading_subtitle)
        requireView().findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar).show()
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            .visibility = View.GONE
    }

    /**
     * Same layout changes as the liveness error, but with fixed texts and no accessibility
     * announcement.
     */
    private fun showErrorState() {
        requireView().findViewById<TextView>(R.id.textViewLivenessUploadTitle)
            ?.text = getString(R.string.MJCS_liveness_upload_error_title)
        requireView().findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
            ?.text = getString(R.string.MJCS_liveness_upload_error_subtitle)
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.setText(R.string.MJCS_liveness_upload_loading_button_retry_text)
        requireView().findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar)?.hide()
        requireView().findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.visibility = View.VISIBLE
    }

    /**
     * Tells setState which action the button tap should take.
     */
    private enum class ErrorType {
        LOADING_ERROR,
        LIVENESS_ERROR,
        NONE
    }
}
