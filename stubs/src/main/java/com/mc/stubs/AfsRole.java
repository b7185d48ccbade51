package com.mc.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.mc.api.project.codegen.ProjectParser;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.netobjects.AFSDirectoryInfo;
import com.mc.netobjects.AFSDirectoryNotification;
import com.mc.netobjects.AFSDirectoryRequest;
import com.mc.netobjects.AFSFileBinary;
import com.mc.netobjects.AFSFileCheckedIn;
import com.mc.netobjects.AFSFileCheckedOut;
import com.mc.netobjects.AFSFileCheckinNotification;
import com.mc.netobjects.AFSFileCheckinRequest;
import com.mc.netobjects.AFSFileCheckinResponse;
import com.mc.netobjects.AFSFileCheckout;
import com.mc.netobjects.AFSFileCheckoutNotification;
import com.mc.netobjects.AFSFileCheckoutRequest;
import com.mc.netobjects.AFSFileCheckoutResponse;
import com.mc.netobjects.AFSFileCheckoutUpdate;
import com.mc.netobjects.AFSFileCreate;
import com.mc.netobjects.AFSFileCreateNotification;
import com.mc.netobjects.AFSFileCreateRequest;
import com.mc.netobjects.AFSFileCreateResponse;
import com.mc.netobjects.AFSFileCreated;
import com.mc.netobjects.AFSFileData;
import com.mc.netobjects.AFSFileDataRequest;
import com.mc.netobjects.AFSFileDataResponse;
import com.mc.netobjects.AFSFileHistory;
import com.mc.netobjects.AFSFileHistoryDataRequest;
import com.mc.netobjects.AFSFileHistoryDataResponse;
import com.mc.netobjects.AFSFileHistoryRequest;
import com.mc.netobjects.AFSFileHistoryResponse;
import com.mc.netobjects.AFSFileMetadata;
import com.mc.netobjects.AFSFileRequest;
import com.mc.netobjects.AFSFileUncheckoutNotification;
import com.mc.netobjects.AFSFileUncheckoutRequest;
import com.mc.netobjects.AFSFileUncheckoutResponse;
import com.mc.netobjects.AFSFileUpdateResponse;
import com.mc.netobjects.AFSLoadReadOnlyProject;
import com.mc.netobjects.AFSLoadReadWriteProject;
import com.mc.netobjects.AFSProjectMetadata;
import com.mc.netobjects.AFSProjectPublish;
import com.mc.netobjects.AFSProjectPublishNotification;
import com.mc.netobjects.AFSRegisterPublishInterest;
import com.mc.netobjects.AFSSyncProjectRequest;
import com.mc.netobjects.AFSSyncProjectResponse;
import com.mc.netobjects.AFSTestDeleteProject;
import com.mc.netobjects.AFSTestFakeLogin;
import com.mc.netobjects.AFSUnloadReadWriteProject;
import com.mc.netobjects.DeviceMCDs;

/**
 * The AFS file service of the access role: a versioned file repository per project, in memory,
 * seeded from the folders of the data folder's projects/ (each with a project.xml naming the
 * project's ID and customer). Files are checked out by one user at a time, changed, and checked in
 * as new versions; a publish fixes the current versions for read-only loads. Every change is told to
 * the sessions that hold the project loaded read-write, with a notification version that grows by
 * one per project.
 */
class AfsRole {

	/** The validation that AFSTest sends with its test login */
	static final String TEST_VALIDATION = "AFSValidClient";

	private static final int DATA_BATCH_BYTES = 1024 * 1024;

	/** One version of a file */
	private static class Version {
		int id;
		String path;
		byte[] data;
		boolean deleted;
		long timestamp;
		String comment;
		String user;
	}

	/** A file, or a user folder (no versions) */
	private static class Entry {
		int id;
		String path;
		boolean folder;
		final List<Version> versions = new ArrayList<>();
		int checkedOutBy;
		Version pending;

		Version current() {
			return versions.get(versions.size() - 1);
		}
	}

	private static class Publish {
		long timestamp;
		String name;
		String projectName;
		boolean cleanup;
		int[] mcds;
		final Map<Integer, Version> versions = new LinkedHashMap<>();
	}

	private static class Repo {
		int id;
		String name;
		String customer;
		int notificationVersion;
		final Map<Integer, Entry> entries = new LinkedHashMap<>();
		final List<Publish> publishes = new ArrayList<>();
		final Set<AccessRole.Client> loaded = new LinkedHashSet<>();
	}

	private final AccessRole access;
	private final String serverSessionID = UUID.randomUUID().toString();
	private final Map<Integer, Repo> repos = new LinkedHashMap<>();
	private int lastID;
	private long lastPublish;

	/**
	 * Reads the projects of the data folder, publishes each once, and stores a Project object for
	 * each
	 */
	AfsRole(AccessRole access, DataFolder data, ObjectStore store) throws IOException {
		this.access = access;
		File[] folders = new File(data.getFolder(), "projects").listFiles(File::isDirectory);
		if (folders == null)
			return;
		for (File folder : folders) {
			ProjectParser parser = new ProjectParser();
			try {
				parser.parse(new String(Files.readAllBytes(new File(folder, "project.xml").toPath()), StandardCharsets.UTF_8));
			} catch (ParserException e) {
				throw new IOException("Invalid project.xml in " + folder, e);
			}
			Repo repo = new Repo();
			repo.id = parser.getProjectID();
			repo.name = folder.getName();
			repo.customer = parser.getCustomerName();
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
					String path = "/" + folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
					addFile(repo, path, Files.readAllBytes(file), "Initial version", "stand-in");
				}
			}
			repos.put(repo.id, repo);
			publish(repo, "Initial publish", repo.name, false, parser.getDeviceMCDs().stream().mapToInt(Integer::intValue).toArray());
			store.put("Project", repo.id, "Name", repo.name, "CustomerID", access.customerID(repo.customer),
					"Is50Compatible", true, "IsDeleted", false);
		}
	}

	/**
	 * @return false when the message is not an AFS request
	 */
	synchronized boolean handle(AccessRole.Client client, NetMessage message) {
		AFSTestFakeLogin fakeLogin = AFSTestFakeLogin.factory(message);
		if (fakeLogin != null) {
			if (TEST_VALIDATION.equals(fakeLogin.getValidation()) && fakeLogin.getUserName() != null)
				client.testUserName = fakeLogin.getUserName();
			else
				Log.error(AfsRole.class, "AFS test login of " + fakeLogin.getUserName() + " refused");
			return true;
		}
		if (!message.getMessageType().startsWith("AFS"))
			return false;
		if (client.user == null && client.testUserName == null) {
			access.refuse(message, "Not signed in");
			return true;
		}
		AFSRegisterPublishInterest interest = AFSRegisterPublishInterest.factory(message);
		if (interest != null) {
			client.publishInterest = interest.getRegisterInterest();
			if (client.publishInterest) {
				for (Repo repo : repos.values()) {
					if (visible(client, repo) && !repo.publishes.isEmpty())
						notification(repo, repo.publishes.get(repo.publishes.size() - 1)).send(client.session);
				}
			}
			return true;
		}
		AFSTestDeleteProject delete = AFSTestDeleteProject.factory(message);
		if (delete != null) {
			if (client.testUserName != null)
				repos.remove(delete.getProjectID());
			return true;
		}
		if (loadReadOnly(client, AFSLoadReadOnlyProject.factory(message)) || loadReadWrite(client, AFSLoadReadWriteProject.factory(message))
				|| sendFiles(client, AFSFileDataRequest.factory(message)) || create(client, message)
				|| checkout(client, message) || uncheckout(client, message) || update(client, message)
				|| checkin(client, message) || history(client, message) || publish(client, message)
				|| directory(client, AFSDirectoryRequest.factory(message))) {
			return true;
		}
		AFSUnloadReadWriteProject unload = AFSUnloadReadWriteProject.factory(message);
		if (unload != null) {
			Repo repo = repos.get(unload.getProjectID());
			if (repo != null)
				repo.loaded.remove(client);
			return true;
		}
		AFSSyncProjectRequest sync = AFSSyncProjectRequest.factory(message);
		if (sync != null) {
			Repo repo = repo(client, sync.getProjectID(), false);
			AFSSyncProjectResponse response = new AFSSyncProjectResponse();
			response.setProjectID(sync.getProjectID());
			response.setServerSessionID(serverSessionID);
			response.setServerNotificationVersion(repo == null ? 0 : repo.notificationVersion);
			response.reply(message);
			return true;
		}
		access.refuse(message, "Unknown AFS request " + message.getMessageType());
		return true;
	}

	/**
	 * Forgets the session's loaded projects
	 */
	synchronized void forget(AccessRole.Client client) {
		for (Repo repo : repos.values())
			repo.loaded.remove(client);
	}

	private boolean loadReadOnly(AccessRole.Client client, AFSLoadReadOnlyProject load) {
		if (load == null)
			return false;
		Repo repo = repo(client, load.getProjectID(), false);
		Publish publish = null;
		if (repo != null) {
			for (Publish one : repo.publishes) {
				if (load.getUseLatestPublish() || one.timestamp <= load.getPublishTimestamp())
					publish = one;
			}
		}
		AFSProjectMetadata metadata = new AFSProjectMetadata();
		metadata.setProjectID(load.getProjectID());
		metadata.setListenerIndex(load.getListenerIndex());
		metadata.setServerSessionID(serverSessionID);
		if (publish != null) {
			metadata.setReadOnlyTimestamp(publish.timestamp);
			for (Map.Entry<Integer, Version> file : publish.versions.entrySet())
				metadata(metadata, file.getKey(), file.getValue(), false, 0);
		}
		metadata.send(client.session);
		return true;
	}

	private boolean loadReadWrite(AccessRole.Client client, AFSLoadReadWriteProject load) {
		if (load == null)
			return false;
		Repo repo = repo(client, load.getProjectID(), true);
		AFSProjectMetadata metadata = new AFSProjectMetadata();
		metadata.setProjectID(load.getProjectID());
		metadata.setServerSessionID(serverSessionID);
		if (repo != null) {
			repo.loaded.add(client);
			metadata.setServerNotificationVersion(repo.notificationVersion);
			int muser = muser(client, load.getMuserID());
			for (Entry entry : repo.entries.values()) {
				if (entry.folder)
					metadata(metadata, entry.id, null, false, 0).setCurrentFilePath(entry.path);
				else if (!entry.current().deleted)
					metadata(metadata, entry.id, entry.current(), entry.checkedOutBy == muser && muser != 0,
							entry.checkedOutBy == muser ? 0 : entry.checkedOutBy);
			}
		}
		metadata.send(client.session);
		return true;
	}

	private static AFSFileMetadata metadata(AFSProjectMetadata metadata, int entryID, Version version, boolean checkedOutUser,
			int checkedOutOther) {
		AFSFileMetadata file = metadata.growAFSFileMetadata();
		file.setFileEntryID(entryID);
		if (version != null) {
			file.setCurrentFilePath(version.path);
			file.setFileVersionID(version.id);
			file.setVersionTimestamp(version.timestamp);
		}
		file.setIsCheckedOutUser(checkedOutUser);
		file.setCheckedOutOtherID(checkedOutOther);
		return file;
	}

	private boolean sendFiles(AccessRole.Client client, AFSFileDataRequest request) {
		if (request == null)
			return false;
		Repo repo = repo(client, request.getProjectID(), false);
		AFSFileRequest[] wanted = request.getAFSFileRequest();
		AFSFileDataResponse response = null;
		int size = 0;
		for (int i = 0; i < wanted.length; i++) {
			Version version = repo == null ? null : version(repo.entries.get(wanted[i].getFileEntryID()), wanted[i].getFileVersionID());
			if (response == null) {
				response = new AFSFileDataResponse();
				response.setProjectID(request.getProjectID());
				response.setListenerIndex(request.getListenerIndex());
			}
			if (version != null && version.data != null) {
				AFSFileBinary binary = response.growAFSFileBinary();
				binary.setFileEntryID(wanted[i].getFileEntryID());
				binary.setFileVersionID(version.id);
				binary.setFileData(version.data);
				size += version.data.length;
			}
			boolean last = i == wanted.length - 1;
			if (last || size >= DATA_BATCH_BYTES) {
				response.setIsLastFile(last);
				response.setPercentComplete(100 * (i + 1) / wanted.length);
				response.send(client.session);
				response = null;
				size = 0;
			}
		}
		return true;
	}

	private boolean create(AccessRole.Client client, NetMessage message) {
		AFSFileCreateRequest request = AFSFileCreateRequest.factory(message);
		if (request == null)
			return false;
		AFSFileCreateResponse response = new AFSFileCreateResponse();
		response.setProjectID(request.getProjectID());
		Repo repo = repo(client, request.getProjectID(), true);
		String refusal = repo == null ? "Project " + request.getProjectID() + " not found" : null;
		for (AFSFileCreate file : request.getAFSFileCreate()) {
			if (refusal == null && (file.getCurrentFilePath() == null || find(repo, file.getCurrentFilePath()) != null))
				refusal = "File " + file.getCurrentFilePath() + " already exists";
		}
		if (refusal != null) {
			response.setCreateFailureReason(refusal);
			response.reply(message);
			return true;
		}
		AFSFileCreateNotification notification = new AFSFileCreateNotification();
		for (AFSFileCreate file : request.getAFSFileCreate()) {
			Entry entry = addFile(repo, file.getCurrentFilePath(), file.getFileData(), request.getInitialComment(), client.name());
			AFSFileCreated created = response.growAFSFileCreated();
			created.setCurrentFilePath(entry.path);
			created.setFileEntryID(entry.id);
			created.setFileVersionID(entry.current().id);
			created.setVersionTimestamp(entry.current().timestamp);
			fileData(notification.growAFSFileData(), entry);
		}
		response.setIsCreateGranted(true);
		response.reply(message);
		notification.setProjectID(repo.id);
		notification.setServerSessionID(serverSessionID);
		notification.setServerNotificationVersion(++repo.notificationVersion);
		// as for a check-in, the creating session already holds the files it created
		AFSFileCreateNotification own = new AFSFileCreateNotification();
		own.setProjectID(repo.id);
		own.setServerSessionID(serverSessionID);
		own.setServerNotificationVersion(repo.notificationVersion);
		tell(repo, notification, client, own);
		return true;
	}

	private boolean checkout(AccessRole.Client client, NetMessage message) {
		AFSFileCheckoutRequest request = AFSFileCheckoutRequest.factory(message);
		if (request == null)
			return false;
		int muser = muser(client, request.getMuserID());
		Repo repo = repo(client, request.getProjectID(), false);
		List<Entry> entries = files(repo, request.getAFSFileCheckout());
		AFSFileCheckoutResponse response = new AFSFileCheckoutResponse();
		response.setProjectID(request.getProjectID());
		String refusal = entries == null ? "File not found" : null;
		for (int i = 0; refusal == null && i < entries.size(); i++) {
			if (entries.get(i).checkedOutBy != 0 && entries.get(i).checkedOutBy != muser)
				refusal = entries.get(i).path + " is checked out by " + access.userName(entries.get(i).checkedOutBy);
		}
		if (refusal != null) {
			response.setCheckoutFailureReason(refusal);
			response.reply(message);
			return true;
		}
		AFSFileCheckoutNotification notification = new AFSFileCheckoutNotification();
		for (Entry entry : entries) {
			entry.checkedOutBy = muser;
			AFSFileCheckedOut checkedOut = response.growAFSFileCheckedOut();
			checkedOut.setFileEntryID(entry.id);
			checkedOut.setFileVersionID(entry.current().id);
			checkedOut.setIsFileCheckedOut(true);
			notification.growAFSFileCheckout().setFileEntryID(entry.id);
		}
		response.setIsCheckoutGranted(true);
		response.reply(message);
		notification.setOtherMuserID(muser);
		notification.setProjectID(repo.id);
		notification.setServerSessionID(serverSessionID);
		notification.setServerNotificationVersion(++repo.notificationVersion);
		tell(repo, notification);
		return true;
	}

	private boolean uncheckout(AccessRole.Client client, NetMessage message) {
		AFSFileUncheckoutRequest request = AFSFileUncheckoutRequest.factory(message);
		if (request == null)
			return false;
		int muser = muser(client, request.getMuserID());
		Repo repo = repo(client, request.getProjectID(), false);
		List<Entry> entries = files(repo, request.getAFSFileCheckout());
		AFSFileUncheckoutResponse response = new AFSFileUncheckoutResponse();
		String refusal = entries == null ? "File not found" : null;
		for (int i = 0; refusal == null && i < entries.size(); i++) {
			if (entries.get(i).checkedOutBy != muser && !request.getIsForced())
				refusal = entries.get(i).path + " is not checked out to you";
		}
		if (refusal != null) {
			response.setUncheckoutFailureReason(refusal);
			response.reply(message);
			return true;
		}
		AFSFileUncheckoutNotification notification = new AFSFileUncheckoutNotification();
		for (Entry entry : entries) {
			entry.checkedOutBy = 0;
			entry.pending = null;
			fileData(response.growAFSFileData(), entry);
			notification.growAFSFileCheckout().setFileEntryID(entry.id);
		}
		response.setIsUncheckoutGranted(true);
		notification.setIsForced(request.getIsForced());
		notification.setProjectID(repo.id);
		notification.setServerSessionID(serverSessionID);
		notification.setServerNotificationVersion(++repo.notificationVersion);
		// told before the answer: the sender's client takes the notification as another user's
		// change, which must not come after its next request
		tell(repo, notification);
		response.reply(message);
		return true;
	}

	/** Keeps the data of checked-out files until they are checked in */
	private boolean update(AccessRole.Client client, NetMessage message) {
		AFSFileCheckoutUpdate request = AFSFileCheckoutUpdate.factory(message);
		if (request == null)
			return false;
		int muser = muser(client, request.getMuserID());
		Repo repo = repo(client, request.getProjectID(), false);
		AFSFileUpdateResponse response = new AFSFileUpdateResponse();
		for (AFSFileData data : request.getAFSFileData()) {
			Entry entry = repo == null ? null : repo.entries.get(data.getFileEntryID());
			if (entry == null || entry.folder || entry.checkedOutBy != muser) {
				response.setUpdateFailureReason((entry == null ? "File " + data.getFileEntryID() : entry.path) + " is not checked out to you");
				response.setAFSFileUpdate(null);
				response.reply(message);
				return true;
			}
			Version pending = new Version();
			pending.path = data.getCurrentFilePath() != null ? data.getCurrentFilePath() : entry.path;
			pending.deleted = data.getIsFileDeleted();
			pending.data = data.getIsFileDeleted() ? null : data.getFileData();
			entry.pending = pending;
			response.growAFSFileUpdate().setFileEntryID(entry.id);
		}
		response.setIsUpdateGranted(true);
		response.reply(message);
		return true;
	}

	private boolean checkin(AccessRole.Client client, NetMessage message) {
		AFSFileCheckinRequest request = AFSFileCheckinRequest.factory(message);
		if (request == null)
			return false;
		int muser = muser(client, request.getMuserID());
		Repo repo = repo(client, request.getProjectID(), false);
		List<Entry> entries = files(repo, request.getAFSFileCheckout());
		AFSFileCheckinResponse response = new AFSFileCheckinResponse();
		response.setProjectID(request.getProjectID());
		String refusal = entries == null ? "File not found" : null;
		for (int i = 0; refusal == null && i < entries.size(); i++) {
			if (entries.get(i).checkedOutBy != muser)
				refusal = entries.get(i).path + " is not checked out to you";
		}
		if (refusal != null) {
			response.setCheckinFailureReason(refusal);
			response.reply(message);
			return true;
		}
		long now = System.currentTimeMillis();
		AFSFileCheckinNotification notification = new AFSFileCheckinNotification();
		for (Entry entry : entries) {
			if (entry.pending != null) {
				Version version = entry.pending;
				version.id = ++lastID;
				version.timestamp = now;
				version.comment = request.getCheckinComment();
				version.user = client.name();
				entry.versions.add(version);
				entry.path = version.path;
			}
			entry.pending = null;
			entry.checkedOutBy = 0;
			AFSFileCheckedIn checkedIn = response.growAFSFileCheckedIn();
			checkedIn.setFileEntryID(entry.id);
			checkedIn.setFileVersionID(entry.current().id);
			checkedIn.setIsFileCheckedIn(true);
			fileData(notification.growAFSFileData(), entry);
		}
		response.setIsCheckinGranted(true);
		response.setServerTimestamp(now);
		notification.setProjectID(repo.id);
		notification.setServerSessionID(serverSessionID);
		notification.setServerNotificationVersion(++repo.notificationVersion);
		// the session that checked in gets the version without the files: its answer carries the
		// check-in, and its client handles notifications on a thread of their own, where a file of
		// its own check-in, taken as another user's, would undo the check-out it makes next
		AFSFileCheckinNotification own = new AFSFileCheckinNotification();
		own.setProjectID(repo.id);
		own.setServerSessionID(serverSessionID);
		own.setServerNotificationVersion(repo.notificationVersion);
		tell(repo, notification, client, own);
		response.reply(message);
		return true;
	}

	private boolean history(AccessRole.Client client, NetMessage message) {
		AFSFileHistoryRequest request = AFSFileHistoryRequest.factory(message);
		if (request != null) {
			Repo repo = repo(client, request.getProjectID(), false);
			Entry entry = repo == null ? null : repo.entries.get(request.getFileEntryID());
			AFSFileHistoryResponse response = new AFSFileHistoryResponse();
			// the form the client reads a check-in date in (com.mc.api.versioncontrol.RevisionItem)
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
			for (int i = entry == null ? -1 : entry.versions.size() - 1; i >= 0; i--) {
				Version version = entry.versions.get(i);
				AFSFileHistory history = response.growAFSFileHistory();
				history.setFileVersionID(version.id);
				history.setFilePath(version.path);
				history.setIsFileDeleted(version.deleted);
				history.setCheckinComment(version.comment);
				history.setCheckinUser(version.user);
				history.setCheckinFileDate(format.format(new Date(version.timestamp)));
			}
			response.reply(message);
			return true;
		}
		AFSFileHistoryDataRequest dataRequest = AFSFileHistoryDataRequest.factory(message);
		if (dataRequest == null)
			return false;
		Repo repo = repo(client, dataRequest.getProjectID(), false);
		Version version = repo == null ? null : version(repo.entries.get(dataRequest.getFileEntryID()), dataRequest.getFileVersionID());
		AFSFileHistoryDataResponse response = new AFSFileHistoryDataResponse();
		if (version == null) {
			response.setAFSFileBinary(null);
		} else {
			response.getAFSFileBinary().setFileEntryID(dataRequest.getFileEntryID());
			response.getAFSFileBinary().setFileVersionID(version.id);
			response.getAFSFileBinary().setFileData(version.data);
		}
		response.reply(message);
		return true;
	}

	private boolean publish(AccessRole.Client client, NetMessage message) {
		AFSProjectPublish request = AFSProjectPublish.factory(message);
		if (request == null)
			return false;
		Repo repo = repo(client, request.getProjectID(), false);
		if (repo == null) {
			access.refuse(message, "Project " + request.getProjectID() + " not found");
			return true;
		}
		int[] mcds = new int[request.getDeviceMCDs().length];
		for (int i = 0; i < mcds.length; i++)
			mcds[i] = request.getDeviceMCDs()[i].getMCD();
		String projectName = request.getProjectName() == null || request.getProjectName().isEmpty() ? repo.name : request.getProjectName();
		Publish publish = publish(repo, request.getPublishName(), projectName, request.getIsCleanup(), mcds);
		notification(repo, publish).reply(message);
		for (AccessRole.Client other : access.clients()) {
			if (other != client && other.publishInterest && visible(other, repo))
				notification(repo, publish).send(other.session);
		}
		return true;
	}

	private boolean directory(AccessRole.Client client, AFSDirectoryRequest request) {
		if (request == null)
			return false;
		Repo repo = repo(client, request.getProjectID(), true);
		if (repo == null || request.getIsCreate() == request.getIsDelete())
			return true;
		AFSDirectoryNotification notification = new AFSDirectoryNotification();
		for (AFSDirectoryInfo info : request.getAFSDirectoryInfo()) {
			Entry entry = find(repo, info.getCurrentDirPath());
			if (request.getIsCreate() && entry == null) {
				entry = new Entry();
				entry.id = ++lastID;
				entry.path = info.getCurrentDirPath();
				entry.folder = true;
				repo.entries.put(entry.id, entry);
			} else if (request.getIsDelete() && entry != null && entry.folder) {
				repo.entries.remove(entry.id);
			} else {
				continue;
			}
			AFSDirectoryInfo told = notification.growAFSDirectoryInfo();
			told.setCurrentDirPath(entry.path);
			told.setFileEntryID(entry.id);
		}
		if (notification.getAFSDirectoryInfo().length == 0)
			return true;
		notification.setIsCreate(request.getIsCreate());
		notification.setIsDelete(request.getIsDelete());
		notification.setProjectID(repo.id);
		notification.setServerSessionID(serverSessionID);
		notification.setServerNotificationVersion(++repo.notificationVersion);
		tell(repo, notification);
		return true;
	}

	// ---- the repository

	private Entry addFile(Repo repo, String path, byte[] data, String comment, String user) {
		Entry entry = new Entry();
		entry.id = ++lastID;
		entry.path = path;
		Version version = new Version();
		version.id = ++lastID;
		version.path = path;
		version.data = data == null ? new byte[0] : data;
		version.timestamp = System.currentTimeMillis();
		version.comment = comment;
		version.user = user;
		entry.versions.add(version);
		repo.entries.put(entry.id, entry);
		return entry;
	}

	private Publish publish(Repo repo, String name, String projectName, boolean cleanup, int[] mcds) {
		Publish publish = new Publish();
		publish.timestamp = lastPublish = Math.max(System.currentTimeMillis(), lastPublish + 1);
		publish.name = name;
		publish.projectName = projectName;
		publish.cleanup = cleanup;
		publish.mcds = mcds;
		for (Entry entry : repo.entries.values()) {
			if (!entry.folder && !entry.current().deleted)
				publish.versions.put(entry.id, entry.current());
		}
		repo.publishes.add(publish);
		return publish;
	}

	private static AFSProjectPublishNotification notification(Repo repo, Publish publish) {
		AFSProjectPublishNotification notification = new AFSProjectPublishNotification();
		notification.setProjectID(repo.id);
		notification.setProjectName(publish.projectName);
		notification.setPublishName(publish.name);
		notification.setPublishTimestamp(publish.timestamp);
		notification.setIsCleanup(publish.cleanup);
		for (int mcd : publish.mcds) {
			DeviceMCDs device = notification.growDeviceMCDs();
			device.setMCD(mcd);
		}
		return notification;
	}

	/** Sends a notification to the sessions that hold the project loaded read-write */
	private static void tell(Repo repo, NetObject notification) {
		tell(repo, notification, null, null);
	}

	/** Sends a notification to the sessions that hold the project loaded read-write, own to the sender */
	private static void tell(Repo repo, NetObject notification, AccessRole.Client sender, NetObject own) {
		for (AccessRole.Client client : repo.loaded) {
			if (client.session.isConnected())
				(client == sender ? own : notification).send(client.session);
		}
	}

	private static void fileData(AFSFileData data, Entry entry) {
		Version version = entry.current();
		data.setFileEntryID(entry.id);
		data.setFileVersionID(version.id);
		data.setCurrentFilePath(version.path);
		data.setVersionTimestamp(version.timestamp);
		data.setIsFileDeleted(version.deleted);
		data.setFileData(version.data);
	}

	/**
	 * @param create
	 *            make an empty repository for a project the object store knows (or for a test
	 *            login)
	 * @return the project's repository, null if there is none the session may see
	 */
	private Repo repo(AccessRole.Client client, int projectID, boolean create) {
		Repo repo = repos.get(projectID);
		if (repo == null && create) {
			Map<String, Object> project = access.getStore().get("Project", projectID);
			if (project != null || client.testUserName != null) {
				repo = new Repo();
				repo.id = projectID;
				repo.name = project != null ? String.valueOf(project.get("Name")) : "Project " + projectID;
				repo.customer = project != null ? access.customerName(project.get("CustomerID")) : client.customerName();
				repos.put(projectID, repo);
			}
		}
		return repo != null && visible(client, repo) ? repo : null;
	}

	private static boolean visible(AccessRole.Client client, Repo repo) {
		return client.testUserName != null || repo.customer == null || repo.customer.isEmpty()
				|| repo.customer.equals(client.customerName());
	}

	/** @return the entry of the path (a file not deleted, or a folder), ignoring case */
	private static Entry find(Repo repo, String path) {
		for (Entry entry : repo.entries.values()) {
			if (entry.path.equalsIgnoreCase(path) && (entry.folder || !entry.current().deleted))
				return entry;
		}
		return null;
	}

	/** @return the files named, null if one of them is not there */
	private static List<Entry> files(Repo repo, AFSFileCheckout[] named) {
		List<Entry> entries = new ArrayList<>();
		for (AFSFileCheckout file : named) {
			Entry entry = repo == null ? null : repo.entries.get(file.getFileEntryID());
			if (entry == null || entry.folder)
				return null;
			entries.add(entry);
		}
		return entries;
	}

	private static Version version(Entry entry, int versionID) {
		if (entry != null) {
			for (Version version : entry.versions) {
				if (version.id == versionID)
					return version;
			}
		}
		return null;
	}

	/** @return the signed-in user's ID; for a test login, the one the request names */
	private static int muser(AccessRole.Client client, int requested) {
		return client.user != null ? client.user.id : requested;
	}
}
