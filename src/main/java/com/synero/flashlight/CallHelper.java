/*
 * Registers one CallStateListener with the system TelephonyManager so that call-state changes
 * reach it only between start and stop. The listener is built once in the constructor and reused,
 * so stop removes the same object that start added.
 */
package com.synero.flashlight;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

public class CallHelper {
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
	
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	String dateNow = "";
	Timer timer = new Timer();
	
	/**
	 * Constructor
	 * @param mAppContext
	 */
	public CallHelper(Context mAppContext) {
		ctx = mAppContext;
		callStateListener = new CallStateListener(ctx);
	}

	/**
	 * Start to detect phone state broadcast action
	 */
	public void start() {
		tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_CALL_STATE makes the telephony service deliver call-state changes to
		// onCallStateChanged of the listener.
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Stop to detect phone state broadcast action
	 */
	public void stop() {
		if (callStateListener != null) {
			try{
				// The manager is fetched again, so stop works even if start never ran; anything
				// thrown is swallowed.
				tm= (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			}catch(Throwable tr){
			}
		}
	}
	
}
