package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.PrivilegedAccess.PrivilegedAccessor;
import com.mc.api.device.Device;
import com.mc.api.device.Device.DevicePrivilegedAccess;
import com.mc.api.device.callback.DeviceControlCallback.StepDescriptor;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.project.ErrorCode;
import com.mc.api.project.Project;
import com.mc.api.script.ScriptInterpreterUtils.HelperWait;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.callback.ScriptCallback.InterpretedScriptStepDescriptor;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.NameUtils;
import com.mc.api.util.TextUtils;
import com.mc.common.Config;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.StringUtil;
import com.mc.common.util.line.SwipeCommandParser;
import com.mc.netobjects.TraceResponse;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.AdvancedFindAndTouch;
import com.mc.script.commands.element.AdvancedSetVariable;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.Fail;
import com.mc.script.commands.element.HelperDoNothing;
import com.mc.script.commands.element.HelperExtractText;
import com.mc.script.commands.element.HelperRegularTouch;
import com.mc.script.commands.element.HelperSwipe;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.SetVariable;
import com.mc.script.commands.element.Trace;
import com.mc.script.commands.element.WaitState;
import com.mc.test.common.DeviceInterface;
import com.mc.test.script.TestManager;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptInterpreterHelper implements PrivilegedAccessor, StopInformer
{
	private static final ScriptInterpreterHelper s_instance = new ScriptInterpreterHelper();

	private static final Map<Device, DevicePrivilegedAccess> s_deviceAccess = new ConcurrentHashMap<Device, DevicePrivilegedAccess>();

	private final ScriptContext context;
	private final ScriptBase script;
	
	private final Map<ElementHelper, com.mc.api.state.State> states = new HashMap<ElementHelper, com.mc.api.state.State>();
	private final Map<ElementHelper,Device> devices = new HashMap<ElementHelper,Device>();
	private final Map<StateInterpreter,StateInterpreterPrivilegedAccess> stateAccess = new HashMap<StateInterpreter,StateInterpreterPrivilegedAccess>();

	private final Stack<InterpretedScriptStepDescriptor> currentStep = new Stack<InterpretedScriptStepDescriptor>();

	private void uploadDataRecurse(final ElementInstance elementInstance)
	{
		if (elementInstance == null)
		{
			throw new IllegalArgumentException("elementInstance is null");
		}
		final Device device = this.getDevice(elementInstance.getSlotIndex());
		ElementHelper helper = InterpreterUtils.findHelper(elementInstance);
		if ((InterpreterUtils.preProcessUploadState(helper)))
		{
			this.generateState(device, elementInstance);
		}

		if(elementInstance.supportsChildren())
		{
			BranchObject[] branches = elementInstance.getElementBranches();
			Arrays.sort(branches, ScriptInterpreterUtils.branchComparator);
			for (BranchObject branch :  branches)
			{
				helper = InterpreterUtils.findHelper(branch);
				if ((InterpreterUtils.preProcessUploadState(helper)))
				{
					this.generateState(device, branch);
				}
				if (branch != null)
				{
					for (ElementInstance childElement : branch.getChildElements()) 
					{
						uploadDataRecurse(childElement);
					}
				}
			}
		}
	}
	
	private com.mc.api.state.State generateState(final Device device, final ElementInstance element)
	{
		ElementHelper helper = InterpreterUtils.findHelper(element);
		if (helper != null)
		{
			final String name = "Generated state for " + element.getClass().getSimpleName() + ' ' + element.getDesc() + " (" + element.getID() + ") on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, element.toDataNode(), name);
		}
		return null;
	}
	
	private com.mc.api.state.State generateState(final Device device, final BranchObject branch)
	{
		ElementHelper helper = InterpreterUtils.findHelper(branch);
		if (helper != null)
		{
			final String name = "Generated state for " + helper.getClass().getSimpleName() + ' ' + branch.getName() + ' ' + branch.getElementInstance().getID() + " on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, branch.toDataNode(), name);
		}
		return null;
	}
	
	private com.mc.api.state.State generateState(final ElementHelper helper, final Device device, final BranchObject branch)
	{
		if (helper != null)
		{
			final String name = "Generated state for " + helper.getClass().getSimpleName() + ' ' + branch.getName() + ' ' + branch.getElementInstance().getID() + " on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, branch.toDataNode(), name);
		}
		return null;
	}
	
	private com.mc.api.state.State generateState(final Device device, final ElementHelper helper, final DataNode commandNode, final String name)
	{
		// Reuse a state already generated for this helper; wait-state helpers refer to an existing state by path,
		// anything else gets a new state built from the command node.
		com.mc.api.state.State state = this.states.get(helper);
		if (null == state)
		{
			if (helper instanceof HelperWaitState)
			{
				state = com.mc.api.state.State.get(((HelperWaitState)helper).getPath());
			}
			else
			{
				state = new StateInterpreter(name)
				{
					@Override
					public String getDeviceAttribute()
					{
						return null;
					}
		
					@Override
					public String getStateDetectorFilename(final String deviceAttributeValue)
					{
						return null;
					}
		
					@Override
					public DataNode getDataNode(final Device device)
					{
						final DataNode rootNode = new DataNode("root");
						rootNode.addChild(commandNode);
						return rootNode;
					}
		
					@Override
					public ElementHelper getHelper(final Device thisDevice, boolean suppressErrors)
					{
						if (thisDevice == device)
						{
							return helper;
						}
						return super.getHelper(device, suppressErrors);
					}

					@Override
					protected Project findProject()
					{
						return ScriptInterpreterHelper.this.script.getProject();
					}
				};
			}
		}
		if(null != state)
		{
			state.requestPrivilegedAccess(this);
			
			if(this.stateAccess.containsKey(state))
			{
				this.stateAccess.get(state).uploadState(device, helper, false);
			}
			this.states.put(helper, state);
			this.devices.put(helper, device);
		}
		return state;
	}

	private String findElementInstructions(ElementInstance elementInstance, Device device)
	{
		String instructions = "";
		if (elementInstance instanceof SendKeys)
		{
			instructions = replaceVariables(((SendKeys)elementInstance).getVkeyString());
		}
		else if (elementInstance instanceof NavTo)
		{
			instructions = replaceVariables(((NavTo)elementInstance).getVkeyString());
		}
		else if (elementInstance instanceof ExecuteAction)
		{
			instructions = ((ExecuteAction)elementInstance).getPath();
			instructions = (instructions == null || instructions.length() <= 0 ? "" : NameUtils.toUserFriendlyPath(instructions));
		}
		else if (elementInstance instanceof WaitState)
		{
			instructions = ((WaitState)elementInstance).getAlwaysHelperWaitState().getPath(); 
			instructions = (instructions == null || instructions.length() <= 0 ? "" : NameUtils.toUserFriendlyPath(instructions));
		}
		else if (elementInstance instanceof SetVariable)
		{
			final SetVariable command = (SetVariable)elementInstance;
			instructions = command.getVariableName() + " = " + replaceVariables(command.getVariableValue());
		} 
		else if(elementInstance instanceof AdvancedSetVariable)
		{
			final AdvancedSetVariable command = (AdvancedSetVariable)elementInstance;
			instructions = command.getVariableName() + " = " + getAdvancedSetVariableValue(command, device);
		}
		else if (elementInstance instanceof Fail)
		{
			final Fail command = (Fail)elementInstance;
			if(command.getErrorType() == null || "".equals(command.getErrorType()))
			{
				instructions = "";
			}else{
				instructions = command.getMainCategory() + " > " + command.getErrorType();
			}
		}
		return instructions;
	}

	private void reportStepStart(ElementInstance element, Device device) throws DeviceExecutionException
	{
		final DevicePrivilegedAccess access = getDeviceAccess(device);
		final String instructions = this.findElementInstructions(element, device);
		final StepDescriptor step = access.reportStepStart(this.context);
		synchronized (this)
		{
			final InterpretedScriptStepDescriptor interpretedStep = new InterpretedScriptStepDescriptor(step, element, instructions);
			this.currentStep.push(interpretedStep);
			this.context.stepStarted(this.context, interpretedStep);
		}
	}

	private void reportStepEnd(ScriptReturnCode status, String description, Device device) throws DeviceExecutionException
	{
		InterpretedScriptStepDescriptor scriptStepDescriptor = null;
		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				scriptStepDescriptor = this.currentStep.peek();
				scriptStepDescriptor.setDescription(description);
			}
		}
		DevicePrivilegedAccess access = getDeviceAccess(device);
		access.reportStepEnd(scriptStepDescriptor, status.value(), this.context);
		this.context.stepFinished(this.context, scriptStepDescriptor, status);

		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				this.currentStep.pop();
			}
		}
	}
	
	private void reportStepEnd(ScriptReturnCode status, String description, String stepOutput, Device device) throws DeviceExecutionException
	{
		InterpretedScriptStepDescriptor scriptStepDescriptor = null;
		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				scriptStepDescriptor = this.currentStep.peek();
				scriptStepDescriptor.setDescription(description);
				scriptStepDescriptor.setStepOutput(stepOutput);
			}
		}
		DevicePrivilegedAccess access = getDeviceAccess(device);
		access.reportStepEnd(scriptStepDescriptor, status.value(), this.context);
		this.context.stepFinished(this.context, scriptStepDescriptor, status);

		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				this.currentStep.pop();
			}
		}
	}

	private String replaceVariables(final String string)
	{
		return replaceVariables(string, this.context);
	}
	
	public static String replaceVariables(final String string, IScriptContext scriptContext)
	{
		return TextUtils.replaceVariables(string, scriptContext);
	}

	private ScriptReturnCode handleFailure(String mainErrorCategory, String errorType, String message, boolean doFail, int
	  errorCodeValue)
	{
		if (doFail)
		{
			throwResult(mainErrorCategory, errorType, message, errorCodeValue);
		}
		return ScriptReturnCode.FAIL;
	}

	private void throwResult(String mainErrorCategory, String errorType, String message)
	{
		throw new ScriptReturn(this.context, ScriptReturnCode.FAIL, mainErrorCategory, errorType, message);
	}

	private void throwResult(String mainErrorCategory, String errorType, String message, int errorCodeValue)
	{
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(this.context, ScriptReturnCode.FAIL, mainErrorCategory, errorType, message,
			  errorCodeValue);
		}
		throwResult(mainErrorCategory, errorType, message);
	}

	private void throwResult(ScriptReturnCode returnCode, String message, int errorCodeValue)
	{
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(this.context, returnCode, message, errorCodeValue);
		}
		throwResult(returnCode, message);
	}

	private void throwResult(ScriptReturnCode returnCode, String message)
	{
		throwResult(returnCode, message, this.context);
	}

	public static void throwResult(ScriptReturnCode returnCode, String message, IScriptContext scriptContext)
	{
		if (returnCode == ScriptReturnCode.FAIL)
		{
			if (message != null && message.length() > 0)
			{
				throw new ScriptReturn(scriptContext, returnCode, "Fail: " + message);
			}
			throw new ScriptReturn(scriptContext, ScriptReturn.FAIL);
		}
		throw new ScriptReturn(scriptContext, returnCode, message);
	}

	public static void throwResult(ScriptReturnCode returnCode, String message, IScriptContext scriptContext, int
	  errorCodeValue)
	{
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(scriptContext, returnCode, message, errorCodeValue);
		}
		throwResult(returnCode, message, scriptContext);
	}
	
	private static int indexOf(int[] array, int value)
	{
	    for(int i = 0; i < array.length; i++)
	    {
	        if(array[i] == value)
	        {
	            return i;
	        }
	    }
	    return -1;
	}

	public static DataNode findScriptNode(Point runFromHere, DataNode scriptNode)
	{
		DataNode theMainBranchNode = findBranch(runFromHere, scriptNode);
		if (theMainBranchNode != null)
		{
			if (theMainBranchNode != scriptNode) 
			{
				DataNode[] nodes = scriptNode.findChildren("Variable");
				for (DataNode dataNode : nodes) 
				{
					theMainBranchNode.addChild(dataNode);				
				}
			}
			
			return theMainBranchNode;			
		}
		return scriptNode;
	}
	
	private static DataNode findBranch(Point runFromHere, DataNode branchNode)
	{
		if (runFromHere == null) 
		{
			return branchNode;	
		}
		
		if (branchNode == null) 
		{
			return null;
		}
		
		DataNode[] nodes = branchNode.findChildren("command");
	
		for (DataNode dataNode : nodes) 
		{
			ElementInstance elmInstance = ElementInstance.elementFactory(dataNode, false);
			if (elmInstance.getXPos() == runFromHere.getX() && elmInstance.getYPos() == runFromHere.getY()) 
			{
				return branchNode;	
			}
			
			DataNode[] childBranchNodes = dataNode.findChildren("branch");
			for (DataNode childBranch : childBranchNodes) 
			{
				DataNode childBranchNode = findBranch(runFromHere, childBranch);
				if (childBranchNode != null) 
				{
					return childBranchNode;					
				}
			}	
		}
		
		return null;
	}

	/**
	 * @see com.mc.api.common.PrivilegedAccess.PrivilegedAccessor#grantPrivilegedAccess(com.mc.api.common.PrivilegedAccess)
	 */
	@Override
	public final void grantPrivilegedAccess(PrivilegedAccess access)
	{
		synchronized (this.getClass())
		{
			if (access instanceof DevicePrivilegedAccess)
			{
				s_deviceAccess.put((Device)access.getWrappedObject(), (DevicePrivilegedAccess)access);
			}
			else if(access instanceof StateInterpreterPrivilegedAccess)
			{
				this.stateAccess.put((StateInterpreter)access.getWrappedObject(), (StateInterpreterPrivilegedAccess)access);
			}
		}
	}
	
	private void interpretNewStartTrace(ElementInstance element, Device device) 
	{
		Trace cmd = (Trace)element;
		final String processName = context.get(cmd.getVariableName());
		String maxPcapSize = Config.get("Trace.maxPcapSize", "0");
		String applicationTimeout = Config.get("Trace.mdiAppTimeout", "0");
		Log.info("Start pCap Trace of app: " + processName + " variable name :" + cmd.getDesc());
		Calendar kEpoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int startTraceRetVal = device.sendStartTrace(cmd.getDesc() + kEpoch.getTimeInMillis(), processName, maxPcapSize, applicationTimeout);
		Log.info("start trace return value" + startTraceRetVal);
		if(startTraceRetVal == 0)
			isTraceStarted = true;
	}
	
	private String interpretNewStopTrace(ElementInstance element, Device device) 
	{
		isTraceStarted = false;
		Trace cmd = (Trace)element;
		final String processName = context.get(cmd.getVariableName());
		Log.info("Stop pCap Trace of app: " + processName + " variable name :" + cmd.getVariableName());
		TraceResponse tResponse = device.sendStopTrace(processName);
		
		if(tResponse != null)
		{
			Log.info("stop trace return value " + tResponse.getResponse());
			final String result = tResponse.getOutPutFileName() + ":" + tResponse.getTimeDiff();
			return result;
		}
		return null;
	}
	
	private static boolean isTraceStarted = false;
	private boolean isTraceStarted()
	{
		return isTraceStarted;
	}
	
	private void stopTrace(Device device) 
	{
		isTraceStarted = false;
		Log.info("Stop pCap Trace called bcoz of script failure inbetween ");
		TraceResponse tResponse = device.sendStopTrace("");
		
		if(tResponse != null)
		{
			Log.info("stop trace return value" + tResponse.getResponse());
			tResponse.getOutPutFileName();
		}
	}	

	private ScriptReturnCode interpretAdvancedFindAndTouch(AdvancedFindAndTouch command, Device device) throws
	  DeviceExecutionException, AsynchronousUserException, InterruptedException
	{
		final HelperWait helperWait = new HelperWait(command);
		try
		{
			String activeHelperName = command.getActiveFindHelper();
			final Point matchPnt;
			if (isActive(activeHelperName, HelperDoNothing.class))
			{
				final Dimension screenSize = device.getScreenSize();
				// pretend we matched and found the center of the screen as the match location
				matchPnt = new Point(screenSize.width / 2, screenSize.height / 2);
			}
			else
			{
				// the normal find screen match process
				final WatchWrapper match = waitForGeneratedState(device, command, helperWait);
				if (match != null && match.isMatched())
				{
					matchPnt = match.getMatchLocation();
				}
				else
				{
					matchPnt = null;
				}
			}

			if (matchPnt != null)
			{
				// this is a success, so now do the touch portion of advanced find and touch

				activeHelperName = command.getActiveTouchHelper();
				// process the regular touch command
				if (isActive(activeHelperName, HelperRegularTouch.class))
				{
					final HelperRegularTouch regTouch = command.getAlwaysHelperRegularTouch();
					Point loc = new Point(matchPnt);
					loc.x += regTouch.getLocationX();
					loc.y += regTouch.getLocationY();
					final KeysHelper keysHelper = new KeysHelper();
					keysHelper.setHoldTime(regTouch.getHoldTime());
					keysHelper.setDelayTime(100);
					device.sendTouchClick(loc, keysHelper);
				}
				else if (isActive(activeHelperName, HelperSwipe.class))
				{
					final HelperSwipe swipe = command.getHelperSwipe();
					final Point st = new Point(matchPnt);
					st.x += swipe.getStartX();
					st.y += swipe.getStartY();
					final Point en = new Point(matchPnt);
					en.x += swipe.getEndX();
					en.y += swipe.getEndY();

					final String keys = SwipeCommandParser.createFullSwipeString(st, en, 10, swipe.getDuration());
					device.sendKeys(keys, KeyMode.ALPHA);
				}
				else 
				{
					throw new RuntimeException("Programming error: unknown touch type: " + activeHelperName);
				}
				return ScriptReturnCode.SUCCESS;
			}
			else {
				return ScriptReturnCode.NOT_COMPLETED;
			}
		}
		catch (ScriptReturn result)
		{
			if(!helperWait.isFailOnTimeout()) 
			{
				return result.getReturnCode();
			}
			
			String message = command.getFailMessage();
			if (command.getErrorType() != null && !"".equals(command.getErrorType()))
			{
				final String mainErrorCategory = command.getMainCategory();
				final String errorType = command.getErrorType();
				ErrorCode errorCode = ErrorCode.get(this.script.getProject(), command.getMainCategory(), command.getErrorType());
				if (errorCode != null)
				{
					message = errorCode.getCategory().getName() + " > " + errorCode.getName() + '(' + errorCode.getCode() + "): " +" \n\n"+
					  errorCode.getDescription()+ (StringUtil.isBlank(message) ? "" : " \n\n"+"[Notes: " + message + ']');
				}
				this.throwResult(mainErrorCategory, errorType, this.replaceVariables(message), command.getErrorCodeValue());
			}
			else
			{
				this.throwResult(ScriptReturnCode.FAIL, this.replaceVariables(message), 69900);
			}
			throw result;
		}
	}

	private String extractText(HelperExtractText extractText, Device device) 
	{
		final HelperWaitText helperWaitText = extractText.getAlwaysHelperWaitText();
		final TextHelper textHelper = TextUtils.createTextHelper(helperWaitText);
		final DeviceInterface deviceInterface = getDeviceAccess(device).getDeviceInterface();
		final String text = deviceInterface.extractText(textHelper);
		final String processedText = TextUtils.processExtractedText(text, extractText, this.context);
		return processedText;
	}
	
	private synchronized static DevicePrivilegedAccess getDeviceAccess(Device device)
	{
		if (device != null && !s_deviceAccess.containsKey(device))
		{
			device.requestPrivilegedAccess(s_instance);
		}
		if (s_deviceAccess.containsKey(device))
		{
			return s_deviceAccess.get(device);
		}
		return null;
	}
	
	@Deprecated
	public static DeviceInterface getDeviceInterface(Device device)
	{
		final DevicePrivilegedAccess access = getDeviceAccess(device);
		return access != null ? access.getDeviceInterface() : null;
	}

	@Deprecated
	public static TestManager getTestManager()
	{
		return new TestManager(0) {

			@Override
			public void exitScript(boolean pass, String passMessage, String failMessage)
			{
				ScriptReturnCode code;
				String message;
				if(pass)
				{
					code = ScriptReturnCode.SUCCESS;
					message = passMessage;
				}
				else 
				{
					code = ScriptReturnCode.FAIL;
					message = failMessage;
				}
				
				throw new ScriptReturn(Script.getCurrentContext(), code, message);
			}

			@Override
			public void exitScript(String title, boolean pass, String passMessage, String failMessage)
			{
				exitScript(pass, passMessage, failMessage);
			}

		};
	}

	private static boolean isActive(String className, Class<?> clazz)
	{
		return clazz.getSimpleName().equals(className);
	}

	/**
	 * @see com.mc.api.script.StopInformer#isStopping()
	 */
	@Override
	public boolean isStopping()
	{
		if (this.context == null)
		{
			return false;
		}
		return this.context.isStopping();
	}
}
