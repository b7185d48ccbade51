package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.AddAndUploadApplicationHelper;
import com.mc.api.device.helper.AudioDTMFHelper;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.AudioReferenceHelper;
import com.mc.api.device.helper.HardwareHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.SMSHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.TextUtils;
import com.mc.api.util.ThreadUtils;
import com.mc.common.ApplicationType;
import com.mc.common.Log;
import com.mc.common.util.StringUtil;
import com.mc.script.commands.branch.BranchLoop;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.AdvancedLoop;
import com.mc.script.commands.element.AdvancedUploadApp;
import com.mc.script.commands.element.CaptureFromDevice;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ExtractText;
import com.mc.script.commands.element.Hardware;
import com.mc.script.commands.element.HelperExpression;
import com.mc.script.commands.element.HelperExtractImage;
import com.mc.script.commands.element.HelperExtractVideo;
import com.mc.script.commands.element.HelperKeyRecordTime;
import com.mc.script.commands.element.HelperLoopConditional;
import com.mc.script.commands.element.HelperLoopDataset;
import com.mc.script.commands.element.HelperLoopFixed;
import com.mc.script.commands.element.HelperUploadFile;
import com.mc.script.commands.element.HelperUploadMyApp;
import com.mc.script.commands.element.HelperUploadUrl;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.script.commands.element.PlayAudio;
import com.mc.script.commands.element.SendKeys;
import com.mc.test.common.CaptureTarget;
import com.mc.webtest.operation.Operation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer
{	
	private final Map<ElementHelper, com.mc.api.state.State> states = new HashMap<ElementHelper, com.mc.api.state.State>();
	private final ScriptContext context;
	
	private void interpretPlayAudio(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		PlayAudio command = (PlayAudio) elementInstance;
		if (command.getIsDTMF())
		{
			AudioHelper helper = new AudioDTMFHelper(command.getToneSequence(),
					command.getToneDuration(), command.getToneDuration());

			helper.setWaitParameters(command.getHelperPlayAudio().getRunNextComImmediate(), command.getHelperPlayAudio().getNextComWaitTime() );
			device.playAudio(helper);
		}
		else if (command.getIsNumeric())
		{
			KeysHelper keyHelper = new KeysHelper();
			keyHelper.setHoldTime(command.getToneDuration());
			keyHelper.setDelayTime(500);
			keyHelper.setWaitForCompletion(true);
			if (command.getRunNextCommand())
			{
				keyHelper.setWaitForCompletion(false);
			}
			if (command.getHelperPlayAudio().getRunNextComImmediate())
			{
				keyHelper.setWaitForCompletion(false);
			}			
						
			device.sendKeys(replaceVariables(command.getToneSequence()), KeyMode.fromString(command
					.getKeyMode()), keyHelper);
		}
		else if(command.getHelperPlayAudio() != null)
		{
			AudioHelper helper = new AudioReferenceHelper(command.getHelperPlayAudio().getAudioHeaderId(), "DAT");
			helper.setWaitParameters(command.getHelperPlayAudio().getRunNextComImmediate(), command.getHelperPlayAudio().getNextComWaitTime() );
			device.playAudio(helper);
		}
	}
	
	private void interpretExtractText(ElementInstance elementInstance, Device device)
	{
		String variable = "";
		String extractedText = null;
		String processedText = null;
		TextHelper textHelper = null;
		ExtractText extractText = (ExtractText) elementInstance;
		HelperWaitText helper = extractText.getHelperWaitText();

		if(helper!=null)
		{
			textHelper = TextUtils.createTextHelper(helper);
			variable = extractText.getVariable();
			if (StringUtil.isBlank(variable) && extractText.getHelperExtractText() != null)
			{
				variable = extractText.getHelperExtractText().getVariable();
				extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
				processedText = TextUtils.processExtractedText(extractedText, extractText.getHelperExtractText(), context);
			}
			else
			{
				extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
				processedText = TextUtils.processExtractedText(extractedText, extractText, context);
			}
		}
		// The wait text settings are nested in the extract text helper
		else if(extractText.getHelperExtractText()!=null)
		{
			textHelper = TextUtils.createTextHelper(extractText.getHelperExtractText().getHelperWaitText());
			variable = extractText.getHelperExtractText().getVariable();
			extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
			processedText = TextUtils.processExtractedText(extractedText, extractText.getHelperExtractText(), context);
		}
		if(variable!=null && variable.trim().length()>=3)
		{
			variable = variable.substring(1, variable.length()-1);
		}
		if(variable!=null && processedText!=null)
		{
			context.put(variable, processedText);
		}
		if(extractedText == null)
		{
			extractedText = "Extract Text command not setup";
		}
		if(processedText == null)
		{
			processedText = "Extract text command not setup";
		}
		
		context.getScriptResult().growProof(device.getID(), extractedText,
				"Extracted Text", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
		context.getScriptResult().growProof(device.getID(), processedText,
				"Value saved to " + variable, ThreadUtils.getCurrentStackTrace(), new Date().getTime());
		
	}

	private ScriptReturn.ScriptReturnCode interpretSendKeys(ElementInstance elementInstance,
			ScriptReturn.ScriptReturnCode stepStatus, Device device)
			throws DeviceExecutionException, AsynchronousUserException, InterruptedException, ScriptReturn
	{
		SendKeys command = (SendKeys) elementInstance;
		if (command.getUseRecorded())
		{
			for (HelperKeyRecordTime helper : command.getHelperKeyRecordTime())
			{
				KeysHelper keyHelper = new KeysHelper();
				keyHelper.setHoldTime(helper.getHoldTime());
				keyHelper.setDelayTime(helper.getDelayTime());
				if (command.getSendOnlyTouchDown())
				{
					keyHelper.sendOnlyTouchDowns();
				}
				device.sendKeys(replaceVariables(helper.getVkeyString()), KeyMode.fromString(helper
						.getKeyMode()), keyHelper);
			}
		}
		else
		{
			KeysHelper keyHelper = new KeysHelper();
			if (command.getSendOnlyTouchDown())
			{
				keyHelper.sendOnlyTouchDowns();
			}
			keyHelper.setHoldTime(command.getHoldTime());
			keyHelper.setDelayTime(command.getDelayTime());
			device.sendKeys(replaceVariables(command.getVkeyString()), KeyMode.fromString(command
					.getKeyMode()), keyHelper);
		}
		if (command.getUseWaitImage())
		{
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(command);
			try
			{
				waitForGeneratedState(device, command, helperWait);
			}
			catch (ScriptReturn result)
			{
				// A timed out wait only fails the step when configured to do so
				if (helperWait.isFailOnTimeout())
				{
					throw result;
				}
				stepStatus = result.getReturnCode();
			}
		}
		return stepStatus;
	}

    private void interpretHardware(ElementInstance elementInstance, Device device)
            throws DeviceExecutionException
    {
        Hardware command = (Hardware) elementInstance;
        boolean connectHardware = command.getConnectSwitch(); // true if enabled, false if disabled
        HardwareHelper helper = null;
        switch (command.getExtensionNum())
        {
            case 0:
                helper = new HardwareHelper.ChargerHelper();
                break;
            case 1:
                helper = new HardwareHelper.BatteryHelper();
                break;
            case 2:
                helper = new HardwareHelper.FlipHelper();
                break;
            case 3:
                helper = new HardwareHelper.DataCableHelper();
                break;
            case 4:
                helper = new HardwareHelper.CameraLightHelper();
                break;
            case 5:
                HardwareHelper.SimSwitchHelper simSwitchHelper = new HardwareHelper.SimSwitchHelper();
                simSwitchHelper.setSimSwitchState(connectHardware, command.getSelectedSimCardId());
                helper = simSwitchHelper;
                break;
            case 6:
                helper = new HardwareHelper.RFSwitchHelper();
                break;
            case 7:
                helper = new HardwareHelper.LowBatteryHelper();
                break;
            case 8:
                HardwareHelper.OrientationHelper orientationHelper = new HardwareHelper.OrientationHelper();
                orientationHelper.setOrientation(command.getOrientationState());
                orientationHelper.setSendString(command.getSendString());
                helper = orientationHelper;
                break;
            default:
                Log.error("Unrecognized hardware command: " + command.getExtensionNum());
                break;
        }
        if (helper != null)
        {
            helper.setState(connectHardware);
            device.setHardwareState(helper);
        }
    }
    
    private void interpretCaptureFromDevice(CaptureFromDevice command, Device device)
    	throws DeviceExecutionException, InterruptedException, AsynchronousUserException
    {
		String activeHelper = command.getActiveCaptureHelper(); 
		CaptureTarget target = CaptureTarget.valueOf(command.getCaptureTarget());
		
		if (isActive(activeHelper, HelperExtractImage.class))
		{
		    if (target == CaptureTarget.PROOF)
		    {
			    HelperExtractImage helper = command.getAlwaysHelperExtractImage();
				switch (ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(helper.getCaptureType()))
				{
				    case LAST_IMAGE:
	                {
				        device.captureServerImage();
				        break;
	                }
					case SCROLLING_IMAGE:
		    		{
				        device.captureScrollingImages(device.getScrollingImages());
		    			break;
		    		}
					case INTERVAL_IMAGE:
		    		{
				        List<Integer> frameIDs = new LinkedList<Integer>();
				        for (int i = 0; i < helper.getDuration(); i += helper.getInterval())
				        {
				            frameIDs.add(device.getCurrentFrameIndex());
				            sleep(device, 1000L * helper.getInterval());
				        }
				        frameIDs.add(device.getCurrentFrameIndex());
				        device.captureServerImages(frameIDs);
		    			break;
		    		}
				}
		    }
		}
		else if (isActive(activeHelper, HelperExtractVideo.class))
		{
		    if (target == CaptureTarget.PROOF)
		    {
			    HelperExtractVideo helper = command.getAlwaysHelperExtractVideo();
			    ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(helper.getCaptureType());
			    int startFrame = device.getCurrentFrameIndex();
				switch (captureType)
				{
					case VIDEO:
		    		{
		    			VideoHelper videoHelper = new VideoHelper(helper.getFrameRate(), VideoHelper.VideoType.MPEG);
		    			videoHelper.setWaitForUpload(false);
		    			videoHelper.setIncludeAudio(helper.getIncludeAudio());
                        sleep(device, helper.getCaptureDuration() * 1000L);
		    			device.captureVideo(startFrame, device.getCurrentFrameIndex(), videoHelper);
		    			break;
		    		}
				}
		    }
		}
		else
		{
		    throw new RuntimeException("Programming error: unknown capture helper: " + activeHelper);
		}
    }
    
    private void interpretAdvancedUploadApp(AdvancedUploadApp command, Device device)
			throws DeviceExecutionException
    {
        String activeHelper = command.getActiveUploadHelper();
        if (isActive(activeHelper, HelperUploadUrl.class))
        {
            HelperUploadUrl urlSpec = command.getAlwaysHelperUploadUrl();
            SMSHelper smsHelper = new SMSHelper();
            smsHelper.setMessageText(replaceVariables(urlSpec.getUrl()));
            device.sendSMS(smsHelper);
        }
        else if (isActive(activeHelper, HelperUploadMyApp.class))
        {
            HelperUploadMyApp myAppSpec = command.getAlwaysHelperUploadMyApp();
            UploadApplicationHelper helper = new UploadApplicationHelper();
            helper.setApplicationName(replaceVariables(myAppSpec.getApplicationName()));
            helper.setApplicationType(replaceVariables(myAppSpec.getApplicationType()));
            helper.setApplicationVersion(replaceVariables(myAppSpec.getApplicationVersion()));
            UploadApplicationHelper.UploadType uploadType = UploadApplicationHelper.UploadType.valueOf(command.getUploadType());
            if (uploadType == UploadApplicationHelper.UploadType.DATA_CABLE)
            {
                device.uploadApplication(helper);
            }
            else if (uploadType == UploadApplicationHelper.UploadType.SMS)
            {
                device.smsApplication(helper);
            }
        }
        else if (isActive(activeHelper, HelperUploadFile.class))
        {
            HelperUploadFile fileSpec = command.getAlwaysHelperUploadFile();
            AddAndUploadApplicationHelper helper = new AddAndUploadApplicationHelper();
            String[] fileStrs = fileSpec.getFileLocation().split(",");
            ArrayList<File> files = new ArrayList<File>();
            for (int i = 0; i < fileStrs.length; i++) {
            	files.add(new File(fileStrs[i]));
            }
            helper.setApplicationFiles(files);
            helper.setApplicationName("Application_from_file" + Math.random());
            helper.setApplicationVersion("1");
            helper.setRemoveAfterUpload(true);
            helper.setApplicationType(ApplicationType.valueOfString(fileSpec.getApplicationType()));
            helper.setEnabling(fileSpec.getsignAndEnableApplication());
            helper.setSigning(fileSpec.getsignApplication() || fileSpec.getsignAndEnableApplication());
            device.addAndUploadApplication(helper);
        }
        else
        {
            throw new RuntimeException("Programming error: unknown upload helper: " + activeHelper);
        }
    }
    
    private void interpretAdvancedLoop(AdvancedLoop command, Device device, ScriptReturn.ScriptReturnCode stepStatus, String stepDescription)
            throws DeviceExecutionException, InterruptedException
    {
        BranchLoop loopBranch = null;
        BranchObject[] branches = command.getElementBranches();
        if (branches.length > 0) {
        	if (branches[0] instanceof BranchLoop) {
        		loopBranch = (BranchLoop) branches[0];
        	}
        }
        
        String activeLoopHelper = command.getActiveLoopHelper(); 
        if (isActive(activeLoopHelper, HelperLoopFixed.class))
        {
            HelperLoopFixed helper = command.getAlwaysHelperLoopFixed();
            int iterationCount;
            if (helper.getIterationCount() > 0)
            {
            	iterationCount = helper.getIterationCount();
            }
            else
            {
            	try {
					iterationCount = Integer.parseInt(TextUtils.replaceVariables(helper.getIterationCountString(), context));
				} catch(Exception ee) { // could not parse to int: default to one iteration
					iterationCount = 1;
				}
            }
            for(int i = 0; i < iterationCount; i++)
            {
                if (i > 0) {
                    reportStepEnd(stepStatus, stepDescription, device);
                    reportStepStart(command, device);
                }
                if (loopBranch != null)
                {
                    interpretBranch(loopBranch);
                }
            }
        }
        else if (isActive(activeLoopHelper, HelperLoopConditional.class))
        {
            HelperLoopConditional helper = command.getAlwaysHelperLoopConditional();
			HelperExpression[] expressions = helper.getHelperExpression();
			int maxLoopCount;
			if(helper.getMaxLoopCount() > 0)
			{
				maxLoopCount = helper.getMaxLoopCount();
            }
            else
            {
            	try {
            		maxLoopCount = Integer.parseInt(TextUtils.replaceVariables(helper.getMaxLoopCountString(), context));
            	} catch (Exception ee) {
            		maxLoopCount = 5;
            	}
            }
            
			boolean maxLoopEnabled = maxLoopCount > -1;
			
			for(int i = 0; !maxLoopEnabled || i < maxLoopCount; i++)
			{
            	boolean conditionMatched = true;
            	for(HelperExpression expression : expressions)
            	{
            		String varName = expression.getVariableName();
            		if(!varName.startsWith("%"))
            		{
            			varName = "%" + varName + "%";
            		}
            		if(!replaceVariables(varName).equals(expression.getVariableValue()))
            		{
            			conditionMatched = false;
            			break;
            		}
            	}
            	
            	if (conditionMatched)
            	{
                    if (i > 0) {
                        reportStepEnd(stepStatus, stepDescription, device);
                        reportStepStart(command, device);
                    }
                    if (loopBranch != null)
                    {
                        interpretBranch(loopBranch);
                    }
            	}
            	else
            	{
            		break;
            	}
            }
        }
        else if (isActive(activeLoopHelper, HelperLoopDataset.class))
        {
        	HelperLoopDataset helper = command.getAlwaysHelperLoopDataset();
       		String dataSetVariableName = helper.getDatasetVariableName();
            String dataSetVariableValue = context.get(dataSetVariableName);
            String currContextDataSetIndex = context.get("DatasetIndex");
            DatasetVariable currContextDataSet = context.getCurrentDatasetVariable();
        	if (!StringUtil.isBlank(dataSetVariableValue))
        	{
                DatasetVariable dataSet = DatasetVariable.createDatasetVariable(dataSetVariableValue);
                int start = 0;
                int end = 0;
                if (helper.getLoopAllRecords())
                {
                    start = 0;
                    end = dataSet.getNumberOfRecords() - 1;
                }
                else
                {
                    if ("LastElement".equals(helper.getLoopStartIndex())) start = dataSet.getNumberOfRecords() - 1;
                    else if (!helper.getLoopStartIndex().equals("")) start = Integer.parseInt(helper.getLoopStartIndex());
                    String endIndex = helper.getLoopEndIndex();
                    if("LastElement".equals(endIndex)) end = dataSet.getNumberOfRecords() - 1;
                    else if(!helper.getLoopEndIndex().equals("")) end = Math.min(Integer.parseInt(endIndex), dataSet.getNumberOfRecords());
                }
                String currContextDatasetVariable = context.getCurrentDatasetVariableName();
                for (int i = start; i <= end; i++)
                {
                    if (dataSet != null)
                    {
                        context.setCurrentDatasetVariableName(dataSetVariableName);
                        context.setCurrentDatasetVariable(dataSet);
                    }
                    context.put("DatasetIndex", Integer.toString(i));
                    if (i > start) {
                        reportStepEnd(stepStatus, stepDescription, device);
                        reportStepStart(command, device);
                    }
                    if (loopBranch != null)
                    {
                        interpretBranch(loopBranch);
                    }
                }
                context.setCurrentDatasetVariableName(currContextDatasetVariable);
            }
            if (StringUtil.isBlank(currContextDataSetIndex))
            {
                context.remove("DatasetIndex");
            }
            else
            {
                context.put("DatasetIndex", currContextDataSetIndex);
            }
            context.setCurrentDatasetVariable(currContextDataSet);
        }
        else
        {
            throw new RuntimeException("Programming error: unknown active loop helper: " + activeLoopHelper);
        }
    }
    
    private int arrangeBranchesIntoWaitStates(BranchObject[] branches, Device device, ArrayList<Operation> operations,
    		Map<BranchObject, com.mc.api.state.State> branchWatches, Map<Operation, com.mc.api.state.State> operationStates, int waitWebTimeOut,
    		Map<BranchObject, ElementHelper> waitObjectHelpers)
    {
    	int numberOfWebOperations = 0;
        Arrays.sort(branches, ScriptInterpreterUtils.branchComparator);
        for (int i = 0; i < branches.length; i++)
        {
            BranchObject branch = branches[i];
            ElementHelper helper = InterpreterUtils.findHelper(branch);
            com.mc.api.state.State state = states.get(helper);
            if (state != null)
            {
            	// A saved state for this helper is generated again for the current device
               	state = generateState(helper, device, branch);
            }
            if (state != null)
            {
            	populateBranchWatches(device, branchWatches, waitObjectHelpers, branch, helper, state);
            }
            if (helper instanceof HelperWebWait)
            {
                numberOfWebOperations++;
                Operation operation = createOperation((HelperWebWait) helper, waitWebTimeOut);
                operations.add(operation);
                if (state != null)
                {
                	operationStates.put(operation, state);
                }
            }
        }
        return numberOfWebOperations;
    }
    
	private void populateBranchWatches(Device device, Map<BranchObject, com.mc.api.state.State> branchWatches,
			Map<BranchObject, ElementHelper> waitObjectHelpers, BranchObject branch, ElementHelper helper, com.mc.api.state.State state)
	{
		if (isObjectHelper(helper = getStateObjectHelper(helper, state, device)))
		{
			waitObjectHelpers.put(branch, helper);
		}
		else
		{
			branchWatches.put(branch, state);
		}
	}
	
	private ElementHelper getStateObjectHelper(ElementHelper helper, com.mc.api.state.State state, Device device)
	{
		// If this is just a state, get a wrapped
		// helper if it is an object helper
		if (helper instanceof HelperWaitState)
		{
    		state.requestPrivilegedAccess(this);
			try
			{
				ElementHelper stateHelper = state.getHelper(device, true);
				if (stateHelper != null && isObjectHelper(stateHelper))
				{
					helper = stateHelper;
				}
			}
			catch(Exception e)
			{
				// keep the given helper
			}
		}
		return helper;
	}
	
}
