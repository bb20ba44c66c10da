package com.norrolor.norrolor.ui;

import Tools.SHLog;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norrolor.norrolor.E_Series.LightController;

import java.io.IOException;

/**
 * Live preview of the camera for taking a picture of a place. The camera is opened when the
 * view's surface is created and released when it is destroyed, so adding the view to a layout
 * starts the preview and removing it (or leaving the screen) frees the camera.
 */
public class SHSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "SHSurfaceView";

    private Camera camera;
    private LightController activity;

    public SHSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * The screen that receives the pictures taken.
     */
    public void setActivity(LightController activity) {
        this.activity = activity;
    }

    /**
     * Takes a still picture and hands its JPEG bytes to LightController.CameraFinished. Taking it
     * stops the preview until restartCamera.
     */
    public void captureImage() {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                activity.CameraFinished(data);
            }
        });
    }

    /**
     * Resumes the preview after a picture was taken.
     */
    public void restartCamera() {
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        // The screens are used in portrait, where the camera's sensor lies sideways
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            SHLog.e(TAG, "couldn't show the camera preview", e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
