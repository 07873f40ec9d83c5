/*
 * Shows a ticket menu whose rows come from two parallel string arrays, and opens one of three
 * screens for the tapped row. onCreate applies and records the locale, and onResume restarts the
 * activity when that locale has changed. Each sub-screen is started with the same request code,
 * and certain results from it are passed on to this screen's caller.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class ActivityTicketMenu extends BaseActivity implements AdapterView.OnItemClickListener {

    private String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Used as the request code for every sub-screen, and onActivityResult only acts when the
	 * returned request code matches it.
	 */
	private static final int RESULT_CODE = 1;

	private ListView mListView;
	private ListAdapter mArrayAdapter;
	private ArrayList<ListItem> mItems = null;
	private String mLocale = "";

	// List positions of the menu items (position 0 is the header view)
	private static final int BUY_SMS = 1;
	private static final int OTHER_ALTERNATIVES = 2;
	private static final int RESELLER_MAP = 3;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_menu);

		// Apply the selected locale and remember it
		((SightseeingApplication)getApplication()).setLocale();
		mLocale = ((SightseeingApplication)getApplication()).getLocale();

		mListView = (ListView) findViewById(R.id.ticket_list);

		mItems = loadData();
		mArrayAdapter = new ListAdapter(this, R.layout.list_item, mItems);

		// The empty header takes position 0, so array entry i appears at position i+1; this is
		// what lets row 1 match BUY_SMS.
		mListView.addHeaderView(new View(this));
		mListView.setAdapter(mArrayAdapter);
		
		mListView.setOnItemClickListener(this);
		mArrayAdapter.notifyDataSetChanged();
		
		// this is the button (top left/up)
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView menuButton = (ImageView) findViewById(R.id.menu_overflow);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
	}

	/**
	 * The header at position 0 and any position outside 1 to 3 reach the default branch and are
	 * only logged.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		switch(position) {
		case BUY_SMS:
			try {
				intent.setClass(this, ActivitySmsTicket.class);
				this.startActivityForResult(intent, RESULT_CODE);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case OTHER_ALTERNATIVES:
			try {
				intent.setClass(this, ActivityTicketInformation.class);
				this.startActivityForResult(intent, RESULT_CODE);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case RESELLER_MAP:
			try {
				intent.setClass(this, ActivityResellerMap.class);
				this.startActivityForResult(intent, RESULT_CODE);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;		
		default:
			MyLog.e(LOG_TAG, "Invalid argument!");
			break;
		}
	}
	
	private ArrayList<ListItem> loadData() {
		ArrayList<ListItem> retList = new ArrayList<ListItem>();

		Resources res = getResources();
        String[] headerArray = res.getStringArray(R.array.buy_header);
        String[] infoArray = res.getStringArray(R.array.buy_subheader);
		
		// The count comes from headerArray alone, so infoArray needs at least as many entries.
		for(int i=0; i<headerArray.length; i++) {
			retList.add(new ListItem(headerArray[i], infoArray[i]));
		}
		
		return retList;
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ticket, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){		
		try { 
			Intent intent = new Intent();
	        switch (item.getItemId()) {
	        case R.id.settings:
				intent.setClass(this,ActivitySettings.class);
				this.startActivity(intent);
	            break;
	        case R.id.ride:
				intent.setClass(this,ActivityFindStation.class);
				this.startActivity(intent);
				break;
	        default:
	            break;
	        }
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returning true for any id, including unknown ones, marks every selection as handled.
		return true;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(LOG_TAG, "onActivityResult("+requestCode+","+resultCode+",)");
		// When a sub-screen returns 6, this screen also sets 6 and closes, so its caller receives
		// 6 too; any other result code, such as a cancel, leaves the menu open.
		if (RESULT_CODE == requestCode) {
			if (1 == resultCode)  {
				setResult(1);
				finish();
			} else if (6 == resultCode) {
				setResult(6);
				finish();
			}
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		MyLog.d(LOG_TAG, "onResume()");
		// mLocale is the value recorded in onCreate. If it differs, for example after a change
		// made in the settings screen, the activity finishes and restarts with the same intent so
		// that onCreate reapplies the locale and reloads the localized arrays.
		if (!mLocale.equals(((SightseeingApplication)getApplication()).getLocale())) {
			MyLog.w(LOG_TAG, "Changed locale");
			finish();
			startActivity(getIntent());
		}
	}	
}
