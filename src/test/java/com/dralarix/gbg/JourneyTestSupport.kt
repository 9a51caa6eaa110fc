package com.dralarix.gbg

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

/** Hands [frame] to the preview callback of the camera that the journey opened last. */
internal fun offerFrame(frame: ByteArray) {
    JourneyCameraShadow.lastOpened?.let { Shadow.extract<ShadowCamera>(it).invokePreviewCallback(frame) }
}

/** Runs the main looper (and its clock) until [done] gives a value, doing [step] in between. */
internal fun <T : Any> runUntil(what: String, timeoutMillis: Long, step: () -> Unit = {}, done: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()?.let { return it }
        step()
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting for $what")
}
