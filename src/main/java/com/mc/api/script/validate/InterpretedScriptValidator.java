/*
 * Checks the command tree of an interpreted script and collects the problems it finds as
 * validation outputs. validate finds the script's data node from the start point and records the
 * local variables the script declares. It then walks each top-level command with
 * validateElementRecurse. That method resolves the command's device slot, runs the check for the
 * command's type, checks every %name% reference in the command's XML, and recurses into branch
 * children. Devices grant privileged access through grantPrivilegedAccess, kept per device for the
 * device-specific checks, and a shared callStack stops a script being walked again while it is
 * already being validated.
 */
package com.mc.api.script.validate;

import com.mc.api.action.Action;
import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.codegen.ParametrizedParserBase;
import com.mc.api.common.validate.ValidationCause;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.ValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectVariableParser;
import com.mc.api.script.IScriptDeviceInterpreter;
import com.mc.api.script.IScriptInterpreter;
import com.mc.api.script.MultiDeviceScript;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptStep;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.state.State;
import com.mc.api.state.exception.NoSuchStateException;
import com.mc.api.testcase.ITestCase;
import com.mc.api.testcase.MultiDeviceTestCase;
import com.mc.api.testcase.TestCase;
import com.mc.api.util.Position;
import com.mc.api.util.XYPosition;
import com.mc.api.webtest.enums.ActionSelectors;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.InputModeSupport;
import com.mc.common.ensemble.KeyGeneric;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.StringUtil;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.netobjects.PressKeys;
import com.mc.obmodel.DapErrorCode;
import com.mc.obmodel.DataAccess;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchWaitEvent;
import com.mc.script.commands.branch.BranchWaitImage;
import com.mc.script.commands.branch.BranchWaitState;
import com.mc.script.commands.element.AdvancedFindAndTouch;
import com.mc.script.commands.element.AdvancedWaitEvent;
import com.mc.script.commands.element.BrowserOpen;
import com.mc.script.commands.element.ClickText;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.EnterText;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.ExecuteCleanupAction;
import com.mc.script.commands.element.ExecuteTestcase;
import com.mc.script.commands.element.ExtractTextObject;
import com.mc.script.commands.element.Fail;
import com.mc.script.commands.element.FindAndTouch;
import com.mc.script.commands.element.FindStateAndTouch;
import com.mc.script.commands.element.FindTextAndTouch;
import com.mc.script.commands.element.Hardware;
import com.mc.script.commands.element.HelperFormElement;
import com.mc.script.commands.element.HelperScriptParam;
import com.mc.script.commands.element.HelperWaitImage;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWaitTextObject;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.Reset;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.SendSMS;
import com.mc.script.commands.element.SetVariable;
import com.mc.script.commands.element.SimpleWaitEvent;
import com.mc.script.commands.element.UploadApplication;
import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitState;
import com.mc.script.commands.element.WebClick;
import com.mc.script.commands.element.WebElement;
import com.mc.script.commands.element.WebForm;
import com.mc.script.commands.element.WebWait;
import com.mc.webtest.action.value.GetValueAction;
import com.mc.webtest.action.value.SetValueAction;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class reads the root DataNode of the command XML file for a script file and validates the inputs (e.g. keys,
 * actions, states) in each command instance.
 */
public class InterpretedScriptValidator extends JavaScriptValidator implements PrivilegedAccess.PrivilegedAccessor<Device>
{
   /**
    * Fixed messages reported when a wait-object or wait-text-object helper lacks a required field;
    * see validateHelperWaitObject and validateHelperWaitTextObject.
    */
   public static final String ERROR_OBJECT_ID_NOT_SET_IN_WAIT_OBJECT_COMMAND = "Object Id not set in Wait Object command";
   public static final String ERROR_TEXTTO_WAIT_NOT_SET_IN_WAIT_OBJECT_COMMAND = "Text to wait not set in Wait Object command";
   public static final String ERROR_INDEX_OF_TEXT_NOT_SET_IN_WAIT_OBJECT_COMMAND = "Index of text to wait not set in Wait Object command";
   /**
    * Matches a reference such as %count% or %p.x%: a percent sign, one or more lowercase letters,
    * digits or dots, and a closing percent sign. Uppercase letters, underscores or spaces do not
    * match, so %Count% is never picked up.
    */
   private static final Pattern VARIABLE_REGEX = Pattern.compile("%[a-z\\.0-9]+%");         // regex for finding variable references
   /**
    * Script XML root, resolved once by findDataNode in each constructor. It is null for a device
    * interpreter built without a primary device, and validate then creates one validator per
    * project device instead of reading this node.
    */
   protected final DataNode dataNode;
   /**
    * Local variables declared by the script, keyed by name. validate fills it from the Variable
    * children and keeps the first declaration of a duplicate name. validateVariable consults it
    * together with the inherited parameters map, and entries persist across validate calls on the
    * same instance.
    */
   private final Map<String,ScriptParameter<?>> variables = new HashMap<String,ScriptParameter<?>>();
   /**
    * Access objects granted by devices, keyed by the wrapped device. validateKeys, validateTouch,
    * validateHardware and validateImage look up the command's device here and skip their
    * device-specific checks when there is no entry, which includes a null device.
    */
   private final Map<Device,Device.DevicePrivilegedAccess> priviligedAccess = new HashMap<Device,Device.DevicePrivilegedAccess>();
   /**
    * Start point for validation; only its Y value is used, to skip top-level commands above it.
    * The default (0,0) lets every command with a Y of 0 or more through.
    */
   private Point validateFromHere = new Point(0,0);

   /**
    * Instantiates a new validator that does not validate any inputs for inactive slots (devices)
    * and does not associate the script with any devices by default.
    * @param script The script to validate.
    * @param project The Project
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptDeviceInterpreter script,
                                     Project project, ParametrizedParserBase parser, Device primaryDevice, boolean recursive)
   {
      // Passes an empty secondary-device map, so any named secondary slot of a multi-device script
      // resolves to no device in getDevice.
      super(script, script.getProject(), parser, primaryDevice, new HashMap<String,Device>(), recursive);
      // findDataNode picks getDataNode() for a script interpreter, or getDataNode(primaryDevice)
      // for a device interpreter that has a device.
      dataNode = findDataNode(primaryDevice);
   }

   /**
    * Instantiates a new validator that validates inputs for all slots (devices).
    * @param script The script to validate.
    * @param project The Project
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptInterpreter script,
                                     Project project,  ParametrizedParserBase parser, Device primaryDevice, Map<String,Device> secondaryDevices, boolean recursive)
   {
      // Uses the caller's map of slot names to devices, which getDevice consults for slots above 1
      // of a multi-device script.
      super(script, script.getProject(), parser, primaryDevice, secondaryDevices, recursive);
      dataNode = findDataNode(primaryDevice);
   }

   /**
    * Instantiates a new validator that validates inputs for all slots (devices).
    * @param script The script to validate.
    * @param project The Project
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptInterpreter script,
                                     Project project,  ParametrizedParserBase parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive)
   {
      // Hands the superclass a collection of candidate secondary devices instead of a slot map;
      // how they are matched to slots is left to the superclass.
      super(script, project, parser, primaryDevice, possibleSecondaryDevices, recursive);
      dataNode = findDataNode(primaryDevice);
   }

   /**
    * Instantiates a new validator that does not validate any inputs for inactive slots (devices)
    * and does not associate the script with any devices by default.
    * @param script The script to validate.
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptDeviceInterpreter script, ParametrizedParserBase parser,
                                     Device primaryDevice)
   {
      // Recursion into referenced objects is turned on only when a primary device is supplied.
      this(script, script.getProject(), parser, primaryDevice, primaryDevice != null);
   }

   /**
    * Instantiates a new validator that validates inputs for all slots (devices).
    * @param script The script to validate.
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptInterpreter script, ParametrizedParserBase parser,
                                     Device primaryDevice, Map<String,Device> secondaryDevices)
   {
      // As above, recursion is on only when a primary device is given; the slot map is passed
      // through unchanged.
      this(script, script.getProject(), parser, primaryDevice, secondaryDevices, primaryDevice != null);
   }

   /**
    * Instantiates a new validator that validates inputs for all slots (devices).
    * @param script The script to validate.
    * @param parser The parser.
    */
   public InterpretedScriptValidator(IScriptDeviceInterpreter script, ParametrizedParserBase parser)
   {
      // With no primary device, dataNode is null and recursion is off, so validate creates a
      // validator for each device of the project and merges their results.
      this(script, script.getProject(), parser, null, false);
   }

   /**
    * If set, then input validation will begin from the specified point. Sets can not be validated, so there
    * is no start point for sets.
    * @param p The start point.
    */
   public void setValidateFromHere(Point p)
   {
      // A null argument is ignored and the current start point is kept, so this method never sets
      // validateFromHere to null.
      if (p != null)
         validateFromHere = p;
   }

   /**
    * Entry point, synchronized because the results, the variables map and the call stack belong to
    * the instance and are changed here. Once stopped, it only returns the results gathered so far.
    */
   @Override
   public synchronized Collection<ValidationOutput> validate(ProgressListener listener)
   {
      if (!isStopped())
         if ((obj instanceof IScriptDeviceInterpreter) && primaryDevice == null)
         {
            // Fan-out case: a device interpreter has one XML per device, so without a primary
            // device each project device gets its own validator from createValidator and its
            // results are merged into this one. A device ID with no device is logged and skipped.
            for (Integer integer : project.getDevices())
            {
               int mcd = integer;
               try
               {
                  Device device = Device.get(mcd);
                  ValidatorBase<?, ?> v = createValidator(obj, parser,  device, secondaryDevices);
                  addResults(v.validate(listener));
               }
               catch (NoSuchDeviceException e)
               {
                  Log.error(e);
               }
            }
         }
         else
         {
            // The superclass checks run before the command tree is walked, so their results come
            // first.
            super.validate(listener);
            boolean recursive = false;
            // Recursion guard: if any validator already on the shared callStack validates this
            // same object (identity comparison), the command walk is skipped. This stops endless
            // loops when scripts reference each other, and the superclass results above are still
            // kept.
            for (ValidatorBase<?,?> validator : callStack)
               if (validator.getObject() == obj)
               {
                  recursive = true;
                  break;
               }
            if (!recursive)
            {
               // Pushed before the walk and popped in finally, so any validation nested in the
               // walk sees this object on the stack, and an exception cannot leave it there.
               callStack.push(this);
               try
               {
                  // Finds the script node for the start point; a null result is treated as a set,
                  // which has no command tree.
                  DataNode scriptNode  = ScriptInterpreterHelper.findScriptNode(validateFromHere, dataNode);
                  if (scriptNode == null)
                  {
                     // this is a set
                     if (!(obj instanceof IScriptDeviceInterpreter))
                     {
                        // Only a script interpreter is reported as missing its XML; a device
                        // interpreter without a node is passed over without a result.
                        addValidationError(ValidationCode.MISSING_IMPLEMENTATION, ValidationSolution.CREATE_XML_IMPLEMENTATION);
                     }
                  }
                  else
                  {
                     // check for invalid slot assignment
                     boolean invalidSlotAssignment = false;
                     // Slot checks run only when a primary device is set. Each secondary slot name
                     // of a multi-device script that has no mapped device is reported, and the
                     // flag then turns off the per-command undefined-slot errors so the problem is
                     // not repeated on every command.
                     if (primaryDevice != null)
                     {
                        if (obj instanceof MultiDeviceScript)
                        {
                           Map<Integer,String> slots = ((MultiDeviceScript)obj).getSecondaryDeviceSlots();
                           for (String slotName : slots.values())
                              if (secondaryDevices.get(slotName) == null)
                              {
                                 addValidationOutput(new XYPosition(0,0), ValidationSeverity.ERROR, ValidationCode.EMPTY_SLOT, ValidationSolution.EDIT_DEVICE_ASSOCIATION, "no device assigned to slot '" + slotName + "'");
                                 invalidSlotAssignment = true;
                              }
                        }
                     }

                     // capture variables
                     DataNode[] localVariables = scriptNode.findChildren("Variable");
                     // Declared variables are captured before any command is checked, so
                     // validateVariable can resolve references to them; a name already in the map
                     // keeps its earlier value.
                     for (DataNode localVariable : localVariables)
                        if (!variables.containsKey(localVariable.getName()))
                           variables.put(localVariable.getName(), ScriptParameter.fromDataNode(localVariable));

                     // Only top-level commands are taken here; nested ones are reached through the
                     // branches in validateElementRecurse.
                     DataNode[] topLevelCommands = scriptNode.findChildren("command");
                     for (DataNode topLevelCommand : topLevelCommands)
                     {
                        ElementInstance topLevelElement = ElementInstance.elementFactory(topLevelCommand, true);
                        // Commands above the start point are skipped. Example: with a start point
                        // of (0,5), a command at Y 3 is skipped, while commands at Y 5 or 8 are
                        // validated together with everything nested in their branches.
                        if (this.validateFromHere == null || !(topLevelElement.getYPos() < this.validateFromHere.getY()))
                           validateElementRecurse(topLevelElement, !invalidSlotAssignment, listener);
                     }
                  }
               }
               finally
               {
                  callStack.pop();
               }
            }
         }
      // The accumulated results are returned on every path, including when stopped or when the
      // recursion guard skipped the walk.
      return getResults();
   }

   /**
    * Reports an error at position (0,0) with an empty message, for problems that concern the
    * script as a whole.
    */
   private void addValidationError(ValidationCode code, ValidationSolution solution)
   {
      addValidationOutput(new XYPosition(0,0), ValidationSeverity.ERROR, code, solution, "");
   }

   /**
    * Chooses the XML source. The script-interpreter case is tested first, so an object
    * implementing both interfaces uses its device-independent node. A device interpreter needs a
    * device to pick its node and yields null without one, as does any other object.
    */
   private DataNode findDataNode(Device primaryDevice)
   {
      if (obj instanceof IScriptInterpreter)
         return ((IScriptInterpreter)obj).getDataNode();     // this supports js scripts
      if (primaryDevice != null && (obj instanceof IScriptDeviceInterpreter))
         return ((IScriptDeviceInterpreter)obj).getDataNode(primaryDevice);     // this supports js dialogs
      return null;
   }

   /**
    * Validates one command and, through validateBranch, every command nested in its branches. The
    * first matching instanceof test decides which checks run, so a subtype must be tested before
    * any supertype it extends. Types with no branch here still get the variable-reference and
    * branch checks at the end.
    */
   private void validateElementRecurse(ElementInstance elementInstance, boolean validateSlots, ProgressListener listener)
   {
      // Slots 0 and 1 map to the primary device; see getDevice. dataAccess stays null without a
      // device, and validateErrorCodeValue then does nothing.
      Device device = getDevice(elementInstance.getSlotIndex());
      DataAccess dataAccess = device != null ? device.getDataObject().getDataAccess() : null;
      BranchObject[] branches = elementInstance.getElementBranches();
      XYPosition pos = new XYPosition(elementInstance.getXPos(), elementInstance.getYPos());
      // Every problem found for this command is tied to this step, which carries the script path,
      // the command's X/Y position and the device ID (0 without a device).
      ScriptStep step = new ScriptStep(scriptPath, "", pos, (device != null ? device.getID() : 0));
      // Asks the device for privileged access, and any access handed back through
      // grantPrivilegedAccess is stored in priviligedAccess. Without a device, an undefined-slot
      // error is raised only when a primary device exists and the slot-assignment check passed.
      if (device != null)
         device.requestPrivilegedAccess(this);
      else if (primaryDevice != null && validateSlots)
         addValidationError(step, ValidationCode.EMPTY_SLOT, ValidationSolution.EDIT_COMMAND, "command uses undefined slot [" + elementInstance.getSlotIndex() + "]");
      // A hardware command carries an extension number, which validateHardware checks against the
      // device's capability flags.
      if (elementInstance instanceof Hardware)
      {
         Hardware command = (Hardware)elementInstance;
         validateHardware(command.getExtensionNum(), device, step);
      }
      else if (elementInstance instanceof SendKeys)
      {
         SendKeys command = (SendKeys)elementInstance;
         // The key string is checked against the device's key manager; the wait image is checked
         // only when the command enables it.
         validateKeys(command.getVkeyString(), command.getKeyMode(), command.getHoldTime(), command.getDelayTime(), device, step);
         if (command.getUseWaitImage()) validateImage(command.getHelperWaitImage(), device, step);
      }
      else if (elementInstance instanceof Reset)
      {
         // A reset is checked as hardware type 1, which validateHardware tests against the
         // battery-control flag.
         validateHardware(1, device, step);
      }
      else if (elementInstance instanceof SetVariable)
      {
         SetVariable command = (SetVariable)elementInstance;
         // Only the declaration of the target variable is checked here; references in the
         // command's other fields are found later through findVariableReferences.
         validateVariable(command.getVariableName(), step);
      }
      else if (elementInstance instanceof ExecuteAction)
      {
         ExecuteAction command = (ExecuteAction)elementInstance;
         // Parameter matching needs the resolved action, so it is skipped when the path is empty
         // or the action cannot be found.
         Action action = validateAction(command.getPath(), device, step, listener);
         if (action != null)
            validateParameters(action, command.getHelperScriptParam(), step);
      }
      else if (elementInstance instanceof ExecuteCleanupAction)
      {
         ExecuteCleanupAction command = (ExecuteCleanupAction)elementInstance;
         // A cleanup action gets only the reference check; its parameters are not compared.
         validateAction(command.getPath(), device, step, listener);
      }
      else if (elementInstance instanceof ExecuteTestcase)
      {
         ExecuteTestcase command = (ExecuteTestcase)elementInstance;
         // The returned test case is not used; any problem is recorded inside validateTestCase.
         validateTestCase(command.getPath(), device, step, listener);
      }
      else if (elementInstance instanceof WaitState)
      {
         WaitState command = (WaitState)elementInstance;
         // The error code is checked before the state, and the state's parameters are compared
         // only if the state resolved.
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
         State state = validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
         if (state != null)
            validateParameters(state, command.getAlwaysHelperWaitState().getHelperScriptParam(), step);
      }
      else if (elementInstance instanceof SimpleWaitEvent)
      {
         SimpleWaitEvent command = (SimpleWaitEvent)elementInstance;
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
         // The active helper is chosen by simple class name. For example, when it is
         // "HelperWaitText" only a blank text is reported, and a name matching none of the four
         // helpers adds no check.
         if (HelperWaitImage.class.getSimpleName().equals(command.getActiveHelperClassName()))
            validateImage(command.getAlwaysHelperWaitImage(), device, step);
         else if (HelperWaitText.class.getSimpleName().equals(command.getActiveHelperClassName()))
         {
            if (StringUtil.isBlank(command.getAlwaysHelperWaitText().getTextToWait()))
               addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no text to wait for");
         }
         else if (HelperWaitState.class.getSimpleName().equals(command.getActiveHelperClassName()))
         {
            validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
         }
         else if (HelperWaitObjectBase.class.getSimpleName().equals(command.getActiveHelperClassName()))
         {
            HelperWaitObjectBase objectBase = command.getAlwaysHelperWaitObjectBase();
            // Within a wait-object base, only the helper named as active is checked: an object
            // helper needs an ID, and a text-object helper needs both a text and an index.
            if (objectBase.getActiveVariableHelper().equals(HelperWaitObject.class.getSimpleName()))
            {
               HelperWaitObject helperWaitObject = objectBase.getHelperWaitObject();
               validateHelperWaitObject(step, helperWaitObject);
            }
            else if (objectBase.getActiveVariableHelper().equals(HelperWaitTextObject.class.getSimpleName()))
            {
               HelperWaitTextObject helperWaitTextObject = objectBase.getHelperWaitTextObject();
               validateHelperWaitTextObject(step, helperWaitTextObject);
            }
         }

      }
      else if (elementInstance instanceof AdvancedFindAndTouch)
      {
         // Touch support is checked first, for every advanced find-and-touch, whichever find
         // helper is active.
         validateTouch(device, step);
         AdvancedFindAndTouch command = (AdvancedFindAndTouch)elementInstance;
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
         if (HelperWaitImage.class.getSimpleName().equals(command.getActiveFindHelper()))
            validateImage(command.getAlwaysHelperWaitImage(), device, step);
         else if (HelperWaitText.class.getSimpleName().equals(command.getActiveFindHelper()))
         {
            if (StringUtil.isBlank(command.getAlwaysHelperWaitText().getTextToWait()))
               addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no text to wait for");
         }
         else if (HelperWaitState.class.getSimpleName().equals(command.getActiveFindHelper()))
         {
            validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
         }
      }
      else if (elementInstance instanceof AdvancedWaitEvent)
      {
         AdvancedWaitEvent command = (AdvancedWaitEvent) elementInstance;

         // Each branch of an advanced wait event may carry its own helper. A wait-object base and
         // a wait-state helper are the two kinds checked here; the branch loop at the end of this
         // method still recurses into the children of every branch.
         for (BranchObject object : command.getElementBranches())
         {
            if (object instanceof BranchWaitEvent)
            {
               if (((BranchWaitEvent)object).getActiveHelper() instanceof HelperWaitObjectBase)
               {
                  HelperWaitObjectBase objectBase = (HelperWaitObjectBase)((BranchWaitEvent)object).getActiveHelper();
                  if (objectBase.getActiveVariableHelper().equals(HelperWaitObject.class.getSimpleName()))
                  {
                     HelperWaitObject helperWaitObject = objectBase.getHelperWaitObject();
                     validateHelperWaitObject(step, helperWaitObject);
                  }
                  else if (objectBase.getActiveVariableHelper().equals(HelperWaitTextObject.class.getSimpleName()))
                  {
                     HelperWaitTextObject helperWaitTextObject = objectBase.getHelperWaitTextObject();
                     validateHelperWaitTextObject(step, helperWaitTextObject);
                  }
               }
               if (((BranchWaitEvent)object).getActiveHelper() instanceof HelperWaitState)
               {
                  HelperWaitState waitState = (HelperWaitState) ((BranchWaitEvent) object).getActiveHelper();
                  State state = validateState(waitState.getPath(), device, step, listener);
                  if (state != null)
                  {
                     try
                     {
                        // Asks the state for its actions on this device only to see whether the
                        // model can supply them. A null list or an exception is logged, not
                        // recorded as a validation result.
                        List<Action> actions = state.getActions(device);
                        if (actions == null)
                           Log.error("error");  // TODO: update test as validation error for when model exceptions occur
                     }
                     catch (Exception e)
                     {
                        Log.error(e);
                     }
                  }
                  if (state != null)
                     validateParameters(state, waitState.getHelperScriptParam(), step);
               }

            }
         }


      }
      else if (elementInstance instanceof AdvancedFindAndTouch)
      {
         validateTouch(device, step);
         AdvancedFindAndTouch command = (AdvancedFindAndTouch)elementInstance;
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
         if (HelperWaitImage.class.getSimpleName().equals(command.getActiveFindHelper()))
            validateImage(command.getAlwaysHelperWaitImage(), device, step);
         else if (HelperWaitText.class.getSimpleName().equals(command.getActiveFindHelper()))
         {
            if (StringUtil.isBlank(command.getAlwaysHelperWaitText().getTextToWait()))
               addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no text to wait for");
         }
         else if (HelperWaitState.class.getSimpleName().equals(command.getActiveFindHelper()))
         {
            validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
         }
      }
      else if (elementInstance instanceof NavTo)
      {
         NavTo command = (NavTo)elementInstance;
         validateKeys(command.getVkeyString(), command.getKeyMode(), command.getHoldTime(), command.getDelayTime(), device, step);
         // Only wait types 0 and 3 add checks: 0 validates the wait image, and 3 validates the
         // wait state and, if it resolved, its parameters. Any other type leaves only the key
         // check.
         switch (command.getWaitType())
         {
            case 0:
               validateImage(command.getHelperWaitImage(), device, step);
               break;
            case 3:
               State state = validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
               if (state != null)
                  validateParameters(state, command.getAlwaysHelperWaitState().getHelperScriptParam(), step);
               break;
         }
      }
      else if (elementInstance instanceof WaitImage)
      {
         WaitImage command = (WaitImage)elementInstance;
         validateImage(command.getHelperWaitImage(), device, step);
      }
      else if (elementInstance instanceof FindAndTouch)
      {
         FindAndTouch command = (FindAndTouch)elementInstance;
         validateImage(command.getHelperWaitImage(), device, step);
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
         validateTouch(device, step);
      }
      else if (elementInstance instanceof FindTextAndTouch)
      {
         // Text find-and-touch gets no text check here; only touch support and the error code are
         // validated.
         validateTouch(device, step);
         FindTextAndTouch command = (FindTextAndTouch)elementInstance;
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof FindStateAndTouch)
      {
         FindStateAndTouch command = (FindStateAndTouch)elementInstance;
         // The state's parameters are not compared for this command, unlike WaitState.
         validateState(command.getAlwaysHelperWaitState().getPath(), device, step, listener);
         validateTouch(device, step);
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof SendSMS)
      {
         SendSMS command = (SendSMS)elementInstance;
         // The application ID is checked only when the command's application flag is set; see
         // validateApplicationID.
         if (command.getapplication())
            validateApplicationID(command.getapplicationId(), step);
      }
      else if (elementInstance instanceof UploadApplication)
      {
         // nothing to validate for application uploads
      }
      else if(elementInstance instanceof BrowserOpen)
      {
         BrowserOpen browserOpen = (BrowserOpen)elementInstance;
         // A null or blank URL gives a warning, not an error. Otherwise the URL must contain "://"
         // unless it starts with "%", the start of a variable reference that
         // findVariableReferences checks below. For example, "host/page" warns, while "%url%" or a
         // value containing "://" passes.
         if (browserOpen.getURL() == null || browserOpen.getURL().trim().length() == 0)
            addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND,
                  "no url entered for BrowserOpen command \"" + elementInstance.getDesc() + "\" on device " + device);
         else
            if (!(browserOpen.getURL() == null) && !browserOpen.getURL().contains("://") && !browserOpen.getURL().startsWith("%"))
            {
         //No protocol e.g. http:// and soforth included in url
            addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND,
                  "no protocol (eg http://) entered for BrowserOpen command \"" + elementInstance.getDesc() + "\" on device " + device);
            }
      }
      else if (elementInstance instanceof WebElement)
      {
         // A web element is checked directly by validateWebCommand, then by its error code.
         validateWebCommand((WebElement)elementInstance, step, device, "Web Element");
         WebElement command = (WebElement)elementInstance;
         validateErrorCodeValue(dataAccess, command.getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof WebClick)
      {
         // The touch command is converted through its XML into a fresh WebElement, with the action
         // forced to click, so validateWebCommand can apply the web-element checks to it.
         DataNode node = ((WebClick)elementInstance).toDataNode();

         WebElement element = new WebElement(null, false);
         element.fromDataNode(node);
         element.setActionToPerform(ActionSelectors.CLICK.getName());

         if (element != null)
            validateWebCommand(element, step, device, "Web Touch");
         validateErrorCodeValue(dataAccess, ((WebClick)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof WebForm)
      {
         // The same conversion is used for a form. The action is set to form submit only when the
         // form submits; otherwise whatever the XML held is kept. The form's own elements and
         // timeout are then checked by validateWebFormElements.
         DataNode node = ((WebForm)elementInstance).toDataNode();

         WebElement element = new WebElement(null, false);
         element.fromDataNode(node);

         if (((WebForm)elementInstance).getSubmitForm())
            element.setActionToPerform(ActionSelectors.FORM_SUBMIT.name());

         if (element != null)
            validateWebCommand(element, step, device, "Web Form");

         validateWebFormElements((WebForm)elementInstance, step, device);
         validateErrorCodeValue(dataAccess, ((WebForm)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof WebWait)
      {
         // Here the XML comes from the wait helper, not the command. The timeout and error type
         // are copied from the command onto the element, so the timeout check in
         // validateWebCommand reads the command's values.
         DataNode node = ((WebWait)elementInstance).getAlwaysHelperWebWait().toDataNode(true);

         WebElement element = new WebElement(null, false);
         ((WebWait)elementInstance).toDataNode(true);
         element.fromDataNode(node);
         element.setTimeout(((WebWait)elementInstance).getTimeout());
         element.setErrorType(((WebWait)elementInstance).getErrorType());

         if (element != null)
            validateWebCommand(element, step, device, "Wait Web");
         validateErrorCodeValue(dataAccess, ((WebWait)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof ClickText)
      {
         // These commands get only the error-code check; their texts and other fields are not
         // inspected here.
         validateErrorCodeValue(dataAccess, ((ClickText)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof EnterText)
      {
         validateErrorCodeValue(dataAccess, ((EnterText)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof ExtractTextObject)
      {
         validateErrorCodeValue(dataAccess, ((ExtractTextObject)elementInstance).getErrorCodeValue(), step);
      }
      else if (elementInstance instanceof Fail)
      {
         validateErrorCodeValue(dataAccess, ((Fail)elementInstance).getErrorCodeValue(), step);
      }
      // TODO: assume validation complete for image touch, valid state (ie whether image region and state are defined), and image touch success unless a more stringent condition is imposed in the future
      Collection<String> variableNames = findVariableReferences(elementInstance.toDataNode().toXML());
      for (String variable : variableNames)
         validateVariable(variable, step);
      // TODO: which version of validateImage(command.getHelperWaitImage(), ...) to use when waitImage command is part of another element (eg wait event)? The one that finds image region based on HelperWaitImage, or the one that finds image region from command number?
      for (BranchObject branch : branches)
      {
         // Branch-level image and state helpers are checked at the command's step and device.
         // validateBranch then walks the branch's children, each with its own slot and position.
         if (branch instanceof BranchWaitImage)
            validateImage(((BranchWaitImage)branch).getHelperWaitImage(), device, step);
         else if (branch instanceof BranchWaitState)
            validateState(((BranchWaitState)branch).getHelperWaitState().getPath(), device, step, listener);
         validateBranch(branch, validateSlots, listener);
      }
   }

   /**
    * Reports a missing object ID; null and empty are treated alike, but a string of spaces passes.
    */
   private void validateHelperWaitObject(ScriptStep step, HelperWaitObject helperWaitObject)
   {
      if (helperWaitObject.getObjectId() == null || helperWaitObject.getObjectId().isEmpty())
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, ERROR_OBJECT_ID_NOT_SET_IN_WAIT_OBJECT_COMMAND);
   }

   /**
    * The two fields are checked separately, so a helper missing both gets two errors. The index is
    * only checked for presence, not parsed as a number.
    */
   private void validateHelperWaitTextObject(ScriptStep step, HelperWaitTextObject helperWaitTextObject)
   {
      if (helperWaitTextObject.getTextToClick() == null || helperWaitTextObject.getTextToClick().isEmpty())
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, ERROR_TEXTTO_WAIT_NOT_SET_IN_WAIT_OBJECT_COMMAND);

      if (helperWaitTextObject.getTextIndexString() == null || helperWaitTextObject.getTextIndexString().isEmpty())
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, ERROR_INDEX_OF_TEXT_NOT_SET_IN_WAIT_OBJECT_COMMAND);
   }

   /**
    * Adds warnings only. A null element array gets one warning and skips the per-element loop, but
    * the timeout check still runs. Any exception is logged and ends the remaining checks for this
    * form.
    */
   private void validateWebFormElements(WebForm webElement, ScriptStep step, Device device){

      try
      {
         HelperFormElement[] formElement = webElement.getHelperFormElement();
         if (formElement == null)
         {
            addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND,
                  " There are no form elements selected. "  + webElement.getDesc() + "\" on device. Probably an empty command " + device);
         }

         else
         {
         // Null entries and entries without an action are passed over; only set-value and
         // get-value actions must carry a value to set.
         for (int i = 0; i< formElement.length; i++)
         {
            if (formElement[i] != null)
            {
               if (formElement[i].getAction() != null)
               {
                  if (formElement[i].getAction().equals(SetValueAction.ACTION_TYPE) || formElement[i].getAction().equals(GetValueAction.ACTION_TYPE))
                  {
                     if (formElement[i].getElementSetValue() == null)
                     {
                        addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                              " Value not set for form element with name and id. Name=  " + formElement[i].getElementName() + "Id = "+  formElement[i].getId() + " " + webElement.getDesc() + "\" on device. Probably an empty command " + device);
                     }
                  }
               }

            }


         }

         }


         // A timeout of 0 or below warns: -1 or 0 warns, and 1 passes.
         int timeOut = webElement.getTimeout();
         if (timeOut <= 0)
            addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND,
                  " Time out  needs to be greater than 0 for "  + webElement.getDesc() + "\" on device. " + device);



      }
      catch (Exception e)
      {
         Log.error(e);
      }



   }

   /**
    * Checks a web element's selector fields, action and timeout, adding warnings only. Each check
    * is independent, so one command can get several warnings. Any exception is logged and stops
    * the remaining checks.
    */
   private void validateWebCommand(WebElement webElement, ScriptStep step, Device device, String command)
   {
      try
      {
         // A DOM ID or a non-blank saved DOM satisfies this check; a warning is added only when
         // both are absent.
         if (webElement.getDomID() == null && (webElement.getDom() == null || webElement.getDom().trim().length() == 0))
            addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND,
                  " There is no DOM saved. "  + webElement.getDesc() + "\" on device. Probably an empty command " + device);

         // Attribute selection needs both an attribute name and a value. When the name is missing
         // too, the value warning shows an empty name.
         if (webElement.getIsAttributeSelected())
         {
            if (webElement.getSelectedAttribute() == null || webElement.getSelectedAttribute().isEmpty())
               addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                     " Selected attribute for command is empty \"" + webElement.getDesc() + "\" on device. " + device);
            if (webElement.getAttributeValue() == null || webElement.getAttributeValue().isEmpty())
            {
               String s = "";
               // A null or blank attribute name is replaced by empty text, so the message never
               // prints null or stray spaces.
               if (webElement.getSelectedAttribute() != null && !webElement.getSelectedAttribute().trim().isEmpty())
                  s = webElement.getSelectedAttribute();
               addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                     " Value for attribute " + s + " set in command is empty \"" + webElement.getDesc() + "\" on device. " + device);
            }
         }

         if (webElement.getIsContainsSelected())
         {
            if (webElement.getContainsValue() == null || webElement.getContainsValue().isEmpty())
               addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                     " Value for Search item not set  \"" + webElement.getDesc() + "\" on device. " + device);
         }

         // The index must be a base-10 integer above 0. "3" passes; "0" or "-2" warns as invalid;
         // "x" fails to parse, and the caught exception gives the same warning; a null or empty
         // value warns that the index is not set.
         if (webElement.getIsIndexSelected())
         {
            if (webElement.getIndexValue() != null && !webElement.getIndexValue().isEmpty())
            {
               try
               {
                  int index = Integer.parseInt(webElement.getIndexValue(), 10);
                  if (index <= 0)
                     addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND,
                           " Value for Index item is invalid  \"" + webElement.getIndexValue() + " " + webElement.getDesc() + "\" on device. " + device);
               }
               catch (Exception e)
               {
                  addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND,
                        " Value for Index item is invalid  \"" + webElement.getIndexValue() + " " + webElement.getDesc() + "\" on device. " + device);
               }
            }
            else
               addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                     " Value for Index item not set in command \"" + webElement.getDesc() + "\" on device. " + device);

         }

         // Select-by and its value are checked separately, so an element missing both gets two
         // warnings.
         if (webElement.getSelectElementBy() == null || webElement.getSelectElementBy().isEmpty())
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                  " Select by item is empty. "  + webElement.getDesc() + "\" on device. " + device);

         if (webElement.getTypeValue() == null || webElement.getTypeValue().isEmpty())
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                  " Value for select by item is empty. "  + webElement.getDesc() + "\" on device. " + device);

         // A blank action gives a warning; the following value check applies only when an action
         // is set.
         if (webElement.getActionToPerform() == null || webElement.getActionToPerform().trim().length() == 0)
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                  " Empty Action to perform. "  + webElement.getDesc() + "\" on device. " + device);

         // Get-value and set-value actions need data to set. A null value warns, while an empty
         // string passes.
         if (webElement.getActionToPerform() != null && webElement.getDataForSetValueAction() == null &&
               (webElement.getActionToPerform().equals(GetValueAction.ACTION_TYPE) || webElement.getActionToPerform().equals(SetValueAction.ACTION_TYPE) || webElement.getActionToPerform().equals(SetValueAction.ACTION_TYPE)))
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND,
                  " Value needs to be set for action to perform. "  + webElement.getDesc() + "\" on device. " + device);

         // The same timeout rule as for forms: a value of 0 or below warns.
         int timeOut = webElement.getTimeout();
         if (timeOut <= 0)
            addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND,
                  " Time out  needs to be greater than 0 for "  + webElement.getDesc() + "\" on device. " + device);



      }
      catch (Exception e)
      {
         Log.error(e);
      }
   }

   /**
    * Each child gets its own slot lookup, so one branch can mix devices; the validateSlots flag
    * from the top level is carried down unchanged.
    */
   private void validateBranch(BranchObject branch, boolean validateSlots, ProgressListener listener)
   {
      for (ElementInstance childElement : branch.getChildElements())
         validateElementRecurse(childElement, validateSlots, listener);
   }

   /**
    * A null or empty path is an error, and no lookup is made. Otherwise the java file is found in
    * the project, the action is fetched by path, and both go to validateObjectReference with an
    * anonymous parser subclass over that file. A missing action is reported as a missing
    * dependency and yields null, and the caller then skips parameter matching.
    */
   private Action validateAction(String path, Device device, ScriptStep step, ProgressListener listener)
   {
      if (path != null && path.length() > 0)
         try
         {
            File javaFile = findJavaFile(project, path);
            Action action = Action.get(path);
            ParametrizedParserBase parser = new ParametrizedParserBase(javaFile) {};
            validateObjectReference(action, parser, step, listener);
            return action;
         }
         catch (NoSuchScriptException e)
         {
            addValidationError(step, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_JAVA_ENTITY, e.getMessage());
         }
      else
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no action selected");
      return null;
   }

   /**
    * Same steps as validateAction, but for a state; a NoSuchStateException becomes a
    * missing-dependency error and the method returns null.
    */
   private State validateState(String path, Device device, ScriptStep step, ProgressListener listener)
   {
      if (path != null && path.length() > 0)
         try
         {
            File javaFile = findJavaFile(project, path);
            State state = State.get(path);
            ParametrizedParserBase parser = new ParametrizedParserBase(javaFile) {};
            validateObjectReference(state, parser, step, listener);
            return state;
         }
         catch (NoSuchStateException e)
         {
            addValidationError(step, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_JAVA_ENTITY, e.getMessage());
         }
      else
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no state selected");
      return null;
   }

   /**
    * Looks the path up as a single-device test case first, and falls back to a multi-device one
    * when that returns null. Only NoSuchScriptException becomes a missing-dependency error;
    * whatever the lookup returns is passed to validateObjectReference.
    */
   private ITestCase validateTestCase(String path, Device device, ScriptStep step, ProgressListener listener)
   {
      if (path != null && path.length() > 0)
         try
         {
            File javaFile = findJavaFile(project, path);
            ITestCase testCase = TestCase.get(path);
            if (testCase == null) testCase = MultiDeviceTestCase.get(path);
            ParametrizedParserBase parser = new ParametrizedParserBase(javaFile) {};
            validateObjectReference(testCase, parser, step, listener);
            return testCase;
         }
         catch (NoSuchScriptException e)
         {
            addValidationError(step, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_JAVA_ENTITY, e.getMessage());
         }
      else
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no test case selected");
      return null;
   }

   /**
    * Compares parameter names only, not values or types, as sets, so duplicates collapse. Example:
    * expected {a, b} and passed {b, c} make a missing, warned at the command's step, and c extra,
    * warned at position 0 of the referenced object with the solution of creating the parameter
    * there.
    */
   private void validateParameters(IScriptingJavaObjectBase obj, HelperScriptParam[] params, ScriptStep step)
   {
      Collection<String> expected = new HashSet<String>();
      Collection<String> actual = new HashSet<String>();
      for (ScriptParameter<?> param : obj.getExpectedParameters())
         expected.add(param.getName());
      for (HelperScriptParam param : params)
         actual.add(param.getName());
      // missing: expected by the script but not passed by the command; extra: passed by the command but not expected
      Collection<String> missing = new HashSet<String>(expected); missing.removeAll(actual);
      Collection<String> extra = new HashSet<String>(actual); extra.removeAll(expected);
      String msg = " not defined";
      for (String param : missing)
         addValidationWarning(step, ValidationCode.MISSING_PARAMETER, ValidationSolution.EDIT_COMMAND, param + msg);
      for (String param : extra)
      {
         // The extra-parameter warning points at the referenced object by name, while its cause
         // keeps this script's path and the step keeps the command's device ID.
         ScriptStep paramStep = new ScriptStep(obj.getName(), "", new Position(0), step.getDeviceMCD());
         ValidationCause cause = new ValidationCause(scriptPath, ValidationCode.MISSING_PARAMETER, ValidationSolution.CREATE_PARAMETER, param + msg);
         ValidationOutput warning = new ValidationOutput(paramStep, cause, ValidationSeverity.WARNING);
         addResult(warning);
      }
   }

   /**
    * Runs only when the device has granted access and has a key manager. The key manager fills the
    * press data from the string under the given mode, hold time and delay; an empty result is
    * reported as a warning naming the string, the device and the mode.
    */
   private void validateKeys(String vkeyString, String keyMode, int holdTime, int delayTime, Device device, ScriptStep step)
   {
      Device.DevicePrivilegedAccess access = priviligedAccess.get(device);
      if (access != null)
      {
         KeyGeneric keyGeneric = access.getDeviceInterface().getDeviceIF().getKeyManager();
         if (keyGeneric != null)
         {
            PressKeys keys = new PressKeys();
            InputModeSupport.KeyPressSettings settings = new InputModeSupport.KeyPressSettings();
            settings.setInputMode(keyMode);
            settings.setHoldTime(holdTime);
            settings.setDelayTime(delayTime);
            keyGeneric.populatePressKeys(keys, vkeyString, settings);
            if (keys.getKeyData().length == 0)
               addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no keys found for string \"" + vkeyString + "\" on device " + device + " in key mode " + keyMode);
         }
      }
   }

   /**
    * Warns when the device's key manager reports no touchscreen; without access or a key manager
    * there is no check.
    */
   private void validateTouch(Device device, ScriptStep step)
   {
      Device.DevicePrivilegedAccess access = priviligedAccess.get(device);
      if (access != null)
      {
         KeyGeneric keyGeneric = access.getDeviceInterface().getDeviceIF().getKeyManager();
         if (keyGeneric != null)
            if (!keyGeneric.supportsTouchscreen())
               addValidationWarning(step, ValidationCode.UNSUPPORTED_DEVICE_FEATURE, ValidationSolution.EDIT_COMMAND, "touchscreen not supported on device " + device);
      }
   }

   /**
    * Maps the hardware code to the capability flag it needs on the device model. A false flag
    * fills invalidCommand and gives one warning. Code 7 always warns, and an unknown code is
    * logged and warned as an unknown command. Example: code 2 on a device whose flip-control flag
    * is false warns that flip control is not supported.
    */
   private void validateHardware(int hardwareType, Device device, ScriptStep step)
   {
      Device.DevicePrivilegedAccess access = priviligedAccess.get(device);
      if (access != null)
      {
         com.mc.obmodel.Device obDevice = access.getDeviceInterface().getDeviceIF().getDevice();
         String invalidCommand = null;
         switch (hardwareType)
         {
            case 3:
               if (!obDevice.getIsDataControl()) invalidCommand = "data cable control";
               break;
            case 0:
               if (!obDevice.getIsWallControl()) invalidCommand = "charger control";
               break;
            case 1:
               if (!obDevice.getIsBatteryControl()) invalidCommand = "battery control";
               break;
            case 7:
               invalidCommand = "low battery control";
               break;
            case 8:
               if (!obDevice.getIsAccelerometer()) invalidCommand = "accelerometer control";
               break;
            case 2:
               if (!obDevice.getIsFlipControl()) invalidCommand = "flip control";
               break;
            case 4:
               if (!obDevice.getIsCameraLight()) invalidCommand = "camera light control";
               break;
            case 6:
               if (!obDevice.getIsRfSwitch()) invalidCommand = "RF switch control";
               break;
            case 5:
               if (!obDevice.getIsSimSwitch()) invalidCommand = "sim switch";
               break;
            default:
               Log.error("Unrecognized hardware command: " + hardwareType);
               invalidCommand = "unknown command";
         }
         if (invalidCommand != null)
            addValidationWarning(step, ValidationCode.UNSUPPORTED_DEVICE_FEATURE, ValidationSolution.EDIT_COMMAND, invalidCommand + " not supported on device " + device);
      }
   }

   /**
    * Runs only in MAM mode and only when the device has data access. An error is reported when no
    * error-code object with that ID exists.
    */
   private void validateErrorCodeValue(DataAccess dataAccess, int errorCode, ScriptStep step)
   {
      if (CommonUtils.isMAMMode() && dataAccess != null)
         if (dataAccess.findObject(DapErrorCode.class, errorCode) == null)
            addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.SET_NEW_ERROR_CODE, " deleted error from UI or db ");
   }

   /**
    * An image is missing when the helper is null, or when it has neither an image header ID nor a
    * non-empty formatted image; that error needs no device. The size checks that follow need
    * granted access and a device model.
    */
   private void validateImage(HelperWaitImage helper, Device device, ScriptStep step)      // TODO: should problems (unsupported device feature, empty selection) be added to ScriptStep, error code, or both?
   {
      Device.DevicePrivilegedAccess access = priviligedAccess.get(device);
      if (helper == null || (helper.getImageHeaderId() == null && (helper.getFormattedImage() == null || helper.getFormattedImage().length() == 0)))
         addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no image captured for command");
      else
         if (access != null)
         {
            com.mc.obmodel.Device obDevice = access.getDeviceInterface().getDeviceIF().getDevice();
            if (obDevice != null)
            {
               Dimension screenSize = DeviceImageUtils.getLcdImageSize(obDevice);
               Dimension screenSizeClosed = DeviceImageUtils.getLcdImageSizeClosed(obDevice);
               Dimension imageSize = new Dimension(helper.getImageWidth(), helper.getImageHeight());
               // Without an explicit selection, the whole image is the selection, and the image
               // must match the open or closed screen size exactly. Example, with a 320x480 screen
               // and a 320x480 image: no selection gives a 320x480 rectangle equal to the screen,
               // so a warning that no region was selected. A 50x10 selection at (300,0) ends at X
               // 350, past 320, so an error. A 100x50 selection at (10,10) passes.
               Rectangle selection = !helper.getIncludeSelection() ? new Rectangle(imageSize) : new Rectangle(helper.getSelectX(), helper.getSelectY(), helper.getSelectW(), helper.getSelectH());
               if (imageSize.equals(screenSize))
               {
                  if (selection.isEmpty())
                     addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "selected image region is empty");
                  else
                     if (selection.getMinX() < 0 || selection.getMinY() < 0 || selection.getMaxX() > screenSize.getWidth() || selection.getMaxY() > screenSize.getHeight())
                        addValidationError(step, ValidationCode.UNSUPPORTED_DEVICE_FEATURE, ValidationSolution.EDIT_COMMAND, "selected image region is not a valid size for device " + device);
                     else
                        if (selection.getSize().equals(screenSize))
                           addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "image region not selected in wait image command");
               }
               else if (imageSize.equals(screenSizeClosed))
               {
                  // The same checks as above, but against the closed screen size; the open size is
                  // tested first.
                  if (selection.isEmpty())
                     addValidationError(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "selected image region is empty");
                  else
                     if (selection.getMinX() < 0 || selection.getMinY() < 0 || selection.getMaxX() > screenSizeClosed.getWidth() || selection.getMaxY() > screenSizeClosed.getHeight())
                        addValidationError(step, ValidationCode.UNSUPPORTED_DEVICE_FEATURE, ValidationSolution.EDIT_COMMAND, "selected image region is not a valid size for device " + device);
                     else
                        if (selection.getSize().equals(screenSizeClosed))
                           addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "image region not selected in wait image command");
               }
               else
               {
                  // An image that matches neither screen size is an error, whatever its selection.
                  addValidationError(step, ValidationCode.UNSUPPORTED_DEVICE_FEATURE, ValidationSolution.EDIT_COMMAND, "captured image is not a valid size for device " + device);
               }
            }
         }
   }

   /**
    * Only a positive ID passes; 0 or a negative ID warns that no application is specified.
    */
   private void validateApplicationID(int appID, ScriptStep step)
   {
      boolean valid = true;
      if (appID <= 0)
         valid = false;
      else
      {
         // TODO: in service, need to validate this
         // TODO: in ui, need selection field for application project item and combo box for application
         // TODO: each app instance will need selectable version and combo box for versions; validation of app ID just needs to make sure all manifest.xml fields are set for each available version
      }
      if (!valid)
         addValidationWarning(step, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no application specified");
   }

   /**
    * Every outcome here is a warning. ProjectVariableParser splits a project variable's name into
    * a project ID and a variable name; the project is searched among this project and its
    * dependencies, and the variable is looked up there. Any other name must appear in the script's
    * local variables or in the inherited parameters map.
    */
   private void validateVariable(String name, ScriptStep step)
   {
      ValidationSeverity severity = ValidationSeverity.WARNING; // does not prevent script execution
      if (name == null || name.isEmpty())
         addValidationOutput(step, severity, ValidationCode.EMPTY_COMMAND, ValidationSolution.EDIT_COMMAND, "no variable specified");
      else
         if (ProjectVariableParser.isProjectVariable(name))
         {
            int projectID = ProjectVariableParser.parseProjectID(name);
            String variableName = ProjectVariableParser.parseVariableName(name);
            Project variableProject = findProject(project, projectID);
            if (variableProject != null)
            {
               if (!variableProject.getVariables().containsKey(variableName))
               {
                  String projectXMLPath = "/project.xml";
                  // The cause is tied to the project XML rather than the script, and the message
                  // names this script's project, not the project that was searched.
                  ValidationCause cause = new ValidationCause(projectXMLPath, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_PROJECT_VARIABLE,
                        "variable " + variableName + " not found in project " + project.getName());
                  addResult(new ValidationOutput(step, cause, severity));
               }
            }
            else
               addValidationOutput(step, severity, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_PROJECT_VARIABLE,
                     "project containing variable " + variableName + " not found in project dependencies");
         }
         else     // TODO: since parameters may be defined at runtime, then must validate in ScriptCompiler, since a missing parameter declaration would cause a compile warning
            if (!variables.containsKey(name) && !parameters.containsKey(name))
               addValidationOutput(step, severity, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.CREATE_LOCAL_VARIABLE, "variable " + name + " not declared");
   }

   /**
    * Collects the names between the percent signs, without the signs, as a set. Example: "%a% and
    * %b.c% and %a%" gives {a, b.c}. Matches do not overlap, so in "%a%b%" only a is found.
    */
   private Collection<String> findVariableReferences(String xml)
   {
      Collection<String> variables = new HashSet<String>();
      Matcher matcher = VARIABLE_REGEX.matcher(xml);
      while (matcher.find())
      {
         String expr = matcher.group();
         variables.add(expr.substring(1, expr.length() - 1));
      }
      return variables;
   }

   /**
    * Resolves a referenced class path to its .java file through the inherited findFile.
    */
   private File findJavaFile(Project project, String refClass)
   {
      return findFile(project, refClass, ".java");
   }



   /**
    * Depth-first search for the project with the given ID, starting at the given project and going
    * through its dependencies in their order; the first match wins. An ID of 0 or below gives
    * null, as does an ID found nowhere.
    */
   public static Project findProject(Project project, int projectID)
   {
      if (projectID > 0)
         if (project.getID() == projectID)
            return project;
         else
            for (Project dep : project.getDependencies())
            {
               Project proj = InterpretedScriptValidator.findProject(dep, projectID);
               if (proj != null)
                  return proj;
            }
      return null;
   }

   /**
    * Slots 0 and 1 are the primary device. Other slots of a multi-device script resolve through
    * its slot-name map and then the secondary-device map, giving null if either lookup misses; any
    * other script uses the primary device and the case is logged. Example: slot 2 named "peer"
    * resolves to secondaryDevices.get("peer").
    */
   private Device getDevice(int slotIndex)
   {
      Device device;
      if (slotIndex == 0 || slotIndex == 1)
         device = primaryDevice;
      else
         if (obj instanceof MultiDeviceScript)
         {
            Map<Integer,String> slotNames = ((MultiDeviceScript)obj).getSecondaryDeviceSlots();
            String slotName = slotNames.get(slotIndex);
            device = (slotName != null) ? secondaryDevices.get(slotName) : null;
         }
         else
         {
            device = primaryDevice;       // backwards compatible support for legacy scripts (ie before multi-device was added)
            Log.error("Script " + obj + " is not multi-device; using primary device " + device);
         }
      return device;
   }

   /**
    * Stores the access under the device it wraps, replacing any earlier entry for that device; a
    * null access or an access of another type is ignored.
    */
   @Override
   public void grantPrivilegedAccess(PrivilegedAccess<Device> access)
   {
      if (access != null)
         if (access instanceof Device.DevicePrivilegedAccess)
            priviligedAccess.put(access.getWrappedObject(), (Device.DevicePrivilegedAccess) access);
   }
}
