/*
 * Holds a script and a device command list, and sends the script to the device without waiting
 * each time inject is called.
 */
package com.mc.api.webtest;

import com.mc.device.commands.DeviceCommandList;

public class JavascriptInjector{
	private String javascript;
	private DeviceCommandList deviceCommandList;
	
	public JavascriptInjector(DeviceCommandList deviceCommandList, String javascript) {
		this.deviceCommandList = deviceCommandList;
		this.javascript = javascript;
	}

	public void inject(){
		deviceCommandList.injectJavascriptNoWait(javascript);
	}
}
