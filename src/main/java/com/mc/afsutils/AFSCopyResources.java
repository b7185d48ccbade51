package com.mc.afsutils;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProject;
import com.mc.api.project.Project;
import com.mc.common.Config;
import com.mc.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies a project's non-Java resources and the shared API jars into the local project folders.
 * Source files are never copied.
 */
public class AFSCopyResources 
{
	/**
	 * Copy all resources (except source files) from the project to the output binary folder.
	 * @param parentProject
	 * @throws AFSException 
	 */
	public static void findAndCopyProjectResources( AFSProject parentProject ) throws AFSException
	{
		// copy all files and folders from 'src' subfolder to 'bin/classes'
		AFSDirectory rootDir = parentProject.getRootDirectory();
		// Only the contents of the "src" sub-directory are mirrored. They go to bin/classes under
		// the project's base path, keeping the same relative layout.
		AFSDirectory contentSrcDirectory = rootDir.findSubDirectory( "src" );
		String binTargetPath = parentProject.getBaseFilePath() + "/bin/classes";
		
		copyFilesRecurse( parentProject, contentSrcDirectory, binTargetPath );
	}
	
	/**
	 * Copy files and folders recursively to destination folder.
	 * @param parentProject
	 * @param sourceDirectory  Source folder in remote project tree
	 * @param binTargetPath    Target folder in local file system
	 * @throws AFSException 
	 */
	private static void copyFilesRecurse( AFSProject parentProject, AFSDirectory sourceDirectory, String binTargetPath ) throws AFSException
	{
		// create target directory
		File targetDirectory = new File(binTargetPath);
		// The folder is created for every visited directory, even one with no copyable files, so
		// the target tree always mirrors the source tree. The return value is ignored, and an
		// existing folder is fine.
		targetDirectory.mkdirs();
		
		// copy all files to bin directory
		AFSFile[] fileList = sourceDirectory.getSubFiles();
		for( AFSFile oneFile : fileList )
		{
			// Both Java file types are skipped. Every other type, including unknown ones, is
			// copied.
			if( oneFile.getFileType() != AFSFile.AFS_FILE_TYPE.FILE_TYPE_JAVA       &&
			    oneFile.getFileType() != AFSFile.AFS_FILE_TYPE.FILE_TYPE_PROJECT_JAVA )
			{	
				// A failure on one file is logged and the loop goes on with the rest. Failures
				// while listing directories still propagate.
				try 
				{
					writeTargetFileIfNecessary( parentProject, oneFile, binTargetPath + File.separator + oneFile.getFileName() );
				} 
				catch (AFSException e) 
				{
					Log.error(AFSCopyResources.class, "ResourceCopy", "Error copying file:"+oneFile+" due to exception"+e.getMessage());
				}
			}
		}
		
		// copy all folders (recursive)
		AFSDirectory[] subDirs = sourceDirectory.getSubDirectories();
		for( AFSDirectory oneDirectory : subDirs )
		{
			copyFilesRecurse( parentProject, oneDirectory, binTargetPath + File.separator + oneDirectory.getDirectoryName() );
		}
	}

	/**
	 * Copy resource file if it is different on the server.
	 * @param parentProject
	 * @param sourceFile
	 * @param destFileName
	 * @throws AFSException
	 */
	public static void writeTargetFileIfNecessary( AFSProject parentProject, AFSFile sourceFile, String destFileName ) throws AFSException
	{
		// create file handle for the target file
		try 
		{
			// A missing target keeps timestamp 0, so it is written unless the source's local
			// timestamp is also 0.
			long targetTimeStamp = 0;
			File fileHandle      = new File( destFileName );
			if( fileHandle.exists() )
			{
				// set file writeable if permission does not permit to overwrite
				if( !fileHandle.canWrite() )
				{
					// A read-only target is made writable so the stream below can truncate it.
					fileHandle.setWritable( true );
				}
				
				// get timestamp of target file, if already exists
				targetTimeStamp = fileHandle.lastModified();
		    }
		    // The test is inequality, not "newer". Any difference, even an older source, triggers
		    // a rewrite. Because the target's modification time is set to the source timestamp
		    // after each write, equal values mean this version is already on disk.
		    if( targetTimeStamp != sourceFile.getLocalTimestamp() )
		    {
		    	// write file to disk
		    	byte[] fileData = sourceFile.readFileData();
		    	FileOutputStream outputStream = new FileOutputStream( fileHandle, false );
			    // Null data still leaves an empty file, which is then stamped with the source
			    // timestamp.
			    if( fileData != null )
			    {
			    	outputStream.write( fileData, 0, fileData.length );
			    }
			    outputStream.close();
			    
			    // set last modification timestamp so that we don't copy again if this file already exists
			    fileHandle.setLastModified( sourceFile.getLocalTimestamp() );
		    }
		}
		catch( IOException x )
		{
			// The error goes to the project log with project ID and user before it is rethrown as
			// AFSException. The per-file caller then logs it and continues.
			parentProject.getLog().afsException( parentProject.getProjectID(), parentProject.getUserName(), "Unable to save file (" + destFileName + ") to disk.", x ); 
			throw new AFSException( "IOException: Unable to save file (" + destFileName + ") to disk.", x ); 
		}
	}
	
	/**
	 * Create API jar folder if not already there
	 * @param parentProject
	 * @return
	 */
	public static File createDAJarsFolder( AFSProject parentProject )
	{
		// create the folder if it does not exist yet
	    File jarTargetFolder = new File( parentProject.getBaseFilePath(), Project.DA_LIB_FOLDER );
	    jarTargetFolder.mkdirs();		// (creates complete path at once)
	    
	    return jarTargetFolder;
	}
	
	/**
	 * Copy latest release of API jar files to this project folder if changed
	 * @param parentProject
	 * @throws IOException
	 */
	public static void copyDAJars( AFSProject parentProject ) throws IOException
	{
		// Installation path directory
		File jarSourceFolder = new File( Config.getInstallDir(), Config.getJarsFolder() );
		// The base install folder is used only if the primary folder is missing and the fallback
		// exists. Otherwise the primary path is kept and the missing source is reported later.
		if(! jarSourceFolder.exists() )
		{
			File tmpJarSourceFolder = new File( Config.getBaseInstallDir(), Config.getJarsFolder() );
			if( tmpJarSourceFolder.exists() )
			{
				jarSourceFolder = tmpJarSourceFolder;
			}
		}
		
	    // Create API jars folder if not already there
		File jarTargetFolder = createDAJarsFolder( parentProject );
	    
		// delete files in target that are not in source
		deleteUnnecessaryJars( jarSourceFolder, jarTargetFolder );
	    
	    // copy newer jar files to target directory
	    copyChangedJars( jarSourceFolder, jarTargetFolder );
	}

	/**
	 * Delete any jar files in the target location if they do not exist in the source location
	 * @param jarSourceFolder
	 * @param jarTargetFolder
	 */
	protected static void deleteUnnecessaryJars( File jarSourceFolder, File jarTargetFolder )
	{
		// get list of files in source & target locations
		File[] sourceFiles = jarSourceFolder.listFiles();
		// listFiles returns null for a missing or unreadable folder. A null target listing means
		// there is nothing to delete.
		File[] destFiles   = jarTargetFolder.listFiles();
		
		// check each file from destination location to see if it exists in source location
		if( destFiles != null )
		{
			for( File oneDestFile : destFiles )
			{
				// only look at actual files - skip subfolders
				if( oneDestFile.isFile() )
				{
					boolean foundFile  = false;
					String destFileName = oneDestFile.getName();
					// If the source listing is null, no file matches and every file in the target
					// folder is deleted.
					if( sourceFiles != null )
					{
						for( File oneSourceFile : sourceFiles )
						{			
							// Files are matched by name only, whatever their extension. Non-jar
							// files that exist in the source are kept.
							if( destFileName.equals( oneSourceFile.getName() ) )
							{
								//
								// File exists in source location - keep it
								//
								foundFile = true;
								break;
							}
						}
					}
					
					// file not found in source location - delete from target
					if( foundFile == false )
					{
						oneDestFile.delete();
					}
				}
			}
		}
	}

	/**
	 * If the file is not there, or the size or lastModifiedTime differs, re-copy
	 * @param jarSourceFolder
	 * @param jarTargetFolder
	 * @throws IOException
	 */
	protected static void copyChangedJars( File jarSourceFolder, File jarTargetFolder ) throws IOException
	{
		// get list of files in source & target locations
		File[] sourceFiles = jarSourceFolder.listFiles();
		File[] destFiles   = jarTargetFolder.listFiles();
		
		// error if jars not found in the source folder
		if( sourceFiles == null )
		{
			// A missing source is logged, not thrown. The caller returns normally after the target
			// has already been emptied of files.
			Log.error( "Source jar files not found on " + jarSourceFolder.getAbsolutePath() );
		}
		else
		{
			// copy each jar that is missing or changed in the target folder
			for( File oneSourceFile : sourceFiles )
			{
				String sourceFileName = oneSourceFile.getName();
				// Only files ending in ".jar" are copied, and the match is case-sensitive.
				if( oneSourceFile.isFile() && sourceFileName.endsWith( ".jar" ) )
				{
					//
					// Check if file exists in the target location
					//
					boolean copyFile = true;
					for( File oneDestFile : destFiles )
					{
						// found a match - determine if we need to copy
						if( sourceFileName.equals( oneDestFile.getName() ) )
						{
							// file exists - copy only if different
							if( oneDestFile.length()       == oneSourceFile.length() &&
									oneDestFile.lastModified() == oneSourceFile.lastModified() )
							{
								copyFile = false;
							}
							break;
						}
					}
					
					//
					// copy file if we made it this far
					//
					if( copyFile )
					{
						// Copy jar to lib folder, using same name
						File destFileHandle = new File( jarTargetFolder, oneSourceFile.getName() );
						// An existing target file is overwritten. The timestamp is set afterwards
						// so the next run sees equal times and skips it.
						FileUtils.copyFile( oneSourceFile, destFileHandle );
						
						// set timestamp so we don't recopy unless changed
						destFileHandle.setLastModified( oneSourceFile.lastModified() );
					}
				}
			}
		}
	}

}
