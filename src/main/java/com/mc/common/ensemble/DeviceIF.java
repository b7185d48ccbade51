package com.mc.common.ensemble;

import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.event.callback.IAudioEvent;
import com.mc.common.event.callback.IDeviceUIEvent;
import com.mc.common.event.callback.IImageEvent;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.util.tunnel.TunnelInitInfo;
import com.mc.common.util.tunnel.deviceLog.DeviceLogSupport;
import com.mc.common.vqm.KpiDataBroadcaster;
import com.mc.net.NetClient;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.AdbCommand;
import com.mc.netobjects.AudioChunk;
import com.mc.netobjects.AudioControl;
import com.mc.netobjects.CaptureData;
import com.mc.netobjects.CaptureRequest;
import com.mc.netobjects.CaptureResponse;
import com.mc.netobjects.DeviceActivity;
import com.mc.netobjects.DeviceDisplayText;
import com.mc.netobjects.DeviceEvent;
import com.mc.netobjects.DeviceLogLine;
import com.mc.netobjects.DeviceLogRequest;
import com.mc.netobjects.DeviceStatus;
import com.mc.netobjects.DeviceStatusRequest;
import com.mc.netobjects.EnsembleLogin;
import com.mc.netobjects.EnsembleLoginResponse;
import com.mc.netobjects.GetSimStatus;
import com.mc.netobjects.HardwareControl;
import com.mc.netobjects.LockDeviceRequest;
import com.mc.netobjects.LockDeviceResponse;
import com.mc.netobjects.OnDeviceCommandResponseMsg;
import com.mc.netobjects.PressKeys;
import com.mc.netobjects.SaveCapture;
import com.mc.netobjects.SaveCaptureResponse;
import com.mc.netobjects.SimCardResponse;
import com.mc.netobjects.SimCardStatus;
import com.mc.netobjects.SimLockRequest;
import com.mc.netobjects.SimStatus;
import com.mc.netobjects.TunnelRequest;
import com.mc.netobjects.UnlockDeviceRequest;
import com.mc.netobjects.VMonitorStart;
import com.mc.netobjects.VMonitorStop;
import com.mc.netobjects.VideoCaptureParams;
import com.mc.netobjects.VideoFrame;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the ensemble server hosting one device, made by EnsembleManager.
 * 
 * <p>
 * After connecting, the client logs in with the access session's ID (EnsembleLogin). The server
 * then pushes a DeviceStatus, and again whenever the device's state changes; the status getters
 * give the last one. Locks are asked for with LockDeviceRequest: the lock flags follow the server's
 * answer and its status pushes, never anything decided here. While the session holds the MONITOR
 * lock the server pushes VideoFrames (see getImageManager). Keys, watches, captures, audio,
 * applications, SIM, traces and adb commands are messages sent to this connection, by the methods
 * here or by callers with the message classes.
 */
public class DeviceIF extends NetClient {

	private static final int LOGIN_TIMEOUT_SEC = 30;
	private static final int STATUS_TIMEOUT_SEC = 20;
	private static final int REQUEST_TIMEOUT_SEC = 30;
	private static final int CAPTURE_TIMEOUT_SEC = 300;
	private static final int ADB_TIMEOUT_SEC = 120;

	/** The device's ping service, kept here by WifiPingService */
	public Object wifiPingService;

	private final EnsembleManager manager;
	private final Device device;
	private final Object syncObject = new Object();
	private final Object connectLock = new Object();
	private final Object commandListLock = new Object();
	private final Object statusLock = new Object();
	private final KeyGeneric keyManager = new KeyGeneric(this);
	private final IImageManager imageManager = new IImageManager(this);
	private final List<IAudioEvent> audioListeners = new CopyOnWriteArrayList<IAudioEvent>();
	private final HardwareControl hardwareState = new HardwareControl();
	private final DeviceLogSupport logSupport = new DeviceLogSupport() {
		@Override
		protected void requestLogging(boolean on) {
			DeviceLogRequest request = new DeviceLogRequest();
			request.setEnabled(on);
			request.send(DeviceIF.this);
		}
	};
	private Object commandList;
	private volatile boolean loggedIn;
	private volatile boolean everLoggedIn;
	private volatile int serverProtocol;
	private volatile DeviceStatus status;
	private volatile boolean lockedPrimary;
	private volatile boolean lockedMonitor;
	private volatile boolean lockedTest;
	private volatile boolean lockedSubtest;
	private volatile boolean audioEnabled;
	private volatile boolean simConnected;
	private volatile int simPosition;

	DeviceIF(EnsembleManager manager, Device device, String host, int port) {
		super("Ensemble " + device.getName(), host, port, false);
		this.manager = manager;
		this.device = device;
		addMessageListener(new INetMessageEvent() {
			@Override
			public void netMessageCompleteEvent(NetSession session, NetMessage message) {
				handlePush(message);
			}
		});
	}

	// ---- identity

	public Device getDevice() {
		return device;
	}

	/**
	 * @return the device's database ID
	 */
	public int getDeviceID() {
		return device.getID();
	}

	public String getDisplayName() {
		return device.getName() + " (" + device.getJumperPosition() + ")";
	}

	public DataAccess getDataAccess() {
		return manager.getDataAccess();
	}

	/**
	 * @return the object to synchronize on for jobs on the device that must not overlap
	 */
	public Object getSyncObject() {
		return syncObject;
	}

	/**
	 * @return the object the creator makes for this device, made at the first call
	 */
	public Object getCommandList(DeviceIFObjectCreator creator) {
		synchronized (commandListLock) {
			if (commandList == null)
				commandList = creator.create(this);
			return commandList;
		}
	}

	/**
	 * @return what drives that part of the device, null if it has no such part
	 */
	public Platform getComponentPlatform(PlatformComponentType componentType) {
		return Platform.getDevicePlatform(device, componentType);
	}

	/**
	 * @return true if software on the device drives a part of it
	 */
	public boolean hasSoftwareIntegration() {
		for (PlatformComponentType type : PlatformComponentType.values()) {
			Platform platform = getComponentPlatform(type);
			if (platform != null && platform != Platform.HARDWARE)
				return true;
		}
		return false;
	}

	// ---- connection

	/**
	 * Connects and logs in, unless connected; the UI callback is told about failures
	 * 
	 * @param waitForStatus
	 *            then wait for the device's status
	 */
	public void connectToEnsemble(boolean waitForStatus) {
		synchronized (connectLock) {
			if (!getIsConnected() && !login())
				return;
		}
		if (waitForStatus)
			waitForDeviceStatus(STATUS_TIMEOUT_SEC);
	}

	/**
	 * Closes the connection on purpose (the connection is made again when needed)
	 */
	public void disconnectFromDevice() {
		plannedDisconnect();
		connectionClosed();
	}

	/**
	 * @return true when connected and logged in
	 */
	public boolean getIsConnected() {
		return loggedIn && isConnected();
	}

	/**
	 * @return the protocol version of the server (0 before the login)
	 */
	public int getServerProtocol() {
		return serverProtocol;
	}

	/**
	 * Tells the server that the device is in use
	 */
	public void setActivity() {
		if (getIsConnected())
			new DeviceActivity().send(this);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		connectionClosed();
	}

	private boolean login() {
		IDeviceUIEvent callback = manager.getDeviceUICallback();
		try {
			connect();
		} catch (NetException e) {
			Log.error(DeviceIF.class, e.getMessage());
			if (callback != null)
				callback.eventEnsembleConnectError(this, e.getMessage());
			return false;
		}
		DataAccess dataAccess = getDataAccess();
		EnsembleLogin login = new EnsembleLogin();
		login.setSessionID(dataAccess == null ? null : dataAccess.getDataNetwork().getSessionID());
		login.setSessionName(dataAccess == null ? null : dataAccess.getDeviceSessionName());
		login.setDeviceID(device.getID());
		login.setMCD(device.getJumperPosition());
		login.setHostname(localHostName());
		synchronized (statusLock) {
			status = null;
		}
		EnsembleLoginResponse response = EnsembleLoginResponse.factory(login.sendSync(this, LOGIN_TIMEOUT_SEC));
		if (response == null || !response.getSuccess()) {
			plannedDisconnect();
			if (response == null) {
				Log.error(DeviceIF.class, "No answer to the login to the ensemble server of " + getDisplayName());
				if (callback != null)
					callback.eventEnsembleConnectError(this, "The ensemble server did not answer the login");
			} else {
				Log.error(DeviceIF.class, "Login to the ensemble server of " + getDisplayName() + " refused"
						+ (response.getInvalidDevice() ? ": device not hosted there" : "")
						+ (response.getBadSession() ? ": unknown session" : ""));
				if (callback != null)
					callback.eventEnsembleAuthError(this, response.getInvalidDevice(), response.getBadSession(), everLoggedIn);
			}
			return false;
		}
		serverProtocol = response.getServerProtocol();
		loggedIn = true;
		everLoggedIn = true;
		if (callback != null)
			callback.eventEnsembleConnectedEvent(this);
		return true;
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	@Override
	protected void onConnectionLost(String reason) {
		connectionClosed();
		IDeviceUIEvent callback = manager.getDeviceUICallback();
		if (callback != null)
			callback.eventEnsembleNotConnected(this);
	}

	private void connectionClosed() {
		loggedIn = false;
		lockedPrimary = lockedMonitor = lockedTest = lockedSubtest = false;
		synchronized (statusLock) {
			status = null;
			statusLock.notifyAll();
		}
		imageManager.clear();
	}

	// ---- locks and status

	/**
	 * Asks the server for locks; the lock flags are set when the server grants them
	 * 
	 * @param sessionName
	 *            the name other users see, null for the access session's
	 * @param waitInQueue
	 *            join the device's queue when another user holds it
	 * @param timeoutMs
	 *            how long to wait for the answer
	 * @return the server's answer, null when there is none (not connected, time-out)
	 */
	public LockDeviceResponse lockDevice(boolean primary, boolean monitor, boolean test, boolean subtest, int userUsageID,
			int customerUsageID, int customerPackageInstanceID, String sessionName, int billingCodeID, boolean waitInQueue,
			String reservationID, int reservationMinutes, long timeoutMs) {
		connectToEnsemble(false);
		if (!getIsConnected())
			return null;
		LockDeviceRequest request = new LockDeviceRequest();
		request.setLockPrimary(primary);
		request.setLockMonitor(monitor);
		request.setLockTest(test);
		request.setLockSubtest(subtest);
		request.setUserUsageID(userUsageID);
		request.setCustomerUsageID(customerUsageID);
		request.setCustomerPackageInstanceID(customerPackageInstanceID);
		DataAccess dataAccess = getDataAccess();
		request.setSessionName(sessionName != null || dataAccess == null ? sessionName : dataAccess.getDeviceSessionName());
		request.setBillingCodeID(billingCodeID);
		request.setWaitInQueue(waitInQueue);
		request.setReservationID(reservationID);
		request.setReservationMinutes(reservationMinutes);
		int seconds = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (timeoutMs + 999L) / 1000L));
		LockDeviceResponse response = LockDeviceResponse.factory(request.sendSync(this, seconds));
		if (response != null && response.getSuccess()) {
			lockedPrimary |= primary;
			lockedMonitor |= monitor;
			lockedTest |= test;
			lockedSubtest |= subtest;
		}
		return response;
	}

	/**
	 * Releases locks; the lock flags follow the status the server sends
	 * 
	 * @param wait
	 *            wait for the server's answer
	 */
	public void unlockDevice(boolean primary, boolean test, boolean monitor, boolean subtest, boolean wait) {
		if (!getIsConnected())
			return;
		UnlockDeviceRequest request = new UnlockDeviceRequest();
		request.setUnlockPrimary(primary);
		request.setUnlockTest(test);
		request.setUnlockMonitor(monitor);
		request.setUnlockSubtest(subtest);
		if (wait)
			request.sendSync(this, REQUEST_TIMEOUT_SEC);
		else
			request.send(this);
	}

	public boolean getIsLockedPrimary() {
		return lockedPrimary;
	}

	public boolean getIsLockedMonitor() {
		return lockedMonitor;
	}

	public boolean getIsLockedTest() {
		return lockedTest;
	}

	public boolean getIsLockedSubtest() {
		return lockedSubtest;
	}

	public boolean getIsLockedAnyLock() {
		return lockedPrimary || lockedMonitor || lockedTest || lockedSubtest;
	}

	/**
	 * Connects if needed and waits for the device's status
	 * 
	 * @return true when a status has come since the login
	 */
	public boolean waitForDeviceStatus(int seconds) {
		connectToEnsemble(false);
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (statusLock) {
			try {
				long left;
				while (status == null && getIsConnected() && (left = end - System.currentTimeMillis()) > 0)
					statusLock.wait(Math.min(left, 500L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return status != null;
		}
	}

	/**
	 * Asks the server for the device's status without waiting
	 */
	public void requestDeviceStatusUsingWebAPI() {
		requestDeviceStatusUsingWebAPI(false);
	}

	/**
	 * Asks the server for the device's status
	 * 
	 * @param wait
	 *            wait until it has come
	 */
	public void requestDeviceStatusUsingWebAPI(boolean wait) {
		connectToEnsemble(false);
		if (!getIsConnected())
			return;
		if (wait)
			new DeviceStatusRequest().sendSync(this, STATUS_TIMEOUT_SEC);
		else
			new DeviceStatusRequest().send(this);
	}

	public boolean getDeviceOnline() {
		DeviceStatus s = status;
		return s != null && s.getIsOnline();
	}

	/**
	 * @return true when nobody holds a lock on the device
	 */
	public boolean getDeviceAvailable() {
		DeviceStatus s = status;
		return s != null && s.getIsAvailable();
	}

	public boolean getDeviceBeingCleaned() {
		DeviceStatus s = status;
		return s != null && s.getIsBeingCleaned();
	}

	/**
	 * @return the user holding a lock on the device, "" if none
	 */
	public String getDeviceOwner() {
		DeviceStatus s = status;
		return s == null || s.getOwner() == null ? "" : s.getOwner();
	}

	public int getDeviceOwnerUserID() {
		DeviceStatus s = status;
		return s == null ? 0 : s.getOwnerUserID();
	}

	/**
	 * @return the server's description of the device's state, "" before the first status
	 */
	public String getDeviceStatus() {
		DeviceStatus s = status;
		return s == null || s.getStatus() == null ? "" : s.getStatus();
	}

	public int getDeviceWaitQueueSize() {
		DeviceStatus s = status;
		return s == null ? 0 : s.getWaitQueueSize();
	}

	private void applyStatus(DeviceStatus newStatus) {
		lockedPrimary = newStatus.getIsLockedPrimary();
		lockedMonitor = newStatus.getIsLockedMonitor();
		lockedTest = newStatus.getIsLockedTest();
		lockedSubtest = newStatus.getIsLockedSubtest();
		audioEnabled = newStatus.getIsAudioEnabled();
		simConnected = newStatus.getIsSimConnected();
		simPosition = newStatus.getSimPosition();
		HardwareControl hardware = newStatus.getHardware();
		if (hardware != null) {
			synchronized (hardwareState) {
				hardwareState.setEnableBattery(hardware.getEnableBattery());
				hardwareState.setEnableBrightLED(hardware.getEnableBrightLED());
				hardwareState.setEnableDataCable(hardware.getEnableDataCable());
				hardwareState.setEnableLowBattery(hardware.getEnableLowBattery());
				hardwareState.setEnableRfSwitch(hardware.getEnableRfSwitch());
				hardwareState.setEnableUSBPower(hardware.getEnableUSBPower());
				hardwareState.setEnableWallPower(hardware.getEnableWallPower());
				hardwareState.setOrientationState(hardware.getOrientationState());
			}
		}
		synchronized (statusLock) {
			status = newStatus;
			statusLock.notifyAll();
		}
	}

	// ---- SIM

	/**
	 * Connects the SIM card at that position of the SIM switch, without waiting
	 */
	public void lockSimcard(int position) {
		SimLockRequest request = new SimLockRequest();
		request.setPosition(position);
		request.setConnect(true);
		request.send(this);
	}

	/**
	 * Connects the SIM card at that position of the SIM switch
	 * 
	 * @return the server's answer, null when there is none
	 */
	public SimCardResponse lockSimcardSync(int position) {
		SimLockRequest request = new SimLockRequest();
		request.setPosition(position);
		request.setConnect(true);
		SimCardResponse response = SimCardResponse.factory(request.sendSync(this, REQUEST_TIMEOUT_SEC));
		if (response != null) {
			simConnected = response.getIsConnected();
			if (simConnected)
				simPosition = position;
		}
		return response;
	}

	/**
	 * Releases the connected SIM card
	 */
	public void unlockSimcard() {
		SimLockRequest request = new SimLockRequest();
		request.setConnect(false);
		request.send(this);
	}

	public boolean isSimConnected() {
		return simConnected;
	}

	/**
	 * @return the position of the connected SIM card, 0 if none
	 */
	public int getSimcardConnectedPosition() {
		return simConnected ? simPosition : 0;
	}

	/**
	 * Asks the server which SIM card is connected to the device
	 */
	public void getSimCardsStatusSync() {
		SimStatus simStatus = SimStatus.factory(new GetSimStatus().sendSync(this, REQUEST_TIMEOUT_SEC));
		if (simStatus == null)
			return;
		int position = 0;
		for (SimCardStatus card : simStatus.getSimCardStatus()) {
			if (card.getLockedByDevice() == getDeviceID())
				position = card.getSimPosition();
		}
		simPosition = position;
		simConnected = simStatus.getIsSimConnected();
	}

	// ---- keys, display, hardware

	public KeyGeneric getKeyManager() {
		return keyManager;
	}

	public void sendPressKeys(PressKeys pressKeys) {
		pressKeys.send(this);
	}

	/**
	 * Shows a text over the device's screen image; "" clears it
	 */
	public void sendDeviceDisplay(String text) {
		DeviceDisplayText message = new DeviceDisplayText();
		message.setText(text);
		message.send(this);
	}

	/**
	 * @return the hardware state as the server last reported it; change it, then sendHardwareState
	 */
	public HardwareControl getHardwareState() {
		return hardwareState;
	}

	/**
	 * Sends the hardware state (getHardwareState) to the server
	 */
	public void sendHardwareState() {
		synchronized (hardwareState) {
			hardwareState.send(this);
		}
	}

	private HardwareControl reportedHardware() {
		DeviceStatus s = status;
		return s == null || s.getHardware() == null ? hardwareState : s.getHardware();
	}

	public boolean getBatteryConnected() {
		return reportedHardware().getEnableBattery();
	}

	public boolean getChargerConnected() {
		return reportedHardware().getEnableWallPower();
	}

	public boolean getDataCableConnected() {
		return reportedHardware().getEnableDataCable();
	}

	public boolean getBrightLEDEnabled() {
		return reportedHardware().getEnableBrightLED();
	}

	public boolean getLowBattery() {
		return reportedHardware().getEnableLowBattery();
	}

	public boolean getRfSwitch() {
		return reportedHardware().getEnableRfSwitch();
	}

	public boolean getUSBPower() {
		return reportedHardware().getEnableUSBPower();
	}

	/**
	 * @return the orientation as Orientation.getNetID gives it
	 */
	public int getOrientationState() {
		return reportedHardware().getOrientationState();
	}

	public boolean getFlipClosed() {
		return getOrientationState() != Orientation.OPEN.getNetID();
	}

	public boolean isLcdLightOn() {
		DeviceStatus s = status;
		return s != null && s.getIsLcdLightOn();
	}

	// ---- screen and video

	public IImageManager getImageManager() {
		return imageManager;
	}

	/**
	 * @return the manager of full-size snapshots (the image manager)
	 */
	public IImageManager getTivoControlManager() {
		return imageManager;
	}

	/**
	 * @return the manager of the video's zoom (the image manager)
	 */
	public IImageManager getVideoQualityManager() {
		return imageManager;
	}

	/**
	 * @return the current screen image, from the server; null if it sends none
	 */
	public ImageWrapper getVideoFrame() {
		return imageManager.fetchFrame(-1, 0);
	}

	/**
	 * @return the index of the latest video frame, 0 if unknown
	 */
	public int getVideoFrameID() {
		return imageManager.getVideoFrameID();
	}

	/**
	 * @param refresh
	 *            ask the server even when the frame is kept here
	 * @return the frame of that index, null if the server has none
	 */
	public FrameData getFirstFrame(int frameID, boolean refresh) {
		ImageWrapper image = imageManager.getFrame(frameID, 0, refresh);
		return image == null ? null : new FrameData(image);
	}

	/**
	 * @return the frame shown step indexes after frameID, null if the server has none
	 */
	public FrameData getNextFrame(int frameID, int step, boolean refresh) {
		ImageWrapper image = imageManager.getFrame(frameID, step, refresh);
		return image == null ? null : new FrameData(image);
	}

	public void addImageListener(IImageEvent listener) {
		imageManager.addListener(listener);
	}

	public void removeImageListener(IImageEvent listener) {
		imageManager.removeListener(listener);
	}

	// ---- captures kept on the ensemble server

	/**
	 * @return the ID of the capture of that frame, null if the server made none
	 */
	public String saveServerImage(int frameIndex, ProgressListener listener) {
		String captureID = saveCapture(SaveCapture.IMAGE, frameIndex, frameIndex, null);
		if (listener != null) {
			if (captureID != null)
				listener.notifyCompleted();
			else
				listener.notifyError("No image captured on " + getDisplayName());
		}
		return captureID;
	}

	/**
	 * @return the IDs of the captures made, in the order of the frames
	 */
	public List<String> saveServerImages(List<Integer> frameIndices, ProgressListener listener) {
		List<String> captureIDs = new ArrayList<String>();
		for (int frameIndex : frameIndices) {
			String captureID = saveCapture(SaveCapture.IMAGE, frameIndex, frameIndex, null);
			if (captureID != null)
				captureIDs.add(captureID);
			if (listener != null)
				listener.notifyProgress(captureIDs.size() * 100 / frameIndices.size());
		}
		if (listener != null)
			listener.notifyCompleted();
		return captureIDs;
	}

	/**
	 * @param waitForUpload
	 *            upload the capture to the results and wait for it
	 * @return the ID of the capture, null if the server made none
	 */
	public String saveAudio(int startFrameIndex, int endFrameIndex, boolean waitForUpload) {
		String captureID = saveCapture(SaveCapture.AUDIO, startFrameIndex, endFrameIndex, null);
		if (captureID != null && waitForUpload)
			uploadAndWait(captureID);
		return captureID;
	}

	/**
	 * @param waitForUpload
	 *            upload the capture to the results and wait for it
	 * @param listener
	 *            told when done, may be null
	 * @return the ID of the capture, null if the server made none
	 */
	public String saveVideo(int startFrameIndex, int endFrameIndex, boolean waitForUpload, VideoCaptureParams params,
			ProgressListener listener) {
		String captureID = saveCapture(SaveCapture.VIDEO, startFrameIndex, endFrameIndex, params);
		boolean done = captureID != null && (!waitForUpload || uploadAndWait(captureID));
		if (listener != null) {
			if (done)
				listener.notifyCompleted();
			else
				listener.notifyError("Video capture failed on " + getDisplayName());
		}
		return captureID;
	}

	/**
	 * Captures a video on the server and writes it to a temporary file
	 * 
	 * @return the file, null on failure
	 */
	public File saveVideoToFile(int startFrameIndex, int endFrameIndex, VideoCaptureParams params, ProgressListener listener) {
		String captureID = saveCapture(SaveCapture.VIDEO, startFrameIndex, endFrameIndex, params);
		byte[][] data = captureID == null ? null : getCapturePreviewData(new String[] { captureID });
		File file = null;
		if (data != null && data[0] != null) {
			String type = params == null || params.getVideoType() == null ? "video" : params.getVideoType().toLowerCase();
			try {
				file = File.createTempFile("capture-", "." + type);
				Files.write(file.toPath(), data[0]);
			} catch (IOException e) {
				Log.error("Cannot write the video of " + getDisplayName(), e);
				file = null;
			}
		}
		if (listener != null) {
			if (file != null)
				listener.notifyCompleted();
			else
				listener.notifyError("Video capture failed on " + getDisplayName());
		}
		return file;
	}

	/**
	 * Has the server upload the captures to the results, and waits for its answer
	 */
	public void uploadCaptures(String[] captureIDs) {
		captureRequest(CaptureRequest.UPLOAD, captureIDs).sendSync(this, CAPTURE_TIMEOUT_SEC);
	}

	/**
	 * Has the server drop the captures
	 */
	public void flushCaptures(String[] captureIDs) {
		captureRequest(CaptureRequest.FLUSH, captureIDs).send(this);
	}

	/**
	 * @return the data of each capture, null for one the server does not have; null if it does not
	 *         answer
	 */
	public byte[][] getCapturePreviewData(String[] captureIDs) {
		CaptureResponse response = CaptureResponse.factory(captureRequest(CaptureRequest.PREVIEW, captureIDs).sendSync(this,
				CAPTURE_TIMEOUT_SEC));
		if (response == null)
			return null;
		byte[][] data = new byte[captureIDs.length][];
		for (CaptureData capture : response.getCapture()) {
			for (int i = 0; i < captureIDs.length; i++) {
				if (capture.getCaptureID() != null && capture.getCaptureID().equals(captureIDs[i]))
					data[i] = capture.getData();
			}
		}
		return data;
	}

	private String saveCapture(String type, int startFrameIndex, int endFrameIndex, VideoCaptureParams params) {
		SaveCapture request = new SaveCapture();
		request.setCaptureType(type);
		request.setStartFrameID(startFrameIndex);
		request.setEndFrameID(endFrameIndex);
		if (params != null)
			request.setVideoCaptureParams(params);
		SaveCaptureResponse response = SaveCaptureResponse.factory(request.sendSync(this, CAPTURE_TIMEOUT_SEC));
		if (response == null || !response.getSuccess()) {
			Log.error(DeviceIF.class, "No " + type + " capture made on " + getDisplayName());
			return null;
		}
		return response.getCaptureID();
	}

	private boolean uploadAndWait(String captureID) {
		CaptureResponse response = CaptureResponse.factory(captureRequest(CaptureRequest.UPLOAD, new String[] { captureID })
				.sendSync(this, CAPTURE_TIMEOUT_SEC));
		return response != null && response.getSuccess();
	}

	private static CaptureRequest captureRequest(String action, String[] captureIDs) {
		CaptureRequest request = new CaptureRequest();
		request.setAction(action);
		for (String captureID : captureIDs)
			request.growCapture().setCaptureID(captureID);
		return request;
	}

	// ---- audio

	public void addAudioListener(IAudioEvent listener) {
		if (listener != null && !audioListeners.contains(listener))
			audioListeners.add(listener);
	}

	public void removeAudioListener(IAudioEvent listener) {
		audioListeners.remove(listener);
	}

	/**
	 * Turns the sending of the device's audio on or off
	 */
	public void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
		AudioControl message = new AudioControl();
		message.setEnabled(enabled);
		message.send(this);
	}

	public boolean getAudioEnabled() {
		return audioEnabled;
	}

	public int getAudioBufferSize() {
		DeviceStatus s = status;
		return s == null ? 0 : s.getAudioBufferSize();
	}

	// ---- adb, tunnels, device log, video quality

	/**
	 * Runs an adb command on the device
	 * 
	 * @return the answer; on time-out one whose exception tells so
	 */
	public OnDeviceCommandResponseMsg executeAdbCommand(String command, String args) {
		AdbCommand request = new AdbCommand();
		request.setCommand(command);
		request.setArgs(args);
		OnDeviceCommandResponseMsg response = OnDeviceCommandResponseMsg.factory(request.sendSync(this, ADB_TIMEOUT_SEC));
		if (response == null) {
			response = new OnDeviceCommandResponseMsg();
			response.getOnDeviceCommandResponseNetObj().setexception(
					("No answer from the ensemble server of " + getDisplayName() + " to adb " + command).getBytes(StandardCharsets.UTF_8));
		}
		return response;
	}

	/**
	 * Opens a tunnel of that type from here to the device
	 * 
	 * @param options
	 *            given to the server as they are, may be null
	 */
	public void initTunneling(TunnelInitInfo.Type type, String options) {
		TunnelRequest request = new TunnelRequest();
		request.setType(type.name());
		request.setOpen(true);
		request.setOptions(options);
		request.send(this);
	}

	/**
	 * @param force
	 *            close it even while it carries data
	 */
	public void terminateTunnel(boolean force) {
		TunnelRequest request = new TunnelRequest();
		request.setOpen(false);
		request.setForce(force);
		request.send(this);
	}

	public DeviceLogSupport getLogSupport() {
		return logSupport;
	}

	/**
	 * Starts the video quality monitoring the broadcaster describes; null stops it
	 */
	public void setKpiDataBroadcaster(KpiDataBroadcaster broadcaster) {
		if (broadcaster == null) {
			new VMonitorStop().send(this);
			return;
		}
		VMonitorStart start = new VMonitorStart();
		start.setKpiGroupID(broadcaster.getKpiGroupID());
		start.send(this);
	}

	// ---- messages from the server

	@Override
	protected void onMessageReceived(NetMessage message) {
		DeviceStatus newStatus = DeviceStatus.factory(message);
		if (newStatus != null) {
			applyStatus(newStatus);
			return;
		}
		VideoFrame frame = VideoFrame.factory(message);
		if (frame != null)
			imageManager.frameReceived(frame, message.getResponseTo() == 0);
	}

	/**
	 * Hands the pushes to the listeners (on the dispatcher thread)
	 */
	private void handlePush(NetMessage message) {
		VideoFrame frame = VideoFrame.factory(message);
		if (frame != null) {
			if (message.getResponseTo() == 0)
				imageManager.fireImage(frame.getFrameID());
			return;
		}
		DeviceStatus newStatus = DeviceStatus.factory(message);
		if (newStatus != null) {
			if (!newStatus.getIsLockedMonitor())
				imageManager.clear();
			return;
		}
		AudioChunk audio = AudioChunk.factory(message);
		if (audio != null) {
			for (IAudioEvent listener : audioListeners)
				listener.eventAudioData(audio.getData(), true);
			return;
		}
		DeviceLogLine logLine = DeviceLogLine.factory(message);
		if (logLine != null) {
			logSupport.messageReceived(logLine.getText());
			return;
		}
		DeviceEvent event = DeviceEvent.factory(message);
		if (event != null)
			deviceEvent(event);
	}

	private void deviceEvent(DeviceEvent event) {
		IDeviceUIEvent callback = manager.getDeviceUICallback();
		Log.info(DeviceIF.class, getDisplayName() + ": " + event.getKind() + " " + (event.getTitle() == null ? "" : event.getTitle())
				+ " " + (event.getReason() == null ? "" : event.getReason()));
		if (callback == null || event.getKind() == null)
			return;
		switch (event.getKind()) {
		case DeviceEvent.TIMEOUT_NEAR:
			callback.eventDeviceTimeoutNear(this, event.getMinutes());
			break;
		case DeviceEvent.LOCK_REVOKED:
			callback.eventDeviceLockRevoked(this, event.getReason());
			break;
		case DeviceEvent.REVOKED_FROM_QUEUE:
			callback.eventDeviceRevokedFromQueue(this, event.getReason());
			break;
		case DeviceEvent.AVAILABLE_FROM_QUEUE:
			callback.eventDeviceAvailableFromQueue(this);
			break;
		case DeviceEvent.RESERVATION_NEAR:
			callback.eventDeviceReservationNear(this, event.getMinutes());
			break;
		case DeviceEvent.REVOKE_AHEAD:
			callback.eventDeviceRevokeAheadWarning(this, event.getTitle(), event.getReason());
			break;
		case DeviceEvent.INFO:
			callback.eventEnsembleInfoMessage(event.getTitle(), event.getReason());
			break;
		default:
			break;
		}
	}

	@Override
	public String toString() {
		return "DeviceIF " + getDisplayName();
	}
}
