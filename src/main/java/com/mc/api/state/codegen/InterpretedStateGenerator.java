/*
 * Generates an interpreted state from the "InterpretedState.gen" template. It reuses
 * PartitionedStateGenerator's construction and changes only the file type that getFileType
 * reports.
 */
package com.mc.api.state.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.script.ScriptParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class InterpretedStateGenerator extends PartitionedStateGenerator {
	/**
	 * Returned by getFileType in place of the partitioned-state type, so generation uses the
	 * interpreted template under the key "interpreted_state".
	 */
	private static final GeneratorBase.GenFileType INTERPRETED_STATE = new GeneratorBase.GenFileType("interpreted_state", "InterpretedState.gen");
	
	public InterpretedStateGenerator(
			AFSDirectory folder, String qualifiedName,
			Collection<ScriptParameter<?>> params, String stateAttrName,
			Map<String, String> userCode) {
		super(folder, qualifiedName, params, stateAttrName, userCode);
	}
	
	/**
	 * Short form with no parameters and no user code; it passes empty collections rather than
	 * null.
	 */
	public InterpretedStateGenerator(
			AFSDirectory folder, String qualifiedName, String stateAttrName) {
		this(folder, qualifiedName,
				Collections.<ScriptParameter<?>>emptySet(),
				stateAttrName,
				Collections.<String,String>emptyMap());
	}

	@Override
	protected GeneratorBase.GenFileType getFileType() {
		return INTERPRETED_STATE;
	}

}
