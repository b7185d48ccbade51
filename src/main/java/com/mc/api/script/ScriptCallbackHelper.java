/*
 * Forwards script and step lifecycle events to the ScriptContext it was built with, and drops them
 * when that context is null. factory picks the interpreter subclass when the context's script is
 * an IObjectInterpreterBase. That subclass first maps each step through an interpreter installed
 * later by setRuntimeInterpreter. It drops step events while no interpreter is installed or when
 * the interpreter maps the step to null. Script start and finish events pass through unchanged in
 * both classes.
 */
package com.mc.api.script;

import com.mc.api.common.IObjectInterpreterBase;
import com.mc.api.script.callback.ScriptCallback;

class ScriptCallbackHelper implements ScriptCallback {
	protected final ScriptContext context;
	
	/**
	 * The check uses the script's runtime class, so any script whose class implements or extends
	 * IObjectInterpreterBase gets the interpreter variant; a null script gets the plain helper.
	 */
	static ScriptCallbackHelper factory(ScriptContext context) {
		if(context.getScript() != null &&
				IObjectInterpreterBase.class.isAssignableFrom(context.getScript().getClass())) {
			return new ScriptCallbackInterpreterHelper(context);
		}
		return new ScriptCallbackHelper(context);
	}

	private ScriptCallbackHelper(ScriptContext context) {
		this.context = context;
	}
	
	/**
	 * Left empty in the plain helper, so an interpreter passed here is ignored unless factory
	 * chose the interpreter subclass.
	 */
	void setRuntimeInterpreter(ScriptInterpreterHelper interpreter) {
		// does nothing
	}
	
	@Override
	public void scriptStarted(IScriptContext context) {
		if(this.context != null) {
			this.context.notifyScriptStarted(context);
		}
	}
	
	@Override
	public void scriptFinished(IScriptContext context) {
		if(this.context != null) {
			this.context.notifyScriptFinished(context);
		}
	}
	
	@Override
	public void stepStarted(IScriptContext context,
			ScriptStepDescriptor step) {
		if(this.context != null) {
			this.context.notifyStepStarted(context, step);
		}
	}
	
	@Override
	public void stepFinished(IScriptContext context, 
			ScriptStepDescriptor step, ScriptReturn.ScriptReturnCode status) {
		if(this.context != null) {
			this.context.notifyStepFinished(context, step, status);
		}
	}
	
	static class ScriptCallbackInterpreterHelper extends ScriptCallbackHelper {
		/**
		 * Written and read only inside synchronized methods, so an interpreter set on one thread
		 * is seen by step events on another.
		 */
		private ScriptInterpreterHelper interpreter;

		private ScriptCallbackInterpreterHelper(ScriptContext context) {
			super(context);
		}
		
		@Override
		synchronized void setRuntimeInterpreter(
				ScriptInterpreterHelper interpreter) {
			this.interpreter = interpreter;
		}
		
		@Override
		public void stepStarted(IScriptContext context, ScriptStepDescriptor step) {
			InterpretedScriptStepDescriptor interpretedStep = getInterpretedStep(step);
			if(interpretedStep != null) {
				super.stepStarted(context, interpretedStep);
			}
		}
		
		@Override
		public void stepFinished(IScriptContext context, ScriptStepDescriptor step, ScriptReturn.ScriptReturnCode status) {
			InterpretedScriptStepDescriptor interpretedStep = getInterpretedStep(step);
			if(interpretedStep != null) {
				super.stepFinished(context, interpretedStep, status);
			}
		}
		
		/**
		 * Returns null when the step is null, when no interpreter has been set yet, or when the
		 * interpreter has no current step for it; both step overrides then skip the event.
		 */
		private synchronized InterpretedScriptStepDescriptor getInterpretedStep(ScriptStepDescriptor step) {
			InterpretedScriptStepDescriptor interpretedStep = null;
			if(step != null && interpreter != null) {
				interpretedStep = interpreter.getCurrentStep(step);
			}
			
			return interpretedStep;
		}
	}
}
