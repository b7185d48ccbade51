package com.mc.api.device;

import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.service.AppListService;

/**
 * ObjectLevelApiExperimental contains Experimental APIs for evaluating new functionality.
 */
public class ObjectLevelApiExperimental {
	/**
	 * Back-reference used only to reach the device of the owning API.
	 */
	private final ObjectLevelApi api;
	
	/**
	 * Constructor.
	 */
	protected ObjectLevelApiExperimental(ObjectLevelApi api)
	{
		this.api = api;
	}
	
	
	
	/**
	 * This class contains the information needed to start an app.
	 * computerReadableName is the only string needed to start, 
	 * the humanReadableName is for the user to interpret.
	 */
	public class Application {
		public String humanReadableName;
		public String computerReadableName;
	}
	/**
	 * <p>getApplicationList:</p>
	 * 
	 * @return A list of all applications on the device.
	 * @throws ObjectException if the list could not be fetched
	 */
	public Application[] getApplicationList() throws ObjectException {
		// This notice is printed to standard output on every call.
		System.out.println("NOTE: THIS API IS deprecated, use com.mc.api.device.Device.java:listApplicationsOnDevice() for officially supported API");
		
		StringBuilder errorMessageOut = new StringBuilder();
		// This blocks until the list arrives. A null result means failure, with the reason in
		// errorMessageOut.
		AppListService.App[] apps = AppListService.getApplicationListBlocking(api.deviceIF, errorMessageOut);
		if (apps == null) {
			throw new ObjectException(api.deviceIF, errorMessageOut.toString());
		}
		
		// Only the two names are copied, in the order the service returned them.
		Application rv[] = new Application[apps.length];
		for (int i = 0; i < apps.length; ++i) {
			// Application is an inner class, so each instance is bound to this
			// ObjectLevelApiExperimental.
			rv[i] = new Application();
			rv[i].computerReadableName = apps[i].computerReadableName;
			rv[i].humanReadableName = apps[i].humanReadableName;
		}
		return rv;
	}
	
	/**
	 * <p>Start Application:</p>
	 * 
	 * @param computerReadableNameApplication This is the application name to start as listed from getApplicationList()::computerReadableName
	 * @throws ObjectException if the application could not be started
	 */
	public void startApplication(String computerReadableNameApplication) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder();
		// The name must be the computerReadableName from getApplicationList, not the
		// human-readable one.
		if (!DeviceCommandList.getDeviceCommandList(api.deviceIF).startApplication(computerReadableNameApplication, errorMessageOut)) {
			throw new ObjectException(api.deviceIF, errorMessageOut.toString());
		}
	}

	/**
	 * <p>stop Application:</p>
	 * 
	 * @param computerReadableNameApplication This is the application name to stop as listed from getApplicationList()::computerReadableName
	 * @throws ObjectException if the application could not be stopped
	 */
	public void stopApplication(String computerReadableNameApplication) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder();
		if (!DeviceCommandList.getDeviceCommandList(api.deviceIF).stopApplication(computerReadableNameApplication, errorMessageOut)) {
			throw new ObjectException(api.deviceIF, errorMessageOut.toString());
		}
	}
	
	/**
	 * <p>selectStringInPickerView:</p>
	 * <blockquote>
	 * Select the string specified in "stringToSelect"
	 * </blockquote>
	 * 
	 * @param objectAddress            get this from ObjectTreeExperimental::getAddress() of the picker view
	 * @param stringToSelect           this string must contain the string as it appears in the picker view 
	 * 
	 */
	public void selectStringInPickerView(int objectAddress, String stringToSelect) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(5000);
		// Unlike most device calls here, this one takes the error buffer as the first argument.
		if (!DeviceCommandList.getDeviceCommandList(api.deviceIF).selectStringInPickerView(errorMessageOut, /*address*/objectAddress, /*textToClick*/stringToSelect)) {
			throw new ObjectException(api.deviceIF, errorMessageOut.toString());
		}
		return;
	}
	
	/**
	 * <p>selectDateInDatePicker:</p>
	 * <blockquote>
	 * Select the year, day, month (e.g., select March 2010) specified in "dateToSelectAsString"
	 * </blockquote>
	 * 
	 * @param objectAddress                    get this from ObjectTreeExperimental::getAddress() of the view to select a date in
	 * @param dateToSelectAsString             this string must contain the string as it appears in the DatePicker 
	 * 
	 */
	public void selectDateInDatePicker(int objectAddress, String dateToSelectAsString) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(5000);
		// The date string is passed under the same textToClick slot as the picker string.
		if (!DeviceCommandList.getDeviceCommandList(api.deviceIF).selectDateInDatePicker(errorMessageOut, /*address*/objectAddress, /*textToClick*/dateToSelectAsString)) {
			throw new ObjectException(api.deviceIF, errorMessageOut.toString());
		}
		return;
	}
}
