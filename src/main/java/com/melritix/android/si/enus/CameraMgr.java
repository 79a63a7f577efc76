/*
 * Keeps one shared android Camera in a static field, opened by getCameraInstance and reused by
 * every CameraMgr after that. The instance methods pass preview, autofocus and orientation calls
 * on to that camera. They also save the preview and autofocus callbacks so rotateCamera can attach
 * them again after it restarts the preview. Every method except getCameraInstance and getCamera
 * expects mCamera to be non-null. releaseCamera clears it, so the next getCameraInstance opens a
 * new camera.
 */
package com.melritix.android.si.enus;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

public class CameraMgr {

	/**
	 * Static, so a camera opened through one CameraMgr is reused by later instances and the static
	 * getter instead of being opened a second time.
	 */
	public static Camera mCamera;

	public SurfaceHolder surfaceHolder;
	public Camera.PreviewCallback previewCallback;
	public Camera.AutoFocusCallback autoFocusCallback;

	public CameraMgr() {
		getCameraInstance();
	}

	 static public Camera getCameraInstance(){
	        Camera c = null;
	        try {
	        	if(mCamera == null)
	        		c = Camera.open();
	        	else
	        		c= mCamera;// reuse the already opened camera
	        }
	        catch (Exception e) {
	            // Camera is not available (in use or does not exist)
	        	Log.d("CameraDebug", "cannot open camera, because:" + e.getMessage().toString());
	        }
	        // Stored even when null, so a failed open leaves mCamera null and the next call tries
	        // Camera.open again.
	        mCamera=c;
	        return c; // returns null if camera is unavailable
	    }

	 public void setPreviewCallback(Camera.PreviewCallback pc)
	 {
		 previewCallback = pc;
		 mCamera.setPreviewCallback(pc);
	 }
	 public void doPreview()
	 {//开始预览  
		 mCamera.startPreview();  
	 }
	 public void setAutoFocusCallback(Camera.AutoFocusCallback afc)
	 {
		 autoFocusCallback = afc;
		 mCamera.autoFocus(afc);
	 }
	 public void doAutoFocus()
	 {
		 Log.d("CameraDebug", "in doAutoFocus; autoFocusCallback == null : "+(autoFocusCallback == null));
		 Camera.Parameters p = mCamera.getParameters();
		 List<String> flashModes = p.getSupportedFocusModes();
		 // The list is the supported focus modes, despite the variable name. Autofocus is
		 // requested only when FOCUS_MODE_AUTO is listed, and any exception from it is ignored.
		 if(flashModes != null && flashModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
			 try{
		     mCamera.autoFocus(autoFocusCallback);
			 }catch(Exception e)
			 {
				 ;
			 }
	     }
	 }
		public Camera getCamera()
		{
			return mCamera;
		}

	public void rotateCamera()
	{
		// A failure to stop is only logged, so the restart below still runs.
		try {
			mCamera.stopPreview();
		}
		catch (Exception e) {
			Log.d("CameraDebug", "stop camera error");
		}
		try {
			// The orientation is set to 90 degrees each time rather than toggled, so repeated
			// calls give the same result. The saved callbacks are then attached again and
			// autofocus starts with them.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			// 如果有任何错误就在log中打印错误信息
			Log.d("CameraDebug", "Error starting camera preview: " + e.getMessage());
		}
	}

	public void releaseCamera(){
		mCamera.release();
		// Cleared so the next getCameraInstance opens a new camera instead of returning the
		// released one.
		mCamera = null;
	}

	public void stopPreview()
	{
		mCamera.stopPreview();
	}
}
