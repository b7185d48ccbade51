/*
 * Holds the name, type, version and progress listener for an application upload.
 * populateApplicationUpload copies these four values from this helper into another, and fromHelper
 * copies them the other way; both assign the listener reference, so source and target report to
 * the same listener.
 */
package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.common.util.concurrency.ProgressListener;

/**
 * Configure an application upload to a device
 */
public class UploadApplicationHelper extends HelperBase {
    public static enum UploadType {
        DATA_CABLE, SMS, DONT_UPLOAD
    };

    private String applicationName;
    private String applicationType;
    private String applicationVersion;
    private ProgressListener progressListener;

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public ProgressListener getProgressListener() {
        return this.progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationType() {
        return this.applicationType;
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    /**
     * Writes into the argument and leaves this helper unchanged; a null argument throws
     * NullPointerException.
     */
    public void populateApplicationUpload(UploadApplicationHelper uploadApplication) {
        uploadApplication.setApplicationName(this.getApplicationName());
        uploadApplication.setProgressListener(this.getProgressListener());
        uploadApplication.setApplicationType(this.getApplicationType());
        uploadApplication.setApplicationVersion(this.getApplicationVersion());
    }

    /**
     * Overwrites all four fields from the given helper, including with any nulls it holds.
     */
    public void fromHelper(UploadApplicationHelper helper) {
        this.setApplicationName(helper.getApplicationName());
        this.setProgressListener(helper.getProgressListener());
        this.setApplicationType(helper.getApplicationType());
        this.setApplicationVersion(helper.getApplicationVersion());
    }

    @Override
    public void resetToDefault() {
        applicationName = null;
        progressListener = null;
        applicationType = null;
        // The version defaults to an empty string while the other three default to null, so
        // callers reading the version after a reset get a non-null value.
        applicationVersion = "";
    }
}
