/*
 * Plays one queued sound made of several raw-resource clips back to back on a single MediaPlayer.
 * play installs completion and error listeners, then starts clip 0. Each completion advances
 * mIndex and starts the next clip. After the last clip, or after any load or playback failure, the
 * player is reset and each registered OnSoundEventListener gets onCompletion. SoundManager relies
 * on that callback to move on to its next event.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundEvent {

	private final String					LOG_TAG				= getClass().getSimpleName();

	/**
	 * SoundManager checks only for PRIO_HIGH, so any other value is queued as low priority.
	 */
	public static final int					PRIO_HIGH			= 1;
	public static final int					PRIO_LOW			= 2;

	private MediaPlayer						mPlayer;

	private List<Integer>					mSoundResourceList	= new ArrayList<Integer>();
	private int								mPriority;
	/**
	 * Index of the clip now playing. The code here only ever advances it.
	 */
	private int								mIndex				= 0;
	private List<OnSoundEventListener>		mCallbackList		= new ArrayList<OnSoundEventListener>();
	private boolean							mPlayed				= false;
	private boolean							mPaused				= true;

	public SoundEvent(int priority) {
		mPlayer = new MediaPlayer();
		mPriority = priority;
	}

	public int getPriority() {
		return mPriority;
	}

	public void addSoundResource(int soundResource) {
		mSoundResourceList.add(soundResource);
	}

	public void clearSoundResource() {
		mSoundResourceList.clear();
	}

	/**
	 * Each call appends, so a listener registered twice is notified twice per event.
	 */
	public void setOnSoundEventListener(OnSoundEventListener callback) {
		mCallbackList.add(callback);
	}

	/**
	 * Releases the player, so this event cannot play again afterwards.
	 */
	public void stop() {
		mPlayer.release();
	}

	public void pause() {
		mPlayer.pause();
		mPaused = true;
	}

	public void start() {
		if (mPaused)
			mPlayer.start();
	}

	public void play(final Context context) {
		MyLog.d(LOG_TAG, "play(...)");

		mPlayer.setVolume(1f, 1f);

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// Example with three clips: the completions at index 0 and 1 start clips 1 and 2.
				// The third completion makes mIndex 3 and reaches the else branch.
				mIndex++;
				if (mIndex < mSoundResourceList.size()) {
					MyLog.d(LOG_TAG, "Playing clip with index " + mIndex);
					try {
						playAudio(context, mSoundResourceList.get(mIndex));						
					} catch (Exception e) {
						mPlayer.reset();
						if(!mCallbackList.isEmpty()) {
							for (OnSoundEventListener listener : mCallbackList) {
								listener.onCompletion(SoundEvent.this);
							}
						}						
						MyLog.d(LOG_TAG, e.toString());
					}
				} else {
					mPlayer.reset();
					if(!mCallbackList.isEmpty()) {
						for (OnSoundEventListener listener : mCallbackList) {
							listener.onCompletion(SoundEvent.this);
						}
					}
				}
			}
		});

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. A failed clip ends the event, as a clip that fails to load does.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				MyLog.e(LOG_TAG, "Caught a MediaPlayer error:\n   what: " + arg1 + "\n   extra:" + arg2);
				mPlayer.reset();
				for (OnSoundEventListener listener : mCallbackList) {
					listener.onCompletion(SoundEvent.this);
				}
				return true;
			}
		});

		// Set before the attempt, so an event whose first clip fails still counts as played.
		mPlayed = true;
		try {
			// An empty clip list throws IndexOutOfBoundsException here. It is caught below and
			// reported as completion.
			playAudio(context, mSoundResourceList.get(0));			
		} catch (Exception e) {
			mPlayer.reset();
			if(!mCallbackList.isEmpty()) {
				for (OnSoundEventListener listener : mCallbackList) {
					listener.onCompletion(SoundEvent.this);
				}
			}						
			MyLog.d(LOG_TAG, e.toString());
		}
	}

	private void playAudio(Context context, int id) throws IllegalArgumentException, IllegalStateException, IOException {
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
		// reset returns the player to the idle state that setDataSource requires, also after an
		// earlier clip has finished. The descriptor can be closed once setDataSource has it.
		// prepare is synchronous and blocks until the clip is ready.
		mPlayer.reset();
		mPlayer.setVolume(1f, 1f);
		mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
		afd.close();
		mPlayer.prepare();
		mPlayer.start();
	}

	public boolean isPlayed() {
		return mPlayed;
	}

	public void clearPlayed() {
		mPlayed = false;
	}
}
