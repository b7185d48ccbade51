/*
 * Base class for parsers that turn a file or a stream into text and hand it to a subclass's
 * parse(String). parse() records the file's path on ParserException, loads the file once and
 * caches it in fileContents, then passes the text on. Reading falls back to a path whose file name
 * has spaces changed to underscores when the given file does not exist.
 */
package com.mc.api.common.codegen;

import com.mc.common.Log;
import com.mc.common.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for XML and source code parser
 */
public abstract class ParserBase {

	private File file;

	/**
	 * Cache of the file text; null until read, and still null after a failed read, so the next
	 * call tries again.
	 */
	volatile String fileContents = null;


	/**
	 * Leaves no file set, so parse() records no file name on ParserException.
	 */
	protected ParserBase() {
	}

	protected ParserBase(File file) {
		if (file == null)
			throw new IllegalArgumentException("No file specified");
		
		this.file = file;
	}


    /**
     * Parses the file.
     */
	public final void parse() throws ParserException {
		if (file != null)
			ParserException.setFileName(file.getAbsolutePath());
		
		// Fills the cache; a read failure is logged here and parse(String) then receives null.
		getFileContents();
        parse(fileContents);
        ParserException.clear();
	}


    /**
     * Returns the contents of the file. 
     */
    protected final synchronized String getFileContents() {
    	// The file is read at most once per parser unless the read fails.
    	if (fileContents == null) {
    		try {
				fileContents = readFileContents();
			} catch (ParserException e) {
				Log.error(e);
			}
    	}

    	return fileContents;
    }

    /**
     * Returns the contents of the file. 
     */
    private final synchronized String readFileContents() throws ParserException {
        InputStream stream;
        
		try {
			// fall back to the file name with spaces replaced by underscores
			if (!file.exists()) {
				String filePath = file.getAbsolutePath();
				
				if (filePath != null) {
					filePath = filePath.replace("\\", "/");
					String parts[] = filePath.split("/");
					
					if (parts != null && parts.length > 0) {
						String fileName = parts[parts.length - 1];
						fileName = fileName.replace(" ", "_");
						filePath = "";
						for (int i = 0; i < parts.length - 1; i++) {
							filePath = filePath + "/" + parts[i];
						}
						filePath = filePath + "/" + fileName;
						// The field is replaced, so later reads and the missing-file message use
						// the fallback path.
						file = new File(filePath);
					}
				}
				
			}
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new ParserException("File is missing:" + file, e);
		}

        return readStream(stream);
    }

    /**
     * Returns the contents of the stream as a string.
     */
    protected String readStream(InputStream stream) throws ParserException {
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	
    	try {
    		int read = 0;
    		byte[] buf = new byte[1024];

    		// Reads 1 KB chunks until read reports no more bytes.
    		while ((read=stream.read(buf)) > 0) {
    			bytes.write(buf, 0, read);
    		}

    		// Bytes are decoded with the platform default charset.
    		return bytes.toString();

    	} catch (IOException e) {
    		throw new ParserException("Unable to read file " + stream, e);
    	} finally {
    		try {
    			bytes.close();
    		} catch (IOException e) {
				Log.error(e);
        	}

        	try {
        		// The caller's stream is closed whether or not reading succeeded.
        		stream.close();
        	} catch (IOException e) {
				Log.error(e);
        	}
    	}
    }


    /**
     * Parses the contents of the stream.
     */
	public void parse(InputStream stream) throws ParserException {
		// Skips the cache and the file name, and parses the stream's text directly.
		parse(readStream(stream));
	}

    /**
     * Parses the provided contents.
     */
	protected abstract void parse(String contents) throws ParserException;

}
