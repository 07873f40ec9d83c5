package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * A view representing a MapView marker information balloon. It shows the
 * title of an overlay item and hides itself when tapped.
 */
public class BalloonOverlayView extends FrameLayout {

	private String LOG_TAG = this.getClass().getSimpleName();

	private LinearLayout layout;
	private TextView title;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context
	 *            - The activity context.
	 * @param balloonBottomOffset
	 *            - The bottom padding (in pixels) to be applied when rendering
	 *            this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		MyLog.d(LOG_TAG, "BalloonOverlayView()");

		// 10 px of padding on each side. The bottom offset lifts the balloon above its anchor
		// point.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, the inflated content is attached to layout and v is layout
		// itself. The lookups below search inside it.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);

		title = (TextView) v.findViewById(R.id.balloon_item_title);
		
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.balloon);
		// A tap hides only the inner layout while the frame stays attached. The next setData makes
		// it visible again.
		ll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		
		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item
	 *            - The overlay item containing the title to show.
	 */
	public void setData(OverlayItem item) {
		MyLog.d(LOG_TAG, "setData()");
		
		layout.setVisibility(View.VISIBLE);
		// A null title hides the TextView so it takes no space.
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}
	}

}
