package com.mc.api.script;
import com.mc.api.action.ActionInterpreter;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.testcase.MultiDeviceTestCaseInterpreter;
import com.mc.api.testcase.TestCaseInterpreter;
import com.mc.api.testcycle.TestCycleInterpreter;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.util.CommonUtils;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.StopRecording;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Interprets the script data node of an action, test case or test cycle.
 */
public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer
{
	private static final ScriptInterpreterHelper s_instance = new ScriptInterpreterHelper();
	private static final Map<Device, Device.DevicePrivilegedAccess> s_deviceAccess = new ConcurrentHashMap<Device, Device.DevicePrivilegedAccess>();

	/**
	 * Returns the next watch id, wrapping back to 1 before overflow.
	 */
	public static synchronized int generateWatchID()
	{
		int nextWatch = s_watchID++;
		if (s_watchID >= Integer.MAX_VALUE || s_watchID <= 0)
		{
			s_watchID = 1;
		}
		return nextWatch;
	}

	/**
	 * Next watch id to hand out.
	 */
	private static volatile int s_watchID = 1;

	private final ScriptContext context;
	private final ScriptBase script;
	private final DeviceControlHelper deviceControlHelper;
	private final DataNode scriptNode;

	private final Map<ElementHelper, com.mc.api.state.State> states = new HashMap<ElementHelper, com.mc.api.state.State>();
	private final Map<ElementHelper, Device> devices = new HashMap<ElementHelper, Device>();

	private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<StateInterpreter, StateInterpreterPrivilegedAccess>();
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ScriptInterpreterUtils.HelperRecording> activeCaptures = new LinkedHashMap<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ScriptInterpreterUtils.HelperRecording>();
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ArrayList<ScriptInterpreterUtils.HelperRecording>> oldCaptures = new LinkedHashMap<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ArrayList<ScriptInterpreterUtils.HelperRecording>>();
	private final Stack<ScriptCallback.InterpretedScriptStepDescriptor> currentStep = new Stack<ScriptCallback.InterpretedScriptStepDescriptor>();

	private final Object executionLock = new Object();
	public static final int CHARGER = 0;
	public static final int BATTERY = 1;
	public static final int FLIP = 2;
	public static final int DATA_CABLE = 3;
	public static final int BRIGHT_LED = 4;
	public static final int SIM_SWITCH = 5;
	public static final int RF_SWITCH = 6;
	public static final int LOW_BATTERY = 7;
	public static final int ORIENTATION = 8;

	public static final String COMMAND_NODE = "command";
	public static final String BRANCH_NODE = "branch";

	private final String EXPECTED = "EXPECTED";
	private final String ACTUAL = "ACTUAL";
	private final String EXTRACTED = "EXTRACTED";

	/**
	 * Thread Pool specifically defined for executing the web wait for events
	 */
	private ExecutorService webWaitEventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "webtest_operation_service");
		}
	});

	// this defines the max trace size allowed during a script
	private static final String KEY_MAX_PCAP_SIZE = "Trace.maxPcapSize";
	private static final String KEY_APPLICATION_TIMEOUT = "Trace.mdiAppTimeout";

	private ScriptInterpreterHelper(ScriptContext context, DataNode scriptNode)
	{
		this.context = context;
		this.scriptNode = scriptNode;
		this.deviceControlHelper = new DeviceControlHelper(context);
		if (this.context != null)
		{
			this.script = context.getScript();
			context.setInterpreter(this);
		}
		else
		{
			this.script = null;
		}
	}

	public ScriptInterpreterHelper()
	{
		this((ScriptContext)null, (DataNode)null);
	}

	public ScriptInterpreterHelper(ActionInterpreter action, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), action.getDataNode(context.getPrimaryDevice())));
	}

	public ScriptInterpreterHelper(TestCaseInterpreter testCase, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), testCase.getDataNode()));
	}

	public ScriptInterpreterHelper(Device primaryDevice, Map<String, Device> secondaryDevices, MultiDeviceTestCaseInterpreter testCase, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), testCase.getDataNode()));
		((ScriptContext)context).setSecondaryDevices(secondaryDevices);
	}

	public ScriptInterpreterHelper(TestCycleInterpreter testCycle, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), testCycle.getDataNode()));
	}

	/**
	 * Interprets the script as an action and cleans up afterwards.
	 *
	 * @return the result of the script.
	 * @throws DeviceExecutionException
	 */
	public final ScriptReturn interpretAction() throws DeviceExecutionException, InterruptedException
	{

		if (script instanceof ActionInterpreter)
		{
			ScriptReturn scriptReturn = interpretScript();
			cleanupScriptIterpreterHelper();
			return scriptReturn;
		}
		else
		{
			throw new RuntimeException(script + " cannot be interpreted as an Action");
		}
	}

	/**
	 * Interprets the script as a test case and cleans up afterwards.
	 *
	 * @return the result of the script.
	 * @throws DeviceExecutionException
	 */
	public final ScriptReturn interpretTestCase() throws DeviceExecutionException, InterruptedException
	{
		if (script instanceof TestCaseInterpreter || script instanceof MultiDeviceTestCaseInterpreter)
		{
			ScriptReturn scriptReturn = interpretScript();
			cleanupScriptIterpreterHelper();
			return scriptReturn;
		}
		else
		{
			throw new RuntimeException(script + " cannot be interpreted as a TestCase");
		}
	}

	/**
	 * Interprets the script as a test cycle and cleans up afterwards.
	 *
	 * @return the result of the script.
	 * @throws DeviceExecutionException
	 */
	public ScriptReturn interpretTestCycle() throws DeviceExecutionException, InterruptedException
	{
		if (script instanceof TestCycleInterpreter)
		{
			ScriptReturn scriptReturn = interpretScript();
			cleanupScriptIterpreterHelper();
			return scriptReturn;
		}
		else
		{
			throw new RuntimeException(script + " cannot be interpreted as a TestCycle");
		}
	}

	final synchronized ScriptCallback.InterpretedScriptStepDescriptor getCurrentStep(ScriptCallback.ScriptStepDescriptor step)
	{
		if (!currentStep.isEmpty())
		{
			return currentStep.peek();
		}
		return null;
	}

	/**
	 * This method should be used to cleanup the session / resources for this
	 * script Interpreter helper
	 */
	public void cleanupScriptIterpreterHelper()
	{
		webWaitEventExecutor.shutdown();
		s_deviceAccess.clear();
	}

	/**
	 * Runs the top level commands of the script node, then stops any remaining
	 * recordings and clears the states.
	 *
	 * @return the result of the script.
	 * @throws DeviceExecutionException
	 */
	private ScriptReturn interpretScript() throws DeviceExecutionException, InterruptedException
	{
		synchronized (executionLock)
		{
			if (scriptNode == null)
			{
				String path = script.getName();
				ScriptFailureException exception = new NoSuchScriptException(context, "Script implementation for [" + (path != null && path.length() > 0 ? NameUtils.toUserFriendlyPath(path) : path) + "] not found for device " + context.getPrimaryDevice());
				return new ScriptReturn(context, exception, MAMErrorList.SCRIPT_IMPL_NOT_FOUND);
			}
			else
			{
				int currentElement = 0;
				int maxElementStarted = 0;
				try
				{
					Point runFromHere = context.getRunFromHere();

					DataNode[] localVariables = scriptNode.findChildren("Variable");
					for (DataNode localVariable : localVariables)
					{
						if (!context.containsKey(localVariable.getName()))
						{
							String value = localVariable.get("value");
							if (value == null || value.length() == 0)
							{
								value = localVariable.get("default");
							}
							context.put(localVariable.getName(), value);
						}
					}

					//only execute the top level command nodes.
					DataNode[] topLevelCommands = scriptNode.findChildren(COMMAND_NODE);
					ElementInstance[] topLevelElements = new ElementInstance[topLevelCommands.length];
					int i = 0;
					for (DataNode topLevelCommand : topLevelCommands)
					{
						ElementInstance topLevelElement = ElementInstance.elementFactory(topLevelCommand, true);
						topLevelElements[i++] = topLevelElement;
						if (runFromHere != null && topLevelElement.getYPos() < runFromHere.getY())
						{
							continue;
						}
						uploadDataRecurse(topLevelElement);
					}
					for (ElementInstance topLevelElement : topLevelElements)
					{
						if (runFromHere != null && topLevelElement.getYPos() < runFromHere.getY())
						{
							continue;
						}					
						currentElement = topLevelElement.getXPos();
						maxElementStarted = topLevelElement.getYPos();
						interpretElementRecurse(topLevelElement);
					}
					return Script.SUCCESS();
				}
				catch (ScriptReturn stopReturn)
				{
					return new ScriptReturn(context, stopReturn);
				}
				finally
				{
					// if any captures are still running force a stop.
					for (ScriptInterpreterUtils.HelperRecording recording : activeCaptures.values())
					{
						maxElementStarted = forceStopRecording(currentElement, maxElementStarted, recording);
					}

					// next stop the older captures as well.
					for (ArrayList<ScriptInterpreterUtils.HelperRecording> recordingList : oldCaptures.values())
					{
						for (ScriptInterpreterUtils.HelperRecording recording : recordingList)
						{
							maxElementStarted = forceStopRecording(currentElement, maxElementStarted, recording);
						}
					}

					// clear the states.
					for (ElementHelper helper : states.keySet())
					{
						com.mc.api.state.State state = states.get(helper);
						Device device = devices.get(helper);
						StateInterpreterPrivilegedAccess privState = stateAccess.get(state);
						if (privState != null && device != null)
						{
							privState.clearState(device);
						}
					}
					
					if ( CommonUtils.isMAMMode())
					{
						this.cleanupScriptIterpreterHelper();
					}
				}
			}
		}
	}

	/**
	 * generates a stop command for a script helper recording if there is one.
	 *
	 * @param currentElementLeft
	 *            , the current element x position
	 * @param currentElementTop
	 *            , the current element y position
	 * @param recording
	 *            , the active recording trying to be stopped
	 * @return the y position used for the stop command
	 */
	private int forceStopRecording(
			int currentElementLeft,
			int currentElementTop,
			ScriptInterpreterUtils.HelperRecording recording)
	{
		if (recording != null)
		{
			ElementInstance start = recording.getStartCommand();
			Device device = getDevice(start.getSlotIndex());
			StopRecording stop = new StopRecording(null, false);
			stop.setDesc("Stop Recording");
			stop.setSlotIndex(start.getSlotIndex());
			stop.setXPos(currentElementLeft);
			// place the stop command one below the current y position
			currentElementTop = currentElementTop + 1;
			stop.setYPos(currentElementTop);
			try
			{
				reportStepStart(stop, device);
				stopRecording(recording, device);
				reportStepEnd(ScriptReturn.ScriptReturnCode.SUCCESS, stop.getDesc(), device);
			}
			catch (DeviceExecutionException e)
			{
				Log.error(e);
			}
		}
		return currentElementTop;
	}

	
	private static final String PROJECT_PREFIX = "Project";

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

	private static final String EXPECTED_OBJECT = "Expected Object";

	private static final String EXTRACTED_OBJECTS = "Extracted Objects";

	private static final String EXTRACTED_XML_FORMAT = "Extracted XML From Device";
}
