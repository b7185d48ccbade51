/*
 * Turns script parameters into "param" child nodes on the generator's DataNode, then lets the
 * parent add its own attributes. Each node carries the escaped name, the type as the simple class
 * name plus ".class", and the escaped value as a string.
 */
package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;
import com.mc.common.util.StringUtil;

import java.util.Collection;

/**
 * Generates script parameter aware entities.
 */
public abstract class ParametrizedGeneratorBase extends JavaEntityGeneratorBase {

	private final Collection<ScriptParameter<?>> parameters;


	public ParametrizedGeneratorBase(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters, String userImports, String userCode, boolean isFolder) {
		super(folder, className, userImports, userCode, isFolder);

		this.parameters = parameters;
	}

	/**
	 * Passes null user imports and code and marks the entity as a folder.
	 */
	public ParametrizedGeneratorBase(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters) {
		this(folder, className, parameters, null, null, true);
	}


	@Override
	protected DataNode addCustomAttributes(DataNode data) {
		
    	// With no parameter collection, no param nodes are added.
    	if (parameters != null) {
    		for (ScriptParameter<?> param : parameters) {
    			DataNode paramNode = new DataNode("param", StringUtil.escapeJava(param.getName()));
    			// For example, an Integer parameter gets the type "Integer.class".
    			paramNode.put("type", param.getType().getSimpleName() + ".class");
    			paramNode.put("value", StringUtil.escapeJava(param.getValueAsString()));
    			data.addChild(paramNode);
    		}
    	}

    	return super.addCustomAttributes(data);
	}

}
