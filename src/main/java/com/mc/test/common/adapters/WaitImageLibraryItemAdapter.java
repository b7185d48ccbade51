package com.mc.test.common.adapters;

import com.mc.script.commands.element.WaitImageLibraryItem;

import java.awt.image.BufferedImage;

/**
 * The Class WaitImageLibraryItemAdapter.
 */
public class WaitImageLibraryItemAdapter extends WaitImageLibraryItem
{
    /** The m_image. */
    private final BufferedImage m_image;
    
    /**
     * Instantiates a new wait image library item adapter.
     *
     * @param image the image
     */
    public WaitImageLibraryItemAdapter(BufferedImage image)
    {
        // With no item given, a default WaitImageLibraryItem supplies the settings, so only the
        // image is specific.
        this(new WaitImageLibraryItem(),image);
    }
    
    /**
     * Instantiates a new wait image library item adapter.
     *
     * @param libraryItem the library item
     * @param image the image
     */
    public WaitImageLibraryItemAdapter(final WaitImageLibraryItem libraryItem, final BufferedImage image)
    {
        // Settings come from the item's data node, so libraryItem must not be null.
        this.fromDataNode(libraryItem.toDataNode(),true);
       
        m_image = image;
   
    }
    
    /**
     * Gets the image.
     *
     * @return the image
     */
    public BufferedImage getImage()
    {
        return m_image;
    }
}
