package com.mc.common.cache;

import com.mc.common.Compression;
import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.obmodel.AudioHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.DataFormatException;

/**
 * Local copies of stored audio, kept in the folder "audio" of the cache folder under the audio
 * header's ID, version and format. The audio data is kept as the server holds it, compressed.
 */
public class AudioCache {

	private static final String FOLDER = "audio";

	/**
	 * @param header the audio header
	 * @param reload whether to take the data from the header even if a copy is kept
	 * @param compressed whether to return the data compressed, as kept, rather than uncompressed
	 * @return the audio data, or null if the header has none
	 */
	public static byte[] loadAudio(AudioHeader header, boolean reload, boolean compressed) {
		File file = new File(CacheManager.getCacheDirectory(FOLDER),
				CacheManager.fileName(header.getID() + "_" + header.getVersion(), header.getAudioFormat()));
		byte[] data = null;
		if (!reload && file.isFile()) {
			try {
				data = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				Log.error("Unable to read " + file, e);
			}
		}
		if (data == null) {
			data = header.getAudioData();
			if (data == null)
				return null;
			FileUtil.writeFileBytes(file.getPath(), data);
		}
		if (compressed)
			return data;
		try {
			return Compression.decompress(data);
		} catch (DataFormatException e) {
			Log.error("Audio " + header.getID() + " is not compressed audio data", e);
			return null;
		}
	}
}
