/*
 * Two share buttons send the same tour-end text through the system chooser, the Twitter one first
 * cut to Constant.MAX_TWITTER_LENGTH characters. Analytics tracking starts and records the
 * tour-end page on every resume and stops on every pause, so each visible period is tracked once.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The end of the tour: the rider may share it through the phone's own apps.
 */
public class ActivityShare extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);

		findViewById(R.id.fb_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(getString(R.string.now_i_know_everything), R.string.share_facebook);
			}
		});

		findViewById(R.id.twitter_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tweet = getString(R.string.now_i_know_everything);
				// substring counts UTF-16 chars, so a text one char over the limit loses only its
				// last char; the Facebook path sends the text whole.
				if (tweet.length() > Constant.MAX_TWITTER_LENGTH) {
					tweet = tweet.substring(0, Constant.MAX_TWITTER_LENGTH);
				}
				share(tweet, R.string.share_twitter);
			}
		});

		findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A plain-text ACTION_SEND wrapped in a chooser, so the rider picks the target app each time;
	 * titleId only titles the chooser.
	 */
	private void share(String text, int titleId) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(titleId)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SightseeingApplication) getApplication()).startTracking();
		((SightseeingApplication) getApplication()).trackActivity(Analytics.Page.TOUR_END.getPage());
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SightseeingApplication) getApplication()).stopTracking();
	}
}
