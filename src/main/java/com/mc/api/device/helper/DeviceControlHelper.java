package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.api.device.Device;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.util.ReturnCodeWrapper;

/**
 * This is a simple helper class that allows a device method to check if an
 * asynchronous call has asked for the current execution to pause.
 *
 */
public class DeviceControlHelper
    extends HelperBase
    implements DeviceControlCallback
{
    /**
     * May be null. In that case every method returns at once, without pausing or waiting.
     */
    private final IScriptContext context;
    
    /**
     * Constructs a control helper to do nothing.  No pause, no wait.
     * 
     * This is useful for device methods called from non-scripting situations.
     */
    public DeviceControlHelper()
    {
        this( null );
    }
    
    /**
     * Constructs a control helper that defers to the given script context.
     * @param context
     */
    public DeviceControlHelper(final IScriptContext context)
    {
        this.context = context;
    }

    /**
     * @see HelperBase#resetToDefault()
     */
    @Override
    public void resetToDefault()
    {}

    /**
     * @see DeviceControlCallback#waitForControl(boolean, boolean)
     */
    @Override
    final public void waitForControl( boolean doPause, final boolean throwUserExceptions ) 
        throws AsynchronousUserException, InterruptedException
    {
        if ( context != null )
        {
            // The script context decides on pausing and user exceptions. Its exceptions pass
            // straight through to the caller.
            context.waitForControl( doPause, throwUserExceptions );
        }
    }

    /**
     * Both step callbacks are final no-ops. The context argument shadows the field and neither is
     * used.
     */
    @Override
    final public void stepStarted( final IScriptContext context, 
                             final DeviceControlCallback.StepDescriptor step )
    {
        // Do nothing now
    }

    @Override
    final public void stepFinished( final IScriptContext context,
                              final DeviceControlCallback.StepDescriptor step, ReturnCodeWrapper.ReturnCode retCode )
    {
        // Do nothing now
    }

	@Override
	public boolean waitForDevice(Device d) {
		// With no context there is nothing to wait on, so false is returned.
		if ( context != null )
        {
			return context.waitForDevice(d);
        }
		return false;
		
	}
}
