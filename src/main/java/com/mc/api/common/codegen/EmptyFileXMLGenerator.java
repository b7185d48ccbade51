package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.exception.GeneratorException;

/**
 * EmptyFileXMLGenerator creates 'empty' XML files. 
 * Its main purpose is to create pseudo-xml (which holds other files) file groups in AFS.
 */
public class EmptyFileXMLGenerator extends Generator {

	public EmptyFileXMLGenerator(AFSDirectory folderPath,String foldername, String filename){
		super(folderPath,foldername,filename);
	}

	@Override
	public String generate() throws GeneratorException {
		// A single empty root element keeps the file well-formed XML while it carries no content
		// of its own.
		return "<root></root>";
	}

}
