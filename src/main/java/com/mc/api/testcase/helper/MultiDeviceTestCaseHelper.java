/*
 * Multi-device test case helper, final and adding no members.
 */
package com.mc.api.testcase.helper;

import com.mc.api.script.helper.MultiDeviceScriptHelper;

public final class MultiDeviceTestCaseHelper extends MultiDeviceScriptHelper {

}
