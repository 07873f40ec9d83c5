/*
 * Tests that a language chosen in the settings screen takes effect in the screens left open
 * beneath it. The intro opens settings from its menu. When settings closes and the intro resumes,
 * the intro finishes and starts itself again, and the new copy shows the chosen language. The
 * chosen locale is stored in shared preferences under Constant.LOCALE. The ticket information
 * screen restarts the same way when settings has been opened above it.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Chooses a language in the settings that the intro opens, and returns the intro that shows next. */
	private static ActivityController<ActivityIntro> choose(ActivityController<ActivityIntro> intro, int language) {
		shadowOf(intro.get()).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(intro.get()).getNextStartedActivity();
		// Pausing the intro before settings is built follows the lifecycle of a screen covered by
		// another, so the later resume is where the intro notices the change.
		intro.pause();
		ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, settings).setup().get();
		activity.findViewById(language).performClick();
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
		// Resuming is what makes the intro compare languages, so it must come after the back click
		// has closed settings.
		intro.resume();
		assertTrue(intro.get().isFinishing());
		// The restarted intro is built from the intent the finishing one started, so callers must
		// go on with the returned controller and drop the old one.
		ActivityController<ActivityIntro> next = Robolectric.buildActivity(ActivityIntro.class,
				shadowOf(intro.get()).getNextStartedActivity()).setup();
		// Runs the new intro's main-looper tasks due within four seconds before its buttons are
		// read; the same wait follows the first setup in the test.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return next;
	}

	private static String startButton(ActivityController<ActivityIntro> intro) {
		return ((Button) intro.get().findViewById(R.id.button2)).getText().toString();
	}

	@Test
	public void theChosenLanguageShowsWhenTheIntroResumes() {
		ActivityController<ActivityIntro> intro = Robolectric.buildActivity(ActivityIntro.class).setup();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("Start the tour", startButton(intro));

		// Each call returns a fresh controller, so intro is reassigned; reading the old one would
		// show the old language.
		intro = choose(intro, R.id.swedish_button);
		assertEquals(Constant.LOCALE_SV, intro.get().getSharedPreferences(Constant.PREFERENCES, 0).getString(Constant.LOCALE, ""));
		assertEquals("Starta turen", startButton(intro));

		intro = choose(intro, R.id.english_button);
		assertEquals("Start the tour", startButton(intro));
	}

	@Test
	public void theTicketListRestartsInTheLanguageChosenAboveIt() {
		ActivityController<ActivityTicketInformation> tickets = Robolectric.buildActivity(ActivityTicketInformation.class).setup();
		tickets.pause();
		// Here settings is built without a start intent, and clicking the Swedish button alone
		// saves the choice; no back click is needed before the ticket list resumes.
		Robolectric.buildActivity(ActivitySettings.class).setup().get().findViewById(R.id.swedish_button).performClick();
		tickets.resume();
		assertTrue(tickets.get().isFinishing());
		ActivityTicketInformation again = Robolectric.buildActivity(ActivityTicketInformation.class,
				shadowOf(tickets.get()).getNextStartedActivity()).setup().get();
		// The rebuilt screen's first button carries the Swedish text, which shows that the locale
		// was applied during the restart.
		assertEquals("Köp biljett", ((Button) again.findViewById(R.id.button1)).getText().toString());
	}
}
