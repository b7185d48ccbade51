package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.project.ErrorCode;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.StringUtil;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.service.OnDeviceClickObject;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.script.commands.element.AdbCommand;
import com.mc.script.commands.element.BrowserClose;
import com.mc.script.commands.element.BrowserOpen;
import com.mc.script.commands.element.ClickText;
import com.mc.script.commands.element.CloseApp;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.LaunchApp;
import com.mc.script.commands.element.ToggleExtractLog;
import com.mc.script.commands.element.ToggleRecording;
import com.mc.script.commands.element.WebClick;
import com.mc.script.commands.element.WebElement;
import com.mc.script.commands.element.WebForm;
import com.mc.script.commands.element.WebWait;
import com.mc.util.html.HtmlUtil;
import java.awt.Point;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class ScriptInterpreterHelper implements StopInformer, PrivilegedAccess.PrivilegedAccessor
{

	private final ScriptContext context;
	private final ScriptBase script;
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ScriptInterpreterUtils.HelperRecording> activeCaptures = new LinkedHashMap<>();
	private final Map<ScriptResultCaptureDescriptor.ScriptResultCaptureType, ArrayList<ScriptInterpreterUtils.HelperRecording>> oldCaptures = new LinkedHashMap<>();

	private String createResultDescription( String errorMessage, ScriptInterpreterUtils.HelperWait helperWait, String defaultMessage )
	{
		String description = errorMessage;

		if ( ErrorCode.get( script.getProject(), helperWait.getMainCategory(), helperWait.getErrorType() ) != null )
		{
			description = ErrorCode.get( script.getProject(), helperWait.getMainCategory(), helperWait.getErrorType() ).getDescription();
		}
		if ( description.isEmpty() )
			description = defaultMessage;
		else if ( helperWait.getErrorMessage() != null )
			description += " " + helperWait.getErrorMessage();
		return description;
	}

	private ScriptReturn.ScriptReturnCode interpretClickText( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, InterruptedException
	{
		ClickText clickText = (ClickText) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();
		DeviceIF dev = getDeviceAccess( device ).getDeviceInterface().getDeviceIF();

		// parse dir and size
		OnDeviceScroll.ScrollDirection dir = OnDeviceScroll.ScrollDirection.fromInt( clickText.getScrollDirection() );
		OnDeviceScroll.ScrollSize size = OnDeviceScroll.ScrollSize.fromInt( clickText.getScrollSize() );

		int index = 0;
		String text = "";
		final Vector<String> strs = new Vector<String>( 50 );
		int marginPercent = clickText.getMarginPercent();
		int holdTime = clickText.getHoldTime();

		StringBuilder layoutXMLOut = new StringBuilder();
		boolean result = false;

		if ( StringUtils.isBlank( clickText.getObjectToClick() ) )
		{
			index = getIndexValue( context, clickText.getTextIndex(), clickText.getTextIndexString() );
			text = replaceVariables( clickText.getTextToClick() );
		}
		else
		{
			index = 0;
			text = replaceVariables( clickText.getObjectToClick() );
		}
		Point point = new Point();
		point.x = clickText.getXOffset();
		point.y = clickText.getYOffset();

		result = OnDeviceClickObject.waitForTextAndClickIt( holdTime, dev, this, text, index, (int) clickText.getTimeout(), dir, size, strs, marginPercent, errorMessageOut, layoutXMLOut,
				point, clickText.getUseDescription() );

		if ( StringUtils.isBlank( clickText.getObjectToClick() ) )
			context.getScriptResult().growProof( device.getID(), text + "\nIndex of Text = " + index, "Expected Text and Index", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );
		else
			context.getScriptResult().growProof( device.getID(), text, "Expected Object ID", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		context.getScriptResult().growProof( device.getID(), "\nTouch co-ordinates for Text = " + point.x + " " + point.y, "Touch co-ordinates for Text", ThreadUtils.getCurrentStackTrace(),
				new Date().getTime() );

		String allExtractedText = StringUtils.join( strs.toArray(), "\n" );
		context.getScriptResult().growProof( device.getID(), allExtractedText, "All extracted text ", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		String xmlString = layoutXMLOut.toString();
		StringWriter out = new StringWriter();
		HtmlUtil.formatXML( xmlString, out );
		context.getScriptResult().growProof( device.getID(), out.toString(), "XML From Device ", ThreadUtils.getCurrentStackTrace(), new Date().getTime() );

		if ( !result )
		{
			ScriptInterpreterUtils.HelperWait helperWait = new ScriptInterpreterUtils.HelperWait( clickText );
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
		CloseApp closeApp = (CloseApp) elementInstance;
		closeApp.setAppName( replaceVariables( closeApp.getAppName() ) );
		DeviceCommandList cmdList = device.getCommandList();
		StringBuilder errorMessageOut = new StringBuilder();

		if ( !cmdList.stopApplication( closeApp.getAppName(), errorMessageOut ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString(), MAMErrorList.CLOSE_APP_CMD_FAILED );
	}

	// -----------------------------------------------------
	// interpretLaunchAPP
	// -----------------------------------------------------
	private void interpretLaunchApp( ElementInstance elementInstance, Device device )
	{
		LaunchApp launchApp = (LaunchApp) elementInstance;
		String appName = replaceVariables( launchApp.getAppName() );
		launchApp.setAppName( appName );
		DeviceCommandList cmdList = device.getCommandList();
		StringBuilder errorMessageOut = new StringBuilder();

		if ( !cmdList.startApplication( appName, errorMessageOut ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString() );
	}

	private ScriptReturn.ScriptReturnCode interpretAdbCommand( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws ScriptReturn
	{
		AdbCommand command = (AdbCommand) elementInstance;

		try
		{
			String response = device.executeAdbCommand( command.getCommandToExecute() );
			if ( response != null && command.getVariable() != null )
			{
				String variable = command.getVariable();
				// strip the enclosing delimiters of the variable name
				if ( variable != null && variable.trim().length() >= 3 )
					variable = variable.substring( 1, variable.length() - 1 );
				context.put( variable, response );
			}
		}
		catch ( ScriptReturn result )
		{
			if ( command.getFailOnTimeout() )
			{
				throw result;
			}
			stepStatus = result.getReturnCode();
		}

		return stepStatus;
	}

	private ScriptReturn.ScriptReturnCode interpretWebWait( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebWait command = (WebWait) elementInstance;

		if ( ( command.getAlwaysHelperWebWait().getDomID() == null ) && ( command.getAlwaysHelperWebWait().getDom() == null || command.getAlwaysHelperWebWait().getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Wait Web command not set up", MAMErrorList.WEB_ELE_NOT_SET );
		}

		try
		{
			handleWebWait( device, command );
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

	private ScriptReturn.ScriptReturnCode interpretWebElement( ElementInstance elementInstance, ScriptReturn.ScriptReturnCode stepStatus, Device device ) throws DeviceExecutionException, ScriptReturn
	{
		WebElement command = (WebElement) elementInstance;

		if ( ( command.getDomID() == null ) && ( command.getDom() == null || command.getDom().trim().length() == 0 ) )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Web Element command not setup", MAMErrorList.WEB_ELE_NOT_SET );
		}

		try
		{
			handleWebElement( device, command );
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

	private void interpretBrowserClose( ElementInstance elementInstance, Device device )
	{
		BrowserClose browserClose = (BrowserClose) elementInstance;

		DeviceCommandList deviceCommandList = device.getCommandList();
		StringBuilder closeBrowser = new StringBuilder();
		if ( !deviceCommandList.killBrowserWait( closeBrowser ) )
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, closeBrowser.toString(), MAMErrorList.BROWSER_CLOSE_CMD_FAILED );

		if ( browserClose.getClearCache() )
		{
			StringBuilder clearCacheStringBuilder = new StringBuilder();
			if ( !deviceCommandList.clearCacheWait( clearCacheStringBuilder ) )
				captureBrowserCommandProof( device, "Option Clear Cache during Browser Close", clearCacheStringBuilder.toString() );
		}
	}

	private void interpretBrowserOpen( ElementInstance elementInstance, Device device )
	{
		BrowserOpen browserOpen = (BrowserOpen) elementInstance;
		StringBuilder errorMessageOut = new StringBuilder();

		boolean shouldCloseAllBrowserSessions = browserOpen.getCloseAllBrowserSessions();
		boolean shouldClearCache = browserOpen.getClearCache();

		if ( browserOpen.getURL() == null || browserOpen.getURL().trim().isEmpty() )
		{
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, "No URL specified in Browser Open command" );
		}

		String url = prepareOpenBrowserUrl( browserOpen.getURL(), device.getID() + "", browserOpen.getOpenWithWebAgent(), context );

		DeviceIF deviceIF = getDeviceAccess( device ).getDeviceInterface().getDeviceIF();
		if ( SubscriptSupport.runOpenBrowser( deviceIF, url, shouldClearCache, shouldCloseAllBrowserSessions, errorMessageOut ) )
		{
			return;
		}
		else
		{
			Log.debug2( "interpretBrowserOpen", "Error running open browser as subscript: " + errorMessageOut.toString() );
		}

		Log.debug2( "interpretBrowserOpen", "Will now try running with agent." );

		errorMessageOut = new StringBuilder( 1000 );
		DeviceCommandList deviceCommandList = device.getCommandList();

		if ( shouldCloseAllBrowserSessions )
		{
			StringBuilder closeBrowserStringBuilder = new StringBuilder();
			if ( !deviceCommandList.killBrowserWait( closeBrowserStringBuilder ) )
				captureBrowserCommandProof( device, "Option Close All Browser Sessions", closeBrowserStringBuilder.toString() );
		}

		if ( shouldClearCache )
		{
			StringBuilder clearCacheStringBuilder = new StringBuilder();
			if ( !deviceCommandList.clearCacheWait( clearCacheStringBuilder ) )
				captureBrowserCommandProof( device, "Option Clear Browser Cache", clearCacheStringBuilder.toString() );
		}

		if ( !deviceCommandList.openUrlWait( url, errorMessageOut ) )
		{
			captureBrowserCommandProof( device, "Browser Open Status", errorMessageOut.toString() + "\n (also check log)" );
			throwResult( ScriptReturn.ScriptReturnCode.ERROR, errorMessageOut.toString(), MAMErrorList.BROWSER_OPEN_CMD_FAILED );
		}
	}

	public static String prepareOpenBrowserUrl( String url, String MCD, boolean shouldOpenWithWebAgent, IScriptContext context )
	{
		String variableReplacedUrl = replaceVariables( url, context );

		if ( shouldOpenWithWebAgent )
		{
			final String WEB_AGENT_URL = Config.get( "webtest.baseUrl", "" );
			String urlEncodedAsParam = "";
			String mcdEncodedAsParam = "";

			try
			{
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

			if ( WEB_AGENT_URL.isEmpty() )
				throwResult( ScriptReturn.ScriptReturnCode.ERROR, "Need to set config:<webtest><baseUrl>XXX</baseUrl></webtest>", context, MAMErrorList.WEB_AGENT_URI_NOT_SET );

			String urlWithRedirect = WEB_AGENT_URL + "/views/redir.html?daMcd=" + mcdEncodedAsParam + "&daUrl=" + urlEncodedAsParam;
			return urlWithRedirect;
		}
		return variableReplacedUrl;
	}

	private void interpretToggleExtractLog( ElementInstance elementInstance, Device device ) throws DeviceExecutionException
	{
		ToggleExtractLog command = (ToggleExtractLog) elementInstance;
		if ( command.getIsExtractionStart() )
		{
			ScriptInterpreterUtils.HelperRecording recording = new ScriptInterpreterUtils.LogRecording( device, command );
			addActiveRecording( ScriptResultCaptureDescriptor.ScriptResultCaptureType.DEVICE_LOG, recording );
			recording.startRecording();
		}
		else
		{
			ScriptInterpreterUtils.HelperRecording recording = removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType.DEVICE_LOG );
			if ( recording != null )
			{
				recording.stopRecording();
			}
			else
			{
				Log.error( "No active log capture in script " + script );
			}
		}
	}

	private ScriptInterpreterUtils.HelperRecording removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType )
	{
		ScriptInterpreterUtils.HelperRecording recording = activeCaptures.remove( captureType );

		// restore the oldest pending capture of this type as the active one
		ArrayList<ScriptInterpreterUtils.HelperRecording> oldRecordingList = oldCaptures.get( captureType );
		if ( oldRecordingList != null && oldRecordingList.size() > 0 )
		{
			ScriptInterpreterUtils.HelperRecording oldRecording = oldRecordingList.remove( 0 );
			oldCaptures.put( captureType, oldRecordingList );
			if ( oldRecording != null )
			{
				activeCaptures.put( captureType, oldRecording );
			}
		}
		else
		{
			oldCaptures.remove( captureType );
		}
		return recording;
	}

	private void interpretToggleRecording( ElementInstance elementInstance, Device device ) throws DeviceExecutionException
	{
		ToggleRecording command = (ToggleRecording) elementInstance;
		ScriptResultCaptureDescriptor.ScriptResultCaptureType captureType = findCaptureType( command );
		if ( command.getIsRecordingStart() && captureType != ScriptResultCaptureDescriptor.ScriptResultCaptureType.NONE )
		{
			ScriptInterpreterUtils.HelperRecording recording = null;
			if ( captureType == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE )
			{
				recording = new ScriptInterpreterUtils.ImageIntervalRecording( device, command );
			}
			else
			{
				recording = new ScriptInterpreterUtils.HelperRecording( device, command );
			}
			addActiveRecording( ScriptResultCaptureDescriptor.ScriptResultCaptureType.RECORDING, recording );

			recording.startRecording();
		}
		else
		{
			// remove from active capture, release old capture
			ScriptInterpreterUtils.HelperRecording recording = removeActiveCature( ScriptResultCaptureDescriptor.ScriptResultCaptureType.RECORDING );

			if ( recording != null )
			{
				stopRecording( recording, device );
			}
		}
	}

}
