package com.wellenix.idfb.liveness

import android.graphics.Bitmap
import com.wellenix.idfb.liveness.Logger.logD
import com.wellenix.idfb.liveness.engine.Face
import com.wellenix.idfb.liveness.engine.FaceEngine
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import kotlin.math.abs
import kotlin.random.Random

/**
 * One active liveness session: the user first looks straight at the camera, then does
 * [Configuration.numberOfActions] randomly chosen face actions, looking straight again between them.
 * Frames go in through [process]; the outcome is [result] once [isFinished].
 *
 * An action passes after [Configuration.passFrames] consecutive frames that show it, and fails when
 * as many show another action or when [Configuration.actionTimeout] passes; predictions made before
 * [Configuration.actionMinTime] are not considered. A failed action is replaced by a new one until
 * [Configuration.numberOfMaxFailures] failures end the session. With [frontCamera] the picture is
 * the user's mirror image, so left and right turns are flipped.
 */
class LivenessSession(
    private val configuration: Configuration,
    private val engine: FaceEngine,
    private val frontCamera: Boolean,
    private val random: Random = Random.Default
) {
    /** The action the user is asked for now: TiltStraight between actions, NoAction once finished. */
    var currentAction: Action = Action.TiltStraight
        private set

    val result = AggregatedResult()

    /**
     * Only finish sets finalResult, so a session ends only through finish.
     */
    val isFinished: Boolean get() = result.finalResult != Result.Undefined

    /**
     * Declared after result because nextAction reads it, and initialisers run in order. With no
     * results yet, all six actions are eligible.
     */
    private var asked: Action = nextAction()
    /**
     * -1 means no frame has been accepted yet; lastFrameTime uses the same marker.
     */
    private var startTime = -1L
    private var lastFrameTime = -1L
    private var actionStart = 0L
    private var streak = 0
    private var badStreak = 0
    private var failures = 0
    private var passed = 0
    private var jumps = 0
    private var lastFace: Face? = null
    /**
     * Set from the first straight phase only; later straight phases never replace it.
     */
    private var baseline: Face? = null
    private val straightFaces = mutableListOf<Face>()

    /**
     * Measures one NV21 frame taken at [time] (ms). Frames closer together than the configured frame
     * rate allows are skipped. Returns true when [currentAction] or [isFinished] changed.
     */
    fun process(nv21: ByteArray, width: Int, height: Int, rotation: Int, time: Long): Boolean {
        if (isFinished) return false
        // The gap is whole milliseconds: frameRate 30 gives 1000 / 30 = 33 ms. A rate of zero or
        // less counts as 1, which avoids a division by zero.
        if (lastFrameTime >= 0 && time - lastFrameTime < 1000L / configuration.frameRate.coerceAtLeast(1)) return false
        lastFrameTime = time
        // Result times count from the first accepted frame, not from construction.
        if (startTime < 0) startTime = time
        val before = currentAction

        // Checked before detection, so an action times out even while no face is found.
        // actionTimeout is in seconds: 5 means 5000 ms. There is no timeout while the user is
        // asked to look straight.
        if (currentAction != Action.TiltStraight && time - actionStart > configuration.actionTimeout * 1000L) {
            fail(ActionResult.ActionTimedOut, FailureReason.TIMEOUT_ACTIONS, time, null)
            return true
        }
        val face = engine.detect(nv21, width, height, rotation)
        if (face == null) {
            // Dropping lastFace means no jump is measured across frames without a face.
            streak = 0
            badStreak = 0
            lastFace = null
            return false
        }
        // Checked before lastFace is replaced, so the move is measured against the previous frame.
        if (jumped(face)) {
            fail(ActionResult.Failed, FailureReason.JUMPS_DETECTED, time, null)
            return true
        }
        lastFace = face

        val seen = classify(face)
        if (currentAction == Action.TiltStraight) {
            if (seen == Action.TiltStraight) {
                straightFaces.add(face)
                if (++streak >= configuration.passFrames) {
                    // straightFaces always holds at least the current face here, so the averages
                    // are never taken over an empty list.
                    if (baseline == null) baseline = average(straightFaces)
                    straightFaces.clear()
                    streak = 0
                    currentAction = asked
                    actionStart = time
                    // The jump count starts again for each action.
                    jumps = 0
                    logD(TAG, "action $asked")
                }
            } else {
                streak = 0
                straightFaces.clear()
            }
        } else if (time - actionStart >= configuration.actionMinTime * 1000L) {
            // Before actionMinTime, frames neither pass nor fail the action, and the streaks keep
            // their values.
            when (seen) {
                currentAction -> {
                    badStreak = 0
                    if (++streak >= configuration.passFrames) pass(time, image(nv21, width, height))
                }
                // A straight or unclear face resets both streaks but does not fail the action.
                Action.TiltStraight, Action.NoAction -> {
                    streak = 0
                    badStreak = 0
                }
                else -> {
                    streak = 0
                    // A wrong action needs as many consecutive frames to fail as the right one
                    // needs to pass.
                    if (++badStreak >= configuration.passFrames) fail(ActionResult.Failed, FailureReason.BAD_ACTIONS, time, null)
                }
            }
        }
        // A timeout or a jump returns true earlier, and a missing face returns false earlier.
        return before != currentAction || isFinished
    }

    /** The action the face shows against the straight face; TiltStraight when none, NoAction when unclear. */
    private fun classify(face: Face): Action {
        val base = baseline
        // Until the baseline exists, yaw and smile are raw values and pitch counts as 0, so the
        // first straight phase is judged on yaw and smile alone.
        val yaw = face.yaw - (base?.yaw ?: 0f)
        val pitch = if (base == null) 0f else face.pitch - base.pitch
        val smile = face.smile - (base?.smile ?: 0f)
        val seen = when {
            // A side turn wins when yaw is at least as large as pitch; positive yaw means right
            // before any mirroring.
            abs(yaw) >= configuration.sideAngle && abs(yaw) >= abs(pitch) -> if (yaw > 0) Action.TiltRight else Action.TiltLeft
            pitch >= configuration.upAngle -> Action.TiltUp
            pitch <= -configuration.downAngle -> Action.TiltDown
            smile >= SMILE -> Action.Smile
            smile <= -SMILE -> Action.Frown
            // Straight needs every measure under half its threshold, and values in between give
            // NoAction. With sideAngle 20, a yaw of 8 is straight and a yaw of 12 is NoAction.
            abs(yaw) < configuration.sideAngle / 2 && abs(pitch) < minOf(configuration.upAngle, configuration.downAngle) / 2 &&
                abs(smile) < SMILE / 2 -> Action.TiltStraight
            else -> Action.NoAction
        }
        return if (frontCamera) Action.getFlipped(seen.value) else seen
    }

    /** Whether the face moved further than allowed since the last frame, once more often than allowed. */
    private fun jumped(face: Face): Boolean {
        val last = lastFace
        // A negative jumpsAllowed turns the check off; there is also no check between actions.
        if (configuration.jumpsAllowed < 0 || last == null || currentAction == Action.TiltStraight) return false
        // Coordinates are scaled by 1000 before the comparison, so an x move of 0.03 counts as 30.
        // With jumpsAllowed 2, the third jump fails the action.
        if (abs(face.x - last.x) * 1000 > configuration.jumpsMaxXDiff || abs(face.y - last.y) * 1000 > configuration.jumpsMaxYDiff) jumps++
        return jumps > configuration.jumpsAllowed
    }

    private fun pass(time: Long, image: Bitmap) {
        // Images are kept only until numberOfFaceImages are stored; later passes are recorded
        // without one. Failures never carry one.
        val keepImage = result.actionResultState.count { it.actionImage != null } < configuration.numberOfFaceImages
        // Milliseconds since the session's first accepted frame.
        result.actionResultState.add(ActionResultState(currentAction, ActionResult.Passed, (time - startTime).toInt(), image.takeIf { keepImage }))
        logD(TAG, "$currentAction passed")
        if (++passed >= configuration.numberOfActions) finish(Result.Passed, FailureReason.NONE) else next()
    }

    private fun fail(event: ActionResult, reason: FailureReason, time: Long, image: Bitmap?) {
        result.actionResultState.add(ActionResultState(currentAction, event, (time - startTime).toInt(), image))
        logD(TAG, "$currentAction $event")
        // Failures are never reset by a pass; they add up over the whole session.
        if (++failures >= configuration.numberOfMaxFailures) finish(Result.Failed, reason) else next()
    }

    private fun next() {
        asked = nextAction()
        // After every action the user looks straight again before the next one is asked.
        currentAction = Action.TiltStraight
        streak = 0
        badStreak = 0
    }

    private fun finish(finalResult: Result, reason: FailureReason) {
        currentAction = Action.NoAction
        result.finalResult = finalResult
        result.failureReason = reason
        // The sealed text has the form
        // "<final>:<reason>|<action>:<event>:<ms>;<action>:<event>:<ms>".
        result.b = engine.seal(result.actionResultState.joinToString(";", "${finalResult.value}:${reason.value}|") {
            "${it.action.value}:${it.resultEvent.value}:${it.timeSinceStart}"
        })
    }

    /** A random action not asked before in this session, while there are any left. */
    private fun nextAction(): Action {
        val done = result.actionResultState.map { it.action }
        // Failed actions count as done too. Once all six have been recorded, the pick is from all
        // six again.
        return ACTIONS.filter { it !in done }.ifEmpty { ACTIONS }.random(random)
    }

    private fun average(faces: List<Face>) = Face(
        faces.map { it.x }.average().toFloat(), faces.map { it.y }.average().toFloat(), faces.map { it.size }.average().toFloat(),
        faces.map { it.yaw }.average().toFloat(), faces.map { it.pitch }.average().toFloat(), faces.map { it.smile }.average().toFloat()
    )

    /** The frame's luma plane as a grey picture. */
    private fun image(nv21: ByteArray, width: Int, height: Int): Bitmap {
        // NV21 starts with its width × height luma bytes. "and 0xff" undoes the sign extension of
        // a byte, so byte -56 becomes 200. Luma 0x80 becomes the opaque grey 0xff808080.
        val pixels = IntArray(width * height) { i -> (nv21[i].toInt() and 0xff).let { 0xff shl 24 or (it shl 16) or (it shl 8) or it } }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val TAG = "LivenessSession"
        /** Mouth bend (its height difference over its width) that counts as a smile or a frown. */
        const val SMILE = 0.05f
        val ACTIONS = listOf(Action.Smile, Action.Frown, Action.TiltLeft, Action.TiltRight, Action.TiltUp, Action.TiltDown)
    }
}
