/*
 * Pulls two values out of a parsed test case Java unit before handing it to the base parser: the
 * return expression of a non-final getTestCaseFilename and that of getGuid. Each field stays null
 * if no matching method is found.
 */
package com.mc.api.testcase.codegen;

import com.mc.api.common.codegen.MultiDeviceParserBase;
import com.mc.api.common.java_parser.JavaCompilationUnit;

import japa.parser.ast.body.MethodDeclaration;

import java.io.File;
import java.lang.reflect.Modifier;

/**
 * Parser for an interpreted TestCase file.
 */
public class InterpretedTestCaseParser extends MultiDeviceParserBase {

  private String implementationFileName;
  private String guid;

  public InterpretedTestCaseParser(File testCaseJavaFile) {
    super(testCaseJavaFile);
  }

  public String getImplementationFileName() {
    return implementationFileName;
  }

  public String getGuid() {
    return guid;
  }

  @Override
  public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
    for (MethodDeclaration method : javaUnit.getMethods()) {
      if (! Modifier.isFinal(method.getModifiers())) {
        // A final getTestCaseFilename falls through to the getGuid check instead; with no break, a
        // later match overwrites an earlier one.
        if (method.getName().equals("getTestCaseFilename")) {
          implementationFileName = findReturnStatement(method);
          continue;
        }
      }
      if (method.getName().equals("getGuid")) {
        guid = findReturnStatement(method);
      }
    }

    super.parse(javaUnit, javaCode);
  }
}
