package com.mc.test.common.exception;

/**
 * The Class WatchTimeoutException.
 */
public class WatchTimeoutException extends RuntimeException
{
    /** The m_sec timeout. */
    protected int m_secTimeout;
    
    /**
     * Instantiates a new watch timeout exception.
     * 
     * @param secTimeout
     *        the sec timeout
     */
    public WatchTimeoutException(int secTimeout)
    {
        // No message is set, so getMessage returns null; the timeout is only available through
        // getSecTimeout.
        super();
        m_secTimeout = secTimeout;
    }
    
    /**
     * Gets the sec timeout.
     * 
     * @return the sec timeout
     */
    public int getSecTimeout()
    {
        return m_secTimeout;
    }
}
