/*
 * Turns device commands into a command code plus up to four string parameters and hands them to a
 * per-device SendReceiveCommand, which matches each reply to its callback. Most commands come in
 * three forms. A NoWait form passes a null callback, so no reply is tracked. A Callback form
 * passes the caller's callback through. A Wait form passes a WaiterCallback or WaiterCallbackLong
 * and returns the outcome of its waitForResult. Commands whose reply carries data use the Long
 * callback type, and the caller's StringBuilders are handed to the waiter in return-field order.
 */
package com.mc.device.commands;

import com.mc.api.script.StopInformer;
import com.mc.common.device_bridge.deviceCommands.DeviceCommandType;
import com.mc.common.device_bridge.ensemble_bridge.InstrumentOpCode;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.DeviceIFObjectCreator;
import com.mc.device.commands.predefinedCallbacks.WaiterCallback;
import com.mc.device.commands.predefinedCallbacks.WaiterCallbackBatch;
import com.mc.device.commands.predefinedCallbacks.WaiterCallbackLong;
import com.mc.device.commands.service.OnDevicePickValues;

public class DeviceCommandList {
	/**
	 * Used by every command method; it is built once in the constructor for the wrapped device and
	 * keeps that device's pending callbacks.
	 */
	final SendReceiveCommand sender;
	
	/**
	 * Asks the device for its command list and passes the shared Creator, so the device can build
	 * one through the private constructor.
	 */
	public static DeviceCommandList getDeviceCommandList(DeviceIF di) {
		return (DeviceCommandList) di.getCommandList(deviceCommandListCreator);
	}
	
	public void openUrlNoWait(String url) {
		openUrlCallback(url, (DeviceResultCallback)null);
	}
	
	public void openUrlCallback(String url, DeviceResultCallback callback) {
		// Touch mode goes in slot two: "hwTouch" when the device's touch component platform is
		// HARDWARE, otherwise "swTouch".
		String touchMode = sender.supportsHwTouch() ? "hwTouch" : "swTouch";
		sender.sendGenericMessage(DeviceCommandType.LaunchUrl, url, touchMode, "", "", callback);
	}
	
	/**
	 * Sends with a fresh WaiterCallback and returns its waitForResult outcome, with
	 * errorMessageOut given to it for the error text; the other Wait methods follow the same
	 * pattern.
	 */
	public boolean openUrlWait(String url, StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		openUrlCallback(url, wc);
		return wc.waitForResult(errorMessageOut);
	}

	public void clearCacheNoWait() {
		clearCacheCallback(null);
	}
	
	public void clearCacheCallback(DeviceResultCallback callback) {
		sender.sendGenericMessage(DeviceCommandType.ClearCache, "", "", "", "", callback);
	}
	
	public boolean clearCacheWait(StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		clearCacheCallback(wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void killBrowserNoWait() {
		killBrowserCallback(null);
	}
	
	public void killBrowserCallback(DeviceResultCallback callback) {
		sender.sendGenericMessage(DeviceCommandType.KillBrowser, "", "", "", "", callback);
	}
	
	public boolean killBrowserWait(StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		killBrowserCallback(wc);
		return wc.waitForResult(errorMessageOut);
	}

	public void injectJavascriptNoWait(String javascript) {
		injectJavascriptCallback(javascript, null);
	}
	public void injectJavascriptCallback(String javascript, DeviceResultCallback callback) {
		sender.sendGenericMessage(DeviceCommandType.InjectJavascript, javascript, "", "", "", callback);
	}
	
	public boolean injectJavascriptWait(String javascript, StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		injectJavascriptCallback(javascript, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void WifiPingCallback(DeviceResultCallbackLong callback) {
		sender.sendGenericMessage(DeviceCommandType.WifiPing, "", "", "", "", callback);
	}
	
	/**
	 * upOrDown is the waiter's first output builder, lined up with the reply's first return field;
	 * the remaining slots and the StopInformer are null.
	 */
	public boolean WifiPingWait(StringBuilder errorMessageOut, StringBuilder upOrDown) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		WifiPingCallback(wc);
		return wc.waitForResult(errorMessageOut, upOrDown, null, null, null, null);
	}

	
	public void vncEchoTestNoWait(String echo1, String echo2, String echo3, String echo4) {
		vncEchoTestCallback(echo1, echo2, echo3, echo4, null);
	}
	
	public void vncEchoTestCallback(String echo1, String echo2, String echo3, String echo4, DeviceResultCallbackLong callback) {
		sender.sendGenericMessage(DeviceCommandType.VncEchoTest, echo1, echo2, echo3, echo4, callback);
	}
	
	/**
	 * The four echo strings fill the four request slots, and the four out builders go to the
	 * waiter in the order of the reply's return fields, so echo1out pairs with the first returned
	 * string.
	 */
	public boolean vncEchoTestWait(String echo1, String echo2, String echo3, String echo4, StringBuilder errorMessageOut, StringBuilder echo1out, StringBuilder echo2out, StringBuilder echo3out, StringBuilder echo4out) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		vncEchoTestCallback(echo1, echo2, echo3, echo4, wc);
		return wc.waitForResult(errorMessageOut, echo1out, echo2out, echo3out, echo4out, null);
	}
	
	/*Layout XML*/
	public void requestCurrentLayoutCallback(DeviceResultCallbackLong callback) {
		sender.sendGenericMessage(DeviceCommandType.GetCurrentLayout, "", "", "", "", callback);
	}
	
	public boolean requestCurrentLayout(StringBuilder errorMessageOut, StringBuilder layoutXML) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		requestCurrentLayoutCallback(wc);
		return wc.waitForResult(errorMessageOut, layoutXML, null, null, null, null);
	}
	
	/**
	 * Same request, but the waiter is built with timeOutSec and also receives si as its last
	 * argument.
	 */
	public boolean requestCurrentLayout(StringBuilder errorMessageOut, StringBuilder layoutXML, StopInformer si, long timeOutSec) {
		WaiterCallbackLong wc = new WaiterCallbackLong(timeOutSec);
		requestCurrentLayoutCallback(wc);
		return wc.waitForResult(errorMessageOut, layoutXML, null, null, null, si);
	}
	
	/*Is Auto App Running*/
	public void requestIsIosAutoAppCallback(DeviceResultCallbackLong callback) {
		sender.sendGenericMessage(DeviceCommandType.isAutoAppRunning, "", "", "", "", callback);
	}
	/**
	 * isAutoAppRunning is handed to the waiter as the builder for the reply's first return field.
	 */
	public boolean requestIsIosAutoAppRunning(StringBuilder errorMessageOut, StringBuilder isAutoAppRunning) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		requestIsIosAutoAppCallback(wc);
		return wc.waitForResult(errorMessageOut, isAutoAppRunning, null, null, null, null);
	}
	
	/*Picker service*/
	public boolean selectStringInPickerView(StringBuilder errorMessageOut, int objectAddress, String stringToSelect) {
		WaiterCallback wc = new WaiterCallback();
		// objectAddress travels as its decimal string, so 42 becomes "42"; slots three and four
		// are sent as null rather than the empty strings other commands use.
		sender.sendGenericMessage(DeviceCommandType.selectStringInPickerView, objectAddress + "", stringToSelect, null, null, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public boolean selectDateInDatePicker(StringBuilder errorMessageOut, int objectAddress, String stringToSelect) {
		WaiterCallback wc = new WaiterCallback();
		sender.sendGenericMessage(DeviceCommandType.selectDateInDatePicker, objectAddress + "", stringToSelect, null, null, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void requestPickerWheelValuesCallback(DeviceResultCallbackLong callback, String pickerClassName, String pickerIndexStringBuilder) {
		sender.sendGenericMessage(DeviceCommandType.GetPickerWheelValues, pickerClassName, pickerIndexStringBuilder, "", "", callback);
	}
	
	
	public boolean requestPickerWheelValues(StringBuilder errorMessageOut, String pickerClassName, String pickerIndex, StringBuilder pickerWheelsValues) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		requestPickerWheelValuesCallback(wc, pickerClassName, pickerIndex);
		return wc.waitForResult(errorMessageOut, pickerWheelsValues, null, null, null, null);
	}
	
	
	
	public void selectPickerWheelValuesCallback(DeviceResultCallbackLong callback, String pickerClassName, String pickerIndex, String pickerWheelValues) {
		// Slot four carries today's date from OnDevicePickValues.getTodayInDateFormat, read at
		// send time. A null pickerIndex becomes the text "null", and a null pickerWheelValues
		// throws NullPointerException before anything is sent.
		sender.sendGenericMessage(DeviceCommandType.SelectValuesInPicker, pickerClassName, pickerIndex + "", pickerWheelValues.toString(), 
				OnDevicePickValues.getTodayInDateFormat(), callback);
	}
	
	public boolean selectPickerWheelValues(StringBuilder errorMessageOut, String pickerClassName, String pickerIndex, String pickerWheelsValues,  long timeout) {
		// The timeout is given to the waiter's constructor.
		WaiterCallbackLong wc = new WaiterCallbackLong(timeout);
		selectPickerWheelValuesCallback(wc, pickerClassName, pickerIndex, pickerWheelsValues);
		return wc.waitForResult(errorMessageOut, new StringBuilder(pickerWheelsValues), null, null, null, null);
	}

	public void startApplicationNowait(String classToLaunch) {
		startApplicationCallback(classToLaunch, (DeviceResultCallback)null);
	}

	public void startApplicationCallback(String classToLaunch, DeviceResultCallback cb) {
		sender.sendGenericMessage(DeviceCommandType.StartApplication, classToLaunch, "", "", "", cb);
	}
	
	public boolean startApplication(String classToLaunch, StringBuilder errorMessageOut) {
		// Same as the three-argument form, with no StopInformer.
		return startApplication(classToLaunch, errorMessageOut, null);

	}

	public boolean startApplication(String classToLaunch, StringBuilder errorMessageOut, StopInformer si) {
		WaiterCallback wc = new WaiterCallback(si);
		startApplicationCallback(classToLaunch, wc);
		return wc.waitForResult(errorMessageOut);
	}

	public void stopApplicationNoWait(String classToStop) {
		stopApplicationCallback(classToStop, null);
	}
	public void stopApplicationCallback(String classToStop, DeviceResultCallback cb) {
		sender.sendGenericMessage(DeviceCommandType.StopApplication, classToStop, "", "", "", cb);
	}

	public boolean stopApplication(String classToStop, StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		stopApplicationCallback(classToStop, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void clickPointOnDeviceScreenCallback(int x, int y, long holdTime, DeviceResultCallback cb, String address) {
		// Slots are x, y, address, then holdTime, so the address comes before the hold time even
		// though the arguments are ordered differently; numbers go as decimal strings.
		sender.sendGenericMessage(DeviceCommandType.ClickOnDeviceScreen, x + "", y + "", address, holdTime + "", cb);
	}
	
	public boolean clickPointOnDeviceScreen(int x, int y, long holdTime, String address, StringBuilder errorMessageOut, StopInformer si) {
		WaiterCallback wc = new WaiterCallback(si);
		clickPointOnDeviceScreenCallback(x, y, holdTime, wc, address);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void swipeOnDeviceScreenCallback(int startX, int startY, int endX, int endY, DeviceResultCallback cb) {
		// All four coordinates go as decimal strings, for example a swipe from 10,20 to 10,400
		// sends "10", "20", "10", "400".
		sender.sendGenericMessage(DeviceCommandType.SwipeOnDeviceScreen, startX + "", startY + "", endX + "", endY + "", cb);
	}
	
	public boolean swipeOnDeviceScreen(int startX, int startY, int endX, int endY, StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		swipeOnDeviceScreenCallback(startX, startY, endX, endY, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void typeTextCallback(String text, String address, DeviceResultCallback cb, String additionalParameters) {
		// Text, address and additionalParameters fill slots one to three, and slot four is empty.
		sender.sendGenericMessage(DeviceCommandType.TypeText, text, address, additionalParameters, "", cb);
	}
	
	public boolean typeTextWait(String text, String address, StringBuilder errorMessageOut, String additionalParameters, StopInformer si) {
		WaiterCallback wc = new WaiterCallback(si);
		typeTextCallback(text, address, wc, additionalParameters);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void typeDeleteKey(int quantity, String address, DeviceResultCallback cb) {
		// quantity goes as a decimal string, so 3 becomes "3".
		sender.sendGenericMessage(DeviceCommandType.TypeDelete, quantity + "", address, "", "", cb);
	}
	
	public boolean typeDeleteKeyWait(int quantity, String address, StringBuilder errorMessageOut) {
		WaiterCallback wc = new WaiterCallback();
		typeDeleteKey(quantity, address, wc);
		return wc.waitForResult(errorMessageOut);
	}
	
	public void getApplicationListCallback(DeviceResultCallbackLong cb, boolean getInstrumentableApps) {
		// The flag goes in slot one as "true" or "false".
		sender.sendGenericMessage(DeviceCommandType.GetApplicationList, Boolean.toString(getInstrumentableApps), "", "", "", cb);
	}

	public boolean getApplicationListWait(StringBuilder applicationList, StringBuilder errorMessageOut) {
		WaiterCallbackLong wc = new WaiterCallbackLong();
		// Always requests the list with getInstrumentableApps false, so slot one is "false".
		getApplicationListCallback(wc, false);
		return wc.waitForResult(errorMessageOut, applicationList, null, null, null, null);
	}
	
	
    public void setAppDatePickerCallback(String objectId, String day, String month, String year, DeviceResultCallbackLong cb) {
        sender.sendGenericMessage(DeviceCommandType.GetApplicationList, objectId, day, month, year, cb);
    }

	
	/* Browser commands */
	public void resetBrowserNoWait(boolean killBrowser, boolean clearCache, String url) {
		resetBrowserCallback(killBrowser, clearCache, url, null);
	}
	
	/**
	 * Runs up to three browser steps and reports them through one WaiterCallbackBatch that wraps
	 * the caller's callback.
	 */
	public void resetBrowserCallback(boolean killBrowser, boolean clearCache, String url, DeviceResultCallback callback) {
		// The step count is computed with the same conditions used for sending below, so the batch
		// knows how many replies to expect. For example, killBrowser true, clearCache false and a
		// non-empty url give a total of 2.
		int total = 0;
		if (killBrowser) {
			total++;
		}
		if (clearCache) {
			total++;
		}
		// A null or empty url adds no step. If all three are absent, the total is 0 and no command
		// is sent.
		if (url != null && !url.equals("")) {
			total++;
		}
		
		// The batch must exist with its total before the first send, because sendGenericMessage
		// can report an unsent command synchronously on this thread.
		WaiterCallbackBatch myCallback = new WaiterCallbackBatch(callback, total);
		
		// Steps go out in the order kill, clear cache, open url, each without waiting for the
		// previous reply.
		if (killBrowser) {
			killBrowserCallback(myCallback);
		}
		if (clearCache) {
			clearCacheCallback(myCallback);
		}
		if (url != null && !url.equals("")) {
			openUrlCallback(url, myCallback);
		}
	}

	public boolean resetBrowserWait(boolean killBrowser, boolean clearCache, String url, StringBuilder errorMsg) {
		WaiterCallback wc = new WaiterCallback();
		// The WaiterCallback receives the batch's outcome rather than one command's reply.
		resetBrowserCallback(killBrowser, clearCache, url, wc);
		return wc.waitForResult(errorMsg);
	}

	public void restartObjectService() {
		// Sends the RestartEnsembleBridge operation code as a decimal string with no callback, so
		// its reply is not tracked.
		sender.sendGenericMessage(DeviceCommandType.InstrumentOp, Integer.toString(InstrumentOpCode.RestartEnsembleBridge.code), "", "", "", null);
	}
	
	/**
	 * Private, so instances come only from Creator. The SendReceiveCommand built here registers
	 * itself as message and error listener on deviceIf.
	 */
	private DeviceCommandList(DeviceIF deviceIf) {
		sender = new SendReceiveCommand(deviceIf);
	}
	
	/**
	 * Factory given to DeviceIF.getCommandList; it calls the private constructor.
	 */
	public static class Creator implements DeviceIFObjectCreator {
		@Override
		public Object create(DeviceIF device) {
			return new DeviceCommandList(device);
		}
	}
	
	/**
	 * Single creator instance passed by getDeviceCommandList.
	 */
	public static Creator deviceCommandListCreator = new Creator();
}
