package com.mc.obmodel.comparator;

import com.mc.obmodel.Device;
import com.mc.obmodel.ScriptDevice;

import java.util.Comparator;

/**
 * Orders the devices of a script by device name (ignoring case), then by slot.
 */
public class ScriptDeviceAlphaComparator implements Comparator<ScriptDevice> {

	@Override
	public int compare(ScriptDevice o1, ScriptDevice o2) {
		int byName = String.CASE_INSENSITIVE_ORDER.compare(name(o1), name(o2));
		return byName != 0 ? byName : Integer.compare(o1.getSlotNum(), o2.getSlotNum());
	}

	private static String name(ScriptDevice scriptDevice) {
		Device device = scriptDevice.getDevice();
		String name = device == null ? null : device.getName();
		return name == null ? "" : name;
	}
}
