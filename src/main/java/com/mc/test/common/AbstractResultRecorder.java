package com.mc.test.common;

import com.mc.common.Log;
import com.mc.common.Objectvector;
import com.mc.common.Stringtable;
import com.mc.common.cache.CacheManager;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.netobjects.ResultInfo;
import com.mc.netobjects.ResultStepInfo;
import com.mc.netobjects.ResultVariableInfo;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.test.script.ScriptResultStepLocal;
import com.mc.test.script.TestResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An abstract base class for client script result recorders, stores and saves
 * screen images and variables, also captures timing and execution information.
 * 
 */
public abstract class AbstractResultRecorder {
	/**
	 * Wall-clock start in milliseconds. The two nano fields come from System.nanoTime and only
	 * mean something as a difference.
	 */
	protected long m_startTime = 0;
	protected long m_startTimeInNanoSeconds = 0;
	protected long m_endTimeInNanoSeconds = 0;

	protected Script m_script = null;
	protected Device[] m_devices = null;

	protected int m_groupNum = 0;
	protected ScriptResultStepLocal m_currentScriptResultStep;
	protected EnsembleManager m_ensembleManager;
	protected boolean m_localImages = false;
	protected int m_stepNumbers = -1;

	protected Objectvector m_resultSteps = new Objectvector();
	protected Stringtable m_resultVariables = new Stringtable();

	protected String m_returnCode = "Success";
	protected String m_returnDescription = null;
	protected BufferedImage m_bufferedImage = null;
	/**
	 * Shared by every recorder in the JVM; read and advanced only inside the synchronized
	 * getNextTempID.
	 */
	protected static long ms_tempIdCounter = 1;

	protected String m_startContext = null;
	protected String m_endContext = null;

	protected long m_imageFrameIndex;
	protected int m_scriptSequence;

	/**
	 * Base constructor
	 * 
	 * @param script
	 *            the client script associated with the recorder
	 * @param devices
	 *            the devices the script runs on
	 * @param ensembleManager
	 *            the Ensemble manager
	 * @param localImages
	 *            a flag whether to capture local images or not
	 */
	public AbstractResultRecorder(Script script, Device[] devices, EnsembleManager ensembleManager, boolean localImages) {
		m_script = script;
		m_devices = devices;
		m_ensembleManager = ensembleManager;
		m_localImages = false;

		m_startTime = System.currentTimeMillis();
		// Start and end are set to the same instant, so getTotalRunTime is 0 until
		// eventTestCompleted records an end.
		m_startTimeInNanoSeconds = m_endTimeInNanoSeconds = System.nanoTime();
	}

	/**
	 * Base constructor
	 * 
	 * @param script
	 *            the client script associated with the recorder
	 * @param devices
	 *            the devices the script runs on
	 * @param ensembleManager
	 *            the Ensemble manager
	 * @param localImages
	 *            a flag whether to capture local images or not
	 * @param groupNum
	 *            the group number the recorder is associated with
	 */
	public AbstractResultRecorder(Script script, Device[] devices, EnsembleManager ensembleManager, boolean localImages,
			int groupNum) {
		m_script = script;
		m_devices = devices;
		m_ensembleManager = ensembleManager;
		m_localImages = false;
		m_groupNum = groupNum;

		m_startTime = System.currentTimeMillis();
		m_startTimeInNanoSeconds = m_endTimeInNanoSeconds = System.nanoTime();
	}

	/**
	 * Gets the test start time in milliseconds
	 * 
	 * @return the test start time in milliseconds
	 */
	public long getStartTime() {
		return m_startTime;
	}

	/**
	 * Gets the test end time in nanoseconds
	 * 
	 * @return the test end time in nanoseconds
	 */
	public long getEndTimeInNanoSeconds() {
		return m_endTimeInNanoSeconds;
	}

	/**
	 * Gets the total script runtime in milliseconds
	 * 
	 * @return the total script runtime in milliseconds
	 */
	public int getTotalRunTime() {
		// Nanoseconds are truncated to whole milliseconds, e.g. 2,500,400,000 ns gives 2500. The
		// int cast holds runs up to about 24.8 days.
		long totalRunTime = (m_endTimeInNanoSeconds - m_startTimeInNanoSeconds) / (1000000);
		return (int) totalRunTime;
	}

	/**
	 * Gets the script return code
	 * 
	 * @return the script return code
	 */
	public String getResultCode() {
		return m_returnCode;
	}

	/**
	 * Gets the script result description
	 * 
	 * @return the script result description
	 */
	public String getResultDescription() {
		// Parts are joined with no separator. The result is an empty string, never null, when all
		// three are null.
		StringBuffer resultDesc = new StringBuffer();

		if (m_returnDescription != null)
			resultDesc.append(m_returnDescription);
		if (m_startContext != null)
			resultDesc.append(m_startContext);
		if (m_endContext != null)
			resultDesc.append(m_endContext);

		return resultDesc.toString();
	}

	/**
	 * Gets the script name
	 * 
	 * @return the script result name
	 */
	public String getName() {
		// Empty when there is no script or the script has no scriptset.
		String name = "";

		if ((m_script != null) && (m_script.getScriptset() != null)) {
			name = m_script.getScriptset().getName();
		}

		return name;
	}

	public void setScriptSequence(int scriptSequence) {
		m_scriptSequence = scriptSequence;
	}

	public void setStartContext(String context) {
		// Keeps its own String instance; null clears the context.
		m_startContext = (context == null) ? null : new String(context);
	}

	public void setEndContext(String context) {
		m_endContext = (context == null) ? null : new String(context);
	}

	/**
	 * Records the test start time
	 * 
	 * @param scriptID
	 *            the client script ID
	 * @param scriptName
	 *            the client script name
	 */
	public void eventTestStarted(int scriptID, String scriptName) {
		m_startTime = System.currentTimeMillis();
		// Only the start is reset. The end keeps its earlier value until eventTestCompleted, so
		// the run time can be negative in between.
		m_startTimeInNanoSeconds = System.nanoTime();
	}

	/**
	 * Records the test completion time and result
	 * 
	 * @param scriptID
	 *            the client script ID
	 * @param scriptName
	 *            the client script name
	 * @param result
	 *            the client test result
	 */
	public void eventTestCompleted(int scriptID, String scriptName, TestResult result) {
		// The result must be non-null; it is dereferenced straight away.
		m_endTimeInNanoSeconds = System.nanoTime();
		m_returnCode = getReturnCode(result);
		m_returnDescription = result.getScriptMessage();
	}

	/**
	 * Gets the PNG screenshot image for the specified device
	 * 
	 * @param device
	 *            the device to get the image for
	 * @return a byte array containing the PNG image
	 */
	protected byte[] getDeviceImage(Device device) {
		// The device image is either the image manager's visible image or the current video frame,
		// depending on m_localImages.
		DeviceIF deviceInterface = m_ensembleManager.getDeviceInterface(device);
		ImageWrapper image = null;
		if (m_localImages)
			image = deviceInterface.getImageManager().getVisibleImage();
		else
			image = deviceInterface.getVideoFrame();

		if (image == null) {
			Log.error("Could not fetch phone screen from " + device.getName());
			return null;
		}

		if (image != null) {
			//remember frame index
			m_imageFrameIndex = image.getFrameIndex();
			// The frame index is stored so getImageFrameIndex refers to the last screenshot
			// captured.
			return convertImageToPNG(image);
		}

		Log.error("Could not fetch phone screen from " + device.getName());
		return null;
	}

	/**
	 * Gets the script return code string
	 * 
	 * @param testResult
	 *            the test result to get the return code for
	 * @return a string containing the return code
	 */
	protected String getReturnCode(TestResult testResult) {
		// This order sets precedence: a run that was interrupted and also threw reports
		// "Interrupted", and an exception outranks a plain failure.
		if (testResult.getScriptInterrupted()) {
			return "Interrupted";
		} else if (testResult.isScriptException()) {
			return "Exception";
		} else if (!testResult.getScriptSuccess()) {
			return "Failure";
		}
		return "Success";
	}

	static int convertImage = 0;

	/**
	 * Returns null for a null wrapper, when no PNG writer accepts the image, or on any exception.
	 * The stream is always closed.
	 */
	protected byte[] convertImageToPNG(ImageWrapper imageWrapper) {
		ByteArrayOutputStream outputStream = null;

		try {
			if (imageWrapper != null) {

				// get the buffered image from Image
				m_bufferedImage = imageWrapper.getBufferedImage();

				// ImageIO cache settings are JVM-wide. Once the fallback below turns caching off,
				// it stays off for every later call in the process.
				ImageIO.setCacheDirectory(CacheManager.getCacheDirectory());
				// create the PNG byte array
				outputStream = new ByteArrayOutputStream();
				boolean imageWriteSuccessful = false;
				try {
					imageWriteSuccessful = ImageIO.write(m_bufferedImage, "png", outputStream);
				} catch (Exception e) {
					// try again without cache - cache not available or something weird with the cache
					ImageIO.setUseCache(false);
					imageWriteSuccessful = ImageIO.write(m_bufferedImage, "png", outputStream);
				}
				// Releases resources cached by the image; m_bufferedImage still refers to it
				// afterwards.
				m_bufferedImage.flush();
				if (imageWriteSuccessful) {
					return outputStream.toByteArray();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ex) {
				Log.error("Could not close output stream", ex);
			}
		}
		return null;
	}

	protected byte[] m_barrLastImage = null;
	protected int m_iStepID = 0;
	protected int m_iImageLocation = 0;

	/**
	 * Gets the last recorded PNG image
	 * 
	 * @param scriptID
	 *            the script result ID to get the image for
	 * @return a PNG byte array
	 */
	public byte[] getLastImage(int scriptID) {
		// The script ID is ignored; there is a single last image per recorder.
		return m_barrLastImage;
	}

	/**
	 * Compares two PNG images
	 * 
	 * @param image1
	 *            the first image to compare
	 * @param image2
	 *            the second image to compare
	 * @return true if both images match, false if they do not
	 */
	protected boolean compareImages(byte[] image1, byte[] image2) {
		// A null array never matches, even when both are null.
		if (image1 == null || image2 == null)
			return false;

		if (image1.length != image2.length)
			return false;

		for (int index = 0; index < image1.length; index++) {
			if (image1[index] != image2[index])
				return false;
		}
		return true;
	}

	/**
	 * Gets an increasing ID useful as a temp ID, wrapping back to 1 near the
	 * maximum long value
	 * 
	 * @return the temp ID
	 */
	protected static synchronized long getNextTempID() {
		// Resets before reaching Long.MAX_VALUE so the post-increment never overflows. IDs stay
		// positive and start again at 1.
		if (ms_tempIdCounter >= Long.MAX_VALUE - 5) {
			ms_tempIdCounter = 1;
		}
		return ms_tempIdCounter++;
	}

	/**
	 * Export the script steps to an UploadScheduleResult for sending to the reports server.
	 * 
	 * @param uploadScheduleResult the result passed back to the report server
	 */
	public void exportResults(UploadScheduleResult uploadScheduleResult) {
		// Adds one ResultInfo per non-null device, each with its own temp ID. The slot number
		// stays the original array index, which is also how steps are matched to devices. Any
		// exception is printed and leaves the upload partly filled.
		try {
			for (int iDevice = 0; iDevice < m_devices.length; iDevice++) {

				// Don't bother saving results/images for devices that are in limbo
				Device device = m_devices[iDevice];
				// A null entry produces no result, steps or variables, but later slots keep their
				// indices.
				if (device == null)
					continue;

				ResultInfo resultInfo = uploadScheduleResult.growResultInfo();
				long resultID = getNextTempID();

				resultInfo.setTempID(resultID);
				resultInfo.setScriptID(m_script.getID());
				resultInfo.setDeviceID(m_devices[iDevice].getID());
				resultInfo.setGroupNum(m_groupNum);
				resultInfo.setSlotNum(iDevice);
				resultInfo.setScriptReturnCode(m_returnCode);
				resultInfo.setDescription(getResultDescription());
				resultInfo.setStartTime(m_startTime);
				// Same calculation as getTotalRunTime.
				long totalRunTimeInMilliseconds = (m_endTimeInNanoSeconds - m_startTimeInNanoSeconds) / (1000000);
				resultInfo.setTotalRunTimeInMilliseconds((int) totalRunTimeInMilliseconds);
				resultInfo.setScriptSequence(m_scriptSequence);

				for (int iStep = 0; iStep < m_resultSteps.size(); iStep++) {
					ScriptResultStepLocal scriptResultStepLocal = (ScriptResultStepLocal) m_resultSteps.elementAt(iStep);
					// Every step is scanned once per device. Only steps whose slot index matches
					// this device are exported.
					if (scriptResultStepLocal.getSlotIndex() == iDevice) {
						// Each step gets a fresh temp ID, which its variables use as their step
						// reference.
						ResultStepInfo resultStepInfo = uploadScheduleResult.growResultStepInfo();
						long resultStepID = getNextTempID();
						resultStepInfo.setResultID(resultID);
						resultStepInfo.setTempID(resultStepID);
						resultStepInfo.setScriptElementID(scriptResultStepLocal.getScriptElementId());
						resultStepInfo.setStepNumber(scriptResultStepLocal.getStepNumber());
						resultStepInfo.setStartOffsetInMilliseconds(scriptResultStepLocal.getStartOffsetInMilliseconds());
						resultStepInfo.setStartPhoneImage(scriptResultStepLocal.getStartPhoneImage());
						resultStepInfo.setEndOffsetInMilliseconds(scriptResultStepLocal.getEndOffsetInMilliseconds());
						resultStepInfo.setEndPhoneImage(scriptResultStepLocal.getEndPhoneImage());

						Map<String, String> variables = scriptResultStepLocal.getVariables();

						for (String key : variables.keySet()) {
							String value = variables.get(key);
							// Null or empty keys are dropped. Null values are passed on as they
							// are.
							if (key == null || key.length() < 1) {
								continue;
							}

							ResultVariableInfo resultVariableInfo = uploadScheduleResult.growResultVariableInfo();
							resultVariableInfo.setResultStepID(resultStepID);
							resultVariableInfo.setName(key);
							resultVariableInfo.setValue(value);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getImageFrameIndex(){
		return m_imageFrameIndex;
	}
}
