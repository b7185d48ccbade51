package com.mc.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A node of the XML tree in which projects, test cases, states and metadata are kept.
 * 
 * A node has a category (its XML element name), a name (its attribute "name"), named values (child
 * elements that hold only text) and child nodes (the other child elements):
 * &lt;command name="Wait"&gt;&lt;Timeout&gt;10&lt;/Timeout&gt;...&lt;/command&gt;. When read from XML, the
 * other attributes are taken as values too, and an element with no attributes and no content is an
 * empty value.
 */
public class DataNode {

	private static final String NAME_KEY = "name";

	private String category;
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final List<DataNode> children = new ArrayList<DataNode>();

	public DataNode(String category) {
		this.category = category;
	}

	public DataNode(String category, String name) {
		this(category);
		setName(name);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return values.get(NAME_KEY);
	}

	public void setName(String name) {
		put(NAME_KEY, name);
	}

	public void addChild(DataNode child) {
		children.add(child);
	}

	/**
	 * Adds and returns a new child node
	 */
	public DataNode newChild(String category, String name) {
		DataNode child = new DataNode(category, name);
		addChild(child);
		return child;
	}

	public DataNode getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * @return the first child of that category and name, or null
	 */
	public DataNode findChild(String category, String name) {
		DataNode[] found = findChildren(category, name);
		return found.length > 0 ? found[0] : null;
	}

	/**
	 * @return the children of that category, in document order
	 */
	public DataNode[] findChildren(String category) {
		return findChildren(category, null);
	}

	/**
	 * @return the children of that category and name (any name where name is null), in document order
	 */
	public DataNode[] findChildren(String category, String name) {
		List<DataNode> found = new ArrayList<DataNode>();
		for (DataNode child : children) {
			if ((category == null || category.equals(child.category))
					&& (name == null || name.equals(child.getName())))
				found.add(child);
		}
		return found.toArray(new DataNode[found.size()]);
	}

	/**
	 * Removes a child node
	 * @return true if it was a child of this node
	 */
	public boolean removeChild(DataNode child) {
		return children.remove(child);
	}

	/**
	 * @return the value of that key, or null
	 */
	public String get(String key) {
		return values.get(key);
	}

	public String getIgnoreCase(String key) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key))
				return entry.getValue();
		}
		return null;
	}

	public String getString(String key) {
		return get(key);
	}

	public int getInt(String key) {
		String value = get(key);
		if (value == null)
			return 0;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return (int) getDouble(key);
		}
	}

	public long getLong(String key) {
		String value = get(key);
		if (value == null)
			return 0;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double getDouble(String key) {
		String value = get(key);
		if (value == null)
			return 0;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean getBool(String key) {
		String value = get(key);
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
	}

	/**
	 * Sets a value; a null value removes the key
	 */
	public void put(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putLong(String key, long value) {
		put(key, Long.toString(value));
	}

	public void putDouble(String key, double value) {
		put(key, Double.toString(value));
	}

	public void putBool(String key, boolean value) {
		put(key, Boolean.toString(value));
	}

	/**
	 * Puts every entry of the table as a value of this node
	 */
	public void putStringtable(Stringtable table) {
		for (String key : table.keys())
			put(key, table.get(key));
	}

	/**
	 * @return a copy of the values of this node
	 */
	public Map<String, String> getVariables() {
		return new LinkedHashMap<String, String>(values);
	}

	/**
	 * Reads a tree from its XML form
	 * @return the node of the document element
	 */
	public static DataNode fromXML(String xml) throws ParserException {
		if (xml == null)
			throw new ParserException("No XML data");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
			return fromElement(document.getDocumentElement());
		} catch (Exception e) {
			throw new ParserException("Unable to parse XML: " + e.getMessage(), e);
		}
	}

	private static DataNode fromElement(Element element) {
		DataNode node = new DataNode(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			node.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element childElement = (Element) child;
			if (isTextOnly(childElement))
				node.put(childElement.getTagName(), childElement.getTextContent());
			else
				node.addChild(fromElement(childElement));
		}
		return node;
	}

	private static boolean isTextOnly(Element element) {
		if (element.hasAttributes())
			return false;
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				return false;
		}
		return true;
	}

	/**
	 * @return the XML form of this node and its children
	 */
	public String toXML() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(toElement(document));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Log.error(DataNode.class, "toXML", e);
			return null;
		}
	}

	private Element toElement(Document document) {
		Element element = document.createElement(category);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (NAME_KEY.equals(entry.getKey())) {
				element.setAttribute(NAME_KEY, entry.getValue());
			} else {
				Element value = document.createElement(entry.getKey());
				value.setTextContent(entry.getValue());
				element.appendChild(value);
			}
		}
		for (DataNode child : children)
			element.appendChild(child.toElement(document));
		return element;
	}

	@Override
	public String toString() {
		return category + values;
	}
}
