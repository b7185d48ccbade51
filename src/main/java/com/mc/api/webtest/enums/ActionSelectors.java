/*
 * Pairs each action type identifier taken from the web test action classes with a display label.
 * The UI can then list the labels, and code can convert between a label and its identifier in
 * either direction. Lookups scan values() in order and return null when nothing matches.
 */
package com.mc.api.webtest.enums;

import com.mc.webtest.action.check.SetCheckOffAction;
import com.mc.webtest.action.check.SetCheckOnAction;
import com.mc.webtest.action.click.ClickAction;
import com.mc.webtest.action.dom.GetCountAction;
import com.mc.webtest.action.form.FormSubmitAction;
import com.mc.webtest.action.value.GetValueAction;
import com.mc.webtest.action.value.SetValueAction;
import com.mc.webtest.action.wait.WaitActionTypeEnum;

import java.util.ArrayList;

public enum ActionSelectors {
	NONE("None", "None"),
	CLICK(ClickAction.ACTION_TYPE, "Click"),
	GET_COUNT(GetCountAction.ACTION_TYPE, "Get Count"),
	GET_VALUE(GetValueAction.ACTION_TYPE, "Get Value"),
	SET_VALUE(SetValueAction.ACTION_TYPE, "Set Value"),
	CHECKED(SetCheckOnAction.ACTION_TYPE, "Checked"),
	UNCHECKED(SetCheckOffAction.ACTION_TYPE, "Unchecked"),
	WAIT_VISIBLE(WaitActionTypeEnum.VISIBLE.getName(), "Wait Visible"),
	WAIT_HIDDEN(WaitActionTypeEnum.HIDDEN.getName(), "Wait Hidden"),
	WAIT_EXISTS(WaitActionTypeEnum.EXISTS.getName(), "Wait Exists"),
	WAIT_BLUR(WaitActionTypeEnum.BLUR.getName(), "Wait OnBlur"),
	WAIT_FOCUS(WaitActionTypeEnum.FOCUS.getName(), "Wait OnFocus"),
	FORM_SUBMIT(FormSubmitAction.ACTION_TYPE, "Submit");

	private final String name;
	private final String friendlyName;

	private ActionSelectors(String name, String friendlyName) {
		this.name = name;
		this.friendlyName = friendlyName;
	}

	public String getName() {
		return name;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Exact, case-sensitive match on the identifier; a null argument finds nothing and returns
	 * null.
	 */
	public static ActionSelectors getByName(String name) {
		for (ActionSelectors findType : ActionSelectors.values()) {
			if (findType.name.equals(name)) {
				return findType;
			}
		}
		return null;	
	}

	/**
	 * Labels come in declaration order, so an array position equals the constant's ordinal().
	 */
	public static String[] getAllSelectors() {
		ArrayList<String> allSelectorStrings = new ArrayList<String>();

		for (ActionSelectors findType : values()) {
			allSelectorStrings.add(findType.getFriendlyName());
		}

		String[] selectors = new String[allSelectorStrings.size()];
		return allSelectorStrings.toArray(selectors);
	}

	/**
	 * Matches the display label exactly, so "Wait OnBlur" gives WAIT_BLUR and "wait onblur" gives
	 * null.
	 */
	public static ActionSelectors getByFriendlyName(String name) {
		for (ActionSelectors findType : ActionSelectors.values()) {
			if (findType.friendlyName.equals(name)) {
				return findType;
			}
		}
		return null;	
	}

	/**
	 * Returns the label so that list widgets show it; name() still gives the constant's name.
	 */
	@Override
	public String toString(){
		return friendlyName;
	}
}
