package com.mc.afsutils;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProject;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.common.Log;
import com.mc.common.ParserException;

/**
 * Object to handle searching for and parsing project.xml file
 */
public class AFSProjectParser {
	  /**
	   * Caches the parsed project.xml, keyed on the file's local timestamp.
	   */
	  private AFSProject     m_parentProject;
	  private ProjectParser  m_parsedProject = null;
	  private long           m_projectXMLTimestamp = 0;
	
	  /**
	   * Constructor
	   * @param parentProject
	   */
	  public AFSProjectParser( AFSProject parentProject )
	  {
		  m_parentProject = parentProject;
	  }

	  /**
	   * Returns the project parser.
	   * @return
	   */
	  public ProjectParser getParsedProject()
	  {
		  AFSDirectory rootDir = m_parentProject.getRootDirectory();
		  AFSFile projectXMLFile = rootDir.findDirectoryFile( "project.xml" );
		  // Without a project.xml, the previously cached result (possibly null) is returned
		  // unchanged.
		  if( projectXMLFile != null )
		  {
			  // parse only if not parsed yet, or there is a different timestamp
			  if( m_parsedProject == null || projectXMLFile.getLocalTimestamp() != m_projectXMLTimestamp )
			  {
				  // A failed parse stores null, so the null check above retries parsing on every
				  // later call.
				  m_parsedProject       = parseProjectXML(projectXMLFile);
				  m_projectXMLTimestamp = projectXMLFile.getLocalTimestamp();
			  }
		  }
		  
		  return m_parsedProject;
	  }
	  
	  private ProjectParser parseProjectXML( AFSFile projectXMLFile )
	  {
		// create the parser
		ProjectParser parser = new ProjectParser();
	        
		// parse and save result
		try
		{
			byte[] fileData = projectXMLFile.readFileData();
			if( fileData == null )
			{
				return null;
			}
			else
			{
				// Bytes are decoded with the platform default charset.
				parser.parse( new String(fileData) );
			}
		} 
		catch( ParserException e ) 
		{
			// Parse and read errors are logged and swallowed, and the caller receives null.
			Log.error( e );
			
			// clear the parser
			parser = null;
		}
		catch( AFSException AFSe) 
		{
			Log.error( AFSe );
			
			// clear the parser
			parser = null;
		}

		return parser;
	  }
}
