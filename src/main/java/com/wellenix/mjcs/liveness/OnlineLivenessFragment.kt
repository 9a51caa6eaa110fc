package com.wellenix.mjcs.liveness

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.wellenix.idfb.liveness.LivenessSession
import com.wellenix.idfb.liveness.ModelsExtractor
import com.wellenix.idfb.liveness.engine.FaceEngine
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.CustomerJourneyConfig
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.preview.Frame
import io.fotoapparat.selector.front
import io.fotoapparat.view.CameraView
import java.io.File

/**
 * The journey's active liveness step: the front camera's frames go through a [LivenessSession] that
 * asks for the face actions [configuration] sets; the instruction on screen follows it. When the
 * session ends its result, as a [RequestLiveness] for the journey its activity runs, goes to
 * [livenessListener], which posts it; a camera that cannot be used is reported as an error instead.
 */
class OnlineLivenessFragment : Fragment() {

    var livenessListener: OnResultLivenessListener? = null
    var configuration = Configuration()

    private var fotoapparat: Fotoapparat? = null
    private var session: LivenessSession? = null
    /**
     * Set once by report. After that the camera is not started again on resume, and no second
     * result or error goes out.
     */
    private var reported = false

    interface OnResultLivenessListener {
        fun onLivenessResult(request: RequestLiveness)
        fun onLivenessError(code: Int, message: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_online_liveness, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The engine is built from the models extracted into a folder under the app's files
        // directory, before the session exists.
        val models = ModelsExtractor.extract(requireContext().assets, destination = File(requireContext().filesDir, MODELS_DIRECTORY))
        session = LivenessSession(configuration, FaceEngine(models), frontCamera = true)
        showInstruction()
        fotoapparat = Fotoapparat(
            requireContext(),
            view.findViewById<CameraView>(R.id.livenessCameraView),
            front(),
            CameraConfiguration(frameProcessor = { frame -> onFrame(frame) })
        ) { error ->
            MJCS.logD(TAG, "camera error: ${error.message}")
            report { it.onLivenessError(CAMERA_ERROR, error.message ?: "Camera error") }
        }
    }

    override fun onResume() {
        super.onResume()
        // Once a result or error has gone out, the camera stays stopped when the fragment comes
        // back.
        if (!reported) fotoapparat?.start()
    }

    override fun onPause() {
        fotoapparat?.stop()
        super.onPause()
    }

    /** Runs on the camera's frame thread. */
    private fun onFrame(frame: Frame) {
        val current = session ?: return
        // The instruction and the finish state are only looked at for frames the session reports
        // as processed.
        if (!current.process(frame.image, frame.size.width, frame.size.height, frame.rotation, SystemClock.elapsedRealtime())) return
        // Posted because this runs on the frame thread. It is skipped if the view is already gone.
        view?.post { showInstruction() }
        if (current.isFinished) {
            val result = current.result
            val request = RequestLiveness(
                journeyId = activity?.intent?.getParcelableExtra<CustomerJourneyConfig>(CustomerJourneyActivity.EXTRA_CONFIG)?.journeyId,
                finalResult = result.finalResult.value,
                livenessFailureReasonResult = result.failureReason.value,
                actionDetails = result.actionResultState.toList(),
                placeHolder = result.b
            )
            MJCS.logD(TAG, "liveness finished: ${result.finalResult}")
            // Frames can keep arriving after the session finished, until the camera is stopped on
            // the main thread. report's flag keeps this to one result.
            report { it.onLivenessResult(request) }
        }
    }

    private fun showInstruction() {
        val current = session ?: return
        val text = if (current.isFinished) current.result.finalResult.localizedName else current.currentAction.localizedName
        view?.findViewById<TextView>(R.id.livenessInstructionText)?.text = getString(text)
    }

    /** Stops the camera and tells the listener once, on the main thread. */
    private fun report(call: (OnResultLivenessListener) -> Unit) {
        // With no activity attached nothing is reported, and reported stays false.
        val host = activity ?: return
        host.runOnUiThread {
            // Checked and set on the main thread, so a camera error and a result coming from
            // different threads deliver only the first.
            if (reported) return@runOnUiThread
            reported = true
            fotoapparat?.stop()
            livenessListener?.let(call)
        }
    }

    private companion object {
        const val TAG = "OnlineLivenessFragment"
        const val MODELS_DIRECTORY = "liveness"
        /** The journey's code for a camera that could not be used. */
        const val CAMERA_ERROR = 5
    }
}
