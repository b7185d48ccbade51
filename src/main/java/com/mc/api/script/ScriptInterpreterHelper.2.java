package com.mc.api.script;

import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.ObjectException;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.CommonUtils;
import com.mc.device.commands.service.OnDeviceEnterText;
import com.mc.device.commands.service.OnDeviceExtractText;
import com.mc.device.commands.service.OnDevicePickValues;
import com.mc.device.commands.service.OnDeviceScroll;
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
import com.mc.util.html.HtmlUtil;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer
{
	private final ScriptContext context;

	private static boolean isTraceStarted = false;

	private void interpretElementRecurse(ElementInstance elementInstance) throws DeviceExecutionException, InterruptedException
	{
		ScriptReturn.ScriptReturnCode stepStatus = ScriptReturn.ScriptReturnCode.SUCCESS;
		String stepDescription = elementInstance.getDesc();
		String stepOutput = null;
		final Device device = getDevice(elementInstance.getSlotIndex());
		Device.DevicePrivilegedAccess access = getDeviceAccess(device);
		try
		{
			reportStepStart(elementInstance, device);
		}
		catch (ScriptReturn r)
		{
			if ((CommonUtils.isMAMMode()) && (isTraceStarted()))
			{
				stopTrace(device);
			}
			throw r;
		}

		try
		{
			if (elementInstance instanceof JavaCommand)
				throw new UnsupportedOperationException("Java command is not supported in this version");
			else if (elementInstance instanceof Wait)
			{
				Wait command = ( Wait ) elementInstance ;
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
				String qid = String.valueOf( GetQueueId() );
				this.context.put(command.getVariableName(),  this.replaceVariables(qid));
				this.context.getScriptResult();
				ScriptResult.setQid(qid);
			}
			else if ( elementInstance instanceof SetQID )
			{
				SetQID command = (SetQID)elementInstance;
				Log.info("setqid" + this.context.get(command.getVariableName() ));
				this.context.getScriptResult();
				ScriptResult.setQid(this.context.get(command.getVariableName() ));
			}
			else if ( elementInstance instanceof Trace )
			{
				Trace command = ( Trace ) elementInstance ;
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
				throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.SUCCESS,
					this.replaceVariables(command.getResultMessage()),
					command.getTerminateScript());
			}
			else if ( elementInstance instanceof Fail )
			{
				interpretFail(elementInstance);
			}
			else if ( elementInstance instanceof LoopDataset )
			{
				interpretLoopDataset(elementInstance, stepStatus, stepDescription, device);
			}
			else if ( elementInstance instanceof Branch )
			{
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
				if (CommonUtils.isMAMMode())
				{
					try
					{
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
					try
					{	handleToggleTransaction((ToggleTransaction) elementInstance);	}
					catch (ScriptReturn r)
					{	stepStatus = r.getReturnCode();
						stepDescription = r.getMessage();	}
				}
			}
			else if (elementInstance instanceof FailTransaction)
			{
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
			Log.error(scriptReturn);
			return;
		}
		catch (ScriptReturn scriptReturn)
		{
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
				if (scriptReturn.getErrorCodeValue() == 0)
				{
					scriptReturn.setErrorCodeValue(MAMErrorList.INTERNAL_ERROR);
				}
			}
			if ((CommonUtils.isMAMMode()) && (isTraceStarted()))
			{
				stopTrace(device);
			}
			throw scriptReturn;
		}
		catch (RuntimeException runtimeException)
		{
			stepStatus = ScriptReturn.ScriptReturnCode.ERROR;
			throw runtimeException;
		}
		finally
		{
			reportStepEnd(stepStatus, stepDescription, stepOutput, device);
		}
	}

	private ScriptReturn.ScriptReturnCode interpretExtractTextObject(ElementInstance elementInstance , ScriptReturn.ScriptReturnCode stepStatus, final Device device)
	{
		ExtractTextObject extractText = (ExtractTextObject) elementInstance;
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();
		StringBuilder err = new StringBuilder();
		String lFrame = extractText.getDeviceObjectId();
		String variableName = extractText.getVariableToFill().trim();
		int timeoutSeconds = (int) extractText.getTimeout();
		Vector<String> allExtractedText = new Vector<String>(100);
		StringBuilder layoutTextXMLOut = new StringBuilder();
		String extractedText = OnDeviceExtractText.extractTextFromLFrame(lFrame, dev, this, timeoutSeconds, allExtractedText, err, layoutTextXMLOut, extractText.getUseDescription());
		if (variableName.length() >= 3 && variableName.charAt(0) == '%' && variableName.charAt(variableName.length() - 1) == '%')
			variableName = variableName.substring(1, variableName.length() - 1);
		String allExtracted = StringUtils.join(allExtractedText.toArray(), "\n");
		String xmlString = layoutTextXMLOut.toString();
		StringWriter out = new StringWriter();

		HtmlUtil.formatXML(xmlString, out);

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


		if (extractedText != null)
		{
			this.context.put(variableName,extractedText);
			this.context.getScriptResult().growProof(device.getID(),
					extractedText,
					"Value saved to variable " + variableName,
					ThreadUtils.getCurrentStackTrace(),
					new Date().getTime());
		}
		else
		{
			this.context.getScriptResult().growProof(device.getID(),
					lFrame,
					"Expected Object ",
					ThreadUtils.getCurrentStackTrace(),
					new Date().getTime());
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(extractText);
			String description = createResultDescription(err.toString(), helperWait, "Object not found");
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, extractText.getFailOnTimeout(), extractText.getErrorCodeValue());
		}
		return stepStatus;
	}



	private ScriptReturn.ScriptReturnCode interpretEnterText(
			ElementInstance elementInstance ,
			ScriptReturn.ScriptReturnCode stepStatus,
			final Device device)
	{
		EnterText enterText = (EnterText) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();
		OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt(enterText.getScrollDirection());
		boolean shouldClear = enterText.getClearTextFirst() || enterText.getClearSecureField();
		boolean isPassword = enterText.getisPasswordField() || enterText.getClearSecureField();
		boolean shouldClick = enterText.getClickToFocus();
		OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt(enterText.getScrollSize());
		int timeout = (int) enterText.getTimeout();
		String text = replaceVariables(enterText.getTextToEnter());
		StringBuilder layoutXMLOut = new StringBuilder();
		int charsToClear = isPassword ? 30 : -1;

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
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(enterText);
			String description = createResultDescription(errorMessageOut.toString(), helperWait, "Object not found");
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, enterText.getFailOnTimeout(), enterText.getErrorCodeValue());
		}

		String xmlString = layoutXMLOut.toString();
		StringWriter out = new StringWriter();

		HtmlUtil.formatXML(xmlString, out);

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

	private ScriptReturn.ScriptReturnCode interpretPickData(
			ElementInstance elementInstance ,
			ScriptReturn.ScriptReturnCode stepStatus,
			final Device device) throws DeviceExecutionException, InterruptedException
	{
		PickData pickData = (PickData) elementInstance;
		String errorMessageOut = null;
		DeviceIF dev =  getDeviceAccess(device).getDeviceInterface().getDeviceIF();

		if( ! OnDeviceEnterText.isIOSDevice(dev) )
		{
			throw new ObjectException(dev, "The picker command only works for iOS devices.");
		}
		if( ! OnDeviceEnterText.isIOSUIAutoAppRunning(dev) )
		{
			throw new ObjectException(dev, "The picker command only works for iOS apps that are run with UIAutomation.");
		}

		String wheelValues = replaceVariables(pickData.getPickerWheelValues());
		String[] tokens = pickData.getDeviceObjectId().split(",");

		try
		{
			OnDevicePickValues.getInstance().selectValuesInPickerView("UIPicker", tokens[2], wheelValues, dev, (long) pickData.getTimeout());
		}
		catch (ObjectException ex)
		{
			errorMessageOut= ex.getMessage();
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait(pickData);
			String description = errorMessageOut;
			stepStatus = handleFailure(helperWait.getMainCategory(), helperWait.getErrorType(), description, pickData.getFailOnTimeout(), pickData.getErrorCodeValue());
		}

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

}
