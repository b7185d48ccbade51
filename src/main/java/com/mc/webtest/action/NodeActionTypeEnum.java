/*
 * Maps each action kind to the wire name that its action class defines as ACTION_TYPE.
 * NodeAction.toMap sends that name as "type", and NodeActionFactory turns script names back into
 * kinds through getByName.
 */
package com.mc.webtest.action;

import com.mc.webtest.action.check.SetCheckOffAction;
import com.mc.webtest.action.check.SetCheckOnAction;
import com.mc.webtest.action.click.ClickAction;
import com.mc.webtest.action.dom.GetCountAction;
import com.mc.webtest.action.form.FormSubmitAction;
import com.mc.webtest.action.form.FormValuesAction;
import com.mc.webtest.action.scroll.GetExtentsAction;
import com.mc.webtest.action.scroll.ScrollAction;
import com.mc.webtest.action.value.GetValueAction;
import com.mc.webtest.action.value.SetValueAction;
import com.mc.webtest.action.wait.WaitAction;

/**
 * The kinds of node actions, with the names scripts and the wire use for them.
 */
public enum NodeActionTypeEnum {
	CLICK(ClickAction.ACTION_TYPE),
	SET_CHECK_ON(SetCheckOnAction.ACTION_TYPE),
	SET_CHECK_OFF(SetCheckOffAction.ACTION_TYPE),
	GET_VALUE(GetValueAction.ACTION_TYPE),
	SET_VALUE(SetValueAction.ACTION_TYPE),
	GET_COUNT(GetCountAction.ACTION_TYPE),
	/**
	 * NodeActionFactory's switch has no case for FORM_VALUES and throws for it, so a
	 * FormValuesAction is built directly with its map of values.
	 */
	FORM_VALUES(FormValuesAction.ACTION_TYPE),
	FORM_SUBMIT(FormSubmitAction.ACTION_TYPE),
	SCROLL(ScrollAction.ACTION_TYPE),
	GET_EXTENTS(GetExtentsAction.ACTION_TYPE),
	WAIT(WaitAction.ACTION_TYPE);

	private final String name;

	private NodeActionTypeEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the type of that name, or null
	 */
	public static NodeActionTypeEnum getByName(String name) {
		// Matches names exactly and case-sensitively; a null or unknown name returns null instead
		// of throwing.
		for (NodeActionTypeEnum type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
