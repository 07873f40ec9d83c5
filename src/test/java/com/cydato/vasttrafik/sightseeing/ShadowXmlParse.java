/*
 * Replaces Xml.parse in Robolectric tests with a JDK SAX parse of the whole string, passing every
 * event straight to the caller's ContentHandler.
 */
package com.cydato.vasttrafik.sightseeing;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host lacks the phone's native Expat parser behind Xml.parse; the JDK's SAX parser stands in,
 * namespace-aware as Expat is.
 */
@Implements(Xml.class)
public class ShadowXmlParse {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness, a SAX parser may hand the handler empty local names, so
		// code that reads localName would see nothing.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		// Parse errors are not caught here and leave as SAXException through the throws clause.
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
