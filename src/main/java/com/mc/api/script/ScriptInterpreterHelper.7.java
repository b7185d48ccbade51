package com.mc.api.script;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateInterpreterPrivilegedAccess;
import com.mc.api.util.NameUtils;
import com.mc.api.util.TextUtils;
import com.mc.api.util.ThreadUtils;
import com.mc.api.webtest.ClientConfigFactory;
import com.mc.api.webtest.WebTestNotSupportedException;
import com.mc.api.webtest.enums.ActionSelectors;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.device.commands.service.OnDeviceAsyncWait;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchTimeout;
import com.mc.script.commands.branch.BranchWaitEvent;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperFormElement;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitTextObject;
import com.mc.script.commands.element.WebElement;
import com.mc.script.commands.element.WebForm;
import com.mc.test.common.WatchResult;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.action.form.FormSubmitAction;
import com.mc.webtest.action.form.FormValuesAction;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang.StringUtils;

public class ScriptInterpreterHelper implements PrivilegedAccess.PrivilegedAccessor, StopInformer {
   private final ScriptContext context;
   private final Map<StateInterpreter, StateInterpreterPrivilegedAccess> stateAccess = new HashMap<>();
   private ExecutorService webWaitEventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
         return new Thread(r, "webtest_operation_service");
      }
   });

   private Future<Boolean> startWebOperations(final CountDownLatch startWebOperationLatch, final ArrayList<Operation> operations, final Device device, final double timeout) throws InterruptedException {
      Future<Boolean> webWaitResult = null;
      if(!operations.isEmpty()) {
         Callable<Boolean> webWait = new Callable<Boolean>() {
            public Boolean call() {
               return ScriptInterpreterHelper.this.handleWebWait(device, operations, (int)timeout, startWebOperationLatch);
            }
         };
         webWaitResult = this.webWaitEventExecutor.submit(webWait);

         try {
            startWebOperationLatch.await(120L, TimeUnit.SECONDS);
         } catch (Exception e) {
            throw new InterruptedException(e.getMessage());
         }
      }

      return webWaitResult;
   }

   private boolean moveWatchesIntoSearchesAndCheckForInterpreted(Map<BranchObject, com.mc.api.state.State> branchWatches, List<com.mc.api.state.State> searches) {
      boolean interpreted = true;

      for(com.mc.api.state.State state : branchWatches.values()) {
         searches.add(state);
         if(!this.stateAccess.containsKey(state)) {
            interpreted = false;
         }
      }

      return interpreted;
   }

   private void interpretWaitEventBranches(BranchObject[] branches, double timeout, ElementInstance command, Device device) throws DeviceExecutionException, InterruptedException {
      CountDownLatch startWebOperationLatch = new CountDownLatch(1);
      DeviceIF deviceIF = getDeviceAccess(device).getDeviceInterface().getDeviceIF();
      ArrayList<Operation> operations = new ArrayList<Operation>();
      Future<Boolean> webWaitResult = null;
      Map<BranchObject, com.mc.api.state.State> branchWatches = new HashMap<BranchObject, com.mc.api.state.State>();
      int waitWebTimeOut = (int)timeout * 1000;
      Map<Operation, com.mc.api.state.State> operationStates = new HashMap<Operation, com.mc.api.state.State>();
      int webOperations = 0;
      Set<com.mc.api.state.State> foundStates = new HashSet<com.mc.api.state.State>();
      List<com.mc.api.state.State> searches = new ArrayList<com.mc.api.state.State>();
      Map<BranchObject, ElementHelper> waitOnDeviceObjectBranches = new HashMap<BranchObject, ElementHelper>();
      ArrayList<BranchObject> successfulOnDeviceObjectBranches = new ArrayList<BranchObject>(1);
      webOperations = this.arrangeBranchesIntoWaitStates(branches, device, operations, branchWatches, operationStates, waitWebTimeOut, waitOnDeviceObjectBranches);
      webWaitResult = this.startWebOperations(startWebOperationLatch, operations, device, timeout);
      final OnDeviceAsyncWait onDeviceWaiter = OnDeviceAsyncWait.startWaitMultiple(waitOnDeviceObjectBranches, (long)timeout, deviceIF, Script.getCurrentContext());
      boolean interpreted = this.moveWatchesIntoSearchesAndCheckForInterpreted(branchWatches, searches);
      this.waitForEventsOnEnsemble(interpreted, searches, device, webOperations, branchWatches, timeout, foundStates, command);
      this.waitForWebEvents(webWaitResult, waitWebTimeOut, operations, operationStates, foundStates);
      this.waitForObjectEvents(device, command, onDeviceWaiter, successfulOnDeviceObjectBranches);
      this.unregisterInterestInTheStates(device, searches);
      this.lookThroughBranchesForMatch(foundStates, branches, branchWatches, successfulOnDeviceObjectBranches);
   }

   private void waitForObjectEvents(Device device, ElementInstance command, OnDeviceAsyncWait onDeviceWaiter, ArrayList<BranchObject> successfulOnDeviceObjectBranches) {
      if(onDeviceWaiter != null) {
         while(!onDeviceWaiter.getStatus().complete) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
         }

         BranchObject matchedBranch = onDeviceWaiter.getStatus().branch;
         String allExtracted = StringUtils.join(onDeviceWaiter.getStatus().stringList, "\n");
         String matched = "";
         if(onDeviceWaiter.getStatus().result) {
            successfulOnDeviceObjectBranches.add(matchedBranch);
            matched = " (matched)";
         }

         if(!command.getCheckPoint()) {
            return;
         }

         ScriptResultStep step = this.getScriptResultStep();
         if(matchedBranch != null) {
            this.captureObjectExpectedProof(device, matchedBranch, allExtracted, matched, step);
         }

         Map<BranchObject, ElementHelper> allBranches = onDeviceWaiter.getBranches();

         for(BranchObject branchObject : allBranches.keySet()) {
            if(matchedBranch == null || !branchObject.getName().equals(matchedBranch.getName())) {
               this.captureObjectExpectedProof(device, branchObject, allExtracted, "", step);
            }
         }
      }

   }

   private void captureObjectExpectedProof(Device device, BranchObject branch, String allExtracted, String matched, ScriptResultStep step) {
      String expectedText = this.getObjectExpectedText(branch);
      ScriptResultProof expectedProof = step.growProof(device.getID(), expectedText, branch.getName() + " - " + "Expected Object" + " " + matched, ThreadUtils.getCurrentStackTrace(), (new Date()).getTime());
      expectedProof.setBranchName(branch.getName());
      ScriptResultProof extractedProof = step.growProof(device.getID(), allExtracted, branch.getName() + " - " + "Extracted Objects" + " " + matched, ThreadUtils.getCurrentStackTrace(), (new Date()).getTime());
      extractedProof.setBranchName(branch.getName());
      if(!matched.isEmpty()) {
         expectedProof.setMached(true);
         extractedProof.setMached(true);
      }

   }

   private String getObjectExpectedText(BranchObject branch) {
      String expectedText = "";
      ElementHelper helper = ((BranchWaitEvent)branch).getActiveHelper();
      if(helper instanceof HelperWaitObjectBase) {
         HelperWaitObjectBase helperObjectBase = (HelperWaitObjectBase)helper;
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

      return TextUtils.replaceVariables(expectedText, this.context);
   }

   private void unregisterInterestInTheStates(Device device, List<com.mc.api.state.State> searches) throws DeviceExecutionException {
      Device.DevicePrivilegedAccess access = getDeviceAccess(device);

      for(com.mc.api.state.State state : searches) {
         access.unregisterInterest(state);
      }

   }

   private void waitForWebEvents(Future<Boolean> webWaitResult, int waitWebTimeOut, ArrayList<Operation> operations, Map<Operation, com.mc.api.state.State> operationStates, Set<com.mc.api.state.State> foundStates) {
      if(webWaitResult != null) {
         try {
            Boolean success = webWaitResult.get((long)waitWebTimeOut, TimeUnit.MILLISECONDS);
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
            e.getMessage();
         }

      }
   }

   private void waitForEventsOnEnsemble(boolean interpreted, List<com.mc.api.state.State> searches, Device device, int webOperations, Map<BranchObject, com.mc.api.state.State> branchWatches, double timeout, Set<com.mc.api.state.State> foundStates, ElementInstance command) throws DeviceExecutionException, InterruptedException {
      if(!interpreted) {
         for(int i = 0; i < timeout; ++i) {
            for(com.mc.api.state.State state : searches) {
               if(device.isCurrentState(state)) {
                  foundStates.add(state);
               }
            }

            if(!foundStates.isEmpty()) {
               return;
            }

            Thread.sleep(1000L);
         }
      } else {
         int[] searchArray = new int[searches.size()];
         int i = 0;

         for(com.mc.api.state.State state : searches) {
            if(this.stateAccess.get(state).getUploadID(device) > 0) {
               searchArray[i++] = this.stateAccess.get(state).getUploadID(device);
            } else if(this.stateAccess.get(state).getHelper(device) == null) {
               String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) + " not implemented for device " + "" + device.getDisplayName();
               this.throwResult(ScriptReturn.ScriptReturnCode.ERROR, errorMsg, MAMErrorList.STATE_NOT_IMPL_FOR_DEVICE);
            }
         }

         if(i - webOperations > 0) {
            WatchResult watchResult = device.waitEvent(searchArray, (long)timeout * 1000L, this);
            WaitMatch[] matches = watchResult.getMatches();

            for(WaitMatch match : matches) {
               int position = indexOf(searchArray, match.getWatchID());
               if(position >= 0) {
                  com.mc.api.state.State state = searches.get(position);
                  BranchObject thisBranch = null;

                  for(BranchObject branch : branchWatches.keySet()) {
                     if(branchWatches.get(branch) == state) {
                        thisBranch = branch;
                     }
                  }

                  if(match.isMatched()) {
                     foundStates.add(state);
                  }

                  if(command.getCheckPoint()) {
                     this.captureExpectedProof(state, device, match, thisBranch);
                  }
               }
            }
         }
      }

   }

   private void lookThroughBranchesForMatch(Set<com.mc.api.state.State> foundStates, BranchObject[] branches, Map<BranchObject, com.mc.api.state.State> branchWatches, ArrayList<BranchObject> successfulOnDeviceObjectBranches) throws DeviceExecutionException, InterruptedException {
      if(successfulOnDeviceObjectBranches.size() > 0) {
         this.interpretBranch(successfulOnDeviceObjectBranches.get(0));
      } else {
         for(BranchObject branch : branches) {
            if(branch instanceof BranchTimeout && foundStates.isEmpty()) {
               this.interpretBranch(branch);
               break;
            }

            com.mc.api.state.State state = branchWatches.get(branch);
            if(foundStates.contains(state)) {
               this.interpretBranch(branch);
               break;
            }
         }

      }
   }

   private void sendWebPageSelect(int mcd, String pageSelector) {
      try {
         new PageAPIClient(mcd, ClientConfigFactory.getClientConfig()).pageSelectOnOff(pageSelector);
      } catch (ClientException ex) {
         Log.error(ex);
      }

   }

   private void handleWebForm(Device device, WebForm command) throws DeviceExecutionException {
      StringBuilder noteBuilder = new StringBuilder();
      String selectorName = command.getSelectElementBy();
      String selectorValue = this.replaceVariables(command.getTypeValue());
      String filterName = null;
      String filterValue = null;
      List<NodeFilter> nodeFilter = new ArrayList();
      String pageSelector = this.replaceVariables(command.getSelectedPage());
      this.sendWebPageSelect(device.getDataObject().getJumperPosition(), pageSelector);
      if(pageSelector != null && !pageSelector.isEmpty()) {
         noteBuilder.append(Messages.MSG_COMPONENT_PAGE + " = " + this.replaceVariables(command.getSelectedPage()));
      }

      noteBuilder.append(this.getElementSelector(selectorName) + "=");
      noteBuilder.append(selectorValue);
      noteBuilder.append(",");
      Map<String, Object> mapNameToValue = new HashMap<String, Object>();

      for(HelperFormElement element : command.getHelperFormElement()) {
         if(!element.getAction().equals(ActionSelectors.NONE.getName())) {
            mapNameToValue.put(element.getElementName(), this.replaceVariables(element.getElementSetValue()));
         }
      }

      if(command.getIsAttributeSelected()) {
         filterName = command.getSelectedAttribute();
         filterValue = this.replaceVariables(command.getAttributeValue());
         noteBuilder.append(Messages.WebPanel_9 + ":" + filterName + "," + Messages.WebPanel_7 + " " + filterValue);
         nodeFilter.add(new AttributeFilter(filterName, filterValue));
      } else if(command.getIsIndexSelected()) {
         String indexField = this.replaceVariables(command.getIndexValue());

         try {
            int index = Integer.parseInt(indexField);
            --index;
            selectorValue = Integer.toString(index, 10);
            nodeFilter.add(new IndexFilter(index));
            noteBuilder.append("," + Messages.WebPanel_11 + "=");
            noteBuilder.append(indexField);
         } catch (Exception e) {
         }
      }

      FormSelector nodeSelector = new FormSelector(selectorName, selectorValue);
      NodeAction nodeAction = new FormValuesAction(mapNameToValue);
      Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, command.getTimeout() * 1000);

      try {
         if(!device.performOperation(operation, this)) {
            this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
         } else {
            if(command.getSubmitForm()) {
               nodeAction = new FormSubmitAction();
               Operation formOperation = OperationFactory.newInstance(nodeSelector, (NodeFilter)null, nodeAction, command.getTimeout() * 1000);
               if(!device.performOperation(formOperation, this)) {
                  this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
               }
            }

            return;
         }
      } catch (WebTestNotSupportedException ex) {
         throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
      } finally {
         if(command.getCheckPoint()) {
            this.captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
         }

      }

   }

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
      String actionValue = this.replaceVariables(command.getDataForSetValueAction());
      NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);
      List<NodeFilter> nodeFilter = new ArrayList();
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
      if(actionName != null && actionName.equals(ActionSelectors.NONE.getName())) {
         return;
      }

      NodeAction nodeAction = NodeActionFactory.newInstance(actionName, actionValue);
      Operation operation = OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, command.getTimeout() * 1000);

      try {
         if(!device.performOperation(operation, this)) {
            this.handleOperationTimeouts(command.getFailMessage(), command.getErrorType(), command.getMainCategory(), command.getErrorCodeValue());
         }

         OperationResults results = operation.getResults();
         NodeActionTypeEnum nodeActionType = nodeAction.getNodeActionType();
         if(nodeActionType == NodeActionTypeEnum.GET_COUNT || nodeActionType == NodeActionTypeEnum.GET_VALUE) {
            String resultsData = command.getDataForSetValueAction();
            if(resultsData.length() >= 3) {
               // the variable name is wrapped in one delimiter character on each side
               String varName = resultsData.substring(1, resultsData.length() - 1);
               if(nodeActionType == NodeActionTypeEnum.GET_COUNT) {
                  int count = results.getNodeCount();
                  this.context.put(varName, Integer.toString(count, 10));
               } else {
                  this.context.put(varName, results.getValue());
               }
            }
         }
      } catch (WebTestNotSupportedException ex) {
         throw new ScriptReturn(this.context, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
      } finally {
         if(command.getCheckPoint()) {
            this.captureWebElementsProof(noteBuilder.toString(), command.getDomID(), command.getDom(), command.getExtractedData(), operation.getResults(), device);
         }

      }

   }
}
