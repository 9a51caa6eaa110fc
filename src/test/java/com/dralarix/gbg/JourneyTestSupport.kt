package com.dralarix.gbg

import android.hardware.Camera
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.server.JourneyServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The journey server stand-in, trusted as a device would trust it (the JVM's trust-store properties,
 * put back by [close]), and a device with a back and a front camera.
 */
internal class JourneyTestDevice : AutoCloseable {
    val server: JourneyServer = JourneyServer("user", "password").start()
    private val trustStore = File.createTempFile("journey-trust", ".p12")
    /**
     * Captured before init overwrites them. A null means the property was unset.
     */
    private val savedProperties = TRUST_PROPERTIES.associateWith { System.getProperty(it) }

    init {
        val password = server.writeTrustStore(trustStore)
        // The store type matches the .p12 file written above. The properties are set before the
        // first HTTPS connection.
        TRUST_PROPERTIES.zip(listOf(trustStore.path, password, "PKCS12")).forEach { (key, value) -> System.setProperty(key, value) }
        // Camera 0 faces back and camera 1 faces front; isFrontCameraOpen relies on id 1.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    override fun close() {
        ShadowCamera.clearCameraInfo()
        server.stop()
        // An unset property is cleared rather than set, since System.setProperty rejects a null
        // value.
        savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        trustStore.delete()
    }

    private companion object {
        val TRUST_PROPERTIES = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}

/** A JPEG photo whose pixels [rgb] gives. */
internal fun jpeg(width: Int, height: Int, rgb: (Int, Int) -> Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // rgb returns 0xRRGGBB. With TYPE_INT_RGB, any alpha bits are dropped.
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb(x, y))
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Hands [frame] to the preview callback of the camera that the journey opened last. */
internal fun offerFrame(frame: ByteArray) {
    // If no camera has been opened yet, the frame is dropped.
    JourneyCameraShadow.lastOpened?.let { Shadow.extract<ShadowCamera>(it).invokePreviewCallback(frame) }
}

/** Runs the main looper (and its clock) until [done] gives a value, doing [step] in between. */
internal fun <T : Any> runUntil(what: String, timeoutMillis: Long, step: () -> Unit = {}, done: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        // Each round advances the looper clock by 100 ms so delayed tasks fire. done is checked
        // before step, so step never runs once done holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()?.let { return it }
        step()
        // The pause lets work on other threads progress between rounds.
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting for $what")
}
