/*
 * Fills an image upload request that points at an image already stored on the server: the base
 * ImageHelper settings are written first, then the stored image's header ID, version, format and
 * size, with no pixel data attached.
 */
package com.mc.api.device.helper;

import com.mc.netobjects.UploadImage;

/**
 * Upload an image previously captured
 */
public final class ImageReferenceHelper extends ImageHelper {
    private final String imageHeaderID;
    private final int imageVersion;
    private final String imageFormat;
    private final int width;
    private final int height;
    
    public ImageReferenceHelper(String imageHeaderDatabaseID, int imageHeaderDatabaseVersion,
            String imageHeaderDatabaseFormat, int imageWidth, int imageHeight) {
        this.imageHeaderID = imageHeaderDatabaseID;
        this.imageVersion = imageHeaderDatabaseVersion;
        this.imageFormat = imageHeaderDatabaseFormat;
        this.width = imageWidth;
        this.height = imageHeight;
    }

    @Override
    public final void populateImageUpload(UploadImage upload) {
        super.populateImageUpload(upload);
        upload.setImageHeaderId(imageHeaderID);
        upload.setImageVersion(imageVersion);
        upload.setImageFormat(imageFormat);
        upload.setWidth(width);
        upload.setHeight(height);
        // Image data is cleared, so the request carries only the reference fields set above.
        upload.setImageData(null);
    }
}
