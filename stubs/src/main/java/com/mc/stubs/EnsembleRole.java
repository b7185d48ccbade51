package com.mc.stubs;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jsoup.nodes.Element;

import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeStatusMessage;
import com.mc.common.device_bridge.deviceCommands.DeviceCommandType;
import com.mc.common.video.DownloadFrameProvider;
import com.mc.common.video.MovieGenerator;
import com.mc.common.video.MovieSpecification;
import com.mc.net.NetMessage;
import com.mc.net.NetServer;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.AdbCommand;
import com.mc.netobjects.ApplicationIdentifier;
import com.mc.netobjects.ApplicationListRespond;
import com.mc.netobjects.ApplicationRemoveRequest;
import com.mc.netobjects.AudioControl;
import com.mc.netobjects.BrewOperationResponse;
import com.mc.netobjects.CaptureData;
import com.mc.netobjects.CaptureRequest;
import com.mc.netobjects.CaptureResponse;
import com.mc.netobjects.ContextMessage;
import com.mc.netobjects.DashboardStepEnd;
import com.mc.netobjects.DashboardStepStart;
import com.mc.netobjects.DeviceStatus;
import com.mc.netobjects.EnsembleLogin;
import com.mc.netobjects.EnsembleLoginResponse;
import com.mc.netobjects.ExtractText;
import com.mc.netobjects.ExtractTextResponse;
import com.mc.netobjects.FrameRequest;
import com.mc.netobjects.GenericDeviceCommandParams;
import com.mc.netobjects.GenericDeviceCommandRequest;
import com.mc.netobjects.GenericDeviceCommandResponse;
import com.mc.netobjects.HardwareControl;
import com.mc.netobjects.KeyData;
import com.mc.netobjects.LockDeviceRequest;
import com.mc.netobjects.LockDeviceResponse;
import com.mc.netobjects.OnDeviceCommandResponseMsg;
import com.mc.netobjects.OperationResult;
import com.mc.netobjects.PressKeys;
import com.mc.netobjects.SaveCapture;
import com.mc.netobjects.SaveCaptureResponse;
import com.mc.netobjects.ScrollingImageRequest;
import com.mc.netobjects.ScrollingImageResponse;
import com.mc.netobjects.SearchMatch;
import com.mc.netobjects.SearchUpload;
import com.mc.netobjects.SelectLinkResponse;
import com.mc.netobjects.SelectWebLink;
import com.mc.netobjects.SimCardResponse;
import com.mc.netobjects.SimCardStatus;
import com.mc.netobjects.SimLockRequest;
import com.mc.netobjects.SimStatus;
import com.mc.netobjects.StartTrace;
import com.mc.netobjects.TraceResponse;
import com.mc.netobjects.UnlockDeviceRequest;
import com.mc.netobjects.UploadApplication;
import com.mc.netobjects.UploadApplicationStatus;
import com.mc.netobjects.UploadAudio;
import com.mc.netobjects.UploadBrewApplicationUsingDataCable;
import com.mc.netobjects.UploadImage;
import com.mc.netobjects.UploadText;
import com.mc.netobjects.VideoCaptureParams;
import com.mc.netobjects.VideoFrame;
import com.mc.netobjects.WatchClear;
import com.mc.netobjects.WatchEnable;
import com.mc.netobjects.WatchID;
import com.mc.netobjects.WatchMatch;
import com.mc.netobjects.WatchSearch;
import com.mc.netobjects.WatchSearchCancel;
import com.mc.netobjects.WatchSearchResponse;
import com.mc.netobjects.WatchUpload;
import com.mc.netobjects.WatchUploadResponse;

/**
 * Part of the stand-in: the ensemble servers that host the phones, one simulated phone per phone of
 * the data folder, with the applications apps.txt installs on it. A client
 * (com.mc.common.ensemble.DeviceIF) connects, logs in with its access
 * session (EnsembleLogin, checked with the access role) and drives the phone with the messages
 * DeviceIF documents. Each lock type has one holder, and a phone holds locks of one user at a time;
 * each session is sent a DeviceStatus whenever the phone's locks, SIM or hardware change. A session
 * holding the MONITOR lock is sent a VideoFrame at each change of the screen. Watches belong to the
 * session that uploaded them: text watches match the screen text of their region, image watches the
 * screen image; enabled watches are sent as WatchMatch at each change of the screen, and a search is
 * answered at the first match or when its time-out passes. Every request that may be waited for is
 * answered; one it doesn't take is answered with an AccessRole.ErrorResponse (error flag).
 */
public class EnsembleRole {

	/** The protocol version: watches are uploaded and enabled waiting for the answer */
	private static final int SERVER_PROTOCOL = 1;
	private static final int MAX_SCROLLS = 20;

	/** A session logged in for a phone, with its locks and watches */
	private static final class Client {
		final NetSession session;
		final SimulatedPhone phone;
		final String user;
		final int userID;
		final int deviceID;
		final String sessionName;
		boolean primary;
		boolean monitor;
		boolean test;
		boolean subtest;
		boolean audioEnabled;
		final Map<Integer, Object> watches = new HashMap<Integer, Object>();
		final List<Integer> enabled = new ArrayList<Integer>();
		final List<Search> searches = new ArrayList<Search>();

		Client(NetSession session, SimulatedPhone phone, String user, int userID, int deviceID, String sessionName) {
			this.session = session;
			this.phone = phone;
			this.user = user;
			this.userID = userID;
			this.deviceID = deviceID;
			this.sessionName = sessionName;
		}

		boolean holdsAny() {
			return primary || monitor || test || subtest;
		}
	}

	/** A WatchSearch waiting for a match or its time-out */
	private static final class Search {
		final NetMessage request;
		final WatchSearch search;
		ScheduledFuture<?> timeout;

		Search(NetMessage request, WatchSearch search) {
			this.request = request;
			this.search = search;
		}
	}

	private final StandIn standIn;
	private final Map<Integer, SimulatedPhone> phones = new LinkedHashMap<Integer, SimulatedPhone>();
	private final Map<SimulatedPhone, HardwareControl> hardware = new HashMap<SimulatedPhone, HardwareControl>();
	private final Map<NetSession, Client> clients = new ConcurrentHashMap<NetSession, Client>();
	private final Map<String, byte[]> captures = new ConcurrentHashMap<String, byte[]>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "Ensemble role timer");
		thread.setDaemon(true);
		return thread;
	});
	private final NetServer server;

	/**
	 * Makes the phones of the data folder and listens
	 * 
	 * @param port
	 *            0 for any free port
	 */
	public EnsembleRole(StandIn standIn, int port) throws IOException {
		this.standIn = standIn;
		File pages = new File(standIn.getData().getFolder(), "pages");
		for (DataFolder.Phone data : standIn.getData().getPhones()) {
			SimulatedPhone phone = new SimulatedPhone(data, new PhoneBrowser(pages));
			phone.setScreenListener(() -> screenChanged(phone));
			phones.put(data.mcd, phone);
			HardwareControl state = new HardwareControl();
			state.setEnableBattery(true);
			state.setEnableWallPower(true);
			hardware.put(phone, state);
		}
		for (String[] app : standIn.getData().read("apps.txt", 3)) {
			SimulatedPhone phone = phones.get(Integer.parseInt(app[0]));
			if (phone == null)
				throw new IOException("apps.txt: no phone " + app[0]);
			phone.install(app[2], app[1]);
		}
		server = new NetServer("Ensemble role", port, false, session -> {
			session.addMessageListener(new INetMessageEvent() {
				@Override
				public void netMessageCompleteEvent(NetSession from, NetMessage message) {
					received(from, message);
				}
			});
			session.addErrorListener((from, reason, message) -> {
				disconnected(from);
				return true;
			});
		});
	}

	public int getPort() {
		return server.getPort();
	}

	public void shutdown() {
		server.shutdown();
		timer.shutdownNow();
	}

	/**
	 * @return the phone of that MCD, null if there is none
	 */
	public SimulatedPhone getPhone(int mcd) {
		return phones.get(mcd);
	}

	/**
	 * @return the data of a capture kept here, null if there is none of that ID
	 */
	private byte[] getCapture(String captureID) {
		return captureID == null ? null : captures.get(captureID);
	}

	/**
	 * A text message for a phone, handed over by the access role
	 */
	public void receiveSms(int mcd, String from, String text) {
		SimulatedPhone phone = phones.get(mcd);
		if (phone == null)
			Log.error(EnsembleRole.class, "SMS for unknown phone " + mcd + " dropped");
		else
			phone.receiveSms(from, text);
	}

	// ---- sessions

	private void received(NetSession session, NetMessage message) {
		if (message.getResponseTo() != 0)
			return;
		EnsembleLogin login = EnsembleLogin.factory(message);
		if (login != null) {
			login(session, login, message);
			return;
		}
		Client client = clients.get(session);
		if (client == null) {
			refuse(message, "not logged in");
			return;
		}
		synchronized (client.phone) {
			try {
				handle(client, message);
			} catch (RuntimeException e) {
				Log.error("Ensemble role failed on " + message, e);
				refuse(message, e.toString());
			}
		}
	}

	private static void refuse(NetMessage request, String reason) {
		AccessRole.ErrorResponse response = new AccessRole.ErrorResponse();
		response.setText(request.getMessageType() + ": " + reason);
		response.replyError(request);
	}

	private void login(NetSession session, EnsembleLogin login, NetMessage message) {
		String user = standIn.getAccess().findSession(login.getSessionID());
		SimulatedPhone phone = phones.get(login.getMCD());
		EnsembleLoginResponse response = new EnsembleLoginResponse();
		response.setServerProtocol(SERVER_PROTOCOL);
		response.setBadSession(user == null);
		response.setInvalidDevice(phone == null);
		response.setSuccess(user != null && phone != null);
		if (!response.getSuccess()) {
			response.reply(message);
			return;
		}
		DataFolder.User account = standIn.getData().findUser(user);
		Client client = new Client(session, phone, user, account == null ? 0 : account.id, login.getDeviceID(),
				login.getSessionName());
		synchronized (phone) {
			Client old = clients.put(session, client);
			if (old != null)
				drop(old);
			response.reply(message);
			status(client).send(session);
		}
	}

	private void disconnected(NetSession session) {
		Client client = clients.remove(session);
		if (client != null) {
			synchronized (client.phone) {
				drop(client);
				pushStatus(client.phone);
			}
		}
	}

	private void drop(Client client) {
		client.primary = client.monitor = client.test = client.subtest = false;
		for (Search search : client.searches)
			search.timeout.cancel(false);
		client.searches.clear();
	}

	private List<Client> clientsOf(SimulatedPhone phone) {
		List<Client> list = new ArrayList<Client>();
		for (Client client : clients.values()) {
			if (client.phone == phone)
				list.add(client);
		}
		return list;
	}

	// ---- requests (holding the phone's lock)

	private void handle(Client client, NetMessage message) {
		SimulatedPhone phone = client.phone;
		String type = message.getMessageType();
		switch (type) {
		case "LockDeviceRequest":
			lock(client, LockDeviceRequest.factory(message), message);
			return;
		case "UnlockDeviceRequest":
			unlock(client, UnlockDeviceRequest.factory(message), message);
			return;
		case "DeviceStatusRequest":
			status(client).reply(message);
			return;
		case "DeviceActivity":
			return;
		default:
			break;
		}
		if (!client.holdsAny()) {
			refuse(message, "the session holds no lock on the phone");
			return;
		}
		switch (type) {
		case "PressKeys":
			for (KeyData key : PressKeys.factory(message).getKeyData())
				phone.pressKey(key.getVKeyCode());
			break;
		case "GenericDeviceCommandRequest":
			command(client, GenericDeviceCommandRequest.factory(message));
			break;
		case "HardwareControl":
			hardware.put(phone, HardwareControl.factory(message));
			pushStatus(phone);
			break;
		case "AudioControl":
			client.audioEnabled = AudioControl.factory(message).getEnabled();
			status(client).send(client.session);
			break;
		case "FrameRequest":
			frame(phone, FrameRequest.factory(message)).reply(message);
			break;
		case "SaveCapture":
			saveCapture(phone, SaveCapture.factory(message)).reply(message);
			break;
		case "CaptureRequest":
			captureRequest(client, CaptureRequest.factory(message)).reply(message);
			break;
		case "SimLockRequest":
			simLock(client, SimLockRequest.factory(message), message);
			break;
		case "GetSimStatus":
			simStatus(client).reply(message);
			break;
		case "ResetDeviceRequest":
			phone.reset();
			status(client).reply(message);
			break;
		case "AdbCommand":
			adb(phone, AdbCommand.factory(message)).reply(message);
			break;
		case "WatchUpload":
			watchUpload(client, WatchUpload.factory(message)).reply(message);
			break;
		case "WatchEnable":
			watchEnable(client, WatchEnable.factory(message)).reply(message);
			break;
		case "WatchDisableAll":
			client.enabled.clear();
			break;
		case "WatchClear":
			watchClear(client, WatchClear.factory(message));
			break;
		case "WatchSearch":
			search(client, WatchSearch.factory(message), message);
			break;
		case "WatchSearchCancel":
			cancelSearch(client, WatchSearchCancel.factory(message).getRequestCorrelationID());
			break;
		case "ExtractText":
			extractText(phone, ExtractText.factory(message)).reply(message);
			break;
		case "ScrollingImageRequest":
			scrollingImages(phone, ScrollingImageRequest.factory(message)).reply(message);
			break;
		case "SelectWebLink":
			selectLink(phone, SelectWebLink.factory(message)).reply(message);
			break;
		case "StartTrace":
			startTrace(phone, StartTrace.factory(message)).reply(message);
			break;
		case "StopTrace":
			stopTrace(phone).reply(message);
			break;
		case "ContextMessage":
			phone.keep("context: " + ContextMessage.factory(message).getcontextMessage());
			break;
		case "DashboardStepStart":
			DashboardStepStart start = DashboardStepStart.factory(message);
			phone.keep("step " + start.getID() + " start: " + start.getTestName() + " / " + start.getStepName() + " ("
					+ start.getScriptPath() + ") " + start.getDescription());
			break;
		case "DashboardStepEnd":
			DashboardStepEnd end = DashboardStepEnd.factory(message);
			phone.keep("step " + end.getID() + " end: " + end.getReturnCode() + " after " + end.getElapsedTime() + " ms");
			break;
		case "UploadApplication":
			uploadApplication(client, UploadApplication.factory(message), message);
			break;
		case "UploadBrewApplicationUsingDataCable":
			UploadBrewApplicationUsingDataCable brew = UploadBrewApplicationUsingDataCable.factory(message);
			phone.install(brew.getApplicationName(), "app" + brew.getApplicationID());
			BrewOperationResponse brewResponse = new BrewOperationResponse();
			brewResponse.setSuccess(true);
			brewResponse.reply(message);
			break;
		case "RemoveAllApplications":
			phone.uninstallAll();
			operationResult(true).reply(message);
			break;
		case "ApplicationRemoveRequest":
			boolean removed = true;
			for (ApplicationIdentifier app : ApplicationRemoveRequest.factory(message).getApplicationIdentifier())
				removed &= phone.uninstall(app.getid());
			operationResult(removed).reply(message);
			break;
		case "ApplicationListRequest":
			ApplicationListRespond list = new ApplicationListRespond();
			for (SimulatedPhone.App app : phone.getApps())
				list.growApplicationIdentifier().setid("{" + app.name + "}" + app.id);
			list.setSuccess(true);
			list.reply(message);
			break;
		case "DeviceDisplayText":
		case "ServerWaitTime":
		case "ServerWaitReset":
		case "SendCommand":
		case "CacheImageHeaders":
		case "VideoZoom":
		case "TunnelRequest":
		case "DeviceLogRequest":
		case "VMonitorStart":
		case "VMonitorStop":
		case "PlayAudioRequest":
		case "UploadAudioData":
			// no effect on a simulated phone, which has no video stream to show text over, sound, log or tunnel
			break;
		default:
			Log.info(EnsembleRole.class, "Request not taken: " + message);
			refuse(message, "unknown request");
			break;
		}
	}

	// ---- locks and status

	private void lock(Client client, LockDeviceRequest request, NetMessage message) {
		boolean free = true;
		for (Client other : clientsOf(client.phone)) {
			if (other == client)
				continue;
			if ((other.holdsAny() && !other.user.equals(client.user)) || (request.getLockPrimary() && other.primary)
					|| (request.getLockMonitor() && other.monitor) || (request.getLockTest() && other.test)
					|| (request.getLockSubtest() && other.subtest))
				free = false;
		}
		LockDeviceResponse response = new LockDeviceResponse();
		response.setLicenseStatus(true);
		response.getDeviceUpdate().setIsOnline(true);
		response.setSuccess(free);
		boolean monitorBefore = client.monitor;
		if (free) {
			client.primary |= request.getLockPrimary();
			client.monitor |= request.getLockMonitor();
			client.test |= request.getLockTest();
			client.subtest |= request.getLockSubtest();
		}
		response.reply(message);
		if (free) {
			pushStatus(client.phone);
			if (client.monitor && !monitorBefore)
				videoFrame(client.phone.current(), client.phone.current().id).send(client.session);
		}
	}

	private void unlock(Client client, UnlockDeviceRequest request, NetMessage message) {
		client.primary &= !request.getUnlockPrimary();
		client.monitor &= !request.getUnlockMonitor();
		client.test &= !request.getUnlockTest();
		client.subtest &= !request.getUnlockSubtest();
		status(client).reply(message);
		for (Client other : clientsOf(client.phone)) {
			if (other != client)
				status(other).send(other.session);
		}
	}

	private void pushStatus(SimulatedPhone phone) {
		for (Client client : clientsOf(phone))
			status(client).send(client.session);
	}

	/**
	 * @return the phone's state as the client sees it
	 */
	private DeviceStatus status(Client client) {
		Client owner = null;
		for (Client other : clientsOf(client.phone)) {
			if (other.holdsAny() && (owner == null || other == client))
				owner = other;
		}
		DeviceStatus status = new DeviceStatus();
		status.setIsOnline(true);
		status.setIsAvailable(owner == null);
		status.setIsLcdLightOn(true);
		status.setIsLockedPrimary(client.primary);
		status.setIsLockedMonitor(client.monitor);
		status.setIsLockedTest(client.test);
		status.setIsLockedSubtest(client.subtest);
		status.setIsAudioEnabled(client.audioEnabled);
		status.setOwner(owner == null ? "" : owner.user);
		status.setOwnerUserID(owner == null ? 0 : owner.userID);
		int sim = client.phone.getSimPosition();
		status.setIsSimConnected(sim > 0);
		status.setSimPosition(sim);
		status.setHardware(hardware.get(client.phone));
		status.setStatus(owner == null ? "Available"
				: "In use by " + owner.user + (owner.sessionName == null ? "" : " (" + owner.sessionName + ")"));
		return status;
	}

	// ---- SIM

	private void simLock(Client client, SimLockRequest request, NetMessage message) {
		boolean connected = request.getConnect() && request.getPosition() > 0 && client.phone.connectSim(request.getPosition());
		if (!request.getConnect())
			client.phone.connectSim(0);
		SimCardResponse response = new SimCardResponse();
		response.setIsConnected(connected);
		response.reply(message);
		pushStatus(client.phone);
	}

	private SimStatus simStatus(Client client) {
		int connected = client.phone.getSimPosition();
		SimStatus status = new SimStatus();
		status.setIsSwitchAvailable(true);
		status.setIsSimConnected(connected > 0);
		for (int position = 1; position <= SimulatedPhone.SIM_POSITIONS; position++) {
			SimCardStatus card = status.growSimCardStatus();
			card.setSimPosition(position);
			card.setSimPresent(true);
			card.setSimAvailable(position != connected);
			card.setLockedByDevice(position == connected ? client.deviceID : 0);
		}
		return status;
	}

	// ---- screen, frames, captures

	private void screenChanged(SimulatedPhone phone) {
		SimulatedPhone.Frame frame = phone.current();
		for (Client client : clientsOf(phone)) {
			if (client.monitor)
				videoFrame(frame, frame.id).send(client.session);
			for (int id : client.enabled) {
				Point point = evaluate(client.watches.get(id), phone);
				WatchMatch match = new WatchMatch();
				match.setUploadID(id);
				match.setMatched(point != null);
				if (point != null) {
					match.setLastFoundX(point.x);
					match.setLastFoundY(point.y);
				}
				match.send(client.session);
			}
			for (Search search : new ArrayList<Search>(client.searches)) {
				if (answer(client, search, false)) {
					client.searches.remove(search);
					search.timeout.cancel(false);
				}
			}
		}
	}

	private static VideoFrame videoFrame(SimulatedPhone.Frame frame, int frameID) {
		VideoFrame videoFrame = new VideoFrame();
		videoFrame.setFrameID(frameID);
		videoFrame.setWidth(frame.image.getWidth());
		videoFrame.setHeight(frame.image.getHeight());
		videoFrame.setImageData(frame.png);
		return videoFrame;
	}

	private static VideoFrame frame(SimulatedPhone phone, FrameRequest request) {
		if (request.getFrameID() < 0) {
			SimulatedPhone.Frame current = phone.current();
			return videoFrame(current, Math.max(phone.now(), current.id));
		}
		int frameID = request.getFrameID() + request.getStep();
		SimulatedPhone.Frame frame = phone.frameAt(frameID);
		if (frame != null)
			return videoFrame(frame, frameID);
		VideoFrame none = new VideoFrame();
		none.setFrameID(frameID);
		return none;
	}

	/**
	 * Keeps the capture under an ID no other stand-in gives, as a server's IDs are unique: the client
	 * keeps downloaded captures by ID
	 */
	private String keepCapture(byte[] data) {
		String captureID = "capture-" + UUID.randomUUID();
		captures.put(captureID, data);
		return captureID;
	}

	/**
	 * An image is the frame shown at the start frame ID (the current one for none); a video the frames
	 * shown from start to end (now for none), as an AVI file; an audio capture the sound of that time,
	 * as a WAV file: silence, as the simulated phone makes no sound.
	 */
	private SaveCaptureResponse saveCapture(SimulatedPhone phone, SaveCapture request) {
		SaveCaptureResponse response = new SaveCaptureResponse();
		int start = request.getStartFrameID();
		int end = request.getEndFrameID() <= 0 ? phone.now() : request.getEndFrameID();
		byte[] data = null;
		if (SaveCapture.IMAGE.equals(request.getCaptureType())) {
			SimulatedPhone.Frame frame = start <= 0 ? phone.current() : phone.frameAt(start);
			data = frame == null ? null : frame.png;
		} else if (SaveCapture.VIDEO.equals(request.getCaptureType()) && start <= end) {
			data = video(phone.framesBetween(start, end), start, end, request.getVideoCaptureParams());
		} else if (SaveCapture.AUDIO.equals(request.getCaptureType()) && start <= end) {
			data = silence(end - start);
		}
		if (data != null) {
			response.setCaptureID(keepCapture(data));
			response.setSuccess(true);
		}
		return response;
	}

	/**
	 * @return the frames as an AVI file (MovieGenerator's Motion-JPEG), null if there are none
	 */
	private static byte[] video(List<SimulatedPhone.Frame> frames, int start, int end, VideoCaptureParams params) {
		if (frames.isEmpty())
			return null;
		DownloadFrameProvider provider = new DownloadFrameProvider();
		File file = null;
		try {
			for (SimulatedPhone.Frame frame : frames)
				provider.addFrame(Math.max(start, frame.id), frame.image);
			file = File.createTempFile("stand-in-video", ".avi");
			MovieSpecification movie = new MovieSpecification(provider, file);
			movie.setStartFrameIndex(start);
			movie.setEndFrameIndex(end);
			movie.setFrameRate(params == null ? 1 : params.getFrameRate());
			new MovieGenerator().generateMovie(movie, null);
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			Log.error("The stand-in could not make a video", e);
			return null;
		} finally {
			if (file != null)
				file.delete();
		}
	}

	/**
	 * @return a WAV file of silence lasting that many hundredths of a second
	 */
	private static byte[] silence(int hundredths) {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		long samples = hundredths * 80L;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		try (AudioInputStream sound = new AudioInputStream(new ByteArrayInputStream(new byte[(int) samples * 2]), format, samples)) {
			AudioSystem.write(sound, AudioFileFormat.Type.WAVE, wav);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return wav.toByteArray();
	}

	/**
	 * UPLOAD hands the captures to the access role (for the results), FLUSH drops them, PREVIEW sends
	 * their data
	 */
	private CaptureResponse captureRequest(Client client, CaptureRequest request) {
		CaptureResponse response = new CaptureResponse();
		boolean all = true;
		for (CaptureData capture : request.getCapture()) {
			byte[] data = getCapture(capture.getCaptureID());
			all &= data != null;
			if (CaptureRequest.UPLOAD.equals(request.getAction()) && data != null) {
				DataFolder.User user = standIn.getData().findUser(client.user);
				standIn.getAccess().storeCapture(capture.getCaptureID(),
						user == null ? 0 : standIn.getAccess().customerID(user.customer), "PNG", data);
			} else if (CaptureRequest.FLUSH.equals(request.getAction()) && data != null)
				captures.remove(capture.getCaptureID());
			else if (CaptureRequest.PREVIEW.equals(request.getAction()) && data != null) {
				CaptureData preview = response.growCapture();
				preview.setCaptureID(capture.getCaptureID());
				preview.setData(data);
			}
		}
		response.setSuccess(all);
		return response;
	}

	private static ExtractTextResponse extractText(SimulatedPhone phone, ExtractText request) {
		ExtractTextResponse response = new ExtractTextResponse();
		response.getExtractedText().setTextExtracted(phone.getText(
				new Rectangle(request.getXCanvas(), request.getYCanvas(), request.getWidthCanvas(), request.getHeightCanvas())));
		return response;
	}

	/**
	 * Presses the key until the screen no longer changes, at most MaxScrolls times
	 */
	private static ScrollingImageResponse scrollingImages(SimulatedPhone phone, ScrollingImageRequest request) {
		ScrollingImageResponse response = new ScrollingImageResponse();
		String key = request.getKeyVirtual() == null || request.getKeyVirtual().trim().isEmpty() ? "Down"
				: request.getKeyVirtual().replace("[", "").replace("]", "").trim();
		int scrolls = request.getMaxScrolls() > 0 ? request.getMaxScrolls() : MAX_SCROLLS;
		response.growFrameID().setFrameID(phone.current().id);
		for (int i = 0; i < scrolls; i++) {
			int before = phone.current().id;
			phone.pressKey(key);
			if (phone.current().id == before)
				break;
			response.growFrameID().setFrameID(phone.current().id);
		}
		response.setSuccess(true);
		return response;
	}

	// ---- watches

	private WatchUploadResponse watchUpload(Client client, WatchUpload upload) {
		WatchUploadResponse response = new WatchUploadResponse();
		List<Object> accepted = new ArrayList<Object>();
		List<Integer> ids = new ArrayList<Integer>();
		for (UploadText text : upload.getUploadText()) {
			if (text.getTextToWatch() != null && !text.getTextToWatch().isEmpty()) {
				accepted.add(text);
				ids.add(text.getUploadID());
			}
		}
		for (UploadImage image : upload.getUploadImage()) {
			if (image.getImageData() != null && image.getImageData().length >= image.getWidth() * image.getHeight() * 3
					&& image.getWidth() > 0 && image.getHeight() > 0) {
				accepted.add(image);
				ids.add(image.getUploadID());
			}
		}
		for (UploadAudio audio : upload.getUploadAudio()) {
			accepted.add(audio);
			ids.add(audio.getUploadID());
		}
		for (int i = 0; i < ids.size(); i++) {
			client.watches.put(ids.get(i), accepted.get(i));
			client.enabled.remove(ids.get(i));
			SearchUpload searchUpload = response.growSearchUpload();
			searchUpload.setUploadID(ids.get(i));
			searchUpload.setOrder(i);
		}
		return response;
	}

	/**
	 * @return where the watch matches the phone's screen now, null if it doesn't (audio watches
	 *         never do: the phone makes no sound)
	 */
	private static Point evaluate(Object watch, SimulatedPhone phone) {
		if (watch instanceof UploadText) {
			UploadText text = (UploadText) watch;
			return phone.findText(text.getTextToWatch(),
					new Rectangle(text.getXCanvas(), text.getYCanvas(), text.getWidthCanvas(), text.getHeightCanvas()));
		}
		if (watch instanceof UploadImage) {
			UploadImage image = (UploadImage) watch;
			return phone.findImage(image.getImageData(), image.getWidth(), image.getHeight(),
					new Rectangle(image.getIncX(), image.getIncY(), image.getIncWidth(), image.getIncHeight()), image.getIsFixed(),
					image.getPixelThreshold(), image.getColorThreshold());
		}
		return null;
	}

	/**
	 * @return the watch's state now (the answer to WatchEnable)
	 */
	private static WatchMatch watchEnable(Client client, WatchEnable request) {
		Integer id = request.getUploadID();
		Object watch = client.watches.get(id);
		client.enabled.remove(id);
		if (watch != null && request.getIsEnabled())
			client.enabled.add(id);
		Point point = evaluate(watch, client.phone);
		WatchMatch match = new WatchMatch();
		match.setUploadID(id);
		match.setMatched(point != null && request.getIsEnabled());
		if (point != null) {
			match.setLastFoundX(point.x);
			match.setLastFoundY(point.y);
		}
		return match;
	}

	private static void watchClear(Client client, WatchClear request) {
		if (request.getClearAll() || request.getWatchID().length == 0) {
			client.watches.clear();
			client.enabled.clear();
			return;
		}
		for (WatchID id : request.getWatchID()) {
			client.watches.remove(id.getWatchID());
			client.enabled.remove(Integer.valueOf(id.getWatchID()));
		}
	}

	private void search(Client client, WatchSearch request, NetMessage message) {
		Search search = new Search(message, request);
		if (answer(client, search, request.getTimeout() <= 0))
			return;
		client.searches.add(search);
		search.timeout = timer.schedule(() -> {
			synchronized (client.phone) {
				if (client.searches.remove(search))
					answer(client, search, true);
			}
		}, request.getTimeout(), TimeUnit.MILLISECONDS);
	}

	private void cancelSearch(Client client, int correlationID) {
		for (Search search : new ArrayList<Search>(client.searches)) {
			if (search.request.getCorrelationID() == correlationID) {
				client.searches.remove(search);
				search.timeout.cancel(false);
				answer(client, search, true);
			}
		}
	}

	/**
	 * Answers the search if one of its watches matches the screen, or anyway
	 * 
	 * @return true if answered
	 */
	private boolean answer(Client client, Search search, boolean anyway) {
		WatchSearchResponse response = new WatchSearchResponse();
		boolean found = false;
		for (SearchUpload upload : search.search.getSearchUpload()) {
			Point point = evaluate(client.watches.get(upload.getUploadID()), client.phone);
			SearchMatch match = response.growSearchMatch();
			match.setUploadID(upload.getUploadID());
			match.setOrder(upload.getOrder());
			match.setIsMatched(point != null);
			if (point != null) {
				match.setX(point.x);
				match.setY(point.y);
				match.setServerMatchTime(System.currentTimeMillis());
				found = true;
			}
		}
		if (!found && !anyway)
			return false;
		response.setSuccess(true);
		response.setFoundMatch(found);
		response.setActualCaptureID(keepCapture(client.phone.current().png));
		response.reply(search.request);
		return true;
	}

	// ---- browser, applications, traces, adb

	private static SelectLinkResponse selectLink(SimulatedPhone phone, SelectWebLink request) {
		SelectLinkResponse response = new SelectLinkResponse();
		PhoneBrowser.Page page = phone.getBrowser().getFront();
		if (page != null && request.getLinkName() != null) {
			for (Element link : page.getDocument().select("a[href]")) {
				if (link.text().contains(request.getLinkName()) && phone.getBrowser().follow(page, link.attr("href"))) {
					phone.showPage(page);
					response.setFoundLink(true);
					break;
				}
			}
		}
		return response;
	}

	/**
	 * Carries out a command for software on the phone; the answer is sent with the request's Guid
	 */
	private static void command(Client client, GenericDeviceCommandRequest request) {
		SimulatedPhone phone = client.phone;
		GenericDeviceCommandParams params = request.getParams();
		GenericDeviceCommandResponse response = new GenericDeviceCommandResponse();
		response.setGuid(request.getGuid());
		String error = null;
		DeviceCommandType type = null;
		for (DeviceCommandType each : DeviceCommandType.values()) {
			if (each.code == request.getCommandCode())
				type = each;
		}
		if (type == null) {
			response.getStr().setStr("Unknown command " + request.getCommandCode());
			response.send(client.session);
			return;
		}
		switch (type) {
		case LaunchUrl:
			if (!phone.openUrl(params.getParam1()))
				error = "No page at " + params.getParam1();
			break;
		case KillBrowser:
			phone.getBrowser().close();
			phone.pressKey("Home");
			break;
		case ClearCache:
		case InjectJavascript:
		case InstrumentOp:
		case ClickOnDeviceScreen:
		case SwipeOnDeviceScreen:
			// nothing changes on the screen of the simulated phone
			break;
		case WifiPing:
			response.getParams().setParam1("UP");
			break;
		case VncEchoTest:
			response.setParams(params);
			break;
		case isAutoAppRunning:
			response.getParams().setParam1("false");
			break;
		case StartApplication:
		case StopApplication:
			if (!phone.setRunning(params.getParam1(), type == DeviceCommandType.StartApplication))
				error = "Application not installed: " + params.getParam1();
			break;
		case TypeText:
			phone.type(params.getParam1() == null ? "" : params.getParam1());
			break;
		case TypeDelete:
			try {
				phone.delete(Integer.parseInt(params.getParam1().trim()));
			} catch (NumberFormatException | NullPointerException e) {
				error = "Not a number of characters: " + params.getParam1();
			}
			break;
		case GetCurrentLayout:
			response.getParams().setParam1(phone.layout());
			break;
		case GetApplicationList:
			StringBuilder list = new StringBuilder();
			for (SimulatedPhone.App app : phone.getApps())
				list.append(list.length() > 0 ? ";" : "").append('{').append(app.name).append('}').append(app.id);
			response.getParams().setParam1(list.toString());
			break;
		default:
			error = "Command " + request.getCommandCode() + " is not available on " + phone.getData().name;
			break;
		}
		response.setResult(error == null);
		response.getStr().setStr(error == null ? "" : error);
		response.send(client.session);
	}

	/**
	 * Installs the application: answers that the server has it, then tells that it is on the phone
	 */
	private void uploadApplication(Client client, UploadApplication request, NetMessage message) {
		int applicationID = request.getApplicationID();
		String name = standIn.getAccess().applicationName(applicationID);
		client.phone.install(name != null ? name : "Application " + applicationID, "app" + applicationID);
		for (BridgeStatusMessage step : BridgeStatusMessage.values()) {
			UploadApplicationStatus status = new UploadApplicationStatus();
			status.setApplicationID(applicationID);
			status.setSuccess(true);
			status.setStatusCode(step.name());
			if (step == BridgeStatusMessage.APP_APPICATION_DOWNLOADED)
				status.reply(message);
			else
				status.send(client.session);
		}
	}

	private static OperationResult operationResult(boolean success) {
		OperationResult result = new OperationResult();
		result.setSuccess(success);
		return result;
	}

	private static TraceResponse startTrace(SimulatedPhone phone, StartTrace request) {
		phone.startTrace(request.getOutPutFileName());
		TraceResponse response = new TraceResponse();
		response.setOutPutFileName(request.getOutPutFileName());
		return response;
	}

	private static TraceResponse stopTrace(SimulatedPhone phone) {
		long time = phone.stopTrace();
		TraceResponse response = new TraceResponse();
		response.setResponse(time < 0 ? 1 : 0);
		response.setOutPutFileName(phone.getTraceFile());
		response.setTimeDiff(Math.max(0, time));
		return response;
	}

	/**
	 * The adb commands of an Android phone: shell "input text", "pm list packages", "am start -n",
	 * "am force-stop", and uninstall
	 */
	private static OnDeviceCommandResponseMsg adb(SimulatedPhone phone, AdbCommand request) {
		String args = request.getArgs() == null ? "" : request.getArgs().trim();
		String command = request.getCommand() + " " + args;
		String result = null;
		if (!"Android".equalsIgnoreCase(phone.getData().type)) {
			// no adb on other phones
		} else if ("uninstall".equals(request.getCommand())) {
			result = phone.uninstall(args) ? "Success" : "Failure [not installed]";
		} else if ("shell".equals(request.getCommand()) && args.startsWith("input text ")) {
			phone.type(args.substring("input text ".length()).replace("%s", " "));
			result = "";
		} else if ("shell".equals(request.getCommand()) && args.equals("pm list packages")) {
			StringBuilder packages = new StringBuilder();
			for (SimulatedPhone.App app : phone.getApps())
				packages.append("package:").append(app.id).append('\n');
			result = packages.toString();
		} else if ("shell".equals(request.getCommand()) && (args.startsWith("am start -n ") || args.startsWith("am force-stop "))) {
			String app = args.substring(args.lastIndexOf(' ') + 1).split("/")[0];
			result = phone.setRunning(app, args.startsWith("am start")) ? "" : "Error: package " + app + " not installed";
		}
		OnDeviceCommandResponseMsg response = new OnDeviceCommandResponseMsg();
		if (result == null)
			response.getOnDeviceCommandResponseNetObj().setexception(
					("adb " + command + ": not available on " + phone.getData().name).getBytes(StandardCharsets.UTF_8));
		else
			response.getOnDeviceCommandResponseNetObj().setresult(result.getBytes(StandardCharsets.UTF_8));
		return response;
	}
}
