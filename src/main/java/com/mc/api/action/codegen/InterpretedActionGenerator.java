/*
 * Generates an interpreted action from the "InterpretedAction.gen" template. It inherits all of
 * PartitionedActionGenerator's attribute handling, including the start and end state keys, and
 * changes only the template file type that getFileType reports.
 */
package com.mc.api.action.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.script.ScriptParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * This class generates intepreted action
 */
public class InterpretedActionGenerator extends PartitionedActionGenerator
{
	private static final GeneratorBase.GenFileType INTERPRETED_ACTION = new GeneratorBase.GenFileType("interpreted_action", "InterpretedAction.gen");

	public InterpretedActionGenerator(AFSDirectory folder,
                                       String className,
                                       Collection<ScriptParameter<?>> parameters,
                                       String attributeName,
                                       Map<String, String> implementations, 
                                       String startStateClass,
                                       String endStateClass) {
		super(folder, className, parameters, attributeName, implementations, startStateClass, endStateClass);
	}
	
	/**
	 * Passes no parameters, no implementations and null state classes, so the output gets no start
	 * or end state keys from the superclass.
	 */
	public InterpretedActionGenerator(AFSDirectory folder, String className, String attributeName) {
	    this(folder, className, Collections.<ScriptParameter<?>>emptySet(),attributeName, Collections.<String, String> emptyMap(), null, null);
	}
		
	@Override
    protected GeneratorBase.GenFileType getFileType() {
		return INTERPRETED_ACTION;
	}
}
