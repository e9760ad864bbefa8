/*
 * Answers each SMS broadcast with three torch blinks. onReceive reads the flag and opens camera 0
 * on the broadcast thread. A worker thread then takes over that camera, steps its flash mode and
 * preview, and is the one that releases it.
 */
package com.synero.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

/**
 * Blinks the camera torch a few times when an SMS arrives, but only when the isMessage preference
 * is on; the torch ends off and the camera is released.
 */
public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		try {
			// The preferences are read on every SMS, as CallStateListener reads isCall.
			SharedPreferences mPrefs = ctx.getSharedPreferences("CMFlashLight", Context.MODE_PRIVATE);
			if (!mPrefs.getBoolean("isMessage", false)) {
				return;
			}
			// When the camera is busy or absent, open throws a RuntimeException, which is caught
			// below, and no thread starts.
			final Camera camera = Camera.open(0);
			// The blinks run on their own thread, so the main thread is not held up.
			new Thread() {
				@Override
				public void run() {
					try {
						Camera.Parameters params = camera.getParameters();
						// Even steps turn the torch on, odd steps off, every 250 ms; the last is off.
						for (int i = 0; i < 6; i++) {
							params.setFlashMode(i % 2 == 0 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(params);
							if (i % 2 == 0) {
								camera.startPreview();
							} else {
								camera.stopPreview();
							}
							Thread.sleep(250);
						}
					} catch (Exception e) {
						Log.e("Camera Error. Error: SMSReceiver blink ", e.getMessage());
					} finally {
						// Reached after the final off step or after any failure, so the camera is
						// freed either way.
						camera.release();
					}
				}
			}.start();
		} catch (RuntimeException e) {
			Log.e("Camera Error. Failed to Open. SMSReceiver Error: ", e.getMessage());
		}
	}
}
