/*
 * Generates a partitioned state from the "PartitionedState.gen" template by passing parameters,
 * the state attribute name and user code to the implementable base generator.
 * InterpretedStateGenerator reuses these constructors and overrides only getFileType.
 */
package com.mc.api.state.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.ImplementableGeneratorBase;
import com.mc.api.script.ScriptParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class PartitionedStateGenerator extends ImplementableGeneratorBase {
	private static final GeneratorBase.GenFileType PARTITIONED_STATE = new GeneratorBase.GenFileType("partitioned_state", "PartitionedState.gen");
	
	public PartitionedStateGenerator(
			AFSDirectory folder, String qualifiedName,
			Collection<ScriptParameter<?>> params, String stateAttrName,
			Map<String, String> userCode) {
		super(folder, qualifiedName, params, stateAttrName, userCode);
	}
	
	public PartitionedStateGenerator(
			AFSDirectory folder, String qualifiedName, String stateAttrName) {
		// This short form passes immutable empty sets and maps, so the base receives no parameters
		// and no user code rather than null.
		this(folder, qualifiedName,
				Collections.<ScriptParameter<?>>emptySet(),
				stateAttrName,
				Collections.<String,String>emptyMap());
	}

	@Override
	protected GeneratorBase.GenFileType getFileType() {
		return PARTITIONED_STATE;
	}

}
