/*
 * Shows a camera's live preview on a SurfaceView. Once the surface exists, the camera draws onto
 * it. Every later surface change calls rotateCamera on a CameraMgr, which also holds the preview
 * and autofocus callbacks handed to the constructor.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera's preview surface; the scanning screens release the camera themselves.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;
    private final CameraMgr cameraMgr = new CameraMgr();

    public CameraPreview(Context ctx, Camera camera, Camera.PreviewCallback pc, Camera.AutoFocusCallback afc) {
        super(ctx);
        mCamera = camera;
        cameraMgr.previewCallback = pc;
        cameraMgr.autoFocusCallback = afc;
        // Without this registration, surfaceCreated and surfaceChanged would never be called.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.d("CameraDebug", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        cameraMgr.rotateCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
