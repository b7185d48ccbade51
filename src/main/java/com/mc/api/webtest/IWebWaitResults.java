/*
 * Callback receiving a successful operation together with its branch and state.
 */
package com.mc.api.webtest;

import com.mc.api.state.State;
import com.mc.script.commands.branch.BranchObject;
import com.mc.webtest.operation.Operation;

public interface IWebWaitResults {
	void success(Operation operation, BranchObject branch, State state);
}
