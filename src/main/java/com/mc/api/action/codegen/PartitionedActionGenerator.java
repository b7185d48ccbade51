/*
 * Generates a partitioned action from the "PartitionedAction.gen" template. It also splits the
 * fully qualified start and end state class names into package path and simple name entries for
 * the template. A state equal to GlobalState is treated like a missing one.
 */
package com.mc.api.action.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.ImplementableGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.api.state.GlobalState;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

/**
 * This class generates partitioned action
 */
public class PartitionedActionGenerator extends ImplementableGeneratorBase
{
	private static final GeneratorBase.GenFileType PARTITIONED_ACTION = new GeneratorBase.GenFileType("partitioned_action", "PartitionedAction.gen");

	/**
	 * Expected to be a fully qualified class name with at least one dot, or null.
	 */
	private final String startStateClass;
	private final String endStateClass;

	public PartitionedActionGenerator(AFSDirectory folder,
                           String className,
						   Collection<ScriptParameter<?>> parameters,
                           String attributeName,
                           Map<String, String> implementations,
                           String startStateClass,
                           String endStateClass)
    {
		super(folder, className, parameters, attributeName, implementations);
		this.startStateClass = startStateClass;
		this.endStateClass = endStateClass;
	}

	/**
	 * Splits at the last dot, so "com.x.states.LoginState" gives startStatePath "com.x.states" and
	 * startStateName "LoginState". A null state or GlobalState adds neither key.
	 */
	@Override
	protected DataNode addCustomAttributes(DataNode node)
    {
        if(startStateClass != null && !GlobalState.class.getName().equals(startStateClass)) {
			node.put("startStatePath", startStateClass.substring(0, startStateClass.lastIndexOf(".")));
			node.put("startStateName", startStateClass.substring(startStateClass.lastIndexOf(".")+1));
		}
		if(endStateClass != null && !GlobalState.class.getName().equals(endStateClass)) {
			node.put("endStatePath", endStateClass.substring(0, endStateClass.lastIndexOf(".")));
			node.put("endStateName", endStateClass.substring(endStateClass.lastIndexOf(".")+1));
		}
		return super.addCustomAttributes(node);
	}

	@Override
	protected GeneratorBase.GenFileType getFileType() {
		return PARTITIONED_ACTION;
	}
}
