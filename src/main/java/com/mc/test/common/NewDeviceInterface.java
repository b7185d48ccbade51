/*
 * Drives one remote test device over the network for a script: acquiring and releasing it, sending
 * keys and touches, reading text, playing audio, starting traces and running screen, text and
 * audio watches. lock() must succeed before most calls, because it sets m_deviceIF and registers
 * this object as a message listener; unlock() removes the listener again. Watches are built into a
 * pending WatchUpload batch, sent by uploadWatch or uploadWatches, and then tracked in m_watchList
 * as enabled or disabled. waitForResult sends a WatchSearch from a background thread, polls for
 * stop requests, and turns the reply into one WatchMatch for each requested ID.
 */
package com.mc.test.common;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.DeviceStatus;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.script.MAMErrorList;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.StopInformer;
import com.mc.common.Config;
import com.mc.common.LicenseCheckException;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.ensemble.KeyGeneric;
import com.mc.common.util.ArrayUtil;
import com.mc.common.util.BrowserControl;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.MyAppsURLHelper;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetStatusEvent;
import com.mc.netobjects.ExtractText;
import com.mc.netobjects.ExtractTextResponse;
import com.mc.netobjects.LockDeviceResponse;
import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.ProcessList;
import com.mc.netobjects.ResetDeviceRequest;
import com.mc.netobjects.SearchMatch;
import com.mc.netobjects.SearchUpload;
import com.mc.netobjects.SendSMS;
import com.mc.netobjects.SimCardResponse;
import com.mc.netobjects.StartTrace;
import com.mc.netobjects.StopTrace;
import com.mc.netobjects.TraceResponse;
import com.mc.netobjects.UploadAudio;
import com.mc.netobjects.UploadImage;
import com.mc.netobjects.UploadText;
import com.mc.netobjects.UploadWeb;
import com.mc.netobjects.WatchClear;
import com.mc.netobjects.WatchDisableAll;
import com.mc.netobjects.WatchEnable;
import com.mc.netobjects.WatchID;
import com.mc.netobjects.WatchSearch;
import com.mc.netobjects.WatchSearchCancel;
import com.mc.netobjects.WatchSearchResponse;
import com.mc.netobjects.WatchUpload;
import com.mc.netobjects.WatchUploadResponse;
import com.mc.obmodel.Customer;
import com.mc.obmodel.CustomerSim;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.test.common.exception.UserInterrupt;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NewDeviceInterface extends DeviceInterface 
{


    /**
     * Used as the window of every WatchSearch that waitForResult builds.
     */
    private static final long  DEFAULT_WAIT_EVENT_WINDOW       = 250;

    /**
     * Created on the first sendKeys call that does not wait for completion, then reused. Its
     * single thread runs those key sends one at a time, in the order they were submitted.
     */
    private ExecutorService    sendKeysExecutor;

    /**
     * Sorts search matches by ascending getOrder(), which waitForResult sets to each watch ID's
     * index in the request. Null entries sort after all non-null ones.
     */
    private static final Comparator<SearchMatch> s_matchComparator = new Comparator<SearchMatch>() {
        @Override
        public int compare(SearchMatch o1, SearchMatch o2) {
            if (o1 == null)
                if (o2 == null)
                    return 0;
                else
                    return 1;
            if (o2 == null)
                return -1;
            return new Integer(o1.getOrder()).compareTo(o2.getOrder());
        }
    };

    /**
     * Holds every watch ID known to have been uploaded, with its enabled flag. A key's presence is
     * what isWatchUploaded, enableWatch and disableWatch test for, and removeUploadedWatchData
     * uses it to drop entries from the pending batch.
     */
    private Map<Integer, Boolean> m_watchList                  = new HashMap<Integer, Boolean>();
    /**
     * Pending batch of watches not yet sent; created lazily by buildWatchUpload and set back to
     * null by uploadWatches.
     */
    private WatchUpload           m_watchUpload                = null;
    /**
     * Config keys for the trace request timeouts; both default to 5000 when unset.
     */
    private static final String KEY_START_TRACE_TIMEOUT = "Trace.startTraceTimeout";
    private static final String KEY_STOP_TRACE_TIMEOUT = "Trace.stopTraceTimeout";

    public NewDeviceInterface(AbstractTestManager testManager, EnsembleManager ensembleManager, Device device, int originalPosition) 
    {
        super(testManager, ensembleManager, device, originalPosition);
    }
    
    /**
     * Connects the customer sim card with the given id, or releases the sim card.
     * 
     * @param connectHardware whether the sim card should be connected
     * @param simcardId the id of the sim card to connect
     */
    @Override
    public void connectSimcard(boolean connectHardware, int simcardId)
	{
    	// Releases the sim card when no customer data is available or when connectHardware is
    	// false. Otherwise it locks the switch position of the first customer sim whose id matches
    	// and that has a SimCard. If no sim matches, nothing is sent.
    	DeviceIF deviceIF = getDeviceIF();
    	DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
    	Customer customer = null;
    	if (dataAccess != null)
    		customer = dataAccess.getCustomer();
    	if (customer == null || ! connectHardware)
    	{
    		deviceIF.unlockSimcard();
    		return;
    	}
    	
    	for (CustomerSim csim:customer.getCustomerSims())
    	{
    		if (csim != null)
    		{
    			if (csim.getSimCardID() == simcardId && csim.getSimCard() != null)
    			{
    				deviceIF.lockSimcard( csim.getSimCard().getSimSwitchPosition());
    				return;
    			}
    		}
    	}
	}
    
    
    @Override
    public DeviceStatus lock(com.mc.api.device.helper.LockHelper helper)
    {
        DeviceStatus.DeviceErrorCode errorCode = null;
        // Tries up to 60 times to obtain the device interface from the ensemble manager, with no
        // pause between attempts, and stops as soon as one is returned.
        for (int cnt = 60; cnt > 0 && m_deviceIF == null; cnt--)
        {
            m_deviceIF = m_ensembleManager.getDeviceInterface(m_device);
        }
        if (m_deviceIF == null)
        {
            errorCode = DeviceStatus.DeviceErrorCode.DEVICE_CONNECT_FAILURE;
            DeviceStatus status = new DeviceStatus(m_deviceIF);
            if (errorCode != null)
            {
                status.setErrorCode(errorCode);
            }

            return status;
        }

        // if this is a trial scripts call custom trial check
        if( m_userUsageId > 0 )
        {
            DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
            TimeManager timeManager = new TimeManager( dataAccess );

            int trialId = timeManager.getCustomerTrialID( m_userUsageId );
            String packageName = timeManager.getPackageName( m_userUsageId );

            if( trialId > 0 )
            {
                if( timeManager.isCustomerTrialExpired( m_userUsageId ) || ( timeManager.getRemainingTrialMinutes( m_userUsageId ) <= 0 ) )
                {
                	final boolean secure = "https://".equals(CommonUtils.getDAHttpProtocolSpecifier());
                    throw new LicenseCheckException( "Attention! Your trial has expired, and devices can no longer be acquired. To continue "
                                                     + "using DeviceAnywhere Test Center, you can subscribe through your <a href=\"" 
                                                     + BrowserControl.buildCustomURL(dataAccess, "daHomeAction;fwdTp|view;fwdNbr|1", secure) 
                                                     + "\">MyDeviceAnywhere</a> account" 
                                                     + " pages by clicking on the My Account tab and choosing \"Add/Edit"
                                                     + " Subscriptions\" (note: this sign-up method requires account administrator"
                                                     + " rights), or by contacting us at" 
                                                     + " <a href=\"mailto:sales@vendor.example?subject=New Subscription\">" 
                                                     + " sales@vendor.example</a>." );
                }                                          
            }
            else
            {
                boolean canLockDevice = timeManager.canLockDevice( m_userUsageId, m_deviceIF.getDeviceID() );
                if( !canLockDevice )
                {
                    throw new LicenseCheckException( "Device cannot be acquired. You have exceeded your allotted time in package '"
                                                     + packageName + "'. Please contact the administrator for additional time." );
                }
            }
        }

        com.mc.api.device.helper.LockHelper.LockType lockType = helper.getLockType();
        int simCardPosition = helper.getSimCardPosition();

        
        // Sync at the device interface level, and retry the lock if necessary.
        synchronized (m_deviceIF.getSyncObject())
        {
		    // Retries until the lock holds or helper.getWaitTime() has elapsed, sleeping one
		    // second between attempts. With a wait time of 0, the first failure already ends the
		    // loop, because the elapsed time is at least 0.
		    long startTime = System.currentTimeMillis();
		    long waitTime = helper.getWaitTime();
		    boolean lockSuccessful = false;
		    boolean waitDone = false;
		    while (!lockSuccessful && !waitDone)
		    {
		    	errorCode = null;
		    	
		        // Each attempt gets the remaining wait time, but never less than 10000 ms. For
		        // example, with waitTime 30000 and 25000 ms already elapsed, max(5000, 10000)
		        // gives 10000.
		        long timeout = Math.max(waitTime - (System.currentTimeMillis() - startTime), 10000);
		    	
		    	LockDeviceResponse lockResponse = m_deviceIF.lockDevice(lockType == com.mc.api.device.helper.LockHelper.LockType.PRIMARY, lockType == com.mc.api.device.helper.LockHelper.LockType.MONITOR, lockType == com.mc.api.device.helper.LockHelper.LockType.TEST, lockType == com.mc.api.device.helper.LockHelper.LockType.SUBTEST, m_userUsageId,
		    			m_customerUsageId, m_customerPackageInstanceId, null, m_userCustomerBillingCodeId, false, null, 0, timeout);
		    	if( lockResponse == null )
		    	{
		    		// if lockResponse is null but already locked it is as if it were successful
		    		if( ( ( m_deviceIF.getIsLockedPrimary() && lockType == com.mc.api.device.helper.LockHelper.LockType.PRIMARY ) ||
		    		      ( m_deviceIF.getIsLockedMonitor() && lockType == com.mc.api.device.helper.LockHelper.LockType.MONITOR ) ||
		    		      ( m_deviceIF.getIsLockedTest() && lockType == com.mc.api.device.helper.LockHelper.LockType.TEST ) ||
		    		      ( m_deviceIF.getIsLockedSubtest() && lockType == com.mc.api.device.helper.LockHelper.LockType.SUBTEST ) ) )
		    		{
		    			lockSuccessful = true;
		    		}
		    		else
		    		{
		    			errorCode = DeviceStatus.DeviceErrorCode.TIMED_OUT_WAITING;
		    		}
		    	}
		    	else if (lockResponse.getSuccess())
		    	{
                    // the lock only counts as successful if the requested lock is now held
                    if( ( ( m_deviceIF.getIsLockedPrimary() && lockType == com.mc.api.device.helper.LockHelper.LockType.PRIMARY ) ||
                          ( m_deviceIF.getIsLockedMonitor() && lockType == com.mc.api.device.helper.LockHelper.LockType.MONITOR ) ||
                          ( m_deviceIF.getIsLockedTest() && lockType == com.mc.api.device.helper.LockHelper.LockType.TEST ) ||
                          ( m_deviceIF.getIsLockedSubtest() && lockType == com.mc.api.device.helper.LockHelper.LockType.SUBTEST ) ) )
                    {
                        lockSuccessful = true;
                    } 
		    	}
		    	else if (!lockResponse.getLicenseStatus())
		        {
		            // A failed response is classified in order: license failure first, then
		            // whether the device reported itself online, which means another user holds
		            // it, or offline, which means a connection failure.
		            errorCode = DeviceStatus.DeviceErrorCode.LICENSE_CHECK_FAILURE;
		        }
		        else
		        {
		            if (lockResponse.getDeviceUpdate().getIsOnline())
		            {
		                errorCode = DeviceStatus.DeviceErrorCode.LOCKED_BY_ANOTHER_USER;
		            }
		            else
		            {
		                errorCode = DeviceStatus.DeviceErrorCode.DEVICE_CONNECT_FAILURE;
		            }
		        }
		    	
		    	// throw a user interrupt if the shutdown flag is set before the sim card gets connected
		    	checkShutdown();
		    	
		    	// If the lock was successful then lock the simcard specified
		         if (lockSuccessful && (simCardPosition >= 1 && simCardPosition <= 16))
		         {
		        	SimCardResponse resp = m_deviceIF.lockSimcardSync(simCardPosition);
		            if (resp == null || ! resp.getIsConnected())
		            {
		                // if we couldn't connect the sim card, we need to try again to lock the device
		                UnlockHelper unlock = new UnlockHelper();
		                unlock.addLockType(helper.getLockType());
		                unlock(unlock);
		                lockSuccessful = false;
		                errorCode = DeviceStatus.DeviceErrorCode.SIMCARD_LOCK_FAILURE;
		            }
		            else
		            {
	        			// lockResponse is null when the lock was counted as held from the existing
	        			// lock flags. In that case no restart check is made.
	        			if (lockResponse != null )
	        			{	
			            	// This is the package's own LockHelper, not the API helper passed in.
			            	// It is built from the device's jumper position and decides whether
			            	// the sim change needs a device restart. The reset request is sent
			            	// without waiting for a reply.
			            	LockHelper lockHelper = LockHelperAPI.createLockHelper(m_deviceIF.getDevice().getJumperPosition());
			            	lockHelper.setSimCardPosition(simCardPosition);
			            	if (lockHelper.isRestartNeeded(this))
			            	{
	                            Log.debug2("Restarting device ", Integer.toString(getDeviceIF().getDeviceID()));
	                            ResetDeviceRequest resetDevice = new ResetDeviceRequest();
	                            resetDevice.setResponseNeeded(false);
	                            resetDevice.send(getDeviceIF());
			            	}
			            	else
	                            Log.debug2("Restarting not needed ", Integer.toString(getDeviceIF().getDeviceID()));
	        			}
	        			else Log.debug2("Restarting not needed ", Integer.toString(getDeviceIF().getDeviceID()));
		            }
		        }
		    	
		    	if (lockSuccessful)
		    	{
		    	    // Only a held lock registers this object for incoming messages, so
		    	    // netMessageCompleteEvent starts receiving watch matches from here on.
		    	    m_deviceIF.addMessageListener(this);
		    	}
		    	else
		    	{
		    		// If we get to here that is an error, so assign a general error if we don't already have one.
		    		if (errorCode == null)
		    			errorCode = DeviceStatus.DeviceErrorCode.TIMED_OUT_WAITING;
		        	
		        	// Check for timeout waiting
		        	long endTime = System.currentTimeMillis();
		        	// Once the total elapsed time reaches waitTime, the loop ends with the last
		        	// error code, or TIMED_OUT_WAITING if none was set.
		        	waitDone |= (endTime - startTime) >= waitTime;
		        	
		        	// sleep for one second and try again
		        	if (!waitDone)
		        	    sleep(1000);
		    	}
		    }
        }
        // Reached after success or after giving up. A non-null errorCode marks the status as
        // failed.
        DeviceStatus status = new DeviceStatus(m_deviceIF);
        if (errorCode != null)
        {
            status.setErrorCode(errorCode);
        }

        return status;
    }

    @Override
    public void unlock(UnlockHelper helper)
    {
        // Works under the same sync object as lock(), so a lock retry and an unlock on this device
        // never overlap.
        DeviceIF deviceIF = getDeviceIF();
        
        synchronized (deviceIF.getSyncObject())
        {
	        // collect the requested lock types that are currently held
	        List<com.mc.api.device.helper.LockHelper.LockType> lockTypes = new ArrayList<com.mc.api.device.helper.LockHelper.LockType>();
	        // Only lock types that are both requested and currently held are released. A request
	        // for a type that is not held has no effect on that type.
	        if (deviceIF.getIsLockedPrimary() && helper.getLockTypes().contains(com.mc.api.device.helper.LockHelper.LockType.PRIMARY))
	        {
	            lockTypes.add(com.mc.api.device.helper.LockHelper.LockType.PRIMARY);
	        }
	        if (deviceIF.getIsLockedMonitor() && helper.getLockTypes().contains(com.mc.api.device.helper.LockHelper.LockType.MONITOR))
	        {
	        	lockTypes.add(com.mc.api.device.helper.LockHelper.LockType.MONITOR);
	        }
	        if (deviceIF.getIsLockedTest() && helper.getLockTypes().contains(com.mc.api.device.helper.LockHelper.LockType.TEST))
	        {
	        	lockTypes.add(com.mc.api.device.helper.LockHelper.LockType.TEST);
	        }
	        if (deviceIF.getIsLockedSubtest() && helper.getLockTypes().contains(com.mc.api.device.helper.LockHelper.LockType.SUBTEST))
	        {
	        	lockTypes.add(com.mc.api.device.helper.LockHelper.LockType.SUBTEST);
	        }
	        
	        // unlock the simcard if requested and primary lock is included or already released
			if (helper.getUnlockSimcard() && 
					(lockTypes.contains(com.mc.api.device.helper.LockHelper.LockType.PRIMARY) ||
					    !deviceIF.getIsLockedPrimary()))
			{
            	deviceIF.unlockSimcard();
			}
			 
		    // The listener is removed before the unlock request, so watch-match messages are no
		    // longer recorded for this object.
		    deviceIF.removeMessageListener(this);
		    deviceIF.unlockDevice(lockTypes.contains(com.mc.api.device.helper.LockHelper.LockType.PRIMARY),
		    					  lockTypes.contains(com.mc.api.device.helper.LockHelper.LockType.TEST),
		    					  lockTypes.contains(com.mc.api.device.helper.LockHelper.LockType.MONITOR),
		    					  lockTypes.contains(com.mc.api.device.helper.LockHelper.LockType.SUBTEST), true);
    	    Log.info("DeviceInterface-->unlockDevice(), lock on Device: [" + deviceIF.getDevice().getName() + "] has been released.");
        }
    }

    @Override
    public void unlock()
    {
        // Uses a default UnlockHelper; which lock types and sim behaviour that implies is decided
        // by UnlockHelper itself.
        unlock(new UnlockHelper());
    }

    @Override
    public void disconnect()
    {
    	// Polls for pending outbound messages at most three times, one second apart, so any queued
    	// writes get a chance to go out first. The post-increment makes the body run for waitTime
    	// 0, 1 and 2. An interrupt stops the wait early and restores the thread's interrupt flag.
    	int waitTime = 0;
    	while (m_deviceIF.getNetWrite() != null && m_deviceIF.getNetWrite().pendingMessage() && waitTime++ < 3)
    	{
        	try
        	{
        		Thread.sleep(1000L);
        	}
        	catch (InterruptedException ex)
        	{
        		Log.error(ex);
        		Thread.currentThread().interrupt();
        		break;
        	}
    	}
        m_deviceIF.disconnectFromDevice();
        // Cleared so that getDeviceStatus fetches a fresh interface from the ensemble manager next
        // time.
        m_deviceIF = null;
    }

    @Override
    public DeviceStatus getDeviceStatus()
    {
        if (m_deviceIF == null)
        {
            m_deviceIF = m_ensembleManager.getDeviceInterface(m_device);
        }
        // A missing status reply is only logged; the returned DeviceStatus is still built from
        // whatever the interface currently holds.
        if (m_deviceIF != null && ! m_deviceIF.waitForDeviceStatus(20))
        {
        	Log.error("Device status not received for " + m_deviceIF.getDisplayName());
        }
        return new DeviceStatus(m_deviceIF);
    }

    @Override
    public void sendKeys(final String keys, final KeyMode mode, final com.mc.api.device.helper.KeysHelper helper)
    {
        // Values are read here on the calling thread, so the runnable uses them even if it runs
        // later on the executor.
        final int holdTime = helper.getHoldTime();
        final int delayTime = helper.getDelayTime();
        final KeyGeneric keyGeneric = m_deviceIF.getKeyManager();
        Runnable sendKeysRunnable = new Runnable() {
            @Override
            public void run() {
                // When the caller does not wait, the send is deferred by one second on the
                // executor thread. An interrupt during that pause keeps the flag set and still
                // sends the keys.
                if (!helper.getWaitForCompletion())
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
                int totalTime = keyGeneric.sendString(keys, mode.toString(), holdTime, delayTime, helper.isSendOnlyTouchDowns());
                if (helper.isSendOnlyTouchDowns())
                {
                    // With touch-downs only, half of the reported time is counted. For example, a
                    // reported 800 ms becomes 400 ms.
                    totalTime = totalTime / 2;
                }
                serverWaitTime(totalTime);
                if (helper.getWaitForCompletion())
                {
                    waitTimeMillis(totalTime);
                }
            }
        };
        if (!helper.getWaitForCompletion())
        {
            if (sendKeysExecutor == null)
            {
                sendKeysExecutor = Executors.newSingleThreadExecutor();
            }
            sendKeysExecutor.execute(sendKeysRunnable);
        }
        else
        {
            sendKeysRunnable.run();
        }
    }

    @Override
    public void sendTouchClick(Point position, KeyMode mode, com.mc.api.device.helper.KeysHelper helper)
    {
        int holdTime = helper.getHoldTime();
        int delayTime = helper.getDelayTime();
        KeyGeneric keyGeneric = m_deviceIF.getKeyManager();
        int x = (int)position.getX();
        int y = (int)position.getY();
        // On touch-click device types the time is simply hold plus delay, for example 100 + 200 =
        // 300 ms. Other devices send a "[Touch(x,y)]" key string, and the time comes from
        // sendString.
        int totalTime = holdTime + delayTime;
        if (m_device.getDeviceType().getIsTouchClick())
        {
            keyGeneric.sendRTouchDown(x, y, false, holdTime, delayTime);
            keyGeneric.sendRTouchUp(x, y);
        }
        else
        {
            String touchPress = "[Touch(" + x + "," + y + ")]";
            totalTime = keyGeneric.sendString(touchPress, mode.toString(), holdTime, delayTime);
        }
        serverWaitTime(totalTime);
        waitTimeMillis(totalTime);
    }

    @Override
    public String extractText(com.mc.api.device.helper.TextHelper helper)
    {
        ExtractText extractText = new ExtractText();
        helper.populateTextExtract(extractText);
        // Blocks until a reply arrives. A missing response or missing extracted text yields an
        // empty string, not null.
        ExtractTextResponse response = ExtractTextResponse.factory(extractText.sendSync(m_deviceIF));
        if (response != null && response.getExtractedText() != null)
        {
            return response.getExtractedText().getTextExtracted();
        }
        return "";
    }

    @Override
    public void addTextWatch(int watchID, int foreground, int background, int threshold,
                             String textToWatch, boolean isSecondaryDisplay)
    {
        // Defaults the watch language to "English".
        addTextWatch(watchID, foreground, background, threshold, textToWatch, isSecondaryDisplay, "English");
    }

    @Override
    public void addTextWatch(int watchID, int foreground, int background, int threshold,
                             String textToWatch, boolean isSecondaryDisplay, String language)
    {
        // Watches are only added to the pending batch here. Nothing reaches the device until
        // uploadWatch or uploadWatches is called.
        buildWatchUpload();
        UploadText uploadText = m_watchUpload.growUploadText();
        uploadText.setUploadID(watchID);
        uploadText.setForegroundColor(foreground);
        uploadText.setBackgroundColor(background);
        uploadText.setForeOrBack(threshold);
        uploadText.setTextToWatch(textToWatch);
        uploadText.setIsSecondaryDisplay(isSecondaryDisplay);
        uploadText.setTextToWatchLanguage(language);
        Log.debug3("", "Added uploadText: watchID=" + watchID + " | foreground=" + foreground
                + " | background=" + background + " | threshold=[" + uploadText.getForeOrBack()
                + "] | text=" + uploadText.getTextToWatch() + " | secondaryDisplay="
                + isSecondaryDisplay + " " + language);
    }

    @Override
    public void addTextWatch(int watchID, String text, com.mc.api.device.helper.TextHelper helper)
    {
        // A null language from the helper falls back to "English". The helper fills colours and
        // display settings first, and the text, language and fail threshold are then set on top of
        // them.
        String language = helper.getTextToWatchLanguage();
        if (language == null)
        {
            language = "English";
        }
        buildWatchUpload();
        UploadText uploadText = m_watchUpload.growUploadText();
        uploadText.setUploadID(watchID);
        helper.populateTextUpload(uploadText);
        uploadText.setTextToWatch(text);
        uploadText.setTextToWatchLanguage(language);
        uploadText.setFailThreshold(helper.getFailThreshold());
        Log.debug3("", "Added uploadText: watchID=" + watchID + " | foreground="
                + uploadText.getForegroundColor() + " | background=" + uploadText.getBackgroundColor()
                + " | threshold=[" + uploadText.getForeOrBack() + "] | text=" + uploadText.getTextToWatch()
                + " | secondaryDisplay=" + uploadText.getIsSecondaryDisplay() + " " + language);
    }

    @Override
    public void addImageWatch(int watchID, com.mc.api.device.helper.ImageHelper helper)
    {
        buildWatchUpload();
        UploadImage uploadImage = m_watchUpload.growUploadImage();
        uploadImage.setUploadID(watchID);
        helper.populateImageUpload(uploadImage);
    }

    @Override
    public void addAudioWatch(int watchID, AudioHelper helper)
    {
        // Like the image watch, the audio watch only joins the pending batch under the given ID.
        buildWatchUpload();
        UploadAudio uploadAudio = m_watchUpload.growUploadAudio();
        uploadAudio.setUploadID(watchID);
        helper.populateAudioUpload(uploadAudio);
    }

    @Override
    public void playAudio(final AudioHelper helper)
    {
        final PlayAudioRequest playAudio = new PlayAudioRequest();
        helper.populatePlayAudio(playAudio);
        // For audio type 1 with run-next-immediately set, the request is sent from a new thread
        // after a fixed pause, and playAudio returns at once without processWait.
        // (int)Math.ceil(0.9) is 1, so the pause is 1 * 2000 = 2000 ms.
        if (playAudio.getAudioType() == 1 && helper.getRunNextComImmediate())
        {
            Runnable waitThread = new Runnable() {
                @Override
                public void run() {
                    int timeToSleep = (int)Math.ceil(0.9) * 2000;
                    try
                    {
                        Thread.sleep(timeToSleep);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                    playAudio.send(m_deviceIF);
                }
            };
            new Thread(waitThread).start();   
        }
        else
        {
            playAudio.send(m_deviceIF);
            helper.processWait();
        }
    }

    @Override
    public boolean uploadWatch(int watchID)
    {
        // Builds a one-off batch holding at most one image, audio, text and web entry with this
        // ID: the first match in each array. The pending batch itself is not sent.
        WatchUpload watchUpload = new WatchUpload();
        boolean uploaded = false;
        if (m_watchUpload != null)
        {
            UploadImage[] imageUploads = m_watchUpload.getUploadImage();
            UploadText[] textUploads = m_watchUpload.getUploadText();
            UploadAudio[] audioUploads = m_watchUpload.getUploadAudio();
            UploadWeb[] webUploads = m_watchUpload.getUploadWeb();
            for (int i = 0; i < imageUploads.length; i++)
            {
                if (imageUploads[i].getUploadID() == watchID)
                {
                    watchUpload.setUploadImage(new UploadImage[] { imageUploads[i] });
                    break;
                }
            }
            for (int i = 0; i < audioUploads.length; i++)
            {
                if (audioUploads[i].getUploadID() == watchID)
                {
                    watchUpload.setUploadAudio(new UploadAudio[] { audioUploads[i] });
                    break;
                }
            }
            for (int i = 0; i < textUploads.length; i++)
            {
                if (textUploads[i].getUploadID() == watchID)
                {
                    watchUpload.setUploadText(new UploadText[] { textUploads[i] });
                    break;
                }
            }
            for (int i = 0; i < webUploads.length; i++)
            {
                if (webUploads[i].getUploadID() == watchID)
                {
                    watchUpload.setUploadWeb(new UploadWeb[] { webUploads[i] });
                    break;
                }
            }
            // Success means the ID appears in the list that sendWatchData returns. If no batch is
            // pending, the method logs an error and returns false.
            uploaded = sendWatchData(watchUpload).contains(watchID);
        }
        if (!uploaded)
        {
            Log.error("can't upload watch: " + watchUpload);
        }
        return uploaded;
    }

    @Override
    public int[] uploadWatches()
    {
        List<Integer> successfulUploads = new LinkedList<Integer>();
        if (m_watchUpload != null)
        {
            // Sends the whole pending batch and then drops it, so later add*Watch calls start a
            // new one. The returned array follows the order of sendWatchData's list.
            successfulUploads.addAll(sendWatchData(m_watchUpload));
            m_watchUpload = null;
        }
        int[] uploads = new int[successfulUploads.size()];
        int i = 0;
        for (int upload : successfulUploads)
        {
            uploads[i++] = upload;
        }
        return uploads;
    }

    @Override
    public boolean enableWatch(int watchID)
    {
        // Only IDs already uploaded can be enabled. Unknown IDs return false and send nothing. A
        // server protocol above 0 gets a synchronous request; otherwise the request is sent
        // without waiting.
        if (m_watchList.containsKey(watchID))
        {
            m_watchList.put(watchID, true);
            WatchEnable enable = new WatchEnable();
            enable.setUploadID(watchID);
            enable.setIsEnabled(true);
            if (m_deviceIF.getServerProtocol() > 0)
            {
                enable.sendSync(m_deviceIF, 10);
            }
            else
            {
                enable.send(m_deviceIF);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean disableWatch(int watchID)
    {
        // Mirrors enableWatch for unknown IDs. Both protocol branches here wait for the request
        // synchronously.
        if (m_watchList.containsKey(watchID))
        {
            m_watchList.put(watchID, false);
            WatchEnable enable = new WatchEnable();
            enable.setIsEnabled(false);
            enable.setUploadID(watchID);
            if (m_deviceIF.getServerProtocol() > 0)
            {
                enable.sendSync(m_deviceIF, 10);
            }
            else
            {
                enable.sendSync(m_deviceIF);
            }
            return true;
        }
        return false;
    }

    @Override
    public void disableWatches()
    {
        // Disables every watch on the device but keeps the IDs in m_watchList, so isWatchUploaded
        // stays true and enableWatch can turn them back on.
        WatchDisableAll disableAll = new WatchDisableAll();
        disableAll.send(m_deviceIF);
        for (int key : m_watchList.keySet())
        {
            m_watchList.put(key, false);
        }
    }

    @Override
    public void clearWatches()
    {
        WatchClear watchClear = new WatchClear();
        watchClear.send(m_deviceIF);
        // Forgets all IDs locally, so later enable or disable calls for them return false until
        // they are uploaded again.
        m_watchList.clear();
    }

    @Override
    public void clearWatches(int[] watchIDs)
    {
        WatchClear watchClear = new WatchClear();
        // With clear-all off, only the listed IDs are cleared. Each is also removed from
        // m_watchList before the request is sent.
        watchClear.setClearAll(false);
        for (int watchID : watchIDs)
        {
            WatchID id = watchClear.growWatchID();
            id.setWatchID(watchID);
            m_watchList.remove(watchID);
        }
        watchClear.send(m_deviceIF);
    }

    @Override
    public WatchMatch waitForWatch(long timeout, int watchID)
    {
        WatchMatch[] matches = waitForWatches(timeout, new int[] { watchID });
        // If nothing comes back for the ID, a placeholder that is enabled but not matched is
        // returned instead of null.
        if (matches == null || matches.length == 0 || matches[0] == null)
        {
            WaitMatch match = new WaitMatch(watchID);
            match.setEnabled(true);
            match.setMatched(false);
            
            return new WatchMatch(match);
        }
        return matches[0];
    }

    @Override
    public WatchMatch[] waitForWatches(long timeout, int[] watchIDs)
    {
        WatchResult result =  waitForResult(timeout, watchIDs, null);
 
        return result.getMatches();
    }
    
    @Override
    public WatchResult waitForResult(long timeout, int[] watchIDs, StopInformer si)
    {
        // Builds one search entry per requested ID, with order set to its index. The reply's
        // matches are later sorted back into this order.
        WatchSearch watchSearch = new WatchSearch();
        watchSearch.setTimeout(timeout);
        watchSearch.setWindow(DEFAULT_WAIT_EVENT_WINDOW);
        SearchUpload[] uploads = new SearchUpload[watchIDs.length];
        boolean[] previousState = new boolean[watchIDs.length];
        for (int i = 0; i < watchIDs.length; i++)
        {
            int watchID = watchIDs[i];
            uploads[i] = new SearchUpload();
            uploads[i].setOrder(i);
            uploads[i].setUploadID(watchID);
            // Every known watch in the request is enabled for the length of the search so its
            // matches are recorded. Its previous flag is saved so it can be restored afterwards.
            if (m_watchList.containsKey(watchID))
            {
                previousState[i] = m_watchList.get(watchID);
                m_watchList.put(watchID, true);
            }
        }
        watchSearch.setSearchUpload(uploads);
        // Gives the network wait 60 seconds more than the search timeout, for example 5000 ms
        // giving 5 + 60 = 65 seconds. It is capped at Integer.MAX_VALUE because it is later cast
        // to int.
        long seconds = (timeout / 1000L) + 60L;
        if (seconds > Integer.MAX_VALUE)
        {
            seconds = Integer.MAX_VALUE;
        }

        NetMessage response = sendWatchMessageToEnsembleWaitForResult(m_deviceIF, watchSearch, seconds, si);
                
        WatchSearchResponse waitSearch = WatchSearchResponse.factory(response);
        // Restores the saved flags. IDs that were not in m_watchList get false from the default
        // array, so they are added as disabled watches.
        for (int i = 0; i < watchIDs.length; i++)
        {
            int watchID = watchIDs[i];
            m_watchList.put(watchID, previousState[i]);
        }
        List<WatchMatch> matches = null;
        StringBuilder msg = new StringBuilder();
        if (waitSearch != null)
        {
            SearchMatch[] searchMatches = waitSearch.getSearchMatch();
            // The matches are sorted before wrapping, so the result lists them in request order,
            // with null entries last.
            Arrays.sort(searchMatches, s_matchComparator);
            matches = getMatches(WatchMatch.factory(searchMatches), waitSearch.getActualCaptureID());
            if (! waitSearch.getFoundMatch())
            {
                Log.info("Time out on wait event on Ensemble Server for device " + getName()
                        + " matches=" + matches);
            }
            if (! waitSearch.getSuccess())
            {
                msg.append("Error executing wait event on Ensemble Server for device ").append(getName())
                .append(" , timeout ").append(timeout).append(" is too short.");
                Log.error("Error executing wait event on Ensemble Server for device "
                        + getName() + " , timeout " + timeout + " is too short.");
            }
            // A shutdown request is checked only after the reply is processed and the watch flags
            // restored. It then takes precedence over returning the matches.
            if (m_shutdown)
                throw new UserInterrupt(m_shutdownReason);
            // Every requested ID ends up in the result, because fillMatches adds placeholders for
            // the missing ones.
            return fillMatches(matches, watchIDs, msg.toString());
        }
        else
            msg.append("Ensemble Server taking too long to respond for device ").append(getName());
        Log.error("No response from wait event on Ensemble Server for device "
                + getName() + ". Expected " + "WatchSearchResponse"
                + " but recieved " + (response != null ? response.getMessageType() : " null message (time out after " +
                            seconds + " seconds") + ".");
        
        // With no usable reply, the search still running on the server is cancelled by its
        // correlation ID before the script step fails.
        WatchSearchCancel cancel = new WatchSearchCancel();
        cancel.setRequestCorrelationID(watchSearch.getMessage().getCorrelationID());
        cancel.send(m_deviceIF);
        throw new ScriptReturn(null, ScriptReturn.ScriptReturnCode.FAIL, msg.toString(), MAMErrorList.NO_RESP_FROM_ENSEMBLE);
    }

    /**
     * Shared between the sending thread and the polling caller. response is written before
     * complete, and both are volatile, so once complete reads true the response is visible.
     */
    private static class SendWatchMessageResult {
        public volatile NetMessage response = null;
        public volatile boolean complete = false;
    }

    private static NetMessage sendWatchMessageToEnsembleWaitForResult( final DeviceIF deviceIF,
                final WatchSearch watchSearch, final long seconds, final StopInformer si)
    {
        final SendWatchMessageResult result = new SendWatchMessageResult();
        final AtomicInteger correlationID = new AtomicInteger(-1);
        final AtomicBoolean correlationIDWasSet = new AtomicBoolean(false);
        // The correlation callback records the request's ID, which a cancel message needs. Until
        // it arrives, a stop request cannot be forwarded.
        final INetStatusEvent callback = new INetStatusEvent() {
            public void netStatusStartEvent(String displayMsg) {}

            public void netStatusEvent(String displayMsg, int totalSize, int bytesLoaded) {}

            public void netStatusEndEvent(String displayMsg, NetMessage message) {}

            public boolean netStatusCancelCheck()
            {
                return true;
            }

            public void netStatusCorrelateEvent(int localCorrelationID)
            {
                correlationID.set(localCorrelationID);
                correlationIDWasSet.set(true);
            }        
        };
        new Thread() {
            @Override
            public void run()
            {
                // Runs on its own thread so the caller can keep checking the StopInformer while
                // the synchronous send blocks.
                result.response = watchSearch.sendSync(deviceIF, (int)seconds, "Artistic-Search-Until-Cancel", callback);
                result.complete = true;
            }
        }.start();
        boolean cancelled = false;
        // Polls every 50 ms until the sender finishes. A stop request sends a cancel once, after
        // the correlation ID is known, and the loop then keeps waiting for the sender's result.
        while (! result.complete)
        {
            if(! cancelled && si != null && si.isStopping() && correlationIDWasSet.get())
            {
                cancelled = true;
                handleScriptStopped(deviceIF, correlationID);
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    Log.error(e);
                    break;
                }
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // An interrupt of the polling thread also cancels the search, then stops waiting.
                // The returned response is null if the sender has not finished by then.
                cancelled = true;
                handleScriptStopped(deviceIF, correlationID);
                Log.error(e);
                break;
            }
        }
        return result.response;
    }

    private static void handleScriptStopped(final DeviceIF deviceIF, AtomicInteger correlationID)
    {
        // Sends the cancel without waiting for a reply. If no correlation ID was recorded, the
        // value sent is -1.
        WatchSearchCancel cancel = new WatchSearchCancel();
        cancel.setRequestCorrelationID(correlationID.get());
        cancel.send(deviceIF);
    }

    @Override
    public WatchMatch[] waitForWatches(long timeout)
    {
        // Collects only watches currently flagged as enabled. With none enabled, an empty ID array
        // is passed on.
        List<Integer> enabledWatches = new ArrayList<Integer>();
        for (int watchID : m_watchList.keySet())
        {
            if (m_watchList.get(watchID))
            {
                enabledWatches.add(watchID);
            }
        }
        int i = 0;
        int[] enabledWatchArray = new int[enabledWatches.size()];
        for (int enabledWatch : enabledWatches)
        {
            enabledWatchArray[i++] = enabledWatch;
        }
        return waitForWatches(timeout, enabledWatchArray);
    }

    @Override
    public boolean isWatchUploaded(int uploadID)
    {
        return m_watchList.containsKey(uploadID);
    }

    @Override
    public void sendOpenBrowserCommand(String url)
    {
        getCommandList().openUrlNoWait(url);
    }

    @Override
    public void sendSMS(int applicationID)
    {
        DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
        String sessionToken = dataAccess.getDataNetwork().getSessionID();
        // Sends a message containing a URL built from this device's ID, the application ID and the
        // current session token.
        sendSMS(MyAppsURLHelper.buildMyAppsURL(m_device.getID(), applicationID, sessionToken));
    }

    @Override
    public void sendSMS(String messageText)
    {
        SendSMS sendSMS = new SendSMS();
        sendSMS.setTextMessage(messageText);
        sendSMS.setPhoneNumber(m_device.getPhoneNumber());
        sendSMS.setDeviceId(String.valueOf(m_device.getID()));
        // Sent through the data network of the device interface, addressed by the device's phone
        // number and ID.
        sendSMS.send(m_deviceIF.getDataAccess().getDataNetwork());
    }

    @Override
    public void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage)
    {
        // Only matched results for watches that are known and currently enabled update the
        // last-found position. Both the instance fields and the shared LastMatchPosition entry for
        // this jumper position are updated.
        com.mc.netobjects.WatchMatch watchMatch = com.mc.netobjects.WatchMatch.factory(newMessage);
        if (watchMatch != null && watchMatch.getMatched() && m_watchList.containsKey(watchMatch.getUploadID())
                && m_watchList.get(watchMatch.getUploadID()))
        {
            Point p = new Point(watchMatch.getLastFoundX(), watchMatch.getLastFoundY());
            m_lastFoundX = (int)p.getX();
            m_lastFoundY = (int)p.getY();
            LastMatchPosition.set(m_device.getJumperPosition(), p);
        }
    }

    @Override
    public int sendStartTrace(String outputFileName, String processName, String maxPacpSize, String timeout)
    {
       
       StartTrace start= new StartTrace();
       start.setOutPutFileName( outputFileName );
       
       ProcessList startNw = start.growProcessList();
       startNw.setProcessName( processName );
       
       start.setMaxPcapSize( maxPacpSize );
       start.settimeout(timeout);
       // Waits for a reply using the configured start timeout. It returns the server's response
       // code, or 1 when no usable reply arrives.
       final NetMessage response = start.sendSync(m_deviceIF, Config.get(KEY_START_TRACE_TIMEOUT, 5000));
       
       TraceResponse traceResponse = TraceResponse.factory(response);
       
        if (traceResponse != null)
            return traceResponse.getResponse();        
        
      return 1;
    
    }

    @Override
    public TraceResponse sendStopTrace(String processName)
    {
        // processName is ignored
       StopTrace stop = new StopTrace();
       // Returns null when no usable TraceResponse comes back.
       final NetMessage response = stop.sendSync(m_deviceIF, Config.get(KEY_STOP_TRACE_TIMEOUT, 5000));
       TraceResponse traceResponse = TraceResponse.factory(response);
       if (traceResponse != null)
           return traceResponse;        
       else return traceResponse;
        
    }

    /**
     * Synchronized so that concurrent add*Watch calls do not each create their own batch and lose
     * entries.
     */
    private synchronized void buildWatchUpload()
    {
        if (m_watchUpload == null)
        {
            m_watchUpload = new WatchUpload();
        }
    }

    private List<Integer> sendWatchData(WatchUpload watchUpload)
    {
        List<Integer> successfulUploads = new LinkedList<Integer>();
        UploadImage[] imageUploads = watchUpload.getUploadImage();
        UploadText[] textUploads = watchUpload.getUploadText();
        UploadAudio[] audioUploads = watchUpload.getUploadAudio();
        UploadWeb[] webUploads = watchUpload.getUploadWeb();
        // An empty batch is not sent at all, and the returned list is then empty.
        if (imageUploads.length > 0 || audioUploads.length > 0 || textUploads.length > 0
                    || webUploads.length > 0)
        {
            // With server protocol above 0, only the IDs the server confirms count as uploaded.
            // Each confirmed ID is recorded as disabled.
            if (m_deviceIF.getServerProtocol() > 0)
            {
                WatchUploadResponse response = WatchUploadResponse.factory(watchUpload.sendSync(m_deviceIF,
                            180));
                if (response != null)
                {
                    for (SearchUpload successfulUpload : response.getSearchUpload())
                    {
                        successfulUploads.add(successfulUpload.getUploadID());
                        m_watchList.put(successfulUpload.getUploadID(), false);
                    }
                }
            }
            else
            {
                // Older protocols give no reply. The batch is sent, the outbound queue is allowed
                // to drain below 10000 entries, and every ID in the batch is then assumed uploaded
                // and recorded as disabled.
                watchUpload.send(m_deviceIF);
                waitTime(1);
                while (m_deviceIF.getOutboundQueueSize() > 10000)
                {
                    waitTime(1);
                }
                for (UploadImage image : imageUploads)
                {
                    successfulUploads.add(image.getUploadID());
                    m_watchList.put(image.getUploadID(), false);
                }
                for (UploadAudio audio : audioUploads)
                {
                    successfulUploads.add(audio.getUploadID());
                    m_watchList.put(audio.getUploadID(), false);
                }
                for (UploadText text : textUploads)
                {
                    successfulUploads.add(text.getUploadID());
                    m_watchList.put(text.getUploadID(), false);
                }
                for (UploadWeb web : webUploads)
                {
                    successfulUploads.add(web.getUploadID());
                    m_watchList.put(web.getUploadID(), false);
                }
            }
        }
        // Prunes the pending batch field, not the argument. Entries whose IDs are now in
        // m_watchList are removed, so uploadWatch(int) leaves the other pending watches queued.
        removeUploadedWatchData(m_watchUpload);
        return successfulUploads;
    }

    /**
     * Prunes only the image, audio and text arrays; web entries stay in the batch. The list of
     * removed IDs is built here, but sendWatchData ignores the return value.
     */
    private List<Integer> removeUploadedWatchData(WatchUpload watchUpload)
    {
        List<Integer> successfulUploads = new LinkedList<Integer>();
        if (watchUpload != null)
        {
            UploadImage[] imageUploads = watchUpload.getUploadImage();
            UploadText[] textUploads = watchUpload.getUploadText();
            UploadAudio[] audioUploads = watchUpload.getUploadAudio();
            for (int i = 0; i < imageUploads.length; i++)
            {
                if (m_watchList.containsKey(imageUploads[i].getUploadID()))
                {
                    successfulUploads.add(imageUploads[i].getUploadID());
                    // The post-decrement makes the loop recheck the same index, because the next
                    // element has just shifted into it.
                    imageUploads = shrinkArray(imageUploads, i--);
                }
            }
            for (int i = 0; i < audioUploads.length; i++)
            {
                if (m_watchList.containsKey(audioUploads[i].getUploadID()))
                {
                    successfulUploads.add(audioUploads[i].getUploadID());
                    audioUploads = shrinkArray(audioUploads, i--);
                }
            }
            for (int i = 0; i < textUploads.length; i++)
            {
                if (m_watchList.containsKey(textUploads[i].getUploadID()))
                {
                    successfulUploads.add(textUploads[i].getUploadID());
                    textUploads = shrinkArray(textUploads, i--);
                }
            }
            watchUpload.setUploadImage(imageUploads);
            watchUpload.setUploadAudio(audioUploads);
            watchUpload.setUploadText(textUploads);
        }
        return successfulUploads;
    }

    /**
     * Returns a new array one shorter, with the element at index removed. For example, [a, b, c]
     * with index 1 copies [a, b] and then moves c into slot 1, giving [a, c].
     */
    private <T> T[] shrinkArray(T[] src, int index)
    {
        T[] dest = (T[]) ArrayUtil.copyOfRange(src, 0, src.length - 1);
        for (int i = index + 1; i < src.length; i++)
        {
            dest[i - 1] = src[i];
        }
        src = dest;
        return src;
    }

    private  List<WatchMatch> getMatches(WaitMatch[] factory, String actualCaputreID) {
        // Wraps each raw match and stamps it with the capture ID reported by the search response.
        List<WatchMatch> matches = new ArrayList<WatchMatch>(factory.length);
        for (WaitMatch match: factory) {
            WatchMatch watch = new WatchMatch(match);
            watch.setActualCaptureID(actualCaputreID);
            matches.add(watch);
        }
        return matches;
    }

    private WatchResult fillMatches(List<WatchMatch> matches, int[] watchIDs, String message) {
        WatchResult result = new WatchResult();
        result.setMessage(message);
        if (matches == null)
            matches = new LinkedList<WatchMatch>();
        // For each requested ID with no match, an enabled but unmatched placeholder is appended
        // after the real matches. Each one is logged as an error.
        for (int id: watchIDs) {
            boolean found = false;
            for (WatchMatch match: matches)
                if (match.getWatchID() == id) {
                    found = true;
                    break;
                }
            if (! found) {
                WaitMatch match = new WaitMatch(id);
                match.setEnabled(true);
                match.setMatched(false);
                matches.add(new WatchMatch(match));
                Log.error("Not found watchid=" + id + " in matches=" + matches + " for device " + getName() +
                    " making dummy one.");
            }
        }
        result.setMatches(matches);
        return result;
    }

}
