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

		Button adult = (Button) findViewById(R.id.adult_button);
		adult.setText(PriceManager.getPrice(R.string.sms_ticket_adult, PriceType.SINGLE_ADULT));
		adult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSms(R.string.adult_sms_text);
			}
		});

		Button youth = (Button) findViewById(R.id.youth_button);
		youth.setText(PriceManager.getPrice(R.string.sms_ticket_youth, PriceType.SINGLE_YOUTH));
		youth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSms(R.string.youth_sms_text);
			}
		});
	}

	private void sendSms(int bodyId) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Constant.SMS_TICKET_NUMBER));
		intent.putExtra("sms_body", getString(bodyId));
		startActivity(intent);
		setResult(1);
		finish();
	}
}
