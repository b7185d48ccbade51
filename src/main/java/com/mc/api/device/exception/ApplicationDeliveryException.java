/*
 * Checked exception carrying a bridge error message and optional free-text details; the
 * single-argument constructor leaves the details null.
 */
package com.mc.api.device.exception;

import com.mc.common.device_bridge.BridgeErrorMessage;

public class ApplicationDeliveryException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Neither constructor passes a message to Exception, so getMessage returns null and the
	 * information lives only in these fields.
	 */
	private final BridgeErrorMessage m_errorMessage;
	private final String m_details;
	
	public ApplicationDeliveryException(BridgeErrorMessage errorMessage, String errorDetails)
	{
		m_errorMessage = errorMessage;
		m_details = errorDetails;
	}

	public ApplicationDeliveryException(BridgeErrorMessage errorMessage)
	{
		this(errorMessage, null);
	}

	public BridgeErrorMessage getErrorMessage()
    {
	    return m_errorMessage;
    }

	public String getDetails()
    {
	    return m_details;
    }

}
