/*
 * Compresses and decompresses whole byte arrays in the zlib format, each call using its own
 * Deflater or Inflater.
 */
package com.mc.common;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses data sent to the server (zlib format)
 */
public class Compression {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buffer = new byte[8192];
		// Each deflate call fills at most one 8192-byte buffer, so the loop repeats until all
		// input given before finish() has been written out.
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buffer = new byte[8192];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			// Without this check, data that is cut short or needs a preset dictionary makes
			// inflate return 0 on every pass, and the loop would never end.
			if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				throw new DataFormatException("Truncated data");
			out.write(buffer, 0, count);
		}
		inflater.end();
		return out.toByteArray();
	}
}
