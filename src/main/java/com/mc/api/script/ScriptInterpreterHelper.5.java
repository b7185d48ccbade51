package com.mc.api.script;

import com.mc.api.action.Action;
import com.mc.api.action.helper.ActionHelper;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.SMSHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.project.ErrorCode;
import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.scheduler.ScheduleRunStatus;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.Condition;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.testcase.ITestCase;
import com.mc.api.testcase.MultiDeviceTestCase;
import com.mc.api.testcase.TestCase;
import com.mc.api.testcase.helper.MultiDeviceTestCaseHelper;
import com.mc.api.testcase.helper.TestCaseHelper;
import com.mc.api.testcycle.TestCycleInterpreter;
import com.mc.api.testcycle.TestCycleResultManager;
import com.mc.api.testcycle.codegen.InterpretedTestCycleXMLParser;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.Stringtable;
import com.mc.common.resource.Messages;
import com.mc.common.util.xml.DataNodeUtils;
import com.mc.netobjects.GetQidRequest;
import com.mc.netobjects.GetQidResponse;
import com.mc.netobjects.ScheduleExecutionStatus;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestSchedule;
import com.mc.obmodel.Testcycle;
import com.mc.script.commands.branch.BranchCondition;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchLoop;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.AdvancedSetVariable;
import com.mc.script.commands.element.Branch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.ExecuteCleanupAction;
import com.mc.script.commands.element.ExecuteTestcase;
import com.mc.script.commands.element.Fail;
import com.mc.script.commands.element.HelperHardcodedValue;
import com.mc.script.commands.element.HelperScriptParam;
import com.mc.script.commands.element.LoopDataset;
import com.mc.script.commands.element.SendSMS;
import com.mc.script.commands.element.UploadApplication;
import com.mc.script.commands.element.WaitState;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

/**
 * Provides helper methods for script interpreter for single command executions.
 * Depending on the type of element it interprets the element and return the return code and message.
 */
public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer {
	private final ScriptBase script;
	private final DataNode scriptNode;		
	private final ScriptContext context;

	private void interpretBranch(ElementInstance elementInstance, Device device) throws DeviceExecutionException, InterruptedException
	{
		Branch command = (Branch)elementInstance;
		BranchObject selectedBranch = null;
		BranchObject[] branches = command.getElementBranches();
		Arrays.sort(branches, ScriptInterpreterUtils.branchCommandBranchComparator);
		for(BranchObject branch: branches) {
			String branchName = branch.getName();
			if (branch instanceof BranchCondition) {
				Condition.ValueCondition cnd = new Condition.ValueCondition();
				BranchCondition condition = (BranchCondition) branch;
				if (condition.getSingleValue()) {
					String varName = condition.getVariableName();
					if (!varName.startsWith("%"))
						varName = "%"+varName+"%";
					String actual = replaceVariables(varName);
					String expected = condition.getVariableValue();
					if ((selectedBranch == null || selectedBranch instanceof BranchDefault) && 
							actual.equals(expected)) {
						selectedBranch = condition;
					}
					cnd.addValues(varName, actual, expected);
				} else {
					Stringtable multi = condition.getMultiValues();
					boolean allExpressionsTrue = true;
					for(String varName: multi.keys()) {
						String expected = replaceVariables(multi.get(varName));
						if (!varName.startsWith("%"))
							varName = "%"+varName+"%";
						String actual = replaceVariables(varName);
						if (!actual.equals(expected) || !allExpressionsTrue) {
							allExpressionsTrue = false;
						}
						cnd.addValues(varName, actual, expected);
					}
					if (selectedBranch == null && allExpressionsTrue) {
						selectedBranch = condition;
					}
				}
				if (command.getCheckPoint()) {
					captureExpectedProof(branchName, device, cnd, selectedBranch == branch);
				}
			} else if (branch instanceof BranchDefault){
				BranchDefault branchDefault = (BranchDefault)branch;
				if (selectedBranch == null) {
					selectedBranch = branchDefault;
				}
			}
		}
		if (selectedBranch != null) {
			interpretBranch(selectedBranch);
		} else {
			Log.error(this.getClass(), "No branch meet a conditions:"+command);
		}
	}
	
	private void interpretLoopDataset(ElementInstance elementInstance, ScriptReturnCode stepStatus, String stepDescription, Device device) throws DeviceExecutionException, InterruptedException
	{
		DatasetVariable dataSet=null;
		LoopDataset loopDataset = (LoopDataset)elementInstance;
		BranchObject[] branches = loopDataset.getElementBranches();
		BranchLoop loopBranch=null;
		String dataSetVariable="";
		if (branches.length <= 0 || !(branches[0] instanceof BranchLoop)){
			return;
		}
		String	datasetVarName = loopDataset.getDatasetVariableName();
		if((datasetVarName==null) || !datasetVarName.contains(Messages.MSG_COMPONENT_DATASET + '.') ||
			datasetVarName.length() <= Messages.MSG_COMPONENT_DATASET.length()+3){
				return;
		}
		String[] parts = datasetVarName.substring(1, datasetVarName.length()-1).split("\\.");
		for (int i = 0; i < parts.length; ++i) {
			if (parts[i] == null || !parts[i].equals(Messages.MSG_COMPONENT_DATASET))
				continue;
			if (parts.length > i+1) {
				dataSetVariable = parts[i +1];
				if (i > 0) {
					dataSetVariable = parts[0] + '.' + dataSetVariable;
				}
				if (dataSetVariable != null) {
					String val = context.get(dataSetVariable);
					if(val != null)
						dataSet=DatasetVariable.createDatasetVariable(val);
				}
			}
			break;
		}
		if(dataSet==null){
			context.remove("DatasetIndex");
			context.setCurrentDatasetVariable(null);
			return;
		}
		loopBranch = (BranchLoop) branches[0];	
		String startIndex, endIndex;
		int start=0, end=0;
		startIndex=loopDataset.getLoopStartIndex();
		endIndex=loopDataset.getLoopEndIndex();			
		if(loopDataset.getLoopAllRecords()) {
			start=0;	
			end=dataSet.getNumberOfRecords();
			if(end > 0){
				end--;
			}
		} else {
			try{
				if(startIndex.equals(Messages.LoopDatasetPanel_3)){
					start=0;
				} else{
					start=Integer.parseInt(startIndex);
					start--;
				}
				if(endIndex.equals(Messages.LoopDatasetPanel_4))
				{
					end=dataSet.getNumberOfRecords();
					end--;
				} else {
					end=Integer.parseInt(endIndex);
					end--;
				}
			} catch(Exception e) {
				Log.error(e);
			}
		}
		for(int recordIndex=start;recordIndex<=end;recordIndex++){
			if (dataSet!=null)
			{
				context.setCurrentDatasetVariableName(dataSetVariable);
				context.setCurrentDatasetVariable(dataSet);
			}
			context.put("DatasetIndex", Integer.toString(recordIndex));
			if (recordIndex > start) {
				reportStepEnd(stepStatus, stepDescription, device);
				reportStepStart(loopDataset, device);
			}
			if (loopBranch != null)
			{
				interpretBranch(loopBranch);
			}
		}
		context.remove("DatasetIndex");
		context.setCurrentDatasetVariable(null);
	}
	
	private void interpretFail(ElementInstance elementInstance){
		Fail command = (Fail)elementInstance;
		String description = command.getResultMessage();
		if(command.getErrorType()!= null && !command.getErrorType().isEmpty())
		{
			ErrorCode  errorCode = ErrorCode.get(script.getProject(), command.getMainCategory(), command.getErrorType());
			if(errorCode != null)
			{
				description = errorCode.getDescription() + "\n\n" + description;
			}	
			throwResult(command.getMainCategory(), command.getErrorType(), replaceVariables(description), command.getErrorCodeValue());
		}
		else
		{
			throwResult(ScriptReturnCode.FAIL, replaceVariables(description), 69900);
		}
	}
	
	private void interpretUploadApplication(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		UploadApplication command = (UploadApplication)elementInstance;
		UploadApplicationHelper helper = new UploadApplicationHelper();
		helper.setApplicationName(replaceVariables(command.getapplicationName()));
		helper.setApplicationType(replaceVariables(command.getapplicationType()));
		helper.setApplicationVersion(replaceVariables(command.getapplicationVersion()));
		device.uploadApplication(helper);
	}
	private void interpretSendSMS(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		SendSMS command = (SendSMS)elementInstance;
		SMSHelper helper = new SMSHelper();
		if (command.getapplication())
			helper.setApplicationID(command.getapplicationId());
		else
			helper.setMessageText(replaceVariables(command.gettextSMS()));
		device.sendSMS(helper);
	}
	
	private ScriptReturnCode interpretWaitState(ElementInstance elementInstance, ScriptReturnCode stepStatus, Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {		
		WaitState command = (WaitState)elementInstance;
		String path = command.getAlwaysHelperWaitState().getPath();
		if (path == null) path = "";
		com.mc.api.state.State state = com.mc.api.state.State.get(path);
		ScriptInterpreterUtils.HelperWait helper = new ScriptInterpreterUtils.HelperWait(command);
		if (state != null) {
			stepStatus = ScriptReturnCode.FAIL;
			waitForState(state, device, helper, command.getCheckPoint());
			stepStatus = ScriptReturnCode.SUCCESS;
		} else throwResult(ScriptReturnCode.ERROR, "State "+path+" not found", MAMErrorList.STATE_PATH_NOT_FOUND);

		return stepStatus;
	}	
	
	private ScriptReturnCode interpretExecuteTestcase(ElementInstance elementInstance,ScriptReturnCode stepStatus, String stepDescription, Device device) throws InterruptedException, DeviceExecutionException {
		ExecuteTestcase command = (ExecuteTestcase)elementInstance;
		String path = command.getPath();
		boolean excluded=false; 
		for (ScheduleExcludedItem exclusion : context.getExclusions()) {
			if (exclusion != null && exclusion.getMcd() == device.getID() &&
				NameUtils.getNormalizedPath(path).equalsIgnoreCase(NameUtils.getNormalizedPath(exclusion.getScript()))) {
				excluded=true;
				break;
			}
		}
		if (!excluded) {
			ScriptReturn testCaseReturn;
			try {
				ScriptResult result = context.getScriptResult();
				DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
				TestSchedule schedule = (TestSchedule)dataAccess.findObject(TestSchedule.class,result.getTestScheduleID());
				ITestCase testCase = TestCase.get(path);
				ScriptHelper helper = new TestCaseHelper();
				if(testCase == null) {
					testCase = MultiDeviceTestCase.get(path);
					if (testCase != null) {
						MultiDeviceTestCaseHelper multiHelper = new MultiDeviceTestCaseHelper(); 
						if (script instanceof TestCycleInterpreter) {
							try {
								InputStream input = ((TestCycleInterpreter)script).getTestCycleData();
								InterpretedTestCycleXMLParser parser = new InterpretedTestCycleXMLParser();
								parser.parse(input);
								parser.filterOutMCDs(script.getProject().getDevices());
								Map<Integer, Map<String,Integer>> deviceMaps = parser.getSecondaryDeviceMaps();
								Map<String, Integer> secondaryDeviceMap = deviceMaps.get(device.getID());
								if (secondaryDeviceMap != null) {
									for(Map.Entry<String, Integer> entry: secondaryDeviceMap.entrySet() ) {
										try {
											Device secondaryDevice = Device.get(entry.getValue().intValue());
											multiHelper.setSecondaryDevice(entry.getKey(), secondaryDevice);
										} catch (NoSuchDeviceException e) {
											Log.error(e);
										}
									}
								}
							} catch (ParserException e) {
								Log.error(e);
							}
						}
						helper = multiHelper;
					}
				}
				helper.setPrimaryDevice(device);
				// Add Parameters to Helper
				for (Map.Entry<String, String> param : context.entrySet()) {
					helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
				}
				// Add locally defined script parameters
				for (HelperScriptParam param : command.getHelperScriptParam()) {
					helper.setParameter(param.getName(), replaceVariables(param.getValue()));
				}
				
				if (schedule!=null && context.getSaveIncrementalResults()) {
					ScheduleExecutionStatus status = new ScheduleExecutionStatus();
					status.setScheduleID(schedule.getID());
					status.setCustomerID(schedule.getCustomerID());
					status.setTriggerID(result.getScheduleTriggerID());
					status.setPrimaryDeviceMCD(device.getID());
					status.setStatus(ScheduleRunStatus.RUNNING.toString());
					status.send(dataAccess.getDataNetwork());
				}
				helper.setPrimaryDevice(device);
				
				Map<String, Device> secondaryDevices = context.getSecondaryDevices();
				for (String secondaryName: secondaryDevices.keySet()) {
					helper.setSecondaryDevice(secondaryName, secondaryDevices.get(secondaryName));
				}
				
				ScriptResult testCaseResult = testCase.execute(helper);
				testCaseReturn = testCaseResult.getReturn();
				if (context.getSaveIncrementalResults()) {
					String dataNodePath = DataNodeUtils.buildPath("testcycle", "ob_testcycle_id");
					String testCycleID = DataNodeUtils.getValue(scriptNode, dataNodePath);
					Testcycle testCycle=null;
					try {
						testCycle = (Testcycle)dataAccess.findObject(Testcycle.class, (testCycleID != null) ? Integer.parseInt(testCycleID) : 0L);
					} catch (NumberFormatException e) {
						Log.error(e);
					}
					if (testCycle!=null) {
						TestCycleResultManager manager = new TestCycleResultManager(dataAccess, schedule, null);
						long testCycleRun = result.getRunID();
						if (context.getAppendResult()==true) {
							TestResult[] results = testCycle.getTestResults();
							Comparator<TestResult> resultComparator = new Comparator<TestResult>() {
								public int compare(TestResult o1, TestResult o2) {
									return Long.valueOf(o2.getTestcycleRunID()).compareTo(Long.valueOf(o1.getTestcycleRunID()));
								}
							};
							Arrays.sort(results, resultComparator);
							if (results.length>0 && results[0]!=null && results[0].getTestcycleRunID()!=0) {
								testCycleRun=results[0].getTestcycleRunID();
							}
						}
						manager.saveToDatabase(testCaseResult, result, testCycle, true, testCycleRun, null);
						if (schedule!=null) {
							ScheduleExecutionStatus status = new ScheduleExecutionStatus();
							status.setScheduleID(schedule.getID());
							status.setCustomerID(schedule.getCustomerID());
							status.setPrimaryDeviceMCD(testCaseResult.getPrimaryDeviceMCD());
							status.setTriggerID(result.getScheduleTriggerID());
							status.setStatus(ScheduleRunStatus.RESULT_AVAILABLE.toString());
							status.setDetails(testCaseResult.getTestResultID());
							status.send(dataAccess.getDataNetwork());
						}
					}
				}
			} catch (ScriptFailureException e) {
				testCaseReturn = new ScriptReturn(context,e);
			} catch (ScriptReturn e) {
				testCaseReturn = e;
			}
			BranchObject branch;
			if (testCaseReturn.isSuccess()) branch = command.getAlwaysBranchDefault();
			else branch = command.getAlwaysBranchFailure();
			reportStepEnd(testCaseReturn.getReturnCode(), stepDescription, device);		
			command.setDesc(command.getDesc()+" ("+branch.getName()+")");
			reportStepStart(command, device);
			interpretBranch(branch);			
		} else {
			stepStatus = ScriptReturnCode.NO_RESULT;
		}
		return stepStatus;
	}
	
	private int GetQueueId()
	{
		try
		{
			DataAccess dataAccess =  GlobalContext.getGlobalContext().getDataAccess();
			GetQidRequest request = new GetQidRequest();
			GetQidResponse response = GetQidResponse.factory(request.sendSync(dataAccess.getDataNetwork()));
			Log.info("qid from DB" + response.getQid());
			return response.getQid();
		}
		catch(Exception ex)
		{
			Log.error(ex.getMessage());
			Random  rand = new Random();
			return rand.nextInt(1000) + 10000;
		}
	}
	private ScriptReturnCode interpretExecuteCleanupAction (ElementInstance elementInstance, ScriptReturnCode stepStatus, Device device) throws InterruptedException, ScriptReturn 
	{		
		ExecuteCleanupAction command = (ExecuteCleanupAction)elementInstance;
		String path = command.getPath();
		ScriptReturn actionResult;
		try {
			Action action = Action.get(path);
			ActionHelper helper = new ActionHelper();
			// Add Parameters to Helper
			for (Map.Entry<String, String> param : context.entrySet()) {
				helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
			}
			helper.setPrimaryDevice(device);			
			ScriptResult actionResultObj = action.execute(helper);
			actionResult = actionResultObj.getReturn();
		} catch (ScriptFailureException e) {
			actionResult = new ScriptReturn(context, e);
		} catch (ScriptReturn e) {
			actionResult = e;
		}
		if (!actionResult.isSuccess()) {
			if (command.getContinueOnFailure() == false) {
				throw actionResult;
			}
			stepStatus = actionResult.getReturnCode(); 
		}
		return stepStatus;
	}	
	private void interpretExecuteAction (ElementInstance elementInstance, Device device) throws DeviceExecutionException, InterruptedException, ScriptReturn 
	{		
		boolean continueOnFailure = false;
		ExecuteAction command = (ExecuteAction)elementInstance;
		String path = command.getPath();
		ScriptInterpreterUtils.HelperRecording recording = null;
		ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = null;
		ScriptReturn actionResult;
		try {
			Action action = Action.get(path);
			ActionHelper helper = new ActionHelper();
			captureType = findCaptureType(command);
			// Add Parameters to Helper
			for (Map.Entry<String, String> param : context.entrySet()) {
				helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
			}
			// Add locally defined script parameters
			for (HelperScriptParam param : command.getHelperScriptParam()) {
				helper.setParameter(param.getName(), replaceVariables(param.getValue()));
			}
			helper.setPrimaryDevice(device);						
			helper.setDataSetVariableName(context.getCurrentDatasetVariableName());
			helper.setDataSetvariable(context.getCurrentDatasetVariable());
			// Start recording
			if (captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE) {
				recording = new ScriptInterpreterUtils.ImageIntervalRecording(device, command);
			} else {
				recording = new ScriptInterpreterUtils.HelperRecording(device, command);
			}
			addActiveRecording(captureType, recording);
			recording.startRecording();
			// Execute the ACTION
			ScriptResult actionResultObj = action.execute(helper);
			actionResult = actionResultObj.getReturn();
			if( actionResult.isFail() ){
				if (context.getStepFailStatus() == true){
				    continueOnFailure = true;
				    context.setStepFailStatus(true); 
				}
			}
		} catch (ScriptFailureException e) {
			actionResult = new ScriptReturn(context, e);
		} catch (ScriptReturn e) {
			actionResult = e;
		}
		if (captureType != null) {
			ScriptInterpreterUtils.HelperRecording removedRecording = removeActiveCature(captureType);
			if (removedRecording != recording) {
				Log.error("wrong recording was removed. RemovedRecording: "+
						removedRecording+", ActualRecording:"+recording);
			}
		}
		stopRecording(recording, device);
		if (!(actionResult.isSuccess() && !actionResult.isStopScript()) ) {
			if( continueOnFailure ){
				return;
			}
			throw actionResult;
		}
	}
	
	private void interpretAdvancedSetVariable(ElementInstance elementInstance, Device device)
	{
		AdvancedSetVariable command = (AdvancedSetVariable)elementInstance;
		context.put(command.getVariableName(), getAdvancedSetVariableValue(command, device));
	}
	
	private String getAdvancedSetVariableValue(AdvancedSetVariable command, Device device)
	{
		String activeHelper = command.getActiveVariableHelper();
		if (isActive(activeHelper, HelperHardcodedValue.class))
		{
			HelperHardcodedValue hardcodedValue = command.getAlwaysHelperHardcodedValue();
			return replaceVariables(hardcodedValue.getValue());
		}
		else
		{
			throw new RuntimeException("Programming error: unknown helper: " + activeHelper);
		}
	}
	
}
