package com.cydato.vasttrafik.sightseeing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Each broadcast registers a call-state listener in place of the one before. inCall, mCallback
 * and the listener are static, so they are shared by all instances and readers.
 */
public class CallListener extends BroadcastReceiver {
	
	private final String LOG_TAG = this.getClass().getSimpleName();
	public static boolean inCall = false;
	public static OnPhoneListener mCallback = null;
	private static PhoneStateListener mStateListener = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cleared until the listener reports the real state. TelephonyManager delivers the current
		// state right after listen().
		inCall = false;
		
		// Set a listener so we know when the user picks up the phone
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (mStateListener != null) {
			telManager.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
		}
		mStateListener = new StateListener();
		telManager.listen(mStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private class StateListener extends PhoneStateListener {	
		
		public StateListener() {
			super();
		}
		public void onCallStateChanged(int state, String incomingNumber){ 
			
			Log.d(LOG_TAG,"onCallStateChanged(): state=" + state);
			// Both RINGING and OFFHOOK count as in a call, and only IDLE clears it. A null
			// mCallback just skips notification.
			switch(state){
			  case TelephonyManager.CALL_STATE_IDLE:
			     inCall =false;
			     if (mCallback!= null) mCallback.onPhoneInactive();
			    break;
			  case TelephonyManager.CALL_STATE_OFFHOOK:
			     inCall =true;
			     if (mCallback!= null) mCallback.onPhoneActive();
			    break;
			  case TelephonyManager.CALL_STATE_RINGING:
			     inCall =true;
			     if (mCallback!= null) mCallback.onPhoneActive();
			    break;
			  default:
			     break;
			  } 
			Log.d(LOG_TAG,"inCall ="+inCall);
		}
	} 
}
