package com.dralarix.gbg;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the phone's camera during a journey: Robolectric's ShadowCamera, which keeps the
 * camera opened last (the journey opens one per step) to feed it preview frames, and hands over the
 * JPEG its sensor "took" for a still.
 */
@Implements(Camera.class)
public class JourneyCameraShadow extends ShadowCamera {
    static volatile Camera lastOpened;
    static volatile int lastOpenedId = -1;
    static volatile byte[] still = new byte[0];

    @RealObject private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        lastOpenedId = cameraId;
        return lastOpened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(still.clone(), realCamera);
    }
}
