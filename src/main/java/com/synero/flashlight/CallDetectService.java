/*
 * Keeps the call-state listener and the SMS receiver in step with the "isCall" and "isMessage"
 * flags in the "CMFlashLight" preferences. Each start command rereads both flags, then starts or
 * stops the CallHelper listener and registers or unregisters the SMSReceiver. onDestroy tears both
 * down. The Service lifecycle runs onCreate before any start command, which the code needs because
 * onStartCommand reads mPrefs.
 */
package com.synero.flashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class CallDetectService extends Service {
	SharedPreferences mPrefs;
	SharedPreferences.Editor prefsEditor;

	private IntentFilter mIntentFilter;
	private SMSReceiver mSMSreceiver;
	private CallHelper callHelper;
	private Context ctx;

	public CallDetectService() {}

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this.getApplicationContext();
		mPrefs = this.getApplicationContext().getSharedPreferences("CMFlashLight", Context.MODE_PRIVATE);
		prefsEditor = mPrefs.edit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base class's default restart mode is returned unchanged at the end.
		int res = super.onStartCommand(intent, flags, startId);
		try
		{
			boolean call = mPrefs.getBoolean("isCall", false);
			boolean message = mPrefs.getBoolean("isMessage", false);

			// The helper and receiver are kept across starts, so a later start that turns an option
			// off stops the listener or receiver that was registered, as onDestroy does.
			if (callHelper == null) callHelper = new CallHelper(ctx);
			// The call listener has its own try, so a failure there is logged and the SMS receiver
			// handling below still runs.
			try {
				if (call) {
					callHelper.start();
				} else {
					callHelper.stop();
				}
			} catch (Exception e) {
				Log.e("Service Hata: ", e.toString());
			}

			if (mSMSreceiver == null) mSMSreceiver = new SMSReceiver();
			if (message) {
				mIntentFilter = new IntentFilter();
				mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
				registerReceiver(mSMSreceiver, mIntentFilter);
			} else {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which the outer catch absorbs silently.
				unregisterReceiver(mSMSreceiver);
			}
		}
		catch (Exception e){
		}
		return res;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onDestroy() {
		try {
			// Any exception from stopping the listener or unregistering the receiver is only
			// logged.
			super.onDestroy();
			callHelper.stop();

			unregisterReceiver(mSMSreceiver);
		} catch (Exception e) {
			Log.e("Service Hata: ", e.getMessage());
		}
	}
}
