/*
 * Robolectric test of the liveness loading screen's result. LivenessLoadingFragment is hosted in a
 * bare activity, and the retry flag of each fragment result is recorded. An error with a numeric
 * code offers a retry that puts the screen back into loading, while a passive-liveness error such
 * as a face too close shows its own message, and a tap ends the screen with retry false.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.wellenix.mjcs.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessLoadingFragmentTest {

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java)
    private val activity = controller.get()
    private val answers = mutableListOf<Boolean>()
    private val fragment = LivenessLoadingFragment()

    private fun show() {
        // The theme is set before setup creates the activity, so the fragment inflates under it.
        // The result listener is registered before the fragment is added, so no answer is missed.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        controller.setup()
        activity.supportFragmentManager.setFragmentResultListener(CustomerJourneyLoadingFragment.KEY_CUSTOMER_JOURNEY_LOADING_REQUEST, activity) { _, result ->
            answers += result.getBoolean(CustomerJourneyLoadingFragment.KEY_CUSTOMER_JOURNEY_LOADING_RETRY)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aFailedUploadOffersARetryAndARefusedSelfieEndsTheLoadingScreen() {
        show()
        assertEquals(activity.getString(R.string.MJCS_liveness_upload_loading_title), text(R.id.textViewLivenessUploadTitle))
        // While loading, the action button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.livenessUploadButton).visibility)

        fragment.onError(500)
        assertEquals(activity.getString(R.string.MJCS_liveness_upload_error_title), text(R.id.textViewLivenessUploadTitle))
        activity.findViewById<View>(R.id.livenessUploadButton).performClick()
        // Idling the main looper delivers the posted fragment result before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // One tap, one answer: a retry is asked for once.
        assertEquals(listOf(true), answers)
        assertEquals(activity.getString(R.string.MJCS_liveness_upload_loading_title), text(R.id.textViewLivenessUploadTitle))

        // The second answer must be false: a refused selfie ends the screen instead of retrying.
        fragment.onError(PassiveLivenessError.FACE_TOO_CLOSE)
        assertEquals(activity.getString(R.string.MJCS_passive_liveness_upload_error_face_too_close_message), text(R.id.textViewLivenessUploadSubTitle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.livenessUploadButton).visibility)
        activity.findViewById<View>(R.id.livenessUploadButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), answers)
    }
}
