/*
 * Models evidence recorded during a script run, either held in memory (text, XML, JSON values,
 * key-value pairs, PNG-encoded images and image sequences) or stored as device captures fetched as
 * files. Each proof carries a device number, description, timestamp, optional stack trace and
 * parent TestResultProof, plus capture IDs, per-capture type overrides, a branch name and a match
 * flag. For capture-backed proofs, getFormat, getData and the file getters call retrieveData,
 * which uploads pending captures from the device, then fetches and caches each file through its
 * CaptureManager. factory builds such a proof from a stored record, or returns null.
 */
package com.mc.api.script.result;

import com.mc.api.device.Device;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.util.NameUtils;
import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.XMLUtil;
import com.mc.common.download.CaptureManager;
import com.mc.common.util.IDGenerator;
import com.mc.common.util.concurrency.FractionedProgressListener;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Customer;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestResultProof;
import com.mc.obmodel.TestResultProofCapture;
import com.mc.util.html.HtmlUtil;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ScriptResultProof
{
	/**
	 * Kinds of proof; CaptureProof maps the stored type string onto these names with valueOf, so
	 * each stored string must match a constant name exactly or construction throws.
	 */
	public enum ProofType
	{
		/**
		 * <b>IMAGE</b>: the proof is a single screen screenshot.
		 */
		IMAGE,
		
		/**
		 * <b>IMAGE_SEQUENCE</b>: the proof is a sequence of screen screenshots.
		 */
		IMAGE_SEQUENCE,
		/**
		 * <b>VIDEO</b>: the proof is video.
		 */
		VIDEO,
		/**
		 * <b>AUDIO</b>: the proof is audio.
		 */
		AUDIO,		
		/**
		 * <b>TEXT</b>: the proof is text.
		 */
		TEXT,
		/**
		 * <b>KEY_VALUE</b>: the proof is a key-value pair.
		 */
		KEY_VALUE,

		/**
		 * <b>NONE</b>: the proof is empty; nothing else.
		 */
		NONE,
		
		/**
		 * <b>SCROLLING_IMAGE_SEQUENCE</b>: the proof is a sequence of screenshots that represent
		 * a scrolling frame.
		 */
		SCROLLING_IMAGE_SEQUENCE,
		
		/**
		 * <b>EXPECTED_IMAGE</b>: the proof was the value expected by a verification test step.
		 */
		EXPECTED_IMAGE,
		/**
		 * No class here returns EXPECTED_TEXT or EXPECTED_AUDIO; they can only arrive through
		 * stored types read by CaptureProof.
		 */
		EXPECTED_TEXT,
		EXPECTED_AUDIO,
		
		/**
		 * <b>CONDITION</b>: the proof is the value used by a condition (&lt;if&gt;, &lt;while&gt;, etc.)
		 */
		CONDITION,
		
		/**
		 * <b>XML</b>: the proof is hierarchical data in XML format.
		 */
		XML;
				
	}

	/**
	 * Orders captures by ascending capture order, so the capture with the lowest order becomes
	 * file 0 and capture ID 0.
	 */
	private static final Comparator<TestResultProofCapture> captureComparator = new Comparator<TestResultProofCapture>() {

		@Override
		public int compare(TestResultProofCapture o1, TestResultProofCapture o2)
		{
			return new Integer(o1.getCaptureOrder()).compareTo(o2.getCaptureOrder());
		}
	};

	/**
	 * Jumper position of the proof's device, used by CaptureProof to look up the Device for upload
	 * and flush; 0 when the stored proof has no device.
	 */
	private final int deviceMCD;
	private final String description;
	private final long timestamp;
	/**
	 * Volatile and non-final because clearObjectReferences drops it after construction.
	 */
	private volatile StackTraceElement[] stackTrace;
	private TestResultProof parentProof;
	
	/**
	 * Extracts a zip into a sibling folder named after the file with its extension stripped and
	 * returns the first entry listFiles reports, e.g. /tmp/c1.zip unpacks to /tmp/c1 and yields
	 * its first file; if extraction fails or the folder is empty, the zip itself is returned.
	 */
	private static File unzipfile(File file)
	{
		File folder = new File(file.getParent(), NameUtils.stripExtension(file.getName()));
		try
		{
			FileUtil.unzipFile(file, folder);
		}
		catch (IOException e)
		{
			Log.error(e);
		}
		final File[] files = folder.listFiles();
		return files != null && files.length > 0 ? files[0] : file;
	}
	
	/**
	 * Builds a CaptureProof from a stored record; returns null, after logging, when the record's
	 * type is null or it has no captures, so callers must handle null.
	 */
	public static ScriptResultProof factory(TestResultProof proof)
	{
		ScriptResultProof newProof = null;
		if (proof.getProofType() != null)
		{
			if (proof.getTestResultProofCaptures().length > 0)
			{
				newProof = new CaptureProof(proof);
			}
			else
				Log.error("No captures found for proof " + proof.getID());
		}
		else
		{
			Log.error("Undefined proof type for proof " + proof.getID());
		}
		return newProof;
	}
	
	/**
	 * Starts empty so the base isUploaded reports false until IDs are set.
	 */
	private String[] captureIDs = new String[0];
	/**
	 * Per-capture type overrides; getCaptureType falls back to the proof type when an ID has no
	 * entry.
	 */
	private HashMap<String, String> captureType = new HashMap<String, String>();
	private String branchName = "";
	private boolean isMached = false;
	
	
	protected ScriptResultProof(int deviceMCD, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
	{
		this.deviceMCD = deviceMCD;
		this.description = description;
		this.stackTrace = stackTrace;
		this.timestamp = timestamp;
		this.parentProof = parentProof;
	}
	
	/**
	 * Copies device, note and update time from a stored record; the record holds no stack trace,
	 * so it starts null.
	 */
	public ScriptResultProof(TestResultProof proof)
	{
		int deviceMCD = 0;
		if (proof.getDevice() != null)
		{
			deviceMCD = proof.getDevice().getJumperPosition();
		}
		this.deviceMCD = deviceMCD;
		this.description = proof.getNote();
		this.stackTrace = null;
		this.timestamp = proof.getUpdatedAt().getTime();
		this.parentProof = proof;
	}
	
	/**
	 * Local proofs already hold their data, so the default only reports completion to the
	 * listener.
	 */
	public void retrieveData(ProgressListener listener)
	{
		if(listener != null)
			listener.notifyCompleted();
	}
	
	/**
	 * Local proofs have nothing to upload.
	 */
	public void uploadData()
	{
		
	}
	
	/**
	 * Treats a proof as uploaded once it has at least one capture ID; CaptureProof and TextProof
	 * override this.
	 */
	public boolean isUploaded()
	{
		return captureIDs != null && captureIDs.length > 0;
	}
	public abstract String getFormat();
	
	/*get format of specific capture ID*/
	public abstract String getFormat(String CaptureID);

	public abstract ProofType getProofType();
	
	/**
	 * Get the size of the data not taking into account any memory
	 * overhead.
	 * 
	 * @return	the size of the data in bytes
	 */
	public abstract long getFileSize();
	
	public int getDeviceMCD()
	{
		return deviceMCD;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public StackTraceElement[] getStackTrace()
	{
		return stackTrace;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * @return	the raw data of the proof as a byte array
	 */
	public abstract byte[][] getData();

	
	/**
	 * Wipe and throw away the data in the proof.
	 */
	public abstract void flushData();

	/**
	 * Copies the list into a new array; CaptureProof does not override this overload, so it still
	 * sets IDs there.
	 */
	public void setCaptureIDs(List<String> captureIDs)
	{
		this.captureIDs = captureIDs.toArray(new String[0]);
	}
	
	public void setCaptureType(String captureID, String TypeOfCapture)
	{
		this.captureType.put(captureID, TypeOfCapture);
	}
	
	public void setCaptureIDs(String[] captureIDs)
	{
		this.captureIDs = captureIDs;
	}

	public String[] getCaptureIDs()
	{
		return captureIDs;
	}
	
	/**
	 * Returns the stored override, else the proof type's name, e.g. a LocalImageProof with no
	 * entry gives "IMAGE".
	 */
	public String getCaptureType(String captureID)
	{
		if(captureType != null)
		{
			if(captureType.get(captureID) != null)
				return captureType.get(captureID);
		}
		return (getProofType() + "");
	}
	
	public TestResultProof getTestResultProof()
	{
		return parentProof;
	}
	
	public void setTestResultProof(TestResultProof proof)
	{
		this.parentProof = proof;
	}
	
	/**
	 * Drops the parent record and stack trace; getTestResultProof and getStackTrace return null
	 * afterwards.
	 */
	public void clearObjectReferences()
	{
		this.parentProof = null;
		this.stackTrace = null;
	}

	public String getBranchName()
	{
		return branchName;
	}

	public boolean isMached()
	{
		return isMached;
	}

	public void setBranchName(String branchName)
	{
		this.branchName = branchName;
	}

	public void setMached(boolean isMached)
	{
		this.isMached = isMached;
	}
	
	public abstract boolean isLoaded();
	
	/**
	 * Proof backed by one or more captures, each fetched to a local file by its own
	 * CaptureManager; captureFiles caches the files once all are fetched and is index-aligned with
	 * captureManagers and the capture IDs.
	 */
	public static class CaptureProof extends ScriptResultProof
	{
		private final CaptureManager[] captureManagers;
		private final ProofType proofType;
		/**
		 * True when the captures no longer need sending from the device; stored proofs start true,
		 * newly made ones false.
		 */
		private boolean uploaded = false;
		private File[] captureFiles = null;

		/**
		 * Sorts the stored captures in place by capture order so manager i, capture ID i and file
		 * i refer to the same capture; customer ID 0 is used when no customer is known.
		 */
		private CaptureProof(TestResultProof proof)
		{
			super(proof);
			uploaded = true;
			TestResultProofCapture[] captures = proof.getTestResultProofCaptures();
			Arrays.sort(captures, captureComparator);
			proofType = ProofType.valueOf(proof.getProofType());
			captureManagers = new CaptureManager[captures.length];
			DataAccess dataAccess = proof.getDataAccess();
			Customer customer = dataAccess != null ? dataAccess.getCustomer() : null;

			int customerID = customer != null ? customer.getID() : 0;
			String[] captureIDs = new String[captures.length];
			for (int i = 0; i < captures.length; i++)
			{
				captureIDs[i] = captures[i].getCaptureID();
				captureManagers[i] = CaptureManager.get(dataAccess, captureIDs[i], customerID);
			}
			// Calls the base array setter directly because this class overrides
			// setCaptureIDs(String[]) to do nothing.
			super.setCaptureIDs(captureIDs);
		}

		/**
		 * Builds a proof for fresh captures on a device; uploaded stays false, so the first
		 * retrieveData uploads them before downloading.
		 */
		CaptureProof(DataAccess dataAccess, int deviceMCD, List<String> captureIDs, ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp)
		{
			super(deviceMCD, description, stackTrace, timestamp, null);
			super.setCaptureIDs(captureIDs);
			this.proofType = proofType;
			captureManagers = new CaptureManager[captureIDs.size()];

			Customer customer = dataAccess != null ? dataAccess.getCustomer() : null;
			int customerID = customer != null ? customer.getID() : 0;
			for (int i = 0; i < captureIDs.size(); i++)
				captureManagers[i] = CaptureManager.get(dataAccess, captureIDs.get(i), customerID);
		}
		
		public CaptureProof(DataAccess dataAccess, int deviceMCD, String captureID, ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp)
		{
			this(dataAccess, deviceMCD, Arrays.asList(captureID), proofType, description, stackTrace, timestamp);
		}
		
		public CaptureProof(DataAccess dataAccess, int deviceMCD, List<String> captureIDs, ProofType proofType)
		{
			this(dataAccess, deviceMCD, captureIDs, proofType, "", null, System.currentTimeMillis());
		}
		
		public CaptureProof(DataAccess dataAccess, int deviceMCD, String captureID, ProofType proofType)
		{
			this(dataAccess, deviceMCD, Arrays.asList(captureID), proofType);
		}

		/**
		 * Releases each manager through CaptureManager.clearInstance; the array keeps its entries.
		 */
		public void clearCaptureManagers()
		{
			if (captureManagers != null)
				for (CaptureManager captureManager : captureManagers)
					CaptureManager.clearInstance(captureManager);
		}

		/**
		 * Uploads pending captures first, then fetches every capture file in order, unzipping .zip
		 * downloads; captureFiles is set only after the loop ends, so an exception leaves it null
		 * and the next call starts over, and once it is set later calls fetch nothing.
		 */
		@Override
		public void retrieveData(ProgressListener progressListener)
		{
			uploadData();
			if (captureFiles == null && captureManagers != null)
			{
				final File[] files = new File[captureManagers.length];
				if (progressListener != null)
					// need to track the progress of all the captures
					progressListener = new FractionedProgressListener(progressListener, captureManagers.length);
				for (int i = 0; i < captureManagers.length; i++)
				{
					// The listener is attached only while this capture downloads and is removed in
					// finally even if getCaptureFile throws.
					if (progressListener != null)
						captureManagers[i].addProgressListener(progressListener);
					try
					{
						File file= captureManagers[i].getCaptureFile();
						if(file != null && file.getName().endsWith(".zip"))
							file = unzipfile(file);
						files[i] = file;
					}
					finally
					{
						if (progressListener != null)
							captureManagers[i].removeProgressListener(progressListener);
					}
				}
				captureFiles = files;
			}
		}
		
		/**
		 * Asks the device to upload all capture IDs once; if the device is not found, the error is
		 * logged and uploaded stays false, so the next call tries again.
		 */
		@Override
		public void uploadData()
		{
			if (!uploaded)
			{
				try {
					Device device = Device.get(getDeviceMCD());
					device.uploadCaptures(getCaptureIDs());
					uploaded = true;
					clearCaptureManagers();
				}
				catch (NoSuchDeviceException e)
				{
					Log.error(e);
				}
			}
		}

		@Override
		public boolean isUploaded()
		{
			return uploaded;
		}
		
		@Override
		public ProofType getProofType()
		{
			return proofType;
		}

		/**
		 * Does nothing once uploaded; otherwise asks the device to flush the captures, logging a
		 * missing device.
		 */
		@Override
		public void flushData()
		{
			if (!uploaded)
			{
				try {
					Device device = Device.get(getDeviceMCD());
					device.flushCaptures(getCaptureIDs());
				}
				catch (NoSuchDeviceException e)
				{
					Log.error(e);
				}
			}
		}
		
		/**
		 * Downloads if needed and returns the first file's name after its last dot, e.g. "c1.mp4"
		 * gives "mp4"; a name without a dot is returned whole, since lastIndexOf yields -1.
		 */
		@Override
		public String getFormat()
		{
			retrieveData(null);
			if (captureFiles != null && captureFiles.length > 0 && captureFiles[0] != null)
				return captureFiles[0].getName().substring(captureFiles[0].getName().lastIndexOf(".") + 1);
			return "";
		}
		
		/**
		 * Does not trigger a download, so this is 0 until the files are fetched, and it counts
		 * only the first file.
		 */
		@Override
		public long getFileSize()
		{
			if (captureFiles != null && captureFiles.length > 0 && captureFiles[0].exists())
				return captureFiles[0].length();
			return 0;
		}
		
		@Override
		public boolean isLoaded()
		{
			return captureFiles != null;
		}
		/**
		 * Ignores outside replacement of the IDs; the constructors set them through the base
		 * setter.
		 */
		@Override
		public void setCaptureIDs(String[] captureIDs)
		{
			
		}
		/**
		 * If any cached file is missing or empty, its manager restarts the download and the cache
		 * is cleared, so retrieveData fetches all files again; a file that then fails to read
		 * leaves a null entry, and an unloaded proof yields an empty array.
		 */
		@Override
		public byte[][] getData()
		{
			File[] files = captureFiles;
			if(files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if(files[i] == null || ! files[i].exists() || files[i].length() == 0)
					{
						captureManagers[i].restartDownload();
						captureFiles = null;
					}
				}
			}
			retrieveData(null);
			byte[][] buffer;
			if(captureFiles != null)
			{
				buffer = new byte[captureFiles.length][];
				for (int i = 0; i < captureFiles.length; i++)
				{
					try
					{
						buffer[i] = FileUtils.readFileToByteArray(captureFiles[i]);
					}
					catch (IOException e)
					{
						Log.error(e);
					}
				}
				
			}
			else
				buffer = new byte[0][];
			return buffer;
		}
		
		/**
		 * Both getters download on first use; getFile returns null when there are no files.
		 */
		public File[] getFiles()
		{
			retrieveData(null);
			return captureFiles;
		}
		
		public File getFile()
		{
			retrieveData(null);
			return captureFiles != null && captureFiles.length > 0 ? captureFiles[0] : null;
		}
		
		/**
		 * Returns the extension of the first file whose name contains the given ID, or an empty
		 * string when none matches.
		 */
		@Override
		public String getFormat(String CaptureID)
		{
			retrieveData(null);
			if(captureFiles != null)
			{
				for(File Capture : captureFiles)
				{
					if(Capture.getName().contains(CaptureID))
						return Capture.getName().substring(Capture.getName().lastIndexOf(".") + 1);
				}
				
			}
			return "";
		}
	}
	
	/**
	 * Base for proofs whose data lives in memory, so they always count as loaded.
	 */
	public static abstract class LocalProof extends ScriptResultProof
	{
		LocalProof(int deviceMCD, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, description, stackTrace, timestamp, parentProof);
		}
		
		@Override
		public boolean isLoaded()
		{
			return true;
		}

	}
	
	/**
	 * Proof of type NONE that carries no data and no format.
	 */
	static class EmptyProof extends LocalProof
	{
		EmptyProof(int deviceMCD, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, description, stackTrace, timestamp, parentProof);
		}

		@Override
		public byte[][] getData()
		{
			return new byte[0][];
		}
		
		@Override
		public long getFileSize()
		{
			return 0;
		}
		
		@Override
		public void flushData()
		{
		}

		@Override
		public String getFormat()
		{
			return "";
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.NONE;
		}
		@Override
		public String getFormat(String captureID)
		{
			return "";
		}
	}
	
	/**
	 * Holds plain text in memory; getData returns it as a single UTF-8 entry.
	 */
	static class TextProof extends LocalProof
	{
		private volatile String text;
		
		TextProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, description, stackTrace, timestamp, parentProof);
			this.text = text;
		}

		@Override
		public byte[][] getData()
		{
			try
			{
				byte[][] result = {text.getBytes("UTF-8")}; // FYI: we know ALL JVM's are required to support UTF-8
				return result;
			}
			catch (Exception e)
			{
				Log.error(e);
				// Falls back to the platform default charset.
				return new byte[][] { text.getBytes() };
			}
		}
		
		@Override
		public long getFileSize()
		{
			// Counts characters of the text rather than encoded bytes.
			if (text != null)
			{
				return text.length();
			}
			return 0;
		}
		
		@Override
		public void flushData()
		{
			this.text = "";
		}

		@Override
		public boolean isUploaded()
		{
			return true;
		}

		/**
		 * Generates a new ID on each call, so two calls return different IDs.
		 */
		@Override
		public String[] getCaptureIDs()
		{
			return new String[] { IDGenerator.generateID() };
		}

		@Override
		public String getFormat() {
			return "txt";
		}

		@Override
		public ProofType getProofType()
		{
			return ProofType.TEXT;
		}
		@Override
		public String getFormat(String captureID)
		{
			return "txt";
		}
	}

	/**
	 * Normalises the input by parsing it as HTML and writing it back out as XML; any failure keeps
	 * the raw text.
	 */
	static class XMLProof extends LocalProof
	{
		private volatile String text;
		
		XMLProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, description, stackTrace, timestamp, parentProof);
			try
			{
				this.text = XMLUtil.toString(HtmlUtil.parseHtml(text));
			}
			catch (Exception ex)
			{
				this.text = text;
			}
		}

		@Override
		public byte[][] getData()
		{
			try
			{
				byte[][] result = {text.getBytes("UTF-8")}; // FYI: we know ALL JVM's are required to support UTF-8
				return result;
			}
			catch (Exception e)
			{
				Log.error(e);
				// On failure returns one null entry rather than an empty array.
				return new byte[1][];
			}
		}
		
		@Override
		public long getFileSize()
		{
			if (text != null)
				return text.length();
			else
				return 0;
		}
		
		@Override
		public void flushData()
		{
			this.text = "";
		}

		@Override
		public String getFormat()
		{
			return "xml";
		}

		@Override
		public ProofType getProofType()
		{
			return ProofType.XML;
		}
		@Override
		public String getFormat(String captureID)
		{
			return "xml";
		}
	}

	/**
	 * Splits a JSON condition value into pretty-printed entries, one per object, e.g.
	 * [{"a":1},{"b":2}] gives two entries with two-space indentation; any other JSON value leaves
	 * values null so getData falls back to the whole text.
	 */
	static class ValuesProof extends TextProof
	{
		List<String> values = null;

		ValuesProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, text, description, stackTrace, timestamp, parentProof);
			try
			{
				JSONTokener tokener = new JSONTokener(text);
				Object c = tokener.nextValue();
				if (c instanceof JSONArray)
				{
					JSONArray array = (JSONArray) c;
					values = new ArrayList<String>();
					for (int i = 0 ; i < array.length(); i++)
					{
						// getJSONObject throws for a non-object element, which stops the loop and
						// keeps only the entries already added.
						JSONObject element = array.getJSONObject(i);
						values.add(element.toString(2));
					}

				}
				else if (c instanceof JSONObject)
				{
					JSONObject element = (JSONObject) c;
					values = new ArrayList<String>();
					values.add(element.toString(2));
				}
			}
			catch (JSONException e)
			{
				Log.error(this.getClass(), "ValuesProof parsing error of " + text, e);
			}
		}

		@Override
		public byte[][] getData()
		{
			// Without parsed values, returns the raw text as one UTF-8 entry.
			if (values == null)
				return super.getData();
			byte[][] buffer = new byte[values.size()][];
			for (int i = 0; i < values.size(); i++)
			{
				try
				{
					buffer[i] = values.get(i).getBytes("UTF-8");
				}
				catch(Exception e)
				{
					Log.error(e);
				}
			}
			return buffer;
		}
		
		/**
		 * Reports no size for this type.
		 */
		@Override
		public long getFileSize()
		{
			return 0;
		}
		
		@Override
		public String getFormat()
		{
			return "js";
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.CONDITION;
		}

	}
	
	/**
	 * Text proof labelled as HTML; the data is the text unchanged and the type is CONDITION, as
	 * for ValuesProof.
	 */
	static class HtmlProof extends TextProof
	{
		HtmlProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, text, description, stackTrace, timestamp, parentProof);
		}
		
		@Override
		public String getFormat()
		{
			return "html";
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.CONDITION;
		}
	}
	
	/**
	 * Stores the pair as one text line, e.g. key "status" and value "ok" become "status: ok", with
	 * a txt format.
	 */
	static class KeyValueProof extends TextProof
	{
		KeyValueProof(int deviceMCD, String key, String value, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, key + ": " + value, description, stackTrace, timestamp, parentProof);		
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.KEY_VALUE;
		}
	}
	
	/**
	 * Encodes the image to PNG bytes once at construction and keeps only those bytes; a null image
	 * or an encoding error leaves an empty array.
	 */
	public static class LocalImageProof extends LocalProof
	{		
		protected static final String DEFAULT_FORMAT = "png";
		private volatile byte[] image;
		
		public LocalImageProof(int deviceMCD, RenderedImage image)
		{
			this(deviceMCD, image, null, null, System.currentTimeMillis(), null);
		}
		
		LocalImageProof(int deviceMCD, RenderedImage image, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, description, stackTrace, timestamp, parentProof);
			byte[] bytes = new byte[0];
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (image != null)
					ImageIO.write(image, DEFAULT_FORMAT, baos);
				bytes = baos.toByteArray();
				
			}
			catch (IOException e)
			{
				Log.error(e);
			}
			this.image = bytes;
		}

		/**
		 * Decodes the stored bytes; when there are none or decoding fails, returns a blank 150 by
		 * 200 RGB image.
		 */
		public RenderedImage getImage()
		{
			if (image != null && image.length > 0)
			{
				try
				{
					return ImageIO.read(new ByteArrayInputStream(image));
				}
				catch (IOException e)
				{
					Log.error(e);
				}
			}
			return new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB);
		}
		
		@Override
		public byte[][] getData()
		{
			return new byte[][] { image };
		}
		
		@Override
		public long getFileSize()
		{
			if (image != null)
				return image.length;
			else
				return 0;
		}
		
		@Override
		public void flushData()
		{
			this.image = new byte[0];
		}
		
		@Override
		public String getFormat()
		{
			return DEFAULT_FORMAT;
		}

		@Override
		public ProofType getProofType()
		{
			return ProofType.IMAGE;
		}
		@Override
		public String getFormat(String captureID)
		{
			return DEFAULT_FORMAT;
		}
	}
	
	
	/**
	 * Keeps a PNG byte array per image; the single image inherited from LocalImageProof is built
	 * from null, so getImage returns the blank placeholder and getFileSize returns 0.
	 */
	public static class LocalImageSequenceProof extends LocalImageProof
	{
		private volatile byte[][] images;
		
		
		public LocalImageSequenceProof(int deviceMCD, List<? extends RenderedImage> images)
		{
			this(deviceMCD, images, null, null, System.currentTimeMillis(), null);
		}
		
		LocalImageSequenceProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, (RenderedImage)null, description, stackTrace, timestamp, parentProof);
			// An image that fails to encode gets an empty entry, keeping indices aligned with the
			// input list.
			this.images = new byte[images.size()][];
			for (int i = 0; i < images.size(); i++)
			{
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(images.get(i), DEFAULT_FORMAT, baos);
					this.images[i] = baos.toByteArray();
				}
				catch (IOException e)
				{
					Log.error(e);
					this.images[i] = new byte[0];
				}
			}
		}
		
		/**
		 * Empty entries become blank 150 by 200 images, but entries that fail to decode are
		 * skipped, so the list can be shorter than the stored array.
		 */
		public List<RenderedImage> getImages()
		{
			ArrayList<RenderedImage> result = new ArrayList<RenderedImage>(images.length);
			for (int i = 0; i < images.length; i++)
			{
				byte[] image = images[i];
				if (image != null && image.length > 0)
				{
					try
					{
						result.add(ImageIO.read(new ByteArrayInputStream(images[i])));
					}
					catch (IOException e)
					{
						Log.error(e);
						continue;
					}
				}
				else
					result.add(new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB));
			}
			return result;
		}
				
		@Override
		public byte[][] getData()
		{
			// Returns the internal array itself, not a copy.
			return this.images;
		}

		@Override
		public void flushData()
		{
			// Keeps the number of entries but nulls each one; getImages then returns a placeholder
			// for every image.
			images = new byte[images.length][];
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.IMAGE_SEQUENCE;
		}
	}
	
	/**
	 * Same data as an image sequence, reported as a scrolling sequence.
	 */
	public static class LocalScrollingImageProof extends LocalImageSequenceProof
	{
		public LocalScrollingImageProof(int deviceMCD, List<? extends RenderedImage> images)
		{
			super(deviceMCD, images);
		}
		
		LocalScrollingImageProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp, TestResultProof parentProof)
		{
			super(deviceMCD, images, description, stackTrace, timestamp, parentProof);
		}
		
		@Override
		public ProofType getProofType()
		{
			return ProofType.SCROLLING_IMAGE_SEQUENCE;
		}
	}
}
