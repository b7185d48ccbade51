/*
 * Single-device test case helper, final and adding no members.
 */
package com.mc.api.testcase.helper;

import com.mc.api.script.helper.ScriptHelper;

public final class TestCaseHelper extends ScriptHelper {

}
