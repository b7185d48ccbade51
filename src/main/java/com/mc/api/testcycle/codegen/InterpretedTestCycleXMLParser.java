package com.mc.api.testcycle.codegen;

import com.mc.api.common.codegen.ParserBase;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.util.CollectionUtils;
import com.mc.common.util.xml.DataNodeUtils;

import java.io.File;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads TestCycle.xml back into the ID, devices, secondary device maps and testcase paths that
 * InterpretedTestCycleXMLGenerator writes.
 */
public class InterpretedTestCycleXMLParser extends ParserBase
{
	private static final String		XPATH_TESTCASE_PATHS		= "//command[@name=\"ExecuteTestcase\"]/Path";

	private String					m_content;
	private Collection< Integer >	m_devices;
	private Map< Integer, Map< String, Integer >> m_secondaryDeviceMaps;
	private Collection< String >	m_testcases;

	/**
	 * DB identification of testcycle
	 */
	private int						m_obTestcycleID;



	/*
	 * ==============================================================
	 * Constructor
	 * ==============================================================
	 */

	public InterpretedTestCycleXMLParser()
	{

	}

	public InterpretedTestCycleXMLParser( File file )
	{
		super( file );
	}

	/*
	 * ==============================================================
	 * Implementation of abstract methods
	 * ==============================================================
	 */

	/**
	 * @see ParserBase#parse(String)
	 */
	@Override
	public void parse( String fileContents ) throws ParserException
	{
		DataNode rootNode = DataNode.fromXML( fileContents );

		// Find parent node for all TestCycle nodes
		DataNode testCycleNode = DataNodeUtils.removeChild( rootNode, InterpretedTestCycleXMLGenerator.TESTCYCLE_NODE );

		// Read testcycleID
		if ( null != testCycleNode )
		{
			// If the testcycle node is missing, the ID is left unchanged (0 on a fresh parser),
			// and the devices and maps stay empty.
			m_obTestcycleID = Integer.parseInt( DataNodeUtils.getValue( testCycleNode, InterpretedTestCycleXMLGenerator.TESTCYCLE_OB_TESTCYCLE_KEY ) );
			if ( m_obTestcycleID < 1 )
			{
				throw new ParserException( "not_testcycle_id" );
			}
		}

		// Read devices
		m_devices = new HashSet< Integer >();
		String currentKey = DataNodeUtils.buildPath( new String[] {
													 InterpretedTestCycleXMLGenerator.DEVICES_NODE,
													 InterpretedTestCycleXMLGenerator.DEVICE_NODE } );

		if ( null != testCycleNode )
		{
			// Read all devices
			for ( DataNode deviceNode : DataNodeUtils.getChildren( testCycleNode, currentKey ) )
			{
				String mcd = DataNodeUtils.getValue( deviceNode, InterpretedTestCycleXMLGenerator.MCD_NODE );
				try
				{
					// A device with a non-numeric mcd is logged and skipped, so the rest of the
					// list still loads. The set removes duplicate MCDs.
					m_devices.add( Integer.valueOf( mcd ) );
				}
				catch ( NumberFormatException e )
				{
					Log.error( e );
					// Ignore device
				}
			}
		}

		// Read secondary devices
		m_secondaryDeviceMaps = new HashMap< Integer, Map< String, Integer > >();
		currentKey = DataNodeUtils.buildPath( new String[] {
											  InterpretedTestCycleXMLGenerator.SECONDARY_DEVICES_MAPS_NODE,
											  InterpretedTestCycleXMLGenerator.SDM_ROOT_NODE } );
		if ( null != testCycleNode )
		{
			for ( DataNode sdmNode : DataNodeUtils.getChildren( testCycleNode, currentKey ) )
			{
				// Several nodes with the same primary MCD are merged into one map. A repeated slot
				// name keeps the last device MCD read.
				int primaryDeviceMCD = sdmNode.getInt( InterpretedTestCycleXMLGenerator.SDM_PRIMARY_DEVICE_NODE );
				Map< String, Integer > secondaryDevicesMap = m_secondaryDeviceMaps.get( primaryDeviceMCD );
				if ( secondaryDevicesMap == null )
				{
					secondaryDevicesMap = new HashMap< String, Integer >();
					m_secondaryDeviceMaps.put( primaryDeviceMCD, secondaryDevicesMap );
				}

				// Parse each of the device replacement mappings
				for ( DataNode sdmMapNode : DataNodeUtils.getChildren( sdmNode, InterpretedTestCycleXMLGenerator.SDM_DEVICE_MAP_NODE ) )
				{
					String slotName = sdmMapNode.get( InterpretedTestCycleXMLGenerator.SDM_DEVICE_SLOT_NAME_NODE );
					int deviceMcd = sdmMapNode.getInt( InterpretedTestCycleXMLGenerator.SDM_DEVICE_MCD_NODE );
					secondaryDevicesMap.put( slotName, deviceMcd );
				}
			}
		}

		// Read testcases
		m_testcases = new HashSet< String >();
		try
		{
			// Testcase paths are read from the raw text with DOM and XPath. They match
			// ExecuteTestcase command nodes anywhere in the document, not only under testcycle.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			factory.setExpandEntityReferences( false );
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document xmlDocument = builder.parse( new InputSource( new StringReader( fileContents ) ) );
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList pathNodes = (NodeList) xpath.evaluate( XPATH_TESTCASE_PATHS, xmlDocument, XPathConstants.NODESET );

			for ( int i = 0; i < pathNodes.getLength(); i++ )
			{
				String path = pathNodes.item( i ).getTextContent();
				// Duplicate paths collapse into one entry.
				m_testcases.add( path );
			}
		}
		catch ( Exception e )
		{
			Log.error( "Unable to parse test cycle XML", e );
			// Any DOM or XPath failure aborts the whole parse. The fields already filled stay set,
			// but m_content is not updated.
			throw new ParserException( "cant_parse_testcycle", e );
		}

		// Set content last
		m_content = rootNode.toXML();

		// Handle empty string
		if ( m_content == null || m_content.length() == 0 )
		{
			// Falls back to an empty root element, so getContent never returns an empty string
			// after a successful parse.
			m_content = "<" + InterpretedTestCycleXMLGenerator.ROOT_NODE + ">" + "</" + InterpretedTestCycleXMLGenerator.ROOT_NODE + ">";
		}
	}

	/**
	 * @return the the test cycle database id
	 */
	public int getObTestcycleID()
	{
		return m_obTestcycleID;
	}

	/*
	 * ==============================================================
	 * Public Methods
	 * ==============================================================
	 */

	/**
	 * @return the test cycle descriptor content, unparsed
	 */
	public String getContent()
	{
		return m_content;
	}

	/**
	 * @return a copy of the original mcd list
	 */
	public Collection< Integer > getDevices()
	{
		// Returns copies, so changes by callers do not reach this parser. Valid only after parse,
		// because the fields start out null.
		return CollectionUtils.copySyncronous( m_devices );
	}

	/**
	 * @return a copy of the original path list
	 */
	public Collection< String > getTestcases()
	{
		return CollectionUtils.copySyncronous( m_testcases );
	}

	/**
	 * Returns the secondary device maps read from the test cycle XML.
	 *
	 * @return a copy of the secondary device maps from the test cycle XML.
	 */
	public Map< Integer, Map< String, Integer >> getSecondaryDeviceMaps()
	{
		return CollectionUtils.copySyncronous( m_secondaryDeviceMaps );
	}


	/**
	 * This method filters from the xml list of secondary and primary devices (and their mapping) any devices not
	 * provided in the input collection.
	 *
	 * @param MCDs
	 *            The devices MCDs that will remain untouched and, the rest of the devices will be removed.
	 */
	public void filterOutMCDs( Collection< Integer > MCDs )
	{
		// First remove irrelevant devices from the collection
		m_devices.retainAll( MCDs );

		// Removes slot entries whose device MCD is not in MCDs. The primary MCD keys themselves
		// are kept, even when a map becomes empty.
		for (Map< String, Integer > map : m_secondaryDeviceMaps.values())
		{
			map.values().retainAll( MCDs );
		}
	}
}
