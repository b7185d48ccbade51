package com.mc.test.common.exception;

/**
 *  The Class UserInterrupt.
 */
public class UserInterrupt extends RuntimeException
{
    /**
     * Instantiates a new user interrupt.
     */
    public UserInterrupt()
    {
        // Default message for a manual stop; the other constructor takes a different reason.
        super("The script was manually stopped.");
    }
    
    /**
     * Instantiates a new user interrupt.
     * 
     * @param message
     *        the message
     */
    public UserInterrupt(String message)
    {
        super(message);
    }
}
