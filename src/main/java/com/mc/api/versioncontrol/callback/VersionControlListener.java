/*
 * Single callback reporting that the version-control state of one path changed.
 */
package com.mc.api.versioncontrol.callback;

public interface VersionControlListener {	
	void fileStateChanged(String path);
}
