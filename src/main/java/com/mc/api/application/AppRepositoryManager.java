package com.mc.api.application;

import com.mc.api.device.DeviceApplicationManager;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.AddApplicationHelper;
import com.mc.api.device.helper.ApplicationFileInformationHelper;
import com.mc.api.device.helper.ApplicationInformationHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.util.ApplicationDescriptorUtils;
import com.mc.common.ApplicationType;
import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeException;
import com.mc.common.util.MyAppsURLHelper;
import com.mc.netobjects.ApplicationDescriptor;
import com.mc.netobjects.ApplicationFileDescriptor;
import com.mc.obmodel.DataAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Client Interface for managing application repository
 */
public class AppRepositoryManager 
{
    /**
     * This API is used for adding software build to the device farm server
     * using the client library, for device 1.
     * 
     * @param helper Add Application object that contains application
     * information like app name,version,files.
     * @return String returns Url to Access the My Apps page of Application Server
     * @throws RuntimeException
     *             if the application could not be uploaded
     */
    public static final String addApplication(AddApplicationHelper helper) throws RuntimeException
    {
    	try {
            // Always targets device id 1. Failures are logged and rethrown as RuntimeException.
            return addApplication(1, helper);
        } catch (Exception e) {
            Log.error("Unable to upload application: " + helper.getApplicationName(), e);
            throw new RuntimeException("Unable to upload " + helper.getApplicationName(), e);
        }
    }
    
	/**
	 * This API is used for adding software build to the device farm server
	 * using the client library.
	 * 
	 * @param deviceId
	 *            int id of the device
	 * @param helper
	 *            Add Application object that contains application information like
	 *            app name,version,files.
	 * @return String returns Url to Access the My Apps page of
	 *         Application Server
	 * @throws RuntimeException
	 *             if the application could not be uploaded
	 */
	public static final String addApplication(int deviceId, AddApplicationHelper helper) throws RuntimeException {
	    try {
				DataAccess dataAccess = com.mc.api.common.GlobalContext.getGlobalContext().getDataAccess();

			ApplicationDescriptor applicationDescriptor = getApplicationDescriptor(dataAccess, helper);
				// The returned URL is built from the device id, the new application's id and the
				// current session id.
				return MyAppsURLHelper.buildMyAppsURL(deviceId, applicationDescriptor.getApplicationID(), dataAccess.getDataNetwork().getSessionID());

	    } catch (Exception e) {
	        Log.error("Unable to upload application: " + helper.getApplicationName(), e);
	        throw new RuntimeException("Unable to upload " + helper.getApplicationName(), e);
	    }
	}

	/**
	 * Any existing application with the same name, type and version is removed first. Uploading
	 * the same version again therefore replaces it and does not add a second copy.
	 */
	private static ApplicationDescriptor getApplicationDescriptor(DataAccess dataAccess, AddApplicationHelper helper) {
		try
		{
			ensureNoDupApp(helper);
			DeviceApplicationManager appManager = new DeviceApplicationManager(dataAccess);
			// addApplication writes its error text here. That text becomes the exception message
			// when no valid id comes back.
			StringBuilder errorOut = new StringBuilder();
				int applicationID = appManager.addApplication(helper.getApplicationName(), helper.getApplicationType(),
				helper.getApplicationFiles(), helper.getApplicationVersion(), helper.getProgressListener(), helper.getSigning(), helper.getEnabling(), errorOut
				);

			// An id of zero or less means the upload did not succeed.
			if(applicationID <= 0)
			{
					throw new RuntimeException(errorOut.toString());
			}

			ApplicationDescriptor applictionDescriptor = ApplicationDescriptorUtils.createApplicationDescriptor(dataAccess, applicationID);

			return applictionDescriptor;
	    } catch (Exception e) {
	        Log.error("Unable to upload application: " + helper.getApplicationName(), e);
	        throw new RuntimeException("Unable to upload " + helper.getApplicationName(), e);
	    }
	}

	/**
     * This API is used to remove a previous uploaded application from the device
     * farm server.
     * 
     * @param helper
     *            Application information with name, type and version
     */
	public static final void removeApplicationOnServer(UploadApplicationHelper helper) throws RuntimeException {
		// Copies name, type and version so that the matching in ensureNoDupApp can be reused. The
		// type string is converted with ApplicationType.valueOfString.
		AddApplicationHelper applicationHelper = new AddApplicationHelper();
		applicationHelper.setApplicationName(helper.getApplicationName());
		applicationHelper.setApplicationType(ApplicationType.valueOfString(helper.getApplicationType()));
		applicationHelper.setApplicationVersion(helper.getApplicationVersion());
		ensureNoDupApp(applicationHelper);
	}

	/**
	 * Deletes one application by its server id. Any failure is logged and wrapped in a
	 * RuntimeException.
	 */
	private static final void removeApplicationOnServer(int appID) throws RuntimeException {
		  try {
				DataAccess dataAccess = com.mc.api.common.GlobalContext.getGlobalContext().getDataAccess();

				DeviceApplicationManager appManager = new DeviceApplicationManager(dataAccess);

              appManager.removeApplication(appID);

		     } catch (Exception e) {
			     Log.error("Unable to remove application from server " + e);
			    throw new RuntimeException("Unable to remove application from server", e);
		     }
	}

	/**
     * 
     * This API is used for listing all applications that are already on the device
     * farm server.
     * 
     * @return Collection
     *             Collection of information on all applications on the server
     */
	public static final Collection<ApplicationInformationHelper> listApplicationsOnServer() throws DeviceExecutionException
	{
		try
		{
			DataAccess dataAccess = com.mc.api.common.GlobalContext.getGlobalContext().getDataAccess();

			// Fetches all applications together with their files, keyed by application id.
			ApplicationDescriptorUtils.ApplicationsDetails details = ApplicationDescriptorUtils.fetchApplications(dataAccess);

			Collection<ApplicationInformationHelper> applications = createApplicationInfo(details);

			return applications;
		}
		catch (Exception e)
		{
			Log.error("Unable to retrieve all applications from server " + e);
			throw new RuntimeException("Unable to retrieve all applications from server", e);
		}
	}

    /**
     * Removes at most one server application whose name, type and version all equal the helper's,
     * stopping at the first match. The helper's name, type and version must be non-null. A
     * BridgeException is printed and not rethrown, so the caller continues without a removal.
     */
    public static void ensureNoDupApp(AddApplicationHelper helper) throws RuntimeException
    {
    	try
        {   
            DataAccess dataAccess = com.mc.api.common.GlobalContext.getGlobalContext().getDataAccess();

            ApplicationDescriptorUtils.ApplicationsDetails details = ApplicationDescriptorUtils.fetchApplications(dataAccess);

    		for (ApplicationDescriptor app : details.getApplications())
    		{
    			if (helper.getApplicationName().equals(app.getApplicationName()) 
    					&& helper.getApplicationType().equals(ApplicationType.valueOfString(app.getApplicationType()))
    					&& helper.getApplicationVersion().equals(app.getApplicationVersion()))
    			{
    				AppRepositoryManager.removeApplicationOnServer(app.getApplicationID());
    				break;
    			}
    		}        
       }
       catch (BridgeException e)
       {
           e.printStackTrace();
       }
    }
	
	/**
	 * Builds one entry per server application. Every application id must have an entry in the
	 * files map, or the file loop fails on null.
	 */
	private static final Collection<ApplicationInformationHelper> createApplicationInfo(ApplicationDescriptorUtils.ApplicationsDetails details)
	{
		Collection<ApplicationInformationHelper> result = new ArrayList<ApplicationInformationHelper>();
		
		Map<Integer, List<ApplicationFileDescriptor>> files = details.getApplicationFiles();
		
		for (ApplicationDescriptor app : details.getApplications())
		{
			ApplicationInformationHelper newApp = new ApplicationInformationHelper();
			newApp.setApplicationName(app.getApplicationName());
			newApp.setApplicationType(ApplicationType.valueOfString(app.getApplicationType()));
			newApp.setCreatedAt(app.getCreatedAt());
			newApp.setApplicationVersion(app.getApplicationVersion());		

			List<ApplicationFileDescriptor> fileList = files.get(app.getApplicationID());
			
			Collection<ApplicationFileInformationHelper> appFilesList = new ArrayList<ApplicationFileInformationHelper>();
			long appSize = 0;
			for (ApplicationFileDescriptor fileSet : fileList)
			{
				ApplicationFileInformationHelper appFile = new ApplicationFileInformationHelper();
				// Stored name is "name.extension", e.g. "app" and "apk" give "app.apk".
				appFile.setFileName(fileSet.getFileName() + "." + fileSet.getFileExtention());
				appFile.setFileSize(fileSet.getFileSize());
				appFilesList.add(appFile);
				// The application size is the sum of its file sizes: files of 100 and 250 give
				// 350.
				appSize += fileSet.getFileSize();
			}
			newApp.setFiles(appFilesList);
			newApp.setSize(appSize);
			result.add(newApp);
		}
		return result;
	}
}
