package com.mc.common.audio.util;

import com.mc.common.Compression;
import com.mc.common.Log;
import com.mc.common.defines.Defines;
import com.mc.obmodel.AudioHeader;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stores audio on the server so that devices can play it
 */
public class AudioUtil {

	/**
	 * Stores the audio of the file as a new audio header; its format is the file's extension, and its
	 * data the file's bytes, compressed.
	 * 
	 * @param audioFile the audio file
	 * @param dataAccess the session to store it through
	 * @param device the device it is stored for
	 * @return the ID of the new audio header
	 * @throws IOException if the file can't be read or the server doesn't store it
	 */
	public static int uploadAudio(File audioFile, DataAccess dataAccess, Device device) throws IOException {
		byte[] data = Files.readAllBytes(audioFile.toPath());
		String name = audioFile.getName();
		String format = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toUpperCase() : "DAT";
		AudioHeader header;
		try {
			dataAccess.beginTransaction("upload audio");
			header = new AudioHeader(dataAccess, true);
			header.setAudioFormat(format);
			header.setAudioData(Compression.compress(data));
			dataAccess.commit();
		} catch (RuntimeException e) {
			dataAccess.rollback();
			throw new IOException("Unable to store audio " + audioFile, e);
		}
		try {
			header.waitAvailable(Defines.DATA_COMMIT_TIMEOUT);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while storing audio " + audioFile, e);
		} catch (RuntimeException e) {
			throw new IOException("The server did not store audio " + audioFile, e);
		}
		if (header.getID() <= 0)
			throw new IOException("The server did not store audio " + audioFile);
		Log.info(AudioUtil.class, "Stored audio " + audioFile + " as " + header.getID() + " for device " + device.getName());
		return header.getID();
	}
}
