package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess.PrivilegedAccessor;
import com.mc.api.device.Device;
import com.mc.api.device.Device.DevicePrivilegedAccess;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.device.helper.VideoHelper.VideoType;
import com.mc.api.project.ErrorCode;
import com.mc.api.script.ScriptInterpreterUtils.HelperRecording;
import com.mc.api.script.ScriptInterpreterUtils.HelperWait;
import com.mc.api.script.ScriptInterpreterUtils.ImageIntervalRecording;
import com.mc.api.script.ScriptInterpreterUtils.LogRecording;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResultCaptureDescriptor.ScriptResultCaptureType;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.common.util.StringUtil;
import com.mc.device.commands.service.LFrame;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchFailure;
import com.mc.script.commands.branch.BranchLoop;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.FindAndTouch;
import com.mc.script.commands.element.FindStateAndTouch;
import com.mc.script.commands.element.FindTextAndTouch;
import com.mc.script.commands.element.HelperExpression;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.script.commands.element.Loop;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.SimpleWaitEvent;
import com.mc.script.commands.element.StartRecording;
import com.mc.script.commands.element.TakeSnapshot;
import com.mc.script.commands.element.WaitAudio;
import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitText;
import com.mc.script.commands.element.WebWait;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScriptInterpreterHelper implements PrivilegedAccessor, StopInformer {
    private final ScriptBase script;

    private final DeviceControlHelper deviceControlHelper;

    private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<>();

    /* Recording variables */
    private final Map<ScriptResultCaptureType, HelperRecording> activeCaptures = new LinkedHashMap<>();
    private final Map<ScriptResultCaptureType, ArrayList<HelperRecording>> oldCaptures = new LinkedHashMap<>();

    private void addActiveRecording(final ScriptResultCaptureType captureType, final HelperRecording recording) {
        final HelperRecording oldRecording = activeCaptures.get(captureType);
        if (oldRecording != null) {
            ArrayList<HelperRecording> oldRecordingList = oldCaptures.get(captureType);
            if (oldRecordingList == null) {
                oldRecordingList = new ArrayList<>();
            }
            oldRecordingList.add(oldRecording);
            oldCaptures.put(captureType, oldRecordingList);
        }
        activeCaptures.put(captureType, recording);
    }

    private void interpretStopRecording(final Device device) throws DeviceExecutionException {
        if (activeCaptures.isEmpty()) {
            Log.error("No active capture in script " + script);
        } else {
            for (final HelperRecording recording : activeCaptures.values()) {
                if (recording != null) {
                    stopRecording(recording, device);
                }
            }
            for (final ArrayList<HelperRecording> recordingList : oldCaptures.values()) {
                for (final HelperRecording recording : recordingList) {
                    if (recording != null) {
                        stopRecording(recording, device);
                    }
                }
            }

            activeCaptures.clear();
            oldCaptures.clear();
        }
    }

    private void interpretStartRecording(final ElementInstance thisCommand, final Device device)
            throws DeviceExecutionException {
        final StartRecording startRecordingCommand = (StartRecording) thisCommand;
        final ScriptResultCaptureType captureType = findCaptureType(startRecordingCommand);
        HelperRecording recording = null;

        if (captureType == ScriptResultCaptureType.INTERVAL_IMAGE) {
            recording = new ImageIntervalRecording(device, startRecordingCommand);
        } else if (captureType == ScriptResultCaptureType.DEVICE_LOG) {
            recording = new LogRecording(device, startRecordingCommand);
        } else {
            recording = new HelperRecording(device, startRecordingCommand);
        }

        addActiveRecording(captureType, recording);
        recording.startRecording();
    }

    private void interpretTakeSnapshot(final ElementInstance thisCommand, final Device device)
            throws DeviceExecutionException, com.mc.api.script.exception.AsynchronousUserException,
                   InterruptedException {
        final TakeSnapshot takeSnapshotCommand = (TakeSnapshot) thisCommand;
        final ScriptResultCaptureType captureType = findCaptureType(takeSnapshotCommand);
        final int startFrame = device.getCurrentFrameIndex();

        switch (captureType) {
            case LAST_IMAGE:
                device.captureServerImage();
                break;

            case SCROLLING_IMAGE:
                device.captureScrollingImages(device.getScrollingImages());
                break;

            case INTERVAL_IMAGE:
                final List<Integer> frameIDs = new LinkedList<>();
                for (int i = 0; i < takeSnapshotCommand.getDuration(); i += takeSnapshotCommand.getInterval()) {
                    frameIDs.add(device.getCurrentFrameIndex());
                    sleep(device, 1000L * takeSnapshotCommand.getInterval());
                }
                // Add last frame
                frameIDs.add(device.getCurrentFrameIndex());

                device.captureServerImages(frameIDs);
                break;

            case VIDEO:
                final VideoHelper vh = new VideoHelper(takeSnapshotCommand.getInterval(), VideoType.MPEG);
                vh.setWaitForUpload(false);
                vh.setIncludeAudio(takeSnapshotCommand.getIncludeAudio());
                sleep(device, takeSnapshotCommand.getDuration() * 1000L);
                device.captureVideo(startFrame, device.getCurrentFrameIndex(), vh);
                break;

            case AUDIO:
                sleep(device, takeSnapshotCommand.getDuration() * 1000L);
                device.captureAudio(startFrame, device.getCurrentFrameIndex());
                break;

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
        final WaitAudio waitAudio = (WaitAudio) element;

        final HelperWait helperWait = new HelperWait(waitAudio);

        try {
            waitForGeneratedState(device, waitAudio, helperWait);
        } catch (ScriptReturn sre) {
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        }
        return stepStatus;
    }

    private ScriptReturnCode interpretWaitText(final ElementInstance element, ScriptReturnCode stepStatus,
            final Device device) throws AsynchronousUserException, InterruptedException, DeviceExecutionException,
            ScriptReturn {
        final WaitText blah = (WaitText) element;
        final HelperWait helperWait = new HelperWait(blah);

        try {
            waitForGeneratedState(device, blah, helperWait);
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
        final FindStateAndTouch fsAndT = (FindStateAndTouch) element;
        String statePath = fsAndT.getAlwaysHelperWaitState().getPath();
        if (statePath == null) {
            statePath = "";
        }

        final com.mc.api.state.State state = com.mc.api.state.State.get(statePath);
        final HelperWait helperWait = new HelperWait(fsAndT);

        if (state != null) {
            stepStatus = ScriptReturnCode.FAIL;

            final WatchWrapper ww = waitForState(state, device, helperWait, fsAndT.getCheckPoint());

            if (ww != null && ww.isMatched()) {
                final Point coords = ww.getMatchLocation();
                coords.x += fsAndT.getTouchXOffset();
                coords.y += fsAndT.getTouchYOffset();

                final KeysHelper holdClick = new KeysHelper();
                holdClick.setHoldTime(fsAndT.getHoldTime());
                holdClick.setDelayTime(100);

                device.sendTouchClick(coords, holdClick);
            }
            stepStatus = ScriptReturnCode.SUCCESS;
        } else {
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
        final FindTextAndTouch findTextAndTouch = (FindTextAndTouch) element;
        final HelperWait helperWait = new HelperWait(findTextAndTouch);

        try {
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
            if (helperWait.isFailOnTimeout()) {
                throw sre;
            }
            stepStatus = sre.getReturnCode();
        } catch (Exception e) {
            Log.error(e);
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
        final FindAndTouch f_and_t = (FindAndTouch) element;
        final HelperWait helperWait = new HelperWait(f_and_t);

        try {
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
        final SimpleWaitEvent swe = (SimpleWaitEvent) element;

        if (swe.getActiveHelperClassName().equals(HelperWebWait.class.getSimpleName())) {
            final DataNode dataNode = new DataNode("command");
            dataNode.setName("WebWait");
            final WebWait webWait = (WebWait) ElementInstance.elementFactory(dataNode);
            webWait.fromDataNode(swe.toDataNode(true));
            webWait.setTimeout((int) swe.getTimeout());
            webWait.setHelperWebWait(swe.getAlwaysHelperWebWait());

            stepStatus = interpretWebWait(webWait, stepStatus, device);
        } else {
            final HelperWait helperWait = new HelperWait(swe);

            try {
                waitForGeneratedState(device, swe, helperWait);
            } catch (ScriptReturn sre) {
                if (helperWait.isFailOnTimeout()) {
                    String msg = swe.getFailMessage();

                    if (swe.getErrorType() != null && !"".equals(swe.getErrorType())) {
                        final ErrorCode errorCode = ErrorCode.get(this.script.getProject(), swe.getMainCategory(),
                                swe.getErrorType());
                        if (errorCode != null) {
                            msg = errorCode.getCategory().getName() + " > " + errorCode.getName() + '(' +
                                  errorCode.getCode() + "): " + " \n\n" + errorCode.getDescription() +
                                  (!StringUtil.isBlank(msg) ? " \n\n[Notes: " + msg + ']' : "");
                        }
                        throwResult(swe.getMainCategory(), swe.getErrorType(), replaceVariables(msg),
                                swe.getErrorCodeValue());
                    } else {
                        throwResult(ScriptReturnCode.FAIL, replaceVariables(msg), 69900);
                    }
                    throw sre;
                }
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
        final NavTo navTo = (NavTo) element;
        final com.mc.api.state.State state = generateState(device, navTo);

        if (state != null) {
            final StateHelper stateHelper = new StateHelper(device);
            stateHelper.setTimeout((long) (navTo.getTimeout()) * 1000);
            stateHelper.setDeviceControlHelper(deviceControlHelper);
            final StateInterpreterPrivilegedAccess privilegedState = stateAccess.get(state);
            boolean foundState = false;
            LFrame frame = null;
            ElementHelper helper = null;

            try {
                helper = state.getHelper(device, true);
            } catch (final Exception ignore) {} // helper stays null

            try {
                if (helper != null && isObjectHelper(helper)) {
                    frame = waitForObject(device, state, helper, (long) navTo.getTimeout() / 1000L);
                    foundState = ( null != frame );
                } else {
                    device.waitFor(state, stateHelper, this);
                    foundState = true;
                }

                if (privilegedState != null) {
                    final WatchWrapper match = privilegedState.getLastStatus(device);
                    if (navTo.getCheckPoint()) {
                        captureExpectedProof(state, device, match);
                    }
                }
            } catch (final StateNotFoundException snfe) {
                if (stateAccess.get(state).getHelper(device) == null) {
                    final String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) +
                                            " not implemented for device " + "" + device.getDisplayName();
                    throwResult(ScriptReturnCode.ERROR, errorMsg, MAMErrorList.STATE_NOT_FOUND);
                }

                if (privilegedState != null) {
                    final WatchWrapper match = privilegedState.getLastStatus(device);
                    if (navTo.getCheckPoint()) {
                        captureExpectedProof(state, device, match);
                    }
                }

                for (int i = 0; i < navTo.getLoopCount(); ++i) {
                    if (i > 0) {
                        reportStepEnd(stepStatus, description, device);
                        reportStepStart(navTo, device);
                    }
                    final KeysHelper holdClick = new KeysHelper();
                    holdClick.setHoldTime(navTo.getHoldTime());
                    holdClick.setDelayTime(navTo.getDelayTime());

                    device.sendKeys(replaceVariables(navTo.getVkeyString()), KeyMode.fromString(navTo.getKeyMode()),
                            holdClick);

                    try {
                        if (helper != null && isObjectHelper(helper)) {
                            frame = waitForObject(device, state, helper, (long) navTo.getTimeout() / 1000L);
                            foundState = ( null != frame );
                        } else {
                            device.waitFor(state, stateHelper, this);
                            foundState = true;
                        }
                    } catch (final StateNotFoundException snfe2) {
                        Log.debug3(getClass(), "NavTo", "State " + state + " is not found");
                        continue;
                    } finally {
                        if (privilegedState != null) {
                            final WatchWrapper match = privilegedState.getLastStatus(device);
                            if (navTo.getCheckPoint()) {
                                captureExpectedProof(state, device, match);
                            }
                        }
                    }
                    break;
                }
            } finally {
                access.unregisterInterest(state);
            }

            for (final BranchObject bo : navTo.getElementBranches()) {
                if (!foundState && bo instanceof BranchFailure || foundState && bo instanceof BranchDefault) {
                    interpretBranch(bo);
                }
            }
        } else {
            throwResult(ScriptReturnCode.ERROR, "Generated state for " + navTo.getDesc() + " not found",
                    MAMErrorList.STATE_NOT_FOUND);
        }
    }

    // Waits for the object described by the helper; throws when no frame with the object is found.
    private LFrame waitForObject(final Device device, final com.mc.api.state.State state, final ElementHelper helper,
            final long timeoutSecs) throws StateNotFoundException {
        final DevicePrivilegedAccess privilegedAccess = getDeviceAccess(device);
        final LFrame frame = isObjectStateFound(privilegedAccess.getDeviceInterface().getDeviceIF(), device, helper,
                timeoutSecs);
        final boolean foundObject = (null != frame);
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
        final Loop loop = (Loop) element;
        BranchLoop branch = null;
        int loopCount;

        loopCount = loop.getMaxLoopCount();
        final boolean maxLoopEnabled = loop.getMaxLoopEnabled();

        final BranchObject[] elementBranches = loop.getElementBranches();

        if (elementBranches.length > 0 && elementBranches[0] instanceof BranchLoop) {
            branch = (BranchLoop) elementBranches[0];
        }

        if (!loop.getLoopFixedCount()) {
            final HelperExpression[] helperExpressions = loop.getHelperExpression();

            for (int i = 0; !maxLoopEnabled || i < loopCount; i++) {
                boolean doLoop = true;
                for (final HelperExpression helperExpression : helperExpressions) {
                    if (!replaceVariables(helperExpression.getVariableName()).equals(helperExpression.getVariableValue())) {
                        doLoop = false;
                        break;
                    }
                }

                if (!doLoop) {
                    break;
                }

                if (i > 0) {
                    reportStepEnd(stepStatus, description, device);
                    reportStepStart(loop, device);
                }

                if (branch != null) {
                    interpretBranch(branch);
                }
            }
        } else {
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

}
