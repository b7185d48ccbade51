/*
 * Parses XML text into a DataNode tree, from a file or a stream through ParserBase, and keeps the
 * tree from the latest parse for getDataNode.
 */
package com.mc.api.common.codegen;

import com.mc.common.DataNode;
import com.mc.common.ParserException;

import java.io.File;

/**
 * Parses XML file
 */
public class XMLParser extends ParserBase {

	private volatile DataNode dataNode;


	public XMLParser() {
		super();
	}

	public XMLParser(File file) {
		super(file);
	}


	@Override
	protected void parse(String xml) throws ParserException {
		dataNode = DataNode.fromXML(xml);
	}

	public DataNode getDataNode() {
		return dataNode;
	}
}
