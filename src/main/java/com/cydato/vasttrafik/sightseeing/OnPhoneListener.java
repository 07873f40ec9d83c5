package com.cydato.vasttrafik.sightseeing;

/**
 * Interface definition of the phone state change.
 */
public interface OnPhoneListener {
	
	/**
	 * A listener to inform walker that phone is off the hook.
	 */
	void onPhoneActive();

	/**
	 * A listener to inform walker that phone is on the hook.
	 */
	void onPhoneInactive();
}
