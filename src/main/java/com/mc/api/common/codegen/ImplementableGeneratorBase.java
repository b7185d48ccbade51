/*
 * Builds the code-generation data tree for an implementable class. It stores the attribute name,
 * groups each implementations entry under a "file" child named by the entry's value, and then
 * hands the node to the parent's addCustomAttributes.
 */
package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

/**
 * ImplementableGeneratorBase allows for generating base class parameters for implementable classes
 */
public abstract class ImplementableGeneratorBase extends ParametrizedGeneratorBase {
	
	private final String attributeName;
	private final Map<String,String> implementations;
	
	public ImplementableGeneratorBase(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters, String attributeName,Map<String,String> implementations) {
		super(folder, className,parameters);
		this.attributeName = attributeName;
		this.implementations = implementations;
	}

	@Override
	protected DataNode addCustomAttributes(DataNode data){
		data.put("attributeName", attributeName);
        for(Map.Entry<String, String> implementation : implementations.entrySet())
        {
        	// An existing file node is reused, so entries with the same value share one node. For
        	// example, {a=F, b=F} gives a single F node with attribute children a and b.
        	DataNode fileMap = data.findChild("file",implementation.getValue());
        	if (fileMap==null){
            	fileMap = new DataNode("file",implementation.getValue());
            	data.addChild(fileMap);
        	}
        	DataNode attribNode = new DataNode("attribute", implementation.getKey());
        	fileMap.addChild(attribNode);
        }
        
        return super.addCustomAttributes(data);
	}		
}
