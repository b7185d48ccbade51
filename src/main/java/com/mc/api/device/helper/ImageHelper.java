package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.netobjects.UploadImage;

import java.awt.Rectangle;

/**
 * This basic class is to hold basic image identification variables
 * needed to create an {@link com.mc.netobjects.UploadImage}.
 */
public class ImageHelper extends HelperBase {
	
    /**
     * region is null until resetToDefault or setRegion runs, and populateImageUpload dereferences
     * it.
     */
    private Rectangle region;
    private boolean isFixed;
    private boolean isSecondaryDisplay;
    private int pixelThreshold;
    private int colorThreshold;
    private int areaThreshold;
    
    // Set/Get Methods Start
    public int getPixelThreshold() {
		return pixelThreshold;
	}

	public void setPixelThreshold() {
		
	}

	public void setColorThreshold() {
		
	}

	public void setAreaThreshold() {
		
	}

	public void setPixelThreshold(int pixelThreshold) {
		this.pixelThreshold = pixelThreshold;
	}

	public int getColorThreshold() {
		return colorThreshold;
	}

	public void setColorThreshold(int colorThreshold) {
		this.colorThreshold = colorThreshold;
	}

	public int getAreaThreshold() {
		return areaThreshold;
	}

	public void setAreaThreshold(int areaThreshold) {
		this.areaThreshold = areaThreshold;
	}
    // Set/Get Methods End

	@Override
	public void resetToDefault()
	{
	    // This default counts as empty because its width and height are zero. populateImageUpload
	    // then sends no region, and the whole screen is searched.
	    region = new Rectangle( -1, -1, 0, 0);
	    isFixed = false;
	    isSecondaryDisplay = false;
	    pixelThreshold = 100;
	    colorThreshold = 70;
	    areaThreshold = 100;
	}
	
    /**
     * Get the region around the image within which to look
     * 
     * @return The region Rectangle
     */
    public Rectangle getRegion()
    {
        // Returns the stored Rectangle itself, so changes to it alter this helper.
        return region;
    }

    /**
     * Set the region around the image within which to look
     * 
     * @param x the top left x value for the region
     * @param y the top left y value for the region
     * @param width the width of the region
     * @param height the height of the region
     */
    public void setRegion( int x, int y, int width, int height )
    {
        region = new Rectangle(x, y, width, height);
    }

	/**
	 * Set the region around the image where it is expected to appear.
	 * <p>To scan the entire screen, use an empty Rectangle such as the
	 * default of x,y=-1,-1 and w,h=0,0.
	 * <p>The Rectangle class is in the java.awt package.
	 * 
	 * @param region the region to set
	 * @see java.awt.Rectangle
	 */
	public void setRegion( Rectangle region )
	{
		// Stored by reference. A null region makes populateImageUpload throw NullPointerException.
		this.region = region;
	}

	/**
	 * Return the state of the fixed image toggle. 
	 * If on, the image must appear at exactly the location defined
	 * by the region argument in the setRegion method.
	 * 
	 * @return boolean isFixed
	 * @see #setRegion(Rectangle)
	 */
	public boolean isFixed()
	{
		return isFixed;
	}

	/**
	 * Set the fixed image toggle. If on, the image must appear at 
	 * exactly the location defined in the setRegion method.
	 * If off (default) , the image will be dynamically found
	 * around the defined setRegion location.
	 * 
	 * @param isFixed the isFixed to set
	 * @see #setRegion(Rectangle)
	 */
	public void setFixed(boolean isFixed)
	{
		this.isFixed = isFixed;
	}

	/**
	 * Return the state of the secondary display toggle.
	 * If on, the image will be searched for within the remaining displays.
	 * Only valid if a secondary display exists.
	 * 
	 * @return boolean isSecondaryScreen
	 */
	public boolean isSecondaryDisplay()
	{
		return isSecondaryDisplay;
	}

	/**
	 * Set the secondary display toggle.
	 * If on, the image will be searched for within the remaining displays.
	 * Only valid if a secondary display exists on the device.
	 * 
	 * @param isSecondaryDisplay the secondary display toggle to set
	 */
	public void setSecondaryDisplay(boolean isSecondaryDisplay)
	{
		this.isSecondaryDisplay = isSecondaryDisplay;
	}

	/**
	 * Copies information into an UploadImage object.
	 * Subclasses should add additional information in a 
	 * super call to this method.
	 * 
	 * @param uploadImage the object to populate
	 */
	public void populateImageUpload(UploadImage uploadImage)
	{
		// Any region with zero or negative width or height counts as empty, and the Inc fields of
		// the upload are then left as they were. The int casts are exact because Rectangle holds
		// ints.
		if (!region.isEmpty())
		{
		    uploadImage.setIncX((int) region.getX());
		    uploadImage.setIncY((int) region.getY());
		    uploadImage.setIncWidth((int) region.getWidth());
		    uploadImage.setIncHeight((int) region.getHeight());
		}
		
		uploadImage.setIsFixed(isFixed());
		uploadImage.setIsSecondaryDisplay(isSecondaryDisplay());
		uploadImage.setAreaThreshold(getAreaThreshold());
		uploadImage.setPixelThreshold(getPixelThreshold());
		uploadImage.setColorThreshold(getColorThreshold());
	}
	
	public void fromHelper(ImageHelper helper)
	{
		// The region is shared, not copied, so afterwards both helpers hold the same Rectangle.
		setRegion(helper.getRegion());
		setFixed(helper.isFixed());
		setSecondaryDisplay(helper.isSecondaryDisplay());
		setPixelThreshold(helper.getPixelThreshold());
		setAreaThreshold(helper.getAreaThreshold());
		setColorThreshold(helper.getColorThreshold());
	}

}
