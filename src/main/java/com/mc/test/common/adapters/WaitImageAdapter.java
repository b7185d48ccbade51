package com.mc.test.common.adapters;

import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitImageLibraryItem;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The Class WaitImageAdapter.
 */
public class WaitImageAdapter extends WaitImage
{
    
    /** The m_image. */
    private final BufferedImage m_image;
    
    /** The m_image changed. */
    private final boolean m_imageChanged;
    
    /** The m_library items. */
    private final List<? extends WaitImageLibraryItem> m_libraryItems;
    
    /**
     * Instantiates a new wait image adapter.
     *
     * @param waitImage the wait image
     * @param image the image
     * @param imageChanged the image changed
     * @param libraryItems the library items
     */
    public WaitImageAdapter(WaitImage waitImage, BufferedImage image, boolean imageChanged, List<? extends WaitImageLibraryItem> libraryItems)
    {
        // The base is built empty and then loaded from the given command's data node, so it
        // carries the same settings; waitImage must not be null.
        super(null,false);
        fromDataNode(waitImage.toDataNode(),true);
       
        // The image, flag and list are stored as passed, not copied, so later changes by the
        // caller show through the getters.
        m_image = image;
        m_imageChanged = imageChanged;
        m_libraryItems = libraryItems;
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

    /**
     * Checks if is image changed.
     *
     * @return true, if is image changed
     */
    public boolean isImageChanged()
    {
        return m_imageChanged;
    }

    /**
     * Gets the library items.
     *
     * @return the library items
     */
    public List<? extends WaitImageLibraryItem> getLibraryItems()
    {
        return m_libraryItems;
    }

}
