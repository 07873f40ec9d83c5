package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * prices is shared app-wide and stays null until loadPrices() has parsed non-empty XML.
 */
public class PriceManager {
	private static HashMap<String, String> prices;

	/**
	 * Call only after loadPrices(), because prices is null before that. A code missing from the
	 * parsed XML gives a null price here.
	 */
	public static String getPrice(PriceType type) {
		String price = "??";

		switch (type) {
		case SINGLE_YOUTH:
			price = prices.get("singleYouth");
			break;
		case SINGLE_ADULT:
			price = prices.get("singleAdult");
			break;
		case ONE_DAY_TICKET:
			price = prices.get("oneDay");
			break;
		case THREE_DAY_TICKET:
			price = prices.get("threeDay");
			break;
		default:
			break;
		}
		return String.format(SightseeingApplication.getContext().getString(
				R.string.price_format), price);
	}

	/**
	 * The formatted price becomes the argument of string resource resId.
	 */
	public static String getPrice(int resId, PriceType type) {
		return SightseeingApplication.getContext().getString(resId, getPrice(type));
	}

	/**
	 * Positions are fixed: 0 is one-day, 1 is three-day, 2 is single adult.
	 */
	public static String[] getTicketCost() {
		String retVal[] = new String[] { 
				getPrice(PriceType.ONE_DAY_TICKET),
				getPrice(PriceType.THREE_DAY_TICKET),
				getPrice(PriceType.SINGLE_ADULT) };
		return retVal;
	}

	/**
	 * Applies the cached XML, or the bundled asset when nothing is cached, at once. A background
	 * thread then downloads fresh XML and, when parsing yields a map, saves it for the next start
	 * and replaces prices.
	 */
	public static void loadPrices() {
	    // Restore preferences
		SharedPreferences settings = SightseeingApplication.getContext().getSharedPreferences(PRICE_PREFS_NAME, Context.MODE_PRIVATE);
		String xmlString = settings.getString(PRICE_PREFS_KEY, null);
	    if (null == xmlString) {
	    	// use defaults stored within app
	    	xmlString = loadXMLFromAsset();
	    }
	    
		HashMap<String, String> fetchedPrices = parseXML(xmlString);
		if (fetchedPrices != null) {
			prices = fetchedPrices;
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				XmlParser parser = new XmlParser();
				// The system property prices.url points the request at another server, e.g. a local
				// stand-in.
				String url = System.getProperty("prices.url", "http://www.vasttrafik.se//External_Services/TravelPlanner.asmx/")
						+ "GetSMSCodes?identifier=YOUR_API_IDENTIFIER";
				String xml = parser.getXmlFromUrl(url);
			    HashMap<String, String> fetchedPrices = parseXML(xml);
				// Only a price list is saved, so a failed download keeps the last good one.
				if (fetchedPrices != null) {
					// Save preferences
					SharedPreferences settings = SightseeingApplication.getContext().getSharedPreferences(PRICE_PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
				    editor.putString(PRICE_PREFS_KEY, xml);
				    editor.commit();

					prices = fetchedPrices;
				}
			}
		};
		new Thread(r).start();
	}

	private static String loadXMLFromAsset() {
		String xml = null;
		try {
			InputStream is = SightseeingApplication.getContext().getAssets().open("prices.xml");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			xml = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return xml;
	}

	/**
	 * Returns null for null or empty input, or text that is not a price list. Otherwise the map
	 * holds whichever of the four codes appear, and a later item with the same code wins.
	 */
	private static HashMap<String, String> parseXML(String xml) {
		HashMap<String, String> values = null;
		if (xml != null && xml.length() > 0) {
			values = new HashMap<String, String>();
			XmlParser parser = new XmlParser();
			Document doc = parser.getDomElement(xml);
			// Text that is not XML, such as an error page, gives no document.
			if (doc == null) {
				return null;
			}

			// The price list is delivered as escaped XML inside the root element
			Node node = doc.getFirstChild();
			String realXML = parser.getElementValue(node);
			doc = parser.getDomElement(realXML);
			if (doc == null) {
				return null;
			}
			NodeList nl = doc.getElementsByTagName("item");

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String code = e.getAttribute("code");
				if (code != null && code.length() > 0) {
					// Prices arrive in hundredths: 2500 gives "25" and 2550 gives "25.50".
					// String.format() uses the default locale, so the separator may be a comma.
					float priceFloat = Float.parseFloat(e
							.getAttribute("price")) / 100;
					String format;
					if (priceFloat == (long) priceFloat) {
						format = "%.0f";
					} else {
						format = "%.2f";
					}
					String priceString = String.format(format, priceFloat);
					if (code.equals("GV")) {
						values.put("singleAdult", priceString);
					} else if (code.equals("GS")) {
						values.put("singleYouth", priceString);
					} else if (code.equals("G1D")) {
						values.put("oneDay", priceString);
					} else if (code.equals("G3D")) {
						values.put("threeDay", priceString);
					}
				}
			}
		}
		return values;
	}
	
    private static final String PRICE_PREFS_NAME = "PricesXML";
    private static final String PRICE_PREFS_KEY = "PricesXML";
}
