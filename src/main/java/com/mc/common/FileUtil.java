package com.mc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads and writes local files
 */
public class FileUtil {

	/** Size of the blocks a file is sent to the server in */
	public static final int BLOCK_SIZE = 64 * 1024;

	/**
	 * @return the content of the file, or null if it can't be read
	 */
	public static String readFile(String fileName) {
		File file = new File(fileName);
		if (!file.isFile())
			return null;
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.error("Unable to read " + fileName, e);
			return null;
		}
	}

	public static void writeFile(String fileName, String content) {
		writeFileBytes(fileName, content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the file, creating its folder where missing
	 * @return whether it was written
	 */
	public static boolean writeFileBytes(String fileName, byte[] data) {
		File file = new File(fileName);
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			Log.error("Unable to write " + fileName, e);
			return false;
		}
	}

	public static boolean writeFileBytes(String folder, String fileName, byte[] data) {
		return writeFileBytes(new File(folder, fileName).getPath(), data);
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists() && !file.delete())
			file.deleteOnExit();
	}

	/**
	 * Reads a file in blocks of BLOCK_SIZE bytes
	 * @param folder the folder that a relative file name is read from
	 * @return the blocks, none if the file can't be read
	 */
	public static List<byte[]> readFileBlocks(String folder, String fileName) {
		File file = new File(fileName);
		if (!file.isAbsolute())
			file = new File(folder, fileName);
		List<byte[]> blocks = new ArrayList<byte[]>();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[BLOCK_SIZE];
			int count;
			while ((count = in.readNBytes(buffer, 0, BLOCK_SIZE)) > 0)
				blocks.add(Arrays.copyOf(buffer, count));
		} catch (IOException e) {
			Log.error("Unable to read " + file, e);
			blocks.clear();
		}
		return blocks;
	}

	/**
	 * Extracts a zip file into a folder
	 */
	public static void unzipFile(File zipFile, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(folderPath))
					throw new IOException("Entry outside the folder: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.write(target.toPath(), in.readAllBytes());
				}
			}
		}
	}
}
