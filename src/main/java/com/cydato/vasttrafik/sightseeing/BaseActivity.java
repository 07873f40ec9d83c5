/*
 * Holds a static helper that any activity can call to show the closed-service dialog with its
 * spoken message.
 */
package com.cydato.vasttrafik.sightseeing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Base of the app's plain screens.
 */
public class BaseActivity extends Activity {

	/**
	 * Shows that the service is closed, with the message spoken through a SoundPlayer that stops
	 * when the dialog closes.
	 */
	public static void showClosedDialog(Activity activity) {
		final SoundPlayer player = new SoundPlayer();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_closed_title)
				.setMessage(R.string.app_closed_message)
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						player.stopAudio();
					}
				})
				.show();
		// Playback starts after show(); dismissing the dialog in any way, the OK button included,
		// stops it through the dismiss listener.
		player.playAudio(activity, R.raw.closed_info);
	}
}
