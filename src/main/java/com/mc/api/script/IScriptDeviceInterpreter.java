/*
 * Declares an interpreter that, beyond its base interfaces, supplies a data node for a given
 * secondary device.
 */
package com.mc.api.script;

import com.mc.api.common.IObjectInterpreterBase;
import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.device.Device;
import com.mc.common.DataNode;

public interface IScriptDeviceInterpreter extends IScriptingJavaObjectBase, IObjectInterpreterBase
{
    DataNode getDataNode(Device secondaryDevice);
}
