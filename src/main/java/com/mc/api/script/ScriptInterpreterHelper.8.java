package com.mc.api.script;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.project.ErrorCode;
import com.mc.api.scheduler.Transaction;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.Condition;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.util.ThreadUtils;
import com.mc.api.webtest.WebTestNotSupportedException;
import com.mc.api.webtest.enums.ActionSelectors;
import com.mc.api.webtest.enums.ElementSelectors;
import com.mc.common.Log;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.common.resource.Messages;
import com.mc.common.util.StringUtil;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ImageData;
import com.mc.obmodel.ImageHeader;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.FailTransaction;
import com.mc.script.commands.element.HelperWaitAudio;
import com.mc.script.commands.element.HelperWaitImage;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.script.commands.element.ToggleTransaction;
import com.mc.script.commands.element.WebClick;
import com.mc.script.commands.element.WebWait;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.wait.WaitAction;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationResults;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.attr.AttributeFilter;
import com.mc.webtest.query.filter.index.IndexFilter;
import com.mc.webtest.query.filter.text.TextFilter;
import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer {
    private final ScriptContext context;

    private final ScriptBase script;
    private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<>();
    private final Stack<ScriptCallback.InterpretedScriptStepDescriptor> currentStep = new Stack<>();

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

        NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
        List<NodeFilter> nodeFilters = new ArrayList<>();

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

        if (command.getIsIndexSelected()) {
            String indexField = replaceVariables(command.getIndexValue());
            try {
                int index = Integer.parseInt(indexField);
                if (index > 0) {
                    index--;
                }
                nodeFilters.add(new IndexFilter(index));
                noteBuilder.append("," + Messages.WebPanel_11 + "=" + indexField);
            } catch (Exception e) { /* ignore an invalid index */ }
        }
        String actionName = ActionSelectors.CLICK.getName();

        NodeAction nodeAction = NodeActionFactory.newInstance(actionName, "");
        Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilters, nodeAction, command.getTimeout() * 1000);

		try {
			if(!device.performOperation(operation, this)) {
                handleOperationTimeouts(command.getFailMessage(), command.getErrorType(),command.getMainCategory(),command.getErrorCodeValue());
            }
		} catch (WebTestNotSupportedException ex) {
			throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
		} finally {
			if (command.getCheckPoint()) {
				captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
			}
		}
	}

	private String getElementSelector(String selectorName){
		StringBuffer result = new StringBuffer(" " + Messages.WebPanel_16);
		if(ElementSelectors.getByName(selectorName)!= null) {
			return result.append(":" + ElementSelectors.getByName(selectorName).getFriendlyName()).toString();
		}
		else {return result.append(":" +  selectorName).toString(); }
	}
		
	public void handleWebWait(Device device, WebWait command) throws DeviceExecutionException {
        StringBuilder noteBuilder = new StringBuilder();
        HelperWebWait helperWebWait = command.getAlwaysHelperWebWait();

        String selectorName = helperWebWait.getSelectElementBy();
        String selectorValue = replaceVariables(helperWebWait.getTypeValue());

        NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
        List<NodeFilter> nodeFilter = new ArrayList<NodeFilter>();
        WaitAction waitAction = new WaitAction(helperWebWait.getActionToPerform());

        String pageSelector = replaceVariables(helperWebWait.getSelectedPage());
        sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);

        if(pageSelector != null && !pageSelector.isEmpty()){
        	noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + pageSelector);	
        }
		noteBuilder.append(getElementSelector(selectorName) + "=");
        noteBuilder.append(selectorValue);
        noteBuilder.append(",");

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

        Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, waitAction, command.getTimeout() * 1000);

		try {
            if (!device.performOperation(operation, this)) {
                handleOperationTimeouts(command.getFailMessage(),command.getErrorType(),command.getMainCategory(),command.getErrorCodeValue());
            }
        } catch (WebTestNotSupportedException ex) {
            throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
        } finally {
            if (command.getCheckPoint()) {
                captureWebElementsProof(noteBuilder.toString(),
                        command.getHelperWebWait().getDomID(), command.getHelperWebWait().getDom(), command.getHelperWebWait().getExtractedData(), operation.getResults(), device);
            }
        }
    }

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

        return OperationFactory.newInstance(nodeSelector, nodeFilters, nodeAction, timeout);
    }

    private boolean handleWebWait(Device device, List<Operation> operations, int timeOut, CountDownLatch latch) {
        latch.countDown();
        try {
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
    	if(errorType!=null && !("").equals(errorType)){
    		
    		ErrorCode errorCode = ErrorCode.get(script.getProject(), mainCategory, errorType);
            if(errorCode!=null){
            	description = errorCode.getDescription()+"\n\n"+description;
            }
    		
            throwResult(mainCategory, errorType, replaceVariables(description),errorCodeValue);
            
    	}
    	else{
    		throwResult(ScriptReturn.ScriptReturnCode.FAIL, replaceVariables(description),MAMErrorList.OPERATION_TIMEOUT);
    	}
    }

    protected void handleFailTransaction(FailTransaction tv) {
    	String path = tv.getTransactionPath();
        try {
        	Transaction transaction = Transaction.get(path);
        	
	        if (transaction != null) {
	
	        	TransactionEvaluation evaluation = context.trackTransaction(transaction);
	
	        	evaluation.setOverrideErrorMsg(tv.getErrorCodeNotes());
	        	evaluation.fail();
	        	
	        	throwResult(ScriptReturn.ScriptReturnCode.FAIL,
	        			"Transaction > Error Code (ID="+transaction.getTransactionErrorCode() +") - \n\n" + transaction.getTransactionErrorCodeDesc() 
	        			+ ( !StringUtil.isBlank(tv.getErrorCodeNotes()) ? " \n\n[Notes: " +tv.getErrorCodeNotes() +"]" : ""));
	        }
        	
        } catch (NoSuchResourceException e) {
        	Log.error("Transaction " + path + " not found" , e);
        }
    }
    
    protected void handleToggleTransaction(ToggleTransaction tv) {
    	String path = tv.getTransactionPath();
        try {
        	
        	Transaction transaction = Transaction.get(path);
        	int error = 0;
	        if (transaction != null) {
	        	TransactionEvaluation evaluation = context.trackTransaction(transaction);
	        	
	        	evaluation.setOverrideErrorMsg(tv.geterrorCodeNotes());
	        	
	        	// 1 = start, 2 = stop, 3 = fail
	        	switch (tv.getAction()) {
	        		
					case 1:  error =  context.checkTimerConsistency(path, tv.getAction());  
												   if(error != 0) { 
													   Log.info("error in timer sequence");
													    throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL , "Timer sequence violation " ,false, error );
												   }
												   evaluation.start(); break;
												   
					case 2:   error =  context.checkTimerConsistency(path, tv.getAction());  
												   if(error != 0) {
													   throw new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL , "Timer sequence violation " ,false, error );
												   }
												   evaluation.stop(); break;
												   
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
        	Log.error("Transaction " + path + " not found");
        	Log.error(e);
        }
    }

	private Device getDevice(int slotIndex) {
		Device device;
		if (slotIndex == 0 || slotIndex == 1) {
			device = context.getPrimaryDevice();
		} else if (script instanceof MultiDeviceScript) {
			Map<Integer, String> slotNames = ((MultiDeviceScript) script).getSecondaryDeviceSlots();
			String slotName = slotNames.get(slotIndex);
			device = (slotName != null) ? context.getSecondaryDevice(slotName) : null;
			if (device == null) {
				throw new IllegalStateException("No device found for slot '"+slotName+"'");
			}
		} else {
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
        device.serverWait(context, millis);
    }

    private void captureExpectedProof(com.mc.api.state.State state, Device device, WatchWrapper match) {
        Log.trace(getClass(), "captureExpectedProof", "Capture proof for state '"+ToStringBuilder.reflectionToString(state,ToStringStyle.SHORT_PREFIX_STYLE)+"' completed with a match " + match);

        captureExpectedProof(state, device, match, null);
    }

    private void captureExpectedProof(com.mc.api.state.State state, Device device, WatchWrapper match, BranchObject thisBranch) {
        if (device != null && match != null) {
            ScriptResultProof.ProofType proofType = getExpectedProofType(state, device);
            ProofSimpleType proofSimpleType = getProofType(proofType);

            if (proofType != null)
            {
                List<String> captureIDs = Arrays.asList(new String[]{
                    match.getActualCaptureID(),
                    match.getExpectedCaptureID(),
                    match.getExtractedCaptureID()
                });

                ScriptResultStep step = getScriptResultStep();
                ScriptResultProof proof = step.growProof(device.getID(), captureIDs, proofType, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
                proof.setCaptureType(match.getActualCaptureID(), "ACTUAL_" + proofSimpleType);
                proof.setCaptureType(match.getExpectedCaptureID(), "EXPECTED_" + proofSimpleType);
                proof.setCaptureType(match.getExtractedCaptureID(), "EXTRACTED_" + proofSimpleType);
                proof.setBranchName(thisBranch == null ? "" : thisBranch.getName());
                proof.setMached(match.isMatched());

            }
            else {
                Log.error(getClass(), "captureExpectedProof", "No proof type for " +
                                                  " state=" + state + ", device=" + device + ", match=" + match + ", branch=" + thisBranch);
            }
        }
        else {
            Log.error(getClass(), "captureExpectedProof", "No device or match to capture proof " +
                                              " for state=" + state + ", device=" + device + ", match=" + match + ", branch=" + thisBranch);
        }
    }

    private void captureWebElementsProof(String note,String domID, String domXML, String expectedTextXML, OperationResults operationResults, Device device) throws DeviceExecutionException {
        String commandDOM = domXML;

        if (device == null) {
            return;
        }

        ScriptResultStep step = getScriptResultStep();
        StackTraceElement[] stackTrace = ThreadUtils.getCurrentStackTrace();
        long now = new Date().getTime();

        if(domID != null){
       	    DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
            dataAccess.loadCollection(ImageHeader.class,  domID);

            ImageHeader imageHeader = dataAccess.findObject(ImageHeader.class,  domID);

            if(imageHeader != null){
                ImageData imageData = imageHeader.getImageData();
                if(imageData != null){
                	try {
                	commandDOM = new String(imageData.getImageBytes(),"UTF-8");
                	} catch(Exception e) {
                		/* no-op */
                	}
                }
            }
       }else if(domXML != null){
    	   commandDOM =  StringEscapeUtils.unescapeXml(domXML);
       }
       
        step.appendResultMsgToNote(note);

        if(commandDOM != null && !commandDOM.isEmpty()){
        	step.growWebProof(device.getID(),commandDOM, "DOM", stackTrace, now );
        }
        if(expectedTextXML != null && !expectedTextXML.isEmpty()){
        	step.growWebProof(device.getID(), StringEscapeUtils.unescapeXml(expectedTextXML), "Expected HTML", stackTrace, now );
        }
        if(operationResults != null && operationResults.getNodes()!= null){
        	step.growWebProof(device.getID(),operationResults.getNodes() , "Actual HTML", stackTrace, now );
        }
    }

    private void captureBrowserCommandProof(Device device, String openBrowserText, String clearCacheText) {
        if (device != null) {
            ScriptResultStep step = getScriptResultStep();

            step.growProof(device.getID(),clearCacheText, openBrowserText, ThreadUtils.getCurrentStackTrace(), new Date().getTime());
        }
    }

    private void captureExpectedProof(String branchName, Device device, Condition conditions, boolean isMatched) {
        if (device != null) {
            ScriptResultStep step = getScriptResultStep();
            ScriptResultProof proof = step.growProof(device.getID(), conditions, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            proof.setBranchName(branchName);
            proof.setMached(isMatched);
        }
    }

    protected ScriptResultStep getScriptResultStep(){
        ScriptResultStep step = null;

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
            return step != null ? step : context.getScriptResult();
        }
    }

    private ScriptResultProof.ProofType getExpectedProofType(com.mc.api.state.State state, Device device)
    {
        ScriptResultProof.ProofType proofType = null;
        StateInterpreterPrivilegedAccess privState = stateAccess.get(state);
        ElementHelper helper = privState != null ? privState.getHelper(device) : null;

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
    
    public enum ProofSimpleType {
        IMAGE, VIDEO, AUDIO, TEXT
    };
    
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
    
}
