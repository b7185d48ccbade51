package com.mc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;

import com.mc.api.scheduler.ScheduleRunStatus;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.common.Compression;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.crypto.Crypto;
import com.mc.common.crypto.CryptoException;
import com.mc.common.util.CustomerPackageUtils;
import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetServer;
import com.mc.net.NetSession;
import com.mc.netobjects.AddApplicationRequest;
import com.mc.netobjects.AddApplicationResponse;
import com.mc.netobjects.ApplicationDescriptor;
import com.mc.netobjects.ApplicationFileBlockObject;
import com.mc.netobjects.ApplicationFileDescriptor;
import com.mc.netobjects.ApplicationFileObject;
import com.mc.netobjects.ApplicationInfoRequest;
import com.mc.netobjects.ApplicationInfoResponse;
import com.mc.netobjects.CaptureDownload;
import com.mc.netobjects.CaptureDownloadResponse;
import com.mc.netobjects.CaptureUpload;
import com.mc.netobjects.CaptureUploadStatus;
import com.mc.netobjects.DeleteApplicationRequest;
import com.mc.netobjects.DeviceDataComplete;
import com.mc.netobjects.DeviceLoadRequest;
import com.mc.netobjects.DeviceLoadResponse;
import com.mc.netobjects.DeviceSlotAssignment;
import com.mc.netobjects.GetQidRequest;
import com.mc.netobjects.GetQidResponse;
import com.mc.netobjects.ImageHeaderObject;
import com.mc.netobjects.ImageHeaderSaveRequest;
import com.mc.netobjects.ImageHeaderVerificationRequest;
import com.mc.netobjects.ImageHeaderVerificationResponse;
import com.mc.netobjects.InitialDataComplete;
import com.mc.netobjects.LicenseCheckRequest;
import com.mc.netobjects.LicenseCheckResponse;
import com.mc.netobjects.ListCustomerApplicationsRequest;
import com.mc.netobjects.ListCustomerApplicationsResponse;
import com.mc.netobjects.LoadCollection;
import com.mc.netobjects.LoadCollectionResponse;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LoginResponse;
import com.mc.netobjects.LogoutRequest;
import com.mc.netobjects.ObjectData;
import com.mc.netobjects.ScheduleExecutionStatus;
import com.mc.netobjects.ScheduleTrigger;
import com.mc.netobjects.ScheduleTriggerResponse;
import com.mc.netobjects.SendDeviceUpdate;
import com.mc.netobjects.PushProjectResults;
import com.mc.netobjects.SendSMS;
import com.mc.netobjects.Transaction;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.netobjects.UploadScheduleResultResponse;
import com.mc.netobjects.UserAvailableTimeRequest;
import com.mc.netobjects.UserAvailableTimeResponse;
import com.mc.netobjects.UserLockValidRequest;
import com.mc.netobjects.UserLockValidResponse;

/**
 * The access server's role: signs users in against the data folder's users.txt and sends them their
 * objects (with their customer's SIM cards of sims.txt), loads devices and object collections, applies transactions, keeps captures and the
 * customers' applications, runs triggered schedules and counts queue IDs; the AFS file service
 * rides on the same connections (AfsRole).
 * 
 * Licence, trial and time answers: a licence check is always refused, and a lock time check finds no
 * time left.
 */
public class AccessRole {

	/** The reason a licence check is refused with: no licence free */
	public static final int LICENCE_REFUSED = 7;

	private static final int ENSEMBLE_ID = 1;
	private static final long STEP_MS = 200L;

	/** The answer to a request that can't be handled */
	public static class ErrorResponse extends NetObject {
		private String Text;

		public ErrorResponse() {
		}

		public String getText() {
			return Text;
		}

		public void setText(String value) {
			Text = value;
		}
	}

	/** One connection and the user it is signed in as */
	static class Client {
		final NetSession session;
		volatile DataFolder.User user;
		volatile String sessionID;
		/** the user name of an AFS test login (AFS requests only) */
		volatile String testUserName;
		volatile boolean publishInterest;
		final Map<Long, Integer> tempIDs = new HashMap<>();
		final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

		Client(NetSession session) {
			this.session = session;
		}

		String customerName() {
			DataFolder.User signedIn = user;
			return signedIn == null ? null : signedIn.customer;
		}

		String name() {
			DataFolder.User signedIn = user;
			return signedIn != null ? signedIn.name : testUserName;
		}
	}

	private static class Capture {
		final int customerID;
		final String format;
		final byte[] data;

		Capture(int customerID, String format, byte[] data) {
			this.customerID = customerID;
			this.format = format;
			this.data = data;
		}
	}

	private static class Application {
		final int customerID;
		final ApplicationDescriptor descriptor = new ApplicationDescriptor();
		final List<ApplicationFileDescriptor> files = new ArrayList<>();

		Application(int customerID) {
			this.customerID = customerID;
		}
	}

	/** A triggered schedule, until it completes */
	private static class Run {
		final Client client;
		final ScheduleTrigger trigger;
		final long triggerID;
		final int customerID;
		final long start = System.currentTimeMillis();
		volatile ScheduledFuture<?> end;
		/** whether a runner has passed on a result of the run */
		volatile boolean resultRelayed;

		Run(Client client, ScheduleTrigger trigger, long triggerID, int customerID) {
			this.client = client;
			this.trigger = trigger;
			this.triggerID = triggerID;
			this.customerID = customerID;
		}
	}

	private final StandIn standIn;
	private final DataFolder data;
	private final ObjectStore store = new ObjectStore();
	private final Map<String, Integer> customers = new LinkedHashMap<>();
	private final Map<Integer, Integer> scheduleSeconds = new HashMap<>();
	private final Map<NetSession, Client> clients = new ConcurrentHashMap<>();
	private final Map<String, Capture> captures = new ConcurrentHashMap<>();
	private final Map<Integer, Application> applications = new ConcurrentHashMap<>();
	private final Map<Long, Run> runs = new ConcurrentHashMap<>();
	/** the objects of the stored scripts of each project, as class name and ID */
	private final Map<String, List<String[]>> scriptObjects = new LinkedHashMap<>();
	private final AtomicInteger lastQid = new AtomicInteger();
	private final AtomicInteger lastTrigger = new AtomicInteger();
	private final ScheduledExecutorService scheduler;
	private final AfsRole afs;
	private final NetServer server;

	/**
	 * Reads the data folder and listens on the port (0: any free one)
	 */
	public AccessRole(StandIn standIn, int port) throws IOException {
		this.standIn = standIn;
		data = standIn.getData();
		for (DataFolder.User user : data.getUsers()) {
			if (!customers.containsKey(user.customer)) {
				customers.put(user.customer, customers.size() + 1);
				store.put("Customer", customers.get(user.customer), "Name", user.customer);
			}
			store.put("Muser", user.id, "LastName", user.name, "CustomerID", customerID(user.customer));
		}
		store.put("Ensemble", ENSEMBLE_ID, "Hostname", "127.0.0.1", "Port", standIn.getEnsemble().getPort(), "Location", "stand-in");
		List<String> types = new ArrayList<>();
		for (DataFolder.Phone phone : data.getPhones()) {
			if (!types.contains(phone.type)) {
				types.add(phone.type);
				store.put("DeviceType", types.size(), "Manufacturer", phone.type, "Model", phone.type, "ImageWidth", phone.width,
						"ImageHeight", phone.height, "ScreenWidthSimul", phone.width, "ScreenHeightSimul", phone.height);
			}
			store.put("Device", phone.mcd, "Name", phone.name, "JumperPosition", phone.mcd, "Capabilities", phone.capabilities,
					"DeviceTypeID", types.indexOf(phone.type) + 1, "EnsembleID", ENSEMBLE_ID,
					"IsAccelerometer", Arrays.asList(phone.capabilities.split(";")).contains("ACCELEROMETER"));
		}
		for (String[] sim : data.read("sims.txt", 3)) {
			store.put("SimCard", sim[0], "SimSwitchPosition", Integer.parseInt(sim[2]));
			store.put("CustomerSim", sim[0], "CustomerID", customerID(sim[1]), "SimCardID", sim[0]);
		}
		afs = new AfsRole(this, data, store);
		loadScripts();
		for (String[] schedule : data.read("schedules.txt", 4)) {
			int id = Integer.parseInt(schedule[0]);
			Map<String, Object> project = store.get("Project", schedule[1]);
			if (project == null)
				throw new IOException("schedules.txt: no project " + schedule[1]);
			scheduleSeconds.put(id, Integer.parseInt(schedule[2]));
			store.put("TestSchedule", id, "ProjectID", project.get("ID"), "CustomerID", project.get("CustomerID"), "FilePath", schedule[3]);
		}
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "access schedules");
			thread.setDaemon(true);
			return thread;
		});
		server = new NetServer("access", port, false, this::accept);
	}

	/**
	 * Stores the scripts of the data folder's scripts/ (one XML file a script: a root element holding
	 * one element a stored object, named after its class, its attributes and text-only child elements
	 * the fields); they belong to the project of the file's first Scriptset
	 */
	private void loadScripts() throws IOException {
		File[] files = new File(data.getFolder(), "scripts").listFiles((folder, name) -> name.endsWith(".xml"));
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			DataNode root;
			try {
				root = DataNode.fromXML(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (ParserException e) {
				throw new IOException("Invalid script file " + file, e);
			}
			DataNode scriptset = root.findChild("Scriptset", null);
			if (scriptset == null || store.get("Project", scriptset.get("ProjectID")) == null)
				throw new IOException(file + ": no Scriptset of a project of the data folder");
			List<String[]> objects = scriptObjects.computeIfAbsent(scriptset.get("ProjectID"), p -> new ArrayList<>());
			for (DataNode object : root.findChildren(null)) {
				List<Object> fields = new ArrayList<>();
				for (Map.Entry<String, String> field : object.getVariables().entrySet()) {
					fields.add(field.getKey());
					fields.add(field.getValue());
				}
				store.put(object.getCategory(), object.get("ID"), fields.toArray());
				objects.add(new String[] { object.getCategory(), object.get("ID") });
			}
		}
	}

	public int getPort() {
		return server.getPort();
	}

	public void shutdown() {
		server.shutdown();
		scheduler.shutdownNow();
	}

	/**
	 * @return the name of the user signed in with that session ID, null if none is (any more)
	 */
	public String findSession(String sessionID) {
		for (Client client : clients.values()) {
			DataFolder.User user = client.user;
			if (user != null && sessionID != null && sessionID.equals(client.sessionID) && client.session.isConnected())
				return user.name;
		}
		return null;
	}

	ObjectStore getStore() {
		return store;
	}

	Collection<Client> clients() {
		return clients.values();
	}

	int customerID(String customerName) {
		Integer id = customers.get(customerName);
		return id == null ? 0 : id;
	}

	String customerName(Object customerID) {
		for (Map.Entry<String, Integer> customer : customers.entrySet()) {
			if (String.valueOf(customer.getValue()).equals(String.valueOf(customerID)))
				return customer.getKey();
		}
		return null;
	}

	String userName(int muserID) {
		for (DataFolder.User user : data.getUsers()) {
			if (user.id == muserID)
				return user.name;
		}
		return "user " + muserID;
	}

	/**
	 * @return the name the application was added with, null if there is no such application
	 */
	String applicationName(int applicationID) {
		Application application = applications.get(applicationID);
		return application == null ? null : application.descriptor.getApplicationName();
	}

	/**
	 * Keeps a capture for download (CaptureDownload)
	 */
	void storeCapture(String captureID, int customerID, String format, byte[] bytes) {
		captures.put(captureID, new Capture(customerID, format, bytes));
	}

	/**
	 * Answers a request with an error
	 */
	void refuse(NetMessage request, String reason) {
		Log.error(AccessRole.class, request + " refused: " + reason);
		ErrorResponse response = new ErrorResponse();
		response.setText(reason);
		response.replyError(request);
	}

	private void accept(NetSession session) {
		for (Client old : clients.values()) {
			if (!old.session.isConnected() && clients.remove(old.session) != null)
				afs.forget(old);
		}
		Client client = new Client(session);
		clients.put(session, client);
		session.addMessageListener((s, message) -> {
			try {
				handle(client, message);
			} catch (RuntimeException e) {
				Log.error("Failed to handle " + message, e);
				refuse(message, e.toString());
			}
		});
	}

	private void handle(Client client, NetMessage message) {
		LoginRequest login = LoginRequest.factory(message);
		if (login != null) {
			login(client, login, message);
			return;
		}
		if (afs.handle(client, message))
			return;
		DataFolder.User user = client.user;
		if (user == null) {
			refuse(message, "Not signed in");
			return;
		}
		int customerID = customerID(user.customer);
		if (LogoutRequest.factory(message) != null) {
			client.user = null;
			client.sessionID = null;
			afs.forget(client);
		} else if (SendDeviceUpdate.factory(message) != null) {
			new DeviceDataComplete().send(client.session);
		} else if (DeviceLoadRequest.factory(message) != null) {
			loadDevice(client, DeviceLoadRequest.factory(message).getMCD(), message);
		} else if (LoadCollection.factory(message) != null) {
			LoadCollection load = LoadCollection.factory(message);
			List<ObjectData> objects = store.collection(load.getClassName(), load.getID());
			for (ObjectData object : objects)
				object.send(client.session);
			LoadCollectionResponse response = new LoadCollectionResponse();
			response.setFound(!objects.isEmpty());
			response.reply(message);
		} else if (Transaction.factory(message) != null) {
			store.apply(Transaction.factory(message), client.tempIDs).reply(message);
		} else if (CaptureUpload.factory(message) != null) {
			upload(client, CaptureUpload.factory(message), customerID, message);
		} else if (CaptureDownload.factory(message) != null) {
			download(CaptureDownload.factory(message), customerID, message);
		} else if (!applications(message, user, customerID)) {
			other(client, message, user, customerID);
		}
	}

	private void other(Client client, NetMessage message, DataFolder.User user, int customerID) {
		if (ScheduleTrigger.factory(message) != null) {
			trigger(client, ScheduleTrigger.factory(message), customerID);
		} else if (ScheduleExecutionStatus.factory(message) != null) {
			relay(ScheduleExecutionStatus.factory(message));
		} else if (GetQidRequest.factory(message) != null) {
			GetQidResponse response = new GetQidResponse();
			response.setQid(lastQid.incrementAndGet());
			response.reply(message);
		} else if (ImageHeaderSaveRequest.factory(message) != null) {
			ImageHeaderObject image = ImageHeaderSaveRequest.factory(message).getImageHeaderObject();
			if (image != null && image.getID() != null && image.getImageData() != null) {
				store.put("ImageHeader", image.getID(), "ImageFormat", image.getImageFormat(), "Version", 1);
				store.put("ImageData", store.newID(), "ImageHeaderID", image.getID(), "ImageBytes",
						Base64.getEncoder().encodeToString(image.getImageData()));
			}
		} else if (ImageHeaderVerificationRequest.factory(message) != null) {
			String id = ImageHeaderVerificationRequest.factory(message).getImageHeaderID();
			ImageHeaderVerificationResponse response = new ImageHeaderVerificationResponse();
			response.setImageHeaderID(id);
			response.setIsExists(id != null && store.get("ImageHeader", id) != null);
			response.reply(message);
		} else if (PushProjectResults.factory(message) != null) {
			// a notification for the project's other sessions, which keep no results here
		} else if (SendSMS.factory(message) != null) {
			sms(SendSMS.factory(message), user);
		} else if (LicenseCheckRequest.factory(message) != null) {
			LicenseCheckResponse response = new LicenseCheckResponse();
			response.setReason(LICENCE_REFUSED);
			response.reply(message);
		} else if (UserLockValidRequest.factory(message) != null) {
			UserLockValidResponse response = new UserLockValidResponse();
			response.setSuccess(false);
			response.reply(message);
		} else if (UserAvailableTimeRequest.factory(message) != null) {
			new UserAvailableTimeResponse().reply(message);
		} else if (UploadScheduleResult.factory(message) != null) {
			UploadScheduleResult result = UploadScheduleResult.factory(message);
			UploadScheduleResultResponse response = new UploadScheduleResultResponse();
			response.setScheduleResultID(result.getScheduleResultID() != 0 ? result.getScheduleResultID() : store.newID());
			response.setResultID(store.newID());
			response.reply(message);
		} else {
			refuse(message, "Unsupported request");
		}
	}

	private void login(Client client, LoginRequest request, NetMessage message) {
		DataFolder.User user = data.findUser(request.getUsername());
		String password;
		try {
			password = Crypto.decryptString(request.getPassword());
		} catch (CryptoException e) {
			password = null;
		}
		LoginResponse response = new LoginResponse();
		if (user == null || !user.password.equals(password)) {
			response.setResult(LoginResponse.BAD_CREDENTIALS);
			response.reply(message);
			return;
		}
		int customerID = customerID(user.customer);
		client.user = user;
		client.sessionID = UUID.randomUUID().toString();
		response.setResult(LoginResponse.OK);
		response.setMuserID(user.id);
		response.setCustomerID(customerID);
		response.setSessionID(client.sessionID);
		response.reply(message);
		store.toData("Customer", customerID).send(client.session);
		store.toData("Muser", user.id).send(client.session);
		for (Map<String, Object> sim : store.find("CustomerSim", "CustomerID", customerID)) {
			store.toData("SimCard", sim.get("SimCardID")).send(client.session);
			store.toData("CustomerSim", sim.get("ID")).send(client.session);
		}
		for (Map<String, Object> project : store.find("Project", "CustomerID", customerID)) {
			store.toData("Project", project.get("ID")).send(client.session);
			for (Map<String, Object> schedule : store.find("TestSchedule", "ProjectID", project.get("ID")))
				store.toData("TestSchedule", schedule.get("ID")).send(client.session);
			for (String[] object : scriptObjects.getOrDefault(String.valueOf(project.get("ID")), new ArrayList<>())) {
				ObjectData stored = store.toData(object[0], object[1]);
				if (stored == null)
					continue;
				// a script's devices come with it
				Object mcd = "ScriptDevice".equals(object[0]) ? stored.getFields().get("DeviceID") : null;
				if (mcd != null && data.findPhone(Integer.parseInt(mcd.toString())) != null)
					sendDevice(client, Integer.parseInt(mcd.toString()));
				stored.send(client.session);
			}
		}
		if (!request.getDontLoadDevices()) {
			for (DataFolder.Phone phone : data.getPhones())
				sendDevice(client, phone.mcd);
		}
		new InitialDataComplete().send(client.session);
	}

	private void loadDevice(Client client, int mcd, NetMessage message) {
		DeviceLoadResponse response = new DeviceLoadResponse();
		if (data.findPhone(mcd) != null) {
			sendDevice(client, mcd);
			response.setSuccess(true);
			response.setDeviceID(mcd);
		}
		response.setCustomerPackageInstanceID(CustomerPackageUtils.NO_PACKAGE);
		response.reply(message);
	}

	/** Sends a device (its ID is its MCD) with its type and ensemble */
	private void sendDevice(Client client, int mcd) {
		Map<String, Object> device = store.get("Device", mcd);
		store.toData("DeviceType", device.get("DeviceTypeID")).send(client.session);
		store.toData("Ensemble", device.get("EnsembleID")).send(client.session);
		store.toData("Device", mcd).send(client.session);
	}

	private void sms(SendSMS sms, DataFolder.User user) {
		Map<String, Object> device = sms.getDeviceId() == null ? null : store.get("Device", sms.getDeviceId().trim());
		if (device == null && sms.getPhoneNumber() != null) {
			List<Map<String, Object>> found = store.find("Device", "PhoneNumber", sms.getPhoneNumber());
			device = found.isEmpty() ? null : found.get(0);
		}
		if (device == null)
			Log.error(AccessRole.class, "SMS to unknown device " + sms.getDeviceId() + " dropped");
		else
			standIn.getEnsemble().receiveSms(Integer.parseInt(String.valueOf(device.get("JumperPosition"))), user.name, sms.getTextMessage());
	}

	// ---- captures

	private void upload(Client client, CaptureUpload upload, int customerID, NetMessage message) {
		CaptureUploadStatus status = new CaptureUploadStatus();
		String id = upload.getCaptureID();
		status.setCaptureID(id);
		ByteArrayOutputStream buffer = id == null ? null : client.uploads.get(id);
		if (upload.getChunkIndex() == 0 && id != null) {
			buffer = new ByteArrayOutputStream();
			client.uploads.put(id, buffer);
		}
		if (buffer == null || upload.getCustomerID() != customerID || upload.getChunkIndex() >= upload.getChunkCount()) {
			status.setErrorMessage(buffer == null ? "Capture " + id + " was not started" : "Invalid chunk of capture " + id);
			status.reply(message);
			return;
		}
		if (upload.getData() != null)
			buffer.write(upload.getData(), 0, upload.getData().length);
		if (upload.getChunkIndex() == upload.getChunkCount() - 1) {
			client.uploads.remove(id);
			storeCapture(id, customerID, upload.getFormat(), buffer.toByteArray());
		}
		status.setSuccess(true);
		status.setPercentComplete(100 * (upload.getChunkIndex() + 1) / upload.getChunkCount());
		status.reply(message);
	}

	private void download(CaptureDownload request, int customerID, NetMessage message) {
		CaptureDownloadResponse response = new CaptureDownloadResponse();
		Capture capture = request.getCaptureID() == null ? null : captures.get(request.getCaptureID());
		if (capture == null || capture.customerID != customerID || request.getOffset() < 0 || request.getLength() < 0) {
			response.setErrorMessage("Capture " + request.getCaptureID() + " not found");
		} else {
			int from = Math.min(request.getOffset(), capture.data.length);
			response.setData(Arrays.copyOfRange(capture.data, from, (int) Math.min(capture.data.length, (long) from + request.getLength())));
			response.setFormat(capture.format);
			response.setTotalSize(capture.data.length);
			response.setSuccess(true);
		}
		response.reply(message);
	}

	// ---- the application repository

	/**
	 * @return false when the message is not about applications
	 */
	private boolean applications(NetMessage message, DataFolder.User user, int customerID) {
		AddApplicationRequest add = AddApplicationRequest.factory(message);
		if (add != null) {
			addApplication(add, customerID, message);
			return true;
		}
		if (ListCustomerApplicationsRequest.factory(message) != null) {
			ListCustomerApplicationsResponse response = new ListCustomerApplicationsResponse();
			List<ApplicationDescriptor> descriptors = new ArrayList<>();
			List<ApplicationFileDescriptor> files = new ArrayList<>();
			for (Application application : applications.values()) {
				if (application.customerID == customerID) {
					descriptors.add(application.descriptor);
					files.addAll(application.files);
				}
			}
			response.setApplicationDescriptor(descriptors.toArray(new ApplicationDescriptor[0]));
			response.setApplicationFileDescriptor(files.toArray(new ApplicationFileDescriptor[0]));
			response.setSuccess(true);
			response.reply(message);
			return true;
		}
		ApplicationInfoRequest info = ApplicationInfoRequest.factory(message);
		if (info != null) {
			Application application = applications.get(info.getApplicationID());
			ApplicationInfoResponse response = new ApplicationInfoResponse();
			response.setApplicationDescriptor(application != null && application.customerID == customerID ? application.descriptor : null);
			response.reply(message);
			return true;
		}
		DeleteApplicationRequest delete = DeleteApplicationRequest.factory(message);
		if (delete != null) {
			Application application = applications.get(delete.getApplicationID());
			if (application != null && application.customerID == customerID)
				applications.remove(delete.getApplicationID());
			return true;
		}
		return false;
	}

	private void addApplication(AddApplicationRequest request, int customerID, NetMessage message) {
		AddApplicationResponse response = new AddApplicationResponse();
		String name = request.getApplicationObject() == null ? null : request.getApplicationObject().getName();
		if (name == null || name.trim().isEmpty() || request.getApplicationFileObject().length == 0) {
			response.setDescription("An application needs a name and at least one file");
			response.reply(message);
			return;
		}
		Application application = new Application(customerID);
		int id = store.newID();
		try {
			for (ApplicationFileObject file : request.getApplicationFileObject()) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				if (file.getUseBlocksTable()) {
					List<ApplicationFileBlockObject> blocks = new ArrayList<>();
					for (ApplicationFileBlockObject block : request.getApplicationFileBlockObject()) {
						if (block.getAppFileID() == file.getID())
							blocks.add(block);
					}
					blocks.sort((a, b) -> Integer.compare(a.getBlockOrder(), b.getBlockOrder()));
					for (ApplicationFileBlockObject block : blocks) {
						byte[] bytes = block.getIsCompressed() ? Compression.decompress(block.getBinaryData()) : block.getBinaryData();
						content.write(bytes, 0, bytes.length);
					}
				} else if (file.getData() != null) {
					content.write(file.getData(), 0, file.getData().length);
				}
				ApplicationFileDescriptor descriptor = new ApplicationFileDescriptor();
				descriptor.setAppFileID(store.newID());
				descriptor.setApplicationID(id);
				descriptor.setFileName(file.getName());
				descriptor.setFileExtention(file.getExtention());
				descriptor.setFileSize(content.size());
				application.files.add(descriptor);
			}
		} catch (DataFormatException e) {
			response.setDescription("A file block is not compressed data: " + e.getMessage());
			response.reply(message);
			return;
		}
		application.descriptor.setApplicationID(id);
		application.descriptor.setApplicationName(name);
		application.descriptor.setApplicationType(request.getApplicationObject().getType());
		application.descriptor.setApplicationVersion(request.getApplicationObject().getVersion());
		application.descriptor.setCreatedAt(System.currentTimeMillis());
		applications.put(id, application);
		response.setApplicationID(id);
		response.setIsSaved(true);
		response.reply(message);
	}

	// ---- schedules

	/**
	 * Answers the trigger, then steps the run: STARTING, RUNNING, and once the schedule's run time
	 * (schedules.txt) has passed, RESULT_AVAILABLE with the run's result (unless a runner has passed
	 * one on) and COMPLETE; the statuses a runner sends for the run meanwhile are passed on
	 */
	private void trigger(Client client, ScheduleTrigger trigger, int customerID) {
		ScheduleTriggerResponse response = new ScheduleTriggerResponse();
		response.setScheduleID(trigger.getScheduleID());
		Map<String, Object> schedule = store.get("TestSchedule", trigger.getScheduleID());
		String error = null;
		if (schedule == null || !String.valueOf(customerID).equals(String.valueOf(schedule.get("CustomerID"))))
			error = "Schedule " + trigger.getScheduleID() + " not found";
		else if (trigger.getPrimaryDeviceMCD() != 0 && data.findPhone(trigger.getPrimaryDeviceMCD()) == null)
			error = "Device " + trigger.getPrimaryDeviceMCD() + " not found";
		for (DeviceSlotAssignment slot : trigger.getDeviceSlotAssignment()) {
			if (error == null && data.findPhone(slot.getMCD()) == null)
				error = "Device " + slot.getMCD() + " of slot " + slot.getName() + " not found";
		}
		if (error != null) {
			response.setErrorMessage(error);
			response.send(client.session);
			return;
		}
		Run run = new Run(client, trigger, lastTrigger.incrementAndGet(), customerID);
		runs.put(run.triggerID, run);
		response.setSuccess(true);
		response.setTriggerID(run.triggerID);
		response.send(client.session);
		status(run, ScheduleRunStatus.STARTING);
		scheduler.schedule(() -> {
			if (runs.containsKey(run.triggerID))
				status(run, ScheduleRunStatus.RUNNING);
		}, STEP_MS, TimeUnit.MILLISECONDS);
		long runMs = TimeUnit.SECONDS.toMillis(scheduleSeconds.getOrDefault(trigger.getScheduleID(), 1));
		run.end = scheduler.schedule(() -> {
			if (runs.remove(run.triggerID) != null) {
				if (!run.resultRelayed)
					result(run);
				status(run, ScheduleRunStatus.COMPLETE);
			}
		}, STEP_MS + runMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stores the result of a run the stand-in stepped itself: one step for the schedule's file on the
	 * primary device, from the trigger to now, not evaluated (NO_RESULT: the stand-in runs no script);
	 * and tells its ID (RESULT_AVAILABLE)
	 */
	private void result(Run run) {
		Map<String, Object> schedule = store.get("TestSchedule", run.trigger.getScheduleID());
		String resultID = String.valueOf(store.newID());
		String stepID = String.valueOf(store.newID());
		store.put("TestResultStep", stepID, "TestResultID", resultID, "ScriptPath", schedule.get("FilePath"), "StepPath", "",
				"StepOrder", 0, "Status", ScriptReturnCode.NO_RESULT.toString(), "PrimaryDeviceID", run.trigger.getPrimaryDeviceMCD(),
				"CreatedAt", run.start, "Duration", System.currentTimeMillis() - run.start, "Position", "", "Description", "",
				"Instructions", "", "Note", "", "TestStepType", "");
		store.put("TestResult", resultID, "CustomerID", run.customerID, "ProjectID", schedule.get("ProjectID"), "TestScheduleWID",
				run.trigger.getScheduleID(), "TestResultStepID", stepID);
		ScheduleExecutionStatus status = new ScheduleExecutionStatus();
		status.setScheduleID(run.trigger.getScheduleID());
		status.setTriggerID(run.triggerID);
		status.setCustomerID(run.customerID);
		status.setPrimaryDeviceMCD(run.trigger.getPrimaryDeviceMCD());
		status.setStatus(ScheduleRunStatus.RESULT_AVAILABLE.toString());
		status.setDetails(resultID);
		status.send(run.client.session);
	}

	private static void status(Run run, ScheduleRunStatus state) {
		ScheduleExecutionStatus status = new ScheduleExecutionStatus();
		status.setScheduleID(run.trigger.getScheduleID());
		status.setTriggerID(run.triggerID);
		status.setCustomerID(run.customerID);
		status.setPrimaryDeviceMCD(run.trigger.getPrimaryDeviceMCD());
		status.setStatus(state.toString());
		status.send(run.client.session);
	}

	/** Passes a runner's status on to the session that triggered the run; COMPLETE and ERROR end it */
	private void relay(ScheduleExecutionStatus status) {
		Run run = runs.get(status.getTriggerID());
		if (run == null || run.trigger.getScheduleID() != status.getScheduleID())
			return;
		boolean ends = ScheduleRunStatus.COMPLETE.toString().equals(status.getStatus())
				|| ScheduleRunStatus.ERROR.toString().equals(status.getStatus());
		if (ends && runs.remove(run.triggerID) == null)
			return;
		if (ends && run.end != null)
			run.end.cancel(false);
		if (ScheduleRunStatus.RESULT_AVAILABLE.toString().equals(status.getStatus()))
			run.resultRelayed = true;
		ScheduleExecutionStatus passed = new ScheduleExecutionStatus();
		passed.setScheduleID(status.getScheduleID());
		passed.setTriggerID(status.getTriggerID());
		passed.setCustomerID(run.customerID);
		passed.setPrimaryDeviceMCD(status.getPrimaryDeviceMCD());
		passed.setStatus(status.getStatus());
		passed.setDetails(status.getDetails());
		passed.send(run.client.session);
	}
}
