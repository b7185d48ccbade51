/*
 * Builds the XML test cycle descriptor. The given content, or an empty root element, is parsed
 * into a DataNode tree, and generate appends one testcycle node holding the test cycle id, a
 * devices list and the secondary device maps. InterpretedTestCycleXMLParser reads the same node
 * and path names back, so renaming a constant here changes what it finds. The parser takes the
 * testcycle node out of the root before keeping its content, so content passed back from it gets a
 * newly built testcycle node instead of carrying the old one along.
 */
package com.mc.api.testcycle.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.util.xml.DataNodeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class InterpretedTestCycleXMLGenerator extends GeneratorBase
{
	public static final String							TESTCYCLE_DEVICES_KEY	= "devices";
	/**
	 * Written as the test cycle's value; the parser rejects values below 1.
	 */
	public static final String							TESTCYCLE_OB_TESTCYCLE_KEY	= "ob_testcycle_id";

	public static final String							ROOT_NODE				= "root";
	public static final String							TESTCYCLE_NODE			= "testcycle";
	public static final String							DEVICES_NODE			= "devices";
	public static final String							DEVICE_NODE				= "device";
	public static final String							MCD_NODE				= "mcd";
	public static final String							SECONDARY_DEVICES_MAPS_NODE = "secondary_devices_maps";
	public static final String							SDM_ROOT_NODE			= "secondary_devices_map";
	public static final String							SDM_PRIMARY_DEVICE_NODE	= "primary_device_id";
	public static final String							SDM_DEVICE_MAP_NODE		= "map";
	public static final String							SDM_DEVICE_MCD_NODE		= "device_mcd";
	public static final String							SDM_DEVICE_SLOT_NAME_NODE = "slot_name";


	private final String								m_content;
	private final Collection< Integer >					m_devices;
	/**
	 * Keyed by primary device MCD; each inner map goes from a slot name to the MCD of the device
	 * used in that slot.
	 */
	private final Map< Integer, Map< String, Integer > > m_secondaryDeviceMaps;
	private final int									m_obTestcycleID;


	public InterpretedTestCycleXMLGenerator( AFSDirectory folder, String className, String content, Collection< Integer > devices,
											 Map< Integer, Map< String, Integer > > secondaryDeviceMaps, int obTestcycleID )
	{
		super( folder, className, InterpretedTestCycleGenerator.TESTCYCLE_XML_FILE_NAME );
		m_content = content;
		m_devices = devices;
		m_secondaryDeviceMaps = secondaryDeviceMaps;
		m_obTestcycleID = obTestcycleID;
	}

	public InterpretedTestCycleXMLGenerator( AFSDirectory folder, String content, Collection< Integer > devices,
											 Map< Integer, Map< String, Integer > > secondaryDeviceMaps, int obTestcycleID )
	{
		super( folder, null, InterpretedTestCycleGenerator.TESTCYCLE_XML_FILE_NAME );
		m_content = content;
		m_devices = devices;
		m_secondaryDeviceMaps = secondaryDeviceMaps;
		m_obTestcycleID = obTestcycleID;
	}

	public InterpretedTestCycleXMLGenerator( AFSDirectory folderPath, String className, Collection< Integer > devices, int obTestcycleID )
	{
		// Starts from an empty root element and no secondary device maps, so generate emits only
		// the devices and the id.
		this( folderPath, className, "<" + ROOT_NODE + ">" + "</" + ROOT_NODE + ">", devices, Collections.< Integer, Map< String, Integer >> emptyMap(),
				obTestcycleID );
	}

	@Override
	public String generate() throws GeneratorException
	{
		// If m_content is present parse it!
		DataNode rootNode = new DataNode( ROOT_NODE );
		try
		{
			// A null m_content is treated as an empty root element. If the text fails to parse,
			// the error is logged and the empty root created above is used, so the existing
			// content is dropped rather than generate failing.
			rootNode = DataNode.fromXML( m_content == null ? "<" + ROOT_NODE + ">" + "</" + ROOT_NODE + ">" : m_content );
		}
		catch ( ParserException e )
		{
			Log.error( "Unable to generate test cycle descriptor", e );
		}

		// Create parent node for all TestCycle nodes
		DataNode testCycleNode = new DataNode( TESTCYCLE_NODE );
		{
			// Export devices
			DataNode devicesNode = new DataNode( DEVICES_NODE );
			{
				// Each MCD becomes its own device node with an mcd value; the parser collects them
				// into a set, so duplicates collapse when read back.
				for ( Integer deviceMCD : m_devices )
				{
					DataNode deviceNode = new DataNode( DEVICE_NODE );
					deviceNode.putInt( MCD_NODE, deviceMCD );
					devicesNode.addChild( deviceNode );
				}
			}

			// Export secondary devices
			DataNode sdmRootNode = new DataNode( SECONDARY_DEVICES_MAPS_NODE );
			{
				// Example: {5={slotA=9}} gives one secondary_devices_map with primary_device_id 5
				// and one map child holding slot_name slotA and device_mcd 9.
				for ( Map.Entry< Integer, Map< String, Integer >> secondaryDeviceMap : m_secondaryDeviceMaps.entrySet() )
				{
					int primaryDeviceMCD = secondaryDeviceMap.getKey();
					Map< String, Integer > deviceMap = secondaryDeviceMap.getValue();
					// The devices mapping itself
					DataNode secondaryDeviceMapNode = new DataNode( SDM_ROOT_NODE );
					{
						secondaryDeviceMapNode.putInt( SDM_PRIMARY_DEVICE_NODE, primaryDeviceMCD );
						for ( Map.Entry< String, Integer > deviceMapEntry : deviceMap.entrySet() )
						{
							DataNode deviceMapNode = new DataNode( SDM_DEVICE_MAP_NODE );
							deviceMapNode.put( SDM_DEVICE_SLOT_NAME_NODE, deviceMapEntry.getKey() );
							deviceMapNode.putInt( SDM_DEVICE_MCD_NODE, deviceMapEntry.getValue() );
							secondaryDeviceMapNode.addChild( deviceMapNode );
						}
					}
					sdmRootNode.addChild( secondaryDeviceMapNode );
				}
			}

			// Export testcycle id
			DataNodeUtils.putValue( testCycleNode, TESTCYCLE_OB_TESTCYCLE_KEY, String.valueOf( m_obTestcycleID ) );

			testCycleNode.addChild( devicesNode );
			testCycleNode.addChild( sdmRootNode );
		}


		rootNode.addChild( testCycleNode );

		return rootNode.toXML();
	}
}
