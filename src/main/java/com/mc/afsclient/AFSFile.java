package com.mc.afsclient;

import com.mc.afsclient.callback.IAFSFileChangeEvent;
import com.mc.common.Log;
import com.mc.netobjects.AFSFileBinary;
import com.mc.netobjects.AFSFileCheckinResponse;
import com.mc.netobjects.AFSFileCheckoutResponse;
import com.mc.netobjects.AFSFileHistory;
import com.mc.netobjects.AFSFileHistoryDataResponse;
import com.mc.netobjects.AFSFileHistoryResponse;
import com.mc.netobjects.AFSFileUncheckoutResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class AFSFile 
{
	/**
	 * Get the last timestamp for the server file
	 */
	public long getServerTimestamp()
	{
		return m_timestampOnServer;
	}

	/**
	 * get the file's name
	 */
	public String getFileName()
	{
		// A new String is built from the char array, so callers cannot change the stored name.
		return new String(m_fileName);
	}

	public AFSFile.AFS_FILE_TYPE getFileType()
	{
		return m_fileType;
	}

	/**
	 * get the file's entry ID
	 */
	public int getFileEntryID()
	{
		return m_fileEntryID;
	}

	/**
	 * get the file's version ID
	 */
	public int getFileVersionID()
	{
		return m_fileVersionID;
	}

	/**
	 * Is the file checked out to this user?
	 */
	public boolean getIsCheckedOutToUser()
	{
		return m_isCheckedOutToUser;
	}

	/**
	 * If not checked out to user then the other checked out ID
	 */
	public int getCheckedOutOtherID()
	{
		return m_checkedOutOtherID;
	}

	/**
	 * Ia the file marked deleted on the server?
	 */
	public boolean getIsMarkedDeleted()
	{
		return m_isMarkedDeleted;
	}

	/**
	 * Get the local file timestamp
	 */
	public long getLocalTimestamp()
	{
		return m_timestampOnDisk;
	}

	
	/**
	 *  Register an interface to callback the user on changes in a file.
	 *  
	 *  Note: if you open and close a file somewhere then in that code you 
	 *  need to null out the callback.  Otherwise this object may stay referenced by the AFS core.
	 */
	public void registerFileCallback(IAFSFileChangeEvent cb)
	{
		// If not set yet
		if (m_fileEventCallback != cb)
		{
			// With tracing on, the stack of the first registration is kept in e, so an overwrite
			// can log both the overwriting site and the first site.
			boolean isTrace =Log.getInstance(AFSFile.class).isTraceEnabled();
			
			// debug feature... report when a second callback is set
			if (m_fileEventCallback != null)
			{
				if (isTrace)
				{
					// has callback already set
					Log.error("Overrite callback:" + this, new RuntimeException("Overrite callback"));
					Log.error("First callbac set:" + this, e);
				}
				else
					Log.error("AFS Callback was overwritten for:" + this);
			}
			else
			{
				if (isTrace)
					e = new RuntimeException("First callbac set");
			}
				
			// Only one callback is held. A different one replaces the current one, and the
			// overwrite is only logged, never refused.
			m_fileEventCallback = cb;
		}
		else
			Log.info("Ignoring the duplicate call");
	}
	
	/**
	 * Remove the file callback from the file.  (Needed to allow objects to be released.)
	 */
	public void removeFileCallback()
	{
		Log.debug1("CallBack", "Remove callback:" + this + " Callback:" + m_fileEventCallback);
		// Clearing an already-empty callback is harmless, so this may be called repeatedly.
		m_fileEventCallback = null;
	}

	/**
	 * Get the parent directory of the file
	 */
	public AFSDirectory getParentDirectory()
	{
		return m_parentDirectory;
	}

	/**
	 * Checkout a file (the file must be present)
	 */
	public AFSFileCheckoutResponse checkoutFile()
	throws AFSException
	{
		// If this is a read-only project
		if (! (m_rootProject instanceof AFSReadWriteProject))
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
            							"Cannot checkout file " + getFileName() + ", project is read-only.");
            throw new AFSException("Cannot checkout file " + getFileName() + ", project is read-only.");
		}
		
		// Cast the object to the read write layer
		AFSReadWriteProject proj;
		// This cast cannot fail because the instanceof check above throws for any other project
		// type.
		proj = (AFSReadWriteProject) m_rootProject;
		
		// Checkout the file
		return proj.checkOutFiles(this);
			
	}	
	
	/**
	 * Check-in a file (must be checked out and present)
	 */
	public AFSFileCheckinResponse checkinFile(String comment)
	throws AFSException
	{
		// If this is a read-only project
		if (! (m_rootProject instanceof AFSReadWriteProject))
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
            							"Cannot checkin file " + getFileName() + ", project is read-only.");
            throw new AFSException("Cannot checkin file " + getFileName() + ", project is read-only.");
		}
		
		// Is the file checked out
		if (!getIsCheckedOutToUser())
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
											"Cannot checkin file " + getFileName() + ", file is not checked-out.");
            throw new AFSException("Cannot checkin file " + getFileName() + ", file is not checked-out.");
		}
		
		// Cast the object to the read write layer
		AFSReadWriteProject proj;
		proj = (AFSReadWriteProject) m_rootProject;
		
		// Check-in the file
		return proj.checkInFiles(comment, this);
			
	}	
	
	/**
	 * Uncheckout a file (must be checked out and present)
	 */
	public AFSFileUncheckoutResponse uncheckoutFile(boolean ignoreCheckedOutFile)
	throws AFSException
	{
		// If this is a read-only project
		if (! (m_rootProject instanceof AFSReadWriteProject))
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
            								"Cannot uncheckout file " + getFileName() + ", project is read-only.");
            throw new AFSException("Cannot uncheckout file " + getFileName() + ", project is read-only.");
		}
		
		// Is the file checked out
		if (!getIsCheckedOutToUser() && !ignoreCheckedOutFile)
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
											"Cannot uncheckout file " + getFileName() + ", file is not checked-out.");
            throw new AFSException("Cannot uncheckout file " + getFileName() + ", file is not checked-out.");
		}
		
		// Cast the object to the read write layer
		AFSReadWriteProject proj;
		proj = (AFSReadWriteProject) m_rootProject;
		
		// Uncheckout the file
		return proj.uncheckOutFiles(ignoreCheckedOutFile, this);
			
	}

	/**
	 * Get the check-in history
	 */
	public AFSFileHistory[] getCheckinHistory()
	{
		// Get the history objects from the server
		AFSFileHistoryResponse hist = m_rootProject.getCheckInHistory(m_fileEntryID);
		// Returns null when the server gives no response, which is different from an empty
		// history.
		if (hist != null)
		{
			// Return the result
			return hist.getAFSFileHistory();
		}
		return null;
	}
	
	/**
	 * Update file from history data (must be checked out)
	 * 
	 * @param fileVersionID		The history entry to copy from the server.
	 * @return True if able to change the file, false if no history data was available
	 */
	public boolean updateFileFromHistory(int fileVersionID)
	throws AFSException
	{
		// If this is a read-only project
		if (! (m_rootProject instanceof AFSReadWriteProject))
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
            								"Cannot uncheckout file " + getFileName() + ", project is read-only.");
            throw new AFSException("Cannot update file " + getFileName() + " from history, project is read-only.");
		}
		
		// Is the file checked out
		if (!getIsCheckedOutToUser())
		{
            m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), 
											"Cannot uncheckout file " + getFileName() + ", file is not checked-out.");
            throw new AFSException("Cannot update file " + getFileName() + " from history, file is not checked-out.");
		}
		
		// Read the file data from the server
		AFSFileHistoryDataResponse fr;
		fr = m_rootProject.getFileHistoryData(m_fileEntryID, fileVersionID);
		// Returns false when the response, the binary or its data is null. A successful write goes
		// through writeFileData, so it fires a CONTENT_CHANGED_USER notification.
		if (fr != null)
		{
			// Get the binary file
			AFSFileBinary bin = fr.getAFSFileBinary();
			if (bin != null)
			{
				// If we have data then write the file
				if (bin.getFileData() != null)
				{
					writeFileData(bin.getFileData());
				
					// Return true
					return true;
				}
			}
		}
		
		// Return false by default
		return false;
	}
	
	
	/**
	 * Delete the file, can only be called on checked out file.
	 */
	public void deleteFile()
	throws AFSException
	{
		// Is the file already checked out
		if (m_isCheckedOutToUser)
		{
			// A read-only file is made writable first so the delete is not refused.
			File fileHandle = getFileHandle();
			
			// If the file handle is not writeable
			if (fileHandle.exists() && !fileHandle.canWrite()) fileHandle.setWritable(true);
	
			// If the file exists then try to delete it
			if (fileHandle.exists() && !fileHandle.delete())
			{
				m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to delete file (" + getFileName() + ") from disk.");
				throw new AFSException("Error: Unable to delete file (" + getFileName() + ") from disk.");
			}
			
			// Save the fact we don't have this file anymore
			m_timestampOnDisk = 0;
			// A file that is already missing from disk is still marked deleted without error, and
			// its disk timestamp resets to 0.
			m_isMarkedDeleted = true;
		}
		else
			throw new AFSException("Error: Cannot delete file that is not checked out: (" + getFileName() + ")");
	}
	
	public String readAsString()  throws AFSException
	{
		byte[] ds = readFileData();
		try
		{
			// Invalid UTF-8 bytes are replaced rather than thrown, so the catch only covers a
			// missing charset.
			return new String(ds, "UTF-8");
		}
		catch(Exception e)
		{
			throw new AFSException("Encoding error ");
		}
	}
	
	/**
     * Read the whole files data as a byte array
     */
    synchronized public byte[] readFileData()
    throws AFSException
    {
    	byte[] buff = null;
    	FileInputStream fi = null;
		BufferedInputStream bfi = null;
		
		try
		{
			// The file must exist and be a regular file; otherwise an AFSException is thrown, so a
			// null buffer is never returned.
			File fileHandle = getFileHandle();
			
			Log.trace(getClass(), "IO", "Read file:" + fileHandle.getAbsolutePath() + " version:" + m_fileVersionID);
	    	
	    	// If the file exists then try to access it
	    	if (fileHandle.exists() && !fileHandle.isDirectory())
	    	{
	    		// Get a file handle and read from the file
	    		fi = new FileInputStream(fileHandle);
	    		// The disk timestamp is refreshed on every successful read.
	    		bfi = new BufferedInputStream(fi, 8 * 1024);
	    		
	    		// read the file into a byte buffer
	    		buff = new byte[(int) fileHandle.length()];
	    		bfi.read(buff, 0, buff.length);
	    		
	    		// Get the timestamp, save it locally
	    		m_timestampOnDisk = fileHandle.lastModified();
	    	}
	    	else
	    	{
	    		m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to read file (" + getFileName() + ") from disk.");
				throw new AFSException("IOException: Unable to read file (" + getFileName() + ") from disk.");
	    	}
		}
		catch (IOException x)
		{
			m_rootProject.getLog().afsException(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to read file (" + getFileName() + ") from disk.", x);
			throw new AFSException("IOException: Unable to read file (" + getFileName() + ") from disk.", x);
		}
		finally
		{
			// Make sure we close the file
			try
			{
				// The buffered stream is closed before the underlying one, and a close failure is
				// only logged, never thrown.
				if (bfi != null)
					bfi.close();
				if (fi != null)
					fi.close();
			}
			catch(IOException e)
			{
				Log.error("Problem to close file, please contact vendor.", e);
			}
		}

		// Return the buffer from the reader
		return buff;
    }

    /**
     * Write the file from a string (is converted to byte using UTF-8 encoder)
     */
    synchronized public void writeFileData(String buff)
    throws AFSException
    {
    	// Convert the string to bytes
    	byte[] dataBuff;
		try
		{
			dataBuff = buff.getBytes("UTF-8");
	    	
	    	// Write the file
	    	writeFileData(dataBuff, dataBuff.length);
		}
    	catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a required Java charset, so this is reached only on a broken runtime.
			throw new AFSException("Java configuration error:", e);
		}
    }

    /**
     * Write the file data (in a whole byte buffer) to the file
     */
    synchronized public void writeFileData(byte[] buff)
    throws AFSException
    {
       	// Write the file
    	writeFileData(buff, buff.length);
    }

    /**
	 * Write the file data (in a whole byte buffer) to the file
	 */
	public void writeFileData(byte[] buff, int byteCnt)
	throws AFSException 
	{
		if (!m_isCheckedOutToUser)
			throw new AFSException("Error: Cannot update data on file that is not checked out: (" + getFileName() + ")");
		
		// The check-out test runs before taking the lock, and the change notification fires after
		// the lock is released, so callback code never runs while this object's monitor is held.
		synchronized (this)
		{
			FileOutputStream fo = null;
			try
			{
				// A fresh handle is built on every call, so the path always follows the current
				// parent directory and file name.
				File fileHandle = getFileHandle();
				
				// If the file handle is not writeable
				if (fileHandle.exists() && !fileHandle.canWrite()) fileHandle.setWritable(true);
	
				// Get a file handle and write the content
				fo = new FileOutputStream(fileHandle, false);
				// The stream is opened in truncating mode, so a null buffer still leaves an empty
				// file on disk. Only this overload accepts null; the single-argument overloads
				// dereference it first.
				if (buff != null)
					fo.write(buff, 0, byteCnt);
				
				// Get the timestamp, save it locally
				m_timestampOnDisk = fileHandle.lastModified();
				// After a local write the server timestamp is forced to differ from the disk
				// timestamp. For example, if both read 1000, the server value becomes 999, so
				// comparing the two can never report the locally edited file as matching the
				// server copy.
				if (m_timestampOnServer == m_timestampOnDisk)
					m_timestampOnServer = m_timestampOnDisk - 1;
			}
			catch (IOException x)
			{
				m_rootProject.getLog().afsException(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to save file (" + getFileName() + ") to disk.", x);
				throw new AFSException("IOException: Unable to save file (" + getFileName() + ") to disk.", x);
			}
			finally
			{
				// Make sure we close the file
				try
				{
					if (fo != null)
						fo.close();
				}
				catch(IOException e)
				{
					Log.error("Problem to close file, please contact vendor.", e);
				}
			}
		}
		
		((AFSFileInternal) this).fireChangeNotification(IAFSFileChangeEvent.FileChangeReasons.CONTENT_CHANGED_USER);
	}

	/**
	 * Get the absolute path/file of the file on disk
	 */
	public String getAbsolutePath()
	{
		return getFileHandle().getAbsolutePath();
	}
	
	/**
	 * Get the full path, of the file relative to the root dir
	 */
	public String getFullPath()
	{
		// The parent's path comes first, and a separator is added unless the parent is the root.
		// For example, readme.txt directly in the root gives "readme.txt", and under a parent
		// whose path is "docs" it gives "docs/readme.txt".
		StringBuilder sb = new StringBuilder(128);
		if (m_parentDirectory != null)
		{
			m_parentDirectory.getFullPath(sb);
			
			// If not teh root directory
			if (m_parentDirectory.getDirectoryType() != AFSDirectory.AFS_DIRECTORY_TYPE.ROOT_DIRECTORY)
			{
				sb.append('/');
			}
		}
		
		// append the file name
		sb.append(m_fileName);
		return sb.toString();
	}

	/**
	 * Get a file handle for this file on the local machine
	 */
	public File getFileHandle()
	{
		// The path is resolved against the project's base path on every call; nothing is cached.
		return new File(m_rootProject.getBaseFilePath(), getFullPath());
	}

	@Override
	public String toString()
	{
		// Log messages in this class print the object through this method, so they show the
		// relative path.
		return getFullPath();
	}

	/**
	 * Get the size of the file on disk
	 */
	public long getSize()
	{
		// Returns 0 when the file does not exist on disk.
		return getFileHandle().length();
	}

	public enum AFS_FILE_TYPE
	{
		FILE_TYPE_PROJECT_XML,		/// Marks this file a project XML file
		FILE_TYPE_BUILD_XML,		/// Marks this file a build XML file
		FILE_TYPE_PROJECT_JAVA,		/// Marks this file an Java project file
		FILE_TYPE_JAVA,		/// Marks this file an Java file
		FILE_TYPE_XML,				/// Marks this file an generic XML file
		FILE_TYPE_TXT,				/// Marks this file an generic Text file
		FILE_TYPE_CSV,				/// Marks this file an generic CSV file
		FILE_TYPE_JAR,			/// Java JAR file e.g. jdbc3.jar
		
		FILE_TYPE_UNKNOWN,		/// Marker for everything we have not defined yet
	};

	/**
	 * The project the file belongs to
	 */
	protected AFSProject 		m_rootProject;
	/**
	 * The parent directory that holds the files
	 */
	protected AFSDirectoryInternal 	m_parentDirectory;

	
	protected char[]			m_fileName;
	protected AFSFile.AFS_FILE_TYPE 	m_fileType;
	protected int 					m_fileEntryID;
	protected int 					m_fileVersionID;
	/**
	 * Set to 0 after a delete.
	 */
	protected long					m_timestampOnDisk;
	protected long					m_timestampOnServer;
	protected boolean				m_foundOnDisk;
	protected boolean				m_foundOnServer;
	protected boolean				m_isCheckedOutToUser;
	protected int 					m_checkedOutOtherID;
	protected boolean				m_isMarkedDeleted;
	
	/** 
	 * The callback to notify on changes to file on server or with user
	 */
	protected IAFSFileChangeEvent 		m_fileEventCallback;
	
	/**
	 * Where the first callback was set (only recorded when tracing)
	 */
	Exception e;

	
}
