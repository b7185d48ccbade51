/*
 * Passes a device privileged-access grant to the ScriptContext it was built with, which gives
 * PrivilegedAccess a way into that context.
 */
package com.mc.api.script;

import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;

public final class ScriptDeviceAccess implements PrivilegedAccess.PrivilegedAccessor<Device> {

	private final ScriptContext context;
	
	ScriptDeviceAccess(ScriptContext context) {
		this.context = context;
	}

	@Override
	public void grantPrivilegedAccess(final PrivilegedAccess<Device> access) {
		context.grantPrivilegedAccess(access);
	}
}
