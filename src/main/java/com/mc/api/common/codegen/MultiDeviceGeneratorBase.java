/*
 * Adds multi-device data to the code-generation tree before passing it on to the parent's
 * addCustomAttributes. When the flag is set, it marks the node and adds one "slot" child for each
 * slots entry.
 */
package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

public abstract class MultiDeviceGeneratorBase extends ParametrizedGeneratorBase {
	
	private final boolean isMultiDevice;
	private final Map<Integer,String> slots;
	
	public MultiDeviceGeneratorBase(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters, boolean isMultiDevice, Map<Integer,String> slots,String userImports, String userCode,boolean isFolder) {
		super(folder, className,parameters,userImports,userCode,isFolder);
		this.isMultiDevice = isMultiDevice;
		this.slots = slots;
	}


	@Override
	protected DataNode addCustomAttributes(DataNode data) {
		// When isMultiDevice is false, slots is not read and no multiDevice key is put, so the
		// node carries only what the parent adds.
		if (isMultiDevice){
			data.put("multiDevice","true");
			for (Map.Entry<Integer,String> slot : slots.entrySet()){
				DataNode slotNode = new DataNode("slot",slot.getValue());
				// Each slot node is named by the map value and carries the integer key as index.
				// For example, 2→"B" gives slot B with index 2.
				slotNode.putInt("index", slot.getKey());
				data.addChild(slotNode);
			}
		}
		return super.addCustomAttributes(data);
	}

}
