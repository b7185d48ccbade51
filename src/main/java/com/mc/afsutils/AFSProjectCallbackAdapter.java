package com.mc.afsutils;

import com.mc.afsclient.AFSProject;
import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSProjectLoadEvent;
import com.mc.common.util.concurrency.ProgressListener;

/**
 * AFS project event handler implementation which implements the IAFSProjectLoadEvent interface
 */
public class AFSProjectCallbackAdapter implements IAFSProjectLoadEvent
{
	/**
	 * Maps load progress of 0–100 percent onto the listener's range from start to stop.
	 */
	final ProgressListener progressListener;
	final int              start;
	final int              stop;
	final double           k;
	
	boolean success = false;
	
	/**
	 * Determine if the load was successful
	 * @return
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * Constructor
	 * @param progressListener  Listener object to receive progress update notifications
	 * @param start             Starting point on progress bar to display
	 * @param stop              Ending point on progress bar to display
	 */
	public AFSProjectCallbackAdapter( ProgressListener progressListener, int start, int stop )
	{
		// save off the listener
		this.progressListener = progressListener;
		
		// handle the adjustment factor
		this.start            = start;
		this.stop             = stop;
		// Scale per percent. For example, start 20 and stop 60 give k = 0.4, so 50% reports 20 +
		// 50 × 0.4 = 40.
		k = ( stop - start ) / 100.0;
	}
	
	@Override
	public void afsEventProjectLoadStarted(AFSProject rootProject, AFSNotificationTypes.NotificationReason loadReason) 
	{
		if( progressListener != null )
		{
			progressListener.notifyProgress(start);
		}
	}

	@Override
	public void afsEventProjectLoadStatus(AFSProject rootProject, int totalFiles, int percentComplete, AFSNotificationTypes.NotificationReason loadReason)
	{
		if( progressListener != null )
		{
			// The cast truncates toward zero. With k = 0.4, 49% gives 39.6, which is reported as
			// 39.
			progressListener.notifyProgress( (int) (percentComplete * k + start));
		}
	}

	@Override
	public void afsEventProjectLoadCompleted(AFSProject rootProject, AFSNotificationTypes.NotificationReason loadReason) 
	{
		if( progressListener != null )
		{
			progressListener.notifyProgress( stop );
		}
		
		// Set only on completion, and even without a listener. Error callbacks leave it unchanged.
		success = true;
	}

	@Override
	public void afsEventProjectLoadError(AFSProject rootProject, LoadError loadError, String errorDetail, AFSNotificationTypes.NotificationReason loadReason) 
	{
		if( progressListener != null )
		{
			progressListener.notifyError(errorDetail);
		}
	}

	@Override
	public boolean afsEventProjectOutOfSync(AFSProject rootProject) 
	{
		//
		// Ignore project out of sync flags.
		//
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mc.afsclient.callback.IAFSProjectLoadEvent#afsEventAsyncProjectError(com.mc.afsclient.AFSProject, java.lang.Exception)
	 */
	@Override
	public void afsEventAsyncProjectError(AFSProject rootProject, Exception backgroundException) 
	{
		if( progressListener != null )
		{
			// getMessage() may be null for exceptions created without a message.
			progressListener.notifyError(backgroundException.getMessage());
		}
	}

}
