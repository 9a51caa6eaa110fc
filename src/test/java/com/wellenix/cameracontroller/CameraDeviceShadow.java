package com.wellenix.cameracontroller;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the camera device: Robolectric's ShadowCamera, which also keeps the camera it
 * opened last (to feed it preview frames) and hands over the JPEG its sensor "took" for a still.
 */
@Implements(Camera.class)
public class CameraDeviceShadow extends ShadowCamera {
    static Camera lastOpened;
    static byte[] still = new byte[0];

    @RealObject private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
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
