/*
 * Checks that both share buttons wrap a plain-text ACTION_SEND intent in a system chooser, and
 * that the exit button finishes the screen. The shared text must be a prefix of the
 * now_i_know_everything string. Only the Facebook text may run past Constant.MAX_TWITTER_LENGTH,
 * so the Twitter text may be cut short.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void sharesTheTourThroughThePhonesAppsAndEnds() {
		ActivityShare activity = Robolectric.buildActivity(ActivityShare.class).setup().get();
		String text = activity.getString(R.string.now_i_know_everything);
		for (int id : new int[] { R.id.fb_button, R.id.twitter_button }) {
			activity.findViewById(id).performClick();
			// Each click must start exactly one activity, because the next loop pass reads the
			// following started intent.
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser carries the send intent as EXTRA_INTENT, so it is unwrapped before its
			// action and type are checked.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			String shared = send.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(shared.length() <= Constant.MAX_TWITTER_LENGTH || id == R.id.fb_button);
			assertTrue(text.startsWith(shared));
		}
		activity.findViewById(R.id.exit_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
