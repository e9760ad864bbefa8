/*
 * Checks the launcher activity's two switches under Robolectric against the shared CMFlashLight
 * preferences. Stored flags set the switches at launch without starting CallDetectService. Each
 * toggle writes its own flag, and the service is started while either flag is on and stopped once
 * both are off.
 */
package com.synero.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("CMFlashLight", Context.MODE_PRIVATE);

	/** Starts the app as the launcher does, from its manifest's launcher activity. */
	private Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent, so the test follows
		// whichever activity is the launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void switchesAreRestoredFromTheStoredFlagsWithoutStartingTheService() throws Exception {
		prefs.edit().putBoolean("isCall", true).putBoolean("isMessage", false).commit();
		Activity activity = launch();
		assertTrue(((Switch) activity.findViewById(R.id.switchCall)).isChecked());
		assertFalse(((Switch) activity.findViewById(R.id.switchMesssage)).isChecked());
		// Restoring the checked state must not act as a toggle that starts the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void switchesStoreTheirFlagAndStartTheServiceUntilBothAreOff() throws Exception {
		Activity activity = launch();
		Switch call = activity.findViewById(R.id.switchCall);
		Switch message = activity.findViewById(R.id.switchMesssage);

		message.setChecked(true);
		assertTrue(prefs.getBoolean("isMessage", false));
		assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		call.setChecked(true);
		// Message goes off while call is on, so the service must keep running.
		message.setChecked(false);
		assertTrue(prefs.getBoolean("isCall", false));
		assertFalse(prefs.getBoolean("isMessage", true));
		assertNull(shadowOf(app).getNextStoppedService());

		call.setChecked(false);
		assertFalse(prefs.getBoolean("isCall", true));
		// Only the last switch going off stops the service.
		assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
