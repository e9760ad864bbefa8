/*
 * Shows two switches for call and message alerts, stores their states as "isCall" and "isMessage"
 * in the "CMFlashLight" preferences, and starts or stops CallDetectService to match. onCreate
 * loads the layout and an ad, builds the service intent and the preferences editor, and lets
 * startFlash restore the switches from the stored flags. The change listener is attached only
 * after that, so restoring the switches neither writes the flags back nor restarts the service.
 * Each user change commits its flag, then configureFlash stops the service or restarts it.
 */
package com.synero.flashlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	private Context ctx;
	private Switch switchCall, switchMessage;

	SharedPreferences mPrefs;
	SharedPreferences.Editor prefsEditor;
	Intent intent;
	SMSReceiver receiver = null;
	IntentFilter intentFilter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			ctx = this;
			
			switchCall = findViewById(R.id.switchCall);
			switchMessage = findViewById(R.id.switchMesssage);
			
	        AdView mAdView = findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
			
	        intent = new Intent(MainActivity.this, CallDetectService.class);
			receiver = new SMSReceiver();
			intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			mPrefs = getSharedPreferences("CMFlashLight", MODE_PRIVATE);
			prefsEditor = mPrefs.edit();

	        startFlash();

			switchCall.setOnCheckedChangeListener(checkedListener);
			switchMessage.setOnCheckedChangeListener(checkedListener);
			
		} catch (Exception e) {
			e.getMessage();
		}
	}

	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only the key for the switch that fired is written. commit writes synchronously, so
			// the service sees the new value when configureFlash starts it.
			if (isChecked) {
				if (buttonView == switchCall) {
					prefsEditor.putBoolean("isCall", true);
					prefsEditor.commit();
				}
				
				if (buttonView == switchMessage) {
					prefsEditor.putBoolean("isMessage", true);
					prefsEditor.commit();
				}
			} else {
				if (buttonView == switchCall) {
					prefsEditor.putBoolean("isCall", false);
					prefsEditor.commit();
				}
	            
				if (buttonView == switchMessage) {
					prefsEditor.putBoolean("isMessage", false);
					prefsEditor.commit();
				}
			}
            
			configureFlash();
		}
	};	
	
	public void startFlash() {
		try {
			boolean call = mPrefs.getBoolean("isCall", false);
			boolean message = mPrefs.getBoolean("isMessage", false);
		
			// A missing key reads as false, so on first launch both switches start unchecked.
			if (call) {
				switchCall.setChecked(true);
			} else {
				switchCall.setChecked(false);
			}
			
			if(message){
				switchMessage.setChecked(true);
			} else {
				switchMessage.setChecked(false);
			}
		}catch(Exception e){
			Log.e("Hata: ", e.getMessage());
		}
	}
    
    public void configureFlash() {
		try {
			boolean message = mPrefs.getBoolean("isMessage", false);
	        boolean call = mPrefs.getBoolean("isCall", false);
	        
	        if(!call && !message){
	        	// With both options off the service is stopped. Calling stopService when it is not
	        	// running has no effect.
	        	stopService(intent);
			}else{
				// A running service is stopped first, so its onDestroy removes the old listener
				// and receiver before a fresh instance registers them again from the current
				// flags.
				if(isMyServiceRunning()){
					stopService(intent);
				}
				startService(intent);
			}
		} catch (Exception e) {
			Log.e("Hata: ", e.getMessage());
		}
    }
	
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // The service is matched by its fully qualified class name among the running services.
	        if ("com.synero.flashlight.CallDetectService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * These lifecycle overrides only call the base class. The service keeps running after the
	 * activity is destroyed because it was started, not bound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
