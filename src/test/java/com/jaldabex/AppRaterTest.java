/*
 * Checks the rating prompt against a preferences file named "apprater" that holds a start counter,
 * the time of the first start and a never-ask flag. Each test writes the counter and the
 * first-start time with startsBefore and then launches the main screen through AppDriver. Where a
 * prompt is expected, it opens it by clicking the exclamation icon and checks what the clicked
 * button does to the dialog, the icon, the flag and the activities started. The tests show that a
 * launch adds one to the counter, and that the icon appears only when both the count and the days
 * since the first start are high enough.
 */
package com.jaldabex;

import static com.jaldabex.AppDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	/**
	 * 24 * 60 * 60 = 86,400 is an int, and multiplying by 1000L turns it into the long 86,400,000
	 * ms, so days * DAY is also computed in long.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	static SharedPreferences rater() {
		// Mode 0 is the private mode. The tests read launch_count from this file after a launch,
		// so it is the file the app's counter writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/** Brings the counter to the start before this one, the first start the given days ago. */
	static void startsBefore(long count, long days) {
		// commit writes synchronously, so the values are stored before the launch reads them.
		// Count 9 becomes 10 on that launch.
		rater().edit().putLong("launch_count", count).putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
	}

	static Dialog openPrompt(MainActivity a) {
		View icon = a.findViewById(R.id.ivExcl);
		// getLatestDialog returns the dialog shown most recently, so the icon must be visible and
		// its click must open the prompt.
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rateOpensTheStorePageAndNeverAsksAgain() {
		startsBefore(9, 4);
		MainActivity a = launch().get();
		Dialog prompt = openPrompt(a);
		prompt.findViewById(R.id.btRate).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.jaldabex"), store.getData());
		assertFalse(prompt.isShowing());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ivExcl).getVisibility());
		assertTrue(rater().getBoolean("dontshowagain", false));
	}

	@Test
	public void rateOpensTheWebPageWhereNoStoreAnswers() {
		// Only this web URI gets a resolving activity. With checkActivities(true), starting an
		// intent that nothing resolves throws, so the store URI fails and the web page must be
		// what gets started.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.jaldabex"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		startsBefore(9, 4);
		MainActivity a = launch().get();
		openPrompt(a).findViewById(R.id.btRate).performClick();
		assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void remindMeOnlyClosesThePrompt() {
		startsBefore(9, 4);
		MainActivity a = launch().get();
		Dialog prompt = openPrompt(a);
		prompt.findViewById(R.id.btRemindMe).performClick();
		assertFalse(prompt.isShowing());
		// Null means no activity was started at all.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivExcl).getVisibility());
		assertFalse(rater().getBoolean("dontshowagain", false));
	}

	@Test
	public void dontShowAgainHidesThePromptAndStopsCounting() {
		startsBefore(9, 4);
		MainActivity a = launch().get();
		Dialog prompt = openPrompt(a);
		prompt.findViewById(R.id.btDontShowAgain).performClick();
		assertFalse(prompt.isShowing());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ivExcl).getVisibility());

		// The second launch leaves the counter at 10 once the never-ask flag is set, and the icon
		// stays hidden.
		MainActivity next = launch().get();
		assertEquals(10, rater().getLong("launch_count", 0));
		assertEquals(View.INVISIBLE, next.findViewById(R.id.ivExcl).getVisibility());
	}

	@Test
	public void promptWaitsForTenStartsAndFourDays() {
		// 8 + 1 = 9 starts after 5 days is too few starts; 20 + 1 = 21 starts after 3 days is too
		// few days.
		startsBefore(8, 5);
		assertEquals(View.INVISIBLE, launch().get().findViewById(R.id.ivExcl).getVisibility());
		assertEquals(9, rater().getLong("launch_count", 0));
		startsBefore(20, 3);
		assertEquals(View.INVISIBLE, launch().get().findViewById(R.id.ivExcl).getVisibility());
	}
}
