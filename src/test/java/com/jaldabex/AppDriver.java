package com.jaldabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as its user and its launcher would, for the tests and the start. */
class AppDriver {

	/** Starts the activity that the launcher intent names: create, start, resume, visible, focus. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jaldabex");
		try {
			// The activity class is taken from the manifest's launcher entry, so the test starts
			// whatever the launcher would start.
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() runs create, start, resume and visible. The cast holds only while the
			// launcher activity is MainActivity.
			return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup().windowFocusChanged(true);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time and meta state is 0, as for a fresh single touch. The event
		// is recycled once it is dispatched.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Drags the power button to the top (on) or the bottom (off) of its slot and lets it go. */
	static void dragPower(MainActivity a, boolean on) {
		View slot = a.findViewById(R.id.ivFente), button = a.findViewById(R.id.ivBouton);
		// Aims 10 px inside the chosen end of the slot. The status bar height is then added to the
		// event y.
		float y = on ? slot.getTop() + 10 : slot.getTop() + slot.getHeight() - button.getHeight() - 10;
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_MOVE, 5, y + 5 + a.getStatusBarHeight());
		touch(button, MotionEvent.ACTION_UP, 5, y + 5 + a.getStatusBarHeight());
	}

	/** Drags the wheel so that its centre stands at the given fraction of the scale. */
	static void dragWheel(MainActivity a, float fraction) {
		View wheel = a.findViewById(R.id.ivMolette), scale = a.findViewById(R.id.ivGrad);
		// Left edge that puts the wheel's centre at the fraction: scale at x 0, width 200, wheel
		// 40 and fraction 0.55 give 110 - 20 = 90.
		float x = scale.getX() + fraction * scale.getWidth() - wheel.getWidth() / 2;
		touch(wheel, MotionEvent.ACTION_DOWN, 0, 5);
		touch(wheel, MotionEvent.ACTION_MOVE, x, 5);
		touch(wheel, MotionEvent.ACTION_UP, x, 5);
	}

	static int imageRes(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The colour of the light-source icon [ivPhone] at a point inside its shape. */
	static int phonePixel(Activity a) {
		// Pixel (5, 40) is taken to lie inside the icon's shape.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivPhone)).getDrawable()).getBitmap().getPixel(5, 40);
	}

	/** Runs the main looper until the condition holds, for work that worker threads post to it. */
	static void waitFor(BooleanSupplier condition) {
		// Waits at most 3 s of wall time. Idling each round runs what workers have posted to the
		// main looper. The 5 ms sleep lets them go on.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached");
	}
}
