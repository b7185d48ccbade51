/*
 * Adds a creation time, a total size and a collection of per-file records to the add-application
 * parameters; the inherited resetToDefault leaves these three fields unchanged.
 */
package com.mc.api.device.helper;

import java.util.Collection;

/**
 * This help object is used to return application information from the application manager.
 *
 */
public class ApplicationInformationHelper
    extends AddApplicationHelper {
    
    protected long m_createdAt;
    protected long m_size;
    protected Collection<ApplicationFileInformationHelper> m_files;
    
    public void setCreatedAt( final long createdAt )
    {
        m_createdAt = createdAt;
    }
    
    public long getCreatedAt()
    {
        return m_createdAt;
    }
    
    public Collection<ApplicationFileInformationHelper> getFiles() {
        return m_files;
    }

    /**
     * Stores the given collection reference itself, so later changes to that collection show
     * through getFiles.
     */
    public void setFiles(Collection<ApplicationFileInformationHelper> m_files) {
        this.m_files = m_files;
    }

    public long getSize() {
        return m_size;
    }

    public void setSize(long m_size) {
        this.m_size = m_size;
    }

}
