package com.mc.webtest.action;

import com.mc.webtest.action.check.SetCheckOffAction;
import com.mc.webtest.action.check.SetCheckOnAction;
import com.mc.webtest.action.click.ClickAction;
import com.mc.webtest.action.dom.GetCountAction;
import com.mc.webtest.action.form.FormSubmitAction;
import com.mc.webtest.action.scroll.GetExtentsAction;
import com.mc.webtest.action.scroll.ScrollAction;
import com.mc.webtest.action.value.GetValueAction;
import com.mc.webtest.action.value.SetValueAction;
import com.mc.webtest.action.wait.WaitAction;
import com.mc.webtest.action.wait.WaitActionTypeEnum;

/**
 * Makes node actions from their type and parameter.
 */
public class NodeActionFactory {

	public static NodeAction newInstance(NodeActionTypeEnum type) {
		return newInstance(type, null);
	}

	/**
	 * @param param the value to set (SET_VALUE) or the kind of wait (WAIT); unused by the others
	 */
	public static NodeAction newInstance(NodeActionTypeEnum type, String param) {
		switch (type) {
			case CLICK:
				return new ClickAction();
			case SET_CHECK_ON:
				return new SetCheckOnAction();
			case SET_CHECK_OFF:
				return new SetCheckOffAction();
			case GET_VALUE:
				return new GetValueAction();
			case SET_VALUE:
				return new SetValueAction(param);
			case GET_COUNT:
				return new GetCountAction();
			case FORM_SUBMIT:
				return new FormSubmitAction();
			case SCROLL:
				return new ScrollAction();
			case GET_EXTENTS:
				return new GetExtentsAction();
			case WAIT:
				return new WaitAction(param);
			default:
				throw new IllegalArgumentException("A " + type + " action is made with its own constructor");
		}
	}

	/**
	 * @param actionName an ACTION_TYPE, or the name of a kind of wait
	 * @param param the value to set (SET_VALUE); unused by the others
	 */
	public static NodeAction newInstance(String actionName, String param) {
		NodeActionTypeEnum type = NodeActionTypeEnum.getByName(actionName);
		if (type != null) {
			return newInstance(type, param);
		}
		if (WaitActionTypeEnum.getByName(actionName) != null) {
			return new WaitAction(actionName);
		}
		throw new IllegalArgumentException("Unknown web action: " + actionName);
	}
}
