/*
 * Builds JavascriptInjectors whose script is read from a config key (by default
 * "webtest.scriptStart") and formatted with the mcd number. The DeviceIF constructors derive the
 * command list and use the device's jumper position as mcd. The other constructors take both
 * directly.
 */
package com.mc.api.webtest;

import com.mc.common.Config;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;

public class JavascriptInjectorFactory{
	private DeviceCommandList deviceCommandList;
	private String configKey;
	private Integer mcd;
	
	public JavascriptInjectorFactory(DeviceIF deviceIF) {
		this(deviceIF, "webtest.scriptStart");
	}

	public JavascriptInjectorFactory(DeviceIF deviceIF, String configKey) {
		this(DeviceCommandList.getDeviceCommandList(deviceIF), deviceIF.getDevice().getJumperPosition(), configKey);

	}
	
	public JavascriptInjectorFactory(DeviceCommandList deviceCommandList, Integer mcd) {
		this(deviceCommandList, mcd, "webtest.scriptStart");
	}
	
	public JavascriptInjectorFactory(DeviceCommandList deviceCommandList, Integer mcd, String configKey) {
		this.deviceCommandList = deviceCommandList;
		this.configKey = configKey;
		this.mcd = mcd;
	}

	public JavascriptInjector newInstance(){
		// Format the configured script with the MCD number
		String javascript = String.format(Config.get(configKey, ""), mcd);
		return new JavascriptInjector(deviceCommandList, javascript);
	}
}
