package com.mc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the client.
 * 
 * They are read from the file mc.properties in the install folder (the system property mc.home, by
 * default the working folder), or from the file that the system property mc.config names. A system
 * property of the same key (-Dkey=value) overrides the file.
 */
public class Config {

	public static final String HOME_PROPERTY = "mc.home";
	public static final String CONFIG_PROPERTY = "mc.config";
	public static final String CONFIG_FILE_NAME = "mc.properties";

	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties(defaults());
			String fileName = System.getProperty(CONFIG_PROPERTY);
			File file = fileName != null ? new File(fileName) : new File(getInstallDir(), CONFIG_FILE_NAME);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					System.err.println("Unable to read settings " + file + ": " + e);
				}
			}
		}
		return properties;
	}

	/**
	 * @return the settings that hold where neither the file nor a system property gives them
	 */
	private static Properties defaults() {
		Properties defaults = new Properties();
		// the legacy script generator: output folder, templates (in the scriptgen folder), and the class
		// path that generated scripts compile against: the client's own (entries split by ';')
		defaults.setProperty("codegen.basedir", "scriptgen");
		defaults.setProperty("codegen.scriptbody", "scriptbody.gen");
		defaults.setProperty("codegen.macrobody", "macrobody.gen");
		defaults.setProperty("codegen.classpath", System.getProperty("java.class.path", "").replace(File.pathSeparatorChar, ';'));
		return defaults;
	}

	/**
	 * Forgets the settings read, so that the next call reads them again
	 */
	public static synchronized void reload() {
		properties = null;
	}

	/**
	 * @return the setting, or null
	 */
	public static String get(String key) {
		String value = System.getProperty(key);
		if (value == null)
			value = getProperties().getProperty(key);
		return value == null ? null : value.trim();
	}

	public static String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	public static int get(String key, int defaultValue) {
		String value = get(key);
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean get(String key, boolean defaultValue) {
		String value = get(key);
		if (value == null || value.length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value);
	}

	/**
	 * @return the folder the client is installed in
	 */
	public static String getInstallDir() {
		return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsolutePath();
	}

	/**
	 * @return the folder that holds the install folder
	 */
	public static String getBaseInstallDir() {
		File parent = new File(getInstallDir()).getParentFile();
		return parent == null ? getInstallDir() : parent.getAbsolutePath();
	}

	/**
	 * @return the path resolved against the install folder, unless it is absolute
	 */
	public static String getFullPath(String path) {
		if (path == null)
			return getInstallDir();
		File file = new File(path);
		if (file.isAbsolute())
			return file.getPath();
		return new File(getInstallDir(), path).getPath();
	}

	/**
	 * @return the full path where that exists, else the path as given
	 */
	public static String getValidFullPath(String path) {
		String fullPath = getFullPath(path);
		return new File(fullPath).exists() ? fullPath : path;
	}

	/**
	 * @return the folder of that kind, relative to the install folder (setting folder.&lt;kind&gt;)
	 */
	public static String getVersionedFolder(String kind, String defaultFolder) {
		return get("folder." + kind, defaultFolder);
	}

	/**
	 * @return the folder of the API jar files, relative to the install folder
	 */
	public static String getJarsFolder() {
		return getVersionedFolder("jars", "jars");
	}

	/**
	 * @return the folder of the code-generation templates, relative to the install folder
	 */
	public static String getScriptgenFolder() {
		return getVersionedFolder("scriptgen", "scriptgen");
	}
}
