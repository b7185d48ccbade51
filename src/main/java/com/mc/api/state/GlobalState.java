/*
 * Singleton state that counts as current on every device in every context, with no project and no
 * element helper; the private constructor leaves `instance` as its only object.
 */
package com.mc.api.state;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.script.commands.element.ElementHelper;

public final class GlobalState extends State {

	public static final GlobalState instance = new GlobalState();

	private GlobalState() {
	}

	@Override
	protected final boolean isCurrentState(Device device, IStateContext context) throws Exception {
		return true;
	}

	@Override
	protected final Project findProject() {
		return null;
	}

	@Override
	public ElementHelper getHelper(final Device device, boolean suppressErrors) throws Exception {
		return null;
	}
}
