package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ListItem> {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	/**
	 * Reference to which resource to use
	 */
	private int resource;

	/**
	 * Constructs a new list adapter.
	 * 
	 * @param context
	 *            The context holding this adapter.
	 * @param resource
	 *            The resource identifier.
	 * @param items
	 *            The list of items in the adapter.
	 */
	public ListAdapter(Context context, int resource,
			List<ListItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyLog.d(LOG_TAG, "getView()");
		ListItem item = getItem(position);

		LinearLayout view;

		// A new row is a LinearLayout wrapping the inflated resource, so recycled rows can be cast
		// back to LinearLayout. The resource must contain all four ids looked up below.
		if (convertView == null) {
			// Instantiate a new one
			view = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, view, true);
		} else {
			// Load resources
			view = (LinearLayout) convertView;
		}

		TextView headerText = (TextView) view.findViewById(R.id.header_text);
		TextView informationText = (TextView) view.findViewById(R.id.information_text);
		TextView action = (TextView) view.findViewById(R.id.action_text);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// set items
		headerText.setText(item.mHeaderText);

		
		if ((null == item.mInformationText) || ("".equals(item.mInformationText))) {
			// Don't print text field if there is no text to show.
			informationText.setVisibility(View.GONE);
		}
		else {
			// Visibility is set back each time because a recycled row may still be GONE from an
			// earlier item.
			informationText.setVisibility(View.VISIBLE);
			informationText.setText(item.mInformationText);
		}
		
		// 0 means no icon, as set by ListItem's two-argument constructor.
		if (0 == item.mIcon) {
			// Don't print image field if there is no icon.
			icon.setVisibility(View.GONE);
		}
		else {
			// Same reset as for the information text.
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(item.mIcon);
		}
		
		if ((null == item.mActionText) || ("".equals(item.mActionText))) {
			// Don't print action field if there is no action text.
			action.setVisibility(View.GONE);
		}
		else {
			action.setVisibility(View.VISIBLE);
			action.setText(item.mActionText);
		}
		
		return view;
	}
}
