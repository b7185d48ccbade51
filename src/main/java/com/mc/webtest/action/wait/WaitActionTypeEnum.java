package com.mc.webtest.action.wait;

/**
 * What a wait action waits for, with the names scripts and the wire use for them.
 */
public enum WaitActionTypeEnum {
	/** a selected node is visible */
	VISIBLE("waitVisible"),
	/** no selected node is visible (or none exists) */
	HIDDEN("waitHidden"),
	/** a node is selected */
	EXISTS("waitExists"),
	/** the first selected node does not have the focus */
	BLUR("waitBlur"),
	/** the first selected node has the focus */
	FOCUS("waitFocus");

	private final String name;

	private WaitActionTypeEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the type of that name, or null
	 */
	public static WaitActionTypeEnum getByName(String name) {
		for (WaitActionTypeEnum type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
