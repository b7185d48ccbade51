/*
 * Holds one file's creation time, size and name as plain settable fields, with no validation on
 * any setter.
 */
package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;

/**
 * This help object is used to return application file information from the application manager.
 *
 */
public class ApplicationFileInformationHelper
    extends HelperBase
{
    protected long m_createdAt;
    protected long m_fileSize;
    protected String m_fileName;
    
    public void setCreatedAt( final long createdAt )
    {
        m_createdAt = createdAt;
    }
    
    public void setFileSize( final long fileSize )
    {
        m_fileSize = fileSize;
    }
    
    public void setFileName( final String fileName )
    {
        m_fileName = fileName;
    }
    
    public long getCreatedAt()
    {
        return m_createdAt;
    }
    
    public long getFileSize()
    {
        return m_fileSize;
    }
    
    public String getFileName()
    {
        return m_fileName;
    }

    /**
     * Reset sets both numbers to zero and the name to an empty string rather than null, so
     * getFileName returns "" afterwards.
     */
    @Override
    public void resetToDefault()
    {
        m_createdAt = 0;
        m_fileSize = 0;
        m_fileName = "";
    }
}
