package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSFile;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.defines.Defines;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Generator is responsible for generating entities and persisting them into a file.<br>
 */
public abstract class Generator {

	/**
	 * Path in which to create file
	 */
	private AFSDirectory parentFolder;
	
	/**
	 * folder name in which to create file.
	 */
	private String folderName;
	
	/**
	 * Name of the file to create
	 */
	private String fileName;
	
	/**
	 * 
	 * Create a new Generator
	 * 
	 * @param parentFolder Path in which to create file
	 * @param fileName
	 * @param folderName
	 */
	protected Generator(AFSDirectory parentFolder, String folderName, String fileName){
		if (parentFolder==null) throw new IllegalArgumentException("No path specified");
		if (fileName==null) throw new IllegalArgumentException("No path specified");
		this.fileName = fileName;
		this.folderName = folderName;
		this.parentFolder = parentFolder;
	}
	
	/**
	 * Generate the content of the file without persisting it.
	 * 
	 * @return String content
	 * @throws GeneratorException on failure
	 */
	public abstract String generate() throws GeneratorException;
	
	/**
	 * Generate the content and persist it into a file
	 * 
	 * @return the created file
	 * @throws IOException is generation or persisting of the file failed
	 */
	public AFSFile create() throws IOException {
		// Without a folder name the file is created directly in the parent folder.
		AFSDirectory dir = parentFolder;
		try {
			if (folderName != null) {
				// An existing sub directory of that name is reused, and a file-group directory is
				// created only when none is found.
				dir = parentFolder.findSubDirectory(folderName);
				if (dir == null) {
					dir = parentFolder.createFileGroupDirectory(folderName);
				}
			}
			// The directory is looked up or created before generate() runs, so a generation
			// failure can leave a new empty directory behind. Content is written as UTF-8 bytes.
			return dir.createNewFile(fileName, Defines.CHECKIN_INITIAL_COMMENTS, generate().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Encoding, AFS and generation failures are all wrapped in IOException with the file
			// and parent folder in the message, so create() exposes one checked exception.
			throw new IOException("Can't create file:" + fileName + " at folder:" + parentFolder,e);
		} catch (AFSException e) {
			throw new IOException("Can't create file:" + fileName + " at folder:" + parentFolder,e);
		} catch(GeneratorException e){
			throw new IOException("Can't create file:" + fileName + " at folder:" + parentFolder,e);
		}
	}

	@Override
	public String toString() {
		return "Generator [parentFolder=" + parentFolder + ", fileName=" + fileName + "]";
	}
	
}
