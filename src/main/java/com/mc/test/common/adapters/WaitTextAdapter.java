package com.mc.test.common.adapters;

import com.mc.script.commands.element.WaitText;

import java.awt.image.BufferedImage;

/**
 * The Class WaitTextAdapter.
 */
public class WaitTextAdapter extends WaitText
{
    
    /** The m_image. */
    private final BufferedImage m_image;
    
    /** The m_is image changed. */
    private final boolean m_isImageChanged;
    
    /**
     * Instantiates a new wait text adapter.
     *
     * @param waitText the wait text
     */
    public WaitTextAdapter(WaitText waitText)
    {
        // For text without an image: getImage returns null and isImageChanged returns false.
        this(waitText, null, false);
    }

    /**
     * Instantiates a new wait text adapter.
     *
     * @param waitText the wait text
     * @param image the image
     * @param isImageChanged the is image changed
     */
    public WaitTextAdapter(WaitText waitText, BufferedImage image, boolean isImageChanged)
    {
        // The base is built empty, then loaded from waitText's data node to take the same
        // settings; waitText must not be null.
        super(null,false);
        fromDataNode(waitText.toDataNode(),true);
       
        m_image = image;
        m_isImageChanged = isImageChanged;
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
        return m_isImageChanged;
    }
}
