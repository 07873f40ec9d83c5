/*
 * Builds the ticket list from headers paired by index with PriceManager's costs, then waits on two
 * buttons. One opens ActivityTicketMenu for a result and the other ends with result 1. The locale
 * captured in onCreate is checked on every resume, so a language change made on another screen
 * recreates this one.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the ticket alternatives with their current prices. Begin tour ends the screen with result
 * 1, and results 1 and 6 from the ticket menu pass back to the caller.
 */
public class ActivityTicketInformation extends BaseActivity {

	private String LOG_TAG = getClass().getSimpleName();

	/**
	 * Request code for the ticket menu; onActivityResult acts only on this code.
	 */
	private static final int RESULT_CODE = 1;

	private String mLocale = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_information);
		mLocale = ((SightseeingApplication) getApplication()).getLocale();

		// Header and price share a position: one-day, three-day, single adult.
		String[] headers = getResources().getStringArray(R.array.ticket_header);
		// Must hold at least as many entries as there are headers; extra costs are never shown.
		String[] costs = PriceManager.getTicketCost();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < headers.length; i++) {
			items.add(new ListItem(headers[i], costs[i]));
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ListAdapter(this, R.layout.list_item, items));

		Button buy = (Button) findViewById(R.id.button1);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActivityTicketInformation.this, ActivityTicketMenu.class);
				// Started for a result so the menu's reply reaches onActivityResult; a plain
				// startActivity would lose results 1 and 6.
				startActivityForResult(intent, RESULT_CODE);
			}
		});

		Button beginTour = (Button) findViewById(R.id.button2);
		beginTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + ",)");
		// Any other result, such as RESULT_CANCELED (0) from Back, leaves this screen open so the
		// rider can choose again.
		if (RESULT_CODE == requestCode && (1 == resultCode || 6 == resultCode)) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the locale changed while another screen was on top, the activity restarts with the
		// same intent so its strings reload in the new language.
		if (!mLocale.equals(((SightseeingApplication) getApplication()).getLocale())) {
			MyLog.w(LOG_TAG, "Changed locale");
			finish();
			startActivity(getIntent());
		}
	}
}
