/*
 * Robolectric tests of ActivityIntro and the application start. They check prices and language
 * after launch, the screens each button and menu item opens, the results that come back from the
 * ticket screens, and the dialogs shown when the intro animation ends. Each case builds a fresh
 * intro through intro() and reads dialogs through dialogTitles, so only the current intro's
 * showing dialogs count.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	private static ActivityIntro intro() {
		ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
		// Four seconds of looper time let the animation end and its closing dialogs appear.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return intro;
	}

	private static List<CharSequence> dialogTitles(Activity owner) {
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs from earlier intros stay in ShadowDialog's list, so closed ones and those
			// owned by other activities are skipped; the order kept here is compared as a list.
			if (dialog.isShowing() && dialog.getOwnerActivity() == owner) {
				titles.add(shadowOf(dialog).getTitle());
			}
		}
		return titles;
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theAppStartsWithTheAssetsPricesAndTheDevicesLanguage() {
		SightseeingApplication app = (SightseeingApplication) RuntimeEnvironment.getApplication();
		// The prices come from the bundled assets; the youth price keeps two decimals.
		assertEquals("25 kr", PriceManager.getPrice(PriceType.SINGLE_ADULT));
		assertEquals("18.75 kr", PriceManager.getPrice(PriceType.SINGLE_YOUTH));
		assertEquals("150 kr", PriceManager.getPrice(PriceType.THREE_DAY_TICKET));
		// The application starts in the device's language and sets its resources' configuration to
		// the same language.
		assertEquals(Locale.getDefault().getLanguage(), app.getLocale());
		assertEquals(app.getLocale(), app.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void theIntroOpensTheTourTheTicketsAndTheSettings() {
		ActivityIntro activity = intro();
		assertEquals(Constant.SCREEN_HDPI, ActivitySettings.getDpi(activity));
		activity.findViewById(R.id.button1).performClick();
		// button1 starts ticket information for a result, which is how results 1 and 6 come back
		// further down.
		ShadowActivity.IntentForResult tickets = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityTicketInformation.class.getName(), tickets.intent.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.ticket);
		assertEquals(ActivityTicketInformation.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(ActivitySettings.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.ride);
		assertEquals(ActivityFindStation.class.getName(), started(activity));

		activity = intro();
		activity.findViewById(R.id.button2).performClick();
		assertEquals(ActivityFindStation.class.getName(), started(activity));
		assertTrue(activity.isFinishing());

		// Result 1 from the ticket screens goes on to the tour, result 6 asks for GPS.
		activity = intro();
		shadowOf(activity).receiveResult(new Intent(activity, ActivityTicketInformation.class), 1, null);
		assertEquals(ActivityFindStation.class.getName(), started(activity));
		activity = intro();
		// Clears earlier dialogs so getLatestDialog can only be the one that result 6 opens.
		ShadowDialog.reset();
		shadowOf(activity).receiveResult(new Intent(activity, ActivityTicketInformation.class), 6, null);
		assertEquals(activity.getString(R.string.missing_gps), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void theAnimationEndsWithTheDialogsThatApply() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityIntro activity = intro();
		// The time dialog shows before 06:00 and from 22:00.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		List<CharSequence> expected = new ArrayList<CharSequence>();
		// With the network provider on, the time dialog is the only one expected, and only at
		// night.
		if (hour < 6 || hour >= 22) {
			expected.add(context.getString(R.string.dialog_time_header));
		}
		assertEquals(expected, dialogTitles(activity));

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network provider and no active network, the GPS dialog comes first, then the
		// time dialog if due, and the no-data dialog last.
		shadowOf(network).setActiveNetworkInfo(null);
		activity = intro();
		expected.add(0, context.getString(R.string.missing_gps));
		expected.add(context.getString(R.string.no_data_header));
		assertEquals(expected, dialogTitles(activity));
	}

	@Test
	public void theGpsDialogGoesEachTimeTheGpsIsBack() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityIntro activity = intro();
		String gps = activity.getString(R.string.missing_gps);
		// Two rounds show that the dialog comes back after it has been closed once, not only the
		// first time.
		for (int i = 0; i < 2; i++) {
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			ShadowLooper.idleMainLooper();
			assertTrue(dialogTitles(activity).contains(gps));
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			ShadowLooper.idleMainLooper();
			assertFalse(dialogTitles(activity).contains(gps));
		}
	}
}
