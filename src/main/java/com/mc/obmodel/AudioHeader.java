/*
 * Reads and writes an audio recording's format and data, and reads its ID and version, each as the
 * DataObject field named like its getter.
 */
package com.mc.obmodel;

/**
 * A stored audio recording that scripts play or wait for.
 */
public class AudioHeader extends DataObject {

	/**
	 * DataAccess.instantiate calls this constructor reflectively for pushed objects.
	 */
	AudioHeader() {
	}

	public AudioHeader(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getAudioFormat() {
		return getString("AudioFormat");
	}

	public void setAudioFormat(String value) {
		set("AudioFormat", value);
	}

	public int getVersion() {
		return getInt("Version");
	}

	public byte[] getAudioData() {
		return getBytes("AudioData");
	}

	public void setAudioData(byte[] value) {
		set("AudioData", value);
	}
}
