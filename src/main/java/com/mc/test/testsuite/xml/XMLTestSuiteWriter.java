/*
 * Writes one test suite pass to an XML file by sending SAX events to a Xerces XMLSerializer, which
 * pretty-prints them as ISO-8859-1 text. exportTestSuite opens the file and writes the root
 * TestSuite element. Inside it go a Devices section, a ScriptPaths section and a TestSuitePass
 * section holding the script entities, each with its nested links. The protected writers share one
 * serializer handler, one pass and one attribute list held in fields. exportTestSuite must set
 * these before any writer runs, and each writer clears and refills the list before every element
 * it emits.
 */
package com.mc.test.testsuite.xml;

import com.mc.common.Log;
import com.mc.obmodel.Device;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.comparator.ScriptDeviceAlphaComparator;
import com.mc.test.testsuite.client.TestSuitePass;
import com.mc.test.testsuite.model.AbstractTestSuitePass;
import com.mc.test.testsuite.model.ITestSuiteScriptEntity;
import com.mc.test.testsuite.model.TestSuiteScriptPath;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLTestSuiteWriter
{
	/**
	 * Shared by all instances; it fixes the order in which devices are written.
	 */
	private static final ScriptDeviceAlphaComparator s_scriptDeviceAlphaComparator = new ScriptDeviceAlphaComparator();
	
	private static final String XML_NO_NAMESPACE = "";
	private static final String XML_ELEMENT_TESTSUITE = "TestSuite",
								XML_ELEMENT_TESTSUITE_DEVICES = "Devices",
								XML_ELEMENT_TESTSUITE_DEVICE = "Device",
								XML_ELEMENT_TESTSUITE_SCRIPTPATHS = "ScriptPaths",
								XML_ELEMENT_TESTSUITE_SCRIPTPATH = "ScriptPath",
								XML_ELEMENT_TESTSUITE_PASS = "TestSuitePass",
								XML_ELEMENT_TESTSUITE_ENTITIES = "TestSuiteScriptEntities",
								XML_ELEMENT_TESTSUITE_ENTITY = "TestSuiteScriptEntity",
								XML_ELEMENT_TESTSUITE_LINKS = "TestSuiteScriptLinks",
								XML_ELEMENT_TESTSUITE_LINK = "TestSuiteScriptLink";
									
	private static final String XML_ATTR_TESTSUITE_TYPE = "type",
								XML_ATTR_TESTSUITE_VERSION = "version";
	
	private static final String XML_ATTR_TESTSUITE_SCRIPTPATH_ID = "ID",
								XML_ATTR_TESTSUITE_SCRIPTPATH_NAME = "name",
								XML_ATTR_TESTSUITE_SCRIPTPATH_PATH = "path",
								XML_ATTR_TESTSUITE_SCRIPTPATH_DATASETEXISTS="ScriptDataSet",
								XML_ATTR_TESTSUITE_SCRIPTPATH_FILENAME="DataSetFilePath",
								XML_ATTR_TESTSUITE_DATASETEXECUTIONOPTION="DataSetExecutionOption",
								XML_ATTR_TESTSUITE_CONTINUEONFAILURE="ContinueOnFailure",
							 	XML_ATTR_TESTSUITE_FIXEDRECORDNUMBER="FixedRecordNumber";
	private static final String XML_ATTR_TESTSUITE_PASS_NAME = "name",
								XML_ATTR_TESTSUITE_PASS_SCRIPTID = "testsuiteScriptID",
								XML_ATTR_TESTSUITE_PASS_SCRIPTSETID = "testsuiteScriptsetID";
	
	private static final String XML_ATTR_TESTSUITE_DEVICE_MCD = "MCD",
								XML_ATTR_TESTSUITE_DEVICE_NAME = "name",
								XML_ATTR_TESTSUITE_DEVICE_SIMNUMBER = "simNumber",
								XML_ATTR_TESTSUITE_DEVICE_SIMJUMPER = "simJumper",
								XML_ATTR_TESTSUITE_DEVICE_ORDER = "order";

	private static final String XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACROSLOTNUM = "macroScriptSlotNum",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACROSCRIPTID = "macroID",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACRONAME = "macroName",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_ISMACRO = "isMacro",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_ID = "ID",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SCRIPTID = "scriptID",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SCRIPTNAME = "scriptName",
								XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SEQUENCE = "sequence";

	private static final String XML_ATTR_TESTSUITE_LINK_RETURNCODE = "returnCode",
								XML_ATTR_TESTSUITE_LINK_FINALACTION = "finalAction",
								XML_ATTR_TESTSUITE_LINK_TIMESTOTRY = "timesToTry",
								XML_ATTR_TESTSUITE_LINK_TARGETENTITY = "targetScriptEntity",
								XML_ATTR_TESTSUITE_LINK_CLEANUPMACROID = "cleanupMacroID",
								XML_ATTR_TESTSUITE_LINK_CLEANUPMACRONAME = "cleanupMacro",
								XML_ATTR_TESTSUITE_LINK_CLEANUPMACROLABEL = "cleanupMacroName",
								XML_ATTR_TESTSUITE_LINK_CLEANUPMACROSLOTNUM = "cleanupMacroSlotNum";

	/**
	 * Set by each exportTestSuite call and read by writeTestSuiteScriptEntities, so that writer
	 * only works after exportTestSuite has stored a non-null pass.
	 */
	protected TestSuitePass m_testSuitePass = null;
	
	protected OutputFormat m_outputFormat = null;
	
	/**
	 * Created once and pointed at a new output stream on every export, so one instance writes one
	 * file at a time.
	 */
	protected XMLSerializer m_serializer = null;
	
	/**
	 * Replaced on every export with the serializer's content handler; all write methods emit their
	 * events through it.
	 */
	protected ContentHandler m_xmlDoc = null;
	
	/**
	 * One attribute list reused for every element. Each element's attributes must be cleared and
	 * refilled before its startElement call, because addAttribute only appends.
	 */
	protected AttributesImpl m_attributes = null;

	public XMLTestSuiteWriter()
	{
		// output pretty prints the file for readability
		m_outputFormat = new OutputFormat("XML", "ISO-8859-1", true);
		// The third constructor argument turns indenting on; these two calls then set a one-space
		// indent per nesting level.
		m_outputFormat.setIndent(1);
		m_outputFormat.setIndenting(true);
		
		m_serializer = new XMLSerializer();
		m_serializer.setOutputFormat(m_outputFormat);
		
		m_attributes = new AttributesImpl();
	}
	
	public void exportTestSuite(String filename, ScriptDevice[] scriptDevices, Map<Integer, TestSuiteScriptPath> scriptIDPathMap, TestSuitePass testSuitePass)
	{
		// The pass is stored before the null check, so a null pass also clears the one left from
		// an earlier export.
		m_testSuitePass = testSuitePass;
		
		// With no pass, no file is opened or created.
		if (m_testSuitePass == null)
			return;
		
		try
		{
			// Opening the file creates or truncates it. A null scriptDevices or scriptIDPathMap
			// throws a NullPointerException from the helpers, which the catches below do not
			// handle.
			FileOutputStream xmlStream = new FileOutputStream(filename);
			m_serializer.setOutputByteStream(xmlStream);
		
			m_xmlDoc = m_serializer.asContentHandler();
			m_xmlDoc.startDocument();
			
			// write root node attributes -- initialize all of the attributes before using the attribute list -- only write the top level by itself
			m_attributes.clear();
			// The root element carries fixed type and version markers plus the pass's name and its
			// two IDs. The clear just before makes these the only attributes on it.
			addAttribute(XML_ATTR_TESTSUITE_TYPE, "mctestsuite");
			addAttribute(XML_ATTR_TESTSUITE_VERSION, "1.0");
			addAttribute(XML_ATTR_TESTSUITE_PASS_NAME, m_testSuitePass.getTestSuiteName());
			addAttribute(XML_ATTR_TESTSUITE_PASS_SCRIPTID, m_testSuitePass.getTestSuiteScriptID());
			addAttribute(XML_ATTR_TESTSUITE_PASS_SCRIPTSETID, m_testSuitePass.getTestSuiteScriptsetID());
			
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE, m_attributes);

			// Container elements get null attributes, so the shared list's current contents never
			// leak onto them.
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_DEVICES, null);
			writeTestSuiteDevices(scriptDevices);
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_DEVICES);
		
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_SCRIPTPATHS, null);
			// A SAXException from the script-path writer propagates here and ends the export. The
			// device and entity writers instead log such errors and carry on.
			writeTestSuiteScriptPaths(scriptIDPathMap);
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_SCRIPTPATHS);
			
			// write out the entity list
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_PASS, null);
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_ENTITIES, null);
			writeTestSuiteScriptEntities();
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_ENTITIES);
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_PASS);
			
			// end the root node and end the document
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE);
			m_xmlDoc.endDocument();
			// Flush and close run only after endDocument, so the serializer has emitted the whole
			// tree before the file is released.
			xmlStream.flush();
			xmlStream.close();
		}
		catch (IOException ex)
		{
			// Failures are only printed; the caller gets no signal that the file is incomplete.
			ex.printStackTrace();
		}
		catch (SAXException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sorts the caller's array in place with the shared comparator, then writes one empty Device
	 * element per entry. An empty array gives an empty Devices element.
	 */
	protected void writeTestSuiteDevices(ScriptDevice[] scriptDevices)
	{
		Arrays.sort(scriptDevices, s_scriptDeviceAlphaComparator);
		for (ScriptDevice scriptDevice: scriptDevices)
		{
			Device device = scriptDevice.getDevice();
			m_attributes.clear();
			// The MCD attribute carries the device's jumper position. The order attribute comes
			// from the ScriptDevice wrapper, while the other values come from the wrapped Device.
			addAttribute(XML_ATTR_TESTSUITE_DEVICE_MCD, device.getJumperPosition());
			addAttribute(XML_ATTR_TESTSUITE_DEVICE_ORDER, scriptDevice.getOrderNum());
			addAttribute(XML_ATTR_TESTSUITE_DEVICE_SIMJUMPER, device.getSimJumper());
			addAttribute(XML_ATTR_TESTSUITE_DEVICE_SIMNUMBER, device.getSimCardID());
			addAttribute(XML_ATTR_TESTSUITE_DEVICE_NAME, device.getName());
			try
			{
				m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_DEVICE, m_attributes);
				m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_DEVICE);
			}
			catch (SAXException ex)
			{
				// A failure on one device is logged and the loop moves on to the next device.
				Log.debug2("XMLTestSuiteWriter.writeTestSuiteScriptEntities", ex.getMessage());
			}
		}
	}
	
	/**
	 * Write out the test suite entities for the file.
	 */
	protected void writeTestSuiteScriptEntities()
	{
		// Entities are written in list order. Each becomes a TestSuiteScriptEntity element whose
		// TestSuiteScriptLinks child holds one TestSuiteScriptLink per map entry.
		List<ITestSuiteScriptEntity> scriptEntityList = m_testSuitePass.getTestSuiteScriptEntityList();
		for (ITestSuiteScriptEntity scriptEntity: scriptEntityList)
		{
			m_attributes.clear();
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_ID, scriptEntity.getTestSuiteScriptID());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SEQUENCE, scriptEntity.getScriptSequence());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SCRIPTID, scriptEntity.getScriptID());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_SCRIPTNAME, scriptEntity.getScriptName());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_ISMACRO, scriptEntity.isMacro());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACROSLOTNUM, scriptEntity.getMacroScriptSlotNum());
			// The macroID attribute is filled from the entity's resource bundle ID.
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACROSCRIPTID,scriptEntity.getResourceBundleID());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTENTITY_ENTITY_MACRONAME, scriptEntity.getMacroName());
			try
			{
				m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_ENTITY, m_attributes);
			
				// write all of the links for this entity in the file
				Map<String, AbstractTestSuitePass.AbstractTestSuiteScriptEntity.AbstractTestSuiteScriptLink> scriptLinks = scriptEntity.getTestSuiteScriptLinkList();
				// The entity's start tag has already been written by this point, so the shared
				// attribute list can be cleared and reused for the links.
				m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_LINKS, null);
				// Links come out in the map's key iteration order, one element per return code.
				for (String returnCode: scriptLinks.keySet())
				{
					// Required because writeTestSuiteScriptLink appends without clearing; without
					// it, each link would carry the entity's attributes and those of earlier
					// links.
					m_attributes.clear();
					
					// add all of the link attributes
					writeTestSuiteScriptLink(returnCode, scriptEntity, scriptLinks.get(returnCode));
				}
				// end the links
				m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_LINKS);

				m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_ENTITY);
			}
			catch (SAXException ex)
			{
				Log.debug2("XMLTestSuiteWriter.writeTestSuiteScriptEntities", ex.getMessage());
			}
		}
	}
	
	/**
	 * Write the script link for the entity.
	 * @param returnCode
	 * @param scriptEntity
	 * @param testSuiteScriptLink
	 * @throws SAXException
	 */
	protected void writeTestSuiteScriptLink(String returnCode, ITestSuiteScriptEntity scriptEntity, AbstractTestSuitePass.AbstractTestSuiteScriptEntity.AbstractTestSuiteScriptLink testSuiteScriptLink) throws SAXException
	{
		// The caller must clear m_attributes first, since this method only appends.
		addAttribute(XML_ATTR_TESTSUITE_LINK_RETURNCODE, returnCode);
		
		// When no target entity is found, targetScriptEntity is written as -1. For example, a link
		// that ends the run with no target gets targetScriptEntity="-1".
		ITestSuiteScriptEntity targetScriptEntity = testSuiteScriptLink.getTargetTestSuiteScriptEntity(scriptEntity, false);
		int targetTestSuiteScriptEntityID = -1;
		int targetTestSuiteScriptTimes = -1; 
		if (targetScriptEntity != null)
			targetTestSuiteScriptEntityID = targetScriptEntity.getTestSuiteScriptID();
		addAttribute(XML_ATTR_TESTSUITE_LINK_TARGETENTITY, targetTestSuiteScriptEntityID);
		addAttribute(XML_ATTR_TESTSUITE_LINK_TIMESTOTRY, testSuiteScriptLink.getTimesToTry());
		// The final action is written as its enum constant name.
		addAttribute(XML_ATTR_TESTSUITE_LINK_FINALACTION, testSuiteScriptLink.getFinalAction().name());
		// The attribute names differ from the getters they hold: cleanupMacro holds
		// getCleanupMacroID, cleanupMacroName holds getCleanupMacroName, and cleanupMacroID holds
		// getCleanupMacroScriptID.
		addAttribute(XML_ATTR_TESTSUITE_LINK_CLEANUPMACRONAME, testSuiteScriptLink.getCleanupMacroID());
		addAttribute(XML_ATTR_TESTSUITE_LINK_CLEANUPMACROLABEL, testSuiteScriptLink.getCleanupMacroName());
		addAttribute(XML_ATTR_TESTSUITE_LINK_CLEANUPMACROID, testSuiteScriptLink.getCleanupMacroScriptID());
		addAttribute(XML_ATTR_TESTSUITE_LINK_CLEANUPMACROSLOTNUM, testSuiteScriptLink.getCleanupMacroScriptSlotnum());
		
		m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_LINK, m_attributes);
		m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_LINK);
	}
	
	/**
	 * Writes one empty ScriptPath element per map entry, in the map's key iteration order.
	 */
	protected void writeTestSuiteScriptPaths(Map<Integer, TestSuiteScriptPath> scriptIDPathMap) throws SAXException 
	{
		for (Integer scriptID: scriptIDPathMap.keySet())
		{
			m_attributes.clear();
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_ID, scriptID);
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_NAME, scriptIDPathMap.get(scriptID).getScriptName());
			addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_PATH, scriptIDPathMap.get(scriptID).getScriptPath());
			// A null data set file name yields only ScriptDataSet="false". Otherwise the path and
			// execution options are added as described below.
			if (scriptIDPathMap.get(scriptID).getDataSetFileName()!= null)
			{
				addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_DATASETEXISTS,"true");
				addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_FILENAME, scriptIDPathMap.get(scriptID).getDataSetFileName());
				// Record criteria 4 writes "All Records" plus ContinueOnFailure, which is "true"
				// only when the flag equals 1 (0 or 2 give "false"). Criteria 3 and 1 both write
				// "Fixed" plus FixedRecordNumber from getSelectedRecord. Any other value writes no
				// execution option.
				if(scriptIDPathMap.get(scriptID).getDataTable().getRecordCriteria()==4)
				{
					addAttribute(XML_ATTR_TESTSUITE_DATASETEXECUTIONOPTION, "All Records");
					if(scriptIDPathMap.get(scriptID).getDataTable().getContinueOnFailure()==1)
						addAttribute(XML_ATTR_TESTSUITE_CONTINUEONFAILURE,"true");
					else
						addAttribute(XML_ATTR_TESTSUITE_CONTINUEONFAILURE,"false");
				}
				// These checks are independent ifs, not else-ifs. They do not overlap only because
				// each compares against a different value.
				if(scriptIDPathMap.get(scriptID).getDataTable().getRecordCriteria()==3)
				{
					addAttribute(XML_ATTR_TESTSUITE_DATASETEXECUTIONOPTION, "Fixed");
					addAttribute(XML_ATTR_TESTSUITE_FIXEDRECORDNUMBER, scriptIDPathMap.get(scriptID).getDataTable().getSelectedRecord());
				}
				if(scriptIDPathMap.get(scriptID).getDataTable().getRecordCriteria()==1)
				{
					addAttribute(XML_ATTR_TESTSUITE_DATASETEXECUTIONOPTION, "Fixed");
					addAttribute(XML_ATTR_TESTSUITE_FIXEDRECORDNUMBER, scriptIDPathMap.get(scriptID).getDataTable().getSelectedRecord());
				}
			}
			else
			{
				addAttribute(XML_ATTR_TESTSUITE_SCRIPTPATH_DATASETEXISTS,"false");
			}
			m_xmlDoc.startElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_SCRIPTPATH, m_attributes);
			m_xmlDoc.endElement(XML_NO_NAMESPACE, XML_NO_NAMESPACE, XML_ELEMENT_TESTSUITE_SCRIPTPATH);
		}
	}

	protected void addAttribute(String name, String value)
	{
		// Every attribute is declared with type CDATA and no namespace.
		m_attributes.addAttribute(XML_NO_NAMESPACE, XML_NO_NAMESPACE, name, "CDATA", value);
	}
	
	protected void addAttribute(String name, Integer value)
	{
		// The value goes through toString, so a null Integer here or in the Boolean overload
		// throws a NullPointerException.
		addAttribute(name, value.toString());
	}
	
	protected void addAttribute(String name, Boolean value)
	{
		addAttribute(name, value.toString());
	}
}
