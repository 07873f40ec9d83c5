/*
 * Two steps meant to be chained: getXmlFromUrl returns the response text or null, and
 * getDomElement parses text into a Document or null. Callers must check each result for null.
 * getElementValue reads a node's text.
 */
package com.cydato.vasttrafik.sightseeing;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Fetches XML over HTTP and reads it as a DOM.
 */
public class XmlParser {

	private String LOG_TAG = getClass().getSimpleName();

	/**
	 * Returns the body of a successful GET, or null on any failure.
	 */
	public String getXmlFromUrl(String url) {
		String xml = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Only the connection timeout is set, on a new client built for every call.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constant.VT_API_TIMEOUT);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 200) {
				xml = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			MyLog.e(LOG_TAG, e.toString());
		}
		return xml;
	}

	/**
	 * Returns null when the text is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		Document doc = null;
		try {
			// A null xml makes the StringReader throw inside the try, so a failed fetch passed
			// straight in also yields null.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			MyLog.e(LOG_TAG, e.toString());
		}
		return doc;
	}

	public String getElementValue(Node node) {
		// getTextContent joins the text of all descendants, not just the first child.
		return node.getTextContent();
	}
}
