package com.cydato.vasttrafik.sightseeing;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.Attributes;

/**
 * Fetches a stop's departure board from the Västtrafik REST service and turns its XML into
 * TripEntry objects.
 */
public class VtApi {

	private final String LOG_TAG = getClass().getSimpleName();
	private static final String kWebServiceIdentifier = "YOUR_VASTTRAFIK_AUTH_KEY";
	private static final String kWebServiceNextTripURL = "http://api.vasttrafik.se/bin/rest.exe/v1/";
	private VtApiListener mCallback;
	/**
	 * Used to pull the line number out of the departure name. When several digit runs occur, the
	 * last one wins.
	 */
	private Pattern mNumberPattern = Pattern.compile("[0-9]+");

	private static final String LINE_NO = "line_number";
	private static final String TIME = "time";
	private static final String RTTIME = "rtTime";
	private static final String DIRECTION = "direction";
	private static final String TRACK = "track";
	private static final String DEPARTURE = "Departure";
	private static final String NAME = "name";
	private static final String ISLAND = "traffic_island";
	private static final String DESTINATION = "destination";
	private static final String NEXT_TRIP = "next_trip";
	private static final String NEXT_NEXT_TRIP = "next_next_trip";
	private static final String NEXT_QUALITY = "next_quality";
	private static final String NEXT_NEXT_QUALITY = "next_next_quality";

	private static final String ROOT = "DepartureBoard";
	private static final String FORECAST = "forecast";
	private static final String ITEMS = "items";
	private static final String ITEM = "item";
	private String mRealXml;
	private static final long TWELVE_HOURS = 12 * 60 * 60 * 1000L;

	public void setVtApiListener(VtApiListener listener) {
		this.mCallback = listener;
	}

	/**
	 * The listener is called on the new background thread. Any failure is only logged, and the
	 * listener is then not called.
	 */
	public void getTripsForStationAsync(final Station station) {
		MyLog.d(LOG_TAG, "getTripsForStationAsync()");

		// Starts a new Thread to run the next-trip webservice call. When the
		// result is available, call the station listener passing in the next
		// departure info.
		new Thread(new Runnable() {
			public void run() {
				try {
					String s = requestNextTripForStationId(station.mVtId);
					List<TripEntry> ret = parseResult(s);

					if (mCallback != null)
						mCallback.onEntryListForStationAsync(station, ret);

				} catch (Exception e) {
					MyLog.e(LOG_TAG, e.toString());
				}

			}
		}).start();
	}
	
	/**
	 * Returns the next-time string of the last entry matching the tram's line and destination, or
	 * "" if none matches.
	 */
	public String getArrivalTime(List<TripEntry> entries, Tram tram) {
		String retVal = "";
		for (TripEntry entry : entries) {
			if(entry.mLineNumber == tram.mLine && entry.mEndStation.equals(tram.mDestination))
				retVal = entry.mTimeNextString;
		}
		return retVal;
	}

	/**
	 * Blocks on the network request. Returns null if fetching or parsing fails.
	 */
	public List<TripEntry> getEntryListForStationId(String stationId) {
		List<TripEntry> entries = null;

		try {
			String s = requestNextTripForStationId(stationId);
			entries = parseResult(s);

		} catch (Exception e) {
			MyLog.e(LOG_TAG, e.getMessage());
		}

		return entries;
	}
	
	/**
	 * Choose the new next trip from a list
	 * 
	 * @param entryList Record containing all upcoming trips.
	 * @param tramSet Set of trams to check
	 * @param minTime Minimum number of minutes needed to get to the next station.
	 * @return Next trip to choose.
	 */
	public TripEntry getNextTrip(List<TripEntry> entryList, HashMap<Integer, Tram> tramSet, int minTime) {
		MyLog.d(LOG_TAG, "getNextTrip()");

		// Both times start at Integer.MAX_VALUE so any usable entry beats them. If no entry
		// matches a tram, this empty entry is returned.
		TripEntry retVal = new TripEntry();
		retVal.mTimeNext = Integer.MAX_VALUE;
		retVal.mTimeNextNext = Integer.MAX_VALUE;
		
		for (TripEntry entry : entryList) {
			Tram tram = tramSet.get(entry.mLineNumber);
			
			if (tram != null && tram.mDestination.equals(entry.mEndStation)) {
				// Replaces the pick when it is too soon and this entry is later, or when this
				// entry is usable and earlier. With minTime 5, a pick at 3 yields to 4, and a pick
				// at 9 yields to 7.
				if ((retVal.mTimeNext < minTime && entry.mTimeNext > retVal.mTimeNext) || 
					(entry.mTimeNext >= minTime && entry.mTimeNext < retVal.mTimeNext)) {
					// The result is the list's own entry, not a copy, so setting its flag changes
					// the element in entryList.
					retVal = entry;
					
					// Check if the next time is useable or not
					if (retVal.mTimeNext < minTime)
						retVal.mUseNextNextTime = true;
					else // this trip works
						retVal.mUseNextNextTime = false;
				} else {
					// If the first time doesn't work, is the next time better? Only an entry that lists
					// a next-next trip has one.
					if (entry.mTimeNext < minTime && entry.mTimeNextNextString != null) {
						// This entry's next trip is too soon, so its next-next time is weighed
						// against the current pick instead.
						if ((retVal.mTimeNext < minTime) || (entry.mTimeNextNext < retVal.mTimeNext)) {
							if (entry.mTimeNextNext < retVal.mTimeNextNext) {
								retVal = entry;
								retVal.mUseNextNextTime = true;
							}
						}
					}
				}
			}
		}
		return retVal;
	}

	String requestNextTripForStationId(String stationId) {
		// Create a new client and HTTP get
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Constant.VT_API_TIMEOUT);
		// The use* flags set to 0 leave those transport kinds out of the board.
		// The system property vtapi.url points the request at another server, e.g. a local stand-in.
		HttpGet httpGet = new HttpGet(System.getProperty("vtapi.url", kWebServiceNextTripURL)
				+ "departureBoard?authKey=" + kWebServiceIdentifier + "&id="
				+ stationId + "&useBus=0&useBoat=0&useRegTrain=0&useLDTrain=0&useVas=0");

		try {

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpGet);

			// Verify that we actually got some data
			if (response != null) {
				// Read the response
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);

				// Extract the XML string from the response
				String returnString = ostream.toString();

				ostream.close();

				MyLog.i(getClass().getName(),
						"########### HTTP response: " + returnString);

				return returnString;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			String m = e.getMessage();
			MyLog.e(getClass().getName(), m);
		}

		// Returns null on protocol or I/O failure, and that null is passed straight on to
		// parseResult.
		return null;
	}

	/**
	 * One TripEntry is reused for every Departure element, and stored entries are copies. A
	 * departure that lacks a field keeps the previous departure's value.
	 */
	private List<TripEntry> parseResult(String xml) {

		final List<TripEntry> entries = new ArrayList<TripEntry>();
		final TripEntry currentEntry = new TripEntry();

		RootElement root = new RootElement(ROOT);
		Element departure = root.getChild(DEPARTURE);
		
		departure.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				try {
					currentEntry.mFullInfo = false;
					String temp = attributes.getValue(NAME);
					// A missing name attribute throws here. The catch leaves mFullInfo false, so
					// that departure is skipped.
					if (temp.length() != 0) {
						Matcher m = mNumberPattern.matcher(temp);
						while (m.find()) {
							currentEntry.mLineNumber = Integer.parseInt(m.group());	
						}
											
						// The real-time rtTime is preferred. When it is absent, the scheduled time
						// is used and the string gets a "ca " prefix.
						temp = attributes.getValue(RTTIME);
						boolean isRt = false;
						
						if (temp != null && temp.length() != 0) {
							isRt = true;
						} else {
							temp = attributes.getValue(TIME);
						}
						
						if (temp != null && temp.length() != 0) {
							Date date = new Date();
							// The service gives only HH:mm, so today's date in the Stockholm zone
							// is prepended, as in "yyyy-MM-dd" + " 14:05".
							SimpleDateFormat df1 = new SimpleDateFormat(
									"yyyy-MM-dd");
							df1.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
							String dateStr = df1.format(date) + " " + temp;
							date = convertSwedishTimeToDate(dateStr);
							// A time more than twelve hours past is after midnight, on the next day.
							if (date.getTime() < new Date().getTime() - TWELVE_HOURS) {
								date = new Date(date.getTime() + 2 * TWELVE_HOURS);
							}
							
							// Minutes until the tram departs: (real-time|scheduled) time minus now.
							currentEntry.mTimeNext = (int) (date.getTime() - (new Date()).getTime()) / 60000;
							MyLog.d(LOG_TAG, "currentEntry.mTimeNext " +currentEntry.mTimeNext);
							
							if(! isRt)
								currentEntry.mTimeNextString = "ca " + currentEntry.mTimeNext;
							else
								currentEntry.mTimeNextString = "" + currentEntry.mTimeNext;
							
							currentEntry.mIsland = attributes.getValue(TRACK);
							currentEntry.mEndStation = attributes.getValue(DIRECTION);
							
							currentEntry.mFullInfo = true;
							
							MyLog.d(LOG_TAG, "############");
							MyLog.d(LOG_TAG, currentEntry.mLineNumber + " to " + currentEntry.mEndStation);
							MyLog.d(LOG_TAG, currentEntry.mTimeNextString);
							MyLog.d(LOG_TAG, "original time " +temp);
							MyLog.d(LOG_TAG, "############");
						}
					}
			
				} catch (Exception e) {
					MyLog.e(LOG_TAG, "Error parsing line " + currentEntry.mLineNumber);
					MyLog.e(LOG_TAG, e.toString());
				}
			}
		});
		
		// Only the first two departures per line and direction are kept. Once mTimeNextNextString
		// is set, later ones are ignored.
		departure.setEndElementListener(new EndElementListener() {
			public void end() {
				if (currentEntry.mFullInfo) {
					// Merge multiple departures of the same line and direction
					// into one entry with a next and a next-next trip.
					boolean add = true;
					for (TripEntry entry : entries) {
						// If a trip entry exist with this description
						if (entry.mEndStation.equals(currentEntry.mEndStation) && entry.mLineNumber == currentEntry.mLineNumber) {
							add = false;
							// Check if the next-next trip info is still empty
							if (entry.mTimeNextNextString == null) {
								// If the trip we just parsed is earlier than
								// the one in our collection, move the one in
								// our collection (next trip -> next-next trip)
								if (entry.mTimeNext > currentEntry.mTimeNext) {
									entry.mTimeNextNext = entry.mTimeNext;
									entry.mTimeNextNextString = entry.mTimeNextString;
									entry.mTimeNext = currentEntry.mTimeNext;
									entry.mTimeNextString = currentEntry.mTimeNextString;

								// Replace the one in our collection if the one 
								// we parsed is better
								} else if (entry.mTimeNextNext > currentEntry.mTimeNext
										|| entry.mTimeNextNext == 0) {
									entry.mTimeNextNext = currentEntry.mTimeNext;
									entry.mTimeNextNextString = currentEntry.mTimeNextString;
								}
							}
						}
					}

					// A copy is stored because currentEntry is overwritten by the next Departure
					// element.
					if (add)
						entries.add(currentEntry.copy());
				}
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			// Any parse error is rethrown unchecked, and entries collected so far are discarded.
			throw new RuntimeException(e);
		}
		return entries;
	}

	/**
	 * The inner XML arrives as text inside a "string" element. The response is parsed once to
	 * extract that text and again to read the items.
	 */
	private List<TripEntry> parseResult_old(String xml) {
		mRealXml = ""; // The "real" XML is wrapped in a string element of the
						// original response, so extract that first.

		RootElement root = new RootElement("http://vasttrafik.se/", "string");
		root.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mRealXml = body;
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Start the parsing of the "real" XML
		final List<TripEntry> entries = new ArrayList<TripEntry>();
		final TripEntry currentEntry = new TripEntry();

		RootElement root1 = new RootElement(ROOT);
		Element forecast = root1.getChild(FORECAST);
		Element items = forecast.getChild(ITEMS);
		Element item = items.getChild(ITEM);
		Element destination = item.getChild(DESTINATION);

		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				try {
					currentEntry.mFullInfo = false;
					String temp = attributes.getValue(LINE_NO);
					// Only line numbers of one or two digits are accepted.
					if (temp.length() != 0 && 3 > temp.length()) { // Only one or two digit line numbers
						currentEntry.mLineNumber = Integer.parseInt(temp);
						temp = attributes.getValue(NEXT_TRIP);
						if (temp.length() != 0) {
							currentEntry.mTimeNext = Integer.parseInt(temp);
							temp = attributes.getValue(NEXT_NEXT_TRIP);
							if (temp.length() != 0) {
								currentEntry.mTimeNextNext = Integer
										.parseInt(temp);
								currentEntry.mIsland = attributes
										.getValue(ISLAND);
								int quality = Integer.parseInt(attributes
										.getValue(NEXT_QUALITY));
								// A quality of 0 marks the time with a "ca " prefix.
								if (quality == 0)
									currentEntry.mTimeNextString = "ca "
											+ currentEntry.mTimeNext;
								else
									currentEntry.mTimeNextString = ""
											+ currentEntry.mTimeNext;

								quality = Integer.parseInt(attributes
										.getValue(NEXT_NEXT_QUALITY));
								if (quality == 0)
									currentEntry.mTimeNextNextString = "ca "
											+ currentEntry.mTimeNextNext;
								else
									currentEntry.mTimeNextNextString = ""
											+ currentEntry.mTimeNextNext;

								currentEntry.mFullInfo = true;
							}
						}
					}
				} catch (Exception e) {
					MyLog.e(LOG_TAG,
							"Error parsing line " + currentEntry.mLineNumber);
					MyLog.e(LOG_TAG, e.toString());
				}
			}
		});

		item.setEndElementListener(new EndElementListener() {
			public void end() {
				if (currentEntry.mFullInfo)
					entries.add(currentEntry.copy());
			}
		});

		// The destination text ends before its item ends, so mEndStation is set before the copy is
		// taken.
		destination.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentEntry.mEndStation = body;
			}
		});

		try {
			Xml.parse(mRealXml, root1.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return entries;
	}
	
	/**
	 * Parses in the Swedish time zone. Text not matching "yyyy-MM-dd HH:mm" throws ParseException.
	 */
	public Date convertSwedishTimeToDate(String localDateTime) throws Exception {
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		parser.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
		return parser.parse(localDateTime);
	}
}
