package com.cydato.vasttrafik.sightseeing;

 /**
  * The finished SoundEvent is passed back, so one listener can tell several clips apart.
  */
 public interface OnSoundEventListener {
	/** 
	* Called when a sound clip is completed
	* @param in Sound event
     */
	void onCompletion(SoundEvent in);
}
