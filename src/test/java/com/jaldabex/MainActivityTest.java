/*
 * Drives the main screen with AppDriver's touches and clicks, then checks what the screen shows,
 * plays and stores. Covered are the power switch and its snapping, the flash and screen-light
 * modes, the blink wheel and its steps, the SOS pattern, and the settings read at start and
 * written at stop. Settings go into the default shared preferences with commit before launch, so
 * the activity reads them when it is created. Changes that reach the screen through the main
 * looper are awaited with waitFor. Blinking is measured by timing changes of the power button's
 * image. One test swaps in BusyCamera to hold a parameter change open and run a power-off against
 * it.
 */
package com.jaldabex;

import static com.jaldabex.AppDriver.dragPower;
import static com.jaldabex.AppDriver.dragWheel;
import static com.jaldabex.AppDriver.imageRes;
import static com.jaldabex.AppDriver.launch;
import static com.jaldabex.AppDriver.phonePixel;
import static com.jaldabex.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Alpha is FF, so a tinted opaque pixel can read back as exactly this value.
	 */
	static final int GREEN = 0xFF00C853;

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Durations in ms of the light's phases from now on, read off the power button's image. */
	static List<Long> phases(MainActivity a, int count) {
		List<Long> durations = new ArrayList<>();
		// Timing starts at the call, so the first duration covers only what is left of the phase
		// already under way.
		long since = System.nanoTime();
		for (int i = 0; i < count; i++) {
			int shown = imageRes(a, R.id.ivBouton);
			// Each pass waits for the image to differ from the one seen at its start, so each
			// entry is one on or off phase.
			waitFor(() -> imageRes(a, R.id.ivBouton) != shown);
			long now = System.nanoTime();
			// The nanosecond difference divided by 1,000,000 gives whole ms; for example,
			// 250,400,000 ns gives 250.
			durations.add((now - since) / 1000000);
			since = now;
		}
		return durations;
	}

	@Test
	public void startShowsMainScreenWithFlash() {
		MainActivity a = launch().get();
		for (int id : new int[] { R.id.ivFente, R.id.ivBouton, R.id.ivPhone, R.id.ivMolette, R.id.ivGrad, R.id.ivParam, R.id.adView1 }) {
			assertTrue(a.findViewById(id).isShown());
		}
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ivExcl).getVisibility());
		assertEquals("0", text(a, R.id.tvGrad));
		assertEquals("", text(a, R.id.tvFlash));
		assertEquals(R.drawable.bt_phone, imageRes(a, R.id.ivPhone));
		assertEquals(R.drawable.bt_power, imageRes(a, R.id.ivBouton));
	}

	@Test
	public void adBannerAsksForAnAdAtStart() {
		MainActivity a = launch().get();
		// AdView.loadAd sets the text "Ad", so this text shows that loadAd was called during
		// start.
		assertEquals("Ad", text(a, R.id.adView1));
	}

	@Test
	public void powerSwitchTurnsFlashOnAndOffWithClick() {
		MainActivity a = launch().get();
		View button = a.findViewById(R.id.ivBouton), slot = a.findViewById(R.id.ivFente);
		dragPower(a, true);
		assertEquals(R.drawable.bt_power_on, imageRes(a, R.id.ivBouton));
		assertEquals(Camera.Parameters.FLASH_MODE_ON, a.camParamON.getFlashMode());
		// The drag lets go 10 px below the slot's top, and delta 0 requires the button to snap
		// exactly to the top.
		assertEquals(slot.getTop(), button.getY(), 0);
		assertEquals(1, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.inter1).size());

		dragPower(a, false);
		assertEquals(R.drawable.bt_power, imageRes(a, R.id.ivBouton));
		// Released 10 px above the bottom, the button must come to rest flush with the slot's
		// bottom.
		assertEquals(slot.getTop() + slot.getHeight() - button.getHeight(), button.getY(), 0);
		assertEquals(2, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.inter1).size());
	}

	/** A camera whose first parameter change waits until the test lets it go. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Both latches start at 1. entered opens on the first setParameters call, and release
		 * holds that call until the test counts it down. Later calls pass straight through,
		 * because await on an open latch returns at once.
		 */
		final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			entered.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			super.setParameters(params);
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void powerOffWhileTheFlashIsStillTurningOnEndsWithTheFlashOff() throws InterruptedException {
		MainActivity a = launch().get();
		BusyCamera camera = Shadow.extract(a.cam);
		// A new Parameters object, so the final check by identity can tell the off parameters
		// apart from any other object.
		a.camParamOFF = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, a.cam));
		dragPower(a, true);
		// This returns only if setParameters runs on a thread other than the test's; otherwise
		// that call would still be blocked on release.
		assertTrue(camera.entered.await(3, TimeUnit.SECONDS));
		dragPower(a, false);
		// The held on-change is released only after the off drag, so the wait below ends only if
		// the off parameters are applied last.
		camera.release.countDown();
		// Identity check: it holds only when the camera's parameters are the very camParamOFF
		// object.
		waitFor(() -> a.cam.getParameters() == a.camParamOFF);
	}

	@Test
	public void phoneIconSwitchesBetweenFlashAndTintedScreenIcon() {
		prefs().edit().putInt("COLOR_SCREEN", GREEN).commit();
		MainActivity a = launch().get();
		// The first click switches to the screen-light icon tinted with the stored colour; the
		// second click brings back the flash icon resource.
		a.findViewById(R.id.ivPhone).performClick();
		assertEquals(GREEN, phonePixel(a));
		a.findViewById(R.id.ivPhone).performClick();
		assertEquals(R.drawable.bt_phone, imageRes(a, R.id.ivPhone));
	}

	@Test
	public void noFlashChoosesScreenLightAndAlertsWhenFlashIsChosen() {
		// The flash modes are set on a camera opened and released before launch, so when the
		// activity opens the camera it finds only FLASH_MODE_OFF.
		Camera camera = Camera.open();
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		camera.release();
		MainActivity a = launch().get();
		assertEquals(a.getString(R.string.flash_not_detected), text(a, R.id.tvFlash));
		// A white icon pixel shows that screen light is the mode chosen when there is no flash.
		assertEquals(0xFFFFFFFF, phonePixel(a));

		a.findViewById(R.id.ivPhone).performClick();
		assertEquals(a.getString(R.string.err_flash), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The alert leaves the screen-light icon as it was.
		assertEquals(0xFFFFFFFF, phonePixel(a));
	}

	@Test
	public void screenLightColoursBackgroundFadesControlsAndSetsBrightness() {
		// The keys keep their stored spelling. With these values the tests expect brightness 0.625
		// while lit and 0.15 once off.
		prefs().edit().putInt("COLOR_SCREEN", GREEN).putInt("BRITHNESS_INTENSITY", 15)
				.putInt("BRITHNESS_INTENSITY_NORMAL", 6).commit();
		MainActivity a = launch().get();
		View main = a.findViewById(R.id.rlMain), ad = a.findViewById(R.id.adView1);
		a.findViewById(R.id.ivPhone).performClick();
		dragPower(a, true);
		// The background change arrives through the main looper, so it is awaited rather than
		// checked at once.
		waitFor(() -> main.getBackground() instanceof ColorDrawable);
		assertEquals(GREEN, ((ColorDrawable) main.getBackground()).getColor());
		assertEquals(View.INVISIBLE, ad.getVisibility());
		// The settings icon fades to alpha 4 of 255 while lit and returns to 255 at power-off.
		assertEquals(4, ((ImageView) a.findViewById(R.id.ivParam)).getImageAlpha());
		assertEquals(0.625f, a.getWindow().getAttributes().screenBrightness, 1e-6);

		dragPower(a, false);
		waitFor(() -> !(main.getBackground() instanceof ColorDrawable));
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(255, ((ImageView) a.findViewById(R.id.ivParam)).getImageAlpha());
		assertEquals(0.15f, a.getWindow().getAttributes().screenBrightness, 1e-6);
	}

	@Test
	public void wheelSetsStepWithTickAndBlinksAtThatPeriod() {
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		// Centring the wheel at 0.55 of the scale should read step 5, and the move plays the
		// inter2 tick.
		dragWheel(a, 0.55f);
		assertEquals("5", text(a, R.id.tvGrad));
		assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.inter2));

		dragPower(a, true);
		for (long ms : phases(a, 5)) {
			// Each of five phases at step 5 must last between 120 and 450 ms.
			assertTrue("phase of " + ms + " ms", ms > 120 && ms < 450);
		}
		dragWheel(a, 0.05f);
		assertEquals("0", text(a, R.id.tvGrad));
		// At step 0 the button must settle on the steady on image.
		waitFor(() -> imageRes(a, R.id.ivBouton) == R.drawable.bt_power_on);
		c.pause().stop();
	}

	@Test
	public void wheelStepIsClampedAtBothEndsOfTheScale() {
		MainActivity a = launch().get();
		dragWheel(a, 1.15f);
		// Past the scale's right end the step reads SOS; before its left end it reads 0.
		assertEquals("SOS", text(a, R.id.tvGrad));
		dragWheel(a, -0.1f);
		assertEquals("0", text(a, R.id.tvGrad));
	}

	@Test
	public void sosBlinksThreeShortThreeLongThreeShort() {
		// Stored step 10 is shown as SOS.
		prefs().edit().putInt("BLINK_VALUE", 10).commit();
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		assertEquals("SOS", text(a, R.id.tvGrad));
		dragPower(a, true);
		// S: on, off, on, off, on; gap; O: on, off, on, off, on; gap; S: on, off
		List<Long> durations = phases(a, 14);
		String pattern = "";
		for (long ms : durations) {
			// 550 ms splits short phases from long ones, so the fourteen durations spell out the
			// Morse timing. A partial first phase still reads as s.
			pattern += ms < 550 ? "s" : "L";
		}
		assertEquals("sssssLLsLsLLss", pattern);
		c.pause().stop();
	}

	@Test
	public void settingsAndStepAreKeptFromOneStartToTheNext() {
		ActivityController<MainActivity> c = launch();
		dragWheel(c.get(), 0.35f);
		c.pause().stop();
		// Stopping the activity stores the wheel's step 3 under BLINK_VALUE, and the next launch
		// reads it back.
		assertEquals(3, prefs().getInt("BLINK_VALUE", -1));
		assertEquals("3", text(launch().get(), R.id.tvGrad));
	}

	@Test
	public void lightAtStartComesOnAndNeverStandByKeepsScreenOn() {
		// The light should be on at start with the button snapped to the slot's top. The screen is
		// kept on while lit, and the flag is cleared at power-off.
		prefs().edit().putBoolean("LIGHT_AT_START", true).putBoolean("NEVER_STANDBY", true).commit();
		MainActivity a = launch().get();
		assertEquals(R.drawable.bt_power_on, imageRes(a, R.id.ivBouton));
		assertEquals(a.findViewById(R.id.ivFente).getTop(), a.findViewById(R.id.ivBouton).getY(), 0);
		assertTrue(a.findViewById(R.id.rlMain).getKeepScreenOn());
		dragPower(a, false);
		assertFalse(a.findViewById(R.id.rlMain).getKeepScreenOn());
	}
}
