package com.mc.api.device.helper;

/**
 * Bundles the required parameters for the MobileCenterController and
 * ScopeSequenceControllerImpl addAndUploadApplication commands
 */
public class AddAndUploadApplicationHelper extends AddApplicationHelper {
    private boolean isRemoveAfterUpload;

    /**
     * True if the application should be removed from the controller after
     * it has been upload to a device.
     *
     * @return
     */
    public boolean isRemoveAfterUpload() {
        return isRemoveAfterUpload;
    }

    /**
     * True, if the application should be removed from the controller after
     * it has been upload to a device.
     *
     * @param removeAfterUpload
     */
    public void setRemoveAfterUpload(boolean removeAfterUpload) {
        this.isRemoveAfterUpload = removeAfterUpload;
    }

    /**
     * Copies the base fields first, then the remove flag, so the target ends up holding every
     * value this helper holds.
     */
    @Override
    public void populateApplicationUpload(AddAndUploadApplicationHelper uploadApplication) {
        super.populateApplicationUpload(uploadApplication);
        uploadApplication.setRemoveAfterUpload(isRemoveAfterUpload());
    }

    @Override
    public void fromHelper(AddAndUploadApplicationHelper helper) {
        super.fromHelper(helper);
        setRemoveAfterUpload(helper.isRemoveAfterUpload());
    }

    /**
     * Clears the remove flag as well as the base defaults. The base reset leaves signing and
     * enabling as they are.
     */
    @Override
    public void resetToDefault() {
        super.resetToDefault();
        isRemoveAfterUpload = false;
    }
}
