package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VtApiTest {

	private static TripEntry entry(int line, int next, int nextNext, String direction) {
		return new TripEntry(line, next, nextNext, "" + next, "" + nextNext, direction, "A");
	}

	@Test
	public void theNextTripIsTheFirstOneThatCanBeReached() {
		HashMap<Integer, Tram> trams = new HashMap<Integer, Tram>();
		trams.put(1, new Tram(1, "Östra sjukhuset"));
		trams.put(6, new Tram(6, "Länsmansgården"));
		List<TripEntry> board = new ArrayList<TripEntry>();
		board.add(entry(1, 7, 17, "Östra sjukhuset"));
		board.add(entry(6, 4, 14, "Länsmansgården"));
		board.add(entry(6, 3, 13, "Kortedala"));
		TripEntry pick = new VtApi().getNextTrip(board, trams, 2);
		assertEquals(6, pick.mLineNumber);
		assertEquals(4, pick.mTimeNext);
		assertFalse(pick.mUseNextNextTime);

		// Both leave too soon: the one whose next departure comes first, at its next-next time.
		board.clear();
		board.add(entry(1, 1, 9, "Östra sjukhuset"));
		board.add(entry(6, 0, 12, "Länsmansgården"));
		pick = new VtApi().getNextTrip(board, trams, 2);
		assertEquals(1, pick.mLineNumber);
		assertTrue(pick.mUseNextNextTime);
	}

	@Test
	public void departuresOfOneLineAndDirectionMergeIntoNextAndNextNext() throws Exception {
		Calendar now = Calendar.getInstance();
		// Stays within today, whatever the hour.
		int sign = now.get(Calendar.HOUR_OF_DAY) >= 23 ? -1 : 1;
		String xml = "<DepartureBoard>" + departure(1, now, 20 * sign) + departure(1, now, 10 * sign) + departure(1, now, 30 * sign)
				+ departure(6, now, 5 * sign) + "</DepartureBoard>";
		Method parse = VtApi.class.getDeclaredMethod("parseResult", String.class);
		parse.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<TripEntry> entries = (List<TripEntry>) parse.invoke(new VtApi(), xml);
		assertEquals(2, entries.size());
		TripEntry one = entries.get(0);
		assertEquals(1, one.mLineNumber);
		assertEquals(10 * sign, one.mTimeNext, 1);
		assertEquals(20 * sign, one.mTimeNextNext, 1);
		assertEquals("" + one.mTimeNextNext, one.mTimeNextNextString);
		assertEquals("B", one.mIsland);
		assertEquals("Östra sjukhuset", one.mEndStation);
	}

	private static String departure(int line, Calendar now, int minutes) {
		Calendar at = (Calendar) now.clone();
		at.add(Calendar.MINUTE, minutes);
		String time = new SimpleDateFormat("HH:mm").format(at.getTime());
		return "<Departure name=\"Spårvagn " + line + "\" time=\"" + time + "\" rtTime=\"" + time + "\" track=\"B\" direction=\""
				+ (line == 1 ? "Östra sjukhuset" : "Länsmansgården") + "\"/>";
	}
}
