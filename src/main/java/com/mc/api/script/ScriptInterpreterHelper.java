/*
 * Runs a script's tree of command data nodes against one or more devices and turns the outcome
 * into a ScriptReturn. A constructor picks the script node: the whole script, or the branch that
 * holds the run-from-here command. interpretAction, interpretTestCase or interpretTestCycle checks
 * the script type and calls interpretScript, which seeds variables, pre-generates and uploads wait
 * states for the tree through uploadDataRecurse, and walks the top-level commands with
 * interpretElementRecurse. That method reports a step start, dispatches on the command class to an
 * interpretX handler and reports the step end; branch bodies recurse back into it, so nested steps
 * stack up in currentStep. Results travel as thrown ScriptReturn objects until interpretScript
 * catches them, and its finally block stops open recordings and clears generated states.
 */
package com.mc.api.script;
import com.mc.api.action.Action;
import com.mc.api.action.ActionInterpreter;
import com.mc.api.action.helper.ActionHelper;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.PrivilegedAccess.PrivilegedAccessor;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.device.Device;
import com.mc.api.device.Device.DevicePrivilegedAccess;
import com.mc.api.device.ObjectException;
import com.mc.api.device.callback.DeviceControlCallback.StepDescriptor;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.AddAndUploadApplicationHelper;
import com.mc.api.device.helper.AudioDTMFHelper;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.AudioReferenceHelper;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.device.helper.HardwareHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.SMSHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.device.helper.VideoHelper.VideoType;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.project.ErrorCode;
import com.mc.api.project.Project;
import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.scheduler.ScheduleRunStatus;
import com.mc.api.scheduler.Transaction;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.ScriptInterpreterUtils.HelperRecording;
import com.mc.api.script.ScriptInterpreterUtils.HelperWait;
import com.mc.api.script.ScriptInterpreterUtils.ImageIntervalRecording;
import com.mc.api.script.ScriptInterpreterUtils.LogRecording;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.callback.ScriptCallback.InterpretedScriptStepDescriptor;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.Condition;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.script.result.ScriptResultCaptureDescriptor.ScriptResultCaptureType;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.api.testcase.ITestCase;
import com.mc.api.testcase.MultiDeviceTestCase;
import com.mc.api.testcase.MultiDeviceTestCaseInterpreter;
import com.mc.api.testcase.TestCase;
import com.mc.api.testcase.TestCaseInterpreter;
import com.mc.api.testcase.helper.MultiDeviceTestCaseHelper;
import com.mc.api.testcase.helper.TestCaseHelper;
import com.mc.api.testcycle.TestCycleInterpreter;
import com.mc.api.testcycle.TestCycleResultManager;
import com.mc.api.testcycle.codegen.InterpretedTestCycleXMLParser;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.NameUtils;
import com.mc.api.util.TextUtils;
import com.mc.api.util.ThreadUtils;
import com.mc.api.webtest.ClientConfigFactory;
import com.mc.api.webtest.WebTestNotSupportedException;
import com.mc.api.webtest.enums.ActionSelectors;
import com.mc.api.webtest.enums.ElementSelectors;
import com.mc.common.ApplicationType;
import com.mc.common.Config;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.Stringtable;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.common.resource.Messages;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.StringUtil;
import com.mc.common.util.line.SwipeCommandParser;
import com.mc.common.util.xml.DataNodeUtils;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.service.LFrame;
import com.mc.device.commands.service.OnDeviceAsyncWait;
import com.mc.device.commands.service.OnDeviceClickObject;
import com.mc.device.commands.service.OnDeviceEnterText;
import com.mc.device.commands.service.OnDeviceExtractText;
import com.mc.device.commands.service.OnDeviceLFrameStringConverter;
import com.mc.device.commands.service.OnDeviceLayoutService;
import com.mc.device.commands.service.OnDevicePickValues;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.netobjects.GetQidRequest;
import com.mc.netobjects.GetQidResponse;
import com.mc.netobjects.ScheduleExecutionStatus;
import com.mc.netobjects.TraceResponse;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ImageData;
import com.mc.obmodel.ImageHeader;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestSchedule;
import com.mc.obmodel.Testcycle;
import com.mc.script.commands.branch.BranchCondition;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchFailure;
import com.mc.script.commands.branch.BranchLoop;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchTimeout;
import com.mc.script.commands.branch.BranchWaitEvent;
import com.mc.script.commands.element.AdbCommand;
import com.mc.script.commands.element.AdvancedFindAndTouch;
import com.mc.script.commands.element.AdvancedLoop;
import com.mc.script.commands.element.AdvancedSetVariable;
import com.mc.script.commands.element.AdvancedUploadApp;
import com.mc.script.commands.element.AdvancedWaitEvent;
import com.mc.script.commands.element.Branch;
import com.mc.script.commands.element.BrowserClose;
import com.mc.script.commands.element.BrowserOpen;
import com.mc.script.commands.element.CaptureFromDevice;
import com.mc.script.commands.element.ClickText;
import com.mc.script.commands.element.CloseApp;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.EnterText;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.ExecuteCleanupAction;
import com.mc.script.commands.element.ExecuteTestcase;
import com.mc.script.commands.element.ExtCommand;
import com.mc.script.commands.element.ExtractText;
import com.mc.script.commands.element.ExtractTextObject;
import com.mc.script.commands.element.Fail;
import com.mc.script.commands.element.FailTransaction;
import com.mc.script.commands.element.FindAndTouch;
import com.mc.script.commands.element.FindStateAndTouch;
import com.mc.script.commands.element.FindTextAndTouch;
import com.mc.script.commands.element.GetQID;
import com.mc.script.commands.element.Hardware;
import com.mc.script.commands.element.HelperDoNothing;
import com.mc.script.commands.element.HelperExpression;
import com.mc.script.commands.element.HelperExtractImage;
import com.mc.script.commands.element.HelperExtractText;
import com.mc.script.commands.element.HelperExtractVideo;
import com.mc.script.commands.element.HelperFormElement;
import com.mc.script.commands.element.HelperHardcodedValue;
import com.mc.script.commands.element.HelperKeyRecordTime;
import com.mc.script.commands.element.HelperLoopConditional;
import com.mc.script.commands.element.HelperLoopDataset;
import com.mc.script.commands.element.HelperLoopFixed;
import com.mc.script.commands.element.HelperRegularTouch;
import com.mc.script.commands.element.HelperScriptParam;
import com.mc.script.commands.element.HelperSwipe;
import com.mc.script.commands.element.HelperUploadFile;
import com.mc.script.commands.element.HelperUploadMyApp;
import com.mc.script.commands.element.HelperUploadUrl;
import com.mc.script.commands.element.HelperWaitAudio;
import com.mc.script.commands.element.HelperWaitImage;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWaitTextObject;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.script.commands.element.JavaCommand;
import com.mc.script.commands.element.JumpTerminal;
import com.mc.script.commands.element.LaunchApp;
import com.mc.script.commands.element.Loop;
import com.mc.script.commands.element.LoopDataset;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.PickData;
import com.mc.script.commands.element.PlayAudio;
import com.mc.script.commands.element.Reset;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.SendSMS;
import com.mc.script.commands.element.SetQID;
import com.mc.script.commands.element.SetVariable;
import com.mc.script.commands.element.SimpleWaitEvent;
import com.mc.script.commands.element.StartRecording;
import com.mc.script.commands.element.StopRecording;
import com.mc.script.commands.element.Success;
import com.mc.script.commands.element.TakeSnapshot;
import com.mc.script.commands.element.TieTogether;
import com.mc.script.commands.element.ToggleExtractLog;
import com.mc.script.commands.element.ToggleRecording;
import com.mc.script.commands.element.ToggleTimer;
import com.mc.script.commands.element.ToggleTransaction;
import com.mc.script.commands.element.Trace;
import com.mc.script.commands.element.UploadApplication;
import com.mc.script.commands.element.VQMCommand;
import com.mc.script.commands.element.Wait;
import com.mc.script.commands.element.WaitAudio;
import com.mc.script.commands.element.WaitEvent;
import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitState;
import com.mc.script.commands.element.WaitText;
import com.mc.script.commands.element.WebClick;
import com.mc.script.commands.element.WebElement;
import com.mc.script.commands.element.WebForm;
import com.mc.script.commands.element.WebWait;
import com.mc.test.common.CaptureTarget;
import com.mc.test.common.DeviceInterface;
import com.mc.test.common.WatchResult;
import com.mc.test.script.TestManager;
import com.mc.util.html.HtmlUtil;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.action.form.FormSubmitAction;
import com.mc.webtest.action.form.FormValuesAction;
import com.mc.webtest.action.wait.WaitAction;
import com.mc.webtest.client.ClientException;
import com.mc.webtest.client.page.PageAPIClient;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationResults;
import com.mc.webtest.operation.OperationStatusEnum;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.attr.AttributeFilter;
import com.mc.webtest.query.filter.index.IndexFilter;
import com.mc.webtest.query.filter.text.TextFilter;
import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorFactory;
import com.mc.webtest.query.selector.form.FormSelector;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Interprets the script data node of an action, test case or test cycle.
 * Provides helper methods for script interpreter for single command executions.
 * Depending on the type of element it interprets the element and return the return code and message.
 */
public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer
{
	/**
	 * Shared instance with a null context; getDeviceAccess hands it to
	 * device.requestPrivilegedAccess, and the device calls back into grantPrivilegedAccess, which
	 * stores the granted access in s_deviceAccess.
	 */
	private static final ScriptInterpreterHelper s_instance = new ScriptInterpreterHelper();
	/**
	 * Static cache of device privileged access, shared by every helper instance in the JVM.
	 * grantPrivilegedAccess fills it, getDeviceAccess reads it, and cleanupScriptIterpreterHelper
	 * empties it for all instances at once, so the next lookup has to request access again.
	 */
	private static final Map<Device, Device.DevicePrivilegedAccess> s_deviceAccess = new ConcurrentHashMap<Device, Device.DevicePrivilegedAccess>();

	/**
	 * Returns the next watch id, wrapping back to 1 before overflow.
	 */
	public static synchronized int generateWatchID()
	{
		// Hands out the current value and then advances the counter; the check below looks at the
		// advanced value, so the first id is 1, then 2, and so on.
		int nextWatch = s_watchID++;
		// Example: with s_watchID at Integer.MAX_VALUE - 1, that value is returned, the counter
		// becomes MAX_VALUE and is reset to 1, so MAX_VALUE itself is not handed out; the <= 0
		// test also catches a counter that has wrapped negative.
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

	/**
	 * Null only for the no-argument instance such as s_instance; script, step reporting and
	 * variable replacement all go through it.
	 */
	private final ScriptContext context;
	private final ScriptBase script;
	private final DeviceControlHelper deviceControlHelper;
	/**
	 * Root of the commands to run: the whole script node, or the branch returned by findScriptNode
	 * when a run-from-here point is set. interpretScript reports a missing implementation when it
	 * is null.
	 */
	private final DataNode scriptNode;

	/**
	 * Maps each wait helper to the state generated or looked up for it by generateState;
	 * waitForGeneratedState and arrangeBranchesIntoWaitStates read it, and interpretScript clears
	 * each entry's state at the end of the run.
	 */
	private final Map<ElementHelper, com.mc.api.state.State> states = new HashMap<ElementHelper, com.mc.api.state.State>();
	/**
	 * Device each helper's state was uploaded to, kept beside states so interpretScript clears a
	 * state on the same device it was set up for.
	 */
	private final Map<ElementHelper, Device> devices = new HashMap<ElementHelper, Device>();

	/**
	 * Filled by grantPrivilegedAccess when a state answers requestPrivilegedAccess(this); a state
	 * without an entry here cannot be uploaded or queried for its upload id, helper or last match.
	 */
	private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<StateInterpreter, StateInterpreterPrivilegedAccess>();
	/* Recording variables */
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ScriptInterpreterUtils.HelperRecording> activeCaptures = new LinkedHashMap<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ScriptInterpreterUtils.HelperRecording>();
	/**
	 * Recordings displaced from activeCaptures when a newer recording of the same capture type
	 * starts; addActiveRecording appends them, removeActiveCature promotes the first one back to
	 * active, and interpretScript force-stops whatever is left here and in activeCaptures.
	 */
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ArrayList<ScriptInterpreterUtils.HelperRecording>> oldCaptures = new LinkedHashMap<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ArrayList<ScriptInterpreterUtils.HelperRecording>>();
	/**
	 * One entry per step currently running; reportStepStart pushes and reportStepEnd pops, so a
	 * command inside a branch sits above its parent. Access is synchronized on this, because
	 * getScriptResultStep and getCurrentStep read the top from other callers.
	 */
	private final Stack<ScriptCallback.InterpretedScriptStepDescriptor> currentStep = new Stack<ScriptCallback.InterpretedScriptStepDescriptor>();

	/**
	 * interpretScript holds this for a whole run, so one helper instance runs one script at a
	 * time.
	 */
	private final Object executionLock = new Object();
	/**
	 * Same numbers interpretHardware switches on: 0 charger through 8 orientation, matching the
	 * helper class built in each case.
	 */
	public static final int CHARGER = 0;
	public static final int BATTERY = 1;
	public static final int FLIP = 2;
	public static final int DATA_CABLE = 3;
	public static final int BRIGHT_LED = 4;
	public static final int SIM_SWITCH = 5;
	public static final int RF_SWITCH = 6;
	public static final int LOW_BATTERY = 7;
	public static final int ORIENTATION = 8;

	/**
	 * Child node names: interpretScript asks for COMMAND_NODE children, while findBranch uses the
	 * same "command" and "branch" literals directly.
	 */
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
		// Names the single worker thread that runs the background web waits started by
		// startWebOperations. The executor is shut down by cleanupScriptIterpreterHelper, so web
		// waits belong before that call.
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "webtest_operation_service");
		}
	});

	// this defines the max trace size allowed during a script
	private static final String KEY_MAX_PCAP_SIZE = "Trace.maxPcapSize";
	/**
	 * Config key for the application timeout that interpretNewStartTrace passes to the device;
	 * that method reads the same key literally, defaulting to "0".
	 */
	private static final String KEY_APPLICATION_TIMEOUT = "Trace.mdiAppTimeout";

	/**
	 * Every public constructor ends here. It registers this helper on the context so the context
	 * can reach its interpreter; with a null context the script stays null and nothing is
	 * registered.
	 */
	private ScriptInterpreterHelper(ScriptContext context, DataNode scriptNode)
	{
		this.context = context;
		this.scriptNode = scriptNode;
		// Built even without a context; waitForState and interpretNavTo hand it to every
		// StateHelper they create.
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

	/**
	 * Produces an instance with no context, script or node; this is how s_instance is built for
	 * privileged-access requests.
	 */
	public ScriptInterpreterHelper()
	{
		this((ScriptContext)null, (DataNode)null);
	}

	/**
	 * Uses the action's data node for the context's primary device and narrows it to the
	 * run-from-here branch. The IScriptContext is cast to ScriptContext, so another implementation
	 * fails with a ClassCastException.
	 */
	public ScriptInterpreterHelper(ActionInterpreter action, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), action.getDataNode(context.getPrimaryDevice())));
	}

	/**
	 * Test case variant: the data node does not depend on the device, and findScriptNode narrows
	 * it the same way.
	 */
	public ScriptInterpreterHelper(TestCaseInterpreter testCase, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), testCase.getDataNode()));
	}

	/**
	 * Multi-device test case variant; after construction it stores the secondary devices on the
	 * context, where getDevice later resolves slot names through getSecondaryDevice.
	 */
	public ScriptInterpreterHelper(Device primaryDevice, Map<String, Device> secondaryDevices, MultiDeviceTestCaseInterpreter testCase, IScriptContext context)
	{
		this((ScriptContext)context, findScriptNode(context.getRunFromHere(), testCase.getDataNode()));
		((ScriptContext)context).setSecondaryDevices(secondaryDevices);
	}

	/**
	 * Test cycle variant; interpretExecuteTestcase reads the cycle's XML through this script when
	 * a multi-device test case needs its secondary devices.
	 */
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

		// Only an ActionInterpreter script passes; a null script also fails the instanceof test
		// and reaches the exception with "null" in the message.
		if (script instanceof ActionInterpreter)
		{
			// Runs the script, then shuts the web-wait executor down and empties the shared
			// device-access cache; an exception thrown out of interpretScript skips that cleanup
			// call.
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
		// Accepts both single-device and multi-device test case scripts; everything else is
		// rejected the same way as in interpretAction.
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
		// Same pattern as interpretAction for a TestCycleInterpreter script.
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

	/**
	 * Returns the innermost running step under the same lock that guards push and pop, or null
	 * when no step is open.
	 */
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
		// Shuts down the single web-wait thread and drops every cached device access, including
		// entries cached for other helper instances, since the map is static.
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
		// Serializes runs on this instance; a second caller waits here until the first run,
		// including its finally block, has finished.
		synchronized (executionLock)
		{
			// A missing node produces a failure result instead of an exception, so the caller
			// still gets a ScriptReturn.
			if (scriptNode == null)
			{
				String path = script.getName();
				// The path is turned into its user-friendly form only when it is non-empty; a null
				// or empty name is printed as it is.
				ScriptFailureException exception = new NoSuchScriptException(context, "Script implementation for [" + (path != null && path.length() > 0 ? NameUtils.toUserFriendlyPath(path) : path) + "] not found for device " + context.getPrimaryDevice());
				return new ScriptReturn(context, exception, MAMErrorList.SCRIPT_IMPL_NOT_FOUND);
			}
			else
			{
				// Position of the last top-level element started; the finally block uses x and y
				// to place synthetic stop-recording steps just below it.
				int currentElement = 0;
				int maxElementStarted = 0;
				try
				{
					Point runFromHere = context.getRunFromHere();

					// Seeds script variables that the caller has not already put in the context,
					// so values passed in from an outer script take precedence over the script's
					// own.
					DataNode[] localVariables = scriptNode.findChildren("Variable");
					for (DataNode localVariable : localVariables)
					{
						if (!context.containsKey(localVariable.getName()))
						{
							String value = localVariable.get("value");
							// Example: a Variable "count" with value "" and default "3" and no
							// "count" key in the context ends up as count = "3"; if the context
							// already holds count, it is left alone.
							if (value == null || value.length() == 0)
							{
								value = localVariable.get("default");
							}
							context.put(localVariable.getName(), value);
						}
					}

					//only execute the top level command nodes.
					DataNode[] topLevelCommands = scriptNode.findChildren(COMMAND_NODE);
					// First pass: builds every element and uploads the states the tree needs
					// before anything runs, so waits deep inside branches find their generated
					// state ready.
					ElementInstance[] topLevelElements = new ElementInstance[topLevelCommands.length];
					int i = 0;
					for (DataNode topLevelCommand : topLevelCommands)
					{
						ElementInstance topLevelElement = ElementInstance.elementFactory(topLevelCommand, true);
						topLevelElements[i++] = topLevelElement;
						// Elements above the run-from-here row are skipped; the test is strict, so
						// an element at exactly that y is included. Example: run-from-here y=120
						// skips y=80 and keeps y=120.
						if (runFromHere != null && topLevelElement.getYPos() < runFromHere.getY())
						{
							continue;
						}
						// Generates and uploads states for this element and every command in its
						// branches, recursively.
						uploadDataRecurse(topLevelElement);
					}
					// Second pass executes the elements in node order with the same row filter, so
					// the set that runs matches the set whose states were prepared.
					for (ElementInstance topLevelElement : topLevelElements)
					{
						if (runFromHere != null && topLevelElement.getYPos() < runFromHere.getY())
						{
							continue;
						}					
						// Recorded before running the element, so if it throws, the finally block
						// still knows where the run stopped.
						currentElement = topLevelElement.getXPos();
						maxElementStarted = topLevelElement.getYPos();
						interpretElementRecurse(topLevelElement);
					}
					// Reaching the end without a thrown ScriptReturn counts as success.
					return Script.SUCCESS();
				}
				catch (ScriptReturn stopReturn)
				{
					// Any Success, Fail or failure thrown from anywhere in the tree unwinds to
					// here and becomes the run's result; other exceptions pass through after the
					// finally block.
					return new ScriptReturn(context, stopReturn);
				}
				finally
				{
					// if any captures are still running force a stop.
					for (ScriptInterpreterUtils.HelperRecording recording : activeCaptures.values())
					{
						// Each forced stop is placed one row below the previous one. Example: last
						// element at y=200 with two open recordings produces stop steps at y=201
						// and y=202.
						maxElementStarted = forceStopRecording(currentElement, maxElementStarted, recording);
					}

					// next stop the older captures as well.
					for (ArrayList<ScriptInterpreterUtils.HelperRecording> recordingList : oldCaptures.values())
					{
						for (ScriptInterpreterUtils.HelperRecording recording : recordingList)
						{
							// Displaced recordings are stopped too, so no capture stays open after
							// the script ends.
							maxElementStarted = forceStopRecording(currentElement, maxElementStarted, recording);
						}
					}

					// clear the states.
					for (ElementHelper helper : states.keySet())
					{
						// States are keyed by helper; the device recorded beside them makes sure a
						// state is cleared on the device it was uploaded to.
						com.mc.api.state.State state = states.get(helper);
						Device device = devices.get(helper);
						StateInterpreterPrivilegedAccess privState = stateAccess.get(state);
						// States that never granted privileged access, or helpers without a
						// recorded device, are skipped.
						if (privState != null && device != null)
						{
							privState.clearState(device);
						}
					}
					
					// In MAM mode the run itself releases the executor and device cache; otherwise
					// callers rely on interpretAction and the other entry points to do it.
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
		// Builds a synthetic StopRecording element so the forced stop shows up as its own step in
		// the results; a null recording leaves the y position unchanged.
		if (recording != null)
		{
			ElementInstance start = recording.getStartCommand();
			Device device = getDevice(start.getSlotIndex());
			// Uses the start command's slot, so the stop targets the device the recording was
			// started on.
			StopRecording stop = new StopRecording(null, false);
			stop.setDesc("Stop Recording");
			stop.setSlotIndex(start.getSlotIndex());
			stop.setXPos(currentElementLeft);
			// place the stop command one below the current y position
			currentElementTop = currentElementTop + 1;
			stop.setYPos(currentElementTop);
			try
			{
				// Reported like a normal step: start, device capture through stopRecording, then
				// end with SUCCESS.
				reportStepStart(stop, device);
				stopRecording(recording, device);
				reportStepEnd(ScriptReturn.ScriptReturnCode.SUCCESS, stop.getDesc(), device);
			}
			catch (DeviceExecutionException e)
			{
				// Device failures are logged and swallowed so the remaining recordings in the
				// caller's loops still get stopped.
				Log.error(e);
			}
		}
		// Returned so the caller can hand the new row to the next forced stop.
		return currentElementTop;
	}

	
	private static final String PROJECT_PREFIX = "Project";

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

	private static final String EXPECTED_OBJECT = "Expected Object";

	private static final String EXTRACTED_OBJECTS = "Extracted Objects";

	private static final String EXTRACTED_XML_FORMAT = "Extracted XML From Device";

	/**
	 * Runs one command: reports the step start, dispatches on the concrete element class, and in
	 * the finally block reports the step end with the status and description gathered along the
	 * way. Handlers that tolerate a failure return a changed status; fatal outcomes arrive as a
	 * thrown ScriptReturn.
	 */
	private void interpretElementRecurse(ElementInstance elementInstance) throws DeviceExecutionException, InterruptedException
	{
		// Starts as SUCCESS; tolerant handlers replace it, and the catch blocks below overwrite it
		// before the step end is reported.
		ScriptReturn.ScriptReturnCode stepStatus = ScriptReturn.ScriptReturnCode.SUCCESS;
		String stepDescription = elementInstance.getDesc();
		String stepOutput = null;
		// Slot index selects the device; slots 0 and 1 map to the primary device in getDevice.
		final Device device = getDevice(elementInstance.getSlotIndex());
		// Fetched once here for handlers that need it, such as NavTo's interest unregistering.
		Device.DevicePrivilegedAccess access = getDeviceAccess(device);
		try
		{
			// If starting the step throws, no step was pushed, so the method rethrows without
			// calling reportStepEnd and the step stack stays balanced.
			reportStepStart(elementInstance, device);
		}
		catch (ScriptReturn r)
		{
			// In MAM mode a running packet trace is stopped before a failure leaves this step.
			if ((CommonUtils.isMAMMode()) && (isTraceStarted()))
			{
				stopTrace(device);
			}
			throw r;
		}

		try
		{
			// Raising a runtime exception sends this step through the RuntimeException catch
			// below, which reports it as ERROR.
			if (elementInstance instanceof JavaCommand)
				throw new UnsupportedOperationException("Java command is not supported in this version");
			else if (elementInstance instanceof Wait)
			{
				Wait command = ( Wait ) elementInstance ;
				// Timeout is in seconds; 5 becomes 5000 ms, waited out on the device side through
				// serverWait.
				sleep(device, command.getTimeout()*1000L );
			}
			else if (elementInstance instanceof Hardware)
			{
				interpretHardware(elementInstance, device);
			}
			else if (elementInstance instanceof SendKeys)
			{
				stepStatus = interpretSendKeys(elementInstance, stepStatus, device);
			}
			else if ( elementInstance instanceof ExtractText )
			{
				interpretExtractText( elementInstance, device) ;
			}
			else if ( elementInstance instanceof VQMCommand )
			{
				VQMCommand command = (VQMCommand) elementInstance;
				Device.DevicePrivilegedAccess devicePrivilegedAccess = getDeviceAccess(device);
				// The device call takes the action, KPI group and frame rate as strings.
				devicePrivilegedAccess.vqmCommand( String.valueOf( command.getAction() ), String.valueOf( command.getKpiGroupID() ),
					String.valueOf( command.getFrameRate() ) );
			}
			else if ( elementInstance instanceof PlayAudio )
			{
				interpretPlayAudio( elementInstance, device ) ;
			}
			else if ( elementInstance instanceof Reset )
			{
				device.reset() ;
			}
			else if ( elementInstance instanceof GetQID )
			{
				GetQID command = (GetQID)elementInstance;
				// The id comes from GetQueueId, which falls back to a random number if the request
				// fails; it is stored under the command's variable name.
				String qid = String.valueOf( GetQueueId() );
				this.context.put(command.getVariableName(),  this.replaceVariables(qid));
				this.context.getScriptResult();
				// setQid is called on the ScriptResult class, not on this run's result object.
				ScriptResult.setQid(qid);
			}
			else if ( elementInstance instanceof SetQID )
			{
				SetQID command = (SetQID)elementInstance;
				// The variable is read without replaceVariables, so an unset variable yields null
				// here.
				Log.info("setqid" + this.context.get(command.getVariableName() ));
				this.context.getScriptResult();
				ScriptResult.setQid(this.context.get(command.getVariableName() ));
			}
			else if ( elementInstance instanceof Trace )
			{
				Trace command = ( Trace ) elementInstance ;
				// Action 2 starts a trace and action 3 stops it; other values do nothing. The stop
				// returns "file:timeDiff", which becomes the step output.
				if( command.getAction() == 2 )
				{
					interpretNewStartTrace( elementInstance, device ) ;
				}
				else if( command.getAction() == 3 )
				{
					stepOutput = interpretNewStopTrace( elementInstance, device ) ;
					Log.info("In  ScriptInterpreterhelper stepOutput:: "+stepOutput);
				}
			}
			else if ( elementInstance instanceof SetVariable )
			{
				SetVariable command = ( SetVariable ) elementInstance ;
				// Only the value is substituted; the variable name is used exactly as configured.
				this.context.put(command.getVariableName(),  this.replaceVariables(command.getVariableValue()));
			}
			else if ( elementInstance instanceof AdvancedSetVariable )
			{
				interpretAdvancedSetVariable( elementInstance, device ) ;
			}
			else if ( elementInstance instanceof ExecuteAction )
			{
				interpretExecuteAction( elementInstance, device );
			}
			else if ( elementInstance instanceof ExecuteCleanupAction )
			{
				stepStatus = interpretExecuteCleanupAction( elementInstance, stepStatus, device );
			}
			else if ( elementInstance instanceof ExecuteTestcase )
			{
				stepStatus = interpretExecuteTestcase(elementInstance, stepStatus, stepDescription, device);
			}
			else if ( elementInstance instanceof WaitState )
			{
				stepStatus = interpretWaitState(elementInstance, stepStatus, device);
			}
			else if ( elementInstance instanceof ExtCommand)
			{
				ExtCommand command = (ExtCommand) elementInstance;
				Device.DevicePrivilegedAccess devicePrivilegedAccess = getDeviceAccess(device);
				devicePrivilegedAccess.shellCommand( command.getBinaryPath(), command.getArguments(), command.getWaitComplete() );
			}
			else if ( elementInstance instanceof SendSMS )
			{
				interpretSendSMS(elementInstance, device);
			}
			else if ( elementInstance instanceof UploadApplication)
			{
				interpretUploadApplication(elementInstance, device);
			}
			else if ( elementInstance instanceof AdvancedUploadApp )
			{
				interpretAdvancedUploadApp((AdvancedUploadApp)elementInstance, device);
			}
			else if ( elementInstance instanceof Success )
			{
				Success command = (Success) elementInstance;
				// The terminate flag travels inside the ScriptReturn; the throw unwinds enclosing
				// steps until something catches it, which inside this helper is interpretScript.
				throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.SUCCESS,
					this.replaceVariables(command.getResultMessage()),
					command.getTerminateScript());
			}
			else if ( elementInstance instanceof Fail )
			{
				// Throws in every case, either with the error code's category and type or as a
				// plain FAIL.
				interpretFail(elementInstance);
			}
			else if ( elementInstance instanceof LoopDataset )
			{
				interpretLoopDataset(elementInstance, stepStatus, stepDescription, device);
			}
			else if ( elementInstance instanceof Branch )
			{
				// Picks one branch by comparing variables, then runs that branch's children as
				// nested steps.
				interpretBranch(elementInstance, device);
			}
			else if ( elementInstance instanceof Loop )
			{
				interpretLoop(elementInstance, stepStatus, stepDescription, device);
			}
			else if ( elementInstance instanceof NavTo )
			{
				interpretNavTo(elementInstance, stepStatus, stepDescription, device, access);
			}
			else if ( elementInstance instanceof SimpleWaitEvent )
			{
				stepStatus = interpretSimpleWaitEvent( elementInstance, stepStatus, device);
			}
			else if ( elementInstance instanceof WaitImage )
			{
				stepStatus = interpretWaitImage( elementInstance, stepStatus, device ) ;
			}
			else if ( elementInstance instanceof FindAndTouch)
			{
				stepStatus = interpretFindAndTouch( elementInstance, stepStatus, device ) ;
			}
			else if ( elementInstance instanceof FindTextAndTouch)
			{
				stepStatus = interpretFindTextAndTouch( elementInstance, stepStatus, device ) ;
			}
			else if ( elementInstance instanceof FindStateAndTouch)
			{
				stepStatus = interpretFindStateAndTouch( elementInstance, stepStatus, device ) ;
			}
			else if ( elementInstance instanceof AdvancedFindAndTouch)
			{
				stepStatus = interpretAdvancedFindAndTouch((AdvancedFindAndTouch)elementInstance,  device) ;
			}
			else if ( elementInstance instanceof WaitText )
			{
				stepStatus = interpretWaitText( elementInstance, stepStatus , device ) ;
			}
			else if ( elementInstance instanceof WaitAudio )
			{
				stepStatus = interpretWaitAudio( elementInstance, stepStatus, device ) ;
			}
			else if ( elementInstance instanceof WaitEvent )
			{
				WaitEvent command = ( WaitEvent ) elementInstance ;
				// WaitEvent and AdvancedWaitEvent share the same multi-branch wait: whichever
				// branch's condition appears first within the timeout gets executed.
				interpretWaitEventBranches( command.getElementBranches(),
					command.getTimeout(), command, device ) ;
			}
			else if ( elementInstance instanceof AdvancedWaitEvent )
			{
				AdvancedWaitEvent command = ( AdvancedWaitEvent ) elementInstance ;
				interpretWaitEventBranches( command.getElementBranches(),
					command.getTimeout(), command, device ) ;
			}
			else if ( elementInstance instanceof AdvancedLoop)
			{
				interpretAdvancedLoop((AdvancedLoop) elementInstance, device, stepStatus, stepDescription );
			}
			else if (elementInstance instanceof CaptureFromDevice)
			{
				interpretCaptureFromDevice((CaptureFromDevice)elementInstance, device);
			}
			else if (elementInstance instanceof TakeSnapshot)
			{
				interpretTakeSnapshot( elementInstance, device );
			}
			else if (elementInstance instanceof StartRecording)
			{
				interpretStartRecording(elementInstance, device);
			}
			else if (elementInstance instanceof StopRecording)
			{
				interpretStopRecording(device);
			}
			else if (elementInstance instanceof ToggleRecording)
			{
				interpretToggleRecording(elementInstance, device);
			}
			else if (elementInstance instanceof ToggleExtractLog)
			{
				interpretToggleExtractLog(elementInstance, device);
			}
			else if (elementInstance instanceof ToggleTimer)
			{
				// ToggleTimer steps are ignored
			}
			else if (elementInstance instanceof ToggleTransaction)
			{
				// In MAM mode a transaction ScriptReturn with the stop flag set is recorded on
				// this step only; one without it is rethrown as a new ScriptReturn with the same
				// code, message and error code, which ends the run.
				if (CommonUtils.isMAMMode())
				{
					try
					{
						// Timer order violations arrive here with the stop flag false, so in MAM
						// mode they are rethrown.
						handleToggleTransaction((ToggleTransaction)elementInstance);
					}
					catch (ScriptReturn r)
					{
						stepStatus = r.getReturnCode();
						stepDescription = r.getMessage();
						if (r.isStopScript())
						{/* do nothing here - we already set the code and message */}
						else
						{throw new ScriptReturn(this.context, r.getReturnCode(), r.getMessage(), r.isStopScript(), r.getErrorCodeValue());}
					}
				}
				else
				{
					// Outside MAM mode any transaction result becomes this step's status and
					// message, and the script carries on.
					try
					{	handleToggleTransaction((ToggleTransaction) elementInstance);	}
					catch (ScriptReturn r)
					{	stepStatus = r.getReturnCode();
						stepDescription = r.getMessage();	}
				}
			}
			else if (elementInstance instanceof FailTransaction)
			{
				// A failed transaction marks this step failed but does not stop the script, in
				// either mode.
				try
				{	handleFailTransaction((FailTransaction)  elementInstance);	}
				catch (ScriptReturn r)
				{
					stepStatus = r.getReturnCode();
					stepDescription = r.getMessage();
				}
			}
			else if (elementInstance instanceof JumpTerminal
				|| elementInstance instanceof TieTogether)
			{
				//do nothing
			}
			else if (elementInstance instanceof BrowserOpen)
				interpretBrowserOpen(elementInstance, device);
			else if (elementInstance instanceof BrowserClose)
				interpretBrowserClose(elementInstance, device);
			else if (elementInstance instanceof WebForm)
				stepStatus = interpretWebForm(elementInstance, stepStatus, device);
			else if (elementInstance instanceof WebClick)
				stepStatus = interpretWebClick(elementInstance, stepStatus, device);
			else if (elementInstance instanceof WebElement)
				stepStatus = interpretWebElement(elementInstance, stepStatus, device);
			else if (elementInstance instanceof WebWait)
				stepStatus = interpretWebWait(elementInstance, stepStatus, device);
			else if ( elementInstance instanceof AdbCommand)
				stepStatus = interpretAdbCommand(elementInstance, stepStatus, device);
			else if ( elementInstance instanceof LaunchApp)
				interpretLaunchApp(elementInstance, device);
			else if ( elementInstance instanceof CloseApp)
				interpretCloseApp(elementInstance, device);
			else if ( elementInstance instanceof ClickText)
				stepStatus = interpretClickText(elementInstance, stepStatus, device);
			else if ( elementInstance instanceof EnterText)
				stepStatus = interpretEnterText(elementInstance, stepStatus, device);
			else if ( elementInstance instanceof PickData)
				stepStatus = interpretPickData(elementInstance, stepStatus, device);
			else if ( elementInstance instanceof ExtractTextObject)
				stepStatus = interpretExtractTextObject(elementInstance, stepStatus, device);
		}
		catch (AsynchronousUserException scriptReturn)
		{
			// A user-initiated asynchronous interruption is logged and the step returns quietly;
			// the finally block still reports the step end with the status gathered so far.
			Log.error(scriptReturn);
			// Element classes that match none of the branches above also end here without action,
			// and their step is reported with SUCCESS.
			return;
		}
		catch (ScriptReturn scriptReturn)
		{
			// The step is closed with the thrown result's code and message before the result
			// travels further up.
			stepStatus = scriptReturn.getReturnCode();
			stepDescription = scriptReturn.getMessage();

			/*
			* In MAM mode a terminating result must carry an error code
			*/
			if ((CommonUtils.isMAMMode()) &&
				(scriptReturn.getReturnCode() == ScriptReturn.ScriptReturnCode.FAIL ||
					(scriptReturn.getReturnCode() == ScriptReturn.ScriptReturnCode.SUCCESS && scriptReturn.isStopScript()) ||
					scriptReturn.getReturnCode() == ScriptReturn.ScriptReturnCode.ERROR ||
					scriptReturn.getReturnCode() == ScriptReturn.ScriptReturnCode.INTERRUPTED))
			{
				// In MAM mode a result that ends the run must carry an error code; a zero value is
				// replaced with INTERNAL_ERROR. Example: a Fail thrown with code 0 leaves here
				// carrying INTERNAL_ERROR.
				if (scriptReturn.getErrorCodeValue() == 0)
				{
					scriptReturn.setErrorCodeValue(MAMErrorList.INTERNAL_ERROR);
				}
			}
			// Stops the packet trace so a failure does not leave it running on the device.
			if ((CommonUtils.isMAMMode()) && (isTraceStarted()))
			{
				stopTrace(device);
			}
			throw scriptReturn;
		}
		catch (RuntimeException runtimeException)
		{
			// Unexpected runtime errors are reported as ERROR before they propagate. Checked
			// exceptions such as DeviceExecutionException skip these catches and reach the finally
			// block with whatever status was set.
			stepStatus = ScriptReturn.ScriptReturnCode.ERROR;
			throw runtimeException;
		}
		finally
		{
			// Runs on every exit path, so the step pushed by reportStepStart is popped even when
			// an exception propagates.
			reportStepEnd(stepStatus, stepDescription, stepOutput, device);
		}
	}

	/**
	 * Reads the text of one on-device object, saves it to a variable and records proofs; a missing
	 * object becomes a failure that either throws or, when failOnTimeout is off, returns FAIL so
	 * the script continues.
	 */
	private ScriptReturn.ScriptReturnCode interpretExtractTextObject(ElementInstance elementInstance , ScriptReturn.ScriptReturnCode stepStatus, final Device device)
	{
		ExtractTextObject extractText = (ExtractTextObject) elementInstance;
		// Goes through the privileged device access to reach the low-level device interface used
		// by the on-device services.
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();
		StringBuilder err = new StringBuilder();
		// Identifier of the object whose text is read.
		String lFrame = extractText.getDeviceObjectId();
		// Trimmed first, so stray spaces around the variable name are ignored.
		String variableName = extractText.getVariableToFill().trim();
		// Converted to int before being passed to the extraction service.
		int timeoutSeconds = (int) extractText.getTimeout();
		Vector<String> allExtractedText = new Vector<String>(100);
		StringBuilder layoutTextXMLOut = new StringBuilder();
		// Besides the result, the call fills allExtractedText with every string seen, err with an
		// error message, and layoutTextXMLOut with the screen layout XML.
		String extractedText = OnDeviceExtractText.extractTextFromLFrame(lFrame, dev, this, timeoutSeconds, allExtractedText, err, layoutTextXMLOut, extractText.getUseDescription());
		// Strips one percent sign from each end. Example: "%name%" becomes "name"; "%%" (length 2)
		// and "name" are left unchanged.
		if (variableName.length() >= 3 && variableName.charAt(0) == '%' && variableName.charAt(variableName.length() - 1) == '%')
			variableName = variableName.substring(1, variableName.length() - 1);
		// One line per extracted string, stored as a proof so a failed lookup still shows what was
		// on screen.
		String allExtracted = StringUtils.join(allExtractedText.toArray(), "\n");
		String xmlString = layoutTextXMLOut.toString();
		StringWriter out = new StringWriter();

		// Pretty-prints the raw layout XML into out for the proof below.
		HtmlUtil.formatXML(xmlString, out);

		// Proofs are attached to the run's script result object, with the device id, a label, the
		// call stack and a timestamp.
		this.context.getScriptResult().growProof(device.getID(),
				allExtracted,
				"All extracted text ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());

		this.context.getScriptResult().growProof(device.getID(),
				out.toString(),
				"Layout XML ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());


		// A null result means the object was not found within the timeout.
		if (extractedText != null)
		{
			// Stored under the name with percent signs removed, so later "%name%" references
			// resolve to it.
			this.context.put(variableName,extractedText);
			this.context.getScriptResult().growProof(device.getID(),
					extractedText,
					"Value saved to variable " + variableName,
					ThreadUtils.getCurrentStackTrace(),
					new Date().getTime());
		}
		else
		{
			// On failure the expected object id is recorded so the proof shows what was being
			// looked for.
			this.context.getScriptResult().growProof(device.getID(),
					lFrame,
					"Expected Object ",
					ThreadUtils.getCurrentStackTrace(),
					new Date().getTime());
			// HelperWait reads the command's error category, type, message and fail-on-timeout
			// settings.
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(extractText);
			// Default text "Object not found" is used only when neither the device error nor the
			// project error code supplies a description.
			String description = createResultDescription(err.toString(), helperWait, "Object not found");
			// Throws when failOnTimeout is set; otherwise returns FAIL, which becomes this step's
			// status.
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, extractText.getFailOnTimeout(), extractText.getErrorCodeValue());
		}
		return stepStatus;
	}



	/**
	 * Types text into an on-device object, optionally clearing it and tapping it first, scrolling
	 * as configured to find it; proofs of the text, object id and layout XML are added after the
	 * attempt.
	 */
	private ScriptReturn.ScriptReturnCode interpretEnterText(
			ElementInstance elementInstance ,
			ScriptReturn.ScriptReturnCode stepStatus,
			final Device device)
	{
		EnterText enterText = (EnterText) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();
		// Scroll direction and size come from stored integers and control how the service scrolls
		// while searching for the object.
		OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt(enterText.getScrollDirection());
		// A secure-field clear forces clearing even when the plain clear option is off.
		boolean shouldClear = enterText.getClearTextFirst() || enterText.getClearSecureField();
		// A secure-field clear also marks the field as a password field.
		boolean isPassword = enterText.getisPasswordField() || enterText.getClearSecureField();
		boolean shouldClick = enterText.getClickToFocus();
		OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(enterText.getScrollSize());
		int timeout = (int) enterText.getTimeout();
		String text = replaceVariables(enterText.getTextToEnter());
		StringBuilder layoutXMLOut = new StringBuilder();
		// charsToClear is 30 for password or secure fields and -1 otherwise.
		int charsToClear = isPassword ? 30 : -1;

		// Returns false when the object cannot be found or the text cannot be entered;
		// errorMessageOut and layoutXMLOut are filled either way.
		if (!OnDeviceEnterText.enterTextInObject(dev,
				enterText.getDeviceXMLString(),
				enterText.getDeviceObjectId(),
				this,
				text,
				shouldClear,
				charsToClear,
				shouldClick,
				dir,
				size,
				timeout,
				errorMessageOut,
				layoutXMLOut))
		{
			// Failure handling comes before the proofs, so when failOnTimeout makes handleFailure
			// throw, the proofs below are not recorded.
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(enterText);
			String description = createResultDescription(errorMessageOut.toString(), helperWait, "Object not found");
			// Returns FAIL when failOnTimeout is off, and the step carries on to record its
			// proofs.
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, enterText.getFailOnTimeout(), enterText.getErrorCodeValue());
		}

		// The layout XML is pretty-printed before being stored as a proof.
		String xmlString = layoutXMLOut.toString();
		StringWriter out = new StringWriter();

		HtmlUtil.formatXML(xmlString, out);

		// Records the substituted text, not the raw "%var%" form, so the proof shows what was
		// typed.
		this.context.getScriptResult().growProof(device.getID(),
				text,
				"Text To enter ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());
		this.context.getScriptResult().growProof(device.getID(),
				enterText.getDeviceObjectId(),
				"Object id to enter text ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());
		this.context.getScriptResult().growProof(device.getID(),
				out.toString(),
				"XML From Device ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());

		return stepStatus;
	}

	/**
	 * Selects values in an iOS picker view; other platforms and apps not started under
	 * UIAutomation are rejected before anything is sent.
	 */
	private ScriptReturn.ScriptReturnCode interpretPickData(
			ElementInstance elementInstance ,
			ScriptReturn.ScriptReturnCode stepStatus,
			final Device device) throws DeviceExecutionException, InterruptedException
	{
		PickData pickData = (PickData) elementInstance;
		String errorMessageOut = null;
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();

		// The two checks run before any variables are replaced or values are sent.
		if( ! OnDeviceEnterText.isIOSDevice(dev) )
		{
			throw new ObjectException(dev, "The picker command only works for iOS devices.");
		}
		// The picker selection needs the app to be driven through UIAutomation.
		if( ! OnDeviceEnterText.isIOSUIAutoAppRunning(dev) )
		{
			throw new ObjectException(dev, "The picker command only works for iOS apps that are run with UIAutomation.");
		}

		// Wheel values may hold variables, which are replaced before selection.
		String wheelValues = replaceVariables(pickData.getPickerWheelValues());
		// The object id is a comma-separated list and its third field (index 2) names the picker
		// element, so the id needs at least three fields. Example: "a,b,picker1" selects
		// "picker1".
		String[] tokens = pickData.getDeviceObjectId().split(",");

		try
		{
			// The timeout is cast to long for the picker service.
			OnDevicePickValues.getInstance().selectValuesInPickerView("UIPicker", tokens[2], wheelValues, dev, (long) pickData.getTimeout());
		}
		catch (ObjectException ex)
		{
			// A selection failure is turned into a step failure through handleFailure instead of
			// propagating.
			errorMessageOut= ex.getMessage();
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(pickData);
			String description = errorMessageOut;
			// The exception message becomes the description without an error-code lookup.
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, pickData.getFailOnTimeout(), pickData.getErrorCodeValue());
		}

		// Proofs are skipped when handleFailure threw, because that exception leaves the method.
		this.context.getScriptResult().growProof(device.getID(),
				wheelValues,
				"Text To enter ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());
		this.context.getScriptResult().growProof(device.getID(),
				pickData.getDeviceObjectId(),
				"Object id to enter wheelValues ",
				ThreadUtils.getCurrentStackTrace(),
				new Date().getTime());

		return stepStatus;
	}

	/**
	 * Picks the failure text for on-device object commands: a project error-code description
	 * overrides the device message, an empty result falls back to defaultMessage, and otherwise
	 * the helper's error message is appended.
	 */
	private String createResultDescription( String errorMessage, ScriptInterpreterUtils.HelperWait helperWait, String defaultMessage )
	{
		// Starts from the error text reported by the device service.
		String description = errorMessage;

		// The error code is looked up by the script's project plus the helper's main category and
		// error type.
		if ( ErrorCode.get( script.getProject(), helperWait.getMainCategory(), helperWait.getErrorType() ) != null )
		{
			description = ErrorCode.get( script.getProject(), helperWait.getMainCategory(), helperWait.getErrorType() ).getDescription();
		}
		// Example: device error "timeout", no matching error code and helper message "Login" give
		// "timeout Login"; an empty device error and no code give the default, e.g. "Object not
		// found".
		if ( description.isEmpty() )
			description = defaultMessage;
		else if ( helperWait.getErrorMessage() != null )
			description += " " + helperWait.getErrorMessage();
		// A non-empty description with a null helper message is returned unchanged.
		return description;
	}

	/**
	 * Finds text or an object id on the device screen and taps it, recording proofs of what was
	 * expected, where it tapped and what was seen; a miss throws or returns FAIL depending on
	 * failOnTimeout.
	 */
	private ScriptReturn.ScriptReturnCode interpretClickText( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, InterruptedException
	{
		ClickText clickText = (ClickText) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();
		DeviceIF dev = getDeviceAccess( device ).getDeviceInterface().getDeviceIF();

		// parse dir and size
		OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt( clickText.getScrollDirection() );
		// Controls how the click service scrolls while searching for the text.
		OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt( clickText.getScrollSize() );

		int index = 0;
		String text = "";
		final Vector<String> strs = new Vector<String>( 50 );
		// Margin and hold time are passed straight to the click service.
		int marginPercent = clickText.getMarginPercent();
		int holdTime = clickText.getHoldTime();

		StringBuilder layoutXMLOut = new StringBuilder();
		boolean result = false;

		// An object id, when set, takes precedence over the text-to-click settings.
		if ( StringUtils.isBlank( clickText.getObjectToClick() ) )
		{
			// getIndexValue returns the numeric index if non-zero, otherwise the substituted
			// string index, defaulting to 1.
			index = getIndexValue( context, clickText.getTextIndex(), clickText.getTextIndexString() );
			text = replaceVariables( clickText.getTextToClick() );
		}
		else
		{
			// Clicking by object id ignores the text index.
			index = 0;
			text = replaceVariables( clickText.getObjectToClick() );
		}
		// Starts as the configured x/y offsets and is handed to the click call; the coordinates
		// proof below records its value after the call.
		Point point = new Point();
		point.x = clickText.getXOffset();
		point.y = clickText.getYOffset();

		// Waits up to the timeout for the text and clicks it; strs collects every string seen, for
		// the proof.
		result = OnDeviceClickObject.waitForTextAndClickIt( holdTime, dev, this, text, index, (int) clickText.getTimeout(), dir, size, strs, marginPercent, errorMessageOut, layoutXMLOut,
				point, clickText.getUseDescription() );

		// The proof label follows the same choice between text and object id made above.
		if ( StringUtils.isBlank( clickText.getObjectToClick() ) )
			context.getScriptResult().growProof( device.getID(), text + "\nIndex of Text = " + index, "Expected Text and Index", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );
		else
			context.getScriptResult().growProof( device.getID(), text, "Expected Object ID", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		context.getScriptResult().growProof( device.getID(), "\nTouch co-ordinates for Text = " + point.x + " " + point.y, "Touch co-ordinates for Text", ThreadUtils.getCurrentStackTrace(),
				new Date().getTime() );

		// Joins every string seen on screen, one per line.
		String allExtractedText = StringUtils.join( strs.toArray(), "\n" );
		context.getScriptResult().growProof( device.getID(), allExtractedText, "All extracted text ", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		String xmlString = layoutXMLOut.toString();
		StringWriter out = new StringWriter();
		HtmlUtil.formatXML( xmlString, out );
		context.getScriptResult().growProof( device.getID(), out.toString(), "XML From Device ", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		// Proofs are already stored, so a failure that throws still leaves them in the result.
		if ( !result )
		{
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait( clickText );
			// Falls back to "Text not found" when no other description applies.
			String description = createResultDescription( errorMessageOut.toString(), helperWait, "Text not found" );

			stepStatus = handleFailure( helperWait.getMainCategory(), helperWait.getErrorType(), description, clickText.getFailOnTimeout(), clickText.getErrorCodeValue() );
		}

		return stepStatus;
	}

	// -----------------------------------------------------
	// interpretCloseAPP
	// -----------------------------------------------------
	private void interpretCloseApp( ElementInstance elementInstance, Device device )
	{
		// The substituted name is written back onto the command, so later reads of the element see
		// the resolved name.
		CloseApp closeApp = (CloseApp) elementInstance;
		closeApp.setAppName( replaceVariables( closeApp.getAppName() ) );
		DeviceCommandList cmdList = device.getCommandList();
		StringBuilder errorMessageOut = new StringBuilder();

		// A failed stop becomes an ERROR result carrying CLOSE_APP_CMD_FAILED in MAM mode.
		if ( !cmdList.stopApplication( closeApp.getAppName(), errorMessageOut ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString(), MAMErrorList.CLOSE_APP_CMD_FAILED );
	}

	// -----------------------------------------------------
	// interpretLaunchAPP
	// -----------------------------------------------------
	private void interpretLaunchApp( ElementInstance elementInstance, Device device )
	{
		// Same pattern as interpretCloseApp: the resolved app name replaces the configured one on
		// the element.
		LaunchApp launchApp = (LaunchApp) elementInstance;
		String appName = replaceVariables( launchApp.getAppName() );
		launchApp.setAppName( appName );
		DeviceCommandList cmdList = device.getCommandList();
		StringBuilder errorMessageOut = new StringBuilder();

		// No error code is passed, so in MAM mode interpretElementRecurse fills in INTERNAL_ERROR
		// when this ERROR result passes through it.
		if ( !cmdList.startApplication( appName, errorMessageOut ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString() );
	}

	/**
	 * Runs an adb command on the device and stores its output in a variable when one is
	 * configured; a device failure is fatal only when failOnTimeout is set.
	 */
	private ScriptReturn.ScriptReturnCode interpretAdbCommand( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws ScriptReturn
	{
		AdbCommand command = (AdbCommand) elementInstance;

		try
		{
			// The command string is sent as configured, without variable replacement.
			String response = device.executeAdbCommand( command.getCommandToExecute() );
			// Output is stored only when both the response and a variable name exist.
			if ( response != null && command.getVariable() != null )
			{
				// The variable name arrives wrapped in one delimiter character on each side; names
				// of at least 3 characters lose both ends. Example: "%out%" becomes "out".
				String variable = command.getVariable();
				// strip the enclosing delimiters of the variable name
				if ( variable != null && variable.trim().length() >= 3 )
					variable = variable.substring( 1, variable.length() - 1 );
				// Later commands can read the output through the stripped name.
				context.put( variable, response );
			}
		}
		catch ( ScriptReturn result )
		{
			// With failOnTimeout the device's ScriptReturn propagates and stops the script.
			if ( command.getFailOnTimeout() )
			{
				throw result;
			}
			// Otherwise the failure only sets this step's status.
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	/**
	 * Waits for a condition on a web page element through the web-test operation service; on a
	 * failed wait, failOnTimeout builds a detailed failure from the project error code, otherwise
	 * the step just records the returned status.
	 */
	private ScriptReturn.ScriptReturnCode interpretWebWait( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebWait command = (WebWait) elementInstance;

		// A web command needs either a stored DOM id or a non-blank inline DOM; without one it
		// fails with WEB_ELE_NOT_SET before anything is sent.
		if ( ( command.getAlwaysHelperWebWait().getDomID() == null ) && ( command.getAlwaysHelperWebWait().getDom() == null || command.getAlwaysHelperWebWait().getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Wait Web command not set up", MAMErrorList.WEB_ELE_NOT_SET );
		}

		// handleWebWait throws a ScriptReturn when the operation times out or is not supported.
		try
		{
			handleWebWait( device, command );
		}
		catch ( ScriptReturn result )
		{
			// The failure below replaces the operation's own result with one built from the
			// command's settings.
			if ( command.getFailOnTimeout() )
			{
				// Starts from the user's fail message; with an error code it is kept as a trailing
				// note.
				String description = command.getFailMessage();
				// An error type selects the category-based failure; without one a plain FAIL is
				// thrown.
				if ( command.getErrorType() != null && !"".equals( command.getErrorType() ) )
				{
					// Project-specific error codes are looked up by main category and error type.
					ErrorCode errorCode = ErrorCode.get( script.getProject(), command.getMainCategory(), command.getErrorType() );
					if ( errorCode != null )
					{
						// Example: category "Network", code name "Timeout", code 12, description
						// "Page did not load" and note "check proxy" give "Network > Timeout(12):
						// \n\nPage did not load \n\n[Notes: check proxy]".
						description = errorCode.getCategory().getName() + " > " + errorCode.getName() + "(" + errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() + ( !StringUtil.isBlank( description ) ? " \n\n[Notes: " + description + "]" : "" );
					}

					// Variables in the composed message are replaced just before throwing.
					throwResult( command.getMainCategory(), command.getErrorType(), replaceVariables( description ), command.getErrorCodeValue() );
				}
				else
				{
					// Without an error type the failure carries error code value 69900 in MAM
					// mode.
					throwResult( ScriptReturn.ScriptReturnCode.FAIL, replaceVariables( description ), 69900 );
				}

				throw result;
			}
			// Without failOnTimeout the step keeps the operation's return code and the script
			// continues.
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	/**
	 * Performs an action on a web element, with the same setup check and failure handling as
	 * interpretWebWait; handleWebElement can also store a count or value into a variable.
	 */
	private ScriptReturn.ScriptReturnCode interpretWebElement( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebElement command = (WebElement) elementInstance;

		// Same DOM requirement as interpretWebWait.
		if ( ( command.getDomID() == null ) && ( command.getDom() == null || command.getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Web Element command not setup", MAMErrorList.WEB_ELE_NOT_SET );
		}

		// handleWebElement may already have written the count or value variable before a failure
		// is thrown.
		try
		{
			handleWebElement( device, command );
		}
		catch ( ScriptReturn result )
		{
			// Same failure composition as interpretWebWait, using this command's error settings.
			if ( command.getFailOnTimeout() )
			{
				String description = command.getFailMessage();
				if ( command.getErrorType() != null && !"".equals( command.getErrorType() ) )
				{
					ErrorCode errorCode = ErrorCode.get( script.getProject(), command.getMainCategory(), command.getErrorType() );
					if ( errorCode != null )
					{
						description = errorCode.getCategory().getName() + " > " + errorCode.getName() + "(" + errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() + ( !StringUtil.isBlank( description ) ? " \n\n[Notes: " + description + "]" : "" );
					}

					throwResult( command.getMainCategory(), command.getErrorType(), replaceVariables( description ), command.getErrorCodeValue() );
				}
				else
				{
					throwResult( ScriptReturn.ScriptReturnCode.FAIL, replaceVariables( description ), 69900 );
				}

				throw result;
			}
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	/**
	 * Taps a web element found by selector and optional filters; setup check and failure
	 * composition match interpretWebWait.
	 */
	private ScriptReturn.ScriptReturnCode interpretWebClick( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebClick command = (WebClick) elementInstance;

		if ( ( command.getDomID() == null ) && ( command.getDom() == null || command.getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Web Touch command not setup", MAMErrorList.WEB_ELE_NOT_SET );
		}

		try
		{
			handleWebClick( device, command );
		}
		catch ( ScriptReturn result )
		{
			if ( command.getFailOnTimeout() )
			{
				String description = command.getFailMessage();
				if ( command.getErrorType() != null && !"".equals( command.getErrorType() ) )
				{
					ErrorCode errorCode = ErrorCode.get( script.getProject(), command.getMainCategory(), command.getErrorType() );
					if ( errorCode != null )
					{
						description = errorCode.getCategory().getName() + " > " + errorCode.getName() + "(" + errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() + ( !StringUtil.isBlank( description ) ? " \n\n[Notes: " + description + "]" : "" );
					}

					throwResult( command.getMainCategory(), command.getErrorType(), replaceVariables( description ), command.getErrorCodeValue() );
				}
				else
				{
					throwResult( ScriptReturn.ScriptReturnCode.FAIL, replaceVariables( description ), 69900 );
				}

				throw result;
			}
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	/**
	 * Fills form fields and optionally submits the form; setup check and failure composition match
	 * interpretWebWait.
	 */
	private ScriptReturn.ScriptReturnCode interpretWebForm( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebForm command = (WebForm) elementInstance;

		if ( ( command.getDomID() == null ) && ( command.getDom() == null || command.getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Web Form command not setup", MAMErrorList.WEB_ELE_NOT_SET );
		}

		try
		{
			handleWebForm( device, command );
		}
		catch ( ScriptReturn result )
		{
			if ( command.getFailOnTimeout() )
			{
				String description = command.getFailMessage();
				if ( command.getErrorType() != null && !"".equals( command.getErrorType() ) )
				{
					ErrorCode errorCode = ErrorCode.get( script.getProject(), command.getMainCategory(), command.getErrorType() );
					if ( errorCode != null )
					{
						description = errorCode.getCategory().getName() + " > " + errorCode.getName() + "(" + errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() + ( !StringUtil.isBlank( description ) ? " \n\n[Notes: " + description + "]" : "" );
					}

					throwResult( command.getMainCategory(), command.getErrorType(), replaceVariables( description ), command.getErrorCodeValue() );
				}
				else
				{
					throwResult( ScriptReturn.ScriptReturnCode.FAIL, replaceVariables( description ), 69900 );
				}

				throw result;
			}
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	/**
	 * Closes the browser, failing the step with BROWSER_CLOSE_CMD_FAILED if that fails, then
	 * optionally clears the cache; a failed cache clear is only recorded as a proof.
	 */
	private void interpretBrowserClose( ElementInstance elementInstance, Device device )
	{
		BrowserClose browserClose = (BrowserClose) elementInstance;

		DeviceCommandList deviceCommandList = device.getCommandList();
		StringBuilder closeBrowser = new StringBuilder();
		// The close must succeed before the optional cache clear runs.
		if ( !deviceCommandList.killBrowserWait( closeBrowser ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, closeBrowser.toString(), MAMErrorList.BROWSER_CLOSE_CMD_FAILED );

		// A failed cache clear is kept as evidence without failing the step.
		if ( browserClose.getClearCache() )
		{
			StringBuilder clearCacheStringBuilder = new StringBuilder();
			if ( !deviceCommandList.clearCacheWait( clearCacheStringBuilder ) )
				captureBrowserCommandProof( device, "Option Clear Cache during Browser Close", clearCacheStringBuilder.toString() );
		}
	}

	/**
	 * Opens a URL in the device browser, first through SubscriptSupport.runOpenBrowser and, if
	 * that fails, through the device command list with optional session close and cache clear.
	 */
	private void interpretBrowserOpen( ElementInstance elementInstance, Device device )
	{
		BrowserOpen browserOpen = (BrowserOpen) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();

		// Both options are applied by whichever route ends up opening the page.
		boolean shouldCloseAllBrowserSessions = browserOpen.getCloseAllBrowserSessions();
		boolean shouldClearCache = browserOpen.getClearCache();

		// A missing or blank URL is an ERROR before any device work.
		if ( browserOpen.getURL() == null || browserOpen.getURL().trim().isEmpty() )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "No URL specified in Browser Open command" );
		}

		// Replaces variables and, when the web agent option is set, wraps the URL in the agent's
		// redirect page keyed by the device id.
		String url = prepareOpenBrowserUrl( browserOpen.getURL(), device.getID() + "", browserOpen.getOpenWithWebAgent(), context );

		DeviceIF deviceIF = getDeviceAccess( device ).getDeviceInterface().getDeviceIF();
		// A successful first attempt ends the command here.
		if ( SubscriptSupport.runOpenBrowser( deviceIF, url, shouldClearCache, shouldCloseAllBrowserSessions, errorMessageOut ) )
		{
			return;
		}
		else
		{
			Log.debug2( "interpretBrowserOpen", "Error running open browser as subscript: " + errorMessageOut.toString() );
		}

		// The fallback starts with a fresh, larger message buffer so the first attempt's error
		// text is not mixed in.
		Log.debug2( "interpretBrowserOpen", "Will now try running with agent." );

		// Fresh 1000-character buffer for the fallback's error text.
		errorMessageOut = new StringBuilder( 1000 );
		DeviceCommandList deviceCommandList = device.getCommandList();

		// Session close and cache clear failures in the fallback are recorded as proofs only.
		if ( shouldCloseAllBrowserSessions )
		{
			StringBuilder closeBrowserStringBuilder = new StringBuilder();
			if ( !deviceCommandList.killBrowserWait( closeBrowserStringBuilder ) )
				captureBrowserCommandProof( device, "Option Close All Browser Sessions", closeBrowserStringBuilder.toString() );
		}

		// Cache clear runs after the session close and before the URL is opened.
		if ( shouldClearCache )
		{
			StringBuilder clearCacheStringBuilder = new StringBuilder();
			if ( !deviceCommandList.clearCacheWait( clearCacheStringBuilder ) )
				captureBrowserCommandProof( device, "Option Clear Browser Cache", clearCacheStringBuilder.toString() );
		}

		// A failed open records a proof and then throws ERROR with BROWSER_OPEN_CMD_FAILED.
		if ( !deviceCommandList.openUrlWait( url, errorMessageOut ) )
		{
			captureBrowserCommandProof( device, "Browser Open Status", errorMessageOut.toString() + "\n (also check log)" );
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString(), MAMErrorList.BROWSER_OPEN_CMD_FAILED );
		}
	}

	/**
	 * Static so callers outside an interpreter can build the same URL. Variables are replaced;
	 * when the web agent option is on, the URL and device id are form-encoded and appended to the
	 * configured webtest.baseUrl redirect page.
	 */
	public static String prepareOpenBrowserUrl( String url, String MCD, boolean shouldOpenWithWebAgent, IScriptContext context )
	{
		// Variables use the given context, not an instance field.
		String variableReplacedUrl = replaceVariables( url, context );

		// Without the web agent option the substituted URL is returned as is.
		if ( shouldOpenWithWebAgent )
		{
			// Missing configuration yields "", which is rejected below after encoding.
			final String WEB_AGENT_URL = Config.get( "webtest.baseUrl", "" );
			String urlEncodedAsParam = "";
			String mcdEncodedAsParam = "";

			try
			{
				// Form encoding turns a space into "+" and "&" into "%26". Example: "a b&c"
				// becomes "a+b%26c".
				urlEncodedAsParam = URLEncoder.encode( variableReplacedUrl, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
				throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Bad Encode SCriptInterpreterHelper.java", context, MAMErrorList.UNSUPPORTED_ENCODE );
			}

			try
			{
				mcdEncodedAsParam = URLEncoder.encode( MCD, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
				throwResult( ScriptReturn.ScriptReturnCode.ERROR, "BadCode SCriptInterpreterHelper.java", context, MAMErrorList.UNSUPPORTED_ENCODE );
			}

			// An empty base URL is an ERROR with WEB_AGENT_URI_NOT_SET.
			if ( WEB_AGENT_URL.isEmpty() )
				throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Need to set config:<webtest><baseUrl>XXX</baseUrl></webtest>", context, MAMErrorList.WEB_AGENT_URI_NOT_SET );

			// Result has the form base + "/views/redir.html?daMcd=" + encoded device id +
			// "&daUrl=" + encoded URL.
			String urlWithRedirect = WEB_AGENT_URL + "/views/redir.html?daMcd=" + mcdEncodedAsParam + "&daUrl=" + urlEncodedAsParam;
			return urlWithRedirect;
		}
		// Reached only when the web agent is not used.
		return variableReplacedUrl;
	}

	/**
	 * Starts or stops a device log capture registered under the DEVICE_LOG capture type. Stopping
	 * calls only the recording's own stopRecording, without the device capture that the helper
	 * method stopRecording performs.
	 */
	private void interpretToggleExtractLog( ElementInstance elementInstance, Device device ) throws DeviceExecutionException
	{
		ToggleExtractLog command = (ToggleExtractLog) elementInstance;
		// The command's flag decides between starting and stopping.
		if ( command.getIsExtractionStart() )
		{
			// A LogRecording bound to this device and command.
			ScriptInterpreterUtils.HelperRecording recording = new ScriptInterpreterUtils.LogRecording( device, command );
			// Registered before starting, so a log capture that is already active is moved to the
			// older list rather than lost.
			addActiveRecording( ScriptResultCaptureDescriptor.ScriptResultCaptureType.DEVICE_LOG, recording );
			// Starts only after registration, so interpretScript's finally can stop it even if a
			// later step fails.
			recording.startRecording();
		}
		else
		{
			// Removes the active log capture and restores the oldest displaced one as active, if
			// there is one.
			ScriptInterpreterUtils.HelperRecording recording = removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType.DEVICE_LOG );
			if ( recording != null )
			{
				// Stops the recording itself; no image or video capture is triggered here.
				recording.stopRecording();
			}
			else
			{
				// A stop with nothing to stop is logged, not treated as a failure.
				Log.error( "No active log capture in script " + script );
			}
		}
	}

	/**
	 * Removes and returns the active recording of a type; if older recordings of that type are
	 * waiting, the first one becomes active again. Example: start A, B, C gives active C and older
	 * [A, B]; removing returns C and makes A active with older [B].
	 */
	private ScriptInterpreterUtils.HelperRecording removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType )
	{
		// May be null when nothing of this type is active.
		ScriptInterpreterUtils.HelperRecording recording = activeCaptures.remove( captureType );

		// restore the oldest pending capture of this type as the active one
		ArrayList<ScriptInterpreterUtils.HelperRecording> oldRecordingList = oldCaptures.get( captureType );
		// Older recordings of this type may be waiting from earlier overlapping starts.
		if ( oldRecordingList != null && oldRecordingList.size() > 0 )
		{
			// Takes the earliest displaced recording.
			ScriptInterpreterUtils.HelperRecording oldRecording = oldRecordingList.remove( 0 );
			// The shortened list is stored back under its type.
			oldCaptures.put( captureType, oldRecordingList );
			if ( oldRecording != null )
			{
				activeCaptures.put( captureType, oldRecording );
			}
		}
		else
		{
			// No waiting recordings: the empty entry is removed so interpretScript's finally has
			// nothing extra to iterate.
			oldCaptures.remove( captureType );
		}
		// Returned to the caller, which decides how to stop it.
		return recording;
	}

	/**
	 * Starts or stops a recording from a toggle command; starts are registered under the RECORDING
	 * key whatever their capture type, and stops go through stopRecording so the device captures
	 * proof.
	 */
	private void interpretToggleRecording( ElementInstance elementInstance, Device device ) throws DeviceExecutionException
	{
		ToggleRecording command = (ToggleRecording) elementInstance;
		// Comes from the command's video helper setting; an unknown string resolves to NONE.
		ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = findCaptureType( command );
		// A start toggle whose type resolves to NONE takes the else path below, just like a stop
		// toggle.
		if ( command.getIsRecordingStart() && captureType != ScriptResultCaptureDescriptor.ScriptResultCaptureType.NONE )
		{
			ScriptInterpreterUtils.HelperRecording recording = null;
			// Interval images need the interval-aware recording class; every other type uses the
			// base HelperRecording.
			if ( captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE )
			{
				recording = new ScriptInterpreterUtils.ImageIntervalRecording( device, command );
			}
			else
			{
				recording = new ScriptInterpreterUtils.HelperRecording( device, command );
			}
			// Keyed by RECORDING rather than the resolved type, so the stop branch below can find
			// it.
			addActiveRecording( ScriptResultCaptureDescriptor.ScriptResultCaptureType.RECORDING, recording );

			recording.startRecording();
		}
		else
		{
			// remove from active capture, release old capture
			ScriptInterpreterUtils.HelperRecording recording = removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType.RECORDING );

			// stopRecording stops it and captures the proof matching its start command.
			if ( recording != null )
			{
				stopRecording( recording, device );
			}
		}
	}

    /**
     * Registers a new active recording for a type; one already active for that type is appended to
     * the older list instead of being dropped.
     */
    private void addActiveRecording(final ScriptResultCaptureType captureType, final HelperRecording recording) {
        // Current holder of this capture type, if any.
        final HelperRecording oldRecording = activeCaptures.get(captureType);
        if (oldRecording != null) {
            ArrayList<HelperRecording> oldRecordingList = oldCaptures.get(captureType);
            if (oldRecordingList == null) {
                // The older list is created lazily on the first overlapping start.
                oldRecordingList = new ArrayList<>();
            }
            // Appended at the end, so removeActiveCature brings recordings back in the order they
            // were displaced.
            oldRecordingList.add(oldRecording);
            oldCaptures.put(captureType, oldRecordingList);
        }
        // The newest recording becomes the active one.
        activeCaptures.put(captureType, recording);
    }

    /**
     * Stops every open recording, both active and displaced, of every type, then empties both
     * maps.
     */
    private void interpretStopRecording(final Device device) throws DeviceExecutionException {
        // With no active recording the command is logged; the older list is not checked in that
        // case.
        if (activeCaptures.isEmpty()) {
            Log.error("No active capture in script " + script);
        } else {
            // Each recording's device capture runs through stopRecording.
            for (final HelperRecording recording : activeCaptures.values()) {
                if (recording != null) {
                    stopRecording(recording, device);
                }
            }
            // Recordings displaced by newer starts are stopped as well.
            for (final ArrayList<HelperRecording> recordingList : oldCaptures.values()) {
                for (final HelperRecording recording : recordingList) {
                    if (recording != null) {
                        stopRecording(recording, device);
                    }
                }
            }

            // Both maps are emptied afterwards, so a later stop finds nothing open.
            activeCaptures.clear();
            oldCaptures.clear();
        }
    }

    /**
     * Starts a recording of the command's capture type and registers it under that type, unlike
     * ToggleRecording, which uses the RECORDING key.
     */
    private void interpretStartRecording(final ElementInstance thisCommand, final Device device)
            throws DeviceExecutionException {
        final StartRecording startRecordingCommand = (StartRecording) thisCommand;
        // Unknown capture type strings resolve to NONE and get a base HelperRecording.
        final ScriptResultCaptureType captureType = findCaptureType(startRecordingCommand);
        HelperRecording recording = null;

        // Interval images and device logs each have their own recording class.
        if (captureType == ScriptResultCaptureType.INTERVAL_IMAGE) {
            recording = new ImageIntervalRecording(device, startRecordingCommand);
        } else if (captureType == ScriptResultCaptureType.DEVICE_LOG) {
            recording = new LogRecording(device, startRecordingCommand);
        } else {
            recording = new HelperRecording(device, startRecordingCommand);
        }

        // Registration comes before starting so an earlier recording of the same type is kept as
        // an older capture.
        addActiveRecording(captureType, recording);
        // stopRecording later captures the proof based on this start command.
        recording.startRecording();
    }

    /**
     * Captures proof right away: the last image, scrolling images, images at intervals, or a video
     * or audio clip whose length is the command's duration.
     */
    private void interpretTakeSnapshot(final ElementInstance thisCommand, final Device device)
            throws DeviceExecutionException, com.mc.api.script.exception.AsynchronousUserException,
                   InterruptedException {
        final TakeSnapshot takeSnapshotCommand = (TakeSnapshot) thisCommand;
        final ScriptResultCaptureType captureType = findCaptureType(takeSnapshotCommand);
        // Frame index at the command start; the video and audio clips run from here to the frame
        // reached after waiting.
        final int startFrame = device.getCurrentFrameIndex();

        // NONE and other capture types fall to default and capture nothing.
        switch (captureType) {
            case LAST_IMAGE:
                device.captureServerImage();
                break;

            case SCROLLING_IMAGE:
                device.captureScrollingImages(device.getScrollingImages());
                break;

            case INTERVAL_IMAGE:
                // Frames are collected first and uploaded together after the waits.
                final List<Integer> frameIDs = new LinkedList<>();
                // One frame is taken per interval while the elapsed count stays below the
                // duration. Example: duration 10, interval 3 takes frames at 0, 3, 6 and 9 seconds
                // plus a final one, five frames in all.
                for (int i = 0; i < takeSnapshotCommand.getDuration(); i += takeSnapshotCommand.getInterval()) {
                    frameIDs.add(device.getCurrentFrameIndex());
                    sleep(device, 1000L * takeSnapshotCommand.getInterval());
                }
                // Add last frame
                frameIDs.add(device.getCurrentFrameIndex());

                // The frame list, including the last frame, is captured in one call.
                device.captureServerImages(frameIDs);
                break;

            case VIDEO:
                // The command's interval value is passed as the first VideoHelper argument, with
                // MPEG output.
                final VideoHelper vh = new VideoHelper(takeSnapshotCommand.getInterval(), VideoType.MPEG);
                vh.setWaitForUpload(false);
                vh.setIncludeAudio(takeSnapshotCommand.getIncludeAudio());
                // Waits the duration in seconds through the device, then captures the clip from
                // the start frame to the current one.
                sleep(device, takeSnapshotCommand.getDuration() * 1000L);
                // Upload is not awaited, so the script continues while the video is processed.
                device.captureVideo(startFrame, device.getCurrentFrameIndex(), vh);
                break;

            case AUDIO:
                // Audio uses the same wait-then-capture span as video.
                sleep(device, takeSnapshotCommand.getDuration() * 1000L);
                device.captureAudio(startFrame, device.getCurrentFrameIndex());
                break;

            // Capture types without a case here do nothing.
            default:
                break;
        }
    }

    /***********************************************************************************************
     * Interpretation of audio wait commands.
     * 
     * @param element Command to interpret.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     * @throws ScriptReturn Exception to stop execution.
     ***********************************************************************************************/
    private ScriptReturnCode interpretWaitAudio(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        // Waits for the audio state generated for this command during uploadDataRecurse.
        final WaitAudio waitAudio = (WaitAudio) element;

        // Carries the command's timeout, error settings and fail-on-timeout flag.
        final HelperWait helperWait = new HelperWait(waitAudio);

        try {
            // The state was generated before the run from the command's helper and is looked up in
            // states.
            waitForGeneratedState(device, waitAudio, helperWait);
        } catch (ScriptReturn sre) {
            // A timed-out wait ends the script only when the command asks for it; otherwise the
            // step records the failure code and continues.
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            // This returned status becomes the step status in interpretElementRecurse.
            stepStatus = sre.getReturnCode();
        }
        return stepStatus;
    }

    /**
     * Waits for the text state generated for this command; timeout handling matches
     * interpretWaitAudio.
     */
    private ScriptReturnCode interpretWaitText(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        final WaitText waitText = (WaitText) element;
        final HelperWait helperWait = new HelperWait(waitText);

        try {
            // The wait throws ScriptReturn on timeout, which the catch turns into a status or
            // rethrows.
            waitForGeneratedState(device, waitText, helperWait);
        } catch (ScriptReturn sre) {
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        }
        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for find and touch state commands.
     * 
     * @param element Command to interpret.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     ***********************************************************************************************/
    private ScriptReturnCode interpretFindStateAndTouch(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
        // Waits for an existing state named by path and then taps its match location plus the
        // command's offsets. An unknown path is an ERROR with STATE_PATH_NOT_FOUND.
        final FindStateAndTouch fsAndT = (FindStateAndTouch) element;
        // A null path is treated as "" before the lookup.
        String statePath = fsAndT.getAlwaysHelperWaitState().getPath();
        if (statePath == null) {
            statePath = "";
        }

        // Looks the state up by its stored path rather than using a generated one.
        final com.mc.api.state.State state = com.mc.api.state.State.get(statePath);
        final HelperWait helperWait = new HelperWait(fsAndT);

        // Only a known state is waited for; a missing one goes to the else branch.
        if (state != null) {
            // Stays FAIL if the wait throws before the line that sets SUCCESS.
            stepStatus = ScriptReturnCode.FAIL;

            // Throws on timeout; the checkpoint flag controls whether the expected-image proof is
            // captured.
            final WatchWrapper ww = waitForState(state, device, helperWait, fsAndT.getCheckPoint());

            // Touching needs a match marked as matched; otherwise nothing is tapped but the step
            // still reports SUCCESS.
            if (ww != null && ww.isMatched()) {
                // The match location is shifted in place by the configured offsets.
                final Point coords = ww.getMatchLocation();
                coords.x += fsAndT.getTouchXOffset();
                coords.y += fsAndT.getTouchYOffset();

                // Hold time comes from the command; the fixed 100 delay is passed as the delay
                // time.
                final KeysHelper holdClick = new KeysHelper();
                holdClick.setHoldTime(fsAndT.getHoldTime());
                // Same hold and delay settings as the other find-and-touch commands.
                holdClick.setDelayTime(100);

                device.sendTouchClick(coords, holdClick);
            }
            // Reached after the wait succeeds, whether or not a tap was sent.
            stepStatus = ScriptReturnCode.SUCCESS;
        } else {
            // STATE_PATH_NOT_FOUND is carried in MAM mode.
            throwResult(ScriptReturnCode.ERROR, "State " + statePath + " not found",
                    MAMErrorList.STATE_PATH_NOT_FOUND);
        }

        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for find text and touch commands.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws ScriptReturn
     ***********************************************************************************************/
    private ScriptReturnCode interpretFindTextAndTouch(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws ScriptReturn {
        // Waits for a generated text state, taps its location plus offsets, and converts
        // unexpected errors into ScriptReturn results.
        final FindTextAndTouch findTextAndTouch = (FindTextAndTouch) element;
        final HelperWait helperWait = new HelperWait(findTextAndTouch);

        try {
            // Returns the match, or throws ScriptReturn if the text is not found.
            final WatchWrapper ww = waitForGeneratedState(device, findTextAndTouch, helperWait);

            if (ww != null && ww.isMatched()) {
                final Point coords = ww.getMatchLocation();
                coords.x += findTextAndTouch.getTouchXOffset();
                coords.y += findTextAndTouch.getTouchYOffset();

                final KeysHelper holdClick = new KeysHelper();
                holdClick.setHoldTime(findTextAndTouch.getHoldTime());
                holdClick.setDelayTime(100);

                device.sendTouchClick(coords, holdClick);
            }
        } catch (ScriptReturn sre) {
            // Rethrown only when failOnTimeout is set; otherwise the step records the code.
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        } catch (Exception e) {
            Log.error(e);
            // Restores the thread's interrupt flag before reporting INTERRUPTED, so callers
            // further up can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new ScriptReturn(this.context, ScriptReturnCode.INTERRUPTED, e.getMessage());
            }
            throw new ScriptReturn(this.context, ScriptReturnCode.ERROR, e.getMessage());
        }
        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for find and touch object commands.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     * @throws ScriptReturn
     ***********************************************************************************************/
    private ScriptReturnCode interpretFindAndTouch(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        // Waits for the generated image state and taps the match location plus offsets; the
        // timeout is tolerated unless failOnTimeout is set.
        final FindAndTouch f_and_t = (FindAndTouch) element;
        final HelperWait helperWait = new HelperWait(f_and_t);

        try {
            // Same generated-state lookup as the other find-and-touch commands.
            final WatchWrapper ww = waitForGeneratedState(device, f_and_t, helperWait);

            if (ww != null && ww.isMatched()) {
                final Point coords = ww.getMatchLocation();
                coords.x += f_and_t.getTouchXOffset();
                coords.y += f_and_t.getTouchYOffset();

                final KeysHelper holdClick = new KeysHelper();
                holdClick.setHoldTime(f_and_t.getHoldTime());
                holdClick.setDelayTime(100);

                device.sendTouchClick(coords, holdClick);
            }
        } catch (ScriptReturn sre) {
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        }
        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for a generated wait event.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     * @throws ScriptReturn
     ***********************************************************************************************/
    private ScriptReturnCode interpretSimpleWaitEvent(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        // Runs a simple wait: a web wait helper is routed through the full WebWait command path,
        // while other helpers wait on the generated state with the same failure composition as the
        // web commands.
        final SimpleWaitEvent swe = (SimpleWaitEvent) element;

        // The active helper is named by class simple name.
        if (swe.getActiveHelperClassName().equals(HelperWebWait.class.getSimpleName())) {
            // Builds an empty command node named WebWait so the element factory creates a WebWait
            // instance.
            final DataNode dataNode = new DataNode("command");
            dataNode.setName("WebWait");
            final WebWait webWait = (WebWait) ElementInstance.elementFactory(dataNode);
            // Copies this command's stored data into the new WebWait so it carries the same
            // settings.
            webWait.fromDataNode(swe.toDataNode(true));
            // Timeout and web wait helper are set explicitly after the copy.
            webWait.setTimeout((int) swe.getTimeout());
            webWait.setHelperWebWait(swe.getAlwaysHelperWebWait());

            // Delegating reuses the DOM setup check and failure handling of interpretWebWait.
            stepStatus = interpretWebWait(webWait, stepStatus, device);
        } else {
            // Non-web helpers wait on the state generated before the run.
            final HelperWait helperWait = new HelperWait(swe);

            try {
                waitForGeneratedState(device, swe, helperWait);
            } catch (ScriptReturn sre) {
                // With failOnTimeout the failure is rebuilt from the command's error settings
                // instead of the wait's own result.
                if (helperWait.isFailOnTimeout()) {
                    String msg = swe.getFailMessage();

                    if (swe.getErrorType() != null && !"".equals(swe.getErrorType())) {
                        final ErrorCode errorCode = ErrorCode.get(this.script.getProject(), swe.getMainCategory(),
                                swe.getErrorType());
                        if (errorCode != null) {
                            // Same composed format as the web commands: category > name(code),
                            // description, then the note.
                            msg = errorCode.getCategory().getName() + " > " + errorCode.getName() + '(' +
                                  errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() +
                                  (!StringUtil.isBlank(msg) ? " \n\n[Notes: " + msg + ']' : "");
                        }
                        // throwResult throws here, so the lines after it in this branch do not
                        // run.
                        throwResult(swe.getMainCategory(), swe.getErrorType(), replaceVariables(msg),
                                swe.getErrorCodeValue());
                    } else {
                        // Without an error type a plain FAIL carries error code value 69900 in MAM
                        // mode.
                        throwResult(ScriptReturnCode.FAIL, replaceVariables(msg), 69900);
                    }
                    throw sre;
                }
                // Without failOnTimeout the step only records the failure code.
                stepStatus = sre.getReturnCode();
            }
        }
        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for generated wait for image events.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     * @throws ScriptReturn
     ***********************************************************************************************/
    private ScriptReturnCode interpretWaitImage(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        // Waits for the generated image state; timeout handling matches interpretWaitAudio.
        final WaitImage waitImage = (WaitImage) element;

        final HelperWait helperWait = new HelperWait(waitImage);
        try {
            waitForGeneratedState(device, waitImage, helperWait);
        } catch (ScriptReturn sre) {
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        }
        return stepStatus;
    }

    /***********************************************************************************************
     * Interpreter for NavTo commands.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param description Current step description.
     * @param device Current device.
     * @throws AsynchronousUserException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     * @throws DeviceExecutionException Forwarded exception.
     ***********************************************************************************************/
    private void interpretNavTo(final ElementInstance element, final ScriptReturnCode stepStatus,
            final String description, final Device device, final DevicePrivilegedAccess access)
            throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        // Navigates to a state: if the state is not already present, sends the key string and
        // waits again, up to the loop count, then runs the failure branches if it never appeared
        // or the default branches if it did.
        final NavTo navTo = (NavTo) element;
        // Reuses the state generated for this command's helper during uploadDataRecurse, or
        // creates one now.
        final com.mc.api.state.State state = generateState(device, navTo);

        if (state != null) {
            final StateHelper stateHelper = new StateHelper(device);
            // Timeout is in seconds; 10 becomes 10000 ms for the StateHelper.
            stateHelper.setTimeout((long) (navTo.getTimeout()) * 1000);
            stateHelper.setDeviceControlHelper(deviceControlHelper);
            // Null when the state never granted privileged access; proof capture is then skipped.
            final StateInterpreterPrivilegedAccess privilegedState = stateAccess.get(state);
            boolean foundState = false;
            LFrame frame = null;
            ElementHelper helper = null;

            try {
                // Errors are suppressed; if the helper cannot be fetched it stays null and the
                // ensemble wait is used.
                helper = state.getHelper(device, true);
            } catch (final Exception ignore) {} // helper stays null

            try {
                // Object helpers are checked on the device's layout; everything else waits through
                // the device's state matching.
                if (helper != null && isObjectHelper(helper)) {
                    frame = waitForObject(device, state, helper, (long) navTo.getTimeout());
                    // waitForObject throws when nothing is found, so reaching this line means the
                    // object was found.
                    foundState = ( null != frame );
                } else {
                    // Throws StateNotFoundException when the state does not appear within the
                    // timeout.
                    device.waitFor(state, stateHelper, this);
                    foundState = true;
                }

                // The first check's match is recorded as proof when the command is a checkpoint.
                if (privilegedState != null) {
                    final WatchWrapper match = privilegedState.getLastStatus(device);
                    if (navTo.getCheckPoint()) {
                        captureExpectedProof(state, device, match);
                    }
                }
            } catch (final StateNotFoundException snfe) {
                // A state with no helper for this device cannot be reached by sending keys, so
                // that case is an ERROR instead of a retry.
                if (stateAccess.get(state).getHelper(device) == null) {
                    final String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) +
                                            " not implemented for device " + "" + device.getDisplayName();
                    throwResult(ScriptReturnCode.ERROR, errorMsg, MAMErrorList.STATE_NOT_FOUND);
                }

                // The failed first check is also kept as proof before the retries.
                if (privilegedState != null) {
                    final WatchWrapper match = privilegedState.getLastStatus(device);
                    if (navTo.getCheckPoint()) {
                        captureExpectedProof(state, device, match);
                    }
                }

                // Each retry sends the keys once and then waits; a loop count of 0 sends nothing
                // and leaves the state not found.
                for (int i = 0; i < navTo.getLoopCount(); ++i) {
                    // Each retry after the first closes the current step and opens a new one, so
                    // every attempt appears as its own step.
                    if (i > 0) {
                        reportStepEnd(stepStatus, description, device);
                        reportStepStart(navTo, device);
                    }
                    // Fresh key settings for each attempt.
                    final KeysHelper holdClick = new KeysHelper();
                    holdClick.setHoldTime(navTo.getHoldTime());
                    holdClick.setDelayTime(navTo.getDelayTime());

                    // Variables in the key string are replaced each time, so a changing variable
                    // can send different keys per attempt.
                    device.sendKeys(replaceVariables(navTo.getVkeyString()), KeyMode.fromString(navTo.getKeyMode()),
                            holdClick);

                    try {
                        if (helper != null && isObjectHelper(helper)) {
                            // The wait after sending keys is the same as the first check.
                            frame = waitForObject(device, state, helper, (long) navTo.getTimeout());
                            foundState = ( null != frame );
                        } else {
                            device.waitFor(state, stateHelper, this);
                            foundState = true;
                        }
                    } catch (final StateNotFoundException snfe2) {
                        // Not found: the retry loop moves on to the next attempt.
                        Log.debug3(getClass(), "NavTo", "State " + state + " is not found");
                        continue;
                    } finally {
                        // Proof is captured for every attempt, found or not, when the command is a
                        // checkpoint.
                        if (privilegedState != null) {
                            final WatchWrapper match = privilegedState.getLastStatus(device);
                            if (navTo.getCheckPoint()) {
                                captureExpectedProof(state, device, match);
                            }
                        }
                    }
                    // A found state ends the retries.
                    break;
                }
            } finally {
                // Interest in the state is released whatever the outcome, so the device stops
                // watching for it.
                access.unregisterInterest(state);
            }

            // Every branch of the matching kind runs, in the order returned by getElementBranches.
            for (final BranchObject bo : navTo.getElementBranches()) {
                // && binds tighter than ||: failure branches run when not found and default
                // branches when found.
                if (!foundState && bo instanceof BranchFailure || foundState && bo instanceof BranchDefault) {
                    interpretBranch(bo);
                }
            }
        } else {
            // No state could be generated for this command; reported with STATE_NOT_FOUND.
            throwResult(ScriptReturnCode.ERROR, "Generated state for " + navTo.getDesc() + " not found",
                    MAMErrorList.STATE_NOT_FOUND);
        }
    }

    // Waits for the object described by the helper; throws when no frame with the object is found.
    private LFrame waitForObject(final Device device, final com.mc.api.state.State state, final ElementHelper helper,
            final long timeoutSecs) throws StateNotFoundException {
        // Reaches the raw device interface for the on-device layout search.
        final DevicePrivilegedAccess privilegedAccess = getDeviceAccess(device);
        // The timeout is in seconds here, unlike the millisecond timeouts of StateHelper.
        final LFrame frame = isObjectStateFound(privilegedAccess.getDeviceInterface().getDeviceIF(), device, helper,
                timeoutSecs);
        final boolean foundObject = (null != frame);
        // Turning a miss into StateNotFoundException lets callers handle object and ensemble waits
        // in one catch.
        if (!foundObject) {
            throw new StateNotFoundException(Script.getCurrentContext(), state);
        }
        return frame;
    }

    /***********************************************************************************************
     * Interpreter for loop commands.
     * 
     * @param element Command to be interpreted.
     * @param stepStatus Current step status.
     * @param description Current step description.
     * @param device Current device.
     * @throws DeviceExecutionException Forwarded exception.
     * @throws InterruptedException Forwarded exception.
     ***********************************************************************************************/
    private void interpretLoop(final ElementInstance element, final ScriptReturnCode stepStatus,
            final String description, final Device device) throws DeviceExecutionException, InterruptedException {
        // Repeats the command's first branch, if it is a BranchLoop, either a fixed number of
        // times or while every expression holds, with an optional maximum on the count.
        final Loop loop = (Loop) element;
        BranchLoop branch = null;
        int loopCount;

        // The maximum applies only when maxLoopEnabled is set.
        loopCount = loop.getMaxLoopCount();
        final boolean maxLoopEnabled = loop.getMaxLoopEnabled();

        final BranchObject[] elementBranches = loop.getElementBranches();

        // Only the first branch serves as the loop body, and only when it is a BranchLoop;
        // otherwise iterations still run and report steps with no body.
        if (elementBranches.length > 0 && elementBranches[0] instanceof BranchLoop) {
            branch = (BranchLoop) elementBranches[0];
        }

        // Conditional mode checks the expressions before each pass.
        if (!loop.getLoopFixedCount()) {
            final HelperExpression[] helperExpressions = loop.getHelperExpression();

            // Without a maximum the loop ends only when an expression stops matching.
            for (int i = 0; !maxLoopEnabled || i < loopCount; i++) {
                boolean doLoop = true;
                for (final HelperExpression helperExpression : helperExpressions) {
                    // The variable name is substituted as written, without adding percent signs,
                    // and compared with the raw expected value. Example: name "%state%" and value
                    // "on" loop while state is "on".
                    if (!replaceVariables(helperExpression.getVariableName()).equals(helperExpression.getVariableValue())) {
                        doLoop = false;
                        break;
                    }
                }

                // With no expressions doLoop stays true, so only the maximum count ends the loop.
                if (!doLoop) {
                    break;
                }

                // From the second pass on, the previous pass's step is closed and a new one
                // opened, so each pass is reported separately.
                if (i > 0) {
                    reportStepEnd(stepStatus, description, device);
                    reportStepStart(loop, device);
                }

                // The body runs as nested steps beneath the loop step.
                if (branch != null) {
                    interpretBranch(branch);
                }
            }
        } else {
            // Fixed mode runs loopCount passes, capped by the maximum when enabled. Example: loop
            // count 5 with an enabled maximum of 3 runs 3 passes.
            for (int i = 0; i < loop.getLoopCount() && ( !maxLoopEnabled || i < loopCount ); ++i) {
                if (i > 0) {
                    reportStepEnd(stepStatus, description, device);
                    reportStepStart(loop, device);
                }
                if (branch != null) {
                    interpretBranch(branch);
                }
            }
        }
    }

	/**
	 * Selects one branch of a Branch command by comparing variables with expected values, records
	 * condition proofs for checkpoints, and runs the selected branch; when nothing matches, it
	 * logs an error and continues.
	 */
	private void interpretBranch(ElementInstance elementInstance, Device device) throws DeviceExecutionException, InterruptedException
	{
		Branch command = (Branch)elementInstance;
		BranchObject selectedBranch = null;
		BranchObject[] branches = command.getElementBranches();
		// Sorted in place with branchCommandBranchComparator, so the selection below sees branches
		// in that order.
		Arrays.sort(branches, ScriptInterpreterUtils.branchCommandBranchComparator);
		for(BranchObject branch: branches) {
			String branchName = branch.getName();
			if (branch instanceof BranchCondition) {
				Condition.ValueCondition cnd = new Condition.ValueCondition();
				BranchCondition condition = (BranchCondition) branch;
				// Single-value conditions compare one variable with one raw expected value.
				if (condition.getSingleValue()) {
					String varName = condition.getVariableName();
					// Bare names get wrapped in percent signs. Example: "mode" becomes "%mode%".
					if (!varName.startsWith("%"))
						varName = "%"+varName+"%";
					// With mode = "fast" in the context this gives "fast", which matches an
					// expected value of "fast".
					String actual = replaceVariables(varName);
					String expected = condition.getVariableValue();
					// A matching single-value condition replaces a default chosen earlier, but not
					// an earlier matching condition.
					if ((selectedBranch == null || selectedBranch instanceof BranchDefault) && 
							actual.equals(expected)) {
						selectedBranch = condition;
					}
					// Every comparison is recorded for the proof, matched or not.
					cnd.addValues(varName, actual, expected);
				} else {
					// Multi-value conditions require every listed variable to match; expected
					// values are substituted here, unlike the single-value case.
					Stringtable multi = condition.getMultiValues();
					boolean allExpressionsTrue = true;
					for(String varName: multi.keys()) {
						// The expected side can itself contain variables.
						String expected = replaceVariables(multi.get(varName));
						if (!varName.startsWith("%"))
							varName = "%"+varName+"%";
						String actual = replaceVariables(varName);
						// Once one comparison fails, the flag stays false for the rest of the
						// list.
						if (!actual.equals(expected) || !allExpressionsTrue) {
							allExpressionsTrue = false;
						}
						cnd.addValues(varName, actual, expected);
					}
					// A multi-value match is taken only while nothing is selected, so a default
					// sorted before it keeps priority.
					if (selectedBranch == null && allExpressionsTrue) {
						selectedBranch = condition;
					}
				}
				// The proof records whether this condition was the one chosen at this point of the
				// scan.
				if (command.getCheckPoint()) {
					captureExpectedProof(branchName, device, cnd, selectedBranch == branch);
				}
			} else if (branch instanceof BranchDefault){
				BranchDefault branchDefault = (BranchDefault)branch;
				// A default applies only if nothing was selected before it; later conditions can
				// still replace it.
				if (selectedBranch == null) {
					selectedBranch = branchDefault;
				}
			}
		}
		// The chosen branch's children run as nested steps.
		if (selectedBranch != null) {
			interpretBranch(selectedBranch);
		} else {
			// No match and no default is logged rather than failing the step.
			Log.error(this.getClass(), "No branch meet a conditions:"+command);
		}
	}
	
	/**
	 * Loops over a dataset variable's records, from a 1-based start to a 1-based end or over all
	 * records, setting DatasetIndex and the current dataset before each pass of the first
	 * BranchLoop.
	 */
	private void interpretLoopDataset(ElementInstance elementInstance, ScriptReturnCode stepStatus, String stepDescription, Device device) throws DeviceExecutionException, InterruptedException
	{
		DatasetVariable dataSet=null;
		LoopDataset loopDataset = (LoopDataset)elementInstance;
		BranchObject[] branches = loopDataset.getElementBranches();
		BranchLoop loopBranch=null;
		String dataSetVariable="";
		// Without a BranchLoop first branch there is nothing to repeat.
		if (branches.length <= 0 || !(branches[0] instanceof BranchLoop)){
			return;
		}
		String	datasetVarName = loopDataset.getDatasetVariableName();
		// The name must contain the dataset component followed by a dot and be longer than that
		// component plus 3 characters; otherwise the command does nothing.
		if((datasetVarName==null) || !datasetVarName.contains(Messages.MSG_COMPONENT_DATASET + '.') ||
			datasetVarName.length() <= Messages.MSG_COMPONENT_DATASET.length()+3){
				return;
		}
		// Drops the enclosing delimiters and splits on dots.
		String[] parts = datasetVarName.substring(1, datasetVarName.length()-1).split("\\.");
		for (int i = 0; i < parts.length; ++i) {
			// Scans for the dataset component itself.
			if (parts[i] == null || !parts[i].equals(Messages.MSG_COMPONENT_DATASET))
				continue;
			// The part after the component names the variable. Example: "%<component>.cities%"
			// gives "cities", and "%proj.<component>.cities%" gives "proj.cities".
			if (parts.length > i+1) {
				dataSetVariable = parts[i +1];
				// A prefix before the component is kept in front of the variable name.
				if (i > 0) {
					dataSetVariable = parts[0] + '.' + dataSetVariable;
				}
				if (dataSetVariable != null) {
					// The dataset is built from the context value of that variable.
					String val = context.get(dataSetVariable);
					if(val != null)
						dataSet=DatasetVariable.createDatasetVariable(val);
				}
			}
			break;
		}
		// A missing dataset clears the index and the current dataset, so later commands do not see
		// stale values.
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
		// All records means indices 0 to count-1.
		if(loopDataset.getLoopAllRecords()) {
			start=0;	
			// An empty dataset keeps end at 0, which still gives one pass with DatasetIndex 0.
			end=dataSet.getNumberOfRecords();
			if(end > 0){
				end--;
			}
		} else {
			try{
				// The value equal to Messages.LoopDatasetPanel_3 selects index 0.
				if(startIndex.equals(Messages.LoopDatasetPanel_3)){
					start=0;
				} else{
					// Numeric values are 1-based in the command and become 0-based here. Example:
					// start "2" and end "4" give indices 1 to 3.
					start=Integer.parseInt(startIndex);
					start--;
				}
				// The value equal to Messages.LoopDatasetPanel_4 selects the last record.
				if(endIndex.equals(Messages.LoopDatasetPanel_4))
				{
					end=dataSet.getNumberOfRecords();
					end--;
				} else {
					end=Integer.parseInt(endIndex);
					end--;
				}
			} catch(Exception e) {
				// A value that fails to parse is logged; start and end keep what was set before
				// the failure.
				Log.error(e);
			}
		}
		// Inclusive range of 0-based record indices.
		for(int recordIndex=start;recordIndex<=end;recordIndex++){
			if (dataSet!=null)
			{
				// Set on every pass, so a nested command that changes the current dataset does not
				// affect later passes.
				context.setCurrentDatasetVariableName(dataSetVariable);
				context.setCurrentDatasetVariable(dataSet);
			}
			// Commands in the body read the current record through DatasetIndex.
			context.put("DatasetIndex", Integer.toString(recordIndex));
			// Each pass after the first becomes its own step.
			if (recordIndex > start) {
				reportStepEnd(stepStatus, stepDescription, device);
				reportStepStart(loopDataset, device);
			}
			if (loopBranch != null)
			{
				interpretBranch(loopBranch);
			}
		}
		// Afterwards the index and current dataset are removed, not restored to any outer values.
		context.remove("DatasetIndex");
		context.setCurrentDatasetVariable(null);
	}
	
	/**
	 * Always throws: with an error type a category-based failure whose message starts with the
	 * code's description, otherwise a plain FAIL.
	 */
	private void interpretFail(ElementInstance elementInstance){
		Fail command = (Fail)elementInstance;
		String description = command.getResultMessage();
		// An empty error type counts as none.
		if(command.getErrorType()!= null && !command.getErrorType().isEmpty())
		{
			ErrorCode  errorCode = ErrorCode.get(script.getProject(), command.getMainCategory(), command.getErrorType());
			if(errorCode != null)
			{
				// The code's description goes first, followed by the user's message.
				description = errorCode.getDescription() + "\n\n" + description;
			}	
			// Carries the command's error code value in MAM mode.
			throwResult(command.getMainCategory(), command.getErrorType(), replaceVariables(description), command.getErrorCodeValue());
		}
		else
		{
			// Plain FAIL with error code value 69900 in MAM mode.
			throwResult(ScriptReturnCode.FAIL, replaceVariables(description), 69900);
		}
	}
	
	/**
	 * Uploads a named application; name, type and application version may contain variables.
	 */
	private void interpretUploadApplication(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		UploadApplication command = (UploadApplication)elementInstance;
		UploadApplicationHelper helper = new UploadApplicationHelper();
		helper.setApplicationName(replaceVariables(command.getapplicationName()));
		helper.setApplicationType(replaceVariables(command.getapplicationType()));
		helper.setApplicationVersion(replaceVariables(command.getapplicationVersion()));
		device.uploadApplication(helper);
	}

	/**
	 * Sends either an application id (as configured) or a text message (variables replaced).
	 */
	private void interpretSendSMS(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		SendSMS command = (SendSMS)elementInstance;
		SMSHelper helper = new SMSHelper();
		// The application flag decides which of the two is sent.
		if (command.getapplication())
			helper.setApplicationID(command.getapplicationId());
		else
			helper.setMessageText(replaceVariables(command.gettextSMS()));
		device.sendSMS(helper);
	}
	
	/**
	 * Waits for a project state named by path, with the command's timeout and failure settings.
	 */
	private ScriptReturnCode interpretWaitState(ElementInstance elementInstance, ScriptReturnCode stepStatus, Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {		
		WaitState command = (WaitState)elementInstance;
		String path = command.getAlwaysHelperWaitState().getPath();
		// A missing path is looked up as "".
		if (path == null) path = "";
		com.mc.api.state.State state = com.mc.api.state.State.get(path);
		ScriptInterpreterUtils.HelperWait helper = new ScriptInterpreterUtils.HelperWait(command);
		// An unknown state is an ERROR with STATE_PATH_NOT_FOUND.
		if (state != null) {
			// Stays FAIL if waitForState throws; it is overwritten only after a successful wait.
			stepStatus = ScriptReturnCode.FAIL;
			waitForState(state, device, helper, command.getCheckPoint());
			stepStatus = ScriptReturnCode.SUCCESS;
		} else throwResult(ScriptReturnCode.ERROR, "State "+path+" not found", MAMErrorList.STATE_PATH_NOT_FOUND);

		return stepStatus;
	}	
	
	/**
	 * Runs another test case from inside this script, unless it is excluded for this device, then
	 * runs the default branch on success or the failure branch otherwise as a new step.
	 */
	private ScriptReturnCode interpretExecuteTestcase(ElementInstance elementInstance,ScriptReturnCode stepStatus, String stepDescription, Device device) throws InterruptedException, DeviceExecutionException {
		ExecuteTestcase command = (ExecuteTestcase)elementInstance;
		String path = command.getPath();
		boolean excluded=false; 
		// Exclusions come from the schedule through the context.
		for (ScheduleExcludedItem exclusion : context.getExclusions()) {
			// Matches on device id and normalized path, ignoring case.
			if (exclusion != null && exclusion.getMcd() == device.getID() &&
				NameUtils.getNormalizedPath(path).equalsIgnoreCase(NameUtils.getNormalizedPath(exclusion.getScript()))) {
				excluded=true;
				break;
			}
		}
		// An excluded test case runs nothing and the step reports NO_RESULT.
		if (!excluded) {
			ScriptReturn testCaseReturn;
			try {
				ScriptResult result = context.getScriptResult();
				DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
				// Null when the run has no schedule, which turns off the status messages below.
				TestSchedule schedule = (TestSchedule)dataAccess.findObject(TestSchedule.class,result.getTestScheduleID());
				// Single-device test cases are tried first, then multi-device ones.
				ITestCase testCase = TestCase.get(path);
				ScriptHelper helper = new TestCaseHelper();
				// Not a single-device test case: look for a multi-device one with that path.
				if(testCase == null) {
					testCase = MultiDeviceTestCase.get(path);
					if (testCase != null) {
						MultiDeviceTestCaseHelper multiHelper = new MultiDeviceTestCaseHelper(); 
						// Only a test cycle script has cycle XML from which secondary devices can
						// be read.
						if (script instanceof TestCycleInterpreter) {
							try {
								InputStream input = ((TestCycleInterpreter)script).getTestCycleData();
								InterpretedTestCycleXMLParser parser = new InterpretedTestCycleXMLParser();
								parser.parse(input);
								// Devices outside the project are filtered out before the mapping
								// is read.
								parser.filterOutMCDs(script.getProject().getDevices());
								Map<Integer, Map<String,Integer>> deviceMaps = parser.getSecondaryDeviceMaps();
								// The mapping is keyed by this primary device's id.
								Map<String, Integer> secondaryDeviceMap = deviceMaps.get(device.getID());
								if (secondaryDeviceMap != null) {
									for(Map.Entry<String, Integer> entry: secondaryDeviceMap.entrySet() ) {
										try {
											// A secondary device that cannot be found is logged
											// and skipped.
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
				// Neither kind found: thrown here and caught below, so the failure branch runs.
				if (testCase == null) {
					throw new ScriptReturn(context, ScriptReturnCode.FAIL, "Test case " + path + " not found");
				}
				helper.setPrimaryDevice(device);
				// Add Parameters to Helper
				for (Map.Entry<String, String> param : context.entrySet()) {
					helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
				}
				// Add locally defined script parameters
				for (HelperScriptParam param : command.getHelperScriptParam()) {
					// Command parameters are set after the context ones, so a parameter with the
					// same name overrides the context value.
					helper.setParameter(param.getName(), replaceVariables(param.getValue()));
				}
				
				// With incremental results and a schedule, a RUNNING status is sent before the
				// test case starts.
				if (schedule!=null && context.getSaveIncrementalResults()) {
					ScheduleExecutionStatus status = new ScheduleExecutionStatus();
					status.setScheduleID(schedule.getID());
					status.setCustomerID(schedule.getCustomerID());
					status.setTriggerID(result.getScheduleTriggerID());
					status.setPrimaryDeviceMCD(device.getID());
					status.setStatus(ScheduleRunStatus.RUNNING.toString());
					// Sent through the data network of the global data access.
					status.send(dataAccess.getDataNetwork());
				}
				helper.setPrimaryDevice(device);
				
				// Context secondary devices are set after any found through the cycle XML, so a
				// name present in both takes the context's device.
				Map<String, Device> secondaryDevices = context.getSecondaryDevices();
				for (String secondaryName: secondaryDevices.keySet()) {
					helper.setSecondaryDevice(secondaryName, secondaryDevices.get(secondaryName));
				}
				
				// Runs the nested test case and waits for its result.
				ScriptResult testCaseResult = testCase.execute(helper);
				testCaseReturn = testCaseResult.getReturn();
				// With incremental results the nested result is saved right away under this
				// cycle's run.
				if (context.getSaveIncrementalResults()) {
					String dataNodePath = DataNodeUtils.buildPath("testcycle", "ob_testcycle_id");
					// The test cycle id is read from the script node at testcycle/ob_testcycle_id.
					String testCycleID = DataNodeUtils.getValue(scriptNode, dataNodePath);
					Testcycle testCycle=null;
					try {
						// A missing id looks up 0; a non-numeric one is logged and leaves
						// testCycle null.
						testCycle = (Testcycle)dataAccess.findObject(Testcycle.class, (testCycleID != null) ? Integer.parseInt(testCycleID) : 0L);
					} catch (NumberFormatException e) {
						Log.error(e);
					}
					if (testCycle!=null) {
						TestCycleResultManager manager = new TestCycleResultManager(dataAccess, schedule, null);
						long testCycleRun = result.getRunID();
						// In append mode the result joins the latest existing run instead of this
						// run's id.
						if (context.getAppendResult()==true) {
							TestResult[] results = testCycle.getTestResults();
							// Sorts by test cycle run id in descending order.
							Comparator<TestResult> resultComparator = new Comparator<TestResult>() {
								public int compare(TestResult o1, TestResult o2) {
									return Long.valueOf(o2.getTestcycleRunID()).compareTo(Long.valueOf(o1.getTestcycleRunID()));
								}
							};
							Arrays.sort(results, resultComparator);
							// The highest non-zero run id is used. Example: runs 7, 9 and 3 give
							// 9.
							if (results.length>0 && results[0]!=null && results[0].getTestcycleRunID()!=0) {
								testCycleRun=results[0].getTestcycleRunID();
							}
						}
						// Saved with the chosen run id.
						manager.saveToDatabase(testCaseResult, result, testCycle, true, testCycleRun, null);
						// A RESULT_AVAILABLE status follows once a schedule exists, carrying the
						// test result id.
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
			// A successful return selects the default branch; anything else selects the failure
			// branch.
			if (testCaseReturn.isSuccess()) branch = command.getAlwaysBranchDefault();
			else branch = command.getAlwaysBranchFailure();
			// The current step is closed with the nested test case's own return code.
			reportStepEnd(testCaseReturn.getReturnCode(), stepDescription, device);		
			// The branch name is appended to the command's description for the step that follows.
			command.setDesc(command.getDesc()+" ("+branch.getName()+")");
			// The new step is closed by interpretElementRecurse's finally block with this method's
			// stepStatus.
			reportStepStart(command, device);
			interpretBranch(branch);			
		} else {
			// Excluded runs still get a step, marked NO_RESULT.
			stepStatus = ScriptReturnCode.NO_RESULT;
		}
		return stepStatus;
	}
	
	/**
	 * Requests a queue id from the server; on any failure it logs and returns a random number from
	 * 10000 to 10999.
	 */
	private int GetQueueId()
	{
		try
		{
			DataAccess dataAccess =  GlobalContext.getGlobalContext().getDataAccess();
			GetQidRequest request = new GetQidRequest();
			// Synchronous request over the global data network.
			GetQidResponse response = GetQidResponse.factory(request.sendSync(dataAccess.getDataNetwork()));
			Log.info("qid from DB" + response.getQid());
			return response.getQid();
		}
		catch(Exception ex)
		{
			Log.error(ex.getMessage());
			// Fallback range comes from nextInt(1000) + 10000.
			Random  rand = new Random();
			return rand.nextInt(1000) + 10000;
		}
	}

	/**
	 * Runs a cleanup action with the context variables as parameters; a failure stops the script
	 * unless the command allows continuing, in which case the step records the failure code.
	 */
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
				// Context variables are passed with their values substituted.
				helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
			}
			helper.setPrimaryDevice(device);			
			// Unlike ExecuteAction, no recording is started around the action.
			ScriptResult actionResultObj = action.execute(helper);
			actionResult = actionResultObj.getReturn();
		} catch (ScriptFailureException e) {
			actionResult = new ScriptReturn(context, e);
		} catch (ScriptReturn e) {
			actionResult = e;
		}
		// Any non-success result counts as a failure.
		if (!actionResult.isSuccess()) {
			// Thrown as it is, so the action's own code and message end the run.
			if (command.getContinueOnFailure() == false) {
				throw actionResult;
			}
			// Continuing: only this step is marked with the action's code.
			stepStatus = actionResult.getReturnCode(); 
		}
		return stepStatus;
	}	

	/**
	 * Runs an action with the context and command parameters and the current dataset, wraps it in
	 * a recording of the command's proof type, then stops the recording and passes on any result
	 * other than a non-terminating success.
	 */
	private void interpretExecuteAction (ElementInstance elementInstance, Device device) throws DeviceExecutionException, InterruptedException, ScriptReturn 
	{		
		// Set when the action fails while the context's step-fail status is already true; the
		// failure is then not thrown.
		boolean continueOnFailure = false;
		ExecuteAction command = (ExecuteAction)elementInstance;
		String path = command.getPath();
		ScriptInterpreterUtils.HelperRecording recording = null;
		ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = null;
		ScriptReturn actionResult;
		try {
			Action action = Action.get(path);
			ActionHelper helper = new ActionHelper();
			// Resolved from the command's proof type; unknown strings give NONE.
			captureType = findCaptureType(command);
			// Add Parameters to Helper
			for (Map.Entry<String, String> param : context.entrySet()) {
				helper.setParameter(param.getKey(), replaceVariables(param.getValue()));
			}
			// Add locally defined script parameters
			for (HelperScriptParam param : command.getHelperScriptParam()) {
				// Command parameters override context variables with the same name.
				helper.setParameter(param.getName(), replaceVariables(param.getValue()));
			}
			helper.setPrimaryDevice(device);						
			// The action sees the dataset and variable name of an enclosing dataset loop.
			helper.setDataSetVariableName(context.getCurrentDatasetVariableName());
			helper.setDataSetvariable(context.getCurrentDatasetVariable());
			// Start recording
			if (captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE) {
				// Interval images need the interval-aware recording; all other types, NONE
				// included, use the base recording.
				recording = new ScriptInterpreterUtils.ImageIntervalRecording(device, command);
			} else {
				recording = new ScriptInterpreterUtils.HelperRecording(device, command);
			}
			// Registered under its capture type, moving any earlier recording of that type to the
			// older list.
			addActiveRecording(captureType, recording);
			// Started just before the action so the capture spans its execution.
			recording.startRecording();
			// Execute the ACTION
			ScriptResult actionResultObj = action.execute(helper);
			actionResult = actionResultObj.getReturn();
			// Failures that only mark the step are detected here.
			if( actionResult.isFail() ){
				// Only an existing step-fail flag lets the failure pass without throwing.
				if (context.getStepFailStatus() == true){
				    continueOnFailure = true;
				    context.setStepFailStatus(true); 
				}
			}
		} catch (ScriptFailureException e) {
			// Lookup or execution failures become the result, so the recording below is still
			// stopped.
			actionResult = new ScriptReturn(context, e);
		} catch (ScriptReturn e) {
			actionResult = e;
		}
		// Null when an exception struck before the capture type was resolved; then nothing was
		// registered.
		if (captureType != null) {
			// Removes this command's recording and brings back any older recording of the same
			// type.
			ScriptInterpreterUtils.HelperRecording removedRecording = removeActiveCature(captureType);
			// A different recording here means an overlapping recording of this type changed the
			// active entry during the action; it is logged.
			if (removedRecording != recording) {
				Log.error("wrong recording was removed. RemovedRecording: "+
						removedRecording+", ActualRecording:"+recording);
			}
		}
		// Stops the recording and captures its proof; a null recording is ignored.
		stopRecording(recording, device);
		// Success with the stop flag also leaves the action, so a terminating Success inside the
		// action ends this script too.
		if (!(actionResult.isSuccess() && !actionResult.isStopScript()) ) {
			// Tolerated failure: the step finishes normally.
			if( continueOnFailure ){
				return;
			}
			throw actionResult;
		}
	}
	
	/**
	 * Stores the value computed by getAdvancedSetVariableValue under the command's variable name,
	 * as given.
	 */
	private void interpretAdvancedSetVariable(ElementInstance elementInstance, Device device)
	{
		AdvancedSetVariable command = (AdvancedSetVariable)elementInstance;
		context.put(command.getVariableName(), getAdvancedSetVariableValue(command, device));
	}
	
	/**
	 * Only the hard-coded value helper is supported; its value is variable-substituted.
	 */
	private String getAdvancedSetVariableValue(AdvancedSetVariable command, Device device)
	{
		String activeHelper = command.getActiveVariableHelper();
		// Helpers are identified by class simple name.
		if (isActive(activeHelper, HelperHardcodedValue.class))
		{
			HelperHardcodedValue hardcodedValue = command.getAlwaysHelperHardcodedValue();
			return replaceVariables(hardcodedValue.getValue());
		}
		else
		{
			// Other helper names raise a runtime exception, which interpretElementRecurse reports
			// as ERROR; findElementInstructions calls this too, so the failure can also come while
			// reporting the step start.
			throw new RuntimeException("Programming error: unknown helper: " + activeHelper);
		}
	}
	
	/**
	 * Plays DTMF tones, sends a numeric tone sequence as keys, or plays a stored audio reference,
	 * depending on the command's flags.
	 */
	private void interpretPlayAudio(ElementInstance elementInstance, Device device) throws DeviceExecutionException
	{
		PlayAudio command = (PlayAudio) elementInstance;
		// DTMF takes priority over the numeric flag.
		if (command.getIsDTMF())
		{
			// The tone duration is passed for both duration arguments.
			AudioHelper helper = new AudioDTMFHelper(command.getToneSequence(),
					command.getToneDuration(), command.getToneDuration());

			helper.setWaitParameters(command.getHelperPlayAudio().getRunNextComImmediate(), command.getHelperPlayAudio().getNextComWaitTime() );
			device.playAudio(helper);
		}
		else if (command.getIsNumeric())
		{
			// Numeric tones are sent as key presses that use the tone duration as the hold time.
			KeysHelper keyHelper = new KeysHelper();
			keyHelper.setHoldTime(command.getToneDuration());
			// Fixed 500 delay between keys.
			keyHelper.setDelayTime(500);
			keyHelper.setWaitForCompletion(true);
			// Either "run next" setting stops the key send from waiting for completion.
			if (command.getRunNextCommand())
			{
				keyHelper.setWaitForCompletion(false);
			}
			// The immediate-run option of the audio helper has the same effect.
			if (command.getHelperPlayAudio().getRunNextComImmediate())
			{
				keyHelper.setWaitForCompletion(false);
			}			
						
			device.sendKeys(replaceVariables(command.getToneSequence()), KeyMode.fromString(command
					.getKeyMode()), keyHelper);
		}
		else if(command.getHelperPlayAudio() != null)
		{
			// Plays the audio header referenced by the helper with the "DAT" type.
			AudioHelper helper = new AudioReferenceHelper(command.getHelperPlayAudio().getAudioHeaderId(), "DAT");
			helper.setWaitParameters(command.getHelperPlayAudio().getRunNextComImmediate(), command.getHelperPlayAudio().getNextComWaitTime() );
			device.playAudio(helper);
		}
	}
	
	/**
	 * Extracts text through a text helper on the command, or nested in its extract-text helper,
	 * processes it into a value, stores it in a variable and records both the raw and processed
	 * text as proofs.
	 */
	private void interpretExtractText(ElementInstance elementInstance, Device device)
	{
		String variable = "";
		String extractedText = null;
		String processedText = null;
		TextHelper textHelper = null;
		ExtractText extractText = (ExtractText) elementInstance;
		HelperWaitText helper = extractText.getHelperWaitText();

		// A wait-text helper directly on the command takes precedence.
		if(helper!=null)
		{
			textHelper = TextUtils.createTextHelper(helper);
			variable = extractText.getVariable();
			// Without a variable on the command the nested extract-text helper supplies both the
			// variable and the processing rules.
			if (StringUtil.isBlank(variable) && extractText.getHelperExtractText() != null)
			{
				variable = extractText.getHelperExtractText().getVariable();
				extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
				processedText = TextUtils.processExtractedText(extractedText, extractText.getHelperExtractText(), context);
			}
			else
			{
				// Here the command itself supplies the processing rules.
				extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
				processedText = TextUtils.processExtractedText(extractedText, extractText, context);
			}
		}
		// The wait text settings are nested in the extract text helper
		else if(extractText.getHelperExtractText()!=null)
		{
			// The wait-text settings come from inside the extract-text helper.
			textHelper = TextUtils.createTextHelper(extractText.getHelperExtractText().getHelperWaitText());
			variable = extractText.getHelperExtractText().getVariable();
			extractedText = getDeviceAccess(device).getDeviceInterface().extractText(textHelper);
			processedText = TextUtils.processExtractedText(extractedText, extractText.getHelperExtractText(), context);
		}
		// Names of at least 3 trimmed characters lose their first and last character. Example:
		// "%price%" becomes "price".
		if(variable!=null && variable.trim().length()>=3)
		{
			variable = variable.substring(1, variable.length()-1);
		}
		// Nothing is stored when no helper produced text.
		if(variable!=null && processedText!=null)
		{
			context.put(variable, processedText);
		}
		// Placeholders let the proofs below still be recorded when nothing was set up.
		if(extractedText == null)
		{
			extractedText = "Extract Text command not setup";
		}
		if(processedText == null)
		{
			processedText = "Extract text command not setup";
		}
		
		// Both proofs are added in every case, after the variable was stored.
		context.getScriptResult().growProof(device.getID(), extractedText,
				"Extracted Text", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
		context.getScriptResult().growProof(device.getID(), processedText,
				"Value saved to " + variable, ThreadUtils.getCurrentStackTrace(), new Date().getTime());
		
	}

	/**
	 * Sends keys, either replaying recorded key entries with their own timing or one key string,
	 * then optionally waits for the image state generated for the command.
	 */
	private ScriptReturn.ScriptReturnCode interpretSendKeys(ElementInstance elementInstance,
			ScriptReturn.ScriptReturnCode stepStatus, Device device)
			throws DeviceExecutionException, AsynchronousUserException, InterruptedException, ScriptReturn
	{
		SendKeys command = (SendKeys) elementInstance;
		// Recorded mode sends each recorded entry in order with its own hold, delay and key mode.
		if (command.getUseRecorded())
		{
			// Each recorded entry is sent with its own hold and delay times.
			for (HelperKeyRecordTime helper : command.getHelperKeyRecordTime())
			{
				KeysHelper keyHelper = new KeysHelper();
				keyHelper.setHoldTime(helper.getHoldTime());
				keyHelper.setDelayTime(helper.getDelayTime());
				// The touch-down-only option applies to every replayed entry.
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
			// Single key string with the command's timing.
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
		// The optional wait runs after the keys are sent.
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
					// Rethrown only with failOnTimeout; otherwise the step records the code.
					throw result;
				}
				stepStatus = result.getReturnCode();
			}
		}
		return stepStatus;
	}

    /**
     * Builds the hardware helper for the extension number and switches it to the connect state;
     * unknown numbers are logged and nothing is sent.
     */
    private void interpretHardware(ElementInstance elementInstance, Device device)
            throws DeviceExecutionException
    {
        Hardware command = (Hardware) elementInstance;
        // The same flag sets the helper state below and the SIM switch state.
        boolean connectHardware = command.getConnectSwitch(); // true if enabled, false if disabled
        HardwareHelper helper = null;
        // Numbers match the CHARGER to ORIENTATION constants of this class.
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
                // The SIM switch also needs the selected card id.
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
                // Orientation also carries the orientation value and a send string.
                HardwareHelper.OrientationHelper orientationHelper = new HardwareHelper.OrientationHelper();
                orientationHelper.setOrientation(command.getOrientationState());
                orientationHelper.setSendString(command.getSendString());
                helper = orientationHelper;
                break;
            // Unknown numbers leave helper null, so nothing is sent.
            default:
                Log.error("Unrecognized hardware command: " + command.getExtensionNum());
                break;
        }
        // Every recognized helper gets the connect flag before the device applies it.
        if (helper != null)
        {
            helper.setState(connectHardware);
            device.setHardwareState(helper);
        }
    }
    
    /**
     * Captures images or video as proof when the target is PROOF; other targets do nothing, and an
     * unknown active helper raises a runtime exception.
     */
    private void interpretCaptureFromDevice(CaptureFromDevice command, Device device)
    	throws DeviceExecutionException, InterruptedException, AsynchronousUserException
    {
		String activeHelper = command.getActiveCaptureHelper(); 
		// valueOf throws IllegalArgumentException for a name that is not a CaptureTarget constant.
		CaptureTarget target = CaptureTarget.valueOf(command.getCaptureTarget());
		
		// The image helper path handles the last, scrolling and interval image types.
		if (isActive(activeHelper, HelperExtractImage.class))
		{
		    // Only the PROOF target captures anything here.
		    if (target == CaptureTarget.PROOF)
		    {
			    HelperExtractImage helper = command.getAlwaysHelperExtractImage();
				// Capture types without a case here do nothing.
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
				        // Same interval scheme as TakeSnapshot: one frame per interval while below
				        // the duration, then a final frame.
				        for (int i = 0; i < helper.getDuration(); i += helper.getInterval())
				        {
				            frameIDs.add(device.getCurrentFrameIndex());
				            sleep(device, 1000L * helper.getInterval());
				        }
				        // Final frame taken after the last wait.
				        frameIDs.add(device.getCurrentFrameIndex());
				        device.captureServerImages(frameIDs);
		    			break;
		    		}
				}
		    }
		}
		else if (isActive(activeHelper, HelperExtractVideo.class))
		{
		    // The video helper path also needs the PROOF target.
		    if (target == CaptureTarget.PROOF)
		    {
			    HelperExtractVideo helper = command.getAlwaysHelperExtractVideo();
			    ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(helper.getCaptureType());
			    // Start frame taken before the wait, so the clip covers the whole duration.
			    int startFrame = device.getCurrentFrameIndex();
				switch (captureType)
				{
					case VIDEO:
		    		{
		    			VideoHelper videoHelper = new VideoHelper(helper.getFrameRate(), VideoHelper.VideoType.MPEG);
		    			videoHelper.setWaitForUpload(false);
		    			videoHelper.setIncludeAudio(helper.getIncludeAudio());
                        // Waits the capture duration in seconds through the device before cutting
                        // the clip.
                        sleep(device, helper.getCaptureDuration() * 1000L);
		    			device.captureVideo(startFrame, device.getCurrentFrameIndex(), videoHelper);
		    			break;
		    		}
				}
		    }
		}
		else
		{
		    // Helper names are checked by class simple name.
		    throw new RuntimeException("Programming error: unknown capture helper: " + activeHelper);
		}
    }
    
    /**
     * Uploads an application by SMS link, from a stored application by cable or SMS, or from local
     * files, depending on the active upload helper.
     */
    private void interpretAdvancedUploadApp(AdvancedUploadApp command, Device device)
			throws DeviceExecutionException
    {
        String activeHelper = command.getActiveUploadHelper();
        // A URL upload is sent as an SMS whose text is the substituted URL.
        if (isActive(activeHelper, HelperUploadUrl.class))
        {
            HelperUploadUrl urlSpec = command.getAlwaysHelperUploadUrl();
            SMSHelper smsHelper = new SMSHelper();
            // The URL may contain variables.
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
            // valueOf throws for a name that is not an UploadType constant; upload types other
            // than the two below do nothing.
            UploadApplicationHelper.UploadType uploadType = UploadApplicationHelper.UploadType.valueOf(command.getUploadType());
            // Cable upload and SMS upload use different device calls.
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
            // File uploads build a temporary application from the listed files.
            HelperUploadFile fileSpec = command.getAlwaysHelperUploadFile();
            AddAndUploadApplicationHelper helper = new AddAndUploadApplicationHelper();
            // Comma-separated paths, each turned into a File as written.
            String[] fileStrs = fileSpec.getFileLocation().split(",");
            ArrayList<File> files = new ArrayList<File>();
            for (int i = 0; i < fileStrs.length; i++) {
            	files.add(new File(fileStrs[i]));
            }
            helper.setApplicationFiles(files);
            // The random suffix keeps names from colliding; the application is removed again after
            // upload.
            helper.setApplicationName("Application_from_file" + Math.random());
            helper.setApplicationVersion("1");
            // Removal after upload keeps these temporary applications from piling up.
            helper.setRemoveAfterUpload(true);
            helper.setApplicationType(ApplicationType.valueOfString(fileSpec.getApplicationType()));
            helper.setEnabling(fileSpec.getsignAndEnableApplication());
            // Sign-and-enable also implies signing.
            helper.setSigning(fileSpec.getsignApplication() || fileSpec.getsignAndEnableApplication());
            device.addAndUploadApplication(helper);
        }
        else
        {
            // Helper names are checked by class simple name.
            throw new RuntimeException("Programming error: unknown upload helper: " + activeHelper);
        }
    }
    
    /**
     * Repeats the first BranchLoop a fixed number of times, while conditions hold, or once per
     * dataset record, depending on the active loop helper.
     */
    private void interpretAdvancedLoop(AdvancedLoop command, Device device, ScriptReturn.ScriptReturnCode stepStatus, String stepDescription)
            throws DeviceExecutionException, InterruptedException
    {
        BranchLoop loopBranch = null;
        BranchObject[] branches = command.getElementBranches();
        // Only a BranchLoop in first position serves as the body.
        if (branches.length > 0) {
        	if (branches[0] instanceof BranchLoop) {
        		loopBranch = (BranchLoop) branches[0];
        	}
        }
        
        String activeLoopHelper = command.getActiveLoopHelper(); 
        // A positive configured count wins; otherwise the count comes from a string that may
        // contain variables.
        if (isActive(activeLoopHelper, HelperLoopFixed.class))
        {
            HelperLoopFixed helper = command.getAlwaysHelperLoopFixed();
            int iterationCount;
            // A positive integer count is used directly.
            if (helper.getIterationCount() > 0)
            {
            	iterationCount = helper.getIterationCount();
            }
            else
            {
            	try {
					// Example: "%n%" with n = 4 gives 4 passes.
					iterationCount = Integer.parseInt(TextUtils.replaceVariables(helper.getIterationCountString(), context));
				} catch(Exception ee) { // could not parse to int: default to one iteration
					// An unparseable count falls back to one pass.
					iterationCount = 1;
				}
            }
            // Each pass after the first becomes its own step.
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
			// Same priority as the fixed count: a positive number first, then the substituted
			// string.
			if(helper.getMaxLoopCount() > 0)
			{
				maxLoopCount = helper.getMaxLoopCount();
            }
            else
            {
            	try {
            		// A string that yields -1 or less turns the limit off.
            		maxLoopCount = Integer.parseInt(TextUtils.replaceVariables(helper.getMaxLoopCountString(), context));
            	} catch (Exception ee) {
            		// Unparseable strings fall back to a limit of 5.
            		maxLoopCount = 5;
            	}
            }
            
			// Example: -1 removes the limit, so the loop ends only when a condition fails.
			boolean maxLoopEnabled = maxLoopCount > -1;
			
			// Checks the conditions before each pass.
			for(int i = 0; !maxLoopEnabled || i < maxLoopCount; i++)
			{
            	boolean conditionMatched = true;
            	for(HelperExpression expression : expressions)
            	{
            		String varName = expression.getVariableName();
            		// Bare names are wrapped in percent signs, as in branch conditions.
            		if(!varName.startsWith("%"))
            		{
            			varName = "%" + varName + "%";
            		}
            		// Expected values are compared as written, without substitution.
            		if(!replaceVariables(varName).equals(expression.getVariableValue()))
            		{
            			conditionMatched = false;
            			break;
            		}
            	}
            	
            	// All expressions must match for the pass to run; the first mismatch ends the
            	// loop.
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
        	// Dataset mode walks records by 0-based index and restores the outer dataset context
        	// afterwards.
        	HelperLoopDataset helper = command.getAlwaysHelperLoopDataset();
       		String dataSetVariableName = helper.getDatasetVariableName();
            // The helper's name is looked up directly in the context.
            String dataSetVariableValue = context.get(dataSetVariableName);
            // Saved so nested dataset loops do not disturb an enclosing loop's index.
            String currContextDataSetIndex = context.get("DatasetIndex");
            // Saved and restored after the loop.
            DatasetVariable currContextDataSet = context.getCurrentDatasetVariable();
        	// A blank dataset value skips the passes but still restores the saved context.
        	if (!StringUtil.isBlank(dataSetVariableValue))
        	{
                DatasetVariable dataSet = DatasetVariable.createDatasetVariable(dataSetVariableValue);
                int start = 0;
                int end = 0;
                // All records means 0 to count-1; an empty dataset gives end -1 and no passes.
                if (helper.getLoopAllRecords())
                {
                    start = 0;
                    end = dataSet.getNumberOfRecords() - 1;
                }
                else
                {
                    // Indices here are 0-based, unlike LoopDataset, and "LastElement" selects the
                    // final record; an empty start stays 0.
                    if ("LastElement".equals(helper.getLoopStartIndex())) start = dataSet.getNumberOfRecords() - 1;
                    else if (!helper.getLoopStartIndex().equals("")) start = Integer.parseInt(helper.getLoopStartIndex());
                    String endIndex = helper.getLoopEndIndex();
                    // End is clamped to the last record. Example: 5 records with start "1" and end
                    // "10" give indices 1 to 4; an empty end stays 0.
                    if("LastElement".equals(endIndex)) end = dataSet.getNumberOfRecords() - 1;
                    else if(!helper.getLoopEndIndex().equals("")) end = Math.min(Integer.parseInt(endIndex), dataSet.getNumberOfRecords() - 1);
                }
                // Saved so the outer loop's dataset name comes back afterwards.
                String currContextDatasetVariable = context.getCurrentDatasetVariableName();
                // Inclusive range; an end below the start gives no passes.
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
                // Restored only on this path, where the name was changed.
                context.setCurrentDatasetVariableName(currContextDatasetVariable);
            }
            // Restores the outer index or removes it if there was none.
            if (StringUtil.isBlank(currContextDataSetIndex))
            {
                context.remove("DatasetIndex");
            }
            else
            {
                context.put("DatasetIndex", currContextDataSetIndex);
            }
            // The outer dataset object comes back even when no passes ran.
            context.setCurrentDatasetVariable(currContextDataSet);
        }
        else
        {
            // Helper names are checked by class simple name.
            throw new RuntimeException("Programming error: unknown active loop helper: " + activeLoopHelper);
        }
    }
    
    /**
     * Prepares the branches of a wait event: orders them, attaches each branch's saved state
     * either as an ensemble watch or as an on-device object wait, and turns web wait helpers into
     * operations. Returns how many web operations were created.
     */
    private int arrangeBranchesIntoWaitStates(BranchObject[] branches, Device device, ArrayList<Operation> operations,
    		Map<BranchObject, com.mc.api.state.State> branchWatches, Map<Operation, com.mc.api.state.State> operationStates, int waitWebTimeOut,
    		Map<BranchObject, ElementHelper> waitObjectHelpers)
    {
    	int numberOfWebOperations = 0;
        // Sorted in place with branchComparator; lookThroughBranchesForMatch later walks the same
        // array in this order.
        Arrays.sort(branches, ScriptInterpreterUtils.branchComparator);
        for (int i = 0; i < branches.length; i++)
        {
            BranchObject branch = branches[i];
            ElementHelper helper = InterpreterUtils.findHelper(branch);
            // Present only for helpers whose state was generated before the run.
            com.mc.api.state.State state = states.get(helper);
            // generateState finds this helper in states, reuses the same state and uploads it
            // again for this device.
            if (state != null)
            {
            	// A saved state for this helper is generated again for the current device
               	state = generateState(helper, device, branch);
            }
            // Branches without a state get no watch; a web wait can still serve them through its
            // operation.
            if (state != null)
            {
            	populateBranchWatches(device, branchWatches, waitObjectHelpers, branch, helper, state);
            }
            // Web wait branches also become operations run on the background thread.
            if (helper instanceof HelperWebWait)
            {
                numberOfWebOperations++;
                // Timeout in milliseconds, taken from the wait event.
                Operation operation = createOperation((HelperWebWait) helper, waitWebTimeOut);
                operations.add(operation);
                if (state != null)
                {
                	operationStates.put(operation, state);
                }
            }
        }
        // Later compared with the count of uploaded watches to decide whether the ensemble wait is
        // needed.
        return numberOfWebOperations;
    }
    
	/**
	 * Routes a branch either to the on-device object waiter or to the ensemble watches.
	 */
	private void populateBranchWatches(Device device, Map<BranchObject, com.mc.api.state.State> branchWatches,
			Map<BranchObject, ElementHelper> waitObjectHelpers, BranchObject branch, ElementHelper helper, com.mc.api.state.State state)
	{
		// A wait-state helper wrapping an object helper is replaced by that object helper before
		// the check.
		if (isObjectHelper(helper = getStateObjectHelper(helper, state, device)))
		{
			waitObjectHelpers.put(branch, helper);
		}
		else
		{
			branchWatches.put(branch, state);
		}
	}
	
	/**
	 * For wait-state helpers, looks inside the referenced state for an object helper and returns
	 * it; otherwise returns the helper unchanged.
	 */
	private ElementHelper getStateObjectHelper(ElementHelper helper, com.mc.api.state.State state, Device device)
	{
		// If this is just a state, get a wrapped
		// helper if it is an object helper
		if (helper instanceof HelperWaitState)
		{
    		// Access is requested first so the state can answer getHelper.
    		state.requestPrivilegedAccess(this);
			try
			{
				// Errors are suppressed; a failing lookup falls through to the catch and keeps the
				// given helper.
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
		// Returns the given helper whenever no object helper was found.
		return helper;
	}

   /**
    * Starts the web operations on the background thread and waits, up to 120 seconds, until the
    * task has begun; returns null when there are no operations.
    */
   private Future<Boolean> startWebOperations(final CountDownLatch startWebOperationLatch, final ArrayList<Operation> operations, final Device device, final double timeout) throws InterruptedException {
      Future<Boolean> webWaitResult = null;
      // No operations: nothing is submitted and null is returned.
      if(!operations.isEmpty()) {
         Callable<Boolean> webWait = new Callable<Boolean>() {
            public Boolean call() {
               return ScriptInterpreterHelper.this.handleWebWait(device, operations, (int)timeout, startWebOperationLatch);
            }
         };
         // Runs on the single webtest thread, so web operations from different wait events run one
         // after another.
         webWaitResult = this.webWaitEventExecutor.submit(webWait);

         try {
            // handleWebWait counts the latch down first, so this returns once the task starts or
            // 120 seconds pass.
            startWebOperationLatch.await(120L, TimeUnit.SECONDS);
         } catch (Exception e) {
            // Any problem while waiting is reported as InterruptedException.
            throw new InterruptedException(e.getMessage());
         }
      }

      // The caller reads this future in waitForWebEvents.
      return webWaitResult;
   }

   /**
    * Copies every watched state into the search list and reports whether all of them granted
    * privileged access, which chooses between the upload-id wait and the polling wait.
    */
   private boolean moveWatchesIntoSearchesAndCheckForInterpreted(Map<BranchObject, com.mc.api.state.State> branchWatches, List<com.mc.api.state.State> searches) {
      // With no watched states the result stays true.
      boolean interpreted = true;

      for(com.mc.api.state.State state : branchWatches.values()) {
         searches.add(state);
         // A single state without access switches the whole wait to polling.
         if(!this.stateAccess.containsKey(state)) {
            interpreted = false;
         }
      }

      return interpreted;
   }

   /**
    * Waits for whichever branch of a wait event happens first: web operations in the background,
    * on-device object waits, and ensemble watches, then releases the watches and runs the chosen
    * branch.
    */
   private void interpretWaitEventBranches(BranchObject[] branches, double timeout, ElementInstance command, Device device) throws DeviceExecutionException, InterruptedException {
      CountDownLatch startWebOperationLatch = new CountDownLatch(1);
      DeviceIF deviceIF = getDeviceAccess(device).getDeviceInterface().getDeviceIF();
      ArrayList<Operation> operations = new ArrayList<Operation>();
      Future<Boolean> webWaitResult = null;
      Map<BranchObject, com.mc.api.state.State> branchWatches = new HashMap<BranchObject, com.mc.api.state.State>();
      // Seconds to milliseconds for the web operations; 2.5 becomes 2500.
      int waitWebTimeOut = (int)(timeout * 1000);
      Map<Operation, com.mc.api.state.State> operationStates = new HashMap<Operation, com.mc.api.state.State>();
      int webOperations = 0;
      Set<com.mc.api.state.State> foundStates = new HashSet<com.mc.api.state.State>();
      List<com.mc.api.state.State> searches = new ArrayList<com.mc.api.state.State>();
      Map<BranchObject, ElementHelper> waitOnDeviceObjectBranches = new HashMap<BranchObject, ElementHelper>();
      ArrayList<BranchObject> successfulOnDeviceObjectBranches = new ArrayList<BranchObject>(1);
      // Fills the operation list, the state maps and the object-wait map from the branches.
      webOperations = this.arrangeBranchesIntoWaitStates(branches, device, operations, branchWatches, operationStates, waitWebTimeOut, waitOnDeviceObjectBranches);
      // Web operations start before the blocking waits so they run in parallel.
      webWaitResult = this.startWebOperations(startWebOperationLatch, operations, device, timeout);
      // Object waits also start asynchronously before the blocking ensemble wait.
      final OnDeviceAsyncWait onDeviceWaiter = OnDeviceAsyncWait.startWaitMultiple(waitOnDeviceObjectBranches, (long)timeout, deviceIF, Script.getCurrentContext());
      // Decides below whether upload ids can be used or the states must be polled.
      boolean interpreted = this.moveWatchesIntoSearchesAndCheckForInterpreted(branchWatches, searches);
      // Blocks until a watched state appears or the timeout passes.
      this.waitForEventsOnEnsemble(interpreted, searches, device, webOperations, branchWatches, timeout, foundStates, command);
      // Then collects the web results, waiting up to the same timeout.
      this.waitForWebEvents(webWaitResult, waitWebTimeOut, operations, operationStates, foundStates);
      // Then waits for the object waiter to finish.
      this.waitForObjectEvents(device, command, onDeviceWaiter, successfulOnDeviceObjectBranches);
      // Interest is released before any branch runs, so the branch's own waits start fresh.
      this.unregisterInterestInTheStates(device, searches);
      // Runs at most one branch.
      this.lookThroughBranchesForMatch(foundStates, branches, branchWatches, successfulOnDeviceObjectBranches);
   }

   /**
    * Waits for the on-device object waiter to finish, records the matched branch, and for
    * checkpoints adds expected and extracted proofs for the matched branch and for every other
    * branch.
    */
   private void waitForObjectEvents(Device device, ElementInstance command, OnDeviceAsyncWait onDeviceWaiter, ArrayList<BranchObject> successfulOnDeviceObjectBranches) {
      if(onDeviceWaiter != null) {
         // Polls every 100 ms until the waiter reports completion.
         while(!onDeviceWaiter.getStatus().complete) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               // Interruption restores the flag and stops polling; the status is read as it
               // stands.
               Thread.currentThread().interrupt();
               break;
            }
         }

         BranchObject matchedBranch = onDeviceWaiter.getStatus().branch;
         String allExtracted = StringUtils.join(onDeviceWaiter.getStatus().stringList, "\n");
         String matched = "";
         // A successful status puts the matched branch first in line for execution.
         if(onDeviceWaiter.getStatus().result) {
            successfulOnDeviceObjectBranches.add(matchedBranch);
            matched = " (matched)";
         }

         // Proofs only for checkpoint commands; the match itself has already been recorded above.
         if(!command.getCheckPoint()) {
            return;
         }

         ScriptResultStep step = this.getScriptResultStep();
         // The matched branch gets the " (matched)" suffix on its proofs.
         if(matchedBranch != null) {
            this.captureObjectExpectedProof(device, matchedBranch, allExtracted, matched, step);
         }

         Map<BranchObject, ElementHelper> allBranches = onDeviceWaiter.getBranches();

         // Other branches are compared by name and recorded without the suffix.
         for(BranchObject branchObject : allBranches.keySet()) {
            if(matchedBranch == null || !branchObject.getName().equals(matchedBranch.getName())) {
               this.captureObjectExpectedProof(device, branchObject, allExtracted, "", step);
            }
         }
      }

   }

   /**
    * Adds an expected and an extracted proof for one branch. Example: branch "Login" that matched
    * gets "Login - Expected Object  (matched)" and "Login - Extracted Objects  (matched)".
    */
   private void captureObjectExpectedProof(Device device, BranchObject branch, String allExtracted, String matched, ScriptResultStep step) {
      String expectedText = this.getObjectExpectedText(branch);
      ScriptResultProof expectedProof = step.growProof(device.getID(), expectedText, branch.getName() + " - " + "Expected Object" + " " + matched, ThreadUtils.getCurrentStackTrace(), (new Date()).getTime());
      expectedProof.setBranchName(branch.getName());
      ScriptResultProof extractedProof = step.growProof(device.getID(), allExtracted, branch.getName() + " - " + "Extracted Objects" + " " + matched, ThreadUtils.getCurrentStackTrace(), (new Date()).getTime());
      extractedProof.setBranchName(branch.getName());
      // A non-empty suffix marks both proofs as matched.
      if(!matched.isEmpty()) {
         expectedProof.setMached(true);
         extractedProof.setMached(true);
      }

   }

   /**
    * Returns the substituted text or object id a branch is waiting for, or "" for other helpers.
    */
   private String getObjectExpectedText(BranchObject branch) {
      String expectedText = "";
      // The cast assumes the branch is a BranchWaitEvent; any other branch type raises
      // ClassCastException.
      ElementHelper helper = ((BranchWaitEvent)branch).getActiveHelper();
      if(helper instanceof HelperWaitObjectBase) {
         HelperWaitObjectBase helperObjectBase = (HelperWaitObjectBase)helper;
         // A wrapper helper defers to its active inner helper, named by simple class name.
         if(helperObjectBase.getActiveVariableHelper().equals(HelperWaitTextObject.class.getSimpleName())) {
            expectedText = helperObjectBase.getAlwaysHelperWaitTextObject().getTextToClick();
         } else if(helperObjectBase.getActiveVariableHelper().equals(HelperWaitObject.class.getSimpleName())) {
            expectedText = helperObjectBase.getAlwaysHelperWaitObject().getObjectId();
         }
      } else if(helper instanceof HelperWaitTextObject) {
         expectedText = ((HelperWaitTextObject)helper).getTextToClick();
      } else if(helper instanceof HelperWaitObject) {
         expectedText = ((HelperWaitObject)helper).getObjectId();
      }

      // Variables are replaced so the proof shows the value that was searched for.
      return TextUtils.replaceVariables(expectedText, this.context);
   }

   /**
    * Tells the device to stop watching each searched state.
    */
   private void unregisterInterestInTheStates(Device device, List<com.mc.api.state.State> searches) throws DeviceExecutionException {
      Device.DevicePrivilegedAccess access = getDeviceAccess(device);

      for(com.mc.api.state.State state : searches) {
         access.unregisterInterest(state);
      }

   }

   /**
    * Waits for the background web result and adds the state of each successful operation to
    * foundStates.
    */
   private void waitForWebEvents(Future<Boolean> webWaitResult, int waitWebTimeOut, ArrayList<Operation> operations, Map<Operation, com.mc.api.state.State> operationStates, Set<com.mc.api.state.State> foundStates) {
      if(webWaitResult != null) {
         try {
            // Waits up to the web timeout in milliseconds.
            Boolean success = webWaitResult.get((long)waitWebTimeOut, TimeUnit.MILLISECONDS);
            // A true result adds the states of all operations that report SUCCESS, including ones
            // with no linked state being skipped.
            if(success.booleanValue() && webWaitResult.isDone()) {
               for(Operation operation : operations) {
                  if(operation.getStatus() == OperationStatusEnum.SUCCESS) {
                     com.mc.api.state.State state = operationStates.get(operation);
                     if(state != null) {
                        foundStates.add(state);
                     }
                  }
               }
            }
         } catch (Exception e) {
            // Timeouts, failures inside the task and interruptions end here, so the wait event
            // goes on without a web match.
            e.getMessage();
         }

      }
   }

   /**
    * Ensemble wait: either polls the device once a second for the states or, when every state
    * granted access, waits on the uploaded watch ids in one device call and records the matches.
    */
   private void waitForEventsOnEnsemble(boolean interpreted, List<com.mc.api.state.State> searches, Device device, int webOperations, Map<BranchObject, com.mc.api.state.State> branchWatches, double timeout, Set<com.mc.api.state.State> foundStates, ElementInstance command) throws DeviceExecutionException, InterruptedException {
      // States without privileged access have no upload id, so they are polled.
      if(!interpreted) {
         // Runs while i < timeout; 2.5 seconds gives 3 checks.
         for(int i = 0; i < timeout; ++i) {
            for(com.mc.api.state.State state : searches) {
               if(device.isCurrentState(state)) {
                  foundStates.add(state);
               }
            }

            // Stops as soon as one state is present.
            if(!foundStates.isEmpty()) {
               return;
            }

            // One-second gap between checks.
            Thread.sleep(1000L);
         }
      } else {
         // One slot per searched state; slots of states without an upload id stay 0.
         int[] searchArray = new int[searches.size()];
         int i = 0;
         int slot = 0;

         for(com.mc.api.state.State state : searches) {
            // An uploaded state contributes its watch id and is counted.
            if(this.stateAccess.get(state).getUploadID(device) > 0) {
               searchArray[slot] = this.stateAccess.get(state).getUploadID(device);
               ++i;
            } else if(this.stateAccess.get(state).getHelper(device) == null) {
               String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) + " not implemented for device " + "" + device.getDisplayName();
               this.throwResult(ScriptReturn.ScriptReturnCode.ERROR, errorMsg, MAMErrorList.STATE_NOT_IMPL_FOR_DEVICE);
            }
            // Slot advances for every state, keeping positions aligned with searches.
            ++slot;
         }

         // The device wait runs only when uploaded watches outnumber web operations. Example: 3
         // uploaded and 1 web operation call it; 1 and 1 skip it.
         if(i - webOperations > 0) {
            // Timeout converted to milliseconds for the device.
            WatchResult watchResult = device.waitEvent(searchArray, (long)(timeout * 1000L), this);
            WaitMatch[] matches = watchResult.getMatches();

            for(WaitMatch match : matches) {
               // Maps a match back to its state through the position of its watch id.
               int position = indexOf(searchArray, match.getWatchID());
               if(position >= 0) {
                  com.mc.api.state.State state = searches.get(position);
                  BranchObject thisBranch = null;

                  // Finds the branch watching this state; if several share it, the last one found
                  // is used.
                  for(BranchObject branch : branchWatches.keySet()) {
                     if(branchWatches.get(branch) == state) {
                        thisBranch = branch;
                     }
                  }

                  // Only real matches count as found.
                  if(match.isMatched()) {
                     foundStates.add(state);
                  }

                  // Checkpoints record proof for every match the device returned, matched or not.
                  if(command.getCheckPoint()) {
                     this.captureExpectedProof(state, device, match, thisBranch);
                  }
               }
            }
         }
      }

   }

   /**
    * Chooses the branch to run: a matched on-device object branch first, otherwise the first
    * branch in array order that is a timeout branch with nothing found or whose state was found.
    */
   private void lookThroughBranchesForMatch(Set<com.mc.api.state.State> foundStates, BranchObject[] branches, Map<BranchObject, com.mc.api.state.State> branchWatches, ArrayList<BranchObject> successfulOnDeviceObjectBranches) throws DeviceExecutionException, InterruptedException {
      // Object matches win over ensemble and web matches.
      if(successfulOnDeviceObjectBranches.size() > 0) {
         this.interpretBranch(successfulOnDeviceObjectBranches.get(0));
      } else {
         // Walks the array in the order set by the sort in arrangeBranchesIntoWaitStates.
         for(BranchObject branch : branches) {
            // A timeout branch runs when nothing was found and no earlier branch matched.
            if(branch instanceof BranchTimeout && foundStates.isEmpty()) {
               this.interpretBranch(branch);
               break;
            }

            // Branches without a state map to null, which foundStates does not contain.
            com.mc.api.state.State state = branchWatches.get(branch);
            if(foundStates.contains(state)) {
               this.interpretBranch(branch);
               break;
            }
         }

      }
   }

   /**
    * Asks the web page client for the device's jumper position to select the given page; client
    * errors are logged only.
    */
   private void sendWebPageSelect(int mcd, String pageSelector) {
      try {
         new PageAPIClient(mcd, ClientConfigFactory.getClientConfig()).pageSelectOnOff(pageSelector);
      } catch (ClientException ex) {
         Log.error(ex);
      }

   }

   /**
    * Fills form fields on a web page and optionally submits the form, adding web proofs for
    * checkpoints even when the operation fails.
    */
   private void handleWebForm(Device device, WebForm command) throws DeviceExecutionException {
      StringBuilder noteBuilder = new StringBuilder();
      String selectorName = command.getSelectElementBy();
      String selectorValue = this.replaceVariables(command.getTypeValue());
      String filterName = null;
      String filterValue = null;
      List<NodeFilter> nodeFilter = new ArrayList();
      // The page is selected before any node is searched.
      String pageSelector = this.replaceVariables(command.getSelectedPage());
      // Uses the device's jumper position to address the web client.
      this.sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);
      if(pageSelector != null && !pageSelector.isEmpty()) {
         noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + this.replaceVariables(command.getSelectedPage()));
      }

      // The note summarizes the selector, page and filters for the step's result message.
      noteBuilder.append(this.getElementSelector(selectorName) + "=");
      noteBuilder.append(selectorValue);
      noteBuilder.append(",");
      Map<String, Object> mapNameToValue = new HashMap<String, Object>();

      // Fields whose action is NONE are left out of the values sent.
      for(HelperFormElement element : command.getHelperFormElement()) {
         // Field values may contain variables.
         if(!element.getAction().equals(ActionSelectors.NONE.getName())) {
            mapNameToValue.put(element.getElementName(), this.replaceVariables(element.getElementSetValue()));
         }
      }

      // Attribute and index filters are alternatives here.
      if(command.getIsAttributeSelected()) {
         filterName = command.getSelectedAttribute();
         filterValue = this.replaceVariables(command.getAttributeValue());
         noteBuilder.append(Messages.WebPanel_9 + ":" + filterName + "," + Messages.WebPanel_7 + " " + filterValue);
         nodeFilter.add(new AttributeFilter(filterName, filterValue));
      } else if(command.getIsIndexSelected()) {
         // 1-based index from the user, made 0-based below; an unparseable index is ignored.
         String indexField = this.replaceVariables(command.getIndexValue());

         try {
            int index = Integer.parseInt(indexField);
            // 1 becomes 0; 0 becomes -1 in this method, unlike the click and wait paths, which
            // keep 0.
            --index;
            nodeFilter.add(new IndexFilter(index));
            noteBuilder.append("," + Messages.WebPanel_11 + "=");
            noteBuilder.append(indexField);
         } catch (Exception e) {
         }
      }

      // Forms are selected with a form-specific selector.
      FormSelector nodeSelector = new FormSelector(selectorName, selectorValue);
      NodeAction nodeAction = new FormValuesAction(mapNameToValue);
      // Timeout is in seconds; 5 becomes 5000 ms.
      Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, command.getTimeout() * 1000);

      try {
         // A failed operation goes to handleOperationTimeouts, which throws.
         if(!device.performOperation(operation, this)) {
            this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
         } else {
            // Submit runs only after the values were filled in.
            if(command.getSubmitForm()) {
               nodeAction = new FormSubmitAction();
               // Submission uses the same selector without filters.
               Operation formOperation = OperationFactory.newInstance(nodeSelector, (NodeFilter)null, nodeAction, command.getTimeout() * 1000);
               if(!device.performOperation(formOperation, this)) {
                  this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
               }
            }

            // The finally block still adds the proof on this path.
            return;
         }
      } catch (WebTestNotSupportedException ex) {
         // Unsupported devices produce an ERROR result.
         throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
      } finally {
         // Proof is added whether the operation succeeded or threw.
         if(command.getCheckPoint()) {
            this.captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
         }

      }

   }

   /**
    * Performs one action on a web element; count and value actions store their result in the
    * variable named by the action data, and an action of NONE returns before any operation or
    * proof.
    */
   private void handleWebElement(Device device, WebElement command) throws DeviceExecutionException {
      StringBuilder noteBuilder = new StringBuilder();
      String selectorName = command.getSelectElementBy();
      String selectorValue = this.replaceVariables(command.getTypeValue());
      String pageSelector = this.replaceVariables(command.getSelectedPage());
      this.sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);
      if(pageSelector != null && !pageSelector.isEmpty()) {
         noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + this.replaceVariables(command.getSelectedPage()));
      }

      noteBuilder.append(this.getElementSelector(selectorName) + "=");
      noteBuilder.append(selectorValue);
      noteBuilder.append(",");
      // Substituted action data is what the action receives; the raw field names the result
      // variable.
      String actionValue = this.replaceVariables(command.getDataForSetValueAction());
      // Selector type and value choose how nodes are found.
      NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
      List<NodeFilter> nodeFilter = new ArrayList();
      // Attribute and contains filters are alternatives; the index filter below can be added to
      // either.
      if(command.getIsAttributeSelected()) {
         String attrName = command.getSelectedAttribute();
         String attrValue = this.replaceVariables(command.getAttributeValue());
         noteBuilder.append(Messages.WebPanel_9 + ":" + attrName + "," + Messages.WebPanel_7 + ":" + attrValue);
         NodeFilter filter = null;
         AttributeFilter filter1 = attrName != null && !attrName.isEmpty() ? new AttributeFilter(attrName, attrValue) : null;
         if(filter1 != null) {
            nodeFilter.add(filter1);
         }
      } else if(command.getIsContainsSelected()) {
         NodeFilter filter = null;
         TextFilter filter2;
         // An empty contains value adds no filter but still appears in the note.
         if(command.getContainsValue() != null && !command.getContainsValue().isEmpty()) {
            filter2 = new TextFilter(this.replaceVariables(command.getContainsValue()));
         } else {
            filter2 = null;
         }

         if(filter2 != null) {
            nodeFilter.add(filter2);
         }

         noteBuilder.append(Messages.WebPanel_12 + ":" + this.replaceVariables(command.getContainsValue()));
      }

      // Index filtering can combine with the filters above; 1-based input is made 0-based.
      if(command.getIsIndexSelected()) {
         String indexField = this.replaceVariables(command.getIndexValue());

         try {
            int index = Integer.parseInt(indexField);
            --index;
            nodeFilter.add(new IndexFilter(index));
            noteBuilder.append("," + Messages.WebPanel_11 + "=" + indexField);
         } catch (Exception e) {
         }
      }

      String actionName = command.getActionToPerform();
      // NONE returns here, before any operation or proof.
      if(actionName != null && actionName.equals(ActionSelectors.NONE.getName())) {
         return;
      }

      // The factory maps the action name and value to a node action.
      NodeAction nodeAction = NodeActionFactory.newInstance(actionName, actionValue);
      Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, command.getTimeout() * 1000);

      try {
         // A failed operation throws through handleOperationTimeouts.
         if(!device.performOperation(operation, this)) {
            this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
         }

         OperationResults results = operation.getResults();
         NodeActionTypeEnum nodeActionType = nodeAction.getNodeActionType();
         // Only count and value actions write a variable.
         if(nodeActionType == NodeActionTypeEnum.GET_COUNT || nodeActionType == NodeActionTypeEnum.GET_VALUE) {
            // The raw field is used as the variable name, not its substituted value.
            String resultsData = command.getDataForSetValueAction();
            // Names need at least 3 characters; one character is stripped from each end. Example:
            // "%total%" stores into "total".
            if(resultsData.length() >= 3) {
               // the variable name is wrapped in one delimiter character on each side
               String varName = resultsData.substring(1, resultsData.length() - 1);
               // Counts are stored as decimal strings, such as "3".
               if(nodeActionType == NodeActionTypeEnum.GET_COUNT) {
                  int count = results.getNodeCount();
                  this.context.put(varName, Integer.toString(count, 10));
               } else {
                  this.context.put(varName, results.getValue());
               }
            }
         }
      } catch (WebTestNotSupportedException ex) {
         // Unsupported devices produce an ERROR result.
         throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
      } finally {
         // Proof is added whether or not the operation failed.
         if(command.getCheckPoint()) {
            this.captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
         }

      }

   }

    /**
     * Taps a web element found by selector and optional filters; failures throw through
     * handleOperationTimeouts, and checkpoints get web proofs.
     */
    private void handleWebClick(Device device, WebClick command) throws DeviceExecutionException {
        StringBuilder noteBuilder = new StringBuilder();

        String selectorName = command.getSelectElementBy();
        String selectorValue = replaceVariables(command.getTypeValue());

        String pageSelector = replaceVariables(command.getSelectedPage());
        sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);

        if (pageSelector != null && !pageSelector.isEmpty()) {
            noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + replaceVariables(command.getSelectedPage()));
        }
        noteBuilder.append(getElementSelector(selectorName) + "=");
        noteBuilder.append(selectorValue);
        noteBuilder.append(",");

        // Selector type and value choose how nodes are found.
        NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
        List<NodeFilter> nodeFilters = new ArrayList<>();

        // Attribute and contains filters are alternatives; blank attribute names or contains
        // values add no filter.
        if (command.getIsAttributeSelected()) {
            String attrName = command.getSelectedAttribute();
            String attrValue = replaceVariables((command.getAttributeValue()));
            NodeFilter filter = null;
            AttributeFilter attributeFilter = (attrName == null || attrName.isEmpty()) ? null : new AttributeFilter(attrName, attrValue);
            if (attributeFilter != null) {
                nodeFilters.add(attributeFilter);
            }
            noteBuilder.append(Messages.WebPanel_9 + ":" + attrName + "," + Messages.WebPanel_7 + ":" + attrValue);
        } else if (command.getIsContainsSelected()) {
            TextFilter filter = ((command.getContainsValue() == null || command.getContainsValue().isEmpty()) ? null : new TextFilter(replaceVariables(command.getContainsValue())));
            if (filter != null) {
                nodeFilters.add(filter);
            }
            noteBuilder.append(Messages.WebPanel_12 + " = " + replaceVariables(command.getContainsValue()));
        }

        // An unparseable index is ignored.
        if (command.getIsIndexSelected()) {
            String indexField = replaceVariables(command.getIndexValue());
            try {
                int index = Integer.parseInt(indexField);
                // 1-based input becomes 0-based; 0 stays 0.
                if (index > 0) {
                    index--;
                }
                nodeFilters.add(new IndexFilter(index));
                noteBuilder.append("," + Messages.WebPanel_11 + "=" + indexField);
            } catch (Exception e) { /* ignore an invalid index */ }
        }
        // The action is always a click, with an empty value.
        String actionName = ActionSelectors.CLICK.getName();

        NodeAction nodeAction = NodeActionFactory.newInstance(actionName, "");
        Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilters, nodeAction, command.getTimeout() * 1000);

		try {
			// A failed operation throws through handleOperationTimeouts.
			if(!device.performOperation(operation, this)) {
                handleOperationTimeouts(command.getFailMessage(), command.getErrorType(),command.getMainCategory(),command.getErrorCodeValue());
            }
		} catch (WebTestNotSupportedException ex) {
			throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
		} finally {
			// Proof is added whether or not the click failed.
			if (command.getCheckPoint()) {
				captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
			}
		}
	}

	/**
	 * Formats the selector label for step notes, using the enum's friendly name when the selector
	 * is known and the raw name otherwise.
	 */
	private String getElementSelector(String selectorName){
		StringBuffer result = new StringBuffer(" " + Messages.WebPanel_16);
		// Example: a known selector prints as " <label>:<friendly name>", an unknown one as "
		// <label>:<raw name>".
		if(ElementSelectors.getByName(selectorName)!= null) {
			return result.append(":" + ElementSelectors.getByName(selectorName).getFriendlyName()).toString();
		}
		else {return result.append(":" +  selectorName).toString(); }
	}
		
	/**
	 * Public web wait for a WebWait command: selects the page, builds a wait operation from the
	 * helper's selector and filters, runs it with the command's timeout, and adds web proofs for
	 * checkpoints.
	 */
	public void handleWebWait(Device device, WebWait command) throws DeviceExecutionException {
        StringBuilder noteBuilder = new StringBuilder();
        HelperWebWait helperWebWait = command.getAlwaysHelperWebWait();

        String selectorName = helperWebWait.getSelectElementBy();
        String selectorValue = replaceVariables(helperWebWait.getTypeValue());

        // Selector type and value choose how nodes are found.
        NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
        List<NodeFilter> nodeFilter = new ArrayList<NodeFilter>();
        // The wait condition comes from the helper's action field.
        WaitAction waitAction = new WaitAction(helperWebWait.getActionToPerform());

        String pageSelector = replaceVariables(helperWebWait.getSelectedPage());
        // The page is selected before the wait starts.
        sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);

        if(pageSelector != null && !pageSelector.isEmpty()){
        	noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + pageSelector);	
        }
		noteBuilder.append(getElementSelector(selectorName) + "=");
        noteBuilder.append(selectorValue);
        noteBuilder.append(",");

        // Attribute and contains filters are alternatives.
        if (helperWebWait.getIsAttributeSelected()) {
            String attrName = helperWebWait.getSelectedAttribute();
            String attrValue = replaceVariables(helperWebWait.getAttributeValue());
            NodeFilter filter = null;
            AttributeFilter attributeFilter = (attrName == null || attrName.isEmpty()) ? null : new AttributeFilter(attrName, attrValue);
            if (attributeFilter != null) {
                nodeFilter.add(attributeFilter);
            }
            noteBuilder.append(Messages.WebPanel_9 + ":" + attrName + "," + Messages.WebPanel_7 + ":" + attrValue);
        } else if (helperWebWait.getIsContainsSelected()) {
                nodeFilter.add((helperWebWait.getContainsValue() == null || helperWebWait.getContainsValue().isEmpty()) ? null : new TextFilter(helperWebWait.getContainsValue()));
                noteBuilder.append(Messages.WebPanel_12 + "=" + replaceVariables(helperWebWait.getContainsValue()));
        }

        // The index value is parsed without variable replacement; 1-based input becomes 0-based.
        if (helperWebWait.getIsIndexSelected()) {
            String indexField = helperWebWait.getIndexValue();
            try {
                int index = Integer.parseInt(indexField);
                if (index > 0) {
                    index--;
                }
                nodeFilter.add(new IndexFilter(index));
                noteBuilder.append("," + Messages.WebPanel_11 + " = " + indexField);
            } catch (Exception e) {/* ignore an invalid index */}
        }

        // Timeout is in seconds here; createOperation instead receives milliseconds.
        Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, waitAction, command.getTimeout() * 1000);

		try {
            // A failed wait throws through handleOperationTimeouts.
            if (!device.performOperation(operation, this)) {
                handleOperationTimeouts(command.getFailMessage(),command.getErrorType(),command.getMainCategory(),command.getErrorCodeValue());
            }
        } catch (WebTestNotSupportedException ex) {
            throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
        } finally {
            // Proof data comes from the helper, not from the command.
            if (command.getCheckPoint()) {
                captureWebElementsProof(noteBuilder.toString(),
                        command.getHelperWebWait().getDomID(), command.getHelperWebWait().getDom(), command.getHelperWebWait().getExtractedData(), operation.getResults(), device);
            }
        }
    }

    /**
     * Builds the same wait operation as handleWebWait for a wait-event branch, without page
     * selection or notes; the timeout is already in milliseconds.
     */
    private Operation createOperation(HelperWebWait helperWebWait, int timeout) {
        String selectorName = helperWebWait.getSelectElementBy();
        String selectorValue = replaceVariables(helperWebWait.getTypeValue());

        NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
        List<NodeFilter> nodeFilters = new ArrayList<>();
        NodeAction nodeAction = new WaitAction(helperWebWait.getActionToPerform());

        if (helperWebWait.getIsAttributeSelected()) {
            String attrName = helperWebWait.getSelectedAttribute();
            String attrValue = replaceVariables((helperWebWait.getAttributeValue()));
            AttributeFilter filter = (attrName == null || attrName.isEmpty()) ? null : new AttributeFilter(attrName, attrValue);
            if (filter != null) {
                nodeFilters.add(filter);
            }
        } else if (helperWebWait.getIsContainsSelected()) {
             nodeFilters.add((helperWebWait.getContainsValue() == null || helperWebWait.getContainsValue().isEmpty()) ? null : new TextFilter(helperWebWait.getContainsValue()));
        }

        if (helperWebWait.getIsIndexSelected()) {
            String indexField = helperWebWait.getIndexValue();
            try {
                int index = Integer.parseInt(indexField);
                if (index > 0) {
                    index--;
                }
                nodeFilters.add(new IndexFilter(index));
            } catch (Exception e) { /* ignore an invalid index */ }
        }

        // Executed later in the background by handleWebWait.
        return OperationFactory.newInstance(nodeSelector, nodeFilters, nodeAction, timeout);
    }

    /**
     * Background task body: releases the starter's latch, then waits until any of the operations
     * succeeds or the timeout passes.
     */
    private boolean handleWebWait(Device device, List<Operation> operations, int timeOut, CountDownLatch latch) {
        // Counted down first so startWebOperations stops blocking as soon as the task begins.
        latch.countDown();
        try {
            // Timeout arrives in whole seconds; 7 becomes 7000 ms.
            return device.performAnyOperations(operations, timeOut * 1000, this);
        } catch (WebTestNotSupportedException ex) {
            throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
        }
    }

    /**
     * Handles wait operation timeouts by reporting the failure through throwResult
     * @param description The failure message for the step
     */
    private void handleOperationTimeouts(String description,String errorType,String mainCategory,int errorCodeValue) {
    	// With an error type the failure is category-based; otherwise a plain FAIL with
    	// OPERATION_TIMEOUT.
    	if(errorType!=null && !("").equals(errorType)){
    		
    		ErrorCode errorCode = ErrorCode.get(script.getProject(), mainCategory, errorType);
            if(errorCode!=null){
            	// The project's code description is put before the user's message.
            	description = errorCode.getDescription()+"\n\n"+description;
            }
    		
            throwResult(mainCategory, errorType, replaceVariables(description),errorCodeValue);
            
    	}
    	else{
    		// OPERATION_TIMEOUT is carried in MAM mode.
    		throwResult(ScriptReturn.ScriptReturnCode.FAIL, replaceVariables(description),MAMErrorList.OPERATION_TIMEOUT);
    	}
    }

    /**
     * Marks a transaction as failed and throws FAIL with the transaction's error code and
     * description; an unknown path is only logged.
     */
    protected void handleFailTransaction(FailTransaction tv) {
    	// The transaction is found by its path.
    	String path = tv.getTransactionPath();
        try {
        	Transaction transaction = Transaction.get(path);
        	
	        if (transaction != null) {
	
	        	// The context tracks one evaluation per transaction.
	        	TransactionEvaluation evaluation = context.trackTransaction(transaction);
	
	        	// User notes replace the default error message in the evaluation.
	        	evaluation.setOverrideErrorMsg(tv.getErrorCodeNotes());
	        	evaluation.fail();
	        	
	        	// Example message: "Transaction > Error Code (ID=5) - \n\nLogin slow \n\n[Notes:
	        	// retry]", with the notes part left out when blank.
	        	throwResult(ScriptReturn.ScriptReturnCode.FAIL,
	        			"Transaction > Error Code (ID="+transaction.getTransactionErrorCode() +") - \n\n" + transaction.getTransactionErrorCodeDesc() 
	        			+ ( !StringUtil.isBlank(tv.getErrorCodeNotes()) ? " \n\n[Notes: " +tv.getErrorCodeNotes() +"]" : ""));
	        }
        	
        } catch (NoSuchResourceException e) {
        	// A missing transaction does not fail the step.
        	Log.error("Transaction " + path + " not found" , e);
        }
    }
    
    /**
     * Starts, stops or fails a transaction's evaluation; start and stop first check the timer
     * order, and a violation throws FAIL carrying the returned error value.
     */
    protected void handleToggleTransaction(ToggleTransaction tv) {
    	String path = tv.getTransactionPath();
        try {
        	
        	Transaction transaction = Transaction.get(path);
        	int error = 0;
	        if (transaction != null) {
	        	// The same evaluation is reused across start, stop and fail.
	        	TransactionEvaluation evaluation = context.trackTransaction(transaction);
	        	
	        	evaluation.setOverrideErrorMsg(tv.geterrorCodeNotes());
	        	
	        	// 1 = start, 2 = stop, 3 = fail
	        	switch (tv.getAction()) {
	        		
					// A non-zero value means a start out of order; the ScriptReturn has the stop
					// flag false, so in MAM mode interpretElementRecurse rethrows it.
					case 1:  error =  context.checkTimerConsistency(path, tv.getAction());  
												   if(error != 0) { 
													   Log.info("error in timer sequence");
													    throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL , "Timer sequence violation " ,false, error );
												   }
												   evaluation.start(); break;
												   
					// Stop gets the same order check before the evaluation is stopped.
					case 2:   error =  context.checkTimerConsistency(path, tv.getAction());  
												   if(error != 0) {
													   throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL , "Timer sequence violation " ,false, error );
												   }
												   evaluation.stop(); break;
												   
					// Fail marks the evaluation and then throws FAIL with the transaction's error
					// details.
					case 3:   evaluation.fail();
												   throwResult(ScriptReturn.ScriptReturnCode.FAIL,
														   	"Transaction > Error Code (ID="+transaction.getTransactionErrorCode() +") - \n\n" + transaction.getTransactionErrorCodeDesc() 
														   	+ ( !StringUtil.isBlank(tv.geterrorCodeNotes()) ? " \n\n[Notes: " +tv.geterrorCodeNotes() +"]" : ""));
												   
													throwResult(ScriptReturn.ScriptReturnCode.FAIL,
															"Transaction > Error Code (ID="+transaction.getTransactionErrorCode() +") - \n\n" + transaction.getTransactionErrorCodeDesc() 
															+ ( !StringUtil.isBlank(tv.geterrorCodeNotes()) ? " \n\n[Notes: " +tv.geterrorCodeNotes() +"]" : ""));
													break;
					default: break;
	        	}
	        } 
        } catch (NoSuchResourceException e) {
        	// A missing transaction is logged only.
        	Log.error("Transaction " + path + " not found");
        	Log.error(e);
        }
    }

	/**
	 * Resolves a command's slot to a device: slots 0 and 1 are the primary device; other slots
	 * need a multi-device script, whose slot names map to the context's secondary devices.
	 */
	private Device getDevice(int slotIndex) {
		Device device;
		// Both 0 and 1 mean the primary device.
		if (slotIndex == 0 || slotIndex == 1) {
			device = context.getPrimaryDevice();
		} else if (script instanceof MultiDeviceScript) {
			// Slot numbers map to names, and names map to devices.
			Map<Integer, String> slotNames = ((MultiDeviceScript) script).getSecondaryDeviceSlots();
			String slotName = slotNames.get(slotIndex);
			device = (slotName != null) ? context.getSecondaryDevice(slotName) : null;
			// A slot without a name or device is an IllegalStateException.
			if (device == null) {
				throw new IllegalStateException("No device found for slot '"+slotName+"'");
			}
		} else {
			// A single-device script with a higher slot falls back to the primary device and logs
			// it.
			device = context.getPrimaryDevice();
			Log.error("Script " + script + " is not multi-device; using primary device " + device);
		}
		return device;
	}

    /**
     * Waits for a given number of milliseconds through the device.
     *
     * @param device Device on which to wait
     * @param millis Milliseconds to wait
     * @throws DeviceExecutionException
     * @throws AsynchronousUserException
     * @throws InterruptedException
     */
    private void sleep(Device device, long millis) throws DeviceExecutionException, AsynchronousUserException, InterruptedException {
        // The wait happens on the device side with the script context passed along.
        device.serverWait(context, millis);
    }

    /**
     * Convenience form with no branch; the trace log shows the state's fields and the match.
     */
    private void captureExpectedProof(com.mc.api.state.State state, Device device, WatchWrapper match) {
        Log.trace(getClass(), "captureExpectedProof", "Capture proof for state '"+ToStringBuilder.reflectionToString(state,ToStringStyle.SHORT_PREFIX_STYLE)+"' completed with a match " + match);

        captureExpectedProof(state, device, match, null);
    }

    /**
     * Adds an expected-image, text or audio proof for a state match, linking the actual, expected
     * and extracted capture ids, the branch name and whether it matched.
     */
    private void captureExpectedProof(com.mc.api.state.State state, Device device, WatchWrapper match, BranchObject thisBranch) {
        if (device != null && match != null) {
            // The proof type follows the state's helper for this device; other helpers give null.
            ScriptResultProof.ProofType proofType = getExpectedProofType(state, device);
            ProofSimpleType proofSimpleType = getProofType(proofType);

            // Without a proof type nothing is recorded and an error is logged.
            if (proofType != null)
            {
                // Order: actual, expected, extracted.
                List<String> captureIDs = Arrays.asList(new String[]{
                    match.getActualCaptureID(),
                    match.getExpectedCaptureID(),
                    match.getExtractedCaptureID()
                });

                ScriptResultStep step = getScriptResultStep();
                ScriptResultProof proof = step.growProof(device.getID(), captureIDs, proofType, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
                // Example: an image match labels its captures ACTUAL_IMAGE, EXPECTED_IMAGE and
                // EXTRACTED_IMAGE.
                proof.setCaptureType(match.getActualCaptureID(), "ACTUAL_" + proofSimpleType);
                proof.setCaptureType(match.getExpectedCaptureID(), "EXPECTED_" + proofSimpleType);
                proof.setCaptureType(match.getExtractedCaptureID(), "EXTRACTED_" + proofSimpleType);
                proof.setBranchName(thisBranch == null ? "" : thisBranch.getName());
                // Copies the match's matched flag onto the proof.
                proof.setMached(match.isMatched());

            }
            else {
                // Helpers without a proof type only log.
                Log.error(getClass(), "captureExpectedProof", "No proof type for " +
                                                  " state=" + state + ", device=" + device + ", match=" + match + ", branch=" + thisBranch);
            }
        }
        else {
            Log.error(getClass(), "captureExpectedProof", "No device or match to capture proof " +
                                              " for state=" + state + ", device=" + device + ", match=" + match + ", branch=" + thisBranch);
        }
    }

    /**
     * Adds web proofs: the command's DOM, loaded from a stored image record when an id is given or
     * unescaped from inline XML, plus the expected HTML and the nodes the operation found, and
     * appends the note to the step.
     */
    private void captureWebElementsProof(String note,String domID, String domXML, String expectedTextXML, OperationResults operationResults, Device device) throws DeviceExecutionException {
        String commandDOM = domXML;

        // No device: nothing is recorded.
        if (device == null) {
            return;
        }

        ScriptResultStep step = getScriptResultStep();
        StackTraceElement[] stackTrace = ThreadUtils.getCurrentStackTrace();
        long now = new Date().getTime();

        // A stored DOM id takes priority over inline XML.
        if(domID != null){
       	    DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
            // The collection is loaded before the single header lookup.
            dataAccess.loadCollection(ImageHeader.class,  domID);

            ImageHeader imageHeader = dataAccess.findObject(ImageHeader.class,  domID);

            if(imageHeader != null){
                ImageData imageData = imageHeader.getImageData();
                if(imageData != null){
                	try {
                	// Stored bytes are decoded as UTF-8; a decoding error keeps the inline value.
                	commandDOM = new String(imageData.getImageBytes(),"UTF-8");
                	} catch(Exception e) {
                		/* no-op */
                	}
                }
            }
       }else if(domXML != null){
    	   // Inline DOM XML is stored escaped and unescaped here.
    	   commandDOM =  StringEscapeUtils.unescapeXml(domXML);
       }
       
        // The note is added even when no proof content exists.
        step.appendResultMsgToNote(note);

        // Empty content is not recorded.
        if(commandDOM != null && !commandDOM.isEmpty()){
        	step.growWebProof(device.getID(),commandDOM, "DOM", stackTrace, now );
        }
        if(expectedTextXML != null && !expectedTextXML.isEmpty()){
        	step.growWebProof(device.getID(), StringEscapeUtils.unescapeXml(expectedTextXML), "Expected HTML", stackTrace, now );
        }
        // Actual nodes are recorded only when the operation returned some.
        if(operationResults != null && operationResults.getNodes()!= null){
        	step.growWebProof(device.getID(),operationResults.getNodes() , "Actual HTML", stackTrace, now );
        }
    }

    /**
     * Records browser command output as a proof; the second argument becomes the label and the
     * third the content.
     */
    private void captureBrowserCommandProof(Device device, String openBrowserText, String clearCacheText) {
        if (device != null) {
            ScriptResultStep step = getScriptResultStep();

            // Attached to the current step, or to the script result when no step is open.
            step.growProof(device.getID(),clearCacheText, openBrowserText, ThreadUtils.getCurrentStackTrace(), new Date().getTime());
        }
    }

    /**
     * Records a branch condition's variable comparisons as a proof, labelled with the branch name
     * and marked matched when it was selected.
     */
    private void captureExpectedProof(String branchName, Device device, Condition conditions, boolean isMatched) {
        if (device != null) {
            ScriptResultStep step = getScriptResultStep();
            ScriptResultProof proof = step.growProof(device.getID(), conditions, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            proof.setBranchName(branchName);
            proof.setMached(isMatched);
        }
    }

    /**
     * Returns the result step of the innermost running step, falling back to the whole script
     * result, or null when neither exists.
     */
    protected ScriptResultStep getScriptResultStep(){
        ScriptResultStep step = null;

        // Same lock as the push and pop in reportStepStart and reportStepEnd.
        synchronized (this) {
            if(!currentStep.isEmpty()){
                ScriptCallback.InterpretedScriptStepDescriptor interpretedStep = currentStep.peek();
                step = interpretedStep.getScriptResultStep();
            }
        }

        if(context == null && step == null) {
            return null; // no current step and no context to fall back on
        }
        else {
            // Without an open step, proofs go to the script's overall result.
            return step != null ? step : context.getScriptResult();
        }
    }

    /**
     * Maps the state's helper for this device to an expected proof type: image, text or audio;
     * anything else, or a state without access, gives null.
     */
    private ScriptResultProof.ProofType getExpectedProofType(com.mc.api.state.State state, Device device)
    {
        ScriptResultProof.ProofType proofType = null;
        StateInterpreterPrivilegedAccess privState = stateAccess.get(state);
        ElementHelper helper = privState != null ? privState.getHelper(device) : null;

        // A null helper leaves the type null.
        if (helper != null)
        {
            if (helper instanceof HelperWaitImage) {
                proofType = ScriptResultProof.ProofType.EXPECTED_IMAGE;
            } else if (helper instanceof HelperWaitText) {
                proofType = ScriptResultProof.ProofType.EXPECTED_TEXT;
            } else if (helper instanceof HelperWaitAudio) {
                proofType = ScriptResultProof.ProofType.EXPECTED_AUDIO;
            }
        }
        return proofType;
    }
    
    /**
     * Short names used to build capture labels such as EXPECTED_AUDIO.
     */
    public enum ProofSimpleType {
        IMAGE, VIDEO, AUDIO, TEXT
    };
    
    /**
     * Reduces an expected proof type to its short name; other types give null.
     */
    private ProofSimpleType getProofType(ScriptResultProof.ProofType proofType)
    {
        if (proofType == ScriptResultProof.ProofType.EXPECTED_IMAGE) {
            return ProofSimpleType.IMAGE;
        } else if (proofType == ScriptResultProof.ProofType.EXPECTED_TEXT) {
            return ProofSimpleType.TEXT;
        } else if (proofType == ScriptResultProof.ProofType.EXPECTED_AUDIO) {
            return ProofSimpleType.AUDIO;
        }
        return null;
    }

    /**
     * Reads the capture type string from the command kinds that have one and converts it to the
     * enum; other commands and unknown strings give NONE.
     */
    private ScriptResultCaptureDescriptor.ScriptResultCaptureType findCaptureType(ElementInstance element) {
        // NONE is the fallback for every path below that does not set a value.
        ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = ScriptResultCaptureDescriptor.ScriptResultCaptureType.NONE;
        String proofType = null;
        if (element instanceof ExecuteAction) {
            proofType = ((ExecuteAction)element).getProofType();
        } else if (element instanceof TakeSnapshot) {
            proofType = ((TakeSnapshot)element).getCaptureType();
        } else if (element instanceof StartRecording) {
            proofType = ((StartRecording)element).getCaptureType();
        } else if (element instanceof ToggleRecording) {
            // Toggle commands keep their capture type in the video helper.
            HelperExtractVideo video = ((ToggleRecording)element).getAlwaysHelperExtractVideo();
            proofType = video.getCaptureType();
        } else {
            // Other command types are logged.
            Log.error("No capture type available for command " + element);
        }
        // A null string keeps NONE.
        if (proofType != null) {
            try {
                // Unknown names are logged and also keep NONE.
                captureType = ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(proofType);
            } catch (Exception e){
                Log.error(e);
            }
        }
        return captureType;
    }

    private ScriptResultCaptureDescriptor buildScriptResultCaptureDescriptor(ExecuteAction command) {
        ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = findCaptureType(command);
        ScriptResultCaptureDescriptor captureDescriptor = ScriptResultCaptureDescriptor.NO_CAPTURE;
        if (captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.LAST_IMAGE
                || captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.FIRST_LAST_IMAGE
                || captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.SCROLLING_IMAGE
                || captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.AUDIO) {
            captureDescriptor = new ScriptResultCaptureDescriptor(captureType);
        } else if (captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE) {
            captureDescriptor = new ScriptResultCaptureDescriptor(captureType, command.getImageInterval() * 1000);
        } else if (captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.VIDEO) {
            VideoHelper.VideoType fmt = null;
            try
            {
                fmt = VideoHelper.VideoType.valueOf(command.getVideoFormat());
            }
            catch (Exception e)
            {

            }
            captureDescriptor = new ScriptResultCaptureDescriptor(captureType,
                                                                  command.getImageInterval() * 1000,
                                                                  command.getAudioVideoProofFrameRate(),
                                                                  command.getIncludeAudio(),
                    fmt);
        }
        return captureDescriptor;
    }

    /**
     * Stops a recording and captures the proof its start command asked for: images, interval
     * frames, a video or audio clip from the start frame to now, or the first and last frames.
     */
    private void stopRecording(ScriptInterpreterUtils.HelperRecording recording, final Device device) throws DeviceExecutionException {
        if (recording != null) {
            // The recording is stopped before any device capture starts.
            recording.stopRecording();
            ElementInstance startCommand = recording.getStartCommand();
            // The type comes from the start command, not from the key the recording was stored
            // under.
            ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = findCaptureType(startCommand);
            int startFrame = recording.getStartFrameIndex();
            int endFrame = recording.getEndFrameIndex();

            // Without a device the recording stops but nothing is captured.
            if (device != null) {
                switch (captureType) {
                    case LAST_IMAGE:
                        device.captureServerImage();
                        break;
                    case SCROLLING_IMAGE:
                        device.captureScrollingImages(device.getScrollingImages());
                        break;
                    case INTERVAL_IMAGE:
                        // Interval recordings collected frame ids while running; the cast assumes
                        // an ImageIntervalRecording.
                        ScriptInterpreterUtils.ImageIntervalRecording interval = (ScriptInterpreterUtils.ImageIntervalRecording)recording;
                        device.captureServerImages(interval.getFrameIDs());
                        break;
                    case VIDEO:
                        // AVI is used when the start command's video type is empty or unknown.
                        VideoHelper.VideoType videoType = VideoHelper.VideoType.AVI;
                        String type = findVideoType(startCommand);
                        // An unparseable type keeps AVI.
                        if (null!=type&&!type.isEmpty()) {
                            try {
                                videoType = VideoHelper.VideoType.valueOf(type);
                            } catch (Exception e) {

                            }
                        }
                        // Frame rate and audio settings come from the start command.
                        VideoHelper videoHelper = new VideoHelper(findFrameRate(startCommand),videoType);
                        videoHelper.setWaitForUpload(false);
                        videoHelper.setIncludeAudio(findIncludeAudio(startCommand));
                        // Clips run from the recording's start frame to the current frame, not to
                        // its recorded end frame.
                        device.captureVideo(startFrame,device.getCurrentFrameIndex(),videoHelper);
                        break;
                    case AUDIO:
                        device.captureAudio(startFrame,device.getCurrentFrameIndex());
                        break;
                    case FIRST_LAST_IMAGE:
                        // First-and-last mode captures exactly two frames: the recorded start and
                        // end.
                        device.captureServerImages(Arrays.asList(startFrame, endFrame));
                        break;
                }
            }
        }



    }

    /**
     * Reads the include-audio setting from the command kinds that can start a recording; other
     * commands raise IllegalArgumentException.
     */
    private boolean findIncludeAudio(ElementInstance command) {
        if (command instanceof StartRecording) {
            return ((StartRecording)command).getIncludeAudio();
        }
        else if (command instanceof ToggleRecording) {
            HelperExtractVideo video = ((ToggleRecording) command).getAlwaysHelperExtractVideo();
            return video.getIncludeAudio();
        }
        else if (command instanceof ExecuteAction) {
            return ((ExecuteAction) command).getIncludeAudio();
        }
        throw new IllegalArgumentException("Unknown command: "+command);
    }

    /**
     * Reads the video frame rate the same way; ExecuteAction uses its audio/video proof frame
     * rate.
     */
    private int findFrameRate(ElementInstance command) {
        if (command instanceof StartRecording) {
            return ((StartRecording)command).getFrameRate();
        }
        else if (command instanceof ToggleRecording) {
            HelperExtractVideo video = ((ToggleRecording) command).getAlwaysHelperExtractVideo();
            return video.getFrameRate();
        }
        else if (command instanceof ExecuteAction) {
            return ((ExecuteAction) command).getAudioVideoProofFrameRate();
        }
        throw new IllegalArgumentException("Unknown command: "+command);
    }

    /**
     * Reads the video type string; toggle and action commands keep it in their video helper.
     */
    private String findVideoType(ElementInstance command) {
        if (command instanceof StartRecording) {
            return ((StartRecording)command).getVideoType();
        }
        else if (command instanceof ToggleRecording) {
            HelperExtractVideo video = ((ToggleRecording) command).getAlwaysHelperExtractVideo();
            return video.getVideoType();
        }
        else if (command instanceof ExecuteAction) {
            HelperExtractVideo video = ((ExecuteAction) command).getAlwaysHelperExtractVideo();
            return video.getVideoType();
        }
        throw new IllegalArgumentException("Unknown command: "+command);
    }

    /**
     * Waits for the state generated for this command's helper during uploadDataRecurse.
     */
    private WatchWrapper waitForGeneratedState(Device device, ElementInstance command, ScriptInterpreterUtils.HelperWait wait) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
        // A helper with no generated state gives null, which waitForState reports as ERROR.
        com.mc.api.state.State state = states.get(InterpreterUtils.findHelper(command));
        return waitForState(state, device, wait, command.getCheckPoint());
    }

    /**
     * Waits for the given state on the device and returns the resulting match.
     */
    private WatchWrapper waitForState(com.mc.api.state.State state, Device device, ScriptInterpreterUtils.HelperWait wait, boolean captureExpected) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
        // Stays null if the state cannot report a last status; the finally block then builds a
        // synthetic match.
        WatchWrapper match = null;
        if (state != null) {
            // Granting access fills stateAccess for this state.
            state.requestPrivilegedAccess(this);
            StateInterpreterPrivilegedAccess privilegedState = stateAccess.get(state);
            boolean matched = false;
            LFrame frame = null;
            Device.DevicePrivilegedAccess access = getDeviceAccess(device);
            try
            {
                // The StateHelper's timeout is in milliseconds, unlike the seconds used for object
                // waits.
                StateHelper stateHelper = new StateHelper(device);
                // Pass timeout to StateHelper
                stateHelper.setTimeout(wait.getTimeout());

                //pass along the device control helper
                stateHelper.setDeviceControlHelper(deviceControlHelper);

                // Fetched to decide between the object wait and the ensemble wait.
                ElementHelper elementHelper = null;

                try {
                    // Errors are suppressed; a failure leaves the helper null.
                    elementHelper = state.getHelper(device, true);
                } catch (Exception e){
                    //ignore
                }

                // Object helpers are searched on the device layout.
                if ((elementHelper != null) && isObjectHelper(elementHelper)) {
                    // Milliseconds to seconds; 30000 becomes 30.
                    frame = waitForObject(device, state, elementHelper, (wait.getTimeout()/1000));
                    matched = (null != frame);
                } else {
                    // Throws StateNotFoundException on timeout; returning means the state
                    // appeared.
                    device.waitFor(state, stateHelper, this);
                    matched = true;
                }
            }
            catch (StateNotFoundException e)
            {
                // The wait's own error message is the base description.
                String description = wait.getErrorMessage();
                // An error type makes the failure category-based, with the code description first.
                if ((wait.getErrorType() != null) && !("".equals(wait.getErrorType()))) {
                    //An error type has been set.
                    ErrorCode errorCode = ErrorCode.get(script.getProject(), wait.getMainCategory(), wait.getErrorType());
                    if (errorCode != null) {
                        description = errorCode.getDescription() + "\n\n" + description;
                    }
                    throwResult(wait.getMainCategory(), wait.getErrorType(), replaceVariables(description), wait.getErrorCodeValue());
                } else if (stateAccess.get(state).getHelper(device) == null) {
                    String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) + " not implemented for device " + "" + device.getDisplayName();
                    throwResult(ScriptReturn.ScriptReturnCode.ERROR, errorMsg, MAMErrorList.STATE_NOT_IMPL_FOR_DEVICE);
                } else {
                    // A plain timeout is FAIL with the helper's message.
                    throwResult(ScriptReturn.ScriptReturnCode.FAIL, replaceVariables(description), MAMErrorList.STATE_NOT_IMPL_FOR_DEVICE);
                }
            }
            finally{
                // Real match data, when the state can report it.
                if (privilegedState != null) {
                    match = privilegedState.getLastStatus(device);
                }
                Log.trace(getClass(), "waitForState", "End wait for state '" + ToStringBuilder.reflectionToString(state, ToStringStyle.SHORT_PREFIX_STYLE) + "' completed with match " + match);
                // Without real match data a match is built from what is known.
                if (match == null) {
                    match = WatchWrapper.factory(0);
                    match.setEnabled(true);
                    match.setMatched(matched);
                    if (frame != null)
                    {
                        // The tap point is the frame's center. Example: deviceX 100 and deviceW 50
                        // give x = 125.
                        int x = frame.deviceX + (frame.deviceW/2);
                        int y = frame.deviceY + (frame.deviceH/2);
                        match.setMatchLocation(new Point(x, y));
                    }
                    if (matched) {
                        match.setMatchTime(System.currentTimeMillis());
                    }
                } else if (captureExpected) {
                    // Proof is captured only for real match data and only when asked.
                    captureExpectedProof(state, device, match);
                }
                // Interest is released on every exit path, including after failures.
                access.unregisterInterest(state);
            }
        } else {
            // No generated state for the command: ERROR with STATE_NOT_FOUND.
            throwResult(ScriptReturn.ScriptReturnCode.ERROR, "Generated state for " + wait.getElementInstance().getDesc() + " not found", MAMErrorList.STATE_NOT_FOUND);
        }
        return match;
    }

    /**
     * Wait object extensions
     * @return the found frame, or null if not found
     */
    public LFrame isObjectStateFound(DeviceIF deviceIf, Device device, ElementHelper helper,  long timeoutSecs) {

        // Looks for the object a helper describes, by text or by object id, and returns its frame,
        // or null when it is not found, the helper is of another type, or an error occurs.
        try {
            // Uses the context of the current script rather than this helper's context.
            IScriptContext context = Script.getCurrentContext();
            StringBuilder errorMessageOut = new StringBuilder();

            // Wrapper helpers defer to the inner helper named by their active variable helper.
            if (helper instanceof HelperWaitObjectBase){
                HelperWaitObjectBase command = (HelperWaitObjectBase)helper;

                String activeHelper = command.getActiveVariableHelper();
                // Text objects are found by text and index.
                if (activeHelper.equals(HelperWaitTextObject.class.getSimpleName())){
                    return interpretWaitForTextObject(deviceIf, device, timeoutSecs, context, errorMessageOut, command);
                } else if (activeHelper.equals(HelperWaitObject.class.getSimpleName())){
                    // Object ids may contain variables.
                    String lFrame = TextUtils.replaceVariables(command.getAlwaysHelperWaitObject().getObjectId(), context);

                    OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt(
                            command.getScrollDirection());
                    OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                            command.getScrollSize());

                    return interpretWaitForObject(deviceIf, device, context, errorMessageOut, lFrame, timeoutSecs, dir, size);
                } else {
                    // Unknown inner helper names give null.
                    return null;
                }
            } else if (helper instanceof HelperWaitTextObject){
                HelperWaitTextObject command = (HelperWaitTextObject)helper;
                return interpretWaitForTextObject(deviceIf, device, timeoutSecs, context, errorMessageOut, command);
            } else if (helper instanceof HelperWaitObject) {
                HelperWaitObject command = (HelperWaitObject)helper;

                String lFrame = TextUtils.replaceVariables(command.getObjectId(), context);

                OnDeviceScroll.ScrollDirection dir =
                        OnDeviceScroll.ScrollDirection.fromInt(command.getScrollDirection());
                OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(command.getScrollSize());

                return interpretWaitForObject(deviceIf, device, context, errorMessageOut, lFrame, timeoutSecs, dir, size);
            } else {
                // Helpers that are not object helpers give null.
                return null;
            }

        } catch (Exception e){
            // Errors are logged and treated as not found.
            Log.error("Unable to get object oriented helper on device "+device, e);
            return null;
        }
    }

    /**
     * Handle wait object
     * @return the found frame, or null if not found
     * @throws OnDeviceLayoutService.LFrameErrorException
     */
    private LFrame interpretWaitForObject(DeviceIF deviceIf, Device device, IScriptContext context,
            StringBuilder errorMessageOut, String lFrame, long timeoutSecs,
            OnDeviceScroll.ScrollDirection dir, OnDeviceScroll.ScrollSize size) throws OnDeviceLayoutService.LFrameErrorException {

        // Filled by the layout service and not read afterwards.
        Dimension screenSize = new Dimension();
        Vector<LFrame> framesOut = new Vector<LFrame>(100);
        StringBuilder layoutXMLOut = new StringBuilder();
        // Scrolls as configured while searching, up to the timeout in seconds.
        LFrame frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(deviceIf, lFrame, screenSize,
                framesOut, layoutXMLOut, errorMessageOut, timeoutSecs, true, this, dir, size);

        boolean result = (null != frame);

        String allextractedText = "";

        // A found frame is shown on its own; otherwise every frame seen is listed.
        if (result){
            allextractedText = OnDeviceLFrameStringConverter.convertToString(frame);
        } else {
            allextractedText = StringUtils.join(framesOut.toArray(), "\n");
        }

        String xmlString = layoutXMLOut.toString();
        StringWriter out = new StringWriter();
        HtmlUtil.formatXML(xmlString, out);
        // Records expected, extracted and layout XML proofs.
        generateWaitObjectScriptResult(device, result, context, errorMessageOut,
                lFrame, allextractedText,
                out.toString(), "Expected Object", "Extracted Objects", "Extracted XML From Device");

        return frame;
    }


    /**
     * Handle wait text object
     * @return the found frame, or null if not found
     */
    private LFrame interpretWaitForTextObject(DeviceIF deviceIf, Device device, long watchTimeout,
                                     IScriptContext context, StringBuilder errorMessageOut, HelperWaitTextObject command) {

        // Scroll settings for the search.
        OnDeviceScroll.ScrollDirection dir =
                OnDeviceScroll.ScrollDirection.fromInt(command.getScrollDirection());
        OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                command.getScrollSize());
        // Non-zero numeric index wins; otherwise the substituted string index, defaulting to 1.
        int index = getIndexValue(context, command.getTextIndex(), command.getTextIndexString());
        String text = TextUtils.replaceVariables(command.getTextToClick(), context);

        Vector<String> strs = new Vector<String>(50);
        Dimension screenSize = new Dimension();

        StringBuilder layoutXMLOut = new StringBuilder();
        // -1 is passed as the margin; the found text's frame is returned without tapping it.
        LFrame frame = OnDeviceClickObject.waitForText(deviceIf, null, text, index, watchTimeout,
                dir, size, screenSize, strs, -1, errorMessageOut, layoutXMLOut, command.getUseDescription());

        boolean result = (null != frame);

        String xmlString = layoutXMLOut.toString();
        StringWriter out = new StringWriter();
        HtmlUtil.formatXML(xmlString, out);
        generateWaitObjectScriptResult(device, result, context, errorMessageOut,
                text, strs,
                out.toString(), "Expected Object", "Extracted Objects", "Extracted XML From Device");

        return frame;
    }

    /**
     * Resolves a text index: a non-zero number is used as it is; 0 falls back to the string form,
     * which may hold variables; blank or non-numeric strings give 1. Example: "%idx%" with idx = 3
     * gives 3, "abc" gives 1.
     */
    private int getIndexValue(IScriptContext context, int intIndex, String stringIndex){
        if (intIndex == 0){
            //zero: fall back to the string index
            if (StringUtil.isBlank(stringIndex)){
                // A blank string defaults to the first occurrence.
                return 1;
            }
            // The string index may contain variables.
            String variable = TextUtils.replaceVariables(stringIndex, context);
            // Numeric strings are parsed; non-numeric ones fall back to 1.
            if (StringUtil.isNumeric(variable)){
                return Integer.valueOf(variable);
            } else {
                return 1;
            }
        } else {
            // A non-zero configured number needs no lookup.
            return intIndex;
        }
    }

    /**
     * Handle wait text object
     * @return the found frame, or null if not found
     */
    private LFrame interpretWaitForTextObject(DeviceIF deviceIf, Device device, long watchTimeout,
                                             IScriptContext context, StringBuilder errorMessageOut, HelperWaitObjectBase command) {

        // Same search as the HelperWaitTextObject overload, with settings read through the
        // wrapper's inner text helper.
        OnDeviceScroll.ScrollDirection dir =
                OnDeviceScroll.ScrollDirection.fromInt(command.getScrollDirection());
        OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                command.getScrollSize());

        // Index settings come from the inner text-object helper.
        int index = getIndexValue(context, command.getAlwaysHelperWaitTextObject().getTextIndex(),
                command.getAlwaysHelperWaitTextObject().getTextIndexString());

        String text = TextUtils.replaceVariables(command.getAlwaysHelperWaitTextObject().getTextToClick(), context);

        Vector<String> strs = new Vector<String>(50);
        Dimension screenSize = new Dimension();

        StringBuilder layoutXMLOut = new StringBuilder();
        // Same text search as the other overload.
        LFrame frame = OnDeviceClickObject.waitForText(deviceIf, null, text, index, watchTimeout,
                dir, size, screenSize, strs, -1, errorMessageOut, layoutXMLOut, command.getUseDescription());

        boolean result = (null != frame);

        String xmlString = layoutXMLOut.toString();
        StringWriter out = new StringWriter();
        HtmlUtil.formatXML(xmlString, out);
        generateWaitObjectScriptResult(device, result, context, errorMessageOut,
                text, strs,
                out.toString(), "Expected Object", "Extracted Objects", "Extracted XML From Device");

        return frame;
    }

    /**
     * Generates the script result the same as if executed using the wait object helpers
     */
    private void generateWaitObjectScriptResult(Device device,
            boolean result,
            IScriptContext context,
            StringBuilder errorMessageOut,
            String text,
            Vector<String> strs,
            String layoutXmlOut,
            String expectedHeading,
            String extractedHeading,
            String xmlHeaderName){
        // Joins the collected strings one per line and delegates.
        generateWaitObjectScriptResult(device, result, context, errorMessageOut, text,
                StringUtils.join(strs.toArray(), "\n"),
                layoutXmlOut, expectedHeading, extractedHeading, xmlHeaderName);
    }

    /**
     * Generates the script result the same as if executed using the wait object helpers
     */
    private void generateWaitObjectScriptResult(Device device,
            boolean result,
            IScriptContext context,
            StringBuilder errorMessageOut,
            String text,
            String allExtractedText,
            String layoutXMLOut,
            String expectedHeading,
            String extractedHeading,
            String xmlDataHeading){
        // Prefers the current step's result.
        ScriptResultStep step = this.getScriptResultStep();
        // Falls back to the context's script result.
        if (step == null){
            step = context.getScriptResult();
        }

        // Only add the proofs if the step holds at most one proof, to avoid duplicating them
        if (step.getProofs().size() <= 1)
        {
            // Order: expected value, extracted text, layout XML.
            step.growProof(device.getID(), text, expectedHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            step.growProof(device.getID(), allExtractedText,
                           extractedHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            step.growProof(device.getID(), layoutXMLOut,
                           xmlDataHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
        }

        // A miss is logged as an error but does not fail the step here; callers decide that.
        if (!result){
            Log.error(ScriptReturn.ScriptReturnCode.ERROR.toString(), errorMessageOut.toString());
        }

    }

    /**
     * Object helpers are the ones searched on the device layout instead of through ensemble state
     * matching.
     */
    public boolean isObjectHelper(ElementHelper helper) {
        if (helper instanceof HelperWaitTextObject ||
            helper instanceof HelperWaitObject ||
            helper instanceof HelperWaitObjectBase) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Runs a branch's children in order as nested steps; an exception stops the remaining children
     * and propagates.
     */
    private void interpretBranch(BranchObject branch) throws DeviceExecutionException, InterruptedException {
        // Each child reports its own step start and end.
        for (ElementInstance childElement : branch.getChildElements()) {
            interpretElementRecurse(childElement);
        }
    }

	/**
	 * Walks a command and, recursively, the children of its branches, generating and uploading
	 * states for helpers that preProcessUploadState accepts, before the script runs.
	 */
	private void uploadDataRecurse(final ElementInstance elementInstance)
	{
		// A null element is rejected with IllegalArgumentException.
		if (elementInstance == null)
		{
			throw new IllegalArgumentException("elementInstance is null");
		}
		// States are uploaded to the device the command's slot resolves to.
		final Device device = this.getDevice(elementInstance.getSlotIndex());
		ElementHelper helper = InterpreterUtils.findHelper(elementInstance);
		// Only helpers that need a state uploaded get one.
		if ((InterpreterUtils.preProcessUploadState(helper)))
		{
			this.generateState(device, elementInstance);
		}

		// Commands without branches stop here.
		if(elementInstance.supportsChildren())
		{
			BranchObject[] branches = elementInstance.getElementBranches();
			// Sorted in place with branchComparator, the same order the wait event uses.
			Arrays.sort(branches, ScriptInterpreterUtils.branchComparator);
			for (BranchObject branch :  branches)
			{
				helper = InterpreterUtils.findHelper(branch);
				// Branch helpers, such as wait-event conditions, get states too.
				if ((InterpreterUtils.preProcessUploadState(helper)))
				{
					this.generateState(device, branch);
				}
				if (branch != null)
				{
					// Children of every branch are prepared as well, so nested waits find their
					// states.
					for (ElementInstance childElement : branch.getChildElements()) 
					{
						uploadDataRecurse(childElement);
					}
				}
			}
		}
	}
	
	/**
	 * Generates a state for a command's helper; the name combines class, description, id, device
	 * and a random UUID, so each generated state name is unique.
	 */
	private com.mc.api.state.State generateState(final Device device, final ElementInstance element)
	{
		ElementHelper helper = InterpreterUtils.findHelper(element);
		if (helper != null)
		{
			// The UUID keeps names distinct even for identical commands.
			final String name = "Generated state for " + element.getClass().getSimpleName() + ' ' + element.getDesc() + " (" + element.getID() + ") on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, element.toDataNode(), name);
		}
		return null;
	}
	
	/**
	 * Branch variant: the name uses the helper class, branch name and owning command id.
	 */
	private com.mc.api.state.State generateState(final Device device, final BranchObject branch)
	{
		ElementHelper helper = InterpreterUtils.findHelper(branch);
		if (helper != null)
		{
			// Same naming scheme as the other generateState variants.
			final String name = "Generated state for " + helper.getClass().getSimpleName() + ' ' + branch.getName() + ' ' + branch.getElementInstance().getID() + " on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, branch.toDataNode(), name);
		}
		return null;
	}
	
	/**
	 * Variant for callers that already resolved the helper; a null helper gives null.
	 */
	private com.mc.api.state.State generateState(final ElementHelper helper, final Device device, final BranchObject branch)
	{
		if (helper != null)
		{
			final String name = "Generated state for " + helper.getClass().getSimpleName() + ' ' + branch.getName() + ' ' + branch.getElementInstance().getID() + " on device " + device + " " + UUID.randomUUID();
			return generateState(device, helper, branch.toDataNode(), name);
		}
		return null;
	}
	
	/**
	 * Returns the state cached for the helper, or looks up a wait-state path, or builds an inline
	 * state from the command node; then requests access, uploads it to the device and caches it.
	 */
	private com.mc.api.state.State generateState(final Device device, final ElementHelper helper, final DataNode commandNode, final String name)
	{
		// Reuse a state already generated for this helper; wait-state helpers refer to an existing state by path,
		// anything else gets a new state built from the command node.
		com.mc.api.state.State state = this.states.get(helper);
		// Reuse keeps a helper's state consistent across calls; arrangeBranchesIntoWaitStates
		// relies on this.
		if (null == state)
		{
			// Wait-state helpers point at a project state by path instead of defining one.
			if (helper instanceof HelperWaitState)
			{
				state = com.mc.api.state.State.get(((HelperWaitState)helper).getPath());
			}
			else
			{
				// Inline state whose definition is the command node itself.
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
		
					// Wraps the command node under a root node, the shape a state's data node
					// takes.
					@Override
					public DataNode getDataNode(final Device device)
					{
						// A new root per call, holding the command node.
						final DataNode rootNode = new DataNode("root");
						rootNode.addChild(commandNode);
						return rootNode;
					}
		
					// Returns the captured helper for the device this state was generated for.
					@Override
					public ElementHelper getHelper(final Device thisDevice, boolean suppressErrors)
					{
						// Compared by identity with the captured device.
						if (thisDevice == device)
						{
							return helper;
						}
						return super.getHelper(device, suppressErrors);
					}

					// Error codes and similar lookups use the running script's project.
					@Override
					protected Project findProject()
					{
						return ScriptInterpreterHelper.this.script.getProject();
					}
				};
			}
		}
		// A wait-state path that does not resolve gives null, and nothing is cached.
		if(null != state)
		{
			// The access grant arrives through grantPrivilegedAccess and fills stateAccess.
			state.requestPrivilegedAccess(this);
			
			// Without access the state cannot be uploaded, but it is still cached.
			if(this.stateAccess.containsKey(state))
			{
				// Uploads the helper's detector for this device; the false argument is passed as
				// given.
				this.stateAccess.get(state).uploadState(device, helper, false);
			}
			// Cached by helper so waitForGeneratedState can find it.
			this.states.put(helper, state);
			this.devices.put(helper, device);
		}
		return state;
	}

	/**
	 * Builds the short instruction text shown with a step: key strings, action or state paths,
	 * variable assignments or the fail category, with variables replaced at report time.
	 */
	private String findElementInstructions(ElementInstance elementInstance, Device device)
	{
		String instructions = "";
		// Commands not listed below report an empty instruction.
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
			// Paths are shown in user-friendly form; empty paths give "".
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
			// Example: name "x" with value "%y%" and y = 2 shows "x = 2".
			instructions = command.getVariableName() + " = " + replaceVariables(command.getVariableValue());
		} 
		else if(elementInstance instanceof AdvancedSetVariable)
		{
			final AdvancedSetVariable command = (AdvancedSetVariable)elementInstance;
			// Unknown advanced helpers throw here, while the step is being started.
			instructions = command.getVariableName() + " = " + getAdvancedSetVariableValue(command, device);
		}
		else if (elementInstance instanceof Fail)
		{
			final Fail command = (Fail)elementInstance;
			// Shows "category > type" only when an error type is set.
			if(command.getErrorType() == null || "".equals(command.getErrorType()))
			{
				instructions = "";
			}else{
				instructions = command.getMainCategory() + " > " + command.getErrorType();
			}
		}
		return instructions;
	}

	/**
	 * Reports a step start to the device, then pushes the step descriptor and notifies the
	 * context.
	 */
	private void reportStepStart(ElementInstance element, Device device) throws DeviceExecutionException
	{
		final DevicePrivilegedAccess access = getDeviceAccess(device);
		final String instructions = this.findElementInstructions(element, device);
		// The device call happens outside the lock; if it throws, nothing is pushed.
		final StepDescriptor step = access.reportStepStart(this.context);
		// Push and notification are done together under the lock that guards the step stack.
		synchronized (this)
		{
			final InterpretedScriptStepDescriptor interpretedStep = new InterpretedScriptStepDescriptor(step, element, instructions);
			// The pushed descriptor is what reportStepEnd and getScriptResultStep read.
			this.currentStep.push(interpretedStep);
			this.context.stepStarted(this.context, interpretedStep);
		}
	}

	/**
	 * Sets the description on the innermost step, reports the end to the device and the context,
	 * then pops the step.
	 */
	private void reportStepEnd(ScriptReturnCode status, String description, Device device) throws DeviceExecutionException
	{
		InterpretedScriptStepDescriptor scriptStepDescriptor = null;
		synchronized (this)
		{
			// With an empty stack a null descriptor is passed to the device and the context.
			if (!this.currentStep.isEmpty())
			{
				scriptStepDescriptor = this.currentStep.peek();
				scriptStepDescriptor.setDescription(description);
			}
		}
		DevicePrivilegedAccess access = getDeviceAccess(device);
		// The status is sent as its numeric value.
		access.reportStepEnd(scriptStepDescriptor, status.value(), this.context);
		this.context.stepFinished(this.context, scriptStepDescriptor, status);

		// Popped after reporting, so proofs added during reporting still reach this step.
		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				this.currentStep.pop();
			}
		}
	}
	
	/**
	 * Same as the other reportStepEnd, also storing the step output, such as a trace file name.
	 */
	private void reportStepEnd(ScriptReturnCode status, String description, String stepOutput, Device device) throws DeviceExecutionException
	{
		InterpretedScriptStepDescriptor scriptStepDescriptor = null;
		synchronized (this)
		{
			if (!this.currentStep.isEmpty())
			{
				scriptStepDescriptor = this.currentStep.peek();
				scriptStepDescriptor.setDescription(description);
				// Output is stored on the same descriptor before the device report.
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

	/**
	 * Uses this helper's context.
	 */
	private String replaceVariables(final String string)
	{
		return replaceVariables(string, this.context);
	}
	
	/**
	 * Static so other classes, such as prepareOpenBrowserUrl, can use the same replacement.
	 */
	public static String replaceVariables(final String string, IScriptContext scriptContext)
	{
		return TextUtils.replaceVariables(string, scriptContext);
	}

	/**
	 * With doFail set it throws a category-based failure; otherwise it returns FAIL for the caller
	 * to use as the step status.
	 */
	private ScriptReturnCode handleFailure(String mainErrorCategory, String errorType, String message, boolean doFail, int
	  errorCodeValue)
	{
		// throwResult throws, so the return below is reached only without doFail.
		if (doFail)
		{
			throwResult(mainErrorCategory, errorType, message, errorCodeValue);
		}
		// Returned for failures that do not stop the script.
		return ScriptReturnCode.FAIL;
	}

	/**
	 * Category-based FAIL without an error code value.
	 */
	private void throwResult(String mainErrorCategory, String errorType, String message)
	{
		throw new ScriptReturn(this.context, ScriptReturnCode.FAIL, mainErrorCategory, errorType, message);
	}

	/**
	 * The error code value is carried only in MAM mode; otherwise it is dropped.
	 */
	private void throwResult(String mainErrorCategory, String errorType, String message, int errorCodeValue)
	{
		// MAM mode keeps the numeric error code.
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(this.context, ScriptReturnCode.FAIL, mainErrorCategory, errorType, message,
			  errorCodeValue);
		}
		// Outside MAM mode the code is left out.
		throwResult(mainErrorCategory, errorType, message);
	}

	/**
	 * Same MAM rule for code-based results.
	 */
	private void throwResult(ScriptReturnCode returnCode, String message, int errorCodeValue)
	{
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(this.context, returnCode, message, errorCodeValue);
		}
		throwResult(returnCode, message);
	}

	/**
	 * Delegates to the static form with this helper's context.
	 */
	private void throwResult(ScriptReturnCode returnCode, String message)
	{
		throwResult(returnCode, message, this.context);
	}

	/**
	 * Builds the result: FAIL messages are prefixed with "Fail: ", an empty FAIL message uses the
	 * standard FAIL result, and other codes keep the message unchanged.
	 */
	public static void throwResult(ScriptReturnCode returnCode, String message, IScriptContext scriptContext)
	{
		if (returnCode == ScriptReturnCode.FAIL)
		{
			// Example: "timeout" becomes "Fail: timeout".
			if (message != null && message.length() > 0)
			{
				throw new ScriptReturn(scriptContext, returnCode, "Fail: " + message);
			}
			// An empty or null FAIL message falls back to ScriptReturn.FAIL.
			throw new ScriptReturn(scriptContext, ScriptReturn.FAIL);
		}
		// Non-FAIL codes keep the message unchanged.
		throw new ScriptReturn(scriptContext, returnCode, message);
	}

	/**
	 * Static variant that adds the error code value in MAM mode.
	 */
	public static void throwResult(ScriptReturnCode returnCode, String message, IScriptContext scriptContext, int
	  errorCodeValue)
	{
		if (CommonUtils.isMAMMode() == true)
		{
			throw new ScriptReturn(scriptContext, returnCode, message, errorCodeValue);
		}
		throwResult(returnCode, message, scriptContext);
	}
	
	/**
	 * Linear search for a watch id; -1 when it is absent.
	 */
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

	/**
	 * Returns the branch node containing the run-from-here command, copying the script's Variable
	 * nodes into it when it is a nested branch; without a match it returns the whole script node.
	 */
	public static DataNode findScriptNode(Point runFromHere, DataNode scriptNode)
	{
		// A null point returns the script node itself.
		DataNode theMainBranchNode = findBranch(runFromHere, scriptNode);
		if (theMainBranchNode != null)
		{
			// The root already has its variables.
			if (theMainBranchNode != scriptNode) 
			{
				// Copies the variables so interpretScript can still seed them from the branch.
				DataNode[] nodes = scriptNode.findChildren("Variable");
				for (DataNode dataNode : nodes) 
				{
					theMainBranchNode.addChild(dataNode);				
				}
			}
			
			return theMainBranchNode;			
		}
		// No branch holds the point: run the whole script.
		return scriptNode;
	}
	
	/**
	 * Depth-first search for the node whose direct command child sits exactly at the run-from-here
	 * x and y.
	 */
	private static DataNode findBranch(Point runFromHere, DataNode branchNode)
	{
		// Without a point the given node is returned as it is.
		if (runFromHere == null) 
		{
			return branchNode;	
		}
		
		if (branchNode == null) 
		{
			return null;
		}
		
		// Direct command children of this branch.
		DataNode[] nodes = branchNode.findChildren("command");
	
		for (DataNode dataNode : nodes) 
		{
			// Built only to read the position; the false argument is passed as given.
			ElementInstance elmInstance = ElementInstance.elementFactory(dataNode, false);
			// Both coordinates must match exactly.
			if (elmInstance.getXPos() == runFromHere.getX() && elmInstance.getYPos() == runFromHere.getY()) 
			{
				return branchNode;	
			}
			
			// Looks deeper in each command's branches.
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
		
		// null tells the caller the point is not under this node.
		return null;
	}

	/**
	 * @see com.mc.api.common.PrivilegedAccess.PrivilegedAccessor#grantPrivilegedAccess(com.mc.api.common.PrivilegedAccess)
	 */
	@Override
	public final void grantPrivilegedAccess(PrivilegedAccess access)
	{
		// Locks on the class object, since device access goes into a static map shared by every
		// instance.
		synchronized (this.getClass())
		{
			// Device access goes into the static cache.
			if (access instanceof DevicePrivilegedAccess)
			{
				s_deviceAccess.put((Device)access.getWrappedObject(), (DevicePrivilegedAccess)access);
			}
			else if(access instanceof StateInterpreterPrivilegedAccess)
			{
				// State access goes into this instance's map.
				this.stateAccess.put((StateInterpreter)access.getWrappedObject(), (StateInterpreterPrivilegedAccess)access);
			}
		}
	}
	
	/**
	 * Starts a packet trace for the process named in a context variable, with the size and timeout
	 * limits from configuration; a return value of 0 marks the trace as started.
	 */
	private void interpretNewStartTrace(ElementInstance element, Device device) 
	{
		Trace cmd = (Trace)element;
		// The variable holds the process name.
		final String processName = context.get(cmd.getVariableName());
		// Both limits default to "0" when not configured.
		String maxPcapSize = Config.get("Trace.maxPcapSize", "0");
		String applicationTimeout = Config.get("Trace.mdiAppTimeout", "0");
		Log.info("Start pCap Trace of app: " + processName + " variable name :" + cmd.getDesc());
		// Current time in UTC.
		Calendar kEpoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The trace name is the step description followed by the epoch milliseconds.
		int startTraceRetVal = device.sendStartTrace(cmd.getDesc() + kEpoch.getTimeInMillis(), processName, maxPcapSize, applicationTimeout);
		Log.info("start trace return value" + startTraceRetVal);
		// Only a 0 return sets the flag.
		if(startTraceRetVal == 0)
			isTraceStarted = true;
	}
	
	/**
	 * Stops the trace for the process named in the variable and returns "outputFile:timeDiff", or
	 * null when the device returns no response.
	 */
	private String interpretNewStopTrace(ElementInstance element, Device device) 
	{
		// Cleared before the call, so a failing stop does not leave the flag set.
		isTraceStarted = false;
		Trace cmd = (Trace)element;
		final String processName = context.get(cmd.getVariableName());
		Log.info("Stop pCap Trace of app: " + processName + " variable name :" + cmd.getVariableName());
		// Stops the trace for the named process.
		TraceResponse tResponse = device.sendStopTrace(processName);
		
		// A null response gives no step output.
		if(tResponse != null)
		{
			Log.info("stop trace return value " + tResponse.getResponse());
			// Example: file "t1.pcap" and time difference 42 give "t1.pcap:42".
			final String result = tResponse.getOutPutFileName() + ":" + tResponse.getTimeDiff();
			return result;
		}
		// No response: no output for the step.
		return null;
	}
	
	/**
	 * Static, so it is shared by every helper instance in the JVM.
	 */
	private static boolean isTraceStarted = false;

	/**
	 * Read in interpretElementRecurse's MAM failure handling.
	 */
	private boolean isTraceStarted()
	{
		return isTraceStarted;
	}
	
	/**
	 * Stops a running trace after a failure, passing an empty process name.
	 */
	private void stopTrace(Device device) 
	{
		// Cleared first, as in interpretNewStopTrace.
		isTraceStarted = false;
		Log.info("Stop pCap Trace called bcoz of script failure inbetween ");
		// The response is only logged.
		TraceResponse tResponse = device.sendStopTrace("");
		
		if(tResponse != null)
		{
			Log.info("stop trace return value" + tResponse.getResponse());
			tResponse.getOutPutFileName();
		}
	}	

	/**
	 * Finds a target, or takes the screen center when the find helper is DoNothing, and then taps
	 * or swipes relative to that point; no match gives NOT_COMPLETED, and a failed wait with
	 * failOnTimeout builds a detailed failure.
	 */
	private ScriptReturnCode interpretAdvancedFindAndTouch(AdvancedFindAndTouch command, Device device) throws
	  DeviceExecutionException, AsynchronousUserException, InterruptedException
	{
		// Carries the timeout and failure settings.
		final HelperWait helperWait = new HelperWait(command);
		try
		{
			String activeHelperName = command.getActiveFindHelper();
			final Point matchPnt;
			// Find helpers are chosen by class simple name.
			if (isActive(activeHelperName, HelperDoNothing.class))
			{
				// Example: a 1080x1920 screen gives the point (540, 960).
				final Dimension screenSize = device.getScreenSize();
				// pretend we matched and found the center of the screen as the match location
				matchPnt = new Point(screenSize.width / 2, screenSize.height / 2);
			}
			else
			{
				// the normal find screen match process
				final WatchWrapper match = waitForGeneratedState(device, command, helperWait);
				// Only a real match gives a point.
				if (match != null && match.isMatched())
				{
					matchPnt = match.getMatchLocation();
				}
				else
				{
					matchPnt = null;
				}
			}

			// A point means the find succeeded.
			if (matchPnt != null)
			{
				// this is a success, so now do the touch portion of advanced find and touch

				activeHelperName = command.getActiveTouchHelper();
				// process the regular touch command
				if (isActive(activeHelperName, HelperRegularTouch.class))
				{
					// A regular touch shifts the point by the helper's offsets.
					final HelperRegularTouch regTouch = command.getAlwaysHelperRegularTouch();
					// Copied so the match's own point is not modified.
					Point loc = new Point(matchPnt);
					loc.x += regTouch.getLocationX();
					loc.y += regTouch.getLocationY();
					// Hold time from the helper; the fixed 100 is passed as the delay time.
					final KeysHelper keysHelper = new KeysHelper();
					keysHelper.setHoldTime(regTouch.getHoldTime());
					keysHelper.setDelayTime(100);
					device.sendTouchClick(loc, keysHelper);
				}
				else if (isActive(activeHelperName, HelperSwipe.class))
				{
					// A swipe runs between two points, both offset from the match.
					final HelperSwipe swipe = command.getHelperSwipe();
					// Start and end are separate copies of the match point.
					final Point st = new Point(matchPnt);
					st.x += swipe.getStartX();
					st.y += swipe.getStartY();
					final Point en = new Point(matchPnt);
					en.x += swipe.getEndX();
					en.y += swipe.getEndY();

					// The full swipe string is built with 10 as the third argument and the
					// helper's duration.
					final String keys = SwipeCommandParser.createFullSwipeString(st, en, 10, swipe.getDuration());
					// The swipe is sent as a key string in ALPHA mode.
					device.sendKeys(keys, KeyMode.ALPHA);
				}
				else 
				{
					// Unknown touch helpers raise a runtime exception.
					throw new RuntimeException("Programming error: unknown touch type: " + activeHelperName);
				}
				// Reports success after the touch or swipe.
				return ScriptReturnCode.SUCCESS;
			}
			else {
				// No match and no exception: reported as NOT_COMPLETED.
				return ScriptReturnCode.NOT_COMPLETED;
			}
		}
		catch (ScriptReturn result)
		{
			// Without failOnTimeout the wait's code becomes the step status.
			if(!helperWait.isFailOnTimeout()) 
			{
				return result.getReturnCode();
			}
			
			// The user's fail message is kept as a note when an error code is found.
			String message = command.getFailMessage();
			// With an error type the failure is category-based.
			if (command.getErrorType() != null && !"".equals(command.getErrorType()))
			{
				final String mainErrorCategory = command.getMainCategory();
				final String errorType = command.getErrorType();
				ErrorCode errorCode = ErrorCode.get(this.script.getProject(), command.getMainCategory(), command.getErrorType());
				if (errorCode != null)
				{
					// Same "category > name(code)" format as the web commands.
					message = errorCode.getCategory().getName() + " > " + errorCode.getName() + '(' + errorCode.getCode() + "): " +" \n\n"+
					  errorCode.getDescription()+ (StringUtil.isBlank(message) ? "" : " \n\n"+"[Notes: " + message + ']');
				}
				// Throws, so the rest of this catch is not reached.
				this.throwResult(mainErrorCategory, errorType, this.replaceVariables(message), command.getErrorCodeValue());
			}
			else
			{
				// Plain FAIL carrying error code value 69900 in MAM mode.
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
	
	/**
	 * Returns the cached privileged access for a device, asking the device for it first if it is
	 * not cached yet; null when the device does not grant it.
	 */
	private synchronized static DevicePrivilegedAccess getDeviceAccess(Device device)
	{
		// Requests access through the shared instance; the device answers by calling
		// grantPrivilegedAccess, which fills the cache.
		if (device != null && !s_deviceAccess.containsKey(device))
		{
			// The grant arrives through the grantPrivilegedAccess callback.
			device.requestPrivilegedAccess(s_instance);
		}
		// Checked again because the grant may or may not have arrived.
		if (s_deviceAccess.containsKey(device))
		{
			return s_deviceAccess.get(device);
		}
		// Null when the device gave no access.
		return null;
	}
	
	/**
	 * Device interface through the same access cache; null when access is not available.
	 */
	@Deprecated
	public static DeviceInterface getDeviceInterface(Device device)
	{
		// Goes through the shared cache.
		final DevicePrivilegedAccess access = getDeviceAccess(device);
		return access != null ? access.getDeviceInterface() : null;
	}

	/**
	 * Returns a TestManager whose exit calls end the current script by throwing a ScriptReturn
	 * built from the pass flag and the matching message.
	 */
	@Deprecated
	public static TestManager getTestManager()
	{
		// Bound to the current script context at the moment exit is called.
		return new TestManager(0) {

			// Pass maps to SUCCESS with the pass message; otherwise FAIL with the fail message.
			@Override
			public void exitScript(boolean pass, String passMessage, String failMessage)
			{
				// Code and message are chosen together from the pass flag.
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

			// The title is ignored; the call delegates to the form without a title.
			@Override
			public void exitScript(String title, boolean pass, String passMessage, String failMessage)
			{
				exitScript(pass, passMessage, failMessage);
			}

		};
	}

	/**
	 * Helper selection compares class simple names stored in the command. Example:
	 * "HelperLoopFixed" matches HelperLoopFixed.class.
	 */
	private static boolean isActive(String className, Class<?> clazz)
	{
		// A null name does not match.
		return clazz.getSimpleName().equals(className);
	}

	/**
	 * @see com.mc.api.script.StopInformer#isStopping()
	 */
	@Override
	public boolean isStopping()
	{
		// A helper without a context never reports stopping.
		if (this.context == null)
		{
			return false;
		}
		return this.context.isStopping();
	}
}
