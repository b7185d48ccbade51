package com.mc.test.common;

import com.mc.api.device.DeviceStatus;
import com.mc.api.device.helper.AudioDTMFHelper;
import com.mc.api.device.helper.AudioDataHelper;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.AudioReferenceHelper;
import com.mc.api.device.helper.AudioThresholdHelper;
import com.mc.api.device.helper.ImageDataHelper;
import com.mc.api.device.helper.ImageHelper;
import com.mc.api.device.helper.ImageReferenceHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.LockHelper;
import com.mc.api.device.helper.LockHelper.LockType;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.StopInformer;
import com.mc.api.util.BidirectionalHashMap;
import com.mc.api.util.BidirectionalMap;
import com.mc.common.ImageUtil;
import com.mc.common.Log;
import com.mc.common.Stringtable;
import com.mc.common.audio.util.AudioUtil;
import com.mc.common.cache.AudioCache;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.ProjectUtils;
import com.mc.common.vqm.KpiDataBroadcaster;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.AudioData;
import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.TraceResponse;
import com.mc.netobjects.UploadAudioData;
import com.mc.netobjects.VMonitorStop;
import com.mc.obmodel.AudioHeader;
import com.mc.obmodel.CustomerSim;
import com.mc.obmodel.KpiGroup;
import com.mc.test.script.TimerHelper;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p><code><strong>OldDeviceInterface</strong></code> is the abstract base class for device interfaces which keeps the older watch, lock and audio methods on top of the helper based ones.</p>
 */
abstract class OldDeviceInterface implements INetMessageEvent
{
	/* Static members **************************************************************/
	
	private static final boolean DefaultIsForPrimary = false;
	
	private static final boolean DefaultIsForMonitor = false;
	
	private static final boolean DefaultIsForTest = true;
	
	/**
	 * Segment size in bytes for playPCMAudio; every PCM segment sent, including the last, has this
	 * length.
	 */
	private static final int s_AUDIO_BUF_SIZE_DEVICE = 1280;
	
	public static int getColor(int red, int green, int blue)
	{
	    // Packs the channels as 0xRRGGBB; for example, (255, 128, 0) gives 0xFF8000 = 16744448.
	    // Inputs are not masked, so values outside 0..255 spill into the neighbouring channel or
	    // the sign bits.
	    return ((red << 16) | (green << 8) | (blue));
	}
	
	/* Members *********************************************************************/
	
	/**
	 * Maps the upload IDs of the old watch methods to the generated watch IDs.
	 */
	private final BidirectionalMap<Integer,Integer> m_oldWatchIDMap = new BidirectionalHashMap<Integer,Integer>();
	
    /**
     * The lock flags start from these defaults, and unlockDevice(boolean) restores them. With the
     * defaults, only the TEST lock is requested.
     */
    protected boolean m_isForPrimary = DefaultIsForPrimary;
    
    protected boolean m_isForMonitor = DefaultIsForMonitor;
    
    protected boolean m_isForTest = DefaultIsForTest;
	
	/**
	 * May be null. The step-report methods check for that, but connectSimcard, vqmCommand,
	 * getTimerHelper and getTimeInMilliseconds dereference it directly.
	 */
	private AbstractTestManager m_testManager;
	
	/**
	 * Passed on with every step report and returned by getOriginalSlotPosition.
	 */
	private int m_originalPos;
	
	/**
	 * Nothing in this class changes these two fields; they read -2 unless a subclass assigns them.
	 */
	protected int m_lastFoundX = -2;
	
	protected int m_lastFoundY = -2;

	protected int m_userUsageId = 0;

	protected int m_customerUsageId = 0;

    protected int m_customerPackageInstanceId = 0;

    protected int m_userCustomerBillingCodeId = 0;
	
	/**
	 * Accepts an {@link AbstractTestManager} in case the {@link DeviceInterface}
	 * must communicate status information.
	 * 
	 * @param testManager The testManager mediating the calls.
	 * @param originalPosition The position from which the owning {@link TestScriptInterface} was first called.
	 */
	@Deprecated
	protected OldDeviceInterface(AbstractTestManager testManager, int originalPosition)
	{
		this.m_testManager = testManager;
		this.m_originalPos = originalPosition;
	}
    
    public void setUserUsageId(int userUsageId){
        m_userUsageId = userUsageId;
    }
    
    public int getUserUsageId(){
    	return m_userUsageId;
    }
    
    public void setCustomerUsageId(int customerUsageId){
        m_customerUsageId = customerUsageId;
    }

    public void setCustomerPackageInstanceId( int customerPackageInstanceId ){
        m_customerPackageInstanceId = customerPackageInstanceId;
    }

    public void setUserCustomerBillingCodeId( int userCustomerBillingCodeId ){
        m_userCustomerBillingCodeId = userCustomerBillingCodeId;
    }
	
    /**
     * If calling {@link #lock} or {@link #tryLockDevice(int, int)} and wishing to obtain the primary
     * lock, set this to <code><strong>true</strong></code>, otherwise set to <code><strong>false</strong></code>.
     * @param isForPrimary Set to <code><strong>true</strong></code> if calling {@link #lock} or {@link #tryLockDevice(int, int)}
     */
    public void setIsForPrimary(boolean isForPrimary){
        m_isForPrimary = isForPrimary;
    }
    
    /**
     * If calling {@link #lock} or {@link #tryLockDevice(int, int)} and wishing to obtain the monitor
     * lock, set this to <code><strong>true</strong></code>, otherwise set to <code><strong>false</strong></code>.
     * @param isForMonitor Set to <code><strong>true</strong></code> if calling {@link #lock} or {@link #tryLockDevice(int, int)}
     */
    public void setIsForMonitor(boolean isForMonitor){
        m_isForMonitor = isForMonitor;
    }
    
    /**
     * If calling {@link #lock} or {@link #tryLockDevice(int, int)} and wishing to obtain the test
     * lock, set this to <code><strong>true</strong></code>, otherwise set to <code><strong>false</strong></code>.
     * @param isForTest Set to <code><strong>true</strong></code> if calling {@link #lock} or {@link #tryLockDevice(int, int)}
     */
    public void setIsForTest(boolean isForTest){
        m_isForTest = isForTest;
    }
    
    /**
     * @return <code><strong>true</strong></code> if this {@link DeviceInterface} <strong>is</strong> obtaining the primary
     * lock, <code><strong>false</strong></code> if it is not. Defaults to <code><strong>false</strong></code>.
     */
    public boolean getIsForPrimary(){
        return m_isForPrimary;
    }
    
    /**
     * @return <code><strong>true</strong></code> if this {@link DeviceInterface} <strong>is</strong> obtaining the monitor
     * lock, <code><strong>false</strong></code> if it is not. Defaults to <code><strong>false</strong></code>.
     */
    public boolean getIsForMonitor(){
        return m_isForMonitor;
    }
    
    /**
     * @return <code><strong>true</strong></code> if this {@link DeviceInterface} <strong>is</strong> obtaining the test
     * lock, <code><strong>false</strong></code> if it is not. Defaults to <code><strong>true</strong></code>.
     */
    public boolean getIsForTest(){
        return m_isForTest;
    }
    
    /**
     * <p>
     * <code><strong>tryLockDevice</strong></code> attempts to lock locks of type specified via {@link #setIsForPrimary(boolean)}, {@link #setIsForMonitor(boolean)}, and {@link #setIsForTest(boolean)}
     * for the duration specified by <code><strong>waitTime</strong></code> and the SIM card slot specified
     * by <code><strong>simCardPosition</strong></code>, using {@link #lock(LockHelper)} once per lock type.</p>
     * @param waitTime Number of seconds to attempt to lock the device before timing out.
     * @param simCardPosition The hardware SIM card position to connect.
     * @return 0 on success, 1 for a general failure, 2 for a SIM card failure, 3 for a license failure.
     */
    public int tryLockDevice(int waitTime, int simCardPosition){
    	DeviceStatus status = null;
    	List<LockType> lockTypes = new LinkedList<LockType>();
    	
    	// Lock types are requested in the fixed order primary, monitor, test. With all three flags
    	// false the list is empty, and the method returns 0 without locking anything.
    	if(m_isForPrimary)
    		lockTypes.add(LockType.PRIMARY);
    	if(m_isForMonitor)
    		lockTypes.add(LockType.MONITOR);
    	if(m_isForTest)
    		lockTypes.add(LockType.TEST);
    	
    	for(LockType type : lockTypes){
    		LockHelper helper = new LockHelper(type);
    		// waitTime is in seconds and the helper takes milliseconds, so 30 becomes 30000.
    		// Values above 2147483 overflow int.
    		helper.setWaitTime(waitTime * 1000);
    		helper.setSimCardPosition(simCardPosition);
    		status = this.lock(helper);
    		// The first type missing from the returned locks ends the method, and locks taken
    		// earlier in this loop are not released here. Every error code other than the SIM card
    		// and license failures maps to 1.
    		if(!status.getLocks().contains(type)){
    			switch(status.getErrorCode()){
    			case LOCKED_BY_ANOTHER_USER:
    			case DEVICE_CONNECT_FAILURE:
    				return 1;
    			case SIMCARD_LOCK_FAILURE:
    				return 2;
    			case LICENSE_CHECK_FAILURE:
    				return 3;
                default:
                    return 1;
    			}
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * <p>Call the {@link #tryLockDevice(int, int)} method, but set the user usage id value first.
     * @param waitTime Number of seconds to attempt to lock the device before timing out.
     * @param simCardPosition The position of the hardware sim switch card that should be used for this usage.
     * @param userUsageId The user id that this device is being used for
     * @return The result of {@link #tryLockDevice(int, int)}.
     */
    public int tryLockDevice(int waitTime, int simCardPosition, int userUsageId){
        // The user usage ID is stored before locking and stays set even if locking fails.
        setUserUsageId(userUsageId);
        return tryLockDevice(waitTime, simCardPosition);
    }
    
    /**
     * <p>
     * <code><strong>unlockDevice</strong></code> releases a lock previously obtained via {@link #tryLockDevice(int, int)}.<br/>
     * <strong>The function of this method is equivalent to calling {@link #unlockDevice(boolean)} with true.</strong>
     * </p>
     */
    public void unlockDevice(){
    	unlockDevice(true);
    }
    
    /**
     * <p>Calls {@link #unlock(UnlockHelper)} with {@link UnlockHelper#setUnlockSimcard(boolean)} set to
     * <code><strong>unlockSimcard</strong></code> and then resets the lock type flags to their defaults.</p>
     * 
	 * @param unlockSimcard If <code><strong>true</strong></code>, the hardware SIM card associated with the lock
	 * is unlocked as well.
     */
    public void unlockDevice(boolean unlockSimcard)
	{
	    UnlockHelper helper = new UnlockHelper();
	    helper.setUnlockSimcard(unlockSimcard);
		unlock(helper);
        // Resets the lock flags, so a later tryLockDevice without new setter calls requests only
        // the TEST lock.
        m_isForPrimary = DefaultIsForPrimary;
        m_isForMonitor = DefaultIsForMonitor;
        m_isForTest = DefaultIsForTest;
	}
	
	/**
     * <p>
     * <code><strong>getStatus</strong></code> queries the hardware device associated
     * with the current <code><strong>DeviceInterface</strong></code> for its detailed status.</p>
     * @return The phone status, or <code><strong>null</strong></code> if there is no device connection.
     */
    public String getStatus() {
    	DeviceIF deviceIF = getDeviceIF();    
    	
        // Returns null rather than throwing when no device connection exists.
        if (deviceIF != null)
            return deviceIF.getDevice().getDetailedStatus();
        else
            return null;
    }
    
    /**
     * <p>Sends a string of key codes to the device.</p>
     * @param keys The string of key codes.
     * @param keyModeString The key mode, converted with {@link KeyMode#fromString(String)}.
     * @param holdTime How long each key is held.
     * @param delayTime The delay after each key.
     * @param waitForCompletion Whether to wait until the key presses are done.
     */
    public void sendKeys(String keys, String keyModeString, int holdTime, int delayTime, boolean waitForCompletion){
        KeysHelper helper = new KeysHelper();
        helper.setHoldTime(holdTime);
        helper.setDelayTime(delayTime);
        helper.setWaitForCompletion(waitForCompletion);
        sendKeys(keys, KeyMode.fromString(keyModeString), helper);
    }
    
    /**
     * <p>Does a touch click at the supplied location.</p>
     * @param location The location where the touch click is to be done.
     * @param keyMode The key mode, converted with {@link KeyMode#fromString(String)}.
     * @param holdTime How long the touch will be held over the location.
     * @param delayTime The delay after releasing the touch click.
     */
    public void sendTouchClick(Point location, String keyMode, int holdTime, int delayTime) {
        // Unlike sendKeys, this does not set waitForCompletion, so the KeysHelper default applies.
        KeysHelper helper = new KeysHelper();
        helper.setHoldTime(holdTime);
        helper.setDelayTime(delayTime);
        sendTouchClick(location, KeyMode.fromString(keyMode), helper);
    }
    
    /**
     * <p>The X location of the image if the last image watch was found.</p>
     */
    public int getLastFoundX(){
        return m_lastFoundX;
    }
    
    /**
     * <p>The Y location of the image if the last image watch was found.</p>
     */
    public int getLastFoundY(){
        return m_lastFoundY;
    }
	
    /**
     * @param watchID
     * @param imageHeaderID
     * @param imageFormat
     * @param imageVersion
     * @param incWidth
     * @param incHeight
     * @param helper
     */
    public void addImageWatch(int watchID, String imageHeaderID, String imageFormat, int imageVersion, int incWidth, int incHeight, ImageHelper helper)
	{
    	ImageReferenceHelper imageReferenceHelper = new ImageReferenceHelper (imageHeaderID, imageVersion, imageFormat, incWidth, incHeight);
    	imageReferenceHelper.fromHelper(helper);
    	addImageWatch(watchID, imageReferenceHelper);
    }
    
    public void addImageWatch(int watchID, int imageHeaderID, String imageFormat, int imageVersion, int incWidth, int incHeight, ImageHelper helper){
    	// The numeric header ID is passed on as its decimal string.
    	addImageWatch(watchID, String.valueOf(imageHeaderID), imageFormat, imageVersion, incWidth, incHeight, helper);
    }
    
    public void addImageWatch(int watchID, int[][] imageData, ImageHelper helper){
        BufferedImage bufferedImage = ImageUtil.getBufferedImage(imageData);
        
        ImageHelper imageDataHelper = new ImageDataHelper (bufferedImage);
        imageDataHelper.fromHelper(helper);
        addImageWatch(watchID, imageDataHelper);
    }
	
    /**
     * @param uploadID
     * @param imageData
     * @param helper
     * @return
     */
    public int addWatchImage(int uploadID, int[][] imageData, ImageHelper helper)
    {
        // Each call draws a fresh watch ID and maps uploadID to it. waitEvent relies on the
        // reverse lookup from that watch ID back to the upload ID.
        int watchID = ScriptInterpreterHelper.generateWatchID();
        m_oldWatchIDMap.put(uploadID,watchID);
        addImageWatch(watchID, imageData, helper);
        return watchID;
    }
    
    /**
     * @param uploadID
     * @param imageHeaderID
     * @param format
     * @param version
     * @param incWidth
     * @param incHeight
     * @param helper
     * @return
     */
    public int addWatchImage(int uploadID, String imageHeaderID, String format, int version, int incWidth, int incHeight, ImageHelper helper)
    {
        int watchID = ScriptInterpreterHelper.generateWatchID();
        m_oldWatchIDMap.put(uploadID,watchID);
        addImageWatch(watchID, imageHeaderID, format, version, incWidth, incHeight, helper);
        return watchID;        
    }
    
    /**
     * Uses the image data if it is given, otherwise the image reference.
     * 
     * @param uploadID
     * @param incWidth
     * @param incHeight
     * @param incX
     * @param incY
     * @param watchWidth
     * @param watchHeight
     * @param imageData
     * @param imageHeaderId
     * @param imageFormat
     * @param imageVersion
     * @param isFixed
     * @param isSecondaryDisplay
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int incX, int incY, int watchWidth, int watchHeight, int[][] imageData, String imageHeaderId, String imageFormat, int imageVersion, boolean isFixed, boolean isSecondaryDisplay)
	{
    	ImageHelper helper = new ImageHelper();
    	helper.setFixed(isFixed);
    	helper.setSecondaryDisplay(isSecondaryDisplay);
    	helper.setRegion(incX, incY, watchWidth, watchHeight);
    	
        // The source is chosen by imageData alone: when it is non-null, the header ID, format and
        // version are ignored.
        if (imageData == null)
            return addWatchImage(uploadID, imageHeaderId, imageFormat, imageVersion, incWidth, incHeight, helper);
        else
        	return addWatchImage(uploadID, imageData, helper);
    }
    
    /**
     * @param uploadID
     * @param incWidth
     * @param incHeight
     * @param imageData
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int[][] imageData){
        return addWatchImage(uploadID, incWidth, incHeight, imageData, false);
    }
    
    /**
     * @param uploadID
     * @param incWidth
     * @param incHeight
     * @param imageData
     * @param isSecondaryDisplay
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int[][] imageData, boolean isSecondaryDisplay){
        // The region starts at 0,0 and spans the whole incoming image, and the watch is marked
        // fixed.
        return addWatchImage(uploadID, incWidth, incHeight, 0, 0, incWidth, incHeight, imageData, true, isSecondaryDisplay);
    }
    
    /**
     * <p>Adds an image watch from the database.</p>
     * @param imageHeaderID
     * @param imageFormat
     * @param imageVersion
     * @param incWidth
     * @param incHeight
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, String imageHeaderID, String imageFormat, int imageVersion){
        return addWatchImage(uploadID, incWidth, incHeight, imageHeaderID, imageFormat, imageVersion, false);
    }     
    
    /**
     * <p>Adds an image watch from the database.</p>
     * @param imageHeaderID
     * @param imageFormat
     * @param imageVersion
     * @param incWidth
     * @param incHeight
     * @param isSecondaryDisplay
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, String imageHeaderID, String imageFormat, int imageVersion, boolean isSecondaryDisplay){
        return addWatchImage(uploadID, incWidth, incHeight, 0, 0, incWidth, incHeight, imageHeaderID, imageFormat, imageVersion, true, isSecondaryDisplay);
    }      
    
    /**
     * <p>Adds an image watch for a fixed image location from the database.</p>
     * @param imageHeaderId
     * @param imageFormat
     * @param imageVersion
     * @param incWidth
     * @param incHeight
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int incX, int incY, int watchWidth, int watchHeight, int[][] imageData, String imageHeaderId, String imageFormat, int imageVersion, boolean isFixed){
        return addWatchImage(uploadID, incWidth, incHeight, incX, incY, watchWidth, watchHeight, imageData, imageHeaderId, imageFormat, imageVersion, isFixed, false);
    }        
    
    /**
     * <p>Adds an image watch for a fixed image location from the database.</p>
     * @param imageHeaderId
     * @param imageFormat
     * @param imageVersion
     * @param incWidth
     * @param incHeight
     * @param isSecondaryDisplay
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int incX, int incY, int watchWidth, int watchHeight, String imageHeaderId, String imageFormat, int imageVersion, boolean isFixed, boolean isSecondaryDisplay){
        return addWatchImage(uploadID, incWidth, incHeight, incX, incY, watchWidth, watchHeight, (int[][]) null, imageHeaderId, imageFormat, imageVersion, isFixed, isSecondaryDisplay);
    }      
	
    /**
     * <p>Adds an image watch for a fixed image location that the caller supplies.  
     * </p>
     * @param incWidth
     * @param incHeight
     * @param imageData
     * @param isFixed
     * @param isSecondaryDisplay
     */
    public int addWatchImage(int uploadID, int incWidth, int incHeight, int incX, int incY, int watchWidth, int watchHeight, int[][] imageData, boolean isFixed, boolean isSecondaryDisplay) {
        // Passes a null header ID, so imageData must be non-null here. Otherwise the reference
        // path runs with a null header ID.
        return addWatchImage(uploadID, incWidth, incHeight, incX, incY, watchWidth, watchHeight, imageData, null, "", 0, isFixed, isSecondaryDisplay);
    }

    /**
     * <p>
     * <code><strong>addTextWatch</strong></code> queues the text watch specified by
     * <code><strong>watchText</strong></code>, using the foreground color specified by
     * <code><strong>watchForegroundColor</strong></code> and the background color specified by
     * <code><strong>watchBackgroundColor</strong></code>.</p>
     * @param watchID The id of the watch to add.
     * @param watchForegroundColor The foreground color, for example from {@link #getColor(int, int, int)}.
     * @param watchBackgroundColor The background color, for example from {@link #getColor(int, int, int)}.
     * @param confidenceLevel Threshold used when matching the text on-screen to the watch text.
     * @param watchText The text to compare against text that is displayed on the
     *                  screen when matching text watches.
     * @param isSecondaryDisplay
     */
    public abstract void addTextWatch(int watchID, int watchForegroundColor, int watchBackgroundColor, int confidenceLevel,
            String watchText, boolean isSecondaryDisplay);
    
    /**
     * @param watchForegroundColor
     * @param watchBackgroundColor
     * @param confidenceLevel
     * @param watchText
     * @param isSecondaryDisplay
     * @param language
     */
    public abstract void addTextWatch(int watchID, int watchForegroundColor, int watchBackgroundColor, int confidenceLevel,
            String watchText, boolean isSecondaryDisplay, String language);
    
	/**
	 * @param uploadID
	 * @param watchForegroundColor
	 * @param watchBackgroundColor
	 * @param confidenceLevel
	 * @param watchText
	 * @param isSecondaryDisplay
	 * @return
	 */
	public int addWatchText(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
            int confidenceLevel, String watchText, boolean isSecondaryDisplay){
		int watchID = ScriptInterpreterHelper.generateWatchID();
		m_oldWatchIDMap.put(uploadID, watchID);
		addTextWatch(watchID, watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, isSecondaryDisplay);
		return watchID;
	}
	
	/**
	 * @param uploadID
	 * @param watchForegroundColor
	 * @param watchBackgroundColor
	 * @param confidenceLevel
	 * @param watchText
	 * @param isSecondaryDisplay
	 * @param language
	 * @return
	 */
	public int addWatchText(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
            int confidenceLevel, String watchText, boolean isSecondaryDisplay, String language){
		int watchID = ScriptInterpreterHelper.generateWatchID();
		m_oldWatchIDMap.put(uploadID, watchID);
		addTextWatch(watchID, watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, isSecondaryDisplay, language);
		return watchID;
	}
    
	/**
	 * @param uploadID
	 * @param watchForegroundColor
	 * @param watchBackgroundColor
	 * @param confidenceLevel
	 * @param watchText
	 * @return
	 */
    public int addWatchText(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
            int confidenceLevel, String watchText){
       return addWatchText(uploadID, watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, false);
    }
    
    /**
     * @param uploadID
     * @param watchForegroundColor
     * @param watchText
     * @return
     */
    public int addWatchText(int uploadID, int watchForegroundColor, String watchText){
        return addWatchText(uploadID, watchForegroundColor, watchText, false);
    }    
    
    /**
     * @param uploadID
     * @param watchForegroundColor
     * @param watchText
     * @param isSecondaryDisplay
     * @return
     */
    public int addWatchText(int uploadID, int watchForegroundColor, String watchText, boolean isSecondaryDisplay){
        // Background color and confidence level are both passed as 0.
        return addWatchText(uploadID, watchForegroundColor, 0, 0, watchText, isSecondaryDisplay);
    }
    
    /**
     * @param uploadID
     * @param watchBackgroundColor
     * @param watchText
     * @return
     */
    public int addWatchTextBackground(int uploadID, int watchBackgroundColor, String watchText){
        return addWatchTextBackground(uploadID, watchBackgroundColor, watchText, false);
    }
    
    /**
     * @param uploadID
     * @param watchBackgroundColor
     * @param watchText
     * @param isSecondaryDisplay
     * @return
     */
    public int addWatchTextBackground(int uploadID, int watchBackgroundColor, String watchText,
            boolean isSecondaryDisplay){
        // Foreground color 0 and confidence level 1 are passed.
        return addWatchText(uploadID, 0, watchBackgroundColor, 1, watchText, isSecondaryDisplay);
    }    
    
    /**
     * @param watchID
     * @param audioDetectThreshold
     */
    public void addAudioWatch(int watchID, int audioDetectThreshold)
    {
    	AudioHelper helper = new AudioThresholdHelper(audioDetectThreshold);
    	addAudioWatch(watchID, helper);
    }

    /**
	 * @param watchID
	 * @param encoding
	 * @param audioHeaderID
	 */
    public void addAudioWatch(int watchID, String encoding, int audioHeaderID)
    {
    	AudioHelper helper = new AudioReferenceHelper(audioHeaderID, encoding);
    	addAudioWatch(watchID, helper);
    }
    
    /**
     * @param watchID
     * @param encoding
     * @param audioData
     */
    public void addAudioWatch(int watchID, String encoding, int[][] audioData)
    {
        AudioHelper helper = new AudioDataHelper(audioData, encoding);
        addAudioWatch(watchID, helper);
    }
	
	/**
	 * Converts existing addAudioWatch DTMF function to the new version.
	 * @param watchID
	 * @param dtmfToneSequenceToWatchFor
	 * @param watchMinimumDTMFToneWait
	 * @param watchMaximumDTMFToneWait
	 */
	public void addAudioWatch(int watchID, String dtmfToneSequenceToWatchFor, int watchMinimumDTMFToneWait, int watchMaximumDTMFToneWait){
		AudioHelper helper = new AudioDTMFHelper(dtmfToneSequenceToWatchFor, watchMinimumDTMFToneWait, watchMaximumDTMFToneWait);
    	addAudioWatch(watchID, helper);
	}

    /**
     * @param uploadID
     * @param audioDetectThreshold
     * @return
     */
    public int addWatchAudio(int uploadID, int audioDetectThreshold)
    {
    	int watchID = ScriptInterpreterHelper.generateWatchID();
    	m_oldWatchIDMap.put(uploadID, watchID);
    	addAudioWatch(watchID, audioDetectThreshold);
    	return watchID;
    }

    /**
	 * @param uploadID
	 * @param encoding
	 * @param audioHeaderID
	 */
    public int addWatchAudio(int uploadID, String encoding, int audioHeaderID)
    {
    	int watchID = ScriptInterpreterHelper.generateWatchID();
    	m_oldWatchIDMap.put(uploadID, watchID);
    	addAudioWatch(watchID,encoding,audioHeaderID);
    	return watchID;
    }
    
    /**
	 * @param uploadID
	 * @param encoding
	 * @param audioData
	 */
    public int addWatchAudio(int uploadID, String encoding, int[][] audioData)
    {
    	int watchID = ScriptInterpreterHelper.generateWatchID();
    	m_oldWatchIDMap.put(uploadID, watchID);
    	addAudioWatch(watchID,encoding,audioData);
    	return watchID;
    }

	/**
	 * @param uploadID
	 * @param dtmfToneSequenceToWatchFor
	 * @param watchMinimumDTMFToneWait
	 * @param watchMaximumDTMFToneWait
	 */
	public int addWatchAudio(int uploadID, String dtmfToneSequenceToWatchFor, int watchMinimumDTMFToneWait, int watchMaximumDTMFToneWait){
		int watchID = ScriptInterpreterHelper.generateWatchID();
		m_oldWatchIDMap.put(uploadID, watchID);
		addAudioWatch(watchID, dtmfToneSequenceToWatchFor, watchMinimumDTMFToneWait, watchMaximumDTMFToneWait);
		return watchID;
	}
	
	/**
     * Uploads an file to the audio cache.
	 * @param audioFile
	 * @return
	 * @throws IOException
	 */
	public int uploadAudio(File audioFile) throws IOException
	{
		// getDeviceIF() must return a non-null device interface here.
		return AudioUtil.uploadAudio(audioFile, getDeviceIF().getDataAccess(), getDeviceIF().getDevice());
	}
	
	/**
	 * Plays the sound associated with the audio resource Id.  Loads the audio header if it is not known yet, then plays it
	 * from the ensemble cache or uploads it to the device.
	 * @param useEnsembleCache
	 * @param audioHeaderID
	 */
	public void playAudio(boolean useEnsembleCache, int audioHeaderID)
    {
        playAudio(useEnsembleCache, audioHeaderID, true, 0);
    }
    
    public void playAudio(boolean useEnsembleCache, int audioHeaderID, boolean runNexComImmediately, double wait)
    {
    	DeviceIF deviceIF = getDeviceIF();
    	AudioHeader audioHeader = (AudioHeader) deviceIF.getDataAccess().findObject(AudioHeader.class, audioHeaderID);
    	
    	// If the header is not cached yet, it is loaded and then waited for with a limit of 5. If
    	// it still cannot be found, the method returns without playing and without waiting.
    	if (audioHeader == null && deviceIF.getDataAccess().loadCollection(AudioHeader.class, audioHeaderID))
    		audioHeader = (AudioHeader) deviceIF.getDataAccess().findObjectWait(AudioHeader.class, audioHeaderID, 5);
    	
    	if (audioHeader == null)
    		return;
    	
    	if (useEnsembleCache)
    	{
        	PlayAudioRequest playAudioRequest = new PlayAudioRequest();
        	// Audio type 0 is used for this header-based request; the tone requests use 1.
        	playAudioRequest.setAudioType(0);
        	playAudioRequest.setAudioFormat(audioHeader.getAudioFormat());
        	playAudioRequest.setVersion(audioHeader.getVersion());
        	playAudioRequest.setAudioHeaderID(audioHeaderID);
        	playAudioRequest.send(deviceIF);
    	}
    	else
    	{
    		// Without the ensemble cache, the audio is loaded here and uploaded in segments on a
    		// background thread, which is still running during the wait below.
    		byte[] speexAudio = AudioCache.loadAudio(audioHeader, false, false);
    		playAudio(speexAudio);
    	}
        
        double waitTime = wait;
        // When runNexComImmediately is true, it replaces wait with 0.9 seconds, which processWait
        // rounds up to a 1000 ms sleep. The caller's wait applies only when it is false.
        if (runNexComImmediately == true)
            waitTime = 0.9;
            
        processWait(waitTime);
	}
	
	/**
	 * Generates a tone with the specified sequence for the specified duration.
	 * @param generateInEnsemble
	 * @param toneSequence
	 * @param toneDuration
	 */
	public void playAudio(boolean generateInEnsemble, String toneSequence, int toneDuration){
		playAudio(generateInEnsemble, toneSequence, toneDuration, true, 0);
	}
	
	public void playAudio(boolean generateInEnsemble, String toneSequence, int toneDuration, boolean runNexComImmediately, double wait){
        final DeviceIF deviceIF = getDeviceIF();
        
        // When generateInEnsemble is false, nothing is sent and no wait happens.
        if (generateInEnsemble)
        {
            if (runNexComImmediately == true){
                // The thread sleeps 2000 ms before sending the tone request: (int)Math.ceil(0.9)
                // is 1, times 1000, times 2. The method itself returns at once, and wait is not
                // used on this path.
                Runnable waitThread = new Runnable() 
                {
                    public void run()
                    {
                        //wait until the playback time has elapsed
                        int timeToSleep = (int)Math.ceil(0.9) * 1000 * 2;
                        try
                        {
                            Thread.sleep(timeToSleep);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                        }
                        //send the playback message
                        PlayAudioRequest playAudioRequest = new PlayAudioRequest();
                        playAudioRequest.setAudioType(1);
                        // The anonymous Runnable captures toneDuration and toneSequence, so these
                        // parameters must stay effectively final. Assigning to them anywhere in
                        // this method would stop it compiling.
                        playAudioRequest.setToneDuration(toneDuration);
                        playAudioRequest.setDTMFToneSequence(toneSequence);
                        playAudioRequest.send(deviceIF);
                    }
                };

                new Thread(waitThread).start();
            }//(runNexComImmediately == true)
            else
            {
                PlayAudioRequest playAudioRequest = new PlayAudioRequest();
                playAudioRequest.setAudioType(1);
                playAudioRequest.setToneDuration(toneDuration);
                playAudioRequest.setDTMFToneSequence(toneSequence);
                playAudioRequest.send(deviceIF);
                processWait(wait);
            }// else runNexComImmediately == false
        }//generateInEnsemble == true
	}
	
	/**
	 * Uploads the audioData to the ensemble so it may be played by the associated device and then plays it
	 */
	public void playAudio(final byte[] speexAudio){
		// Segment size in bytes for the speex upload; every segment sent, including the last, has
		// this length.
		final int MAX_BUFFER_SIZE = 110;

		Runnable uploader = new Runnable() 
		{
		    public void run()
		    {
                // Splits the audio into consecutive segments numbered from 0. With 300 bytes,
                // wholes is 2, so segments 0 and 1 carry bytes 0 to 219. Segment 2 carries the
                // remaining 80 bytes followed by 30 zero bytes. Every segment, including the last,
                // is MAX_BUFFER_SIZE long. When the length is an exact multiple, such as 220, the
                // remainder is 0 and segment 2 is sent holding only zeros.
                int wholes = (int)Math.floor(1.0*speexAudio.length/MAX_BUFFER_SIZE);
                for (int i = 0; i < wholes; i ++)
                {
	                byte[] segment = new byte[MAX_BUFFER_SIZE];
	                System.arraycopy(speexAudio, i * MAX_BUFFER_SIZE, segment, 0, MAX_BUFFER_SIZE);
	                playSpeexAudioSegment(i, segment);
                }
	                
                int remainder = speexAudio.length - wholes * MAX_BUFFER_SIZE;
                byte[] segment = new byte[MAX_BUFFER_SIZE];
                System.arraycopy(speexAudio, wholes * MAX_BUFFER_SIZE, segment, 0, remainder);
                playSpeexAudioSegment(wholes, segment);
            }
        };

        // The upload runs on its own thread, so this method returns before any segment is sent.
        // Any wait the caller does next overlaps the upload. A null array fails inside that
        // thread, not in the caller.
        new Thread(uploader).start();
	}
    
    /**
     * Uploads audio segments to the devices to play
     * @param sequence
     * @param speexAudio
     */
    public void playSpeexAudioSegment(int sequence, byte[] speexAudio)
    {
        final DeviceIF deviceIF = getDeviceIF();  
                
        AudioData audioWrapper = new AudioData();
        audioWrapper.setDataBuffer(speexAudio);
        audioWrapper.setSequenceNumber(sequence);
        audioWrapper.setStreamType(0);
        
        UploadAudioData uploadAudioData = new UploadAudioData();
        uploadAudioData.setAudioData(audioWrapper);
        uploadAudioData.send(deviceIF);
    }
    
    /**
     * Uploads the raw PCM audio to the ensemble in segments so it may be played by the associated device.
     * @param pcmAudio
     */
    public void playPCMAudio(final byte[] pcmAudio)
    {
        final int MAX_BUFFER_SIZE = s_AUDIO_BUF_SIZE_DEVICE;
  
        Runnable uploader = new Runnable() 
        {
            public void run()
            {
                // Uses the same split as playAudio(byte[]) but with 1280-byte segments. It pauses
                // 166 ms after each full segment and not before the final, zero-padded one. With
                // 4000 bytes, 3 full segments go out with pauses, taking at least 498 ms. Segment
                // 3 then holds 160 bytes of data and 1120 zero bytes.
                int wholes = (int)Math.floor(1.0*pcmAudio.length/MAX_BUFFER_SIZE);
                for (int i = 0; i < wholes; i ++)
                {
                    byte[] segment = new byte[MAX_BUFFER_SIZE];
                    System.arraycopy(pcmAudio, i * MAX_BUFFER_SIZE, segment, 0, MAX_BUFFER_SIZE);
                    playPCMAudioSegment(i, segment);
                    try
                    {
                        Thread.sleep(166L);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
                    
                int remainder = pcmAudio.length - wholes * MAX_BUFFER_SIZE;
                byte[] segment = new byte[MAX_BUFFER_SIZE];
                System.arraycopy(pcmAudio, wholes * MAX_BUFFER_SIZE, segment, 0, remainder);
                playPCMAudioSegment(wholes, segment);
            }
        };

        new Thread(uploader).start();
    }

    /**
     * Uploads audio segments to the devices to play
     * @param sequence
     * @param pcmAudio
     */
    public void playPCMAudioSegment(int sequence, byte[] pcmAudio)
    {
        final DeviceIF deviceIF = getDeviceIF();  
        // Each segment writes a timestamped line to standard output. Apart from that line, this
        // differs from playSpeexAudioSegment only in using stream type 1 instead of 0.
        System.out.println("---> PCM ---> Time = " + 
        		System.currentTimeMillis()
        		+ " sequence = " + sequence);
        		
        AudioData audioWrapper = new AudioData();
        audioWrapper.setDataBuffer(pcmAudio);
        audioWrapper.setSequenceNumber(sequence);
        audioWrapper.setStreamType(1);
        
        UploadAudioData uploadAudioData = new UploadAudioData();
        uploadAudioData.setAudioData(audioWrapper);
        uploadAudioData.send(deviceIF);
    }
	
    /**
     * @param uploadID
     */
    public void watchEnable(int uploadID)
    {
		// An upload ID that was never added, or that clearWatchData has removed, is ignored
		// silently.
		if (m_oldWatchIDMap.containsKey(uploadID))
		{
	        int watchID = m_oldWatchIDMap.get(uploadID);
	        enableWatch(watchID);
		}
    }
    
    /**
     * Interface back compatibility, ignore second argument 
     * @param uploadID
     * @param isSecondaryDisplay
     */
    public void watchEnable(int uploadID, boolean isSecondaryDisplay){
        watchEnable(uploadID);
    }
    
    /**
     * @param uploadID
     * @param watchForegroundColor
     * @param watchBackgroundColor
     * @param confidenceLevel
     * @param watchText
     * @return
     */
    public int watchEnableString(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
            int confidenceLevel, String watchText)
    {
        return watchEnableString(uploadID, watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, false);
    }
    
    /**
     * @param uploadID
     * @param watchForegroundColor
     * @param watchBackgroundColor
     * @param confidenceLevel
     * @param watchText
     * @param isSecondaryDisplay
     * @return
     */
    public int watchEnableString(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
                int confidenceLevel, String watchText, boolean isSecondaryDisplay)
    {
        // watchEnable finds the new watch only because addWatchText has just mapped uploadID to
        // it. The watches are uploaded before the watch is enabled.
        int watchID = addWatchText(uploadID,watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, isSecondaryDisplay);
        uploadWatchData();
        watchEnable(uploadID);
        return watchID;
    }
    
    /**
     * @param uploadID
     * @param watchForegroundColor
     * @param watchBackgroundColor
     * @param confidenceLevel
     * @param watchText
     * @param isSecondaryDisplay
     * @param language
     * @return
     */
    public int watchEnableString(int uploadID, int watchForegroundColor, int watchBackgroundColor, 
            int confidenceLevel, String watchText, boolean isSecondaryDisplay, String language)
    {
        int watchID = addWatchText(uploadID,watchForegroundColor, watchBackgroundColor, confidenceLevel, watchText, isSecondaryDisplay, language);
        uploadWatchData();
        watchEnable(uploadID);
        return watchID;
    }    
        
    /** 
     * @param uploadID
     * @return
     */
    public int watchEnableAudio(int uploadID)
    {
    	// null and 0 select the addWatchAudio(int, String, int) overload, so this watches audio
    	// header 0 with a null encoding.
    	int watchID = this.addWatchAudio(uploadID, null, 0);
        uploadWatchData();
        watchEnable(uploadID);
        return watchID;
    }
    /**
	 * @param uploadID
	 * @param audioDetectThreshold
	 * @return
	 */
    public int watchEnableAudio(int uploadID, int audioDetectThreshold)
    {
    	int watchID = addWatchAudio(uploadID, audioDetectThreshold);
        uploadWatchData();
        watchEnable(uploadID);
        return watchID;
    }
    
    /**
	 * @param uploadID
	 * @param DTMFToneSequence
	 * @param minimumDTMFToneWait
	 * @param maximumDTMFToneWait
	 */
    public int watchEnableAudio(int uploadID, String DTMFToneSequence,
            int minimumDTMFToneWait, int maximumDTMFToneWait)
    {
        int watchID = addWatchAudio(uploadID, DTMFToneSequence, minimumDTMFToneWait, maximumDTMFToneWait);
        uploadWatchData();
        watchEnable(uploadID);
        return watchID;
    }
    
    /**
     * Waits for the first matching watch and disables all watches afterwards.
	 * @param secTimeout
	 * @return The upload ID of the matched watch, or 0 if none matched.
	 */
    public int waitEvent(double secTimeout)
    {
        int result = 0;
        // secTimeout is converted to milliseconds by truncation: 2.5 gives 2500 and 0.0004 gives
        // 0.
        WaitMatch[] matches = waitForWatches((long)(secTimeout*1000));
        // Stops at the first matched watch that was created through an addWatch* method, skipping
        // matches whose watch ID is not in m_oldWatchIDMap. A null array yields 0, and an upload
        // ID of 0 cannot be told apart from no match.
        for (int i = 0; matches != null && i < matches.length && result == 0; i++){
        	int watchID = matches[i].getWatchID();
        	if(matches[i].isMatched() && m_oldWatchIDMap.containsValue(watchID)){
        		result = m_oldWatchIDMap.getKey(watchID);
        	}
        }
        
        // All watches are disabled after every wait, matched or not, so they must be enabled again
        // before the next waitEvent.
        watchDisableAll();
        return result;
    }
        
    /**
     * Uploads all the watch data to the ensemble.
     */
    public void uploadWatchData()
    {
        uploadWatches();
    }
        
    /**
     * Clears the upload ID mapping and all watches.
     */
    public void clearWatchData()
    {
        // After this, waitEvent returns 0 for every match, and watchEnable ignores all earlier
        // upload IDs.
        m_oldWatchIDMap.clear();
        clearWatches();
    }
    
    /**
     * <p>Disables all of the watches on the device.</p>
     */
    public void watchDisableAll(){
    	disableWatches();
    }
    
    /**
     * <p>Extracts text using the foreground color if <code><strong>colorIsForegroundOrBackground</strong></code> is 0,
     * otherwise using the background color.</p>
     * 
     * @param foregroundColor
     * @param backgroundColor
     * @param colorIsForegroundOrBackground
     * @param threshold
     * @return
     */
    protected String extractText(int foregroundColor, int backgroundColor,
            int colorIsForegroundOrBackground, int threshold)
    {
        TextHelper helper = new TextHelper();
        helper.setThreshold(threshold);
        // Only 0 selects the foreground color; every other value selects the background color. The
        // unused color argument is ignored.
        if (colorIsForegroundOrBackground==0) {
            helper.setUseForeground(true);
            helper.setColor(foregroundColor);
        } else {
            helper.setUseBackground(true);
            helper.setColor(backgroundColor);
        }
        
        return extractText(helper);
    }

    protected String extractText(int foregroundColor, int backgroundColor,
            int colorIsForegroundOrBackground)
    {
        // A threshold of 0 is used when none is given.
        return extractText(foregroundColor, backgroundColor, colorIsForegroundOrBackground, 0);
    }

    /**
	 * @param foregroundColor
	 * @return
	 */
    public String extractText(int foregroundColor)
    {
        return extractText(foregroundColor, 0, 0);
    }

    /**
	 * @param foregroundColor
	 * @return
	 */
    public String extractTextUsingForegroundColor(int foregroundColor)
    {
        // Makes the same call as extractText(int).
        return extractText(foregroundColor, 0, 0);
    }
    
    /**
	 * @param foregroundColor
	 * @param threshold
	 * @return
	 */
    public String extractTextUsingForegroundColor(int foregroundColor, int threshold)
    {
        return extractText(foregroundColor, 0, 0, threshold);
    }

    /**
	 * @param backgroundColor
	 * @return
	 */
    public String extractTextUsingBackgroundColor(int backgroundColor)
    {
        return extractText(0, backgroundColor, 1);
    }
    
    /**
	 * @param backgroundColor
	 * @param threshold
	 * @return
	 */
    public String extractTextUsingBackgroundColor(int backgroundColor, int threshold)
    {
        return extractText(0, backgroundColor, 1, threshold);
    }
    
    /**
     * <p>If there are any status triggers associated to the current mobile project they will be called.</p>
     * @param stepID
     * @param stepName
     * @param variables
     */
    public void reportStatusAtStepStart(int stepID, String stepName, Stringtable variables)
    {
        Map<String, String> map = new HashMap<String, String>();
        // Copies the table into a HashMap so the Map overload does the work. variables must not be
        // null.
        for (String key : variables.keys())
            map.put(key, variables.get(key));

        reportStatusAtStepStart(stepID, stepName, map);
    }
    
    /**
     * <p>If there are any status triggers associated to the current mobile project they will be called.</p>
     * @param stepID
     * @param stepName
     * @param variables
     */
    public void reportStatusAtStepEnd(int stepID, String stepName, Stringtable variables)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : variables.keys())
            map.put(key, variables.get(key));

        reportStatusAtStepEnd(stepID, stepName, map);
    }
    
    /**
     * <p>If there are any status triggers associated to the current mobile project they will be called.</p>
     * @param stepID
     * @param stepName
     * @param variables
     */
    public void reportStatusAtStepStart(int stepID, String stepName, Map<String,String> variables)
    {
    	// m_testManager may be null, in which case nothing is reported, but checkShutdown still
    	// runs after every report.
    	if (m_testManager != null)
    		m_testManager.reportStatusAtStepStart(getDeviceIF(), stepID, stepName, variables,
    				m_originalPos);
    	
    	checkShutdown();
    }
    
    /**
     * <p>If there are any status triggers associated to the current mobile project they will be called.</p>
     * @param stepID
     * @param stepName
     * @param variables
     */
    public void reportStatusAtStepEnd(int stepID, String stepName, Map<String,String> variables)
    {
    	if (m_testManager != null)
    		m_testManager.reportStatusAtStepEnd(getDeviceIF(), stepID, stepName, variables, 
    				m_originalPos);
    	
    	checkShutdown();
    }
    
    /**
     * 
     * If the simcardId belongs to one of the owning customer's SIMs it will 
     * lock that SIM's switch position for this device.  Otherwise, when disconnecting,
     * the SIM card is unlocked.
     * 
     * @param connectHardware - Forcing in a boolean so the connect and disconnect method signatures
     * can match
     * @param simcardId
     */
    public void connectSimcard(boolean connectHardware, int simcardId)
    {
        DeviceIF deviceIF = getDeviceIF();
        // When connectHardware is false, simcardId is ignored and the SIM card is unlocked.
        if (connectHardware)
        {
        	// m_testManager must be non-null here. Only the first customer SIM whose ID matches
        	// and that has a SIM card is locked. If none matches, nothing is locked and no error
        	// is raised.
        	final CustomerSim[] sims = ProjectUtils.getOwningCustomer(m_testManager.getActiveScript().getScriptset().getProject()).getCustomerSims();
        	for (CustomerSim csim : sims)
        	{
        		if (csim != null && csim.getSimCardID() == simcardId && csim.getSimCard() != null)
        		{
        			deviceIF.lockSimcard(csim.getSimCard().getSimSwitchPosition());
        			return;
        		}
        	}
        }
        else
        	deviceIF.unlockSimcard();
    }
    
    /**
     * If the action is either "0" or "1" then it will stop or start the VQM monitoring
     * 
     * @param action
     * @param kpiGroupId
     * @param frameRate
     */
    public void vqmCommand(String action, String kpiGroupId, String frameRate)
    {
        DeviceIF deviceIF = getDeviceIF();		        
        // Only the exact strings "0" and "1" act. null or any other value is logged and ignored.
        if ("0".equals(action))
        {
            VMonitorStop stopMessage = new VMonitorStop();
            stopMessage.send(deviceIF);
        }
        else if ("1".equals(action))
        {
        	KpiGroup kpiGroup = null;
    		final KpiGroup[] kpiGroups = ProjectUtils.getOwningCustomer(m_testManager.getActiveScript().getScriptset().getProject()).getKpiGroups();
    		// kpiGroupId must parse as an int, or a NumberFormatException is thrown. If no group
    		// has that ID, the broadcaster is created with a null group.
    		final int iKpi = Integer.parseInt(kpiGroupId);
    		for (int i = 0; i < kpiGroups.length; i++)
    		{
    			if (kpiGroups[i].getID() == iKpi)
    			{
    				kpiGroup = kpiGroups[i];
    				break;
    			}
    		}
    		
        	KpiDataBroadcaster broadcaster = new KpiDataBroadcaster(deviceIF, kpiGroup);
        	
            deviceIF.setKpiDataBroadcaster(broadcaster);
        }
        else 
        {
        	Log.debug3("VQM", "You can either start (1) or stop (0) VQM. But this action is unknown: " + action);
            return;
        }
    }
    
    /**
     * Runs the given program with its arguments and optionally waits for it to finish.
     * @param path
     * @param args
     * @param wait
     */
    public void executeCommand(String path, String args, boolean wait)
    {
        // Runtime.exec(String) splits the command on whitespace, so a path or argument containing
        // spaces becomes several tokens.
        String command = path + " " + args;
        try
        {
            Process process = Runtime.getRuntime().exec(command);
            if (process != null)
            {
                // Both output streams are drained on background threads so the process cannot
                // block on a full pipe buffer, whether or not the caller waits.
                drainStream(process.getInputStream());
                drainStream(process.getErrorStream());
                if (wait)
                    process.waitFor();
            }
        }
        catch (Exception ex)
        {
        	// Failures to start or wait for the process are logged and not rethrown.
        	Log.error(ex);
        }
    }
    
    /**
     * Reads the given stream to its end in a background thread and closes it.
     * @param stream
     */
    private static void drainStream(final InputStream stream)
    {
        Thread drainer = new Thread(new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[1024];
                try (InputStream in = stream)
                {
                    // Output is discarded. The loop ends at end of stream or on any read error,
                    // and try-with-resources closes the stream either way.
                    while (in.read(buffer) != -1)
                    {
                    }
                }
                catch (IOException e)
                {
                }
            }
        });
        // The thread is a daemon so that a process which never closes its output does not keep the
        // JVM alive.
        drainer.setDaemon(true);
        drainer.start();
    }
    
    /**
     * Will return the timer helper of the test manager
     * @return
     */
    public TimerHelper getTimerHelper() 
    {
    	// m_testManager must be non-null.
    	return m_testManager.getTimerHelper();
    }
    
    /**
     * Will return the time of the timer with the name supplied or -1.
     * @param string
     * @return
     */
    public long getTimeInMilliseconds(String string) 
    {
        // Returns -1 when the test manager has no timer helper; m_testManager itself must be
        // non-null.
        if(m_testManager.getTimerHelper() != null)
            return m_testManager.getTimerHelper().getTimeInMilliseconds(string);
        else
            return -1;
    }
    
    /**
     * The original slot that this device was called from by the script
     * @return
     */
    public int getOriginalSlotPosition() 
    {
        return m_originalPos;
    }
	
    /**
     * <p>Locks the device as configured by the given helper.</p>
     * 
     * @param helper The helper used to configure the lock operation
     * @return Returns an object containing the resulting status of the operation
     */
    public abstract DeviceStatus lock(LockHelper helper);
    
    /**
     * <p>
     * Releases the lock on the device.
     * </p> 
     */
    public abstract void unlock();
    
    /**
     * <p>
     * Releases the lock on the device as configured by the given helper.
     * </p> 
     * 
     * @param helper More information on the operations to perform while unlocking.
     */
    public abstract void unlock(UnlockHelper helper);
	
	public abstract void disconnect();
	
	public abstract DeviceStatus getDeviceStatus();
	
	public abstract void sendKeys(String keys, KeyMode keyMode, KeysHelper helper);
	
	public abstract void sendTouchClick(Point location, KeyMode keyMode, KeysHelper helper);
	
	public abstract void addImageWatch(int watchID, ImageHelper helper);
	
	public abstract void addTextWatch(int watchID, String watchText, com.mc.api.device.helper.TextHelper helper);
	
	public abstract void addAudioWatch(int watchID, AudioHelper helper);
	
	public abstract void playAudio(AudioHelper helper);
	
	public abstract boolean uploadWatch(int watchID);
	
	public abstract int[] uploadWatches();
	
	public abstract boolean isWatchUploaded(int watchID);
	
	public abstract boolean enableWatch(int watchID);
	
	public abstract boolean disableWatch(int watchID);
	
	public abstract void disableWatches();
	
	public abstract void clearWatches();
	
	public abstract void clearWatches(int[] watchIDs);
	
	public abstract WatchMatch waitForWatch(long timeout, int watchID);
	
	@Deprecated
	public abstract WatchMatch[] waitForWatches(long timeout, int[] watchIDs);
	
	public abstract WatchResult waitForResult(long timeout, int[] watchIDs, StopInformer stopInformer);
	
	public abstract WatchMatch[] waitForWatches(long timeout);
	
	public abstract String extractText(com.mc.api.device.helper.TextHelper helper);
	
	public abstract void sendSMS(int smsID);
	
	public abstract void sendSMS(String sms);
	
	public abstract void sendOpenBrowserCommand(String url);
	
	public abstract void netMessageCompleteEvent(NetSession session, NetMessage message);
	
	protected abstract DeviceIF getDeviceIF();
	
	protected abstract void checkShutdown();
	
	/**
	 * <p>Tells the mobile device using the ensemble to start a trace on the network depending on the following parameters.</p>
	 * 
	 * @param traceFilename - Filename used to identify the trace
	 * @param encoderName - Name of the file encoder used when writing a trace file.
	 * @param traceMode - "trace" if all data is to be logged, "filter" if only a subset of data should be logged.
	 * @param filterName - Filter name if trace mode is "filter", otherwise null.
	 */
	public abstract int sendStartTrace(String traceFilename, String encoderName, String traceMode, String filterName);
	
	public abstract TraceResponse sendStopTrace(String traceName);

	/**
	 * Sleeps for the given number of seconds, rounded up to whole seconds.
	 */
	private void processWait(double wait)
	{
		// Rounds up before converting to milliseconds: 0.9 gives 1000 ms, 1.2 gives 2000 ms and 0
		// gives no sleep. wait must stay above -1, because -1.5 rounds to -1 and Thread.sleep
		// rejects the resulting -1000 with an IllegalArgumentException. Above 2147483 seconds the
		// multiplication overflows int. An interrupt ends the sleep early, and the interrupt flag
		// is set again so callers can still see it.
		int timeToSleep = (int)Math.ceil(wait) * 1000;
		try
		{
			Thread.sleep(timeToSleep);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
