package com.mc.util.html;

import com.mc.common.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads HTML pages and lays out XML for people to read
 */
public class HtmlUtil {

	/**
	 * Reads an HTML page the way browsers do: tags left open are closed, missing html, head and body
	 * elements are added, tag and attribute names are taken in lower case.
	 * 
	 * @return the page as a DOM document
	 * @throws IOException if the text can't be read as HTML
	 */
	public static Document parseHtml(String html) throws IOException {
		final Document document;
		try {
			// An empty document that the parser callback fills as the tags arrive.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers handle a single exception type.
			throw new IOException(e);
		}
		// The stack of open nodes. Its top takes new children, and the document sits at the
		// bottom.
		final Deque<Node> open = new ArrayDeque<Node>();
		open.push(document);
		HTMLEditorKit.ParserCallback builder = new HTMLEditorKit.ParserCallback() {
			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
				Element element = element(tag, attributes);
				if (element != null) {
					open.peek().appendChild(element);
					// Pushed so that the text and tags that follow go inside this element.
					open.push(element);
				}
			}

			@Override
			public void handleEndTag(HTML.Tag tag, int position) {
				close(tag.toString());
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
				// tags the parser doesn't know come here, the closing ones marked as end tags
				if (attributes.isDefined(HTML.Attribute.ENDTAG)) {
					close(tag.toString());
					return;
				}
				Element element = element(tag, attributes);
				if (element != null) {
					open.peek().appendChild(element);
					// Only unknown tags are pushed, because their end arrives later as an ENDTAG
					// simple tag. Known simple tags such as br stay empty.
					if (tag instanceof HTML.UnknownTag)
						open.push(element);
				}
			}

			@Override
			public void handleText(char[] text, int position) {
				// Text outside the root element is dropped, since a document node can't hold text.
				if (open.peek() != document)
					open.peek().appendChild(document.createTextNode(new String(text)));
			}

			private Element element(HTML.Tag tag, MutableAttributeSet attributes) {
				String name = tag.toString().toLowerCase();
				// Null for a name that isn't a valid XML name, which createElement would refuse.
				// Null as well for a second top-level element, because a document holds only one.
				if (!isName(name) || (open.peek() == document && document.getDocumentElement() != null))
					return null;
				Element element = document.createElement(name);
				for (Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements();) {
					Object attribute = names.nextElement();
					String attributeName = attribute.toString().toLowerCase();
					// ENDTAG and IMPLIED are parser markers, not attributes of the page.
					if (isName(attributeName) && attribute != HTML.Attribute.ENDTAG && !IMPLIED.equals(attribute))
						element.setAttribute(attributeName, String.valueOf(attributes.getAttribute(attribute)));
				}
				return element;
			}

			/** Closes the innermost open element of that name and those inside it */
			private void close(String name) {
				// The deque iterates from the top, so the innermost match wins. An end tag with no
				// open match is ignored.
				for (Node node : open) {
					if (node.getNodeName().equalsIgnoreCase(name)) {
						// Pops up to and including the matched node.
						while (open.pop() != node) {
							// closes the elements left open inside it
						}
						return;
					}
				}
			}
		};
		// true ignores any charset the page declares, because the text is already a String.
		new ParserDelegator().parse(new StringReader(html), builder, true);
		// This is the case for empty input, or input with only text and no tags.
		if (document.getDocumentElement() == null)
			throw new IOException("No HTML element found");
		return document;
	}

	private static boolean isName(String name) {
		// A name must start with a letter or '_' and go on with letters, digits, '-', '_', '.' or
		// ':'. For example "h1" passes and "1h" fails.
		if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
			return false;
		for (char c : name.toCharArray()) {
			if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':'))
				return false;
		}
		return true;
	}

	/**
	 * Writes the XML indented, one element a line. A text that isn't well-formed XML is written as it is.
	 */
	public static void formatXML(String xml, StringWriter out) {
		// Null input writes nothing.
		if (xml == null)
			return;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded, so parsing reads only the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Replaces the default handler, which prints errors. Fatal errors still throw and lead
			// to the raw copy.
			builder.setErrorHandler(new DefaultHandler());
			// Trimmed because blanks before an XML declaration make the text not well-formed.
			Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
			// the indentation replaces the blanks between elements
			NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate("//text()[normalize-space(.) = '']", document, XPathConstants.NODESET);
			for (int i = 0; i < blanks.getLength(); i++)
				blanks.item(i).getParentNode().removeChild(blanks.item(i));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Indents each level by two spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			Log.debug3("HtmlUtil", "Not well-formed XML, written as it is: " + e.getMessage());
			out.write(xml);
		}
	}
}
