package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.codegen.GenFile;
import com.mc.common.Config;
import com.mc.common.DataNode;
import com.mc.common.ParserException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * GeneratorBase 
 */
public abstract class GeneratorBase extends Generator{

	/**
	 * Generation file constants
	 */
	public static class GenFileType {
		private final String genFileKey;
		private final String genFileName;

		public GenFileType(final String genFileKey, final String genFileName) {
			this.genFileKey = genFileKey;
			this.genFileName = genFileName;
		}
		
		public String getGenFileKey() {
			return genFileKey;
		}

		public String getGenFileName() {
			return genFileName;
		}
	}	
	
	
	/**
	 * Root node definition
	 */
	private static final String ROOT = "root";
	
	/**
	 * Key prefix
	 */
	private static final String GEN_KEY_PREFIX = "scripting2.gen";
	
	protected GeneratorBase(AFSDirectory folderPath,String folderName, String filename){
		super(folderPath,folderName,filename);
	}
	
	/**
	 * @return new <code>DataNode</code> instance for all the files 
	 */
	protected DataNode newRootDataNode() {
		return new DataNode(ROOT);
	}
	
	/**
	 * Generate code file which is retrieved as a String.
	 * 
	 * @param sourceData Data on which to run the code generator to produce the file
	 * @param fileType Gen file type to use for code generation
	 * @return Content of the generated file
	 * @throws GeneratorException in case of any failure
	 */
	protected String generateFile(DataNode sourceData, GenFileType fileType) throws GeneratorException {
		File outputFile = null;
		try {
			String codeFile = buildGenFilePath(fileType);
			// The gen file key becomes the temp file suffix, which only labels the file.
			outputFile = File.createTempFile("da_studio", fileType.genFileKey);
			// GenFile writes its result to the temp path, and the content is read back from disk
			// below.
			GenFile.generateAll(sourceData, codeFile, outputFile.getAbsolutePath(), null);
			if (outputFile==null || !outputFile.exists()){
				throw new GeneratorException("Unable to generate "+outputFile.getAbsolutePath());
			}
			
			// Read as UTF-8, the same encoding Generator.create uses when persisting.
			return FileUtils.readFileToString(outputFile,"UTF-8"); 
		} catch (ParserException e) {
			throw new GeneratorException("Failed parsing gen file "+fileType,e);
		} catch (IOException e) {
			throw new GeneratorException("Failed creating gen file"+fileType,e);
		} finally {
			// Runs on success and failure alike, so the temp file never outlives the call and only
			// the returned string remains.
			if (outputFile!=null && outputFile.exists()){
				outputFile.delete();
			}
		}
	}

	
	/**
	 * Builds a path to a Generator file depending on FileType
	 * 
	 * @param fileType The type (dialect) of the file represented by GenFileType
	 * @return A String path
	 */
	private static final synchronized String buildGenFilePath(GenFileType fileType) {
		// Both folders are forced to end with a separator before concatenation. The lookup key has
		// no dot inserted: key "Enum" looks up "scripting2.genEnum". The chosen path is always
		// prefixed with the install dir. Example: install dir "/opt/mc", scripting folder "gen",
		// file "a.gen" gives the default "/opt/mc/gen/a.gen".
		String scriptingHome = Config.getScriptgenFolder();
		if (!scriptingHome.endsWith(File.separator))
			scriptingHome += File.separator;
		String mcHome = Config.getInstallDir();
		if (!mcHome.endsWith(File.separator))
			mcHome += File.separator;
		return mcHome + Config.get(GEN_KEY_PREFIX + fileType.getGenFileKey(), scriptingHome + fileType.getGenFileName());
	}	
	
}
