package com.mc.api.script.result;

import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.project.Project;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptReturn;
import com.mc.api.util.ThreadUtils;
import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.upload.CaptureUploadManager;
import com.mc.common.util.IDGenerator;
import com.mc.common.util.StringUtil;
import com.mc.common.util.concurrency.ProgressBroadcaster;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.CaptureUploadStatus;
import com.mc.netobjects.PushProjectResults;
import com.mc.obmodel.Customer;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestResultProof;
import com.mc.obmodel.TestResultProofCapture;
import com.mc.obmodel.TestResultStep;
import com.mc.obmodel.TestResultStepSecondaryDevice;
import com.mc.obmodel.TestSchedule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public abstract class ResultManagerBase implements INetMessageEvent {
	/**
	 * This progress broadcaster class is used by the saveToDatabase method and calls the result's 
	 * callback methods as well as notifying listeners. Listeners are notified of the upload progress
	 * of the test result itself (actual test result data being saved to the database), while the 
	 * callbacks are notified of the same progress, errors and completion.
	 */
	private static class ResultProgressBroadcaster extends ProgressBroadcaster implements ProgressListener {

		private final ScriptResultSaveCallback callback;

		/**
		 * Constructor.
		 * 
		 * @param callback Callback to notify of progress.  May be null.
		 * @param listeners Listeners to notify of progress.  Nulls will be ignored.
		 */
		ResultProgressBroadcaster(ScriptResultSaveCallback callback, ProgressListener... listeners) {
			this.callback = callback;
			
			for (ProgressListener listener : listeners) {
				if (listener != null){
					addListener(listener);
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public void notifyProgress(int percent) {
			if (callback != null) {
				callback.uploadProgress(percent);
			}
			super.notifyProgress(percent);
		}

		/** {@inheritDoc} */
		@Override
		public void notifyError(String message) {
			if (callback != null) {
				callback.uploadError(null, message);
			}
			super.notifyError(message);
		}

		/** {@inheritDoc} */
		@Override
		public void notifyCompleted() {
			if (callback != null) {
				callback.uploadComplete();
			}
			super.notifyCompleted();
		}
	}
	
	/**
	 * The three phases split the overall progress 40 + 40 + 20 = 100.
	 */
	private final int RESULT_UPLOAD_PCT = 40;
	private final int CAPTURE_UPLOAD_PCT = 40;
	private final int TRANSACTION_COMMIT_PCT = 20;

	private static final String SCRIPT_RUN_KEY = "scriptRun";

	private static final long DEFAULT_RESULT_LOAD_TIMEOUT = 30000;

	private static final Comparator<TestResultStep> testResultStepComparator = new Comparator<TestResultStep>() {

		@Override
		public int compare(TestResultStep o1, TestResultStep o2) {
			// Steps are compared by step order only. Steps with equal order compare as equal.
			return new Integer(o1.getStepOrder()).compareTo(o2.getStepOrder());
		}
	};

	protected final DataAccess dataAccess;
	protected final ScriptResultSaveCallback callback;

	private final Map<String, Integer> captureUploads = new HashMap<String, Integer>();

	protected ResultManagerBase(final DataAccess dataAccess, final ScriptResultSaveCallback callback) {
		this.dataAccess = dataAccess;
		this.callback = callback;
	}

	protected void markResultUploaded(final ScriptResult result) {
		result.setUploaded(true);
	}

	/**
	 * Upload a test result to the CPO/cloud database to be saved and stored.  Listeners provided as 
	 * arguments will be called for monitoring the progress of saving the test result data; however
	 * they are not notified of the captures upload progress for multiple proofs.  For that 
	 * monitoring, use the callback methods of the {@link ScriptResultSaveCallback} object that the 
	 * result manager was given upon construction.
	 * 
	 * @param result The test result to save.
	 * @param progressListener Object to trigger callbacks as the upload progress updates.
	 * @param keepResultInMemory Should the script result remain tracked in memory?
	 * 
	 * @return The saved test result, or null if saving failed.
	 */
	protected synchronized TestResult saveToDatabase(final ScriptResult result, final ProgressListener progressListener, final boolean keepResultInMemory) {
		return saveToDatabase(result, false, progressListener, keepResultInMemory);
	}

	/**
	 * Upload a test result to the CPO/cloud database to be saved and stored.  Listeners provided as 
	 * arguments will be called for monitoring the progress of saving the test result data; however
	 * they are not notified of the captures upload progress for multiple proofs.  For that 
	 * monitoring, use the callback methods of the {@link ScriptResultSaveCallback} object that the 
	 * result manager was given upon construction.
	 * 
	 * @param result
	 * @param flushProofs
	 * @param progressListener Object to trigger callbacks as the upload progress updates.
	 * @param keepResultInMemory If <code>false</code> the data for the test result
	 * 		will be unloaded from memory through the data access cache once uploaded.
	 * 
	 * @return The saved test result, or null if saving failed.
	 */
	protected synchronized TestResult saveToDatabase(final ScriptResult result, final boolean flushProofs, final ProgressListener progressListener, final boolean keepResultInMemory) {
		final long time = System.currentTimeMillis();

		// Build our return object.  These may be updated during further processing.
		TestResult testResult = null;
		int projectId = 0;
		
		// Create a progress manager so we can multiplex progress updates (which may occur on different threads) from different processes 
		final Collection<CaptureUploadManager> managers = new HashSet<CaptureUploadManager>();
		// Progress goes to both the save callback and the caller's listener. A null listener is
		// skipped by the broadcaster.
		final ProgressListener listener =  new ResultProgressBroadcaster(callback, progressListener);
		
		// Force proofs to load if they haven't already
		result.loadProofs();
		
		// Identify which project, if any, the script test result will be contained within.
		if (result.getReturn() != null) {
			IScriptContext context = result.getReturn().getScriptContext();
			if (context != null && context.getScript() != null && context.getScript().getProject() != null) {
				projectId = context.getScript().getProject().getID();
			}
		}
		// The script context's project takes precedence. The result's own project ID is used only
		// when the context yields none, that is, an ID below 1.
		if(projectId < 1) projectId = result.getProjectID();

		// All database changes from here to the commit form one transaction. Any exception,
		// including the missing-device check in the recursion, rolls all of them back.
		try {
			// Look up the result in the database
			TestResult localResult = findTestResult(result.getTestResultID());
			dataAccess.beginTransaction("create test result");
			listener.notifyProgress(RESULT_UPLOAD_PCT/4);

			// If not found, create the test result object
			if (localResult == null) {
				localResult = createTestResult(projectId);
			}
			
			// Add the test step to the test result.
			final TestResultStep testResultStep = getTestResultStep(localResult);
			listener.notifyProgress(RESULT_UPLOAD_PCT/2);
			
			localResult.setTestResultStep(testResultStep);
			localResult.setTestScheduleWID(result.getTestScheduleID());
			localResult.setProjectVersion(result.getProjectVersion());
			localResult.setTestType(result.getTestType());
			localResult.setTestcaseGuid(result.getTestcaseGuid());

			managers.addAll(populateTestResultStepRecurse(	testResultStep,
															result,
															result.getPrimaryDeviceMCD(),
															flushProofs));
			dataAccess.commit();
			listener.notifyProgress(RESULT_UPLOAD_PCT);
			testResult = localResult;
		} catch (Exception e) {
			// In order to ensure that we don't persist any test result data if an exception occurred, 
			// rollback the transaction
			Log.error(e);
			// After a rollback, testResult stays null, so no captures are uploaded and null is
			// returned. The unload step below still runs.
			dataAccess.rollback();
			listener.notifyError(e.getMessage());
		}
		
		// If the captures were able to be saved, we can return it back.  Otherwise, null is a return
		// indication that something went wrong.
		if (testResult != null) {
			/* Upload the proofs (intentionally done outside the transaction so that the foreground
			 * of the UI thread does not wait on these to upload). */
			final String resultID = testResult.getID();
			int currentProgress = 0;
			int total = managers.size();
			
			ExecutorService executor = Executors.newSingleThreadExecutor(
					new ThreadFactory() {
						@Override
						public Thread newThread(Runnable runnable) {
							return new Thread(runnable, "CaptureUploadManager for TestResult " + resultID);
						}
					});
			try {
				for (CaptureUploadManager mgr : managers) {
					// The capture is registered at 0 percent before its upload is submitted.
					// Status messages for it are then recognised by netMessageCompleteEvent.
					synchronized (captureUploads) {
						captureUploads.put(mgr.getCaptureID(), 0);
					}
					if (callback != null) {
						// Status messages are listened for only when there is a callback, since
						// broadcastCaptureStatus reports nothing without one.
						dataAccess.getDataNetwork().addMessageListener(this);
					}
					executor.submit(mgr);
					listener.notifyProgress(RESULT_UPLOAD_PCT + Math.round(CAPTURE_UPLOAD_PCT * currentProgress / total));
				}
			} finally {
				// This task is queued behind every upload on the same single thread, so it runs
				// only after all of them. It logs the total time and shuts the executor down
				// without blocking the caller.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						Log.info(this.getClass(), "Upload " + total + " captures for  test result '" + result + "' takes: " + (System.currentTimeMillis() - time)/1000+ " sec.");
						executor.shutdown();
					}
				});
			}

			listener.notifyProgress(RESULT_UPLOAD_PCT+CAPTURE_UPLOAD_PCT);
			result.setTestResult(testResult);
			listener.notifyProgress(100);
			listener.notifyCompleted();
		}

		Log.info(this.getClass(), "Save test result '" + result + "' into DB takes: " + (System.currentTimeMillis() - time)/1000+ " sec.");
		
		if (!keepResultInMemory) {
			Log.info(this.getClass(), "test result '" + result + "' will be unloaded from memory");
			/*
			 * The captures in the network queue may still be referenced by
			 * lots of CaptureUploadManager objects. These same capture objects
			 * might be loaded multiple times by different test/project objects. 
			 * In order to avoid possible out of memory condition, we clear them from the result.
			 */
			if(result != null) {
				// Capture managers are cleared so captures still queued for upload are not kept
				// alive through this result as well.
				result.clearCaptureManagers();
			}
			if (testResult != null) {
				unloadTestResult(testResult);
			}
		}
		
		return testResult;
	}

	/**
	 * Uses dataAccess untrackReferences(boolean recurse) for performance
	 * @param testResult
	 */
	public void unloadTestResult( TestResult testResult ) {

		// The test result's collections are released, then each proof and secondary device
		// untracks its references recursively. This lets the data access cache drop the loaded
		// data.
		testResult.forceCollectionRemoval();
		for(TestResultStep testResultStep : testResult.getTestResultSteps()) {
			for(TestResultProof	testResultProof : testResultStep.getTestResultProofs()) {
				testResultProof.untrackReferences(true);
			}
			for(TestResultStepSecondaryDevice testResultStepSecondaryDevice : testResultStep.getTestResultStepSecondaryDevices()) {
				testResultStepSecondaryDevice.untrackReferences(true);
			}
			
		}
	}

	public synchronized TestResult cloneResult(final ScriptResult result, final ProgressListener progressListener) {
		// Build our return object.  These may be updated during further processing.
		TestResult testResult = null;
		Project project = null;
		
		// Force proofs to load if they haven't already
		result.loadProofs();
		
		// Identify which project, if any, the script test result will be contained within.
		if (result.getReturn() != null) {
			IScriptContext context = result.getReturn().getScriptContext();
			if (context != null && context.getScript() != null) {
				project = context.getScript().getProject();
			}
		}

		try {
			dataAccess.beginTransaction("create test result");
			
			// Create test result
			final TestResult clonedTestResult = createTestResult(project != null ? project.getID() : result.getProjectID());

			// Create test result step
			final TestResultStep clonedTestResultStep = getTestResultStep(clonedTestResult);
			if (progressListener != null) {
				progressListener.notifyProgress(20);
			}
			clonedTestResult.setTestResultStep(clonedTestResultStep);

			// Populate test result step
			cloneTestResultStepRecurse(	clonedTestResultStep,
										result,
										result.getPrimaryDeviceMCD());
			
			dataAccess.commit();
			
			if (progressListener != null) {
				progressListener.notifyProgress(50);
			}
			testResult = clonedTestResult;
			// The script result is pointed at the clone only after a successful commit.
			result.setTestResult(clonedTestResult);
		} catch (Exception e) {
			// In order to ensure that we don't persist any test result data if an exception occurred, 
			// rollback the transaction
			Log.error(e);
			dataAccess.rollback();
			if (progressListener != null) {
				progressListener.notifyError(	e.getMessage());
			}
			return null;
		}
				
		return testResult;
	}

	protected ScriptResult loadFromDatabase(final String testResultID, final boolean createIfNotExists) {
		ScriptResult scriptResult = null;
		TestResult testResult = null;
		TestSchedule testSchedule = null;

		try {
			dataAccess.beginTransaction("reading script results from access");
			
			// Find the test result
			testResult = findTestResult(testResultID, createIfNotExists ? 0 : DEFAULT_RESULT_LOAD_TIMEOUT);
			// The schedule is looked up before any result is created. A freshly created result
			// therefore leaves testSchedule null, which is logged below.
			testSchedule = findTestSchedule(testResult);
			
			if (testResult == null && createIfNotExists) {
				testResult = createTestResult(0);
			}
			
			if (testResult != null) {
				testResult.loadCollection();
				
				// Pull out the top-level step
				TestResultStep topLevelStep = getTestResultStep(testResult);
				// getTestResultStep may have created a new step. Only then does the result need to
				// be pointed at it.
				if (topLevelStep != testResult.getTestResultStep()) {
					testResult.setTestResultStep(topLevelStep);
				}
				// Load all devices for the step
				loadDevices(topLevelStep);

				scriptResult = new ScriptResult(topLevelStep);
				populateScriptResultStepRecurse(scriptResult, topLevelStep);

			}
			dataAccess.commit();
			if (scriptResult != null) {
				scriptResult.setTestResult(testResult);
				if(testSchedule != null){
					scriptResult.setTestSchedule(testSchedule.getID());
				}else{
					Log.error(this.getClass(), "ResultManager", "Test Schedule is null");
				}
			}
		} catch (Exception e) {
			Log.error(e);
			dataAccess.rollback();
		}
		return scriptResult;
	}

	protected ScriptResult readFromFile(final File file) throws IOException {
		ScriptResult result = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the parsed file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse and configuration errors are logged and give a null result; I/O errors
			// propagate to the caller.
			Document document = builder.parse(file);
			result = importResultFromDocument(document);
		} catch (ParserConfigurationException e) {
			Log.error(e);
		} catch (SAXException e) {
			Log.error(e);
		}
		return result;
	}

	protected void saveToFile(	final ScriptResult result,
								final File file,
								final String localProofLocation) throws IOException {
		saveToFile(result, file, true, false, localProofLocation);
	}

	protected void saveToFile(final ScriptResult result, final File file) throws IOException {
		saveToFile(result, file, true, false, null);
	}

	protected void saveToFile(	final ScriptResult result,
								final File file,
								final boolean uploadProofs,
								final boolean append,
								final String localProofLocation) throws IOException {

		file.createNewFile();
		// With append false, an existing file is truncated before writing.
		FileOutputStream stream = new FileOutputStream(file, append);		
		try {
			exportXMLToStream(	result,
								stream,
								uploadProofs,
								localProofLocation);
		} finally {
			stream.flush();
			stream.close();
		}
	}

	// Memory optimization, clear script result references to persisted data
	protected void clearObjectReferences(ScriptResultStep step) {
		step.clearObjectReferences();
	}
	
	protected String exportXML(final ScriptResult result) {
		return exportXML(result, true, null);
	}

	protected String exportXML(	final ScriptResult result,
								final boolean uploadProofs,
								final String localProofLocation) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			exportXMLToStream(	result,
								stream,
								uploadProofs,
								localProofLocation);
			stream.flush();
			stream.close();
		} catch (IOException e) {
			Log.error(e);
		}
		return new String(stream.toByteArray());
	}

	/**
	 * Find the {@link Device} associated with the given mcd.
	 * 
	 * @param mcd
	 * @return The device, or null if none could be found.
	 */
	protected Device findDevice(int mcd) {
		// First look through the list of all devices known by the DataAccess.
		for (Device device : (Device[]) dataAccess.getTrackingObjects(Device.class)) {
			if (device.getJumperPosition() == mcd) {
				return device;
			}
		}
		
		Log.error("Unable to resolve MCD " + mcd + " to a device object");
		
		// Instantiate new device with this mcd
		try {
			// May immediately throw a NoSuchDeviceException if not found.
			com.mc.api.device.Device deviceAPI = com.mc.api.device.Device.get(mcd);

			// Return the data object
			return deviceAPI.getDataObject();
		} catch (NoSuchDeviceException e) {
			// No device could be found with this MCD, so just return nothing
			Log.error(this.getClass(), "Exception in getting MCD:" + mcd, e);
			return null;
		}

	}

	private void loadDevices(TestResultStep step) {
		if (step != null) {
			// Load the primary device
			if (step.getPrimaryDevice() == null && step.getPrimaryDeviceID() > 0) {
				// Load the device corresponding to this ID
				DataAccess dataAccess = step.getDataAccess();
				int deviceID = step.getPrimaryDeviceID();
				dataAccess.loadCollection(Device.class, deviceID);
			}

			// Check which secondary devices may need to be loaded
			for (TestResultStepSecondaryDevice secondaryDevice : step.getTestResultStepSecondaryDevices()) {
				if (secondaryDevice != null && secondaryDevice.getDevice() == null && secondaryDevice.getDeviceID() > 0) {
					// Load the device corresponding to this ID
					DataAccess dataAccess = step.getDataAccess();
					int deviceID = secondaryDevice.getDeviceID();
					dataAccess.loadCollection(Device.class, deviceID);
				}
			}
		}
	}

	private ScriptResult importResultFromDocument(final Document document) {
		ScriptResult result = null;
		if (document != null) {
			Element scriptElement = document.getDocumentElement();
			// A document whose root is anything other than "script" yields null.
			if ("script".equals(scriptElement.getTagName())) {
				String path = scriptElement.getAttribute("path");
				int mcd = ResultParseUtils.parseMCD(scriptElement);

				result = new ScriptResult(scriptElement, path, mcd);
				importStepsFromElement(result, scriptElement);
			}
		}
		return result;
	}

	private void importStepsFromElement(final ScriptResultStep parent, final Element parentElement) {
		for (Element childElement : ResultParseUtils.findChildElementsByTagName(parentElement, "step")) {
			ScriptResultStep childStep = parent.growChildStep(childElement);
			importStepsFromElement(childStep, childElement);
		}
	}

	private void exportXMLToStream(	final ScriptResult result,
									final OutputStream stream,
									final boolean uploadProofs,
									final String localProofLocation) {
		result.loadProofs();

		Document document = new DocumentImpl();
		Element root = document.createElement(SCRIPT_RUN_KEY);
		Element script = createScriptElement(result,
											document,
											uploadProofs,
											localProofLocation);
		root.appendChild(script);
		document.appendChild(root);
		DOMImplementationLS ls = new DOMImplementationImpl();
		LSOutput output = ls.createLSOutput();
		output.setByteStream(stream);
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("format-pretty-print", true);
		// Only the script element is serialized, not the surrounding scriptRun root. A saved file
		// therefore has "script" as its document element, which is what importResultFromDocument
		// expects when reading it back.
		serializer.write(script, output);
	}

	private void populateScriptResultStepRecurse(final ScriptResultStep scriptResultStep, final TestResultStep testResultStep) {
		TestResultStep[] childSteps = testResultStep.getParentTestResultSteps();
		// Arrays.sort reorders the returned array in place, so children are rebuilt in their
		// stored step order.
		Arrays.sort(childSteps, testResultStepComparator);
		for (TestResultStep childStep : childSteps) {
			loadDevices(childStep);
			ScriptResultStep newStep = scriptResultStep.growChildStep(childStep);
			populateScriptResultStepRecurse(newStep, childStep);
		}
	}

	private Collection<CaptureUploadManager> populateTestResultStepRecurse(	final TestResultStep testResultStep,
																			final ScriptResultStep scriptResultStep,
																			int primaryDeviceMCD,
																			boolean flushProofs) {
		final Collection<CaptureUploadManager> uploads = new HashSet<CaptureUploadManager>();
		// An unmodified step keeps its stored proofs and fields, but its children are still
		// visited below because they may have changed.
		if (scriptResultStep.isModified()) {
			// Empty contents of existing proofs and delete child steps
			for (TestResultProof proof : testResultStep.getTestResultProofs()) {
				proof.delete();
			}
			scriptResultStep.clearProofsRefs();

			// Deleting the stored children here means the matching loop below always rebuilds
			// them. Each replacement is created with the child marked modified.
			for (TestResultStep childStep : testResultStep.getParentTestResultSteps()) {
				childStep.delete();
			}

			// Mark test result and populate data from step
			testResultStep.setUpdatedAt();
			if (scriptResultStep instanceof ScriptResult) {
				ScriptResult scriptResult = (ScriptResult) scriptResultStep;
				primaryDeviceMCD = scriptResult.getPrimaryDeviceMCD();

				// Set the secondary device information
				populateSecondaryDevices(	testResultStep,
											scriptResult.getSecondaryDevices());

				testResultStep.setResultType(scriptResult.getCaptureDescriptor().getCaptureType().toString());

				// The check comes after some fields are written. The exception aborts the whole
				// save and the transaction rollback discards those writes.
				if (primaryDeviceMCD == 0)
					throw new IllegalStateException("No device found for script result " + scriptResult);
			}
			scriptResultStep.setTestResultStep(testResultStep);
			populateTestResultStep(	testResultStep,
									scriptResultStep);

			// Recreate proof elements
			for (ScriptResultProof proof : scriptResultStep.getProofs()) {
				final TestResultProof newProof = createTestResultProof(	testResultStep,
																		scriptResultStep);
				populateTestResultProof(newProof,
										proof);

				/* For every uploaded/uploading proof create associated capture
				 * entries (One existing enitity every-time, many existing
				 * entities for a trigger captures). Assumption is that the
				 * backed will be able to handle multiple captures on the same
				 * Capture Export entry. */
				if (!proof.isLoaded()) {
					proof.uploadData();

					int order = 0;
					for (final String captureID : proof.getCaptureIDs()) {
						final TestResultProofCapture proofCapture = createTestResultProofCapture(newProof);
						proofCapture.setCaptureID(captureID);
						proofCapture.setCaptureOrder(order++);
					}
					if (flushProofs) {
						proof.flushData();
					}
				} else {
					int i = 0;
					String[] captureIDs = new String[proof.getData().length];
					for (byte[] captureData : proof.getData()) {
						TestResultProofCapture proofCapture = createTestResultProofCapture(newProof);
						proofCapture.setCaptureOrder(i);
						String captureID = createCapture(proofCapture,
															proof.getFormat());

						CaptureUploadManager mgr = new CaptureUploadManager(dataAccess,
																			dataAccess.getDataNetwork(),
																			dataAccess.getCustomer().getID(),
																			captureID,
																			captureData,
																			false,
																			proof.getFormat());

						uploads.add(mgr);

						captureIDs[i++] = captureID;
					}
					// The proof's capture IDs are replaced with the newly generated ones, in data
					// order.
					proof.setCaptureIDs(captureIDs);
				}
			}
		}

		TestResultStep[] testResultSteps = testResultStep.getParentTestResultSteps();

		// The stored children are sorted by step order so that array index i can be compared with
		// the i-th script child.
		Arrays.sort(testResultSteps, testResultStepComparator);

		// Recreate step elements
		int i = 0;
		for (ScriptResultStep childStep : scriptResultStep.getChildSteps()) {
			// Check if the step already exists in the database and if not create a new one
			if ((testResultSteps.length > i) && (testResultSteps[i] != null) && (testResultSteps[i].getStepOrder() == i) && childStep.getStepPath().equals(testResultSteps[i].getStepPath())) {
				uploads.addAll(populateTestResultStepRecurse(	testResultSteps[i],
																	childStep,
																	primaryDeviceMCD,
																	flushProofs));
			} else {
				if ((testResultSteps.length > i) && testResultSteps[i] != null) {
					testResultSteps[i].delete();
				}

				// A replacement step is always fully written, so the child is forced to be treated
				// as modified.
				childStep.markModified();
				
				TestResultStep newStep = createTestResultStep(testResultStep.getTestResult());
				newStep.setStepOrder(i);
				newStep.setParentTestResultStep(testResultStep);
				uploads.addAll(populateTestResultStepRecurse(	newStep,
																childStep,
																primaryDeviceMCD,
																flushProofs));
			}
			++i;
		}

		// Clean up once this node has finished processing
		// Memory optimization, clear script result references to persisted data
		scriptResultStep.clearStepDescriptor();
		scriptResultStep.clearModified();

		return uploads;
	}

	private void cloneTestResultStepRecurse(final TestResultStep clonedTestResultStep, final ScriptResultStep scriptResultStep, final int primaryDeviceMCD) {
		int devMCD = primaryDeviceMCD;
		if (scriptResultStep instanceof ScriptResult) {
			ScriptResult scriptResult = (ScriptResult) scriptResultStep;
			devMCD = scriptResult.getPrimaryDeviceMCD();

			// Set the secondary device information
			populateSecondaryDevices(	clonedTestResultStep,
										scriptResult.getSecondaryDevices());

			clonedTestResultStep.setResultType(scriptResult.getCaptureDescriptor().getCaptureType().toString());
		}
		
		populateTestResultStep(clonedTestResultStep, scriptResultStep);
		
		// Recreate proof elements
		for (ScriptResultProof proof : scriptResultStep.getProofs()) {
			TestResultProof clonedProof = createTestResultProof(clonedTestResultStep, scriptResultStep);
			populateTestResultProof(clonedProof, proof);
			TestResultProof resultProof = proof.getTestResultProof();
			if (resultProof != null) {
				// A clone reuses the original captures by ID instead of uploading data again. A
				// proof that was never saved has no stored proof, so its clone gets no capture
				// rows.
				for (TestResultProofCapture existingCapture : resultProof.getTestResultProofCaptures()) {
					TestResultProofCapture clonedCapture = createTestResultProofCapture(clonedProof);
					clonedCapture.setCaptureID(existingCapture.getCaptureID());
					clonedCapture.setCaptureOrder(existingCapture.getCaptureOrder());
				}
			}
		}

		// Recreate step elements
		int stepOrder = 0;
		for (ScriptResultStep childStep : scriptResultStep.getChildSteps()) {
			TestResultStep clonedChildStep = createTestResultStep(clonedTestResultStep.getTestResult());
			clonedChildStep.setStepOrder(stepOrder++);
			clonedChildStep.setParentTestResultStep(clonedTestResultStep);
			cloneTestResultStepRecurse(clonedChildStep, childStep, devMCD);
		}
		
	}

	private void populateTestResultStep(final TestResultStep testResultStep, final ScriptResultStep scriptResultStep) {
		testResultStep.setScriptPath(scriptResultStep.getScriptPath());
		testResultStep.setStepPath(scriptResultStep.getStepPath());
		testResultStep.setStatus(scriptResultStep.getScriptReturnCode().toString());
		testResultStep.setPrimaryDevice(findDevice(scriptResultStep.getPrimaryDeviceMCD()));
		testResultStep.setCreatedAt(new Date(scriptResultStep.getStartTimestamp()));
		testResultStep.setDuration(scriptResultStep.getDuration());
		testResultStep.setInstructions(scriptResultStep.getInstructions());
		testResultStep.setPosition(scriptResultStep.getPosition().toString());
		testResultStep.setDescription(scriptResultStep.getDescription());
		testResultStep.setNote(scriptResultStep.getNote());
		testResultStep.setReviewerComments(scriptResultStep.getReviewerComments());
		testResultStep.setTestStepType(scriptResultStep.getTestStepType());
	}

	private void populateTestResultProof(final TestResultProof testResultProof, final ScriptResultProof scriptResultProof) {
		testResultProof.setCreatedAt(new Date(scriptResultProof.getTimestamp()));
		testResultProof.setUpdatedAt(new Date(scriptResultProof.getTimestamp()));
		testResultProof.setDevice(findDevice(scriptResultProof.getDeviceMCD()));
		testResultProof.setNote(scriptResultProof.getDescription());
		testResultProof.setProofType(scriptResultProof.getProofType().toString());
		testResultProof.setBranchName(scriptResultProof.getBranchName());
		testResultProof.setIsMached(scriptResultProof.isMached());
		scriptResultProof.setTestResultProof(testResultProof);
	}

	private TestResult findTestResult(final String testResultID) {
		return findTestResult(testResultID, 0);
	}

	private TestResult findTestResult(final String existingTestResultID, final long timeout) {
		TestResult result = null;

		if (existingTestResultID != null) {
			// Check the objects already tracked by the data access
			result = (TestResult) dataAccess.findObject(TestResult.class, existingTestResultID);
			boolean found = result != null;

			// Times are in milliseconds taken from nanoTime, so wall-clock changes do not shorten
			// or stretch the wait. A timeout of 0 still makes one load attempt, because the
			// elapsed 0 passes the <= test. With the 30000 default, a missing result is polled
			// about 30 times at one-second intervals.
			long currentTime, startTime = currentTime = System.nanoTime() / 1000000;
			while (!found && currentTime - startTime <= timeout) {
				found = dataAccess.loadCollectionIfExists(TestResult.class, existingTestResultID);
				result = (TestResult) dataAccess.findObject(TestResult.class, existingTestResultID);
				found &= result != null;
				if (!found) {
					result = null;
					try {
						// Give async operations a second to try again
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						// Restore the interrupt for the thread since we swallowed it 
						// ourselves so others may be proberly notified.
						Thread.currentThread().interrupt();
						// On interrupt, the search gives up at once and returns null, even if time
						// remains.
						return result;
					}
				}

				currentTime = System.nanoTime() / 1000000;

			}

		}
		return result;
	}

	private TestSchedule findTestSchedule(final TestResult result) {
		TestSchedule schedule = null;
		if (result != null) {
			schedule = result.getTestSchedule();
		}
		return schedule;
	}

	private void populateSecondaryDevices(final TestResultStep testResultStep, final Map<String, Integer> secondaryDevices) {
		// Existing secondary device rows are deleted first, so saving the same step again does not
		// duplicate them.
		for (TestResultStepSecondaryDevice secondaryDevice : testResultStep.getTestResultStepSecondaryDevices()) {
			secondaryDevice.delete();
		}
		for (Map.Entry<String, Integer> secondaryDeviceEntry : secondaryDevices.entrySet()) {
			TestResultStepSecondaryDevice newEntry = testResultStep.getTestResult().newTestResultStepSecondaryDevice();
			newEntry.setTestResultStep(testResultStep);
			newEntry.setDevice(findDevice(secondaryDeviceEntry.getValue()));
			newEntry.setSlotName(secondaryDeviceEntry.getKey());
		}
	}

	private TestResult createTestResult(final int projectId) {
		Customer customer = dataAccess.getCustomer();
		TestResult result = new TestResult(dataAccess, true);
		result.setCustomer(customer);
		result.setProjectID(projectId);
		result.setID(IDGenerator.generateID());
		return result;
	}

	private TestResultStep getTestResultStep(final TestResult testResult) {
		TestResultStep step = testResult.getTestResultStep();

		if (step == null) {
			step = createTestResultStep(testResult);
		}
		return step;
	}

	private TestResultStep createTestResultStep(final TestResult testResult) {
		TestResultStep step = testResult.newTestResultStep();
		// A new step starts with empty text fields and NOT_COMPLETED status until it is populated
		// from the script step.
		step.setScriptPath("");
		step.setStepPath("");
		step.setNote("");
		step.setPosition("");
		step.setDescription("");
		step.setInstructions("");
		step.setResultType("");
		step.setStatus(ScriptReturn.ScriptReturnCode.NOT_COMPLETED.toString());
		step.setPrimaryDeviceID(0);
		step.setTestStepType("");
		step.setCreatedAt();
		step.setCreatedByMuser(dataAccess.getMuser());
		step.setUpdatedAt();
		step.setUpdatedByMuser(dataAccess.getMuser());
		step.setID(IDGenerator.generateID());
		return step;
	}

	private TestResultProof createTestResultProof(final TestResultStep step,
		final ScriptResultStep scriptResultStep) {

		TestResultProof proof = step.getTestResult().newTestResultProof();
		proof.setCreatedAt();
		proof.setCreatedByMuser(dataAccess.getMuser());
		proof.setUpdatedAt();
		proof.setUpdatedByMuser(dataAccess.getMuser());
		proof.setNote("");
		proof.setTestResultStep(step);
		scriptResultStep.addProofRef(proof);

		return proof;
	}

	private TestResultProofCapture createTestResultProofCapture(final TestResultProof proof) {
		TestResultProofCapture capture = proof.getTestResultStep().getTestResult().newTestResultProofCapture();
		// Order defaults to 0; callers set the real order for multi-capture proofs.
		capture.setCaptureOrder(0);
		capture.setTestResultProof(proof);
		return capture;
	}

	private String createCapture(final TestResultProofCapture proofCapture, final String captureFormat) {
		String captureID = IDGenerator.generateID();
		proofCapture.setCaptureID(captureID);
		return captureID;
	}

	private Element createScriptElement(final ScriptResult result, final Document document, final boolean uploadProofs, final String localProofLocation) {
		Element scriptElement = document.createElement("script");

		Element descriptionElement = document.createElement("description");
		Node description = document.createTextNode("description");

		descriptionElement.appendChild(description);
		scriptElement.appendChild(descriptionElement);

		// If the host name cannot be resolved, "Unknown Host" is written as the location.
		String hostname = "Unknown Host";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// Set attributes
		if (result.getTestResultID() != null) {
			scriptElement.setAttribute("result_id", "" + result.getTestResultID());
			scriptElement.setAttribute("result_url", "" + Script.getResultURL(result));
		}
		// Schedule, project and version attributes are written only for positive values, and the
		// test type only when present.
		if (result.getTestScheduleID() > 0) scriptElement.setAttribute("schedule_id", "" + result.getTestScheduleID());
		if (result.getProjectID() > 0) scriptElement.setAttribute("project_id", "" + result.getProjectID());
		if (result.getProjectVersion() > 0) scriptElement.setAttribute("project_version", "" + result.getProjectVersion());
		if (result.getTestType() != null) scriptElement.setAttribute("test_type", "" + result.getTestType());
		
		scriptElement.setAttribute("path", "" + result.getScriptPath());
		scriptElement.setAttribute("start", "" + result.getStartTimestamp());
		scriptElement.setAttribute("stop", "" + result.getEndTimestamp());
		scriptElement.setAttribute("location", "" + hostname);
		scriptElement.setAttribute("name", result.getScriptPath());
		scriptElement.setAttribute("status", result.getScriptReturnCode().toString());

		scriptElement.setAttribute("testcase_guid", result.getTestcaseGuid() != null ? result.getTestcaseGuid() : "");
		
		ScriptReturn scriptReturn = result.getReturn();
		String strDescription = scriptReturn.getMessage();

		// On failure, the exception message and stack trace are appended to the return message,
		// and any error category and code are recorded as attributes.
		if (!scriptReturn.isSuccess()) {
			if (scriptReturn.getScriptException() != null) {
				Exception e = scriptReturn.getScriptException();
				StringWriter stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));

				strDescription += "\n" + e.getMessage() + ":\n" + stringWriter.toString();
			}
			if (scriptReturn.getErrorCategory() != null) {
				scriptElement.setAttribute("error_category", scriptReturn.getErrorCategory());
				scriptElement.setAttribute("errorCodeVAlue", "" + scriptReturn.getErrorCodeValue());
			}
			if (scriptReturn.getErrorCode() != null) {
				scriptElement.setAttribute("error_code", scriptReturn.getErrorCode());
			}
		}

		description.setNodeValue(strDescription);

		// Add children
		for (Element deviceElement : createDeviceElements(result, document)) {
			scriptElement.appendChild(deviceElement);
		}
		for (Element transactionElement : createTransactionElements(result, document)) {
			scriptElement.appendChild(transactionElement);
		}
		for (Element incidentElement : createIncidentElements(result, document)) {
			scriptElement.appendChild(incidentElement);
		}
		for (Element step : createStepElements(	result,
												document,
												uploadProofs,
												localProofLocation)) {
			scriptElement.appendChild(step);
		}
		return scriptElement;
	}

	private List<Element> createTransactionElements(final ScriptResult result, final Document document) {
		List<Element> transactionElements = new LinkedList<Element>();
		for (TransactionEvaluation transaction : result.getTransactionsEvaluated()) {
			Element transactionElement = document.createElement("transaction");
			transaction.toXML(transactionElement);
			transactionElements.add(transactionElement);
		}
		return transactionElements;
	}

	private List<Element> createIncidentElements(final ScriptResult result, final Document document) {
		List<Element> incidentElements = new LinkedList<Element>();
		Map<String, Integer> incidentLevels = result.getMonitorIncidentLevels();
		for (Map.Entry<String, String> entry : result.getMonitorIncidentIDs().entrySet()) {
			String key = entry.getKey();
			Element incidentElement = document.createElement("incident");
			incidentElement.setAttribute("policy_path", key);
			incidentElement.setAttribute("incident_id", entry.getValue().toString());
			// Every key in the incident ID map must also have an entry in the level map; a missing
			// level throws when toString is called.
			incidentElement.setAttribute("incident_level", incidentLevels.get(key).toString());
			incidentElements.add(incidentElement);
		}
		return incidentElements;
	}

	private List<Element> createDeviceElements(	final ScriptResultStep step,
												final Document document) {
		List<Element> deviceElements = new LinkedList<Element>();

		Element primaryElement = createDeviceElement(step.getPrimaryDeviceMCD(), document);
		deviceElements.add(primaryElement);

		if (step instanceof ScriptResult) {
			ScriptResult result = (ScriptResult) step;

			// Only the top-level result labels its devices with slots. Step devices are written
			// without a slot.
			primaryElement.setAttribute("slot", "PRIMARY");
			for (Map.Entry<String, Integer> entry : result.getSecondaryDevices().entrySet()) {
				Element secondaryElement = createDeviceElement(entry.getValue(), document);
				secondaryElement.setAttribute("slot", entry.getKey());
				deviceElements.add(secondaryElement);
			}

		}

		return deviceElements;
	}

	private Element createDeviceElement(final int mcd, final Document document) {
		Element deviceElement = document.createElement("device");
		deviceElement.setAttribute("id", "" + mcd);
		Device device = findDevice(mcd);

		if (device != null) {
			deviceElement.setAttribute("name", device.getName());
		}
		return deviceElement;
	}

	private List<Element> createStepElements(	final ScriptResultStep parentStep,
												final Document document,
												final boolean uploadProofs,
												final String localProofLocation) {
		List<Element> stepElements = new LinkedList<Element>();
		for (ScriptResultStep step : parentStep.getChildSteps()) {
			Element stepElement = document.createElement("step");
			
			Element descriptionElement = document.createElement("description");
			Node description = document.createTextNode("description");
			
			Element instructionsElement = document.createElement("instructions");
			Node instructions = document.createTextNode("instructions");
			
			Element noteElement = document.createElement("note");
			Node note = document.createTextNode("note");

			Element commentElement = document.createElement("comments");
			Node comment = document.createTextNode("comments");
			
			descriptionElement.appendChild(description);
			stepElement.appendChild(descriptionElement);
			
			instructionsElement.appendChild(instructions);
			stepElement.appendChild(instructionsElement);
			
			noteElement.appendChild(note);
			stepElement.appendChild(noteElement);

			commentElement.appendChild(comment);
			stepElement.appendChild(commentElement);
			
			if (step.getTestResultStepID() != null)	stepElement.setAttribute("step_id", "" + step.getTestResultStepID());
			stepElement.setAttribute("name", step.getStepPath());
			stepElement.setAttribute("status", "" + step.getScriptReturnCode());
			stepElement.setAttribute("start", "" + step.getStartTimestamp());
			stepElement.setAttribute("stop", "" + step.getEndTimestamp());
			stepElement.setAttribute("path", "" + step.getScriptPath());
			stepElement.setAttribute("line_number", "" + step.getPosition());
			stepElement.setAttribute("type", "" + step.getTestStepType());
			
			description.setNodeValue(step.getDescription());
			instructions.setNodeValue(step.getInstructions());
			note.setNodeValue(step.getNote());
			comment.setNodeValue(step.getReviewerComments());
			

			// Add children
			for (Element deviceElement : createDeviceElements(step, document)) {
				stepElement.appendChild(deviceElement);
			}
			for (Element proofElement : createProofElements(step,
															document,
															uploadProofs,
															localProofLocation)) {
				stepElement.appendChild(proofElement);
			}
			for (Element childElement : createStepElements(	step,
															document,
															uploadProofs,
															localProofLocation)) {
				stepElement.appendChild(childElement);
			}
			stepElements.add(stepElement);
		}
		return stepElements;
	}

	private List<Element> createProofElements(	final ScriptResultStep step,
												final Document document,
												final boolean upload,
												final String localProofLocation) {
		List<Element> proofElements = new LinkedList<Element>();
		for (ScriptResultProof proof : step.getProofs()) {
			if (upload) {
				proof.uploadData();
			}

			// Only uploaded proofs appear in the XML, and only their non-null capture IDs.
			if (proof.isUploaded()) {
				int IndexRecord = 0;
				for (String captureID : proof.getCaptureIDs()) {
					if (captureID != null) {
						String captureFormat = null;

						// Capture files are copied to the local location only when one is given.
						// The format and data lookups are skipped otherwise.
						if (!StringUtil.isBlank(localProofLocation)) {

							captureFormat = proof.getFormat(captureID);

							ThreadUtils.sleep(100);
							if (!StringUtil.isBlank(captureFormat)) {
								// IndexRecord advances only for captures that have a format. The
								// data and file index is therefore taken from that count, not from
								// the position in getCaptureIDs.
								int proofIndexNo = IndexRecord++;
								byte[] proofData = proof.getData()[proofIndexNo];
								int tryDownload = 3;
								// Empty data is re-read up to 3 more times, 500 ms apart. The
								// logged attempt number is (tryDownload - 3) * -1, which gives 1,
								// 2 and 3 as tryDownload drops to 2, 1 and 0.
								while ((proofData.length == 0) && tryDownload-- > 0) {
									proofData = proof.getData()[proofIndexNo];
								
									Log.error(this.getClass(), "ResultManager", "Data not found re-trying to download (" + (tryDownload -3 )*-1
												+ ")");
									ThreadUtils.sleep(500); 
								}
								if(proof.isLoaded()){
									FileUtil.writeFileBytes(localProofLocation,
															captureID + "."
																+ captureFormat,
														proofData);
									if (proof instanceof ScriptResultProof.CaptureProof) {
										File proofLocalFile = ((ScriptResultProof.CaptureProof)proof).getFiles()[proofIndexNo];
										// For capture proofs, the proof's own local file is
										// deleted once its bytes have been written to the local
										// location.
										FileUtil.deleteFile(proofLocalFile);
									}
								}
							}
						}
						Element proofElement = document.createElement("proof");
						proofElement.setAttribute("proof_id", "" + captureID);
						proofElement.setAttribute("type", "" + proof.getCaptureType(captureID));
						// The format attribute is written only for proofs copied locally.
						// captureFormat is set only on that path.
						if (proof.isLoaded() && !StringUtil.isBlank(localProofLocation)) {
							proofElement.setAttribute("format", "" + captureFormat);
						}
						proofElement.setAttribute("description", "" + proof.getDescription());
						proofElement.setAttribute("timestamp", "" + proof.getTimestamp());
						proofElements.add(proofElement);
					}
				}
			}
		}
		return proofElements;
	}

	@Override
	public void netMessageCompleteEvent(final NetSession netSession, final NetMessage newMessage) {
		// The factory can return null for messages that are not capture status updates. Those, and
		// statuses for captures not registered by saveToDatabase, are ignored.
		final CaptureUploadStatus status = CaptureUploadStatus.factory(newMessage);
		boolean updated = false;
		synchronized (captureUploads) {
			if (status != null && captureUploads.containsKey(status.getCaptureID())) {
				if (!status.getSuccess()) {
					// A failed capture is counted as 100 percent so the average can still reach
					// 100 and the network listener gets removed. For example, one failed capture
					// and one at 50 give an average of 75.
					captureUploads.put(status.getCaptureID(), 100);
					if (callback != null) {
						callback.uploadError(status.getCaptureID(), status.getErrorMessage());
					}
				} else {
					captureUploads.put(status.getCaptureID(), status.getPercentComplete());
				}
				updated = true;
			}
		}
		// The broadcast runs after the captureUploads lock is released. broadcastCaptureStatus
		// takes this object's monitor and then captureUploads, the same order saveToDatabase uses.
		// Calling it while still holding captureUploads would take the two locks in reverse order.
		if (updated) {
			broadcastCaptureStatus();
		}
	}

	private synchronized void broadcastCaptureStatus() {
		if (callback != null) {
			synchronized (captureUploads) {
				int totalPct = 0;
				for (int capturePct : captureUploads.values()) {
					totalPct += capturePct;
				}
				// With nothing tracked, the average is taken as complete rather than dividing by
				// zero.
				if (!captureUploads.isEmpty()) {
					totalPct /= captureUploads.size();
				} else {
					/*No captures are being tracked*/
					totalPct = 100;
				}
				// Capture progress is mapped into the 40 to 80 band of the overall progress. An
				// average of 75 reports 40 + 75 * 40 / 100 = 70, and 100 reports 80.
				callback.uploadProgress(RESULT_UPLOAD_PCT+((totalPct * CAPTURE_UPLOAD_PCT) / 100));

				// The listener is removed only once every tracked capture has reached 100, whether
				// it finished or failed.
				if (totalPct == 100) {
					dataAccess.getDataNetwork().removeMessageListener(this);
				}
			}
		}
	}

	/**
	 * Notify Access of the new test result id created.
	 * 
	 * @param testResult
	 */
	protected void notifyAccessOfNewResult(TestResult testResult) {
		// Sanity check: does the test result have an id?
		if (testResult != null && testResult.getID() != null) {
			// Create control message to inform of the new test result
			PushProjectResults pushProjectResults = new PushProjectResults();
			pushProjectResults.setProjectId(testResult.getProjectID());
			pushProjectResults.setTestResultId(testResult.getID());
			
			// Send over the data network
			pushProjectResults.send(dataAccess.getDataNetwork());
		}
	}
}
