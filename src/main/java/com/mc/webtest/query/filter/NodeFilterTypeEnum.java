package com.mc.webtest.query.filter;

/**
 * The kinds of node filters, with their names on the wire.
 */
public enum NodeFilterTypeEnum {
	ATTRIBUTE("attribute"),
	INDEX("index"),
	TEXT("text");

	private final String name;

	private NodeFilterTypeEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
