/*
 * Keeps one script's metadata (type, author, device, project, timing values and an ordered page
 * list), reads it from a "dap_script_meta" element with parse and writes it back with toXML.
 * generateFromTestCase fills the page list from a DapScriptPageList parameter or from the start
 * ToggleTransaction commands of a test case whose transaction files are of type "Pag", then
 * serializes. getTimerListFromXML and getImageListFromXML walk test case, action and helper XML
 * recursively, following ExecuteAction and ExecuteTestcase paths under the project's src folder,
 * and build comma-separated lists in a Hashtable keyed by device type. getImageList picks the key
 * that best matches a device. The metadata accessors are synchronized on the instance, but the
 * tree walkers are not.
 */
package com.mc.api.testcase.codegen;

import com.mc.api.script.ScriptParameter;
import com.mc.common.Log;
import com.mc.common.MetaParserConstants;
import com.mc.common.ParserException;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MetadataParser implements MetaParserConstants {

	/**
	 * A page's name and number; pages stay in insertion order in pageList, and toXML writes them
	 * in that order.
	 */
	public static class Page {
		String name;
		int no;

		Page(String name, int no) {
			this.name = name;
			this.no = no;
		}
	}

	/**
	 * Must stay the same length as numberOfPages, because toXML loops up to numberOfPages and
	 * indexes into this list; every mutator below updates both together.
	 */
	private List<Page> pageList = new ArrayList<Page>();

	/**
	 * No duplicate check: the same name or number can be added more than once.
	 */
	public synchronized void addPage(String name, int no) {
		pageList.add(new Page(name, no));
		numberOfPages++;
	}

	/**
	 * Removes every page with this number, not just the first, and decrements the counter once per
	 * removal; going through the iterator keeps the removal from breaking the loop.
	 */
	public synchronized void removePage(int number) {
		Iterator<Page> iter = pageList.iterator();
		while (iter.hasNext()) {
			if (iter.next().no == number) {
				iter.remove();
				numberOfPages--;
			}
		}
	}

	/**
	 * Same as the number variant, matching the stored name case-sensitively with equals.
	 */
	public synchronized void removePage(String name) {
		Iterator<Page> iter = pageList.iterator();
		while (iter.hasNext()) {
			if (iter.next().name.equals(name)) {
				iter.remove();
				numberOfPages--;
			}
		}
	}

	public synchronized void clearPages() {
		pageList.clear();
		numberOfPages = 0;
	}

	/**
	 * For the string fields, null means unset and toXML leaves the attribute out; after parse a
	 * missing attribute becomes "" rather than null, because getAttribute returns an empty string.
	 */
	private String metaType = null;

	public synchronized String getMetaType() {
		return metaType;
	}

	public synchronized void setMetaType(String type) {
		metaType = type;
	}

	private String author = null;

	public synchronized String getAuthor() {
		return author;
	}

	public synchronized void setAuthor(String authorIn) {
		author = authorIn;
	}

	/**
	 * Zero means unset; toXML writes customer_id only when it is non-zero.
	 */
	private int customerId = 0;

	public synchronized int getCustomerId() {
		return this.customerId;
	}

	public synchronized void setCustomerId(int id) {
		this.customerId = id;
	}

	/**
	 * parse sets this to 1, not 0, when the nodes attribute is missing or not a number.
	 */
	private int nodes = 0;

	public synchronized int getNodes() {
		return nodes;
	}

	public synchronized void setNodes(int nodesIn) {
		nodes = nodesIn;
	}

	private String scriptName = null;

	public synchronized String getScriptName() {
		return scriptName;
	}

	public synchronized void setScriptName(String scriptNameIn) {
		scriptName = scriptNameIn;
	}

	private String deviceID = null;

	public synchronized String getDeviceID() {
		return deviceID;
	}

	public synchronized void setDeviceID(String deviceIDIn) {
		deviceID = deviceIDIn;
	}

	private String deviceName = null;

	public synchronized String getDeviceName() {
		return deviceName;
	}

	public synchronized void setDeviceName(String deviceNameIn) {
		deviceName = deviceNameIn;
	}

	private String createdTime = null;

	public synchronized String getCreatedTime() {
		return createdTime;
	}

	public synchronized void setCreatedTime(String time) {
		createdTime = time;
	}

	private String lastModifiedTime = null;

	public synchronized String GetLastModifiedTime() {
		return lastModifiedTime;
	}

	public synchronized void setLastModifiedTime(String lmtime) {
		lastModifiedTime = lmtime;
	}

	/**
	 * parse falls back to 240 when the timeout attribute is missing or not a number.
	 */
	private int scriptTimeout = 0;

	public synchronized int GetScriptTimeout() {
		return scriptTimeout;
	}

	public synchronized void setScriptTimeout(int timeoutValue) {
		scriptTimeout = timeoutValue;
	}

	private long timeStamp = 0;

	public synchronized long getTimeStamp() {
		return timeStamp;
	}

	public synchronized void setTimeStamp(long ts) {
		timeStamp = ts;
	}

	private String projectName = null;

	public synchronized String getProjectName() {
		return projectName;
	}

	public synchronized void setProjectName(String name) {
		projectName = name;
	}

	private int projectID = 0;

	public synchronized int getProjectID() {
		return projectID;
	}

	public synchronized void setProjectID(int id) {
		projectID = id;
	}

	private String scriptPath = null;

	public synchronized String getScriptPath() {
		return scriptPath;
	}

	public synchronized void setScriptPath(String path) {
		scriptPath = path;
	}

	/**
	 * Counter kept in step with pageList by addPage, the removePage variants, clearPages and
	 * parse.
	 */
	private int numberOfPages = 0;

	public synchronized int getNumberOFPages() {
		return numberOfPages;
	}

	// Builder that does not resolve external entities or DTDs
	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// All three features share one try, so the first one the parser rejects skips the ones
			// after it; the others keep the factory defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not know these features; keep its defaults
		}
		// XInclude processing is also turned off, and entity references stay as reference nodes
		// instead of being replaced by their text.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Replaces this object's fields from XML whose document element must be "root". If no
	 * dap_script_meta element exists, it returns with every field unchanged. Any failure,
	 * including XML that is not well-formed, is logged and rethrown as ParserException with key
	 * "cant_parse_metadata".
	 */
	public synchronized void parse(String content) throws ParserException {
		try {
			DocumentBuilder builder = createDocumentBuilder();
			Document xmlDocument = builder.parse(new InputSource(
					new StringReader(content)));
			xmlDocument.getDocumentElement().normalize();

			// compareTo is an exact, case-sensitive match, so "Root" is rejected.
			if (xmlDocument.getDocumentElement().getTagName().compareTo("root") != 0) {
				throw new Exception("Invalid root element");
			}

			NodeList nList = xmlDocument.getElementsByTagName("dap_script_meta");
			// dap_script_meta is searched at any depth, so two such elements anywhere in the
			// document are rejected.
			if (nList.getLength() > 1) {
				throw new Exception("Invalid metadata format");
			}
			if (nList.getLength() == 0)
				return;

			// Runs at most once, because of the length checks above.
			for (int nodeIter = 0; nodeIter < nList.getLength(); nodeIter++) {
				Node nNode = nList.item(nodeIter);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					// The page list is reset first, so parse replaces pages rather than adding to
					// them.
					pageList.clear();
					numberOfPages = 0;
					Element scriptElement = (Element) nNode;
					metaType = scriptElement.getAttribute("type");
					author = scriptElement.getAttribute("author");
					try {
						// A missing attribute gives "", which makes parseInt throw, so nodes
						// becomes 1.
						nodes = Integer.parseInt(scriptElement.getAttribute("nodes"));
					} catch (Exception e) {
						nodes = 1;
					}
					scriptName = scriptElement.getAttribute("script_name");
					deviceID = scriptElement.getAttribute("device_id");
					deviceName = scriptElement.getAttribute("device_name");
					createdTime = scriptElement.getAttribute("created_time");
					lastModifiedTime = scriptElement.getAttribute("last_modified_time");
					try {
						customerId = Integer.parseInt(scriptElement.getAttribute("customer_id"));
					} catch (Exception e) {
						customerId = 0;
					}
					try {
						scriptTimeout = Integer.parseInt(scriptElement.getAttribute("timeout"));
					} catch (Exception e) {
						scriptTimeout = 240;
					}
					try {
						timeStamp = Long.parseLong(scriptElement.getAttribute("timestamp"));
					} catch (Exception e) {
						timeStamp = 0;
					}
					projectName = scriptElement.getAttribute("project_name");
					try {
						projectID = Integer.parseInt(scriptElement.getAttribute("project_id"));
					} catch (Exception e) {
						projectID = 0;
					}
					scriptPath = scriptElement.getAttribute("script_path");

					// numPg only decides whether pages are read; the final count comes from the
					// page elements found. For example, no_of_pages="3" with two page elements
					// leaves numberOfPages at 2, and no_of_pages="0" or a missing value ignores
					// any page elements.
					int numPg = 0;
					try {
						numPg = Integer.parseInt(scriptElement.getAttribute("no_of_pages"));
					} catch (Exception e) {
						numberOfPages = 0;
					}
					if (numPg > 0) {
						// This local name hides the nodes field within this block.
						NodeList nodes = scriptElement.getElementsByTagName("pages");
						for (int i = 0; i < nodes.getLength(); i++) {
							Node nodeList = nodes.item(i);
							if (nodeList.getNodeType() == Node.ELEMENT_NODE) {
								Element nodeListElement = (Element) nodeList;
								NodeList pages = nodeListElement
										.getElementsByTagName("page");
								for (int j = 0; j < pages.getLength(); j++) {
									Node page = pages.item(j);
									if (page.getNodeType() == Node.ELEMENT_NODE) {
										Element pageElement = (Element) page;
										String pageName = pageElement
												.getAttribute("name");
										// A page whose "no" attribute is missing or not a number
										// keeps number 0.
										int pageNo = 0;
										try {
											pageNo = Integer.parseInt(pageElement
													.getAttribute("no"));
										} catch (Exception e) {
										}
										// addPage also increments numberOfPages; its lock is
										// already held by this thread, so the call does not block.
										addPage(pageName, pageNo);
									}
								}
								// Only the first "pages" element is read; its page elements are
								// found at any depth under it.
								return;
							}
						}
					} else
						return;
				}
			}
		} catch (Exception e) {
			Log.error("Unable to parse metadata XML", e);
			throw new ParserException("cant_parse_metadata", e);
		}
	}

	/**
	 * Builds root > dap_script_meta > pages > page. For example, deviceID "d1" and one page
	 * "Login" numbered 1 give a dap_script_meta with device_id="d1" and no_of_pages="1", holding
	 * one page element with name="Login" and no="1". Returns null when nothing is set or when
	 * building or serializing throws.
	 */
	public synchronized String toXML() {
		try {
			String xmlString = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element rootEle = doc.createElement("root");
			Element scriptNodeEle = doc.createElement("dap_script_meta");
			Element pagesEle = null;
			if (numberOfPages > 0) {
				pagesEle = doc.createElement("pages");
				// Reads pageList by index up to numberOfPages, which relies on the counter
				// matching the list size.
				for (int i = 0; i < numberOfPages; i++) {
					Element pageEle = doc
							.createElement("page");
					Page page = pageList.get(i);
					pageEle.setAttribute("name", page.name);
					pageEle.setAttribute("no", Integer.toString(page.no));
					pagesEle.appendChild(pageEle);
				}
				scriptNodeEle.appendChild(pagesEle);
			}
			// customerId is not part of this test, so an object with only customerId set yields
			// null.
			boolean generated = pagesEle != null || metaType != null
					|| author != null || nodes != 0 || scriptName != null
					|| deviceID != null || deviceName != null
					|| createdTime != null || lastModifiedTime != null
					|| scriptTimeout != 0 || timeStamp != 0 || projectName != null
					|| projectID != 0 || scriptPath != null
					|| numberOfPages != 0;
			// appendChild on a node that is already a child moves it to the end, so the pages
			// element still appears only once.
			if (pagesEle != null)
				scriptNodeEle.appendChild(pagesEle);
			if (metaType != null)
				scriptNodeEle.setAttribute("type", metaType);
			if (author != null)
				scriptNodeEle.setAttribute("author", author);
			if (nodes != 0)
				scriptNodeEle.setAttribute("nodes", Integer.toString(nodes));
			if (scriptName != null)
				scriptNodeEle.setAttribute("script_name", scriptName);
			if (deviceID != null)
				scriptNodeEle.setAttribute("device_id", deviceID);
			if (deviceName != null)
				scriptNodeEle.setAttribute("device_name", deviceName);
			if (createdTime != null)
				scriptNodeEle.setAttribute("created_time",	createdTime);
			if (lastModifiedTime != null)
				scriptNodeEle.setAttribute("last_modified_time", lastModifiedTime);
			if (scriptTimeout != 0)
				scriptNodeEle.setAttribute("timeout", Integer.toString(scriptTimeout));
			if (timeStamp != 0)
				scriptNodeEle.setAttribute("timestamp",	Long.toString(timeStamp));
			if (projectName != null)
				scriptNodeEle.setAttribute("project_name", projectName);
			if (projectID != 0)
				scriptNodeEle.setAttribute("project_id", Integer.toString(projectID));
			if (scriptPath != null)
				scriptNodeEle.setAttribute("script_path", scriptPath);
			if (customerId != 0)
				scriptNodeEle.setAttribute("customer_id", Integer.toString(customerId));
			// Always written, even as "0", because parse reads it to decide whether to look for
			// pages.
			scriptNodeEle.setAttribute("no_of_pages", Integer.toString(numberOfPages));
			if (generated) {
				rootEle.appendChild(scriptNodeEle);
				doc.appendChild(rootEle);
				xmlString = toString(doc);
			}
			return xmlString;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Serializes the whole document with an XML declaration and no indentation set.
	 */
	private String toString(Document doc) throws TransformerException {
		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Looks for transPath + ".xml" under root. It returns true only when that file has a "root"
	 * document element, exactly one transaction element, and exactly one
	 * TransactionParameterTypeID whose first child's value is "Pag". Every failure, including a
	 * path outside root, a missing file or a first child with no text, is logged at info level and
	 * gives false.
	 */
	private boolean isPageTransaction(String transPath, File root) {
		String content = null;
		File transactionFile = new File(root, transPath + ".xml");
		try {
			// The containment check runs only when root is non-null.
			if (root != null && !isInsideFolder(root, transactionFile)) {
				throw new Exception("Transaction outside project: " + transPath);
			}
			FileReader reader = new FileReader(transactionFile);
			// The buffer is sized from the file's byte length, and the String uses only the
			// characters actually read.
			char[] chars = new char[(int) transactionFile.length()];
			int charCount = reader.read(chars);
			content = new String(chars, 0, Math.max(charCount, 0));
			reader.close();

			DocumentBuilder builder = createDocumentBuilder();
			Document xmlDocument = builder.parse(new InputSource(
					new StringReader(content)));
			xmlDocument.getDocumentElement().normalize();

			if (xmlDocument.getDocumentElement().getTagName().compareTo("root") != 0) {
				throw new Exception("Invalid root element");
			}
			NodeList nList = xmlDocument.getElementsByTagName("transaction");
			if (nList.getLength() != 1) {
				throw new Exception("Malformed Transaction");
			}
			Node transNode = nList.item(0);
			Element transElement = (Element) transNode;
			NodeList transTypes = transElement
					.getElementsByTagName("TransactionParameterTypeID");
			if (transTypes.getLength() != 1) {
				throw new Exception("Malformed Transaction");
			}
			Element transTypeElement = (Element) transTypes.item(0);
			if (transTypeElement.hasChildNodes() == false) {
				return false;
			}
			String transactionType = transTypeElement.getFirstChild()
					.getNodeValue();
			if (transactionType.equals("Pag") == false) {
				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			Log.info("Exception in generating metadata" + ex.getMessage());
		}

		return false;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the comparison. The trailing
	 * separator on the prefix keeps "/proj2/x" from counting as inside "/proj". The base folder
	 * itself counts as inside.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Returns everything before the last '/', for example "/src/a/b/Act" gives "/src/a/b". Callers
	 * pass paths that start with "/src/", so a '/' is always present.
	 */
	private String folderPath(String fullPath) {
		if (fullPath == null)
			return null;
		int nameIndex = fullPath.lastIndexOf('/');
		// strip the file name
		return fullPath.substring(0, nameIndex);
	}

	// For every known key, reads the matching DeviceType_<key>.xml (or the
	// Unpartitioned file) beside the action and collects its page transactions.
	void followActionPath(String fullPath, File projectRoot,
			Hashtable<String, StringBuffer> internalResult) {
		// Only keys already in the table are visited. The recursive calls only append to existing
		// buffers and never add keys, so this key iteration is not disturbed.
		for (String key : internalResult.keySet()) {
			if (key.equals("All"))
				continue;
			String filePath;
			if (key.equals("Unpartitioned"))
				filePath = folderPath(fullPath) + "/Unpartitioned_Unpartitioned.xml";
			else
				filePath = folderPath(fullPath) + "/DeviceType_" + key + ".xml";
			// For example, key "Phone" with fullPath "/src/a/b/Act" opens
			// "/src/a/b/DeviceType_Phone.xml" under the project root; a missing file is skipped.
			File actionFile = new File(projectRoot, filePath);
			if (actionFile.exists()) {
				try {
					FileReader reader = new FileReader(actionFile);
					char[] chars = new char[(int) actionFile.length()];
					int charCount = reader.read(chars);
					String content = new String(chars, 0, Math.max(charCount, 0));
					reader.close();

					// The key is passed as the implementation, so the names found go into that
					// device's buffer. Read or parse errors for one file are ignored and the loop
					// moves on to the next key.
					getTimerListFromXML(content, projectRoot, internalResult, key);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Uses the last path segment and appends _n until it no longer matches a page name in
	 * pageList, with n growing across retries. For example, with pages "Login" and "Login_1",
	 * "a/Login" becomes "Login_1" and then "Login_1_2". getTimerListFromXML never adds to
	 * pageList, so there names are checked only against pages already held.
	 */
	private String transactionName(String transPath) {
		// name should be unique in each transaction
		// Hence, avoid name collision
		int transNameCollision = 1;
		int nameIndex = transPath.lastIndexOf('/');
		String name = transPath.substring(nameIndex + 1);
		boolean collided = true;
		boolean found = false;
		while (collided) {
			for (Page cPage : pageList) {
				if (cPage.name.equals(name)) {
					found = true;
					name = name + "_" + transNameCollision++;
					break;
				}
			}
			if (found) {
				found = false;
			} else {
				collided = false;
			}
		}
		return name;
	}
	
	/**
	 * Appends the names of page transactions started in this XML to internalResult's buffer for
	 * the given implementation; the caller must already have put a buffer for that key. Any
	 * exception ends the walk of this document silently and keeps whatever was already appended.
	 */
	public void getTimerListFromXML(String inputXML, File projectRoot,
			Hashtable<String, StringBuffer> internalResult, String implementation) {
		StringBuffer result = internalResult.get(implementation);
		try {
			DocumentBuilder builder = createDocumentBuilder();
			Document xmlDocument = builder.parse(new InputSource(
					new StringReader(inputXML)));
			xmlDocument.getDocumentElement().normalize();

			if (xmlDocument.getDocumentElement().getTagName().compareTo("root") != 0) {
				throw new Exception("Invalid root element");
			}

			// No command elements means an exception, which is swallowed, so nothing is added.
			NodeList nList = xmlDocument.getElementsByTagName("command");
			if (nList.getLength() == 0) {
				throw new Exception("Empty TestCase");
			}
			for (int nodeIter = 0; nodeIter < nList.getLength(); nodeIter++) {
				Node commandNode = nList.item(nodeIter);
				if (commandNode.getNodeType() == Node.ELEMENT_NODE) {
					Element commandElement = (Element) commandNode;
					String name = commandElement.getAttribute("name");
					// A dotted path such as "a.b.Act" becomes "/src/a/b/Act", and the per-device
					// files in "/src/a/b" are read for every known key.
					if (name.equals("ExecuteAction")) {
						NodeList actionPaths = commandElement
								.getElementsByTagName("Path");
						if (actionPaths.getLength() != 1) {
							throw new Exception("Malformed ExecuteAction");
						}
						Element actionPathElem = (Element) actionPaths.item(0);
						if (actionPathElem.hasChildNodes() == false) {
							continue;
						}
						String actionPath = actionPathElem.getFirstChild()
								.getNodeValue();
						if (actionPath == null) {
							continue;
						}
						actionPath = actionPath.replace('.', '/');
						followActionPath("/src/" + actionPath, projectRoot, internalResult);
						continue;
					}
					// A dotted path such as "a.b.TC" resolves to "/src/a/b/TestCase.xml", which is
					// walked with key "All" so that its transactions are copied into every device
					// buffer.
					if (name.equals("ExecuteTestcase")) {
						NodeList testCasePaths = commandElement
								.getElementsByTagName("Path");
						if (testCasePaths.getLength() != 1) {
							throw new Exception("Malformed ExecuteTestcase");
						}
						Element testCasePathElem = (Element) testCasePaths.item(0);
						if (testCasePathElem.hasChildNodes() == false) {
							continue;
						}
						String testCasePath = testCasePathElem.getFirstChild().getNodeValue();
						if (testCasePath == null) {
							continue;
						}
						testCasePath = testCasePath.replace('.', '/');
						String filePath = folderPath("/src/" + testCasePath) + "/TestCase.xml";
						File testCaseFile = new File(projectRoot, filePath);
						if (testCaseFile.exists()) {
							try {
								FileReader reader = new FileReader(testCaseFile);
								char[] chars = new char[(int) testCaseFile.length()];
								int charCount = reader.read(chars);
								String content = new String(chars, 0, Math.max(charCount, 0));
								reader.close();
					
								getTimerListFromXML(content, projectRoot, internalResult, "All");
							} catch (Exception ex) {
							}
						}
						continue;
					}
					// Only starting toggles count: the Action text must be "1", compared without
					// regard to case.
					if (name.equals("ToggleTransaction")) {
						NodeList isStartNodes = commandElement
								.getElementsByTagName("Action");
						if (isStartNodes.getLength() != 1) {
							throw new Exception("Malformed ToggleTransaction");
						}
						Element isStartNode = (Element) isStartNodes.item(0);
						String isStart = isStartNode.getFirstChild()
								.getNodeValue();
						if (isStart.equalsIgnoreCase(Integer.toString(1))) {
							NodeList transPaths = commandElement
									.getElementsByTagName("TransactionPath");
							if (transPaths.getLength() != 1) {
								throw new Exception(
										"Malformed ToggleTransaction");
							}
							Element transPathElem = (Element) transPaths
									.item(0);
							if (transPathElem.hasChildNodes() == false) {
								continue;
							}
							String transPath = transPathElem.getFirstChild()
									.getNodeValue();
							if (transPath == null) {
								continue;
							}
							// The TransactionPath text is used as written, with no dot-to-slash
							// conversion.
							if (isPageTransaction("/src/" + transPath,
									projectRoot)) {
								if (result.length() > 0) {
									result.append(",");
								}								
								result.append(transactionName(transPath));
								// Dup tags to all existing devices
								if (implementation.equals("All") || implementation.equals("Unpartitioned")) {
									for (String key : internalResult.keySet()) {
										if ((key.equals("All")) || (key.equals("Unpartitioned") && implementation.equals("Unpartitioned")))
											continue;
										StringBuffer impl = internalResult.get(key);
										if (impl.length() > 0) {
											impl.append(",");
										}
										impl.append(transactionName(transPath));
									}
								}
							}
							continue;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads every DeviceType_*.xml file in the action's folder into a buffer named after the file,
	 * then reads the shared Unpartitioned_Unpartitioned.xml into the "Unpartitioned" buffer.
	 * Errors in one file are ignored and the next file is still read.
	 */
	void followActionPathImageList(String fullPath, String projectRoot, Hashtable<String, StringBuffer> internalResult) {
		File dir = new File(projectRoot, folderPath(fullPath));

		File[] matchingFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("DeviceType_") && name.endsWith(".xml");
			}
		});

		// listFiles returns null when the folder is missing or is not a directory, so this case
		// becomes an empty loop.
		if (matchingFiles == null) {
			matchingFiles = new File[0];
		}

		for (File file : matchingFiles) {
			try {
				String key = file.getName();
				// For example, "DeviceType_Phone.xml" loses its prefix and then its four-character
				// ".xml" suffix, leaving key "Phone".
				key = key.substring("DeviceType_".length());
				key = key.substring(0, key.length() - 4);			
				FileReader reader = new FileReader(file);
				char[] chars = new char[(int) file.length()];
				int charCount = reader.read(chars);
				String content = new String(chars, 0, Math.max(charCount, 0));
				reader.close();			
				getImageListFromXML(content, projectRoot, internalResult, key);
			} catch (Exception ex) {
			}
		}

		// Set shared by All devices
		String filePath = folderPath(fullPath) + "/Unpartitioned_Unpartitioned.xml";
		File actionFile = new File(projectRoot, filePath);
		if (actionFile.exists()) {
			try {
				FileReader reader = new FileReader(actionFile);
				char[] chars = new char[(int) actionFile.length()];
				int charCount = reader.read(chars);
				String content = new String(chars, 0, Math.max(charCount, 0));
				reader.close();			
				getImageListFromXML(content, projectRoot, internalResult, "Unpartitioned");
			} catch (Exception ex) {
			}
		}		
	}
	
	/**
	 * Unlike the timer variant, this one creates the buffer when it is missing. It gathers
	 * ImageHeaderId values first, then follows HelperWaitState helpers, then commands. The
	 * empty-command exception comes after the first two steps, so a file without commands still
	 * contributes its headers and helper results.
	 */
	public void getImageListFromXML(String inputXML, String projectRoot,
			Hashtable<String, StringBuffer> internalResult, String implementation) {

		StringBuffer result = internalResult.get(implementation);
		if (result == null) {
			internalResult.put(implementation, new StringBuffer());
			result = internalResult.get(implementation);
		}	
				
		try {
			DocumentBuilder builder = createDocumentBuilder();
			Document xmlDocument = builder.parse(new InputSource(
					new StringReader(inputXML)));
			xmlDocument.getDocumentElement().normalize();

			if (xmlDocument.getDocumentElement().getTagName().compareTo("root") != 0) {
				throw new Exception("Invalid root element");
			}

			String child = "";

			NodeList nList = xmlDocument.getElementsByTagName("ImageHeaderId");
			for (int i = 0; i < nList.getLength(); i++) {
				Node currentNode = nList.item(i);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					Element imageHeaderElem = (Element) currentNode;
					if (imageHeaderElem.hasChildNodes()) {
						String imageHeader = imageHeaderElem.getFirstChild().getNodeValue();
						if (imageHeader != null) {
							// Wrapping both sides in commas makes the match whole-entry only. For
							// example, with result "A,B", header "B" finds ",B," and is skipped,
							// while header "A1" does not match ",A," and is appended.
							if (("," + result + ",").indexOf("," + imageHeader + ",") < 0) {
								if (result.length() > 0) {
									result.append(",");
								}							
								result.append(imageHeader);
								Log.info("GetImageList: " + implementation + " / " + imageHeader);
							}
						} 
					}
				}
			}

			nList = xmlDocument.getElementsByTagName("helper");
			for (int i = 0; i < nList.getLength(); i++) {
				Node currentNode = nList.item(i);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					Element helperElement = (Element) currentNode;
					String name = helperElement.getAttribute("name");
					if (name.equals("HelperWaitState")) {
						NodeList helperPaths = helperElement.getElementsByTagName("Path");
						if (helperPaths.getLength() != 1) {
							throw new Exception("Malformed HelperWaitState");
						}
						Element actionPathElem = (Element) helperPaths.item(0);
						if (actionPathElem.hasChildNodes() == false) {
							continue;
						}
						String waitStatePath = actionPathElem.getFirstChild().getNodeValue();
						if (waitStatePath == null) {
							continue;
						}
						waitStatePath = waitStatePath.replace('.', '/');
						Log.info("GetImageList HelperWaitState: " + waitStatePath);
						// The helper's dotted path is turned into slashes and its folder's device
						// files are read the same way as for an action.
						followActionPathImageList("/src/" + waitStatePath, projectRoot, internalResult);
					}
				}
			}
			
			nList = xmlDocument.getElementsByTagName("command");
			if (nList.getLength() == 0) {
				throw new Exception("Empty Command");
			}
			for (int nodeIter = 0; nodeIter < nList.getLength(); nodeIter++) {
				Node commandNode = nList.item(nodeIter);
				if (commandNode.getNodeType() == Node.ELEMENT_NODE) {
					Element commandElement = (Element) commandNode;
					String name = commandElement.getAttribute("name");
					if (name.equals("ExecuteAction")) {
						NodeList actionPaths = commandElement
								.getElementsByTagName("Path");
						if (actionPaths.getLength() != 1) {
							throw new Exception("Malformed ExecuteAction");
						}
						Element actionPathElem = (Element) actionPaths.item(0);
						if (actionPathElem.hasChildNodes() == false) {
							continue;
						}
						String actionPath = actionPathElem.getFirstChild()
								.getNodeValue();
						if (actionPath == null) {
							continue;
						}
						actionPath = actionPath.replace('.', '/');
						Log.info("GetImageList ExecuteAction: " + actionPath);
						// Action files are read per device key, so their headers go to the
						// matching device buffers and not to the current implementation.
						followActionPathImageList("/src/" + actionPath, projectRoot, internalResult);
						continue;
					}
					if (name.equals("ExecuteTestcase")) {
						NodeList testCasePaths = commandElement.getElementsByTagName("Path");
						if (testCasePaths.getLength() != 1) {
							throw new Exception("Malformed ExecuteTestcase");
						}
						Element testCasePathElem = (Element) testCasePaths.item(0);
						if (testCasePathElem.hasChildNodes() == false) {
							continue;
						}
						String testCasePath = testCasePathElem.getFirstChild().getNodeValue();
						if (testCasePath == null) {
							continue;
						}
						testCasePath = testCasePath.replace('.', '/');
						String filePath = folderPath("/src/" + testCasePath) + "/TestCase.xml";
						File text = new File(projectRoot, filePath);
						if (text.exists()) {
							try {
								FileReader reader = new FileReader(text);
								char[] chars = new char[(int) text.length()];
								int charCount = reader.read(chars);
								String content = new String(chars, 0, Math.max(charCount, 0));
								reader.close();					
								Log.info("GetImageList ExecuteTestcase: " + text);
								// The nested test case keeps the current implementation key,
								// whereas the timer walk switches to "All".
								getImageListFromXML(content, projectRoot, internalResult, implementation);
							} catch (Exception ex) {
							}
						}
						continue;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Extract image header IDs from TestCase xml
	 */
	public List<String> getImageList(String inputXML, String projectRoot,
			String manufacturer, String model, String carrier) {

		// Seeds only "Unpartitioned"; device keys are added as the walk meets DeviceType files.
		Hashtable<String, StringBuffer> internalResult = new Hashtable<String, StringBuffer>();
		internalResult.put("Unpartitioned", new StringBuffer());		
		getImageListFromXML(inputXML, projectRoot, internalResult, "Unpartitioned");
		
		// manufacturer and model must be non-null, since only carrier has a null fallback;
		// underscores and hyphens in all three become spaces so they compare with keys normalized
		// the same way.
		if (carrier == null) carrier = "";
		carrier = carrier.replace("_", " ");
		carrier = carrier.replace("-", " ");		
		model = model.replace("_", " ");
		model = model.replace("-", " ");
		manufacturer = manufacturer.replace("_", " ");
		manufacturer = manufacturer.replace("-", " ");		
		Log.info("GetImageList: dev=" + manufacturer + ", " + model + ", " + carrier);				
		
		int[] countList = new int[internalResult.size()];
		int loop = 0;
		int countMax = 0;
		String matchKey = null;
		// Each of carrier, manufacturer and model that occurs as a substring of the normalized key
		// adds one point. For example, key "Maker_Model-One" becomes "Maker Model One", and
		// manufacturer "Maker" with model "Model One" scores 2. A key needs more than zero points
		// to be chosen, and a tie keeps the first key in Hashtable iteration order.
		for (String keyOrg : internalResult.keySet()) {
			String key = keyOrg;
			key = key.replace("_", " ");
			key = key.replace("-", " ");
			if (!"".equals(carrier) && key.indexOf(carrier) >= 0)
				countList[loop]++;
			if (!"".equals(manufacturer) && key.indexOf(manufacturer) >= 0)
				countList[loop]++;
			if (!"".equals(model) && key.indexOf(model) >= 0)
				countList[loop]++;
			Log.info("GetImageList: key[" + key + "]=" + countList[loop]);				
			if (countList[loop] > countMax) {
				countMax = countList[loop];
				matchKey = keyOrg;
			}
			loop++;
		}

		List<String> imageHeaderIDs = new ArrayList<String>();
		StringBuffer value = internalResult.get("Unpartitioned");
		String t1 = value.toString();
		if (!"".equals(t1)) {
			// The split also trims whitespace around each comma.
			imageHeaderIDs
			.addAll(Arrays.asList(t1.split("\\s*,\\s*"))); 
			Log.info("GetImageList: Unpartitioned, file=" + t1);
		}
		// The result lists the Unpartitioned IDs first, then the IDs of the best-matching key when
		// one exists.
		if (matchKey != null) {
			value = internalResult.get(matchKey);
			t1 = value.toString();
			if (!"".equals(t1)) {
				imageHeaderIDs
				.addAll(Arrays.asList(t1.split("\\s*,\\s*"))); 
			}
			Log.info("GetImageList: Matched Key=" + matchKey + ", file=" + t1);				
		}

		return imageHeaderIDs;
	}

	/**
	 * Appends pages to the current list without clearing it and numbers the new ones from 1.
	 * params must be non-null. It returns toXML's output, or null when deviceID is unset, no pages
	 * exist, or parsing fails.
	 */
	public synchronized String generateFromTestCase(String testCaseXml,
			File projectRoot, Collection<ScriptParameter<?>> params) {
		String result = null;
		List<String> pageItems = null;
		int pageNo = 1;
		boolean paramsDefined = false;

		if (!(params.isEmpty())) {
			for (ScriptParameter<?> param : params) {
				// The first parameter with this name, matched without regard to case, wins.
				if (param.getName().equalsIgnoreCase(
						"DapScriptPageList")) {
					String value = param.getValueAsString();
					// split always yields at least one element, so a found parameter always takes
					// the list branch; an empty value gives one page named "".
					pageItems = Arrays.asList(value.split(","));
					if (!pageItems.isEmpty())
						paramsDefined = true;
					break;
				}
			}
		}
		try {
			if (paramsDefined == false) {
				DocumentBuilder builder = createDocumentBuilder();
				Document xmlDocument = builder.parse(new InputSource(
						new StringReader(testCaseXml)));
				xmlDocument.getDocumentElement().normalize();

				if (xmlDocument.getDocumentElement().getTagName().compareTo("root") != 0) {
					throw new Exception("Invalid root element");
				}

				NodeList nList = xmlDocument.getElementsByTagName("command");
				if (nList.getLength() == 0) {
					throw new Exception("Empty TestCase");
				}
				for (int nodeIter = 0; nodeIter < nList.getLength(); nodeIter++) {
					Node commandNode = nList.item(nodeIter);
					if (commandNode.getNodeType() == Node.ELEMENT_NODE) {
						Element commandElement = (Element) commandNode;
						String name = commandElement.getAttribute("name");
						if (name.equals("ToggleTransaction")) {
							NodeList isStartNodes = commandElement
									.getElementsByTagName("Action");
							if (isStartNodes.getLength() != 1) {
								throw new Exception(
										"Malformed ToggleTransaction");
							}
							Element isStartNode = (Element) isStartNodes
									.item(0);
							String isStart = isStartNode.getFirstChild()
									.getNodeValue();
							if (isStart.equalsIgnoreCase(Integer.toString(1))) {
								NodeList transPaths = commandElement
										.getElementsByTagName("TransactionPath");
								if (transPaths.getLength() != 1) {
									throw new Exception(
											"Malformed ToggleTransaction");
								}
								Element transPathElem = (Element) transPaths
										.item(0);
								if (transPathElem.hasChildNodes() == false) {
									continue;
								}
								String transPath = transPathElem
										.getFirstChild().getNodeValue();
								if (transPath == null) {
									continue;
								}
								if (isPageTransaction("/src/" + transPath,
										projectRoot)) {
									// Each page transaction that is started becomes a page, named
									// by transactionName so that it differs from names already in
									// the list.
									addPage(transactionName(transPath), pageNo++);
								}
								continue;
							}
						}
					}
				}
			} else {
				for (String tName : pageItems) {
					addPage(tName.trim(), pageNo++);
				}
			}
			// deviceID must be set beforehand, for example through setDeviceID or parse.
			if (getDeviceID() == null || getNumberOFPages() == 0)
				throw new Exception("Malformed TestCase");
			result = toXML();
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Requires pages and every field except customerId, scriptTimeout and lastModifiedTime;
	 * strings only need to be non-null, so "" values from parse pass.
	 */
	public boolean isWellDefined() {
		if ((numberOfPages > 0) && getAuthor() != null
				&& getCreatedTime() != null && getDeviceID() != null
				&& getDeviceName() != null && getMetaType() != null
				&& getNodes() != 0 && getProjectID() != 0
				&& getProjectName() != null && getScriptName() != null
				&& getScriptPath() != null && getTimeStamp() != 0)
			return true;
		else
			return false;
	}

	/**
	 * The same checks as isWellDefined, except that timeStamp may be zero.
	 */
	public boolean isReadyForPublishing() {
		if ((numberOfPages > 0) && getAuthor() != null
				&& getCreatedTime() != null && getDeviceID() != null
				&& getDeviceName() != null && getMetaType() != null
				&& getNodes() != 0 && getProjectID() != 0
				&& getProjectName() != null && getScriptName() != null
				&& getScriptPath() != null)
			return true;
		else
			return false;
	}
}
