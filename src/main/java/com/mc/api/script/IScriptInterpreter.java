package com.mc.api.script;

import com.mc.api.common.IObjectInterpreterBase;
import com.mc.common.DataNode;

import java.util.Map;

/**
 * A runnable script that also exposes its secondary device slots and its data as a DataNode.
 */
public interface IScriptInterpreter extends IScript, IObjectInterpreterBase
{
    /**
     * Gets a map of the different secondary device slots via the IDs of the slots.
     *
     * @return Slot ID to slot map.
     */
    Map<Integer,String> getSecondaryDeviceSlots();
	
	/**
	 * Gets the data of the script.
	 * 
	 * @return The datanode representing the scripts data.
	 */
	DataNode getDataNode();
}
