package com.cydato.vasttrafik.sightseeing;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Animates a POI bubble from its small icon in the scrolling route row up to the large panel, and
 * back again. The state only moves forward from NOT_STARTED to ACTIVE to DONE, so each instance
 * animates up once and down once.
 */
public class Bubble {

	final private String LOG_TAG = this.getClass().getSimpleName();

	private final static int ANIMATION_TIME = 500;

	public final static int STATE_NOT_STARTED = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_DONE = 3;

	// The activity bubble belongs to
	private Activity mContext;

	private int mState;
	private int mOffset;

	// Left corner of weird little pointer
	public ImageView mPointerBlueprint;

	private int mSmallTop;
	private int mSmallLeft;
	private int mSmallBottom;
	private float mSmallWidth;
	private float mSmallHeight;

	private int mBigTop;
	private int mBigLeft;
	private int mBigRight;
	private int mBigBottom;
	private float mBigWidth;
	private float mBigHeight;

	public Bubble(Activity context) {
		mState = STATE_NOT_STARTED;
		mContext = context;
	}

	/**
	 * @param fromView
	 *            The image view the bubble grows from
	 * @param myPoi
	 *            The Poi the bubble shows
	 */
	public void animateUp(final ImageView fromView, Poi myPoi) {

		MyLog.i(LOG_TAG, "animateUp()");
		if (STATE_NOT_STARTED == mState) {
			final RelativeLayout bubbleView = (RelativeLayout) mContext
					.findViewById(R.id.stor_bubbla);
			final HorizontalScrollView scrollView = (HorizontalScrollView) mContext
					.findViewById(R.id.route_scroll);

			final RelativeLayout animView = (RelativeLayout) mContext
					.findViewById(R.id.bubble_anim);

			final ImageView pointer = (ImageView) mContext
					.findViewById(R.id.pointer);
			final ImageView image = (ImageView) mContext
					.findViewById(R.id.poi_view);

			// Set the poi images and bubbels
			final int resource = myPoi.getImageResourceId(mContext);
			image.setImageResource(resource);

			// "Clear" the old view
			fromView.setVisibility(View.INVISIBLE);

			// set the new bubbeldude
			fromView.setImageResource(R.drawable.stor_bubbla_pil);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fromView
					.getLayoutParams();

			// Check how far from the heading we're off
			mOffset = lp.leftMargin + fromView.getMeasuredWidth() / 2;

			// Allign the bubble so it looks like it is slightly below the head.
			lp.leftMargin = mOffset - (mPointerBlueprint.getMeasuredWidth() / 2);
			lp.topMargin = 0;

			// Set the layout
			fromView.setLayoutParams(lp);

			// Relative to the animView layer
			mSmallTop = fromView.getTop() + scrollView.getTop();
			mSmallLeft = fromView.getLeft();
			mSmallBottom = fromView.getTop() + scrollView.getTop()
					+ fromView.getHeight();

			// Stored as float so the ratios below use floating-point division.
			mSmallWidth = (fromView.getRight() - mSmallLeft);
			mSmallHeight = (mSmallBottom - mSmallTop);

			Log.d(LOG_TAG, mSmallTop + " " + mSmallLeft + " " + mSmallBottom);
			// Relative to the screen.
			mBigTop = animView.getTop();
			mBigLeft = animView.getLeft();
			mBigRight = animView.getRight();
			mBigBottom = animView.getBottom();

			mBigWidth = mBigRight - mBigLeft;
			mBigHeight = mBigBottom - mBigTop;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pointer
					.getLayoutParams();

			// Align the pointer under the bubble's position in the scrolled row
			params.leftMargin = mOffset - (mPointerBlueprint.getMeasuredWidth() / 2) - scrollView.getScrollX() - mBigLeft;

			pointer.setLayoutParams(params);

			// The actual animation
			AnimationSet set = new AnimationSet(true);

			// Starts at the small-to-big ratio and grows to 1, pivoting at the top-left so that
			// corner follows the translation. A 40 px icon and a 400 px panel start at 0.1. The
			// panel must already be laid out with a non-zero size.
			Animation animation = new ScaleAnimation(
					mSmallWidth / mBigWidth, 1.0f, mSmallHeight / mBigHeight,
					1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(ANIMATION_TIME);
			set.addAnimation(animation);

			// Starts at the icon's position relative to the panel, corrected for the current
			// scroll, and ends at the panel's own origin.
			animation = new TranslateAnimation(
					Animation.ABSOLUTE,
					mSmallLeft - mBigLeft - scrollView.getScrollX(),
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, mSmallTop - mBigTop,
					Animation.ABSOLUTE, 0.0f);
			animation.setDuration(ANIMATION_TIME);
			set.addAnimation(animation);

			set.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				// Swaps the animating copy for the real bubble and shows the source view again,
				// now with the arrow image.
				public void onAnimationEnd(Animation animation) {
					animView.setVisibility(View.GONE);
					bubbleView.setVisibility(View.VISIBLE);
					fromView.setVisibility(View.VISIBLE);
				}

			});

			animView.setVisibility(View.VISIBLE);
			animView.startAnimation(set);

			// The state changes at once, not when the animation ends, so animateDown is accepted
			// while this animation is still running.
			setState(STATE_ACTIVE);
		} else {
			MyLog.e(LOG_TAG, "   Wrong state "+mState+" expected "+STATE_NOT_STARTED);
		}
	}

	/**
	 * @param toView
	 *            The compass heading the bubble should be placed in when the
	 *            animation is over.
	 * @param next
	 *            Run when the animation is done, or at once if the bubble is
	 *            not active. May be null.
	 */
	public void animateDown(final ImageView toView, final Runnable next) {

		MyLog.i(LOG_TAG, "animateDown()");
		if (STATE_ACTIVE == mState) {
			final RelativeLayout bubbleView = (RelativeLayout) mContext
					.findViewById(R.id.stor_bubbla);
			final RelativeLayout animView = (RelativeLayout) mContext
					.findViewById(R.id.bubble_anim);

			final HorizontalScrollView scrollView = (HorizontalScrollView) mContext
					.findViewById(R.id.route_scroll);

			final ImageView pointer = (ImageView) mContext
					.findViewById(R.id.pointer);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pointer
					.getLayoutParams();

			// Allign the pointer so it looks like it is slightly below the
			// bubal
			params.leftMargin = mOffset - (mPointerBlueprint.getMeasuredWidth() / 2) - scrollView.getScrollX() - mBigLeft;
			
			pointer.setLayoutParams(params);

			// The actual animation
			AnimationSet set = new AnimationSet(true);

			// The reverse of animateUp. It uses the scroll position at this moment, so the bubble
			// shrinks to where the icon is now.
			Animation animation = new ScaleAnimation(1.0f, mSmallWidth
					/ mBigWidth, 1.0f, mSmallHeight / mBigHeight,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(ANIMATION_TIME);
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, mSmallLeft - mBigLeft - scrollView.getScrollX(),
					Animation.ABSOLUTE, 0.0f, 
					Animation.ABSOLUTE, mSmallTop - mBigTop);
			animation.setDuration(ANIMATION_TIME);
			set.addAnimation(animation);

			set.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {

					// Re-put the image on the old bubbels and remove the
					// animation one.
					toView.setVisibility(View.VISIBLE);
					animView.setVisibility(View.INVISIBLE);

					// The animation is done, run our obligatory next() method.
					if (next != null) {
						next.run();
					}
				}

			});

			// Remove the image from the old bubbel.
			toView.setVisibility(View.INVISIBLE);

			// Position the view around the offset once it has been laid out
			// and its size is known.
			MyOnGlobalLayoutListenerImageView gll = new MyOnGlobalLayoutListenerImageView();
			gll.view = toView;
			gll.offsetX = mOffset;
			// The listener repositions the view on the next layout pass, once its new size is
			// measured.
			toView.getViewTreeObserver().addOnGlobalLayoutListener(gll);

			toView.setImageResource(R.drawable.liten_bubbla_bock);

			bubbleView.setVisibility(View.INVISIBLE);

			animView.setVisibility(View.VISIBLE);
			animView.startAnimation(set);

			setState(STATE_DONE);
		} else {
			MyLog.w(LOG_TAG, "   Wrong state "+mState+" expected "+STATE_ACTIVE);
			// Invoke next
			if (next!=null) 
				next.run();
		}
	}

	/**
	 * @param x
	 *            The current offset of the horizontal scroll.
	 * 
	 */
	public void onScrollChange(int x) {
		MyLog.d(LOG_TAG, "onScrollChange("+x+")");
		
		if (STATE_ACTIVE == mState) {

			if (mOffset < x) {
			}

		}
	}

	public int getOffset() {
		return mOffset;
	}

	public int getState() {
		return mState;
	}

	private void setState(int state) {
		MyLog.d(LOG_TAG, "Changed state to "+state);
		mState = state;
	}
	
	class MyOnGlobalLayoutListenerImageView implements
		ViewTreeObserver.OnGlobalLayoutListener {
		public ImageView view;
		public int offsetX;

		public void onGlobalLayout() {

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Centres the view on offsetX and aligns its bottom with the blueprint's bottom. For a
			// 60 px pointer and a 40 px view, topMargin is 20.
			lp.leftMargin = offsetX - view.getMeasuredWidth() / 2;
			lp.topMargin = mPointerBlueprint.getHeight() - view.getHeight();

			view.setLayoutParams(lp);

			// Removed after the first layout so the view is repositioned only once.
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			view = null;
		}
	}

}
