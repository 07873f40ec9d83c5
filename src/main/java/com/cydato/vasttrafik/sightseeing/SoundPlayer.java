/*
 * Plays a single raw-resource clip at a time. It reports the end of the clip through one
 * MediaPlayer.OnCompletionListener, whether the clip finished, errored, failed to start or was
 * stopped with stopAudio. The player is released and set to null after each clip, which lets the
 * next playAudio call create a new one.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public int						id;
	private String					LOG_TAG	= getClass().getSimpleName();
	private MediaPlayer				mPlayer	= null;
	private MediaPlayer.OnCompletionListener		mCallback;

	public synchronized void playAudio(Context context, int id) {
		// A call made while a clip is still playing is ignored, and no callback is made.
		if (mPlayer == null) {
			try {
				// MediaPlayer.create() returns an already prepared player.
				mPlayer = MediaPlayer.create(context, id);
				mPlayer.setOnCompletionListener(this);
				mPlayer.setOnErrorListener(this);
				mPlayer.setVolume(1f, 1f);
				mPlayer.start();
			} catch (Exception e) {
				MyLog.e(LOG_TAG, e.toString());
				callback();
			}
		}
	}

	public synchronized void stopAudio() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			callback();
		}
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		MyLog.e(LOG_TAG, "Caught a MediaPlayer error:\n   what: " + arg1 + "\n   extra:" + arg2);

		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;

		callback();

		return true;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		mPlayer.release();
		mPlayer = null;
		callback();
	}

	private void callback() {
		if (mCallback != null) {
			// The listener receives null, not the MediaPlayer.
			mCallback.onCompletion(null);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener callback) {
		mCallback = callback;
	}
}
