/*
 * Plays SoundEvents one at a time from two FIFO queues, draining high priority before low. add
 * registers the manager as the event's listener, queues the event and starts playback if nothing
 * is playing. Each event's onCompletion clears mCurrent and calls play for the next one. pause and
 * start toggle a flag that play checks. release drops the context, after which play only clears
 * mPlaying.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SoundManager implements OnSoundEventListener {

	private String						LOG_TAG			= getClass().getSimpleName();

	private List<SoundEvent>			mHighPrioList	= new ArrayList<SoundEvent>();
	private List<SoundEvent>			mLowPrioList	= new ArrayList<SoundEvent>();

	private SoundEvent					mCurrent;
	private boolean						mPlaying		= false;
	private boolean						mPaused			= false;

	// Context is only needed to play sound files (resources) through SoundEvent.
	// Caller must take care of setting and releasing context.
	private Context						mContext;

	public SoundManager(Context context) {
		mContext = context;
	}

	public void release() {
		MyLog.d(LOG_TAG, "release()");
		if (mContext != null) {
			if (mCurrent != null) {
				mCurrent.stop();
				mCurrent = null;
				mHighPrioList.clear();
				mLowPrioList.clear();
			}
			mContext = null;
		}
	}

	public void add(SoundEvent event) {
		MyLog.d(LOG_TAG, "add(...)");
		// Null events are ignored. Example: while low event L1 plays, adding L2 and then H1 queues
		// both, and when L1 completes H1 plays before L2.
		if (event != null) {
			event.setOnSoundEventListener(this);

			if (SoundEvent.PRIO_HIGH == event.getPriority()) {
				mHighPrioList.add(event);
			} else {
				mLowPrioList.add(event);
			}

			if (!mPlaying) {
				play(mContext);
			} else {
				MyLog.w(LOG_TAG, "   Already playing, queueing sound");
			}
		}

	}

	private void play(Context context) {
		MyLog.d(LOG_TAG, "play(...)");
		if (mContext != null) {
			// While paused, nothing new starts and mPlaying keeps its value. start then resumes
			// the current event if one was playing, or otherwise calls play.
			if (!mPaused) {
				if (!mHighPrioList.isEmpty()) {
					MyLog.d(LOG_TAG, "   playing high-prio sound");
					mCurrent = mHighPrioList.remove(0);
					// Marked before the event starts, since an event that completes at once calls
					// back into play() and may clear it.
					mPlaying = true;
					mCurrent.play(context);
				} else if (!mLowPrioList.isEmpty()) {
					MyLog.d(LOG_TAG, "   playing low-prio sound");
					mCurrent = mLowPrioList.remove(0);
					mPlaying = true;
					mCurrent.play(context);
				} else {
					MyLog.d(LOG_TAG, "   nothing more to play");
					// With mPlaying false, the next add starts playback at once.
					mPlaying = false;
				}
			} else {
				MyLog.w(LOG_TAG, "   paused.");
			}
		} else {
			mPlaying = false;
			MyLog.e(LOG_TAG, "   no context!");
		}

	}

	public void pause() {
		MyLog.d(LOG_TAG, "pause()");
		mPaused = true;
		if (mPlaying)
			if (mCurrent != null)
				mCurrent.pause();
	}

	public void start() {
		MyLog.d(LOG_TAG, "start()");
		mPaused = false;
		if (mPlaying) {
			if (mCurrent != null)
				mCurrent.start();
		} else {
			play(mContext);
		}
	}

	@Override
	public void onCompletion(SoundEvent event) {
		MyLog.d(LOG_TAG, "onCompletion(...)");
		// A SoundEvent that fails to start calls this synchronously from inside play, so one play
		// call can pass through several failing events in a row.
		mCurrent = null;
		play(mContext);
	}

}
