package com.mc.common.ensemble;

/**
 * Makes the object kept once per device connection (see DeviceIF.getCommandList).
 */
public interface DeviceIFObjectCreator {

	Object create(DeviceIF deviceIF);
}
