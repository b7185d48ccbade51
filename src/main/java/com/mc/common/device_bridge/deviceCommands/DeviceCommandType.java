package com.mc.common.device_bridge.deviceCommands;

/**
 * The commands that software on the device (the device bridge) carries out, sent as
 * GenericDeviceCommandRequest.CommandCode.
 */
public enum DeviceCommandType {
	LaunchUrl(1), ClearCache(2), KillBrowser(3), InjectJavascript(4), WifiPing(5), VncEchoTest(6), GetCurrentLayout(7),
	isAutoAppRunning(8), selectStringInPickerView(9), selectDateInDatePicker(10), GetPickerWheelValues(11),
	SelectValuesInPicker(12), StartApplication(13), StopApplication(14), ClickOnDeviceScreen(15),
	SwipeOnDeviceScreen(16), TypeText(17), TypeDelete(18), GetApplicationList(19), InstrumentOp(20);

	/** The command's number in messages */
	public final int code;

	private DeviceCommandType(int code) {
		this.code = code;
	}
}
