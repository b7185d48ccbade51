/*
 * Generates a plain Java action from the "JavaAction.gen" template through
 * ParametrizedGeneratorBase. It adds execute-body and external-method entries to the template data
 * when they are set, then lets the base class add its own.
 */
package com.mc.api.action.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.ParametrizedGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;

/**
 * This class generates java action
 */
public class JavaActionGenerator extends ParametrizedGeneratorBase
{
	private static final GeneratorBase.GenFileType JAVA_ACTION = new GeneratorBase.GenFileType("action", "JavaAction.gen");
    private final String externalMethods = null;
    private final String executeBody = null;
	
	public JavaActionGenerator(final AFSDirectory folder,
			                    final String className, 
	                            final Collection<ScriptParameter<?>> parameters,
	                            final String imports, 
	                            final String userCode)
    {
		super(folder, className, parameters, imports, userCode, false);
	}
	
	/**
	 * Passes null parameters, imports and user code to the full constructor.
	 */
	public JavaActionGenerator(AFSDirectory folder, String className) {
	    this(folder, className, null, null, null);
	}
	
    /**
     * Each entry is added only when its field is non-null, so a null never reaches the template
     * data.
     */
    @Override
	protected DataNode addCustomAttributes(DataNode node)
    {
        if (this.executeBody != null)
        {
            node.put("executeBody", this.executeBody);
        }
        if (this.externalMethods != null)
        {
            node.put("externalMethods", this.externalMethods);
        }
        return super.addCustomAttributes(node);
    }
	
    @Override
	protected GeneratorBase.GenFileType getFileType() {
		return JAVA_ACTION;
	}

}
