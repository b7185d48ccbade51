/*
 * Decides whether an application can reach a device by an SMS link or by upload, and performs
 * uploads, uninstalls, remove-all and app listing through the device bridge. It also tells
 * registered listeners the outcome of some of these operations. Eligibility comes from pairing the
 * application's type with the device's application platform; canUploadApplication accepts when any
 * one pairing matches. uploadApplication checks eligibility first, then sends BREW apps through a
 * retrying data-cable upload and all other apps through an upload that waits on a status callback.
 * It fires applicationUploaded, or fires applicationUploadFailed and rethrows. Outside the BREW
 * path, a null parsed bridge reply is reported as uploading not supported.
 */
package com.mc.api.device;

import com.mc.api.device.callback.DeviceApplicationDeliveryListener;
import com.mc.api.device.callback.DeviceApplicationDeliveryStatusCallback;
import com.mc.api.device.exception.ApplicationDeliveryException;
import com.mc.api.device.helper.OnDeviceApplicationInformation;
import com.mc.common.ApplicationType;
import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeErrorMessage;
import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.ListenerSupport;
import com.mc.common.util.MyAppsURLHelper;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.device.commands.service.AppListService;
import com.mc.netobjects.ApplicationDescriptor;
import com.mc.netobjects.ApplicationFileDescriptor;
import com.mc.netobjects.ApplicationIdentifier;
import com.mc.netobjects.ApplicationRemoveRequest;
import com.mc.netobjects.BrewOperationResponse;
import com.mc.netobjects.OperationResult;
import com.mc.netobjects.RemoveAllApplications;
import com.mc.netobjects.SendSMS;
import com.mc.netobjects.UploadApplication;
import com.mc.netobjects.UploadApplicationStatus;
import com.mc.netobjects.UploadBrewApplicationUsingDataCable;
import com.mc.obmodel.DataAccess;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceApplicationDeliveryManager
{
    //=================================================
    // Class Vars
    //=================================================
    private final DataAccess                              m_dataAccess;
    /**
     * Shared by every operation on this manager; the fire helpers notify these listeners after
     * upload success, upload failure and remove-all, but not after uninstall or listing.
     */
    private final ListenerSupport<DeviceApplicationDeliveryListener> m_applicationListners = new ListenerSupport<DeviceApplicationDeliveryListener>("device listeners");

    //=================================================
    // Constructors
    //=================================================
    public DeviceApplicationDeliveryManager(DataAccess dataAccess)
    {
        if (dataAccess == null)
        {
            throw new IllegalArgumentException("No data access specified");
        }

        m_dataAccess = dataAccess;
    }

    //=================================================
    // Instance Methods
    //=================================================
    public boolean canSMSApplication(ApplicationDescriptor application, DeviceIF device)
    {
        if (application == null)
        {
            throw new IllegalArgumentException("No application specified");
        }

        if (device == null)
        {
            throw new IllegalArgumentException("No device specified");
        }

        // this application can be uploaded/smsed only if the supported configurations match.
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION) ;
        boolean isBrewSupported = isBrewUploadSupported(application, device);
        boolean isIPhoneDevice = applicationPlatform == Platform.IPHONE;

        /*
         * Only BREW and IPhone are not SMSable for now
         */
        return  (
                !isBrewSupported && !isIPhoneDevice
        );
    }

    public boolean canUploadApplication(ApplicationDescriptor application,
                                        DeviceIF              device, Collection<ApplicationFileDescriptor> appFiles)
    {
        if (application == null)
        {
            throw new IllegalArgumentException("No application specified");
        }

        if (device == null)
        {
            throw new IllegalArgumentException("No device specified");
        }

        // this application can be uploaded/smsed only if the supported configurations match.
        boolean isBrewSupported = isBrewUploadSupported(application, device);
        boolean isIPhoneSupported=isIPhoneUploadSupported(application, device);
        boolean isAndroidSupported=isAndroidUploadSupported(application, device) ;
        boolean isBlackBerryCliSupported=isBlackBerryCliUploadSupported(application, device);
        boolean isWin7CliUploadSupported = isWin7CliUploadSupported(application, device);
        boolean isBrewMpUploadSupported = isBrewMpUploadSupported(application, device);
        // Only the iOS CLI and bridge checks look at the file list. With a null list, as passed by
        // uploadApplication, their .ipa test passes, so the answer rests on platform and type
        // alone.
        boolean isIosCliSupported = isIosCliUploadSupported(application,device,appFiles);
        boolean isWin8CliUploadSupported = isWin8CliUploadSupported(application, device);
        boolean isEnsembleBridgeUploadSupported = isEnsembleBridgeUploadSupported(application,device,appFiles);
        // All nine checks run before this expression, and the result is true if any single pairing
        // matched.
        return  (
                    isBrewSupported
                ||  isIPhoneSupported
                ||  isAndroidSupported
                ||  isBlackBerryCliSupported
                ||  isWin7CliUploadSupported
                ||  isBrewMpUploadSupported
                ||  isIosCliSupported
                ||  isWin8CliUploadSupported
                ||  isEnsembleBridgeUploadSupported
                );
    }

    public void smsApplication(ApplicationDescriptor application,
                               DeviceIF              device)
    {
        // canSMSApplication also rejects null arguments with IllegalArgumentException, so that
        // happens before the session ID is read.
        if (!canSMSApplication(application, device))
        {
            throw new IllegalArgumentException(application + " can not be SMSed to " + device);
        }

        String sesionToken = m_dataAccess.getDataNetwork().getSessionID();
        SendSMS sendSMS = new SendSMS();
        // The SMS body is a link built from the device ID, the application ID and the data
        // network's current session ID; it is sent to the phone number stored for the device.
        sendSMS.setTextMessage(MyAppsURLHelper.buildMyAppsURL(
                device.getDeviceID(), application.getApplicationID(),sesionToken));
        sendSMS.setPhoneNumber(device.getDevice().getPhoneNumber());
        sendSMS.setDeviceId(Integer.toString(device.getDeviceID()));
        sendSMS.send(m_dataAccess.getDataNetwork());
    }

    public void uploadApplication(ApplicationDescriptor application,
                                  DeviceIF              device,
                                  ProgressListener      progressListener)
            throws    ApplicationDeliveryException
    {
        // A null file list means eligibility is judged without looking at file extensions (see
        // isIpaFile).
        if (!canUploadApplication(application, device, null))
        {
            throw new IllegalArgumentException(application + " can not be uploaded to " + device);
        }
        ApplicationType applicationType = ApplicationType.valueOfString(application.getApplicationType());
        try
        {
            // BREW apps go over the data cable with retries; every other eligible type, including
            // BREWMP and iPhone apps, goes through the bridge upload command.
            if (applicationType == ApplicationType.BREW)
            {
                uploadBrewApp(application, device, progressListener);
            }
            else
            {
                uploadRegularApp(application, device, progressListener);
            }

            // Listeners hear of success only after the chosen path has returned without throwing.
            fireApplicationUploaded(application);
        }
        catch (ApplicationDeliveryException e)
        {
            // Only ApplicationDeliveryException is caught here, so listeners are told of the
            // failure and the caller still receives the same exception. Other exception types are
            // not caught and produce no listener event.
            fireApplicationUploadFailed(application, e.getErrorMessage());

            throw e;
        }
    }

    /**
     * Listeners registered here receive upload success and failure events and the remove-all event
     * from this manager.
     */
    public void addListener(DeviceApplicationDeliveryListener listener)
    {
        m_applicationListners.addListener(listener);
    }

    public void removeListener(DeviceApplicationDeliveryListener listener)
    {
        m_applicationListners.removeListener(listener);
    }

    //=================================================
    // Helpers
    //=================================================
    private void uploadRegularApp(ApplicationDescriptor                 application,
                                  DeviceIF                              device,
                                  ProgressListener                      progressListener)
            throws    ApplicationDeliveryException

    {
        // The callback is attached before the upload command is sent so that status messages
        // arriving during or right after the command reach it; the finally block detaches it on
        // every exit path.
        DeviceApplicationDeliveryStatusCallback listener = new DeviceApplicationDeliveryStatusCallback(application.getApplicationID(), progressListener);
        device.addMessageListener(listener);
        try
        {
            UploadApplication uploadApplication = new UploadApplication();
            uploadApplication.setApplicationID(application.getApplicationID());

            // A null parsed status is reported as uploading not supported. A status with success
            // false has its status code mapped to a BridgeErrorMessage, and its details are kept.
            UploadApplicationStatus uploadStatus = UploadApplicationStatus.factory(uploadApplication.sendSync(device, 300));
            if (uploadStatus == null)
            {
                throw new ApplicationDeliveryException(BridgeErrorMessage.APP_UPLOADING_NOT_SUPPOTED);
            }
            else if (!uploadStatus.getSuccess())
            {
                throw new ApplicationDeliveryException(BridgeErrorMessage.resolveMessage(uploadStatus.getStatusCode()), uploadStatus.getStatusDetails());
            }

            // Acceptance of the command is not completion: this blocks until the callback reports
            // the upload finished, and a non-null error code from the callback fails the upload.
            listener.waitUntilApplicationUploaded();
            if (listener.getUploadErrorCode() != null)
            {
                throw new ApplicationDeliveryException(listener.getUploadErrorCode());
            }
        }
        catch (Exception e)
        {
            // Delivery exceptions raised above pass through unchanged; anything else is logged and
            // wrapped as APP_CANT_UPLOAD_APPLICATION carrying the original message.
            if (e instanceof ApplicationDeliveryException)
            {
                throw (ApplicationDeliveryException)e;
            }

            Log.error("Unable to upload application " + application, e);

            throw new ApplicationDeliveryException(
                    BridgeErrorMessage.APP_CANT_UPLOAD_APPLICATION, e.getMessage());
        }
        finally
        {
            device.removeMessageListener(listener);
        }
    }

    /**
     * Unlike uploadApplication, this makes no eligibility check and fires no listener event on
     * failure.
     */
    public void removeAllApplications(DeviceIF device)
            throws    ApplicationDeliveryException
    {
        RemoveAllApplications removeAllApplications = new RemoveAllApplications();
        removeAllApplications.setDummy("");

        // On success listeners receive allApplicationsRemoved. A success-false reply throws
        // APP_CANT_REMOVE_ALL_APPLICATIONS, and a null reply throws uploading not supported.
        OperationResult result = OperationResult.factory(removeAllApplications.sendSync(device, 300));
        if (result != null)
        {
            if (result.getSuccess())
            {
                fireAllApplicationsRemoved();
            }
            else
            {
                throw new ApplicationDeliveryException(
                        BridgeErrorMessage.APP_CANT_REMOVE_ALL_APPLICATIONS);
            }
        }
        else
        {
            throw new ApplicationDeliveryException(BridgeErrorMessage.APP_UPLOADING_NOT_SUPPOTED);
        }
    }

    /**
     * @param appToRemove  appToRemove is the computerReadableName format of an App.
     * @param device is the device
     * @return true is the App has been uninstalled
     * @throws ApplicationDeliveryException There may be numerous (non unique) BridgeErrorMessage causes that
     * could lead to this exception occuring
     */
    public boolean uninstallApplication(String appToRemove, DeviceIF device)
            throws ApplicationDeliveryException
    {
        ApplicationRemoveRequest uninstallApplication  = new ApplicationRemoveRequest();
        ApplicationIdentifier appID=uninstallApplication.growApplicationIdentifier();
        appID.setid(appToRemove);

        // This method never returns false: success returns true and every other outcome throws, so
        // callers can treat a normal return as the uninstall having been done.
        OperationResult result = OperationResult.factory(uninstallApplication.sendSync(device, 300));
        if (result != null)
        {
            if (result.getSuccess())
            {
                return true;
            }
            else
            {
                throw new ApplicationDeliveryException(
                        BridgeErrorMessage.APP_CANT_UNINSTALL_APPLICATION);
            }
        }
        else
        {
            throw new ApplicationDeliveryException(BridgeErrorMessage.APP_UPLOADING_NOT_SUPPOTED);
        }
    }
    /**
     * listAllApplications returns a list of the applications installed on the device.
     * @param device is the device you want to query.
     * @return the list.
     * @throws ApplicationDeliveryException - If the remote call fails
     */
    public Collection<OnDeviceApplicationInformation> listAllApplications(DeviceIF device) throws ApplicationDeliveryException
    {
        ArrayList<OnDeviceApplicationInformation> appsToReturn=new ArrayList<OnDeviceApplicationInformation>();
        StringBuilder errorMessageOut=new StringBuilder();
        // When the blocking call returns null, whatever text is in errorMessageOut becomes the
        // exception detail; the builder starts empty.
        AppListService.App[] appsFromDevice = com.mc.device.commands.service.AppListService.getApplicationListBlocking(device, errorMessageOut);
        if (appsFromDevice == null)
        {
            throw new ApplicationDeliveryException(BridgeErrorMessage.APP_CANT_LIST_ALL_APPLICATIONS, errorMessageOut.toString());
        }
        // Null entries are skipped, so the returned list can be shorter than the device's array,
        // and an empty array gives an empty list.
        for(AppListService.App app:appsFromDevice)
        {
            if(app!=null)
            {
                appsToReturn.add(new OnDeviceApplicationInformation(app.humanReadableName, app.computerReadableName));
            }
        }
        return appsToReturn;
    }


    private void uploadBrewApp(ApplicationDescriptor                 application,
                               DeviceIF                              device,
                               ProgressListener                      progressListener)
            throws    ApplicationDeliveryException
    {
        // Up to six attempts, with a 5000 ms sleep between attempts and none after the last. A
        // failed or null reply records a message and tries again, while any exception ends the
        // upload at once. Example: six failed replies give six sends and five sleeps, 25 seconds
        // of sleeping in total.
        int retries = 6;
        String errMsgFromEnsembleServer = null;
        while (retries > 0) {
            try {
                Log.debug2("UploadBrewApp", "Uploading BREW app " + application + " (" + retries + " retries left)");
                final UploadBrewApplicationUsingDataCable uploadApplicationRequest = new UploadBrewApplicationUsingDataCable();
                uploadApplicationRequest.setCommPort(device.getDevice().getDeviceComm());
                uploadApplicationRequest.setApplicationName(application.getApplicationName());
                uploadApplicationRequest.setApplicationID(application.getApplicationID());

                // The progress listener is told of completion only here; a failed attempt that
                // will be retried does not notify it.
                BrewOperationResponse response = BrewOperationResponse.factory(uploadApplicationRequest.sendSync(device, 300));
                if (response != null && response.getSuccess()) {
                    if (progressListener != null) {
                        progressListener.notifyCompleted();
                    }
                    return;
                }

                // A null response records the fixed text shown; a non-null failed one keeps the
                // server's failure message. Each attempt overwrites the message, so only the last
                // one reaches the final exception.
                errMsgFromEnsembleServer = (null != response) ? response.getFailureMessage() : "requset_timed_out";
            } catch (Exception e) {
                // The message logged here comes from the previous attempt, or is null if the
                // exception came on the first attempt.
                Log.error("Unable to upload BREW application. Ensemble server reported: " + errMsgFromEnsembleServer, e);
                // Notify about the Exception
                if (progressListener != null) {
                    progressListener.notifyError(BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION.getStatusCode());
                }

                throw new ApplicationDeliveryException(
                        BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION, errMsgFromEnsembleServer);
            }
            // If we succeeded we've returned earlier so we only wait if we'll attempt again
            if (--retries > 0) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag before aborting so code further up the stack can
                    // still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    // Notify about the Exception
                    if (progressListener != null) {
                        progressListener.notifyError(BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION.getStatusCode());
                    }

                    throw new ApplicationDeliveryException(BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION,
                                                           "sleep_interrupted");
                }
            }
        }

        // Reached only after all six attempts returned a failed or null response without throwing.
        Log.error("Unable to upload BREW application. Ensemble server reported: " + errMsgFromEnsembleServer);
        // Notify about the Exception
        if (progressListener != null)
        {
            progressListener.notifyError(BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION.getStatusCode());
        }
        throw new ApplicationDeliveryException(
                BridgeErrorMessage.APP_CANT_UPLOAD_BREW_APPLICATION, errMsgFromEnsembleServer);
    }

    private boolean isBrewUploadSupported(ApplicationDescriptor application,
                                          DeviceIF              device)
    {
        // BREW eligibility uses the device's BREW flag rather than its application platform,
        // unlike the other checks.
        boolean isBrewDevice = device.getDevice().getIsBrewDevice();
        boolean isBrewApp    = ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.BREW;

        return (isBrewApp && isBrewDevice);
    }

    private boolean isIPhoneUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        // Each platform check follows the same pattern: it resolves the device's application
        // platform and compares it, and the application type, against one fixed pair.
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isIPhoneAppLoader = applicationPlatform == Platform.IPHONE;
        boolean isIPhoneApp=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.IPHONE;

        return (isIPhoneApp && isIPhoneAppLoader);
    }

    private boolean isAndroidUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isAndroidAppLoader = applicationPlatform == Platform.ANDROID;
        boolean isAndroidApp=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.ANDROID_APK;

        return (isAndroidApp && isAndroidAppLoader);
    }

    private boolean isBlackBerryCliUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isBlackBerryCliLoader = applicationPlatform == Platform.BLACKBERRY_CLI;
        boolean isBlackBerryApp=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.BLACKBERRY_J2ME;
        return (isBlackBerryApp && isBlackBerryCliLoader);
    }

    private boolean isBrewMpUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isBlewMpLoader = applicationPlatform == Platform.BREWMP;
        boolean isBrewMpApp=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.BREWMP;
        return (isBrewMpApp && isBlewMpLoader);
    }

    private boolean isWin7CliUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isWin7CliLoader = applicationPlatform == Platform.WIN7_CLI;
        boolean isWin7App=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.WINPHONE7;
        return (isWin7App && isWin7CliLoader);
    }

    private boolean isWin8CliUploadSupported(ApplicationDescriptor application,DeviceIF device)
    {
        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isWin8CliLoader = applicationPlatform == Platform.WIN8_CLI;
        boolean isWin8App=ApplicationType.valueOfString(application.getApplicationType())
                == ApplicationType.WINPHONE8;
        return (isWin8App && isWin8CliLoader);
    }


    private boolean isIosCliUploadSupported(ApplicationDescriptor application,DeviceIF device, Collection<ApplicationFileDescriptor> applicationFiles)
    {

        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isIosCliLoader=applicationPlatform == Platform.IOS_CLI;
        // Uses the same app type as isIPhoneUploadSupported but a different platform, and also
        // requires every given file to be an .ipa.
        boolean isIosApp=ApplicationType.valueOfString(application.getApplicationType()) == ApplicationType.IPHONE;
        boolean isIpaFile = isIpaFile(applicationFiles);

        return isIosCliLoader && isIosApp && isIpaFile;
    }

    private boolean isEnsembleBridgeUploadSupported(ApplicationDescriptor application,DeviceIF device, Collection<ApplicationFileDescriptor> applicationFiles)
    {

        Platform applicationPlatform=Platform.getDevicePlatform(device.getDevice(), PlatformComponentType.APPLICATION);
        boolean isEnsembleBridgeLoader=applicationPlatform == Platform.ENSEMBLE_BRIDGE;
        boolean isIosApp=ApplicationType.valueOfString(application.getApplicationType()) == ApplicationType.IPHONE;
        boolean isIpaFile = isIpaFile(applicationFiles);

        return isEnsembleBridgeLoader && isIosApp && isIpaFile;
    }

    /**
     * Verifies that the application files are .ipa files
     * @param applicationFiles is the list of application files to test
     * @return true if each application file in the list is a .ipa file, or if no list is given
     */
    private boolean isIpaFile(Collection<ApplicationFileDescriptor> applicationFiles)
    {

        // Starting from true lets a null or empty collection pass; the first file that fails the
        // test stops the scan.
        boolean isIpaFile=true;
        if(applicationFiles!=null)
        {
            for(ApplicationFileDescriptor fileDescriptor:applicationFiles)
            {
                // String.matches tests the whole string as a regex, so only the exact lowercase
                // extension "ipa" passes; "IPA" or ".ipa" fail.
                if(!fileDescriptor.getFileExtention().matches("ipa"))
                {
                    isIpaFile=false;
                    break;
                }
            }
        }
        return isIpaFile;
    }


    private void fireApplicationUploaded(final ApplicationDescriptor applicationDescriptor)
    {
        // Each fire helper wraps one listener call in a FireOp that ListenerSupport applies to the
        // registered listeners; the parameters are final so the anonymous class can capture them.
        m_applicationListners.fire(new ListenerSupport.FireOp<DeviceApplicationDeliveryListener>()
        {
            @Override
            public void fire(DeviceApplicationDeliveryListener listener)
            {
                listener.applicationUploaded(applicationDescriptor);
            }
        });
    }

    private void fireApplicationUploadFailed(final ApplicationDescriptor applicationDescriptor,
                                             final BridgeErrorMessage    errorMessage)
    {
        m_applicationListners.fire(new ListenerSupport.FireOp<DeviceApplicationDeliveryListener>()
        {
            @Override
            public void fire(DeviceApplicationDeliveryListener listener)
            {
                listener.applicationUploadFailed(applicationDescriptor, errorMessage);
            }
        });
    }

    private void fireAllApplicationsRemoved()
    {
        m_applicationListners.fire(new ListenerSupport.FireOp<DeviceApplicationDeliveryListener>()
        {
            @Override
            public void fire(DeviceApplicationDeliveryListener listener)
            {
                listener.allApplicationsRemoved();
            }
        });
    }
}
