/*
 * Feeds a LivenessSession frames of drawn faces from Faces, each stamped 150 ms after the last. It
 * checks that the action the session asks for passes and that a different action fails the whole
 * session.
 */
package com.wellenix.mjcs.liveness

import com.wellenix.idfb.liveness.LivenessSession
import com.wellenix.idfb.liveness.engine.FaceEngine
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivenessSessionTest {

    /**
     * A clock in milliseconds for each test. JUnit builds a new instance for every test, so it
     * starts at 0.
     */
    private var time = 0L
    private val session = LivenessSession(Configuration(), FaceEngine(File("models")), frontCamera = true)

    private fun show(action: Action, frames: Int) = repeat(frames) {
        time += 150
        session.process(Faces.face(action), Faces.WIDTH, Faces.HEIGHT, 0, time)
    }

    @Test
    fun askedActionsPassAndAnotherActionFailsTheSession() {
        // Three straight frames (450 ms) let the session pick its first action, which must differ
        // from looking straight.
        show(Action.TiltStraight, 3)
        val first = session.currentAction
        assertNotEquals(Action.TiltStraight, first)
        // Within the first two seconds nothing counts; then the asked action passes.
        show(first, 20)
        // The 20 frames span 3000 ms of timestamps, longer than the two-second window named above.
        // Exactly one action result exists at this point.
        assertEquals(ActionResult.Passed, session.result.actionResultState.single().resultEvent)
        show(Action.TiltStraight, 3)
        val second = session.currentAction
        // Smile and TiltUp differ, so at least one of them is not the second action asked for.
        val other = listOf(Action.Smile, Action.TiltUp).first { it != second }
        show(other, 20)

        assertTrue(session.isFinished)
        assertEquals(Result.Failed, session.result.finalResult)
        assertEquals(FailureReason.BAD_ACTIONS, session.result.failureReason)
        assertEquals(listOf(first to ActionResult.Passed, second to ActionResult.Failed),
            session.result.actionResultState.map { it.action to it.resultEvent })
    }
}
