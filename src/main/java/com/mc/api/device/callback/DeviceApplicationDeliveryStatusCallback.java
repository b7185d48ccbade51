/*
 * Tracks the upload of one application by watching incoming network messages, reporting progress
 * to an optional listener and releasing a one-shot latch when the upload ends. Each message is
 * tried both as a status update and as a final result, and only those whose application ID matches
 * the one given at construction are handled. A status saying the application reached the device is
 * turned into a synthetic successful result, so both paths end in handleUploadResult. A caller
 * blocks in waitUntilApplicationUploaded, then reads getUploadErrorCode, which stays null on
 * success.
 */
package com.mc.api.device.callback;

import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeErrorMessage;
import com.mc.common.device_bridge.BridgeStatusMessage;
import com.mc.common.util.StringUtil;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.UploadApplicationResult;
import com.mc.netobjects.UploadApplicationStatus;

import java.util.concurrent.CountDownLatch;

import org.eclipse.osgi.util.NLS;

public class DeviceApplicationDeliveryStatusCallback implements INetMessageEvent {
    private final int m_applicationID;
    private final ProgressListener m_listener;
    /**
     * Count of one, released in handleUploadResult's finally block, so waiters wake on success, on
     * failure, or after an exception while handling.
     */
    private final CountDownLatch m_applicationUploadedLatch = new CountDownLatch(1);
    /**
     * Stays null unless a failed result is handled.
     */
    private BridgeErrorMessage m_uploadErrorMessage = null;

    public DeviceApplicationDeliveryStatusCallback(int applicationID, ProgressListener listener) {
        m_applicationID = applicationID;
        m_listener = listener;
    }

    @Override
    public void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage) {
        final UploadApplicationStatus uploadStatus;

        // Both parse attempts run on every message, whatever the first one returned.
        uploadStatus = UploadApplicationStatus.factory(newMessage);
        if (uploadStatus != null && uploadStatus.getApplicationID() == m_applicationID) {
            handleUploadStatus(uploadStatus);
        }

        final UploadApplicationResult uploadResult;

        uploadResult = UploadApplicationResult.factory(newMessage);
        if (uploadResult != null && uploadResult.getApplicationID() == m_applicationID) {
            handleUploadResult(uploadResult);
        }
    }

    public void waitUntilApplicationUploaded() throws InterruptedException {
        m_applicationUploadedLatch.await();
    }

    public BridgeErrorMessage getUploadErrorCode() {
        return m_uploadErrorMessage;
    }

    private void handleUploadResult(UploadApplicationResult uploadResult) {

        try {
            if (uploadResult.getSuccess()) {
                Log.debug1("ApplicationDelivery", "Recieved successful upload application message");

                if (m_listener != null) {
                    m_listener.notifyCompleted();
                }

            } else {
                Log.error("ApplicationDelivery", "Recieved failed application upload message: error code=" + uploadResult.getErrorDetails());

                // Prefers a known install error key parsed from the details text and falls back to
                // the server's raw error code; null details or a blank code end in the generic
                // APP_CANT_UPLOAD_APPLICATION.
                String errorCode = null;
                if (uploadResult.getErrorDetails() != null) {
                    errorCode = getKnownAppUploadError(uploadResult.getErrorDetails().getErrorDetails());
                    if (StringUtil.isBlank(errorCode)) {
                        errorCode = uploadResult.getErrorDetails().getErrorCode();
                    }
                }

                if (!StringUtil.isBlank(errorCode)) {
                    m_uploadErrorMessage = BridgeErrorMessage.resolveMessage(errorCode);
                } else {
                    m_uploadErrorMessage = BridgeErrorMessage.APP_CANT_UPLOAD_APPLICATION;
                }

                if (m_listener != null) {
                    m_listener.notifyError(NLS.bind("Unable to upload application (error code: {0})", m_uploadErrorMessage.getStatusCode()));
                }

            }

        } catch (Exception ex) {
            // Exceptions are only logged; the finally block still releases the latch, so the
            // waiter is not left blocked.
            Log.error(ex);

        } finally {
            m_applicationUploadedLatch.countDown();
            Log.error(DeviceApplicationDeliveryStatusCallback.class.getSimpleName(), "Count down called");
        }
    }

    /**  
     * Maps known install errors to an error key.
     * 
     * @param errorMessage the error details from the server
     * @return a key into the localization file of BridgeErrorMessage, or an empty string if the error is unknown
     */
    private String getKnownAppUploadError(String errorMessage) {
        // Example: details "Install - Error occured: DeviceOSVersionTooLow" keep the trimmed text
        // after the marker, matched ignoring case, giving
        // "ensemble_error_device_os_version_too_low"; any other text returns an empty string.
        String errorCode = "";
        String startErrorMessage = "Install - Error occured:";

        if (!StringUtil.isBlank(errorMessage) && errorMessage.contains(startErrorMessage)) {
            String error = errorMessage.substring(errorMessage.indexOf(startErrorMessage) + startErrorMessage.length()).trim();
            if (error.equalsIgnoreCase("DeviceOSVersionTooLow")) {
                errorCode = "device_os_version_too_low";
            } else if (error.equalsIgnoreCase("ApplicationVerificationFailed")) {
                errorCode = "application_verification_failed";
            }
        }

        // The prefix is added only to a recognised key, so unknown errors stay empty and the
        // caller falls back to the raw code.
        if (!StringUtil.isBlank(errorCode)) {
            errorCode = "ensemble_error_" + errorCode;
        }

        return errorCode;
    }

    private void handleUploadStatus(UploadApplicationStatus uploadStatus) {

        final BridgeStatusMessage status = BridgeStatusMessage.resolveMessage(uploadStatus.getStatusCode());

        Log.debug1("ApplicationDelivery",
            "Recieved application upload update: success=" + uploadStatus.getSuccess() + ", code=" + uploadStatus.getStatusCode() + ", details="
                + uploadStatus.getStatusDetails());

        // Failed status updates are only logged; failure is reported through a result message.
        if (uploadStatus.getSuccess()) {

            if (status == BridgeStatusMessage.APP_APPICATION_DOWNLOADED) {

                if (m_listener != null) {
                    // Progress 50 marks the download and 90 marks arrival on the device;
                    // completion itself is signalled through notifyCompleted.
                    m_listener.notifyProgress(50);
                }
            } else if (status == BridgeStatusMessage.APP_APPLICATION_UPLOADED) {

                if (m_listener != null) {
                    m_listener.notifyProgress(90);
                }

                // Once the application reached the device, the upload is reported as successfully completed.
                UploadApplicationResult result = new UploadApplicationResult();
                result.setSuccess(true);

                handleUploadResult(result);
            }
        }
    }
}
