package com.dralarix.gbg;

import android.hardware.Camera;
import com.wellenix.cameracontroller.CameraDeviceShadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the phone's camera during a journey: the camera device shadow, which keeps the
 * camera opened last (the journey opens one per step) to feed it preview frames, and hands over the
 * JPEG its sensor "took" for a still.
 */
@Implements(Camera.class)
public class JourneyCameraShadow extends CameraDeviceShadow {
    /**
     * These are static, so the test reads them through the class. They change only when a camera
     * opens or the test reassigns still.
     */
    static volatile Camera lastOpened;
    static volatile int lastOpenedId = -1;
    static volatile byte[] still = new byte[0];

    @Implementation
    protected static Camera open(int cameraId) {
        // Opening goes through Robolectric's camera, so its shadow still takes preview callbacks.
        lastOpened = ShadowCamera.open(cameraId);
        lastOpenedId = cameraId;
        return lastOpened;
    }

    @Override
    protected byte[] still() {
        return still;
    }
}
