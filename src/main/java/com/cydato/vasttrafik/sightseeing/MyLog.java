/*
 * Passes messages to android.util.Log at each level only while one static flag is on. The flag
 * starts on unless Debug.DEBUG_STATE equals the release state, and enable or disable change it for
 * the whole process.
 */
package com.cydato.vasttrafik.sightseeing;

import android.util.Log;

public class MyLog {
	private static boolean m_Enabled = (Debug.DEBUG_STATE != Debug.DEBUG_STATE_RELEASE);
	
	public static void e(String tag, String msg) {
		if (m_Enabled) {
			Log.e(tag, msg);
		}
	}
	public static void w(String tag, String msg) {
		if (m_Enabled) {
			Log.w(tag, msg);		
		}
	}
	public static void i(String tag, String msg) {
		if (m_Enabled) {
			Log.i(tag, msg);
		}
	}
	public static void d(String tag, String msg) {
		if (m_Enabled) {
			Log.d(tag, msg);
		}
	}
	public static void v(String tag, String msg) {
		if (m_Enabled) {
			Log.v(tag, msg);	
		}
	}
		
	public static void enable() {
		m_Enabled = true;
	}

	public static void disable() {
		m_Enabled = false;
	}
	
	public static boolean isEnabled() {
		return m_Enabled;
	}
}
