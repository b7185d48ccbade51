/*
 * Converts between XML text and DOM nodes with the JDK parser and transformer; both methods log
 * any failure and return null instead of throwing.
 */
package com.mc.common;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes XML documents
 */
public class XMLUtil {

	/**
	 * @return the document element of the XML, or null if it can't be parsed
	 */
	public static Element parseXML(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
			// which reach the catch below.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			// Any failure, including a null string or malformed XML, ends here and returns null.
			Log.error("Unable to parse XML", e);
			return null;
		}
	}

	/**
	 * @return the XML text of the node, or null
	 */
	public static String toString(Node node) {
		if (node == null)
			return null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The result holds only the node's markup, with no leading XML declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Log.error("Unable to write XML", e);
			return null;
		}
	}
}
