package com.mc.api.device;

import com.mc.device.commands.service.LFrame;

/**
 * ObjectTreeExperimental contains Experimental APIs for evaluating new functionality.
 * 
 */
public class ObjectTreeExperimental {
	private final ObjectTree objectTree;
	
	/**
	 * Constructor.
	 */
	protected ObjectTreeExperimental(ObjectTree ot) {
		this.objectTree = ot;
	}

	/**
	 * Get address.
	 * @return Returns the address of the LFrame behind this object.
	 */
	public int getAddress() {
		// Throws NullPointerException on EMPTY_SCREEN, whose lframe is null.
		return objectTree.lframe.address;
	}

	/**
	 * @return The LFrame representing this object.
	 */
	public LFrame getLFrame() {
		return objectTree.lframe;
	}
}
