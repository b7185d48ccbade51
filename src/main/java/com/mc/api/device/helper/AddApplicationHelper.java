package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.common.ApplicationType;
import com.mc.common.util.concurrency.ProgressListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Simple 'helper' class that bundles the required parameters for the MobileCenterControlPort and
 * MobileCenterController addApplication commands
 */
public class AddApplicationHelper extends HelperBase {
    private String applicationName;
    private Collection<File> applicationFiles;
    private ApplicationType applicationType;
    private String applicationVersion;
    /**
     * Signing starts on and enabling starts off. resetToDefault never touches either flag.
     */
    private boolean doSigning = true;
    private boolean doEnabling = false;
    private ProgressListener progressListener;

    /**
     * Returns the name of the application. 
     *
     * @return The name of the application
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the name of the application. 
     *
     * @param applicationName The name of the application
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Returns the files used to represent the application.
     *
     * @return The files used to represent the application
     */
    public Collection<File> getApplicationFiles() {
        return applicationFiles;
    }

    /**
     * Sets the files used to represent the application.
     *
     * @param applicationFiles The files used to represent the application
     */
    public void setApplicationFiles(Collection<File> applicationFiles) {
        this.applicationFiles = applicationFiles;
    }

    /**
     * Sets the file used to represent the application.
     *
     * @param applicationFile The file used to represent the application
     */
    public void setApplicationFile(File applicationFile) {
        // Wraps the single file in a fixed-size list, so adding to or removing from the returned
        // collection throws UnsupportedOperationException. A null file gives a one-element list
        // holding null.
        setApplicationFiles(Arrays.asList(applicationFile));
    }

    /**
     * Gets the type of application
     *
     * @return The type of application
     */
    public ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * Sets the type of application
     *
     * @param t The type of application
     */
    public void setApplicationType(ApplicationType t) {
        this.applicationType = t;
    }
    
    /**
     * The object to receive progress updates from this application upload.
     * 
     * @return
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }
    
    /**
     * Sets the application upload progress listener to 'progressListener'
     * 
     * @param progressListener the new application upload progress listener
     * 
     * @see ProgressListener
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Returns the application version.
     *
     * @return The version associated with the application
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Sets the application version
     *
     * @param applicationVersion The version
     */
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Populates an upload application helper with this helper's values.
     *
     * @param uploadApplication the upload application helper
     */
    public void populateApplicationUpload(AddAndUploadApplicationHelper uploadApplication) {
        // Values are handed over by reference. The target shares this helper's file collection and
        // progress listener rather than getting copies.
        uploadApplication.setApplicationName(getApplicationName());
        uploadApplication.setApplicationFiles(getApplicationFiles());
        uploadApplication.setApplicationType(getApplicationType());
        uploadApplication.setApplicationVersion(getApplicationVersion());
        uploadApplication.setProgressListener(getProgressListener());
        uploadApplication.setSigning(getSigning());
        uploadApplication.setEnabling(getEnabling());
    }

    /**
     * Fills this helper's values with an application helper's values.
     *
     * @param helper the application helper
     */
    public void fromHelper(AddAndUploadApplicationHelper helper) {
        // Even in this base class the source must be the upload subclass, so a plain
        // AddApplicationHelper cannot be copied from. As in populateApplicationUpload, the
        // collection and listener are shared, not copied.
        setApplicationName(helper.getApplicationName());
        setApplicationFiles(helper.getApplicationFiles());
        setApplicationType(helper.getApplicationType());
        setProgressListener(helper.getProgressListener());
        setApplicationVersion(helper.getApplicationVersion());
        setSigning(helper.getSigning());
        setEnabling(helper.getEnabling());
    }

    @Override
    public void resetToDefault() {
        // Strings reset to empty rather than null. The file collection resets to an immutable
        // empty set, so callers can iterate it but not add to it.
        applicationName = "";
        applicationFiles = Collections.emptySet();
        applicationType = ApplicationType.UNKNOWN;
        applicationVersion = "";
        // The listener is the only field this reset sets to null.
        progressListener = null;
    }

    /**
     * Get whether the application should be signed or resigned.
     *
     * @return doSigning
     */
    public boolean getSigning() {
        return doSigning;
    }

    /**
     * Set whether the application should be signed or resigned.
     *
     * @param do2Sign     True to sign or resign the application.
     *                     False to not modify the application's signature.
     */
    public void setSigning(boolean do2Sign) {
        this.doSigning = do2Sign;
    }

    /**
     * Get whether the application should be enabled.
     *
     * @return doEnabling
     */
    public boolean getEnabling() {
        return doEnabling;
    }

    /**
     * Set whether the application should be enabled. True to enable.
     * False to not modify the application's enabled status.
     *
     * @param doEnabling     Whether the application should be enabled
     */
    public void setEnabling( boolean doEnabling ) {
        this.doEnabling = doEnabling;
    }
    
}
