/*
 * Sits in the camera library's package, so tests can build a PictureResult from its Stub and
 * package-private constructor.
 */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

/**
 * Builds the PictureResult that the camera hands to CameraListener.onPictureTaken, whose
 * constructors are package-private: the GL preview gets no surface under Robolectric, so a test
 * hands the JPEG to the screen's own listener as the camera would.
 */
public final class PictureResults {

    private PictureResults() {
    }

    /**
     * Carries the bytes as given. Width and height only set the reported size and are never
     * checked against the image. Facing is always BACK and the format always JPEG.
     */
    public static PictureResult of(byte[] jpeg, int width, int height) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.size = new Size(width, height);
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        return new PictureResult(stub);
    }
}
