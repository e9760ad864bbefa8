/*
 * Drives CallDetectService and the SMS broadcast under Robolectric, with a camera shadow that
 * records each camera the app opens so the tests can watch the torch. Each test writes the isCall
 * and isMessage preferences and starts the service. It then changes the shadow phone's call state
 * or sends an SMS, and polls until the torch is on, then off and released. The shadow's fields are
 * static, so they are cleared before each test.
 */
package com.synero.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallDetectServiceTest.ShadowTorch.class)
public class CallDetectServiceTest {
	/** The platform's camera shadow, keeping the last camera the app opened. */
	@Implements(Camera.class)
	public static class ShadowTorch extends ShadowCamera {
		/**
		 * Volatile, as the camera may be opened off the test thread that reads it.
		 */
		static volatile Camera last;
		static volatile int opened;

		@Implementation
		protected static Camera open(int cameraId) {
			opened++;
			return last = ShadowCamera.open(cameraId);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noCamera() {
		ShadowTorch.last = null;
		ShadowTorch.opened = 0;
	}

	private void prefs(boolean call, boolean message) {
		app.getSharedPreferences("CMFlashLight", Context.MODE_PRIVATE).edit()
				.putBoolean("isCall", call).putBoolean("isMessage", message).commit();
	}

	private ServiceController<CallDetectService> start(boolean call, boolean message) {
		prefs(call, message);
		// Flags 0 and start id 1; later commands to the same running service pass ids 2 and 3.
		return Robolectric.buildService(CallDetectService.class).create().startCommand(0, 1);
	}

	private static boolean torchOn() {
		Camera camera = ShadowTorch.last;
		// A camera counts as lit only while it is previewing in torch mode; when no camera has
		// been opened yet, the torch counts as off.
		return camera != null && Shadow.<ShadowCamera>extract(camera).isPreviewing()
				&& Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about 3 seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void assertTorchOffAndReleased() {
		assertFalse(torchOn());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowTorch.last.getParameters().getFlashMode());
		assertTrue(Shadow.<ShadowCamera>extract(ShadowTorch.last).isReleased());
	}

	private void call(int state) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, "5550100");
	}

	private void ring(int end) throws InterruptedException {
		call(TelephonyManager.CALL_STATE_RINGING);
		// On, off, then on again proves the torch is blinking rather than steadily lit.
		await(CallDetectServiceTest::torchOn);
		await(() -> !torchOn());
		await(CallDetectServiceTest::torchOn);
		call(end);
		// Not polled, so the torch must already be off and the camera released when setCallState
		// returns.
		assertTorchOffAndReleased();
	}

	@Test
	public void ringingPhoneBlinksTheTorchUntilTheCallIsAnsweredOrEnds() throws Exception {
		ServiceController<CallDetectService> service = start(true, false);
		ring(TelephonyManager.CALL_STATE_OFFHOOK);
		// Call switched off and on again on the running service: still one listener opens the camera.
		prefs(false, false);
		service.startCommand(0, 2);
		prefs(true, false);
		service.startCommand(0, 3);
		ring(TelephonyManager.CALL_STATE_IDLE);
		// Each of the two rings opened the camera once.
		assertEquals(2, ShadowTorch.opened);
	}

	@Test
	public void ringingPhoneLeavesTheTorchAloneOnceTheServiceStopsOrWithCallOff() throws Exception {
		// Destroyed at once, so ringing must not reach a listener. A service then started with
		// call off must ignore ringing too, which leaves last null across both spells.
		start(true, false).destroy();
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		start(false, false);
		call(TelephonyManager.CALL_STATE_RINGING);
		assertNull(ShadowTorch.last);
	}

	@Test
	public void smsBlinksTheTorchOnlyWhenMessageIsOn() throws Exception {
		start(false, false);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// Delivers the broadcast on the main looper; the blinking thread then runs on its own, so
		// the checks after this poll.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowTorch.last);

		start(false, true);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		await(CallDetectServiceTest::torchOn);
		await(() -> !torchOn());
		// Release comes in the worker's finally after its last 250 ms sleep, so it is awaited as
		// well.
		await(() -> Shadow.<ShadowCamera>extract(ShadowTorch.last).isReleased());
		assertTorchOffAndReleased();
	}
}
