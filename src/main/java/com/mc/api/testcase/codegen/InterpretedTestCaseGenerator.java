/*
 * Configures the shared multi-device code generator for interpreted test cases. The constructors
 * pass the class, parameters, device slots and optional user code to the base, and keep the
 * implementation file name and GUID. addCustomAttributes puts those two values into the data node
 * the base works from, and getFileType selects the interpreted test case template pairing.
 */
package com.mc.api.testcase.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.MultiDeviceGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

public class InterpretedTestCaseGenerator extends MultiDeviceGeneratorBase {

	public static final String INTERPRETED_TEST_CASE_FILENAME = "TestCase.xml";
	public static final String INTERPRETED_TEST_CASE_METADATA_FILENAME = "Metadata.xml";
	private static final GeneratorBase.GenFileType INTERPRETED_TEST_CASE = new GeneratorBase.GenFileType(
			"interpreted_test_case", "InterpretedTestCase.gen");

	private final String implementationFileName;
	private final String testcaseGuid;

	public InterpretedTestCaseGenerator(AFSDirectory folder, String className,
			String implementationFileName, Collection<ScriptParameter<?>> parameters,
			boolean isMultiDevice, Map<Integer, String> slotNames,
			String userImports, String userCode, String testcaseGuid) {
		// Passes true as the last base argument, where JavaTestCaseGenerator passes false.
		super(folder, className, parameters, isMultiDevice, slotNames,
				userImports, userCode, true);
		this.implementationFileName = implementationFileName;
		this.testcaseGuid = testcaseGuid;
	}

	public InterpretedTestCaseGenerator(AFSDirectory folder, String className,
			String implementationFileName, Collection<ScriptParameter<?>> parameters,
			boolean isMultiDevice, Map<Integer, String> slotNames) {
		// User imports, user code and GUID are passed as null, so addCustomAttributes puts a null
		// guid.
		this(folder, className, implementationFileName, parameters, isMultiDevice,
				slotNames, null, null, null);
	}

	@Override
	protected DataNode addCustomAttributes(DataNode data) {
		// Both attributes are put before delegating, so the base call already sees them on the
		// node.
		data.put("implementationFileName", implementationFileName);
		data.put("guid", testcaseGuid);
		return super.addCustomAttributes(data);
	}

	@Override
	protected GeneratorBase.GenFileType getFileType() {
		return INTERPRETED_TEST_CASE;
	}

}
