package com.mc.common.download;

import com.mc.common.Log;
import com.mc.common.cache.CacheManager;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.netobjects.CaptureDownload;
import com.mc.netobjects.CaptureDownloadResponse;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads a capture (a proof stored on the server) into the folder "captures" of the cache folder,
 * as &lt;capture ID&gt;.&lt;format&gt;.
 * 
 * There is one manager per capture ID, shared until cleared. The capture is asked for in parts of
 * CHUNK_SIZE bytes with CaptureDownload requests, each answered by a CaptureDownloadResponse that
 * gives the capture's format and total size; the listeners are told the progress.
 */
public class CaptureManager {

	/** Bytes asked for in one request */
	public static final int CHUNK_SIZE = 1024 * 1024;
	/** Seconds to wait for the answer to one request */
	public static final int CHUNK_TIMEOUT_SEC = 120;

	private static final String FOLDER = "captures";
	private static final String PARTIAL = ".part";
	/**
	 * Managers are keyed by capture ID only. A later get() for the same ID returns the first
	 * manager, with the session and customer ID it was made with.
	 */
	private static final Map<String, CaptureManager> instances = new HashMap<String, CaptureManager>();

	private final DataAccess dataAccess;
	private final String captureID;
	private final int customerID;
	/**
	 * This list is copy on write, so listeners may be added or removed while a download is telling
	 * them its progress.
	 */
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
	private File captureFile;

	private CaptureManager(DataAccess dataAccess, String captureID, int customerID) {
		this.dataAccess = dataAccess;
		this.captureID = captureID;
		this.customerID = customerID;
	}

	/**
	 * @return the manager of that capture, made if there is none yet
	 */
	public static CaptureManager get(DataAccess dataAccess, String captureID, int customerID) {
		synchronized (instances) {
			CaptureManager manager = instances.get(captureID);
			if (manager == null) {
				manager = new CaptureManager(dataAccess, captureID, customerID);
				instances.put(captureID, manager);
			}
			return manager;
		}
	}

	/**
	 * Forgets the manager, so that get() makes a new one for its capture
	 */
	public static void clearInstance(CaptureManager manager) {
		synchronized (instances) {
			// The manager is removed only while it is still the registered one, so clearing an old
			// manager never drops a newer one for the same capture.
			if (manager != null && instances.get(manager.captureID) == manager)
				instances.remove(manager.captureID);
		}
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the downloaded capture, downloading it first if needed; null if it can't be had
	 */
	public synchronized File getCaptureFile() {
		// The file is checked again, since restartDownload() or a cleared cache may have deleted
		// it.
		if (captureFile != null && captureFile.isFile())
			return captureFile;
		captureFile = null;
		File folder = new File(CacheManager.getCacheDirectory(), FOLDER);
		// The extension comes from the server's format, so any finished file of this capture is
		// taken. A ".part" file is a download that is not yet complete.
		File[] kept = folder.listFiles((dir, name) -> name.startsWith(captureID + ".") && !name.endsWith(PARTIAL));
		if (kept != null && kept.length > 0) {
			captureFile = kept[0];
			return captureFile;
		}
		try {
			captureFile = download(folder);
			for (ProgressListener listener : listeners)
				listener.notifyCompleted();
		} catch (IOException e) {
			// Failures reach the listeners and give null; they are not thrown.
			Log.error("Unable to download capture " + captureID, e);
			for (ProgressListener listener : listeners)
				listener.notifyError(e.getMessage());
		}
		return captureFile;
	}

	/**
	 * Drops the downloaded copy, so that the next getCaptureFile() downloads the capture again
	 */
	public synchronized void restartDownload() {
		File folder = new File(CacheManager.getCacheDirectory(), FOLDER);
		// This also matches the ".part" file.
		File[] kept = folder.listFiles((dir, name) -> name.startsWith(captureID + "."));
		if (kept != null)
			for (File file : kept)
				file.delete();
		captureFile = null;
	}

	private File download(File folder) throws IOException {
		if (dataAccess == null || !dataAccess.isAlive())
			throw new IOException("No session to download with");
		folder.mkdirs();
		// The download is written under a ".part" name and renamed only once complete, so
		// getCaptureFile() never takes a half download.
		File partial = new File(folder, captureID + PARTIAL);
		String format = null;
		try (OutputStream out = new FileOutputStream(partial)) {
			int offset = 0;
			int total;
			do {
				CaptureDownload request = new CaptureDownload();
				request.setCaptureID(captureID);
				request.setCustomerID(customerID);
				request.setOffset(offset);
				request.setLength(CHUNK_SIZE);
				CaptureDownloadResponse response = CaptureDownloadResponse.factory(
						request.sendSync(dataAccess.getDataNetwork(), CHUNK_TIMEOUT_SEC));
				if (response == null)
					throw new IOException("No answer from the server");
				if (!response.getSuccess())
					throw new IOException(response.getErrorMessage());
				byte[] data = response.getData();
				// An empty chunk before the total is reached would repeat the same request
				// forever. With a total of 0, an empty chunk ends an empty capture.
				if (data == null || (data.length == 0 && offset < response.getTotalSize()))
					throw new IOException("The server sent no data at " + offset);
				out.write(data);
				offset += data.length;
				format = response.getFormat();
				total = response.getTotalSize();
				for (ProgressListener listener : listeners)
					listener.notifyProgress(total == 0 ? 100 : (int) (100L * offset / total));
			} while (offset < total);
		} catch (IOException e) {
			// try-with-resources has closed the stream before this runs, so the partial file can
			// be deleted and no half file is left behind.
			partial.delete();
			throw e;
		}
		String extension = format == null || format.isEmpty() ? "" : "." + format.toLowerCase().replaceAll("[^A-Za-z0-9_.-]", "_");
		File file = new File(folder, captureID + extension);
		if (!partial.renameTo(file)) {
			partial.delete();
			throw new IOException("Unable to name " + file);
		}
		return file;
	}
}
