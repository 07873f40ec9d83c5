/*
 * A HorizontalScrollView with only the constructor that layout inflation calls, adding no
 * behaviour of its own.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The route strip's scroll view, as the sightseeing layout declares it.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
