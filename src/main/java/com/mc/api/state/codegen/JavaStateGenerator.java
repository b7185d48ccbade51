/*
 * Generates a plain Java state from the "JavaState.gen" template by passing parameters, imports
 * and user code to the parametrized base generator.
 */
package com.mc.api.state.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.ParametrizedGeneratorBase;
import com.mc.api.script.ScriptParameter;

import java.util.Collection;

public class JavaStateGenerator extends ParametrizedGeneratorBase {
		
	private static final GeneratorBase.GenFileType JAVA_STATE = new GeneratorBase.GenFileType("state", "JavaState.gen");
	
	
	public JavaStateGenerator(AFSDirectory folder, String qualifiedName,
			Collection<ScriptParameter<?>> params, String imports, String userCode) {
		// The trailing false is a fixed option of ParametrizedGeneratorBase; this generator never
		// sets it to true.
		super(folder, qualifiedName, params, imports, userCode, false);
	}
	
	public JavaStateGenerator(AFSDirectory folder, String qualifiedName) {
		// Unlike the partitioned generators, this short form passes null for parameters, imports
		// and user code instead of empty values.
		this(folder, qualifiedName, null, null, null);
	}

	@Override
	protected GeneratorBase.GenFileType getFileType() {
		return JAVA_STATE;
	}
	
}
