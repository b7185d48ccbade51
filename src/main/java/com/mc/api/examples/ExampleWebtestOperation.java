/*
 * Action that clicks the element whose text is Book Flight through a webtest operation, then
 * reports success. run first stores a new WebtestHelper in the field, and testWebClick depends on
 * that field being set. The Boolean from performWebtestOperation is not used by run.
 */
package com.mc.api.examples;

import com.mc.api.action.Action;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.WebtestHelper;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptReturn;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

import java.util.ArrayList;
import java.util.Collection;

public class ExampleWebtestOperation extends Action {
		/**
		 * Passed to createOperation as the operation's timeout argument.
		 */
		private static int DEFAULT_TIMEOUT = 30000; // 30 seconds
		private WebtestHelper webtestHelper;
	@Override
	protected ScriptReturn run(Device device, IScriptContext context)
			throws Exception {
		webtestHelper = new WebtestHelper();
		testWebClick(device, context);
		return SUCCESS();
	}

	private Boolean testWebClick(Device device, IScriptContext context)
		throws DeviceExecutionException {
		
		// Click a link using a text selector on the link and a click action
		Operation op1 = webtestHelper.createOperation(NodeSelectorTypeEnum.TEXT, "Book Flight", NodeActionTypeEnum.CLICK, DEFAULT_TIMEOUT);
		return device.performWebtestOperation(op1);
	}

	@Override
	public Collection<ScriptParameter<?>> getExpectedParameters() {
		Collection<ScriptParameter<?>> params = new ArrayList<ScriptParameter<?>>();
		// The only declared parameter, a URL with a default value.
		params.add(ScriptParameter.create("URL", "http://webproxy.example/views/sample/home.html?config=central"));
		return params;
	}

}
