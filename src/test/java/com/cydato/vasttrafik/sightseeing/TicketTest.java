/*
 * Tests the ticket screens and the price list behind them. The information screen lists three
 * prices, starts the ticket menu for a result and passes a returned code back as its own result.
 * The menu opens one screen per row and passes results back the same way, and the SMS screen opens
 * the messaging app with the ticket's code. Prices come from a copy saved in shared preferences
 * under PricesXML, which a successful fetch replaces and a failed fetch leaves alone.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

	private static String row(ListView list, int position, int id) {
		// Builds the adapter's row view fresh, with no view to recycle, and reads one TextView
		// from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String startedForResult(Activity activity) {
		// Sees only activities started for a result, so a plain startActivity would make this
		// fail.
		return shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	@Test
	public void ticketInformationShowsThePricesAndPassesResultsBack() {
		ActivityTicketInformation activity = Robolectric.buildActivity(ActivityTicketInformation.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("One-day ticket", row(list, 0, R.id.header_text));
		assertEquals("75 kr", row(list, 0, R.id.information_text));
		assertEquals("Single ticket", row(list, 2, R.id.header_text));
		assertEquals("25 kr", row(list, 2, R.id.information_text));

		activity.findViewById(R.id.button1).performClick();
		assertEquals(ActivityTicketMenu.class.getName(), startedForResult(activity));
		// A result of 6 from the menu is handed on unchanged, and the screen finishes.
		shadowOf(activity).receiveResult(new Intent(activity, ActivityTicketMenu.class), 6, null);
		assertEquals(6, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		activity = Robolectric.buildActivity(ActivityTicketInformation.class).setup().get();
		// A freshly built screen is used because the first one has already finished; its second
		// button finishes with result 1.
		activity.findViewById(R.id.button2).performClick();
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theTicketMenuOpensItsThreeRowsAndPassesResultsBack() {
		ActivityTicketMenu activity = Robolectric.buildActivity(ActivityTicketMenu.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ticket_list);
		String[] screens = { ActivitySmsTicket.class.getName(), ActivityTicketInformation.class.getName(),
				ActivityResellerMap.class.getName() };
		// Rows 1 to 3 show buy_header entries 0 to 2, so adapter row 0 is not one of them; each
		// click must start its screen for a result.
		for (int position = 1; position <= 3; position++) {
			assertEquals(activity.getResources().getStringArray(R.array.buy_header)[position - 1], row(list, position, R.id.header_text));
			list.performItemClick(null, position, position);
			assertEquals(screens[position - 1], startedForResult(activity));
		}
		// The Back button leaves the screen's title in sight.
		TextView header = (TextView) activity.findViewById(R.id.header);
		// The button's right edge must lie left of where the centred title text begins. With a 480
		// px header and 200 px of text, that is before 140 px.
		assertTrue(activity.findViewById(R.id.back).getRight() < (header.getWidth() - header.getPaint().measureText(header.getText().toString())) / 2);
		shadowOf(activity).receiveResult(new Intent(activity, ActivitySmsTicket.class), 1, null);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSmsTicketOpensTheMessagingAppWithTheTicketsCode() {
		// Prices with a fraction show two decimals (18.75 kr), and whole prices show none (25 kr).
		String[] buttons = { "Adult 25 kr", "Youth 18.75 kr" };
		String[] codes = { "GV", "GS" };
		int[] ids = { R.id.adult_button, R.id.youth_button };
		for (int i = 0; i < 2; i++) {
			ActivitySmsTicket activity = Robolectric.buildActivity(ActivitySmsTicket.class).setup().get();
			Button button = (Button) activity.findViewById(ids[i]);
			assertEquals(buttons[i], button.getText().toString());
			button.performClick();
			Intent sms = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			// An smsto: URI addresses the message, and the ticket code is sent in sms_body, GV for
			// adult and GS for youth.
			assertEquals("smsto", sms.getData().getScheme());
			assertEquals(codes[i], sms.getStringExtra("sms_body"));
			assertEquals(1, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
		}
	}

	private static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PricesXML", 0);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (about five seconds), and returns whether or not
		// the condition became true; the caller asserts afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void aSavedPriceListWinsAndAFailedFetchKeepsThePrices() throws Exception {
		// The fetch that the app's start began has failed by now and saved nothing.
		Thread.sleep(300);
		// The saved value is XML wrapping an escaped price list: GV at 2550 and G1D at 8000, in
		// hundredths, which show as "25.50 kr" and "80 kr".
		saved().edit().putString("PricesXML", "<string>&lt;l&gt;&lt;item code=\"GV\" price=\"2550\" /&gt;"
				+ "&lt;item code=\"G1D\" price=\"8000\" /&gt;&lt;/l&gt;</string>").commit();
		// The saved list takes effect on load, so its prices show before the fetch started by
		// loadPrices has finished.
		PriceManager.loadPrices();
		assertEquals("25.50 kr", PriceManager.getPrice(PriceType.SINGLE_ADULT));
		assertEquals("80 kr", PriceManager.getPrice(PriceType.ONE_DAY_TICKET));
		// The fetch fails at once: nothing listens on its port.
		Thread.sleep(500);
		// A failed fetch leaves both the saved text and the loaded prices unchanged.
		assertTrue(saved().getString("PricesXML", "").contains("2550"));
		assertEquals("25.50 kr", PriceManager.getPrice(PriceType.SINGLE_ADULT));
	}

	@Test
	public void thePriceServicesPricesReplaceTheAssets() throws Exception {
		StandIn standIn = new StandIn();
		try {
			// With the server running, the fetch gets its prices (2600 for a single adult ticket,
			// shown as "26 kr"), which replace the asset prices and are saved.
			PriceManager.loadPrices();
			// The fetch runs on another thread, so the test waits for the new price before
			// asserting.
			waitFor(() -> "26 kr".equals(PriceManager.getPrice(PriceType.SINGLE_ADULT)));
			assertEquals("26 kr", PriceManager.getPrice(PriceType.SINGLE_ADULT));
			assertEquals("160 kr", PriceManager.getPrice(PriceType.THREE_DAY_TICKET));
			assertTrue(saved().getString("PricesXML", "").contains("2600"));
		} finally {
			standIn.stop();
		}
	}
}
