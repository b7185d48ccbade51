package com.mc.common.upload;

import com.mc.common.Compression;
import com.mc.common.Log;
import com.mc.net.NetClient;
import com.mc.netobjects.CaptureUpload;
import com.mc.netobjects.CaptureUploadStatus;
import com.mc.obmodel.DataAccess;

import java.util.Arrays;
import java.util.zip.DataFormatException;

/**
 * Uploads the data of a capture (a proof kept on the client) to the server when run.
 * 
 * The data goes in chunks of CHUNK_SIZE bytes, each a CaptureUpload request that the server answers
 * with a CaptureUploadStatus (success and percentage stored); the answers also reach the session's
 * listeners. A chunk that fails or isn't answered ends the upload. The data is let go afterwards.
 */
public class CaptureUploadManager implements Runnable {

	/** Bytes sent in one request */
	public static final int CHUNK_SIZE = 512 * 1024;
	/** Seconds to wait for the answer to one chunk */
	public static final int CHUNK_TIMEOUT_SEC = 120;

	private final DataAccess dataAccess;
	private final NetClient network;
	private final int customerID;
	private final String captureID;
	private final boolean compressed;
	private final String format;
	private volatile byte[] data;

	/**
	 * @param dataAccess the session the capture belongs to
	 * @param network the connection to send it on
	 * @param customerID the customer owning the capture
	 * @param captureID the ID the capture is stored under
	 * @param data the capture's data
	 * @param compressed whether the data is compressed (Compression); it is sent uncompressed
	 * @param format the capture's format (file extension, e.g. png)
	 */
	public CaptureUploadManager(DataAccess dataAccess, NetClient network, int customerID, String captureID, byte[] data,
			boolean compressed, String format) {
		this.dataAccess = dataAccess;
		this.network = network;
		this.customerID = customerID;
		this.captureID = captureID;
		this.data = data;
		this.compressed = compressed;
		this.format = format;
	}

	public String getCaptureID() {
		return captureID;
	}

	@Override
	public void run() {
		byte[] content = data;
		data = null;
		if (content == null)
			return;
		if (!dataAccess.isAlive()) {
			Log.error("CaptureUploadManager", "Capture " + captureID + " not uploaded: the session has ended");
			return;
		}
		try {
			if (compressed)
				content = Compression.decompress(content);
		} catch (DataFormatException e) {
			Log.error("Capture " + captureID + " is not compressed data", e);
			return;
		}
		int chunkCount = Math.max(1, (content.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
		for (int chunk = 0; chunk < chunkCount; chunk++) {
			CaptureUpload upload = new CaptureUpload();
			upload.setCaptureID(captureID);
			upload.setCustomerID(customerID);
			upload.setFormat(format);
			upload.setChunkIndex(chunk);
			upload.setChunkCount(chunkCount);
			upload.setData(Arrays.copyOfRange(content, chunk * CHUNK_SIZE, Math.min(content.length, (chunk + 1) * CHUNK_SIZE)));
			CaptureUploadStatus status = CaptureUploadStatus.factory(upload.sendSync(network, CHUNK_TIMEOUT_SEC));
			if (status == null || !status.getSuccess()) {
				Log.error("CaptureUploadManager", "Upload of capture " + captureID + " failed: "
						+ (status == null ? "no answer" : status.getErrorMessage()));
				return;
			}
		}
	}
}
