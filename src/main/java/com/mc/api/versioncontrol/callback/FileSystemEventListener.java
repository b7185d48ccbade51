/*
 * Callback for creation, removal and change events, reported separately for AFS files and AFS
 * directories.
 */
package com.mc.api.versioncontrol.callback;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSFile;

public interface FileSystemEventListener {
	void eventFileCreated(AFSFile file);
	void eventFileRemoved(AFSFile file);
	void eventFileChanged(AFSFile file);
	
	void eventDirectoryCreated(AFSDirectory dir);
	void eventDirectoryRemoved(AFSDirectory dir);
	void eventDirectoryChanged(AFSDirectory dir);
}
