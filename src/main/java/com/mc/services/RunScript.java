/*
 * Runs one test case on locked devices and can write its outcome to disk as an XML report. The
 * caller's string is split by resolveTestCasePath into a project name, a class name,
 * slot-to-device assignments and script parameters. The caller then locks every device and runs
 * the case through TestCaseHelper when there is one device or MultiDeviceTestCaseHelper when there
 * are several. main saves the ScriptResult either through ResultManager or through
 * saveScriptResultInXML, which walks the step tree with processStepResults and setupStepElement.
 * main unlocks its devices itself, while keynoteScriptExecution leaves them in the static
 * lockedDevices list until unlockDevices is called.
 */
package com.mc.services;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.DeviceStatus;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.callback.ScriptDashboardCallback;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.testcase.MultiDeviceTestCase;
import com.mc.api.testcase.TestCase;
import com.mc.api.testcase.helper.MultiDeviceTestCaseHelper;
import com.mc.api.testcase.helper.TestCaseHelper;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Service to run a passed script, synchronous.
 */
public class RunScript {

	/**
	 * Element and attribute names used in the XML written by saveScriptResultInXML: scriptRun is
	 * the root, script holds the run, and step elements nest under it, holding proof and capture
	 * children.
	 */
	private static final String SCRIPT_RUN_KEY = "scriptRun";
	private static final String SCRIPT_KEY = "script";
	private static final String SCRIPT_ID_KEY = "id";
	private static final String SCRIPT_NAME_KEY = "name";
	private static final String SCRIPT_DESCRIPTION_KEY = "description";
	private static final String SCRIPT_STATUS_KEY = "status";
	private static final String SCRIPT_LOCATION_KEY = "location";
	private static final String SCRIPT_URL_KEY = "url";
	private static final String SCRIPT_START_TIME_KEY = "startTime";
	private static final String SCRIPT_STOP_TIME_KEY = "stopTime";
	private static final String STEP_KEY = "step";
	private static final String STEP_ID_KEY = "id";
	private static final String STEP_NAME_KEY = "name";
	private static final String STEP_DESCRIPTION_KEY = "description";
	private static final String STEP_STATUS_KEY = "status";
	private static final String STEP_LINE_NUMBER_KEY = "lineNumber";
	private static final String STEP_FILE_PATH_KEY = "filePath";
	private static final String STEP_START_TIME_KEY = "start";
	private static final String STEP_STOP_TIME_KEY = "stop";
	private static final String PROOF_KEY = "proof";
	private static final String PROOF_TYPE_KEY = "type";
	private static final String PROOF_FORMAT_KEY = "format";
	private static final String PROOF_DESCRIPTION_KEY = "description";
	private static final String PROOF_TIMESTAMP_KEY = "timestamp";
	private static final String CAPTURE_KEY = "capture";
	private static final String CAPTURE_FILE = "file";
	private static final String CAPTURE_VALUE = "value";
	private static final String CAPTURE_ID_KEY = "capture_id";

	/**
	 * Prefixed to the script description in the XML report; it stays empty unless a setup branch
	 * on this same instance recorded a message first.
	 */
	private String m_globalErrorMessage = "";
	/**
	 * Keys of the map returned by resolveTestCasePath; the two bracket markers also serve as keys
	 * there for the device map and the parameter map.
	 */
	private static final String PROJECT_NAME_KEY = "projectName";
	private static final String CLASS_NAME_KEY = "className";
	private static final String DEVICE_MARKER = "[DEVICES]";
	private static final String PARAMETER_MARKER = "[PARAMETERS]";
	/**
	 * Slot name that the multi-device path looks up as the primary device and that
	 * resolveTestCasePath fills when it falls back to a project device.
	 */
	private static final String PRIMARY_DEVICE_SLOTNAME = "-1";

	private enum Status{ NO_RUN, NOT_COMPLETED, FAILED, PASSED, N_A };

	/**
	 * Display text written into the status attributes of the XML report for each Status.
	 */
	private static Map<Status, String> StatusMap = new HashMap<Status, String>();

	static{
		StatusMap.put(Status.NO_RUN, "NO RUN");
		StatusMap.put(Status.NOT_COMPLETED, "NOT COMPLETED");
		StatusMap.put(Status.FAILED, "FAILED");
		StatusMap.put(Status.PASSED, "PASSED");
		StatusMap.put(Status.N_A, "N/A");
	}

	/**
	 * Devices locked by keynoteScriptExecution and kept across calls until unlockDevices releases
	 * them; main uses its own local list instead.
	 */
	private static ArrayList<Device> lockedDevices;

	/**
	 * Stays 0 unless keynoteScriptExecution fails to resolve a class.
	 */
	private int errorCodeValue = 0;

	/**
	 * Passed in arguments:
	 * Required 2:
	 * 0. Test Case Name, optionally followed by [DEVICES] and [PARAMETERS] sections.
	 * 1. Result file name and path. If blank, ScriptRun.xml is used.
	 * 
	 * Optional 1:
	 *     2. "true" to save the result with the ResultManager report format,
	 *        otherwise the older XML format is written.
	 */
	public static void main (String[] args) {

		// Only two or three arguments are accepted; anything else logs the usage and exits without
		// touching the global context.
		if(args.length != 2 && args.length != 3) {
			Log.error("RunScript", "Wrong number of arguments passed to RunScript");
			Log.error("RunScript","Usage 1: RunScript <testCaseName> <resultFilePath>");
			Log.error("RunScript","Usage 2: RunScript <testCaseName> <resultFilePath> true");
			return;
		}

		RunScript runner = new RunScript();
		GlobalContext context = GlobalContext.getGlobalContext();
		String projectName = "";
		String className = "";
		File file = null;
		String testCasePath = args[0];
		String strFilePath = args[1];
		boolean userNewReportFormat = false;

		if (args.length > 2){
			// Boolean.valueOf yields true only for "true" in any letter case; any other third
			// argument keeps the XML writer.
			userNewReportFormat = Boolean.valueOf(args[2]);
		}

		HashMap<String, Object> testParams = runner.resolveTestCasePath(testCasePath);
		if(StringUtil.isBlank(strFilePath)){
			file = new File("ScriptRun.xml");
		}
		else{
			file = new File(strFilePath);
		}
		// Local list that shadows the static field, so the finally block below releases exactly
		// the devices this run locked.
		ArrayList<Device> lockedDevices = new ArrayList<Device>();

		try {
			HashMap<String, Device> slotDevices = (HashMap<String, Device>)testParams.get(DEVICE_MARKER);
			HashMap<String, String> scriptParams = (HashMap<String, String>)testParams.get(PARAMETER_MARKER);
			projectName = (String)testParams.get(PROJECT_NAME_KEY);
			className = (String)testParams.get(CLASS_NAME_KEY);
			Log.debug2("","caller path: "+testCasePath);
			Log.debug2("","resolved to parameters: project="+projectName+" class="+className);
			ScriptResult result = null;
			// An empty class name aborts the run; the exception is caught below, so only the
			// finally block's unlock and shutdown still run.
			if ("".equals(className)){
				String errorMsg = "Could not locate class.";
				runner.setGlobalErrorMessage(errorMsg);
				throw new Exception(errorMsg);
			}
			// With no devices the message is recorded but nothing is executed or written to the
			// result file.
			if (slotDevices.size() < 1){
				runner.setGlobalErrorMessage("No devices are specified");
			}
			else{
				// Every resolved device is locked before execution, and each is added to the list
				// as it is locked so a failure partway still releases those already held.
				Iterator<Device> it = slotDevices.values().iterator();
				while(it.hasNext()){
					Device device = it.next();
					device.lock();
					lockedDevices.add(device);
				}
				// Exactly one device selects the single-device helper, whatever its slot name; two
				// or more select the multi-device helper.
				if(slotDevices.size()==1){
					result = runner.executeScript(projectName, className, slotDevices, scriptParams);
				}
				else{
					result = runner.executeMultiDeviceScript(projectName, className, slotDevices, scriptParams);	
				}

				if (userNewReportFormat){
	
					ResultManager resultManager = new ResultManager(context.getDataAccess());
					resultManager.saveToFile(result, file, true, false, file.getParent());
				}
				else{
					//save it to the disk
					runner.saveScriptResultInXML(result, file);
				}
			
			}
		} catch (Exception e) {
			Log.error(e);
		}
		finally{
			// Runs on success and on any caught exception, releasing each device locked above.
			int numDevices = lockedDevices.size();
			if(numDevices > 0){
				for(Device d : lockedDevices) {
					d.unlock();
				}
				lockedDevices.clear();
			}
			// Called after the devices are unlocked, so the context is shut down only once no
			// device is held.
			context.shutdown();
		}
	}

	/**
	 * Variant of main's flow with a timeout and a workspace; it returns the result instead of
	 * saving it, and leaves the devices locked for the caller to release.
	 */
	public ScriptResult keynoteScriptExecution(String testCasePath, String workSpaceDirName, long timeOut, int isMOMT) {
		NameUtils.setWorkspaceId(workSpaceDirName);
		RunScript runner = new RunScript();
		GlobalContext.getGlobalContext();
		String projectName = "";
		String className = "";
		
		HashMap<String, Object> testParams = runner.resolveTestCasePath(testCasePath);
		
		// Replaces the static list, so devices from an earlier call must be released with
		// unlockDevices before calling again or they stay locked.
		lockedDevices = new ArrayList<Device>();
		ScriptResult result = null;		
		try {
			HashMap<String, Device> slotDevices = (HashMap<String, Device>)testParams.get(DEVICE_MARKER);
			HashMap<String, String> scriptParams = (HashMap<String, String>)testParams.get(PARAMETER_MARKER);
			projectName = (String)testParams.get(PROJECT_NAME_KEY);
			className = (String)testParams.get(CLASS_NAME_KEY);
			Log.debug2("","caller path: "+testCasePath);
			Log.debug2("","resolved to parameters: project="+projectName+" class="+className);
			if ("".equals(className)){
				// The code is stored on the instance this method runs on, while the message goes
				// to the inner runner.
				setErrorCodeValue(60014);
				String errorMsg = "Could not locate class.";
				runner.setGlobalErrorMessage(errorMsg);
				throw new Exception(errorMsg);
			}
			if (slotDevices.size() < 1){
				runner.setGlobalErrorMessage("No devices are specified");
			}
			else{
				Iterator<Device> it = slotDevices.values().iterator();
				while(it.hasNext()){
					Device device = it.next();
					DeviceStatus s = device.getDeviceStatus();
					// A device with no status has one forced before it is locked.
					if (s == null) {
						device.forceDeviceStatus();
					}
					device.lock();
					lockedDevices.add(device);
				}
				// Example: workspace folder W, project "My Proj" and class "pkg\Test" give
				// W\My_Proj\bin\classes\pkg\; a class name without a backslash adds nothing after
				// classes\, because lastIndexOf returns -1 and the cut is at 0.
				String testCaseDirPath = NameUtils.getWorkspaceFolder(null, workSpaceDirName) + "\\" + projectName.replace(" ", "_") + "\\bin\\classes\\" + className.substring(0, className.lastIndexOf("\\")+1);
				Log.info("testcasedir" + testCaseDirPath);
				// Clears these static ScriptResult values before the run.
				ScriptResult.setSignalStrength(null);
				ScriptResult.setQid(null);
				if(slotDevices.size()==1){
					result = runner.executeScript(projectName, className, slotDevices, scriptParams,timeOut, isMOMT, testCaseDirPath);
				}
				else{
					result = runner.executeMultiDeviceScript(projectName, className, slotDevices, scriptParams, timeOut, isMOMT, testCaseDirPath);	
				}
			
			}
		} catch (Exception e) {
			Log.error(e);
		}
		// devices stay locked here; callers release them with unlockDevices()
		return result;
	}
	
	public void setErrorCodeValue(int error)
	{
		errorCodeValue = error;
	}
	
	/**
	 * 0 unless keynoteScriptExecution set an error code.
	 */
	public int getErrorCodeValue()
	{
		return errorCodeValue;
	}
	
	/**
	 * Releases and clears the devices kept by keynoteScriptExecution; it does nothing if that
	 * method never ran or the list is already empty.
	 */
	public static void unlockDevices(){
		if(lockedDevices != null){
			int numDevices = lockedDevices.size();
			if(numDevices > 0){
				for(Device d : lockedDevices) {
					d.unlock();
				}
				lockedDevices.clear();
			}
		}
	}

	private void setGlobalErrorMessage(String message){
		m_globalErrorMessage = message;
	}
	
	private String getGlobalErrorMessage(){
		return m_globalErrorMessage;
	}
	
	/**
	 * Runs a multi-device case without timeout or callback; any exception is printed and null is
	 * returned.
	 */
	private ScriptResult executeMultiDeviceScript(String projectName, String testCaseName, HashMap<String, Device> slotDevices, HashMap<String, String> scriptParams){
		ScriptResult result = null;
		try{
			// The primary device comes only from slot "-1"; if no slot has that name the primary
			// is null.
			Device primaryDevice = slotDevices.get(PRIMARY_DEVICE_SLOTNAME);
			MultiDeviceTestCaseHelper helper = new MultiDeviceTestCaseHelper();
			Iterator<String> it =  scriptParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				helper.setParameter(key, scriptParams.get(key));
			}
			GlobalContext.getGlobalContext().initProject(projectName);
			MultiDeviceTestCase mdTestCase = MultiDeviceTestCase.get(testCaseName);
			helper.setPrimaryDevice(primaryDevice);

			// Every slot, including "-1", is also registered as a secondary device under its slot
			// name.
			Iterator<Map.Entry<String, Device>> it1 = slotDevices.entrySet().iterator();
			while(it1.hasNext()){
				Map.Entry<String, Device> entry = it1.next();
				helper.setSecondaryDevice(entry.getKey(), entry.getValue());
			}
			// If no case is found under the class name, the result stays null.
			if(mdTestCase != null){
				result = mdTestCase.execute(helper);
				Log.debug2("",mdTestCase.getClass().getName() + " Result is: " + result);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Timed variant used by keynoteScriptExecution; it also attaches a dashboard callback keyed by
	 * the test case name.
	 */
	private ScriptResult executeMultiDeviceScript(String projectName, String testCaseName, HashMap<String, Device> slotDevices, HashMap<String, String> scriptParams, long timeout, int isMOMT, String testCaseDir){
		ScriptResult result = null;
		try{
			Device primaryDevice = slotDevices.get(PRIMARY_DEVICE_SLOTNAME);
			MultiDeviceTestCaseHelper helper = new MultiDeviceTestCaseHelper();
			// For any isMOMT other than 1, MOMT is set to "0" and the test case folder is passed;
			// here the parameter is named testCaseDIR.
			if(isMOMT != 1){
				helper.setParameter("MOMT",Integer.toString(0));
				helper.setParameter("testCaseDIR",testCaseDir);
				
			}
			helper.setTimeout(timeout);
			ScriptCallback callback = new ScriptDashboardCallback(testCaseName);
            helper.addCallback(callback);
			// Caller parameters are copied after the defaults above, so one with the same name
			// replaces them.
			Iterator<String> it =  scriptParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				helper.setParameter(key, scriptParams.get(key));
			}
			GlobalContext.getGlobalContext().initProject(projectName);
			MultiDeviceTestCase mdTestCase = MultiDeviceTestCase.get(testCaseName);
			helper.setPrimaryDevice(primaryDevice);

			Iterator<Map.Entry<String, Device>> it1 = slotDevices.entrySet().iterator();
			while(it1.hasNext()){
				Map.Entry<String, Device> entry = it1.next();
				helper.setSecondaryDevice(entry.getKey(), entry.getValue());
			}
			if(mdTestCase != null){
				result = mdTestCase.execute(helper);
				Log.debug2("",mdTestCase.getClass().getName() + " Result is: " + result);
			}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * Single-device run without timeout; parameters are set before the project is initialised, and
	 * a missing case yields null.
	 */
	private ScriptResult executeScript(String projectName, String testCaseName, HashMap<String, Device> slotDevices, HashMap<String, String> scriptParams){
		ScriptResult result = null;
		try{
			// Takes the first value of the map's iteration order, which is the only device when
			// called from main.
			Device primaryDevice = (Device)slotDevices.values().toArray()[0];
			TestCaseHelper helper = new TestCaseHelper();
			Iterator<String> it =  scriptParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				helper.setParameter(key, scriptParams.get(key));
			}
			
			GlobalContext.getGlobalContext().initProject(projectName);	
			TestCase testCase = TestCase.get(testCaseName);
			
			if(testCase != null){
				helper.setPrimaryDevice(primaryDevice);
				result = testCase.execute(helper);
				Log.debug2("",testCase.getClass().getName() + " Result is: " + result);
			}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		return result;
	}
	
	private ScriptResult executeScript(String projectName, String testCaseName, HashMap<String, Device> slotDevices, HashMap<String, String> scriptParams, long timeout, int isMOMT, String testCaseDir){
		ScriptResult result = null;
		try{
			Device primaryDevice = (Device)slotDevices.values().toArray()[0];
			TestCaseHelper helper = new TestCaseHelper();
			// Same default parameters as the multi-device variant, but the folder parameter is
			// named TEST_CASE_DIR.
			if(isMOMT != 1){
				helper.setParameter("MOMT",Integer.toString(0));
				helper.setParameter("TEST_CASE_DIR",testCaseDir);
			}
			ScriptCallback callback = new ScriptDashboardCallback(testCaseName);
            helper.addCallback(callback);
			helper.setTimeout(timeout);
			Iterator<String> it =  scriptParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				helper.setParameter(key, scriptParams.get(key));
			}
			
			GlobalContext.getGlobalContext().initProject(projectName);	
			TestCase testCase = TestCase.get(testCaseName);
			if(testCase != null){
				helper.setPrimaryDevice(primaryDevice);
				result = testCase.execute(helper);
				Log.debug2("",testCase.getClass().getName() + " Result is: " + result);
			}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		return result;
	}

	/**
	 * Maps a script return code to a report status: SUCCESS gives PASSED; NOT_COMPLETED and
	 * INTERRUPTED give NOT_COMPLETED; every other code stays FAILED, so NO_RUN and N_A are never
	 * returned.
	 */
	private Status normalizeScriptReturnCode(ScriptReturn.ScriptReturnCode returnCode){
		Status status = Status.FAILED;
		if (returnCode == ScriptReturn.ScriptReturnCode.SUCCESS){
			status = Status.PASSED;
		}
		else if (returnCode == ScriptReturn.ScriptReturnCode.NOT_COMPLETED){
			status = Status.NOT_COMPLETED;
		}
		else if (returnCode == ScriptReturn.ScriptReturnCode.INTERRUPTED){
			status = Status.NOT_COMPLETED;
		}
		else if (returnCode == ScriptReturn.ScriptReturnCode.ERROR ||
				 returnCode == ScriptReturn.ScriptReturnCode.FAIL ){
			status = Status.FAILED;
		}
		else{
			if (returnCode.equals("Failure") || returnCode.equals("Timeout")){
				status = Status.FAILED;
			}
		}
		return status;
	}

	/**
	 * Saves steps and proofs, using the ScriptResult derived from the
	 * test script's execution.
	 */
	private void saveScriptResultInXML(ScriptResult result, File file){
		// Capture files are written into the same folder as the XML file, so the bare file names
		// stored in capture elements resolve next to the report.
		File folder = file.getAbsoluteFile().getParentFile();
		Document document = new DocumentImpl();
		Element root = document.createElement(SCRIPT_RUN_KEY);
		Element script = document.createElement(SCRIPT_KEY);
		Element descriptionElement = document.createElement(SCRIPT_DESCRIPTION_KEY);
		// The text node starts with a placeholder value and is overwritten below once the full
		// description is built.
		Node description = document.createTextNode(SCRIPT_DESCRIPTION_KEY);

		// If the local host name cannot be resolved, the location attribute falls back to this
		// text.
		String hostname = "Unknown Host";
		try{
			hostname = InetAddress.getLocalHost().getHostName();
		} catch(UnknownHostException e){
			Log.error(e);
		}

		script.setAttribute(SCRIPT_ID_KEY, ""+result.getScriptPath());
		script.setAttribute(SCRIPT_START_TIME_KEY, ""+result.getStartTimestamp());
		script.setAttribute(SCRIPT_STOP_TIME_KEY, ""+result.getEndTimestamp());
		script.setAttribute(SCRIPT_LOCATION_KEY, ""+hostname);
		script.setAttribute(SCRIPT_NAME_KEY, result.getScriptPath());
		// The overall status is taken from the result's return code through the same mapping used
		// for each step.
		script.setAttribute(SCRIPT_STATUS_KEY, StatusMap.get(normalizeScriptReturnCode(result.getScriptReturnCode())));
		descriptionElement.appendChild(description);
		script.appendChild(descriptionElement);
		root.appendChild(script);
		document.appendChild(root);

		ScriptReturn scriptReturn = result.getReturn();
		// The description is the global error message, a newline, then the script's return
		// message.
		String strDescription = getGlobalErrorMessage() + "\n" + scriptReturn.getMessage();
		// Only for an unsuccessful return that carries an exception are its message and full stack
		// trace appended.
		if (! scriptReturn.isSuccess() && scriptReturn.getScriptException() != null){
			Exception e = scriptReturn.getScriptException();
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			strDescription += "\n" + e.getMessage() + ":\n" + stringWriter.toString();
		}
		description.setNodeValue(strDescription);

		// Only the top-level steps are passed here; nested steps are reached through recursion.
		List<ScriptResultStep> steps = result.getChildSteps();

		processStepResults(steps, script, document, folder);

		if(file != null){
			try{
				FileOutputStream fos = new FileOutputStream(file);
				// UTF-8 XML output with indenting turned on and an indent of 1.
				OutputFormat of = new OutputFormat("XML","UTF-8",true);
				of.setIndent(1);
				of.setIndenting(true);

				XMLSerializer serializer = new XMLSerializer(fos,of);
				serializer.asDOMSerializer();
				serializer.serialize(document.getDocumentElement());
				fos.flush();
				fos.close();
			} catch(FileNotFoundException e){
				Log.error(e);
			} catch(IOException e){
				Log.error(e);
			}
		}
		Log.debug1("","RunScript: saved in XML file: "+file.getAbsolutePath());
	}

	/**
	 * Walks the step tree depth first, nesting each child's element inside its parent step's
	 * element.
	 */
	private void processStepResults(List<ScriptResultStep> steps, Element parentElement, Document document, File folder){

		for(ScriptResultStep step : steps){

			// A step whose path is "Auto", in any letter case, is skipped together with all of its
			// substeps.
			if("Auto".equalsIgnoreCase(step.getStepPath())){

				continue;
			}
			Element stepElement = setupStepElement(step, parentElement, document, folder);

			List<ScriptResultStep> subSteps = step.getChildSteps();

			if(subSteps.size() != 0){

				processStepResults(subSteps, stepElement, document, folder);
			}
		}
	}

	/**
	 * Builds one step element with its attributes, description and proofs, appends it to the
	 * parent, and returns it so that substeps can nest inside it.
	 */
	private Element setupStepElement(ScriptResultStep step, Element parentElement, Document document, File folder){
		Element stepElement = document.createElement(STEP_KEY);

		stepElement.setAttribute(STEP_NAME_KEY, step.getStepPath());
		stepElement.setAttribute(STEP_ID_KEY,""+step.getTestResultStepID());
		// Provisional status, overwritten a few lines below by the normalised return code.
		stepElement.setAttribute(STEP_STATUS_KEY,""+StatusMap.get(Status.NOT_COMPLETED));
		stepElement.setAttribute(STEP_START_TIME_KEY, ""+step.getStartTimestamp());
		stepElement.setAttribute(STEP_STOP_TIME_KEY, ""+step.getEndTimestamp());
		stepElement.setAttribute(STEP_FILE_PATH_KEY,""+step.getScriptPath());
		stepElement.setAttribute(STEP_LINE_NUMBER_KEY,""+step.getPosition());
		ScriptReturn.ScriptReturnCode stepReturnCode = step.getScriptReturnCode();
		Status stepStatus = normalizeScriptReturnCode(stepReturnCode);
		stepElement.setAttribute(STEP_STATUS_KEY, ""+StatusMap.get(stepStatus));

		Element stepDescriptionElement = document.createElement(STEP_DESCRIPTION_KEY);
		Node stepDescription = document.createTextNode(STEP_DESCRIPTION_KEY);
		stepDescription.setNodeValue(step.getDescription());

		stepDescriptionElement.appendChild(stepDescription);
		stepElement.appendChild(stepDescriptionElement);

		for(ScriptResultProof proof : step.getProofs()){
			Element proofElement = document.createElement(PROOF_KEY);

			ScriptResultProof.ProofType type = proof.getProofType();

			proofElement.setAttribute(PROOF_TYPE_KEY,""+type);
			proofElement.setAttribute(PROOF_FORMAT_KEY,""+proof.getFormat());
			proofElement.setAttribute(PROOF_DESCRIPTION_KEY,""+proof.getDescription());
			proofElement.setAttribute(PROOF_TIMESTAMP_KEY, ""+proof.getTimestamp());

			boolean addedProof = false;

			if(proof.isLoaded()){
				int index = 0;

				// index counts the captures within this proof, so rules that depend on position
				// can tell the first capture from the rest.
				for(byte[] data : proof.getData()){
					Element captureElement = document.createElement(CAPTURE_KEY);

					// binary captures are saved with the proof's format as extension, the rest as .txt
					boolean binaryData = false;

					// Image, image sequence, scrolling image sequence and video captures, and
					// every expected-image capture, are saved with the proof's format as
					// extension.
					if(type == ScriptResultProof.ProofType.IMAGE || type == ScriptResultProof.ProofType.IMAGE_SEQUENCE || type == ScriptResultProof.ProofType.SCROLLING_IMAGE_SEQUENCE || type == ScriptResultProof.ProofType.VIDEO){
						binaryData = true;
					} else if(index == 0 && (type == ScriptResultProof.ProofType.EXPECTED_AUDIO || type == ScriptResultProof.ProofType.EXPECTED_TEXT)){
						binaryData = true;
					} else if(type == ScriptResultProof.ProofType.EXPECTED_IMAGE){
						binaryData = true;
					}

					if(binaryData){
						try{
							// createTempFile makes a unique name from the prefix in the report
							// folder; only that name, not the full path, is stored in the capture
							// element.
							File tempFile = File.createTempFile("Image","."+proof.getFormat(),folder);
							FileUtils.writeByteArrayToFile(tempFile,data);
							captureElement.setAttribute(CAPTURE_FILE,""+tempFile.getName());
							addedProof = true;
						} catch(IOException e){
							Log.error(e);
						}
					} else{
						try{
							File tempFile = File.createTempFile("Text",".txt",folder);
							FileUtils.writeByteArrayToFile(tempFile,data);
							captureElement.setAttribute(CAPTURE_FILE,""+tempFile.getName());
							addedProof = true;
						} catch(IOException e){
							Log.error(e);
						}
					}
					proofElement.appendChild(captureElement);
					index++;
				}
			} else{
				// Proofs whose data is not loaded are referenced by capture ID after uploadData
				// instead of being written as files.
				proof.uploadData();

				for(String captureID: proof.getCaptureIDs()){
					Element captureElement = document.createElement(CAPTURE_KEY);

					captureElement.setAttribute(CAPTURE_ID_KEY,""+captureID);
					addedProof = true;
					proofElement.appendChild(captureElement);
				}
			}

			// A proof element is attached only if at least one capture was written or referenced;
			// otherwise it is dropped.
			if(addedProof){
				stepElement.appendChild(proofElement);
			}
		}

		parentElement.appendChild(stepElement);

		return stepElement;
	}

	/**
	 * Splits "project/path[DEVICES]slot=id&slot=id[PARAMETERS]name=type|value&..." into project,
	 * class, devices and parameters. Example: "P/a/T[DEVICES]-1=5&2=7[PARAMETERS]u=s|bob" gives
	 * path "P/a/T", slots -1 and 2 holding devices 5 and 7, and u=bob.
	 */
	private HashMap<String,Object> resolveTestCasePath(String testCaseInfo){
		HashMap<String,Object> result = new HashMap<String,Object>();
		String testCasePath = testCaseInfo;
		String deviceString = "";
		String parameterString = "";

		int deviceDelimitor = testCaseInfo.indexOf(DEVICE_MARKER);
		int parameterDelimitor = testCaseInfo.indexOf(PARAMETER_MARKER);

		// Checks use > 0, so a marker at the very start of the string is treated as absent.
		if(deviceDelimitor > 0){
			testCasePath = testCaseInfo.substring(0,deviceDelimitor);

			if(parameterDelimitor > 0){
				// When both markers are present, the device section ends where the parameter
				// section begins.
				parameterString = testCaseInfo.substring(parameterDelimitor+PARAMETER_MARKER.length());
				deviceString = testCaseInfo.substring(deviceDelimitor+DEVICE_MARKER.length(),parameterDelimitor);
			} else{
				deviceString = testCaseInfo.substring(deviceDelimitor+DEVICE_MARKER.length());
			}
		} else if(parameterDelimitor > 0){
			testCasePath = testCaseInfo.substring(0,parameterDelimitor);
			parameterString = testCaseInfo.substring(parameterDelimitor+PARAMETER_MARKER.length());
		} else{
			testCasePath = testCaseInfo;
		}

		HashMap<String, Device> slotDevices = new HashMap<String, Device>();
		HashMap<String, String> scriptParams = new HashMap<String, String>();

		if(deviceString != null && !"".equals(deviceString)){
			String[] slots = deviceString.split("&");
			for(String slot : slots){
				int delim = slot.indexOf("=");
				// Entries without '=' or with an empty slot name are skipped.
				if(delim > 0){
					String deviceID = slot.substring(delim+1);
					try{
						String slotName = slot.substring(0,delim);
						// An ID that is not a number, or a failing device lookup, is logged and
						// its slot is left out.
						int iDeviceID = Integer.parseInt(deviceID);
						slotDevices.put(slotName, Device.get(iDeviceID));
					} catch(Exception e){
						Log.error(e);
						Log.error("RunScript","Invalid device: "+deviceID);
					}
				}
			}
		}

		if(parameterString != null && !"".equals(parameterString)){
			String[] params = parameterString.split("&");
			for(String param : params){
				int delim = param.indexOf("=");
				if(delim > 0){
					String name = param.substring(0,delim);
					String value = param.substring(delim+1);
					// Keeps the text after the first '|'; a value with no '|' is kept whole, since
					// indexOf returns -1 and the cut is at 0.
					value = value.substring(value.indexOf("|")+1);
					scriptParams.put(name, value);
				}
			}
		}

		// The project is the text before the first '/'; the path must contain '/', or substring(0,
		// -1) throws.
		int firstDelimitor = testCasePath.indexOf("/");
		String projectName = testCasePath.substring(0,firstDelimitor);
		String className = ListScripts.getClassNameFromTestCasePath(testCasePath);
		result.put(PROJECT_NAME_KEY, projectName);
		result.put(CLASS_NAME_KEY, className);
		result.put(DEVICE_MARKER, slotDevices);
		result.put(PARAMETER_MARKER, scriptParams);
		
		// If no device was given, the project's first listed device is put in slot "-1"; in MAM
		// mode, spaces in the project name become underscores for that lookup.
		if(slotDevices.size() == 0) {
			ArrayList<String> devices = new ArrayList<String>();
			if(CommonUtils.isMAMMode()) {
				devices = ListScripts.getProjectDeivces(projectName.replace(" ", "_"));
			}
			else {
				devices = ListScripts.getProjectDeivces(projectName);
			}

			if(!devices.isEmpty()) {
				String deviceID = devices.get(0);
				try{
					int iDeviceID = Integer.parseInt(devices.get(0));
					slotDevices.put(PRIMARY_DEVICE_SLOTNAME, Device.get(iDeviceID));
				} catch(Exception e){
					Log.error(e);
					Log.error("RunScript","Invalid device: "+deviceID);
				}
			}
		}
		
		return result;
	}

}
