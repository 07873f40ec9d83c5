/*
 * Binds the adult and youth buttons, each to its price text and its SMS body. A click goes through
 * sendSms, which hands the message to the messaging app and closes this screen.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * SMS ticket: each button opens the phone's messaging app with the ticket's code to the operator's
 * number, and ends the screen with result 1. The operator sells the ticket.
 */
public class ActivitySmsTicket extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_ticket);

		setupButton(R.id.adult_button, R.string.sms_ticket_adult, PriceType.SINGLE_ADULT, R.string.adult_sms_text);
		setupButton(R.id.youth_button, R.string.sms_ticket_youth, PriceType.SINGLE_YOUTH, R.string.youth_sms_text);
	}

	/**
	 * The button shows the ticket's price and sends its code.
	 */
	private void setupButton(int buttonId, int textId, PriceType type, final int bodyId) {
		Button button = (Button) findViewById(buttonId);
		button.setText(PriceManager.getPrice(textId, type));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSms(bodyId);
			}
		});
	}

	private void sendSms(int bodyId) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Constant.SMS_TICKET_NUMBER));
		// sms_body only prefills the message; the rider still sends it from the messaging app.
		intent.putExtra("sms_body", getString(bodyId));
		startActivity(intent);
		// Result 1 is set after the composer starts, and ActivityTicketInformation passes that
		// result on to its own caller.
		setResult(1);
		finish();
	}
}
