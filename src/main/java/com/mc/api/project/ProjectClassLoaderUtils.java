package com.mc.api.project;

import com.mc.afsclient.AFSUtilities;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the folders of projects in the workspace and builds the class path of a project: its compiled
 * classes, its libraries and those of the projects it depends on.
 */
public class ProjectClassLoaderUtils {

	/** Characters that stand in a URL path without escaping, besides letters and digits */
	private static final String PATH_CHARACTERS = "-_.!~*'():@&=+$,;";

	/**
	 * An open connection to a class or resource, with the class path entry it was found in.
	 */
	public static class URLClassConnection {
		private final URL base;
		private final URLConnection connection;

		public URLClassConnection(URL base, URLConnection connection) {
			this.base = base;
			this.connection = connection;
		}

		/**
		 * @return the class path entry
		 */
		public URL getBase() {
			return base;
		}

		public URLConnection getConnection() {
			return connection;
		}

		public URL getURL() {
			return connection.getURL();
		}

		public InputStream getInputStream() throws IOException {
			return connection.getInputStream();
		}
	}

	/**
	 * Encodes a path for use in a URL: the separators become "/", and the characters a URL path cannot
	 * hold are escaped as UTF-8 bytes (%xx).
	 * 
	 * @param isFilePath whether the path is separated by the file separator of this system, rather than
	 *            by "/"
	 */
	public static String encodePath(String path, boolean isFilePath) {
		// With isFilePath on a system whose separator is "\", a "/" in the path is not a separator
		// and is escaped as %2F.
		char separator = isFilePath ? File.separatorChar : '/';
		StringBuilder encoded = new StringBuilder(path.length() + 16);
		for (char c : path.toCharArray()) {
			if (c == separator)
				encoded.append('/');
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| PATH_CHARACTERS.indexOf(c) >= 0)
				encoded.append(c);
			else {
				// Each byte becomes two hex digits. The mask after the shift is needed because
				// bytes are signed, so (b >> 4) of 0xC3 would otherwise be negative. For example,
				// "é" gives the bytes C3 A9 and is written "%C3%A9", and a space is written "%20".
				for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
					encoded.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
			}
		}
		return encoded.toString();
	}

	/**
	 * @return the folder of the project in the user's workspace
	 * @throws FileNotFoundException if it does not exist
	 */
	public static File getProjectFolder(DataAccess dataAccess, String projectName) throws FileNotFoundException {
		File folder = new File(NameUtils.getWorkspaceFolder(dataAccess), NameUtils.toPackageName(projectName));
		if (!folder.isDirectory())
			throw new FileNotFoundException("No folder " + folder + " for project " + projectName);
		return folder;
	}

	/**
	 * @return the parsed project.xml of the project in the folder
	 */
	public static ProjectParser getParsedProject(File projectFolder) throws FileNotFoundException, ParserException {
		File projectFile = new File(projectFolder, Project.projectXMLFile);
		if (!projectFile.isFile())
			throw new FileNotFoundException("No " + Project.projectXMLFile + " in " + projectFolder);
		ProjectParser parser = new ProjectParser(projectFile);
		parser.parse();
		return parser;
	}

	/**
	 * @return the folder of the project's compiled classes
	 */
	public static URL retrieveBinFolder(File projectFolder) throws MalformedURLException {
		String url = new File(projectFolder, Project.OUTPUT_CLASSES_FOLDER).toURI().toString();
		// A class loader takes a URL ending in "/" as a folder and any other URL as a JAR. toURI()
		// adds the slash only for a folder that exists, so it is added here for a bin folder not
		// made yet.
		return new URL(url.endsWith("/") ? url : url + "/");
	}

	/**
	 * @return the JAR files of the project's library folders (lib, lib/da and lib/user)
	 */
	public static List<URL> retrieveLibs(File projectFolder) throws MalformedURLException {
		List<URL> libs = new ArrayList<URL>();
		File libFolder = new File(projectFolder, AFSUtilities.LIB_FOLDER);
		for (File folder : new File[] { libFolder, new File(libFolder, AFSUtilities.LIB_DA_FOLDER),
				new File(libFolder, AFSUtilities.LIB_USER_FOLDER) }) {
			// This is null when the folder is missing or is not a folder; such a folder adds
			// nothing.
			File[] jars = folder.listFiles();
			if (jars == null)
				continue;
			// listFiles() has no set order. Sorting by name makes the class path the same on every
			// run, and so also which of two JARs holding the same class wins. The order is lib,
			// then lib/da, then lib/user.
			Arrays.sort(jars);
			for (File jar : jars) {
				// Only files count, so the da and user folders inside lib are skipped here and
				// listed in their own turn. The ".jar" test ignores case.
				if (jar.isFile() && jar.getName().toLowerCase().endsWith(".jar"))
					libs.add(jar.toURI().toURL());
			}
		}
		return libs;
	}

	/**
	 * @return the class path of the project: its classes and libraries, followed by those of the projects
	 *         it depends on, found in the workspace by their names in the object model
	 */
	public static List<URL> retrieveClasspath(DataAccess dataAccess, File projectFolder, ProjectParser parser)
			throws IOException, ParserException {
		List<URL> classpath = new ArrayList<URL>();
		addClasspath(dataAccess, projectFolder, parser, classpath, new HashSet<Integer>());
		return classpath;
	}

	private static void addClasspath(DataAccess dataAccess, File projectFolder, ProjectParser parser, List<URL> classpath,
			Set<Integer> projectsDone) throws IOException, ParserException {
		// The project is marked before its dependencies are walked. A dependency that leads back
		// to it, or a project reached twice, is therefore added only once.
		projectsDone.add(parser.getProjectID());
		classpath.add(retrieveBinFolder(projectFolder));
		classpath.addAll(retrieveLibs(projectFolder));
		// The walk is depth first: each dependency is followed by its own dependencies before the
		// next dependency of this project.
		for (Integer projectID : parser.getDependentProjectIDs()) {
			if (projectsDone.contains(projectID))
				continue;
			com.mc.obmodel.Project project = dataAccess.findObject(
					com.mc.obmodel.Project.class, projectID);
			// An ID unknown to the object model is only logged. A known project without a folder
			// or project.xml throws and fails the whole class path.
			if (project == null) {
				Log.error("Project " + projectID + " that project " + parser.getProjectID() + " depends on is unknown");
				continue;
			}
			File folder = getProjectFolder(dataAccess, project.getName());
			addClasspath(dataAccess, folder, getParsedProject(folder), classpath, projectsDone);
		}
	}
}
