/*
 * Turns each branch whose helper is a web-wait helper into a device Operation, runs all of those
 * operations together on one background thread, and reports back the ones that succeeded, each
 * with its branch and state. start() must come before waitForResults(): start builds
 * operationBranches, which maps each operation to the branch it came from, and stores the Future
 * that waitForResults reads. The background task releases a latch as soon as it begins, so start
 * can tell its caller whether the wait actually got going. Selector and attribute text is expanded
 * against the script context before the operations are built.
 */
package com.mc.api.webtest;

import com.mc.api.device.Device;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.StopInformer;
import com.mc.api.state.State;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.TextUtils;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.wait.WaitAction;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationStatusEnum;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.attr.AttributeFilter;
import com.mc.webtest.query.filter.index.IndexFilter;
import com.mc.webtest.query.filter.text.TextFilter;
import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class WebWaitProcessor {

	private final Device device;
	private final IScriptContext scriptContext;
	private final Map<BranchObject, State> branchStates;
	private final int timeoutMS;
	private final StopInformer stopInformer;
	/**
	 * Set by start; while it is still null, waitForResults returns at once without reporting
	 * anything.
	 */
	private Future<Boolean> results;
	/**
	 * Filled by createOperations; its keys are what the device waits on, and its values map a
	 * finished operation back to its branch.
	 */
	private Map<Operation, BranchObject> operationBranches;
	private ExecutorService webWaitEventExecutor;
	
	public WebWaitProcessor(IScriptContext scriptContext,
							Device device,
							Map<BranchObject, State> branchStates,
							int timeoutMS,
							StopInformer stopInformer) {
		this.scriptContext = scriptContext;
		this.device = device;
		this.branchStates = branchStates;
		this.timeoutMS = timeoutMS;
		this.stopInformer = stopInformer;
		this.operationBranches = new HashMap<Operation, BranchObject>();
		
		// A single worker thread, so tasks submitted to this processor run one at a time.
		webWaitEventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "webwaitprocessor_service");
            }
        });
	}
	
	/**
	 * Creates the web wait operations and starts waiting on them in a separate thread.
	 * @return true if we could start, false otherwise
	 */
	public boolean start() {
		createOperations();
		
		final CountDownLatch startWebLatch = new CountDownLatch(1);
		
		// No branch had a web-wait helper, so nothing is submitted and results stays null.
		if (operationBranches.isEmpty()) {
			return false;
		}
		
		final Callable<Boolean> webWait = new Callable<Boolean>() {
			@Override
            public Boolean call() {
				// Counted down before the operations run, so start waits only until the thread
				// picks up the task, not until the wait finishes.
				startWebLatch.countDown();
				boolean results = performAnyOperations(new ArrayList<Operation>(operationBranches.keySet()), device, timeoutMS);
				return results;
            }
		};
		
        results = webWaitEventExecutor.submit(webWait);
        
        try {
        	// Gives the worker up to 30 seconds to begin; an interrupt or other exception here is
        	// reported as not started.
        	boolean started = startWebLatch.await(30, TimeUnit.SECONDS);
        	
        	return started;
        }
        catch(Exception ex) {
        	return false;
        }
	}
	
	
	/**
	 * Waits for the results of the start.
	 * @param webWaitResults receives each successful operation with its branch and state
	 */
	public void waitForResults(IWebWaitResults webWaitResults) {		
		if (results == null) {
			return;
		}
		
		try {
			// Blocks up to timeoutMS, the same limit the device is given. A timeout, or a
			// ScriptReturn thrown on the worker and wrapped by the Future, lands in the catch
			// below, and nothing is reported.
			Boolean success = results.get(timeoutMS, TimeUnit.MILLISECONDS);
			// False from the device means no branch is reported.
			if (success == false) {
				return;
			}
			
			//If the thread is still running we have a problem.
			if (!results.isDone()) {
				return;
			}

			// Only operations whose status is SUCCESS are passed on, each with the state that
			// branchStates holds for its branch.
			for (Operation operation : operationBranches.keySet()) {
				if (operation.getStatus() != OperationStatusEnum.SUCCESS) {
					continue;
				}
				
				BranchObject branch = operationBranches.get(operation);
				State state = branchStates.get(branch);
				
				webWaitResults.success(operation, branch, state);
			}
		} 
		catch (Exception e) {	
			e.getMessage();
			
			return;
		}
	}
	
	private void createOperations() {
		//Get all the webwait branches and produce the corresponding operations.
		for (BranchObject branch : branchStates.keySet()) { 
			// Branches whose helper is anything else are skipped and get no operation.
			ElementHelper helper = InterpreterUtils.findHelper(branch);
			if (helper instanceof HelperWebWait) {
				Operation operation = createOperation((HelperWebWait)helper, timeoutMS);
				operationBranches.put(operation, branch);
			}
		}
	}
	
	private Operation createOperation(HelperWebWait helperWebWait, int timeout) {
		String selectorName = helperWebWait.getSelectElementBy();
		// The selector value may hold script variables, which are resolved now, once, when the
		// operation is built.
		String selectorValue = TextUtils.replaceVariables(helperWebWait.getTypeValue(), scriptContext);

		NodeSelector nodeSelector = NodeSelectorFactory.newInstance(selectorName, selectorValue);


		List<NodeFilter> nodeFilters = new ArrayList<NodeFilter>();

		NodeAction nodeAction = new WaitAction(helperWebWait.getActionToPerform());


		// The attribute and contains filters are exclusive: when the attribute option is set, the
		// contains option is ignored.
		if (helperWebWait.getIsAttributeSelected()) {
			String attrName = helperWebWait.getSelectedAttribute();
			String attrValue = TextUtils.replaceVariables(helperWebWait.getAttributeValue(), scriptContext);
			// An attribute filter is added only when an attribute name is given.
			AttributeFilter filter = attrName != null && !attrName.isEmpty() ? new AttributeFilter(attrName,attrValue) : null;
			if (filter != null) {
				nodeFilters.add(filter);
			}
		}
		else if (helperWebWait.getIsContainsSelected()) {
			nodeFilters.add(helperWebWait.getContainsValue() != null && !helperWebWait.getContainsValue().isEmpty() ? new TextFilter(helperWebWait.getContainsValue()) : null);
		}


		if (helperWebWait.getIsIndexSelected()) {
			String indexField = helperWebWait.getIndexValue();
			try {
				int index = Integer.parseInt(indexField);
				// Converts a one-based index to zero-based, so "3" becomes IndexFilter(2); 0 and
				// negative numbers are passed on unchanged.
				if (index > 0) {
					index--;
				}
				nodeFilters.add(new IndexFilter(index));
			}
			catch (Exception ex) {

			}
		}
				
		return OperationFactory.newInstance(nodeSelector, nodeFilters, nodeAction, timeout);
	}
	
	/**
	 * Runs on the worker thread; when web testing isn't supported, it throws a ScriptReturn ERROR
	 * carrying the exception's message, which the Future hands to waitForResults.
	 */
	private boolean performAnyOperations(List<Operation> operations, Device device, int timeout) throws ScriptReturn {
		try {
			return device.performAnyOperations(operations, timeout, stopInformer);
		}
		catch(WebTestNotSupportedException ex) {
			throw new ScriptReturn(scriptContext, ScriptReturn.ScriptReturnCode.ERROR, ex.getMessage());
		}
	}
}
