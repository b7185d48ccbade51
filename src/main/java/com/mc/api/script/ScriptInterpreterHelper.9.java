package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.project.ErrorCode;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.NameUtils;
import com.mc.api.util.TextUtils;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.common.util.StringUtil;
import com.mc.device.commands.service.LFrame;
import com.mc.device.commands.service.OnDeviceClickObject;
import com.mc.device.commands.service.OnDeviceLFrameStringConverter;
import com.mc.device.commands.service.OnDeviceLayoutService;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.HelperExtractVideo;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitTextObject;
import com.mc.script.commands.element.StartRecording;
import com.mc.script.commands.element.TakeSnapshot;
import com.mc.script.commands.element.ToggleRecording;
import com.mc.util.html.HtmlUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer {

    private final ScriptContext context;
    private final ScriptBase script;
    private final DeviceControlHelper deviceControlHelper;
    private final Map<ElementHelper, com.mc.api.state.State> states = new HashMap<ElementHelper, com.mc.api.state.State>();
    private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<StateInterpreter, StateInterpreterPrivilegedAccess>();

    private ScriptResultCaptureDescriptor.ScriptResultCaptureType findCaptureType(ElementInstance element) {
        ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = ScriptResultCaptureDescriptor.ScriptResultCaptureType.NONE;
        String proofType = null;
        if (element instanceof ExecuteAction) {
            proofType = ((ExecuteAction)element).getProofType();
        } else if (element instanceof TakeSnapshot) {
            proofType = ((TakeSnapshot)element).getCaptureType();
        } else if (element instanceof StartRecording) {
            proofType = ((StartRecording)element).getCaptureType();
        } else if (element instanceof ToggleRecording) {
            HelperExtractVideo video = ((ToggleRecording)element).getAlwaysHelperExtractVideo();
            proofType = video.getCaptureType();
        } else {
            Log.error("No capture type available for command " + element);
        }
        if (proofType != null) {
            try {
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

    private void stopRecording(ScriptInterpreterUtils.HelperRecording recording, final Device device) throws DeviceExecutionException {
        if (recording != null) {
            recording.stopRecording();
            ElementInstance startCommand = recording.getStartCommand();
            ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = findCaptureType(startCommand);
            int startFrame = recording.getStartFrameIndex();
            int endFrame = recording.getEndFrameIndex();

            if (device != null) {
                switch (captureType) {
                    case LAST_IMAGE:
                        device.captureServerImage();
                        break;
                    case SCROLLING_IMAGE:
                        device.captureScrollingImages(device.getScrollingImages());
                        break;
                    case INTERVAL_IMAGE:
                        ScriptInterpreterUtils.ImageIntervalRecording interval = (ScriptInterpreterUtils.ImageIntervalRecording)recording;
                        device.captureServerImages(interval.getFrameIDs());
                        break;
                    case VIDEO:
                        VideoHelper.VideoType videoType = VideoHelper.VideoType.AVI;
                        String type = findVideoType(startCommand);
                        if (null!=type&&!type.isEmpty()) {
                            try {
                                videoType = VideoHelper.VideoType.valueOf(type);
                            } catch (Exception e) {

                            }
                        }
                        VideoHelper videoHelper = new VideoHelper(findFrameRate(startCommand),videoType);
                        videoHelper.setWaitForUpload(false);
                        videoHelper.setIncludeAudio(findIncludeAudio(startCommand));
                        device.captureVideo(startFrame,device.getCurrentFrameIndex(),videoHelper);
                        break;
                    case AUDIO:
                        device.captureAudio(startFrame,device.getCurrentFrameIndex());
                        break;
                    case FIRST_LAST_IMAGE:
                        device.captureServerImages(Arrays.asList(startFrame, endFrame));
                        break;
                }
            }
        }



    }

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

    private WatchWrapper waitForGeneratedState(Device device, ElementInstance command, ScriptInterpreterUtils.HelperWait wait) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
        com.mc.api.state.State state = states.get(InterpreterUtils.findHelper(command));
        return waitForState(state, device, wait, command.getCheckPoint());
    }

    /**
     * Waits for the given state on the device and returns the resulting match.
     */
    private WatchWrapper waitForState(com.mc.api.state.State state, Device device, ScriptInterpreterUtils.HelperWait wait, boolean captureExpected) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
        WatchWrapper match = null;
        if (state != null) {
            state.requestPrivilegedAccess(this);
            StateInterpreterPrivilegedAccess privilegedState = stateAccess.get(state);
            boolean matched = false;
            LFrame frame = null;
            Device.DevicePrivilegedAccess access = getDeviceAccess(device);
            try
            {
                StateHelper stateHelper = new StateHelper(device);
                // Pass timeout to StateHelper
                stateHelper.setTimeout(wait.getTimeout());

                //pass along the device control helper
                stateHelper.setDeviceControlHelper(deviceControlHelper);

                ElementHelper elementHelper = null;

                try {
                    elementHelper = state.getHelper(device, true);
                } catch (Exception e){
                    //ignore
                }

                if ((elementHelper != null) && isObjectHelper(elementHelper)) {
                    frame = waitForObject(device, state, elementHelper, (wait.getTimeout()/1000));
                    matched = (null != frame);
                } else {
                    device.waitFor(state, stateHelper, this);
                    matched = true;
                }
            }
            catch (StateNotFoundException e)
            {
                String description = wait.getErrorMessage();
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
                    throwResult(ScriptReturn.ScriptReturnCode.FAIL, replaceVariables(description), MAMErrorList.STATE_NOT_IMPL_FOR_DEVICE);
                }
            }
            finally{
                if (privilegedState != null) {
                    match = privilegedState.getLastStatus(device);
                }
                Log.trace(getClass(), "waitForState", "End wait for state '" + ToStringBuilder.reflectionToString(state, ToStringStyle.SHORT_PREFIX_STYLE) + "' completed with match " + match);
                if (match == null) {
                    match = WatchWrapper.factory(0);
                    match.setEnabled(true);
                    match.setMatched(matched);
                    if (frame != null)
                    {
                        int x = frame.deviceX + (frame.deviceW/2);
                        int y = frame.deviceY + (frame.deviceH/2);
                        match.setMatchLocation(new Point(x, y));
                    }
                    if (matched) {
                        match.setMatchTime(System.currentTimeMillis());
                    }
                } else if (captureExpected) {
                    captureExpectedProof(state, device, match);
                }
                access.unregisterInterest(state);
            }
        } else {
            throwResult(ScriptReturn.ScriptReturnCode.ERROR, "Generated state for " + wait.getElementInstance().getDesc() + " not found", MAMErrorList.STATE_NOT_FOUND);
        }
        return match;
    }

    /**
     * Wait object extensions
     * @return the found frame, or null if not found
     */
    public LFrame isObjectStateFound(DeviceIF deviceIf, Device device, ElementHelper helper,  long timeoutSecs) {

        try {
            IScriptContext context = Script.getCurrentContext();
            StringBuilder errorMessageOut = new StringBuilder();

            if (helper instanceof HelperWaitObjectBase){
                HelperWaitObjectBase command = (HelperWaitObjectBase)helper;

                String activeHelper = command.getActiveVariableHelper();
                if (activeHelper.equals(HelperWaitTextObject.class.getSimpleName())){
                    return interpretWaitForTextObject(deviceIf, device, timeoutSecs, context, errorMessageOut, command);
                } else if (activeHelper.equals(HelperWaitObject.class.getSimpleName())){
                    String lFrame = TextUtils.replaceVariables(command.getAlwaysHelperWaitObject().getObjectId(), context);

                    OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt(
                            command.getScrollDirection());
                    OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                            command.getScrollSize());

                    return interpretWaitForObject(deviceIf, device, context, errorMessageOut, lFrame, timeoutSecs, dir, size);
                } else {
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
                return null;
            }

        } catch (Exception e){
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

        Dimension screenSize = new Dimension();
        Vector<LFrame> framesOut = new Vector<LFrame>(100);
        StringBuilder layoutXMLOut = new StringBuilder();
        LFrame frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(deviceIf, lFrame, screenSize,
                framesOut, layoutXMLOut, errorMessageOut, timeoutSecs, true, this, dir, size);

        boolean result = (null != frame);

        String allextractedText = "";

        if (result){
            allextractedText = OnDeviceLFrameStringConverter.convertToString(frame);
        } else {
            allextractedText = StringUtils.join(framesOut.toArray(), "\n");
        }

        String xmlString = layoutXMLOut.toString();
        StringWriter out = new StringWriter();
        HtmlUtil.formatXML(xmlString, out);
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

        OnDeviceScroll.ScrollDirection dir =
                OnDeviceScroll.ScrollDirection.fromInt(command.getScrollDirection());
        OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                command.getScrollSize());
        int index = getIndexValue(context, command.getTextIndex(), command.getTextIndexString());
        String text = TextUtils.replaceVariables(command.getTextToClick(), context);

        Vector<String> strs = new Vector<String>(50);
        Dimension screenSize = new Dimension();

        StringBuilder layoutXMLOut = new StringBuilder();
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

    private int getIndexValue(IScriptContext context, int intIndex, String stringIndex){
        if (intIndex == 0){
            //zero: fall back to the string index
            if (StringUtil.isBlank(stringIndex)){
                return 1;
            }
            String variable = TextUtils.replaceVariables(stringIndex, context);
            if (StringUtil.isNumeric(variable)){
                return Integer.valueOf(variable);
            } else {
                return 1;
            }
        } else {
            return intIndex;
        }
    }

    /**
     * Handle wait text object
     * @return the found frame, or null if not found
     */
    private LFrame interpretWaitForTextObject(DeviceIF deviceIf, Device device, long watchTimeout,
                                             IScriptContext context, StringBuilder errorMessageOut, HelperWaitObjectBase command) {

        OnDeviceScroll.ScrollDirection dir =
                OnDeviceScroll.ScrollDirection.fromInt(command.getScrollDirection());
        OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(
                command.getScrollSize());

        int index = getIndexValue(context, command.getAlwaysHelperWaitTextObject().getTextIndex(),
                command.getAlwaysHelperWaitTextObject().getTextIndexString());

        String text = TextUtils.replaceVariables(command.getAlwaysHelperWaitTextObject().getTextToClick(), context);

        Vector<String> strs = new Vector<String>(50);
        Dimension screenSize = new Dimension();

        StringBuilder layoutXMLOut = new StringBuilder();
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
        ScriptResultStep step = this.getScriptResultStep();
        if (step == null){
            step = context.getScriptResult();
        }

        // Only add the proofs if the step holds at most one proof, to avoid duplicating them
        if (step.getProofs().size() <= 1)
        {
            step.growProof(device.getID(), text, expectedHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            step.growProof(device.getID(), allExtractedText,
                           extractedHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            step.growProof(device.getID(), layoutXMLOut,
                           xmlDataHeading,
                ThreadUtils.getCurrentStackTrace(), new Date().getTime());
        }

        if (!result){
            Log.error(ScriptReturn.ScriptReturnCode.ERROR.toString(), errorMessageOut.toString());
        }

    }

    public boolean isObjectHelper(ElementHelper helper) {
        if (helper instanceof HelperWaitTextObject ||
            helper instanceof HelperWaitObject ||
            helper instanceof HelperWaitObjectBase) {
            return true;
        } else {
            return false;
        }


    }

    private void interpretBranch(BranchObject branch) throws DeviceExecutionException, InterruptedException {
        for (ElementInstance childElement : branch.getChildElements()) {
            interpretElementRecurse(childElement);
        }
    }

}
