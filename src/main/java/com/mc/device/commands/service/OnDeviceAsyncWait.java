/*
 * Waits on a device for objects or texts, either in place for one object or on a background thread
 * for whichever of several branches appears first. Both paths build WaitMultipleObj entries plus a
 * scroll size and direction, pass them to waitForMultiple, and turn the outcome into a WaitStatus.
 * For the group wait, startWaitMultiple builds the instance and starts the worker thread. Callers
 * then poll getStatus until complete is true, or call stopWait, which blocks until the worker
 * finishes. The status object is written by the worker and read by the caller.
 */
package com.mc.device.commands.service;

import com.mc.api.script.IScriptContext;
import com.mc.api.util.TextUtils;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.service.OnDeviceClickObject.WaitMultipleObj;
import com.mc.device.commands.service.OnDeviceScroll.ScrollDirection;
import com.mc.device.commands.service.OnDeviceScroll.ScrollSize;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchWaitEvent;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitTextObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import static com.mc.device.commands.service.OnDeviceClickObject.waitForMultiple;

/**
 * <p>
 * Wait commands, issued singly and in groups.
 * </p>
 * 
 *
 */
public class OnDeviceAsyncWait {
	/**
	 * Result of a wait; in the background path the worker writes complete after the other fields,
	 * so readers should check complete first.
	 */
	public static class WaitStatus {
		public boolean complete = false;
		public boolean result = false;
		public String errorMessage = "";
		public String[] stringList = new String[0];
		public BranchObject branch;
	}
	/**
	 * Volatile so a caller polling getStatus or stopWait sees the worker's writes to the status.
	 */
	private volatile WaitStatus status = new WaitStatus();
	/**
	 * Assigned only in startWaitMultipleInternal; stopWait relies on it being set, which holds for
	 * every instance built by startWaitMultiple.
	 */
	private Thread runningThread;
	private final DeviceIF device;
	private final long timeoutSeconds;
	private final Map<BranchObject, ElementHelper> branches;
	private final IScriptContext scriptContext;

	/**
	 * <p>
	 * waitForObject waits for a single object on the device.
	 * </p>
	 * @param waitObject
	 * @param timeoutSeconds
	 * @param device
	 * @return WaitStatus
	 */
	public static WaitStatus waitForObject(HelperWaitObject waitObject, long timeoutSeconds, DeviceIF device) {
		WaitStatus status = new WaitStatus();
		try {
			Vector<String> stringListOut = new Vector<String>(200);
			WaitMultipleObj result = null;
			
			StringBuilder errorMessageOut = new StringBuilder();
			SizeAndDirection rv = new SizeAndDirection();
			// Scrolling for the single-object wait comes straight from the helper's own settings.
			rv.direction = ScrollDirection.fromInt(waitObject.getScrollDirection());
			rv.size = ScrollSize.fromInt(waitObject.getScrollSize());
			
			WaitMultipleObj[] waitMultipleObjs = new WaitMultipleObj[1];
			// One waiter identified by object id only: no text, index 0, and no branch tag, since
			// there is no branch to report back.
			WaitMultipleObj waitMultipleObject = new WaitMultipleObj(waitObject.getObjectId(), null, 0, null); 
			waitMultipleObjs[0] = waitMultipleObject;
			
			// A null result means nothing matched within the timeout; the reason is then read from
			// errorMessageOut.
			result = waitForMultiple(waitMultipleObjs, timeoutSeconds, rv.direction, rv.size, stringListOut, device, -1, true, errorMessageOut, false);
			
			status.complete = true;
			if (result == null) {
				status.result = false;
				status.errorMessage = errorMessageOut.toString();
				Log.debug2(OnDeviceAsyncWait.class.getSimpleName(), "WaitForObject Fail");
				return status;
			} else {
				status.result = true;
				status.stringList = stringListOut.toArray(new String[0]);
				Log.debug2(OnDeviceAsyncWait.class.getSimpleName(), "WaitForObject Success");
				return status;
			}
		} catch (Exception e) { 
			Log.error( e ); 
			status.result = false;
			status.errorMessage = "Caught bad exception, see Studio log for details:" + e.getMessage();
			status.complete = true;
			return status;
		}
	}

	/**
	 * <p>
	 * startWaitMultiple starts waiting in the background for any of
	 * the objects or texts of the given branches.
	 * </p>
	 * @param branches
	 * @param timeoutSeconds
	 * @param device
	 * @param context
	 * @return OnDeviceAsyncWait
	 */
	public static OnDeviceAsyncWait startWaitMultiple(Map<BranchObject, ElementHelper> branches, long timeoutSeconds, DeviceIF device, IScriptContext context) {
		// No branches means nothing to wait for: no thread is started and null is returned, so
		// callers must check for null before using the result.
		if (branches.isEmpty()) {
			return null;
		}
		
		OnDeviceAsyncWait rv = new OnDeviceAsyncWait(branches, timeoutSeconds, device, context);
		rv.startWaitMultipleInternal();
		return rv;
	}
	/**
	 * Interrupts the worker, then polls every 20 ms and returns only once the worker has set
	 * complete; an interrupt of the calling thread is re-flagged rather than ending the loop.
	 */
	public void stopWait() {
		runningThread.interrupt();
		Thread.yield();
		while (!status.complete) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	public WaitStatus getStatus() {
		return status;
	}
	private OnDeviceAsyncWait(Map<BranchObject, ElementHelper> branches, long timeoutSeconds, DeviceIF device, IScriptContext context) {
		this.device = device;
		this.timeoutSeconds = timeoutSeconds;
		this.branches = branches;
		this.scriptContext = context;
	}

	private void startWaitMultipleInternal() {
		runningThread = new Thread() {
			@Override
			public void run() {
				try {
					setName("OnDeviceAsyncWait");
					Vector<String> stringListOut = new Vector<String>(200);
					StringBuilder errorMessageOut = new StringBuilder();
					// One scroll setting serves the whole group; it is taken from the first branch
					// whose helper asks for scrolling.
					SizeAndDirection snd = getScrollFromBranches(branches);
					
					ArrayList<WaitMultipleObj> waiters = new ArrayList<WaitMultipleObj>(10);
					populateWaitersFromBranches(waiters, branches);
					final WaitMultipleObj[] objs = waiters.toArray(new WaitMultipleObj[0]);	
					WaitMultipleObj result = waitForMultiple(objs, timeoutSeconds, snd.direction, snd.size, stringListOut, device, -1, true, errorMessageOut, false);
					// errorMessage and stringList are copied on success and failure alike;
					// complete is set last so a poller never sees half-filled results.
					status.result = result != null;
					status.errorMessage = errorMessageOut.toString();
					status.stringList = stringListOut.toArray(new String[0]);
					// populateWaitersFromBranches stores each waiter's BranchObject in
					// forCustomerUseOnly, which lets the matched waiter be mapped back to the
					// branch that fired.
					status.branch = result == null ? null : (BranchObject)result.forCustomerUseOnly;
					status.complete = true;
					} catch (Exception e) {
						Log.error(e);
						status.result = false;
						status.errorMessage = "Caught bad exception, see Studio log for details:" + e.getMessage(); 
						status.complete = true;
					}
				}
			};
			
			runningThread.start();
		}
	    /*
	    * Return the branch map
	    */
		public Map<BranchObject, ElementHelper> getBranches() {
			return branches;
		}
		private static class SizeAndDirection {
			ScrollSize size;
			ScrollDirection direction;
		}
		/**
		 * Only BranchWaitEvent keys are considered. A HelperWaitState active helper is replaced by
		 * the map's value before its scroll settings are read, and the first branch with a
		 * direction other than NONE wins. If no branch gets that far, the result defaults to NONE
		 * and SMALL.
		 */
		private static SizeAndDirection getScrollFromBranches(Map<BranchObject, ElementHelper> branches) {
			SizeAndDirection rv = new SizeAndDirection();
			for (BranchObject branch : branches.keySet()) {
				if (branch instanceof BranchWaitEvent) {
					ElementHelper helper = ((BranchWaitEvent)branch).getActiveHelper();
					if (helper instanceof HelperWaitState) {

						helper = branches.get(branch);
					}
					if (helper instanceof HelperWaitTextObject) {
						HelperWaitTextObject h = (HelperWaitTextObject)helper;
						rv.direction = ScrollDirection.fromInt(h.getScrollDirection());
						rv.size = ScrollSize.fromInt(h.getScrollSize());
					}
					if (helper instanceof HelperWaitObject) {
						HelperWaitObject h = (HelperWaitObject)helper;
						rv.direction = ScrollDirection.fromInt(h.getScrollDirection());
						rv.size = ScrollSize.fromInt(h.getScrollSize());
					} else if (helper instanceof HelperWaitObjectBase) {
						HelperWaitObjectBase h = (HelperWaitObjectBase)helper;
						rv.direction = ScrollDirection.fromInt(h.getScrollDirection());
						rv.size = ScrollSize.fromInt(h.getScrollSize());
					}
					if (rv.direction != ScrollDirection.NONE) {
						return rv;
					}
				}
			}
			rv.direction = ScrollDirection.NONE;
			rv.size = ScrollSize.SMALL;
			return rv;
		}
		/**
		 * Every key is cast to BranchWaitEvent, so the map must hold only that type. Each helper
		 * becomes one waiter: a text helper gives a null object id with variable-substituted text
		 * and an index, an object helper gives its object id with index 0. A helper of any other
		 * type adds no waiter.
		 */
		private void populateWaitersFromBranches(ArrayList<WaitMultipleObj> waiters, Map<BranchObject, ElementHelper> branches) {
			for (BranchObject branch : branches.keySet()) {
				ElementHelper helper = ((BranchWaitEvent)branch).getActiveHelper();
				if (helper instanceof HelperWaitState) {
					// Swaps the state placeholder for the concrete helper from the map and stores
					// it on the branch, so later reads of the branch's active helper see the
					// resolved one.
					helper = branches.get(branch);
					((BranchWaitEvent)branch).setActiveHelper(helper);
				}

				if (helper instanceof HelperWaitTextObject) {
					HelperWaitTextObject helperWaitTextObject = (HelperWaitTextObject)helper; 
					int index = getIndex(helperWaitTextObject.getTextIndex(), helperWaitTextObject.getTextIndexString());
					WaitMultipleObj w = new WaitMultipleObj(null, TextUtils.replaceVariables(helperWaitTextObject.getTextToClick(), scriptContext), index, branch);
					waiters.add(w);
				} else if (helper instanceof HelperWaitObject) {
					HelperWaitObject helperWaitObject = (HelperWaitObject)helper;
					WaitMultipleObj w = new WaitMultipleObj(helperWaitObject.getObjectId(), null, 0, branch);
					waiters.add(w);
				} else if (helper instanceof HelperWaitObjectBase) {
					HelperWaitObjectBase helperWaitObjectBase = (HelperWaitObjectBase)helper;
					// For the base helper, the active variant is chosen by comparing its recorded
					// simple class name with each helper class's simple name.
					if (helperWaitObjectBase.getActiveVariableHelper().equals(HelperWaitTextObject.class.getSimpleName())) {
						HelperWaitTextObject helperWaitTextObject = helperWaitObjectBase.getAlwaysHelperWaitTextObject();
						int index = getIndex(helperWaitTextObject.getTextIndex(), helperWaitTextObject.getTextIndexString());
						WaitMultipleObj w = new WaitMultipleObj(null, TextUtils.replaceVariables(helperWaitTextObject.getTextToClick(), scriptContext), index, branch);
						waiters.add(w);
					} else if (helperWaitObjectBase.getActiveVariableHelper().equals(HelperWaitObject.class.getSimpleName())) {
						HelperWaitObject helperWaitObject = helperWaitObjectBase.getAlwaysHelperWaitObject();
						WaitMultipleObj w = new WaitMultipleObj(helperWaitObject.getObjectId(), null, 0, branch);
						waiters.add(w);
					}
				}
			}
		}
		/**
		 * A positive oldIndex wins; otherwise newIndex is variable-substituted and parsed. Any
		 * failure falls back to 1. Example: (0, "3") gives 3, and (0, "abc") gives 1 because
		 * parsing throws.
		 */
		private int getIndex(int oldIndex, String newIndex) {
			int index = 1;
			try {
				if (oldIndex > 0) {
					index = oldIndex;
				} else {
					index = Integer.parseInt(TextUtils.replaceVariables(newIndex, scriptContext));
				}
			} catch (Exception e) {
				index = 1;
			}
			return index;
		}
	}
