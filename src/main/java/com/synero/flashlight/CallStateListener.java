/*
 * Blinks the camera torch while an incoming call rings, when the "isCall" preference is set. On
 * RINGING it opens camera 0 and starts two Timer tasks that switch the torch on and off. On IDLE
 * or OFFHOOK it turns the torch off, clears isRinging and releases the camera. The fields
 * isRinging, isFlashOn, camera and params are shared between the telephony callback and the Timer
 * thread, and the torch and release methods are synchronized on this listener.
 */
package com.synero.flashlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CallStateListener extends PhoneStateListener {
	private Context ctx;
	private CallStateListener callStateListener;
	private TelephonyManager tm;

	String callNumber = "";
	boolean isRinging = false;

	private Intent mIntent;

	private Camera camera;
	private boolean isFlashOn;
	private boolean hasFlash;
	Camera.Parameters params;
	
	SharedPreferences mPrefs;
	SharedPreferences.Editor prefsEditor;
	
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	String dateNow = "";
	Timer timer = new Timer();

	/**
	 * Constructor
	 * @param ctx
	 */
	public CallStateListener(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
	    try {
			// The preferences are reread on every state change, so the "isCall" flag is checked
			// per event without registering the listener again.
			mPrefs = ctx.getSharedPreferences("CMFlashLight", Context.MODE_PRIVATE);
			prefsEditor = mPrefs.edit();
			boolean call = mPrefs.getBoolean("isCall", false);
			if (call) {
				dateNow = sdf.format(cal.getTime());
				mIntent = new Intent(ctx, MainActivity.class);
				
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					try{
	                    		// IDLE and OFFHOOK both end a ringing session in the same way.
	                    		if (isRinging) {
							turnOffFlash();
							// isRinging is cleared before the camera is released, so the timer tasks
							// skip the flash calls from then on.
							isRinging = false;
							releaseCameraAndPreview();
	                    		}
					} catch (Exception e) {
						Log.e("Camera Error. Failed to Open. CALL_STATE_IDLE Error: ", e.getMessage());
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try{
					if (isRinging) {
						turnOffFlash();
						isRinging = false;
						releaseCameraAndPreview();
					}
					} catch (Exception e) {
						Log.e("Camera Error. Failed to Open. CALL_STATE_OFFHOOK Error: ", e.getMessage());
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					try{
					// isRinging is set before blinkFlash, so the on task that fires at delay 0
					// already passes its gate.
					isRinging = true;
					// Any camera still held is released first, because Camera.open throws a
					// RuntimeException when the camera is already in use.
					releaseCameraAndPreview();
					// If the open fails, getCamera logs the error and leaves camera null, so
					// turnOnFlash returns at its null check on every tick.
					getCamera();
					blinkFlash();
					} catch (Exception e) {Log.e("Camera Error. Failed to Open. CALL_STATE_RINGING Error: ", e.getMessage());}
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Camera Error. Failed to Open. onCallStateChanged Error: ", e.getMessage());
			}
		}

	// Blinks the flash every 250 ms while the phone is ringing
	public void blinkFlash(){
		try{
                TimerTask flashOnTask = new TimerTask(){
			@Override
			public void run(){
				if (isRinging) {
					turnOnFlash();
				}
			}
		};

                TimerTask flashOffTask = new TimerTask(){
			@Override
			public void run(){
				if (isRinging) {
					turnOffFlash();
			}
		}};

                // Both tasks fire every 250 ms on the single Timer thread, the off task half a
                // period after the on task. isRinging gates both, and when it is false they do
                // nothing but stay scheduled until the next ring cancels them with their timer.
                timer.cancel();
                // A cancelled Timer accepts no new tasks, so a new one is created. With on at 0,
                // 250, 500 ms and off at 125, 375, 625 ms, the torch is lit for about 125 ms of
                // every 250 ms.
                timer = new Timer();
                timer.scheduleAtFixedRate(flashOnTask, 0, 250);
                timer.scheduleAtFixedRate(flashOffTask, 125, 250);
	} catch (Exception e) {
		e.getMessage();
		}
	}

	/**
	 * The method is synchronized with the torch methods, so the camera cannot be released while a
	 * timer task is inside one of them. Setting camera to null afterwards lets getCamera open it
	 * again.
	 */
	private synchronized void releaseCameraAndPreview() {
		try{
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} catch (Exception e) {Log.e("Camera Error. Failed to Open. releaseCameraAndPreview() Error: ", e.getMessage());}
	}

	@SuppressLint("NewApi")
	private void getCamera() {
		try{
			if (camera == null) {
				// Camera id 0 is opened. A non-null params also marks, for the torch methods, that
				// a camera was obtained.
				camera = Camera.open(0);
				params = camera.getParameters();
			}
		} catch (RuntimeException e) {Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());}
	}

	private synchronized void turnOnFlash() {
		try{
			// isFlashOn is set only after setParameters and startPreview succeed, so a failed
			// attempt is tried again on the next tick and repeated calls are no-ops.
			if (!isFlashOn) {
				if (camera == null || params == null) {
					return;
				}
				// The parameters are fetched fresh from the camera on each call instead of reusing
				// the cached object.
				params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				camera.startPreview();
				isFlashOn = true;
			}
		} catch (Exception e) {Log.e("Camera Error. Error: turnOnFlash ", e.getMessage());}
	}

	private synchronized void turnOffFlash() {
		try{
			// The torch is switched off only when it was recorded as on, so the extra call from
			// IDLE or OFFHOOK after the last off tick does nothing.
			if (isFlashOn) {
				if (camera == null || params == null) {
					return;
				}
				params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				camera.stopPreview();
				isFlashOn = false;
			}
		} catch (Exception e) {Log.e("Camera Error. Error: turnOffFlash ", e.getMessage());}
	}
}
