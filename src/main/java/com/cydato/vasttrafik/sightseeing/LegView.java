/*
 * Draws stations as a horizontal track: a ring for each station, spaced at one pixel per meter of
 * straight-line distance from the previous station, with bars joining the rings. Adding stations
 * calls recalculateSize, which sets the width and height that onMeasure reports, and onDraw
 * recomputes the width as it draws. setDpi shrinks the sizes for low and medium density screens,
 * and the colour setters choose the paint for rings and bars and the paint for inner circles.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LegView extends View {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	public static final int SCREEN_LDPI = 1;
	public static final int SCREEN_MDPI = 2;
	public static final int SCREEN_HDPI = 3;
	
	public static final int METER_PER_PIXEL = 1;
	public static final float STATION_OUTER_RADIUS = 18;
	
	private static final float STATION_INNER_RADIUS = 8;
	
	private static final float LINE_SIZE = 12;
	
	private static final float X_OFFSET = 18;
	private static final float Y_OFFSET = 18;
	
	private static final int HEIGHT_OFFSET_MIRROR = 40;
	
	private static final int[] LINE_COLORS = {R.color.line_1, 
		R.color.line_2, 
		R.color.line_3, 
		R.color.line_4, 
		R.color.line_5,
		R.color.line_6,
		R.color.line_7,
		R.color.line_8,
		R.color.line_9,
		R.color.line_10,
		R.color.line_11,
		R.color.line_1,
		R.color.line_13};

	/**
	 * The alpha byte of this colour is zero; onDraw resets both paints to full opacity before
	 * drawing, so only the RGB part shows.
	 */
	private static final int DEFAULT_COLOR = 0x00FF0000;
	private static final int DEFAULT_BG_COLOR = 0;
	
	private static final int ALPHA_OPAQUE = 255;

	/**
	 * These are static, so setDpi on any instance changes them for every LegView.
	 */
	public static int mOuterRadius = (int)STATION_OUTER_RADIUS;
	public static int mHeightOffsetMirror = HEIGHT_OFFSET_MIRROR;
	private static int mLineSize = (int)LINE_SIZE;
    private static int mYoffset = (int)Y_OFFSET;
    private static int mXoffset = (int)X_OFFSET;
	
    /**
     * Set by recalculateSize and overwritten during onDraw; onMeasure reports them as they stand
     * and ignores the parent's measure specs.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mInnerRadius = (int)STATION_INNER_RADIUS;

    Paint mBrush;
    Paint mBrush_bg;

    Location mLocation;
    
	ArrayList<Station> mStationList;
	
	public LegView(Context context) {
		super(context);
		
		MyLog.d(LOG_TAG, "LegView(Context context)");
		
		initialize();
	}
	
	public LegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		MyLog.d(LOG_TAG, "LegView(Context context, AttributeSet attrs)");
		
		initialize();
	}
	
	public LegView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		MyLog.d(LOG_TAG, "LegView(Context context, AttributeSet attrs, int defStyle)");
		
		initialize();
	}
	
	/**
	 * Every constructor calls this, and the paints must exist before setColor and
	 * setBackgroundColor use them.
	 */
	private void initialize() {
		mStationList = new ArrayList<Station>();

        mBrush = new Paint();
        mBrush.setAlpha(ALPHA_OPAQUE);
        mBrush.setFlags(Paint.ANTI_ALIAS_FLAG);
        setColor(DEFAULT_COLOR);
        
        mBrush_bg = new Paint();
        mBrush_bg.setAlpha(ALPHA_OPAQUE);
        mBrush_bg.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Calls the overridden setBackgroundColor, which only colours the inner-circle paint and
        // leaves the view's own background as it is.
        setBackgroundColor(DEFAULT_BG_COLOR);
	}
	
    public void setLocation(Location in) {
    	MyLog.d(LOG_TAG, "setLocation(Location in)");
    	// A null argument is logged but still stored.
    	if (in == null) {
    		MyLog.e(LOG_TAG, "setLocation() got null argument!");
    	}
    	
    	mLocation = in;
    	
    	/**
    	 * Tell drawing system that it's time to redraw screen.
    	 * Can be called from non UI thread.
    	 */
    	postInvalidate();
    }
    
    public void addStation(Station in) {
    	MyLog.d(LOG_TAG, "addStation(Station in)");
    	// A null station is logged and still appended. Only the size is recomputed here; no redraw
    	// is requested.
    	if (in == null) {
    		MyLog.e(LOG_TAG, "addStation() got null argument!");
    	}
    	mStationList.add(in);
    	
    	recalculateSize();
    }
    
    public void addStationList(List<Station> stationList) {
    	MyLog.d(LOG_TAG, "addStationList(List<Station> stationList)");
    	// Keeps the caller's list instead of copying it, so later changes to that list show on the
    	// next draw. The cast throws if the list is not an ArrayList, and a null list fails at the
    	// size call on the next line.
    	mStationList = (ArrayList<Station>)stationList;
    	MyLog.d(LOG_TAG, "   Got "+mStationList.size()+" stations");
    	recalculateSize();
    }
    
    /**
     * SCREEN_HDPI and unknown values keep the current sizes. No resize or redraw follows, so a
     * size already computed keeps the offsets that were in force when stations were added.
     */
    public void setDpi(int dpi) {
    	switch (dpi) {
    	case SCREEN_LDPI:
    		mOuterRadius = 9;
    		mInnerRadius = 4;
    		mLineSize = 6;
    	    mYoffset = 9;
    	    mXoffset = 9;
    		break;
    	case SCREEN_MDPI:
    		mOuterRadius = 12;
    		mInnerRadius = 5;
    		mLineSize = 8;
    	    mYoffset = 12;
    	    mXoffset = 12;
    		break;
    	case SCREEN_HDPI:
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Set the color of the trail
     * @param in new color
     */
    public void setColor(int in) {
    	MyLog.d(LOG_TAG, "setColor(int color)");
    	mBrush.setColor(in);
    }
    
    /**
     * Set the color of the trail depending on line number
     * @param in line number
     */
    public void setLineColor(int in) {
    	int color = 0x00FFFFFF;	// white as default
    	if ((1 <= in) && (LINE_COLORS.length >= in)) {
    		MyLog.d(LOG_TAG, "setLineColor("+in+")");
    		color = getResources().getColor(LINE_COLORS[in-1]);
    	}
    	setColor(color);
    	
    	invalidate();
    }
    
    /**
     * Set the background color
     * @param in new color
     */
    @Override
    public void setBackgroundColor(int in) {
    	MyLog.d(LOG_TAG, "setBackgroundColor(int color");
    	mBrush_bg.setColor(in);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Setting exact pixel sizes means the view must sit inside a scrolling or unbounded parent
    	// to show all of its width.
    	setMeasuredDimension(mWidth, mHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Reset opacity
    	mBrush.setAlpha(ALPHA_OPAQUE);
    	// Paint.setColor also takes the alpha from the colour, so this undoes the zero alpha of
    	// the default colours.
    	mBrush_bg.setAlpha(ALPHA_OPAQUE);

    	if (null != mStationList) {
    		// The first ring's centre sits mXoffset pixels in from the left edge, and the height
    		// leaves mYoffset above and below the track's centre line.
    		mWidth = mXoffset;
    		mHeight = mYoffset*2;
    		
    		// Single circle if less than two stations. Line connections if at least two stations.
        	drawStation(canvas, mWidth, mYoffset, mBrush, mBrush_bg);

        	if (2 <= mStationList.size()) {
        		
        		Station fromStation = mStationList.get(0);
        		for (int i = 1; i < mStationList.size(); i++) {
        			Station toStation = mStationList.get(i);
            		// Location.distanceTo gives meters, and the result is truncated to whole
            		// pixels; stations 250.7 m apart put the next ring 250 px further right.
            		int distance = (int) (toStation.mLocation.distanceTo(fromStation.mLocation) / METER_PER_PIXEL);
            		// The bar stops at each inner circle. With x at 18, a distance of 250 and
            		// radius 8, it runs from 26 to 260.
            		drawLine(canvas, mWidth + mInnerRadius, mWidth + distance - mInnerRadius, mBrush);
            		mWidth += distance;
                	drawStation(canvas, mWidth, mYoffset, mBrush, mBrush_bg);
                	
                	fromStation = toStation;
        		}
        		
        		// The right margin makes the total match recalculateSize: twice mXoffset plus the
        		// summed distances.
        		mWidth += mXoffset;
        	}
        	else {
        		MyLog.e(LOG_TAG, "Only "+mStationList.size()+" stations in list!");
        	}
    	}
    	else {
    		MyLog.e(LOG_TAG, "mStationSet is a null pointer!");
    	}
    }
	
	/**
	 * Draws the outer circle in the line colour and then the inner circle in the background
	 * colour, which leaves a ring; returns the outer radius.
	 */
	protected int drawStation(Canvas c, int x, int y, Paint p, Paint q) {
		c.drawCircle(x, y, mOuterRadius, p);
		c.drawCircle(x, y, mInnerRadius, q);
		
		return mOuterRadius;
	}
	
	protected int drawLine(Canvas c, int start, int stop, Paint p) {
		// The bar is centred on mYoffset and uses mBrush whatever p is passed. Integer halving of
		// a line size of 6 gives 3 pixels on each side.
		c.drawRect(start, mYoffset-mLineSize/2, stop, mYoffset+mLineSize/2, mBrush);

		return stop-start;
	}
	
	/**
	 * Three stations 100 m and 150 m apart, with the default offsets, give 18*2+250 = 286 by 36
	 * pixels. Fewer than two stations give only the margins. This method does not call
	 * requestLayout.
	 */
	protected void recalculateSize() {
		MyLog.d(LOG_TAG, "recalculateSize()");
		if (null != mStationList) {
    		mWidth = mXoffset * 2;
    		mHeight = mYoffset * 2;
    		
        	if (2 <= mStationList.size()) {
        		Station fromStation = mStationList.get(0);
        		for (int i = 1; i < mStationList.size(); i++) {
        			Station toStation = mStationList.get(i);
            		int distance = (int) (toStation.mLocation.distanceTo(fromStation.mLocation) / METER_PER_PIXEL);
            		mWidth += distance;
                	
                	fromStation = toStation;
        		}
        	}
		}
    	MyLog.d(LOG_TAG, "New View size is "+mWidth+"x"+mHeight);
	}
}
