/*
 * Tests how VtApi picks the departure to show and how it parses departure-board XML into TripEntry
 * rows. getNextTrip gets hand-built boards, a map from line number to Tram, and a threshold of 2
 * below which a departure is too soon. parseResult is private, so it is called by reflection while
 * the default zone is UTC and the XML is timed by the Stockholm clock.
 */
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
import java.util.TimeZone;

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

		// A line with only one departure listed, too soon, has no later trip to offer.
		board.clear();
		board.add(entry(1, 5, 15, "Östra sjukhuset"));
		board.add(new TripEntry(6, 1, 0, "1", null, "Länsmansgården", "A"));
		pick = new VtApi().getNextTrip(board, trams, 2);
		assertEquals(1, pick.mLineNumber);
		assertFalse(pick.mUseNextNextTime);

		// Another line's later trip does not move the pick to its own later trip.
		board.clear();
		board.add(new TripEntry(1, 5, 0, "5", null, "Östra sjukhuset", "A"));
		board.add(entry(6, 1, 4, "Länsmansgården"));
		pick = new VtApi().getNextTrip(board, trams, 2);
		assertEquals(1, pick.mLineNumber);
		assertFalse(pick.mUseNextNextTime);
	}

	@Test
	public void departuresOfOneLineAndDirectionMergeIntoNextAndNextNext() throws Exception {
		Calendar now = Calendar.getInstance();
		// Eleven hours ahead by the Swedish clock, which late in the day reads as early the same day.
		String xml = "<DepartureBoard>" + departure(1, now, 20) + departure(1, now, 10) + departure(1, now, 30)
				+ departure(6, now, 660) + "</DepartureBoard>";
		// If parseResult is renamed or its parameter type changes, this test fails at run time
		// with NoSuchMethodException rather than at compile time.
		Method parse = VtApi.class.getDeclaredMethod("parseResult", String.class);
		parse.setAccessible(true);
		TimeZone phone = TimeZone.getDefault();
		List<TripEntry> entries;
		// At UTC, a parser that read the times in the default zone would be an hour or two off,
		// well beyond the one-minute delta below.
		try {
			// A phone set to another zone than the service's.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			@SuppressWarnings("unchecked")
			List<TripEntry> parsed = (List<TripEntry>) parse.invoke(new VtApi(), xml);
			entries = parsed;
		} finally {
			TimeZone.setDefault(phone);
		}
		assertEquals(2, entries.size());
		TripEntry one = entries.get(0);
		assertEquals(1, one.mLineNumber);
		// The delta of 1 covers the seconds that the HH:mm format leaves out.
		assertEquals(10, one.mTimeNext, 1);
		assertEquals(20, one.mTimeNextNext, 1);
		assertEquals("" + one.mTimeNextNext, one.mTimeNextNextString);
		assertEquals("B", one.mIsland);
		assertEquals("Östra sjukhuset", one.mEndStation);
		// 660 minutes may pass midnight, so a clock time earlier than now is expected to count as
		// the next day's.
		assertEquals(660, entries.get(1).mTimeNext, 1);
	}

	private static String departure(int line, Calendar now, int minutes) {
		Calendar at = (Calendar) now.clone();
		at.add(Calendar.MINUTE, minutes);
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
		clock.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
		String time = clock.format(at.getTime());
		return "<Departure name=\"Spårvagn " + line + "\" time=\"" + time + "\" rtTime=\"" + time + "\" track=\"B\" direction=\""
				+ (line == 1 ? "Östra sjukhuset" : "Länsmansgården") + "\"/>";
	}
}
