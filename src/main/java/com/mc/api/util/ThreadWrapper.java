package com.mc.api.util;

import com.mc.api.script.ScriptReturn;

/**
 * The fields are volatile, so values the thread sets are visible to other threads reading them.
 */
public class ThreadWrapper extends Thread {
	
	protected volatile ScriptReturn scriptReturn;
	
	/** Object returned by the thread when it has finished */
	protected volatile Object returnValue;

	public ThreadWrapper(String threadName){
		super(threadName);
	}

	public ScriptReturn getReturn() {
		return scriptReturn;
	}
	
	public Object getReturnValue() {
		return returnValue;
	}
	
}
