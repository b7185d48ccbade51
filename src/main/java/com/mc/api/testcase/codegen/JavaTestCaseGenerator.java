/*
 * Configures the shared multi-device code generator for Java test cases. It stores a GUID, which
 * addCustomAttributes adds as the guid attribute before the base adds its own, and it picks the
 * Java test case template through getFileType.
 */
package com.mc.api.testcase.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.MultiDeviceGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

public class JavaTestCaseGenerator extends MultiDeviceGeneratorBase {

  private static final GeneratorBase.GenFileType JAVA_TEST_CASE = new GeneratorBase.GenFileType("test_case", "JavaTestCase.gen");
  private final String m_guid;

  public JavaTestCaseGenerator(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters,
                                boolean isMultiDevice, Map<Integer, String> slots, String userImports,
                                String userCode, String guid) {
    // Passes false as the last base argument, where InterpretedTestCaseGenerator passes true.
    super(folder, className, parameters, isMultiDevice, slots, userImports, userCode, false);
    m_guid = guid;
  }

  public JavaTestCaseGenerator(AFSDirectory folder, String className, Collection<ScriptParameter<?>> parameters,
                                boolean isMultiDevice, Map<Integer, String> slots, boolean isFolder) {
    // Delegates with null user imports, user code and GUID, so the guid attribute is put as null.
    this(folder, className, parameters, isMultiDevice, slots, null, null, null);
  }

  @Override
  protected DataNode addCustomAttributes(DataNode data) {
    data.put("guid", m_guid);
    return super.addCustomAttributes(data);
  }

  @Override
  protected GeneratorBase.GenFileType getFileType() {
    return JAVA_TEST_CASE;
  }
}
