package com.cydato.vasttrafik.sightseeing;

/**
 * Implementation of onscreen section.
 */
public class ListItem {
	public String mHeaderText;				// Main header text
	public String mInformationText;		// Descriptive text
	public int mIcon;						// Icon resource ID. 0 if no icon.
	public String mActionText;				// Action text
	
	/**
	 * Leaves the icon at 0 and the action text null, so ListAdapter hides both fields.
	 */
	public ListItem(String headerText, String informationText) {
		mHeaderText = headerText;
		mInformationText = informationText;
		mActionText = null;
		mIcon = 0;
	}
	public ListItem(int icon, String headerText, String informationText, String actionText) {
		mHeaderText = headerText;
		mInformationText = informationText;
		mIcon = icon;
		mActionText = actionText;
	}
}
