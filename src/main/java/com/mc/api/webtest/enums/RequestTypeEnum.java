/*
 * Holds a request path for each kind of request; OPERATIONS_MCD carries a {0} placeholder to be
 * filled in.
 */
package com.mc.api.webtest.enums;

public enum RequestTypeEnum {
	DOM("/da/dom"),
	INSPECT("/da/inspect"),
	MCD("/da/mcd"),
	OPERATIONS("/da/operations"),
	OPERATIONS_MCD("/da/operations?mcd={0}"),
	RECORD("/da/record");

	private final String name;

	private RequestTypeEnum(String name) {
		this.name = name;
	}

	public String getName(){
		return this.name;
	}
}
