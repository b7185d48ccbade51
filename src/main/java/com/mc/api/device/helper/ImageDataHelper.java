package com.mc.api.device.helper;

import com.mc.common.ImageUtil;
import com.mc.netobjects.UploadImage;

import java.awt.image.RenderedImage;

/**
 * Contains CommandExecution image data for asking the device to 
 * identify against.
 */
public class ImageDataHelper extends ImageHelper
{
    /**
     * Which of image and imageHeaderID is set depends on the constructor. populateImageUpload
     * picks its branch by whether image is null.
     */
    private RenderedImage image;
    private String imageHeaderID;
    private int imageWidth;
    private int imageHeight;

    /**
     * Construct with a rendered image that the device will find and match
     * 
     * @param image the image to match
     */
    public ImageDataHelper( final RenderedImage image )
    {
        this.image = image;
    }
   
    /**
     * Construct with an image header ID referring to a stored DAT image.
     *
     * @param imageHeaderID the ID of the dat image
     */
    public ImageDataHelper( final String imageHeaderID )
    {
        this.imageHeaderID = imageHeaderID;
    }
    
    /**
     * Get the rendered image. Return null if this helper was constructed
     * with an image header ID instead of image data.
     * 
     * @return The image
     */
    public RenderedImage getImage()
    {
        return image;
    }
    
    @Override
    public void populateImageUpload( final UploadImage upload )
    {
        // The base call writes the region and thresholds first. The branches below then add the
        // image fields.
        super.populateImageUpload( upload );
        
        if ( image != null )
        {
            // Size comes from the image itself. The width and height setters have no effect in
            // this branch.
            final int width = image.getWidth();
            final int height = image.getHeight();
            
            upload.setWidth(width);
            upload.setHeight(height);

            upload.setImageHeaderId( null );    
            upload.setImageVersion(0);
            upload.setImageFormat("");
            final byte[] pixelBytes = ImageUtil.imageToBytes(image);
            upload.setImageData( pixelBytes );
        }
        else
        {
            // In the header-ID branch, width and height come from the setters and stay zero if
            // never set. A null ID is sent as it is.
            upload.setImageHeaderId( imageHeaderID );
            upload.setImageFormat( "DAT" );
            upload.setImageVersion( 1 );
            upload.setWidth(imageWidth);
            upload.setHeight(imageHeight);
        }
    }

    /**
     * Sets the image width in pixels
     * 
     * @param width the image width in pixels
     */
    public void setImageWidth( int width )
    {
        imageWidth = width;
    }

    /**
     * Sets the image height in pixels
     * 
     * @param height the image height in pixels
     */
    public void setImageHeight( int height )
    {
        imageHeight = height;
    }
}
