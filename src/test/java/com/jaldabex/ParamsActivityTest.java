/*
 * Checks the settings screen as the main screen opens and closes it. Each test instance launches
 * its own main screen. openSettings taps the settings icon, catches the intent started for a
 * result and builds the settings activity from that intent. close taps OK or Cancel, passes the
 * settings activity's result code and intent back, then resumes the main screen. The tests check
 * the controls' starting values, the palette's colour and cursor, and what the main screen does
 * with the returned settings.
 */
package com.jaldabex;

import static com.jaldabex.AppDriver.dragPower;
import static com.jaldabex.AppDriver.launch;
import static com.jaldabex.AppDriver.phonePixel;
import static com.jaldabex.AppDriver.touch;
import static com.jaldabex.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ParamsActivityTest {

	/**
	 * The colour expected both at the palette's centre and at point (80, 70).
	 */
	static final int PALETTE = 0xFFE53935;

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh launch.
	 */
	ActivityController<MainActivity> main = launch();
	/**
	 * Set by openSettings and reused by close, so close works only after openSettings.
	 */
	ShadowActivity.IntentForResult request;

	/** Taps the settings icon and opens the settings screen with the intent that the tap started. */
	ParamsActivity openSettings() {
		main.get().findViewById(R.id.ivParam).performClick();
		request = shadowOf(main.get()).getNextStartedActivityForResult();
		// The main screen is paused and stopped while settings cover it; close restarts and
		// resumes it.
		main.pause().stop();
		return Robolectric.buildActivity(ParamsActivity.class, request.intent).setup().windowFocusChanged(true).get();
	}

	/** Taps the button and hands the settings screen's result back to the main screen. */
	MainActivity close(ParamsActivity p, int button) {
		p.findViewById(button).performClick();
		assertTrue(p.isFinishing());
		// Hands back the request's intent with the settings' result code and intent, as the
		// finished activity would.
		shadowOf(main.get()).receiveResult(request.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return main.restart().resume().get();
	}

	static void pick(ParamsActivity p, float x, float y) {
		View palette = p.findViewById(R.id.ivColor);
		touch(palette, MotionEvent.ACTION_DOWN, x, y);
		// A down and then a move at the same point.
		touch(palette, MotionEvent.ACTION_MOVE, x, y);
	}

	@Test
	public void settingsOpenWithCurrentValuesAndOkAppliesNewOnes() {
		ParamsActivity p = openSettings();
		CheckBox sound = p.findViewById(R.id.cbHP);
		SeekBar brightness = p.findViewById(R.id.skBrightness);
		assertTrue(sound.isChecked());
		assertTrue(((CheckBox) p.findViewById(R.id.cbNeverStandBy)).isChecked());
		// Starting values: sound and never-standby are checked, and brightness is 30.
		assertEquals(30, brightness.getProgress());
		sound.setChecked(false);
		brightness.setProgress(15);
		View palette = p.findViewById(R.id.ivColor);
		pick(p, palette.getWidth() / 2, palette.getHeight() / 2);

		MainActivity a = close(p, R.id.btOK);
		// The unchecked sound box comes back as a KEEP_WHEN_STANDBY extra of false; the default of
		// true would fail this check if the extra were missing.
		assertFalse(shadowOf(p).getResultIntent().getBooleanExtra("KEEP_WHEN_STANDBY", true));
		View background = a.findViewById(R.id.rlMain);
		a.findViewById(R.id.ivPhone).performClick();
		dragPower(a, true);
		assertFalse(shadowOf(a.soundPool).wasResourcePlayed(R.raw.inter1));
		waitFor(() -> background.getBackground() instanceof ColorDrawable);
		assertEquals(PALETTE, ((ColorDrawable) background.getBackground()).getColor());
		// Progress 15 gives the same 0.625 that a stored intensity of 15 gives in the main screen
		// tests.
		assertEquals(0.625f, a.getWindow().getAttributes().screenBrightness, 1e-6);
	}

	@Test
	public void cancelHandsBackTheOldValues() {
		ParamsActivity p = openSettings();
		((CheckBox) p.findViewById(R.id.cbHP)).setChecked(false);
		MainActivity a = close(p, R.id.btCancel);
		dragPower(a, true);
		// Cancel hands back the old values, so the switch sound still plays.
		assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.inter1));
	}

	@Test
	public void paletteTintsPreviewAndMovesCursorUnderTheFinger() {
		ParamsActivity p = openSettings();
		View palette = p.findViewById(R.id.ivColor), cursor = p.findViewById(R.id.ivCursor);
		pick(p, 80, 70);
		assertEquals(PALETTE, phonePixel(p));
		// The cursor is centred on the touch: palette left plus 80, minus half the cursor's width.
		assertEquals(palette.getX() + 80 - cursor.getWidth() / 2, cursor.getX(), 0);
		assertEquals(palette.getY() + 70 - cursor.getHeight() / 2, cursor.getY(), 0);
	}

	@Test
	public void paletteBesideItsShapeGivesWhite() {
		ParamsActivity p = openSettings();
		pick(p, 80, 70);
		// A touch beside the palette's shape gives white, even after a colour has been picked.
		pick(p, 2, 2);
		assertEquals(0xFFFFFFFF, phonePixel(p));
	}
}
