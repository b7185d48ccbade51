package com.mc.test.common.exception;

/**
 * The Class WatchEventException.
 */
public class WatchEventException extends RuntimeException
{
    /** The m_upload id. */
    protected int m_uploadID;
    
    /** The m_desc. */
    protected String m_desc;
    
    /**
     * Instantiates a new watch event exception.
     * 
     * @param uploadID
     *        the upload id
     * @param desc
     *        the desc
     */
    public WatchEventException(int uploadID, String desc)
    {
        // desc is put into the message as given, so a null desc appears as the text null.
        super("Watch event " + desc + " was encountered.");
        // The upload id and description are also kept as fields, so handlers need not parse the
        // message.
        m_uploadID = uploadID;
        m_desc = desc;
    }
    
    /**
     * Gets the upload id.
     * 
     * @return the upload id
     */
    public int getUploadID()
    {
        return m_uploadID;
    }
    
    /**
     * Gets the desc.
     * 
     * @return the desc
     */
    public String getDesc()
    {
        return m_desc;
    }
}
