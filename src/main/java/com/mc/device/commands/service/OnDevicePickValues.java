/*
 * Wraps the device commands for picker wheels: one reads the values of a wheel, picked by class
 * name and index, into a buffer the caller passes in, and one selects values in a picker view.
 * Both throw ObjectException carrying the command's error text when the device command returns
 * false. Only selecting checks that the device is iOS and that its app runs under UIAutomation.
 * getInstance creates one shared instance on its first call, and a static helper formats today's
 * date.
 */
package com.mc.device.commands.service;

import com.mc.api.device.ObjectException;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class OnDevicePickValues {
	private static OnDevicePickValues instance = null;

	public static OnDevicePickValues getInstance() {
		if (null == instance) {
			instance = new OnDevicePickValues();
		}

		return instance;
	}
	
	/**
	 * Uses the default locale and time zone; "d" has no zero padding, so the fifth of June comes
	 * out as "Jun 5".
	 */
	public static String getTodayInDateFormat() {
		GregorianCalendar cal = new GregorianCalendar();
		String DATE_FORMAT_NOW = "MMM d";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		String currentValue = sdf.format(cal.getTime()); // "Jun 22"
		return currentValue;
	}

	public void getPickerWheelValues(String pickerClassName, String index, DeviceIF deviceIF,
			StringBuilder pickerWheelValues) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(5000);
		// The command writes the wheel values into the caller's pickerWheelValues buffer; on
		// failure the text appended to errorMessageOut becomes the exception message.
		if (!DeviceCommandList.getDeviceCommandList(deviceIF).requestPickerWheelValues(errorMessageOut, pickerClassName,
				index, pickerWheelValues)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}

		if (pickerWheelValues == null) {
			Log.error("Picker wheel values are null");
		} else {
			Log.trace(OnDevicePickValues.class, "Picker wheel values", pickerWheelValues.toString());
		}
	}

	public void selectValuesInPickerView(String pickerClassName, String index,
			String pickerWheelsValues, DeviceIF deviceIF, long timeout)
			throws ObjectException {
		// Both platform checks run before any command is sent, so an unsupported device fails fast
		// with a fixed message.
		if (!OnDeviceEnterText.isIOSDevice(deviceIF)) {
			throw new ObjectException(deviceIF, "The picker command only works for iOS devices.");
		}

		if (!OnDeviceEnterText.isIOSUIAutoAppRunning(deviceIF)) {
			throw new ObjectException(deviceIF, "The picker command only works for iOS apps that are run with UIAutomation.");
		}

		StringBuilder errorMessageOut = new StringBuilder(5000);
		if (!DeviceCommandList.getDeviceCommandList(deviceIF).selectPickerWheelValues(errorMessageOut, pickerClassName,
				index, pickerWheelsValues, timeout)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
	}

}
