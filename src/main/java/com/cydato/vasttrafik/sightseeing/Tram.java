/*
 * Maps a tram line number to its drawable badge and its announcement sound, and holds the
 * destination text that VtApi compares with each departure's end station.
 */
package com.cydato.vasttrafik.sightseeing;

public class Tram {
	public int mLine = -1;
	public String mDestination = "";
	
	private static final int[] LINE_IMAGE = new int[] {
		R.drawable.line_1,
		R.drawable.line_2,
		R.drawable.line_3,
		R.drawable.line_4,
		R.drawable.line_5,
		R.drawable.line_6,
		R.drawable.line_7,
		R.drawable.line_8,
		R.drawable.line_9,
		R.drawable.line_10,
		R.drawable.line_11,
		R.drawable.line_1,
		R.drawable.line_13	
	};
	
	private static final int[] LINE_SOUND = new int[] {
		R.raw.ett_mot_ostra_sjukhuset,
		R.raw.tva_mot_krokslatt,
		R.raw.tre_mot_kalltorp,
		R.raw.fyra_mot_molndal,
		R.raw.fem_mot_torp,
		R.raw.sex_mot_lansmansgarden,
		R.raw.sju_mot_tynnered,
		R.raw.atta_mot_frolunda,
		R.raw.nio_mot_angered,
		R.raw.tio_mot_biskopsgarden,
		R.raw.elva_mot_bergsjon,
		R.raw.ett_mot_ostra_sjukhuset,	// Line 12 uses the line 1 sound.
		R.raw.tretton_mot_marklandsgatan
	};
	
	public Tram() {
		
	}
	
	public Tram(int aLine, String aDestination) {
		mLine = aLine;
		mDestination = aDestination;
	}
	
	public int getResourceId() {
		int id = R.drawable.line_1;
		if(mLine > 0 && 13 >= mLine)
			id = LINE_IMAGE[mLine-1];
		
		return id;
	}
	
	/**
	 * Same range check and fallback as getResourceId, using the sound table.
	 */
	public int getSoundResourceId() {
		int id = R.raw.ett_mot_ostra_sjukhuset;
		if(mLine > 0 && 13 >= mLine)
			id = LINE_SOUND[mLine-1];
		
		return id;
	}
}
