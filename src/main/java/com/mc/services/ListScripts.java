package com.mc.services;

import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.script.ScriptParameter;
import com.mc.api.testcase.codegen.TestCaseParser;
import com.mc.api.util.NameUtils;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ParserException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List all the test cases with their devices and parameters.
 * 
 * @see ProjectParser
 */

public class ListScripts {
  /**
   * Element and attribute names of the XML file written by main.
   */
  private static final String SCRIPTS_KEY = "scripts";
  private static final String SCRIPTS_DESCRIPTION_KEY = "description";
  private static final String SCRIPT_KEY = "script";
  private static final String SCRIPT_PATH_KEY = "path";
  private static final String DEVICES_KEY = "devices";
  private static final String DEVICE_KEY = "device";
  private static final String DEVICES_MCD_KEY = "mcd";
  private static final String DEVICES_NAME_KEY = "name";
  private static final String PARAMS_KEY = "parameters";
  private static final String PARAM_KEY = "parameter";
  private static final String PARAM_NAME_KEY = "name";
  private static final String PARAM_TYPE_KEY = "type";
  private static final String PARAM_DEFAULT_KEY = "default";
  private static final String SLOTS_KEY = "slots";
  private static final String SLOT_KEY = "slot";
  private static final String SLOT_ID_KEY = "id";
  private static final String SLOT_NAME_KEY = "name";

  // filters and comparators for listing test case class and source files
  private static final FileFilter folderFilter = new FileFilter() {
    public boolean accept(File file) {
      return file.isDirectory();
    }
  };

  /**
   * Accepts only top-level compiled test cases. A "$" in the name marks an inner class, and the
   * path must run through both bin/classes and test_cases.
   */
  private static final FileFilter testCaseFilter = new FileFilter() {
    public boolean accept(File file) {
      String name = file.getName();
      String path = file.getAbsolutePath();
      return !file.isDirectory() && !name.contains(innerClassSeparator) &&
          name.endsWith(classExtension) && path.contains(classFolder) &&
          path.contains(testCaseFolder);
    }
  };

  /**
   * Same rule as testCaseFilter, applied to .java files under src.
   */
  private static final FileFilter testCaseInSrcDirFilter = new FileFilter() {
    public boolean accept(File file) {
      String name = file.getName();
      String path = file.getAbsolutePath();
      return !file.isDirectory() && !name.contains(innerClassSeparator) && 
              name.endsWith(javaExtension) && path.contains(srcFolder) &&
              path.contains(testCaseFolder);
    }
  };

  /**
   * Case-insensitive, so "a/X" and "A/y" sort together whatever the platform's file ordering.
   */
  private static final Comparator<String> pathComparator = new Comparator<String>() {
    public int compare(String s1, String s2) {
      return s1.compareToIgnoreCase(s2);
    }
  };

  // extension of a class file.
  private static final String classExtension = ".class";

  // extension of a java file.
  private static final String javaExtension = ".java";
  
  // used to check that the class file is an inner class.
  private static final String innerClassSeparator = "$";
  
  // context (folder path) under which we search for class files.
  private static final String classFolder = File.separator + "bin" +
                                             File.separator + "classes" +
                                             File.separator;

  // context (folder path) under which we search for java files.
  private static final String srcFolder = File.separator + "src" +
                                             File.separator;

  // Path of the test case folder
  private static final String testCaseFolder = File.separator + "test_cases" +
                                                File.separator;

  // data caches
  private static final Map<String, ProjectParser> projectParsers = new 
                           HashMap<String, ProjectParser>();

  /**
   * @param args
   *            <filename> IN - The path to output the list of test scripts to.
   */
  public static void main(String args[]) {
    // With the wrong number of arguments, file stays null. The error text is then set on the
    // document, but nothing is written.
    File file = null;
    Document document = new DocumentImpl();
    Element root = document.createElement(SCRIPTS_KEY);
    Element descriptionElement = document.createElement(SCRIPTS_DESCRIPTION_KEY);
    // This text is overwritten with a status message before the document is written.
    Node description = document.createTextNode("description");

    descriptionElement.appendChild(description);
    root.appendChild(descriptionElement);
    document.appendChild(root);

    if (args.length != 1) {
      Log.error("ListScripts",
          "Wrong number of arguments passed to ListScripts");
      Log.error("ListScripts", "Usage: ListScripts <filePath>");
      description.setNodeValue("Wrong number of arguments passed to ListScripts"
                               + "\nUsage: ListScripts <filePath>");
    } else {
      String strFilePath = args[0];
      try {
        file = new File(strFilePath);
        if (!file.exists()) {
          // An IOException here is only logged. file is already set, so the listing still runs.
          file.createNewFile();
        }
      } catch (IOException e) {
        Log.error(e);
      }
    }

    if (file != null) {
      File workspaceFolder = NameUtils.getWorkspaceFolder(Config.get("access.uname"));
      Map<String, Element> scriptElements = new HashMap<String, Element>();
      
      //Iterate through the workspace collecting test cases
      for (File testCaseFile : listFilesRecurse(workspaceFolder, testCaseFilter)) {
        //Calculate the script path in a user friendly format (test_case.path)
        String path = getTestCasePath(testCaseFile, workspaceFolder);
        // The path starts with the project folder name followed by "/". For "proj/test_cases/a/T",
        // this gives "proj". A path without "/" makes substring throw.
        String projectDirName = path.substring(0, path.indexOf("/"));
        File projectFolder = new File(workspaceFolder, projectDirName);        
        ProjectParser projectParser = getProjectParser(projectFolder);
        
        //Fetch the corresponding source file for test case
        String relativePath = path.substring(path.indexOf("/"));
        File sourceFile = new File(projectFolder, "src" + File.separator + 
                             projectParser.getContentPath() + File.separator + 
                             relativePath + ".java");
        // This is null when the source is missing or fails to parse. The parameters and slots
        // elements are then written empty.
        TestCaseParser testCaseParser = getTestCaseParser(sourceFile);
        
        //Add script element, with its devices, parameters and slots.
        Element scriptElement = document.createElement(SCRIPT_KEY);
        scriptElement.setAttribute(SCRIPT_PATH_KEY, NameUtils.toUserFriendlyName(path));
        // Keyed by path, so a second test case with the same path replaces the first in the
        // output.
        scriptElements.put(path, scriptElement);
        populateProjectDevices(projectParser, scriptElement);
        populateScriptParameters(testCaseParser, scriptElement);
        populateScriptSlots(testCaseParser, scriptElement);
      }
      
      //Add the script elements (sorted by path) to the root node.
      List<String> paths = new ArrayList<String>(scriptElements.keySet());
      // HashMap order is undefined, so paths are sorted to give a stable output order.
      Collections.sort(paths, pathComparator);
      for (String path : paths) {
        root.appendChild(scriptElements.get(path));
      }
      description.setNodeValue("Scripts retrieved successfully");

      // serialize XML document to file
      try {
        FileOutputStream fos = new FileOutputStream(file);
        // UTF-8 output with one-space indentation.
        OutputFormat of = new OutputFormat("XML", "UTF-8", true);
        of.setIndent(1);
        of.setIndenting(true);

        XMLSerializer serializer = new XMLSerializer(fos, of);
        // As a DOM serializer
        serializer.asDOMSerializer();
        serializer.serialize(document.getDocumentElement());
        fos.flush();
        fos.close();

      } catch (FileNotFoundException e) {
        Log.error(e);
      } catch (IOException e) {
        Log.error(e);
      }

      Log.debug3("ListScripts", "Completed. Output file=" + file.getPath());
    }

  }

  /**
   * Get the project parser associated to a project folder. This method checks
   * the current cache and parses the project.xml if it is currently not present.
   * 
   * @param projectFolder The folder of the project we wish to get the parser.
   * @return The ProjectParser of the project (null if the project folder does not exist).
   */
  private static synchronized ProjectParser getProjectParser(File projectFolder) {
    // The cache is keyed by folder name only, so two folders with the same name share one parser.
    // Synchronized because the cache is a plain HashMap.
    ProjectParser parser = projectParsers.get(projectFolder.getName());
    if (parser == null && projectFolder.exists()) {
      File projectXML = new File(projectFolder, "project.xml");
      parser = new ProjectParser(projectXML);
      try {
        // A parse failure is only logged, and the parser is still cached and returned. null comes
        // back only when the folder is missing.
        parser.parse();
      } catch (ParserException e) {
        Log.error(e);
      }
    }
    if (parser != null) {
      projectParsers.put(projectFolder.getName(), parser);
    }
    return parser;
  }
  
  /**
   * Build a test case parser from the given source file. Handles the test case
   * parsing exception by logging the error.
   * 
   * @param sourceFile The source file to parse.
   * @return the test case parser (will be null on exception).
   */
  private static TestCaseParser getTestCaseParser(File sourceFile) {
    // Returns null when the file is missing or parsing throws ParserException.
    TestCaseParser parser = null;
    if (sourceFile.exists()) {
      try {
        parser = new TestCaseParser(sourceFile);
        parser.parse();
      } catch (ParserException e) {
        Log.error(e);
        parser = null;
      }
    }
    return parser;
  }
  
  /**
   * Populate the devices element of a script element.
   * 
   * @param parser The parser corresponding to the script project.
   * @param scriptElement The script element to populate with devices.
   */
  private static void populateProjectDevices(ProjectParser parser, Element scriptElement) {
    Element devicesElement = scriptElement.getOwnerDocument().
                               createElement(DEVICES_KEY);

    if (parser != null) {
      for (int mcd : parser.getDeviceMCDs()) {
        Element deviceElement = scriptElement.getOwnerDocument().
                                  createElement(DEVICE_KEY);
        deviceElement.setAttribute(DEVICES_MCD_KEY, Integer.toString(mcd));
        // Display name built from the number, e.g. MCD 3 becomes "MCD 3".
        deviceElement.setAttribute(DEVICES_NAME_KEY, "MCD " + mcd);
        devicesElement.appendChild(deviceElement);
      }
    }
    scriptElement.appendChild(devicesElement);
  }
  
  /**
   * Populate the parameters element of a script element.
   * 
   * @param parser The parser corresponding to the script project.
   * @param scriptElement The script element to populate with parameters.
   */
  private static void populateScriptParameters(TestCaseParser parser, Element scriptElement) {
    Element paramsElement = scriptElement.getOwnerDocument().
                              createElement(PARAMS_KEY);
    if (parser != null) {
      for (ScriptParameter<?> param : parser.getParameters()) {
        Element paramElement = scriptElement.getOwnerDocument().
                                 createElement(PARAM_KEY);
        paramElement.setAttribute(PARAM_NAME_KEY, param.getName());
        // Simple class name only, e.g. "Integer", without the package.
        paramElement.setAttribute(PARAM_TYPE_KEY, param.getType().getSimpleName());
        paramElement.setAttribute(PARAM_DEFAULT_KEY, param.getValueAsString());
        paramsElement.appendChild(paramElement);
      }
    }
    scriptElement.appendChild(paramsElement);
  }
  
  /**
   * Populate the slots element of a script element.
   * 
   * @param parser The parser corresponding to the script project.
   * @param scriptElement The script element to populate with slots.
   */
  private static void populateScriptSlots(TestCaseParser parser, Element scriptElement) {
    Element slotsElement = scriptElement.getOwnerDocument().
                             createElement(SLOTS_KEY);
    if (parser != null) {
      // Slots appear in the iteration order of the map that getSlotNames returns.
      for (Map.Entry<Integer, String> slotEntry : parser.getSlotNames().entrySet()) {
        Element slotElement = scriptElement.getOwnerDocument().
                                createElement(SLOT_KEY);
        slotElement.setAttribute(SLOT_ID_KEY, slotEntry.getKey().toString());
        slotElement.setAttribute(SLOT_NAME_KEY, slotEntry.getValue());
        slotsElement.appendChild(slotElement);
      }
    }
    scriptElement.appendChild(slotsElement);
  }

  /**
   * Get the full path of the test case based on the class file provided.
   * 
   * @param testCaseFile The test case file.
   * @param workspaceFolder The workspace folder containing the project.
   * @return The relative test case path (absolute path - class and project base).
   */
  private static String getTestCasePath(File testCaseFile, File workspaceFolder){
    // Example: workspace /ws and file /ws/proj/bin/classes/test_cases/a/T.class. Stripping the
    // workspace gives /proj/bin/classes/test_cases/a/T.class. Removing "/bin/classes" gives
    // /proj/test_cases/a/T.class. Dropping .class and the leading slashes gives
    // "proj/test_cases/a/T".
    String testCasePath = testCaseFile.getAbsolutePath();
    String workspacePath = workspaceFolder.getAbsolutePath();
    
    String relativePath = testCasePath;
    if (relativePath.startsWith(workspacePath)) {
      relativePath = relativePath.substring(workspacePath.length());
    }
    
    if (relativePath.contains(classFolder) && relativePath.contains(testCaseFolder)) {
      // The span runs from the start of bin/classes to the start of test_cases, so bin/classes
      // must come first in the path. replace removes every occurrence of that span.
      String replacePath = relativePath.substring(relativePath.indexOf(
                               classFolder), relativePath.indexOf(testCaseFolder));
      
      relativePath = relativePath.replace(replacePath, "");
    }
    
    if (relativePath.endsWith(".class")) {
      relativePath = relativePath.substring(0, relativePath.indexOf(".class"));
    }
    relativePath = NameUtils.getNormalizedPath(relativePath);
    
    // Loops, so every leading slash is removed, not just one.
    while (relativePath.startsWith("/")) {
      relativePath = relativePath.substring(1);
    }
    
    return relativePath;
  }
  
  /**
   * Get the full path of the test case based on the java file provided.
   * 
   * @param testCaseFile The test case file.
   * @param workspaceFolder The workspace folder containing the project.
   * @return The relative test case path (absolute path - class and project base).
   */
  private static String getTestCasePathFromSrcPath(File testCaseFile, File workspaceFolder){
    // Same steps as getTestCasePath for a .java file. For /ws/proj/src/test_cases/a/T.java, the
    // result is "proj/test_cases/a/T".
    String testCasePath = testCaseFile.getAbsolutePath();
    String workspacePath = workspaceFolder.getAbsolutePath();    
    String relativePath = testCasePath;    
    if (relativePath.startsWith(workspacePath)) {
      relativePath = relativePath.substring(workspacePath.length());
    }    
    if (relativePath.contains(srcFolder) && relativePath.contains(testCaseFolder)) {
      String replacePath = relativePath.substring(relativePath.indexOf(
                               srcFolder), relativePath.indexOf(testCaseFolder));      
      relativePath = relativePath.replace(replacePath, "");
    }    
    if (relativePath.endsWith(javaExtension)) {
      relativePath = relativePath.substring(0, relativePath.indexOf(javaExtension));
    }
    relativePath = NameUtils.getNormalizedPath(relativePath);
    while (relativePath.startsWith("/")) {
      relativePath = relativePath.substring(1);
    }    
    return relativePath;
  }
  
  /**
   * Depth first: a folder's matches are listed before those of its subfolders. A folder that
   * cannot be listed contributes nothing.
   */
  private static Collection<File> listFilesRecurse(File folder, FileFilter filter){
    Collection<File> files = new ArrayList<File>();

    File[] listOfFiles = folder.listFiles(filter);
    if (listOfFiles != null) {
      files.addAll(Arrays.asList(listOfFiles));
      for (File childFolder : folder.listFiles(folderFilter)) {
        files.addAll(listFilesRecurse(childFolder, filter));
      }
    }

    return files;
  }
  
  /**
   * Returns "" when no compiled test case matches. Names are compared in their user-friendly form,
   * ignoring case.
   */
  public static String getClassNameFromTestCasePath(String testCasePath) {
    String fullClassName = null;
    boolean foundClass = false;
    File workspaceFolder = NameUtils.getWorkspaceFolder(Config.get("access.uname"));
    
    //Iterate through the workspace collecting test cases
    for (File testCaseFile : listFilesRecurse(workspaceFolder, testCaseFilter)) {
      fullClassName = testCaseFile.getAbsolutePath();
      
      //Calculate the script path in a user friendly format (test_case.path)
      String path = getTestCasePath(testCaseFile, workspaceFolder);
      
      if (testCasePath.equalsIgnoreCase(NameUtils.toUserFriendlyName(path))) {
        Log.debug3("", "TestCaseFile: " + testCaseFile);
        // Strip the class folder prefix and extension to get the class name
        if (fullClassName.contains(classFolder)) {
          // Keeps everything after the first bin/classes, so
          // /ws/proj/bin/classes/test_cases/a/T.class yields test_cases/a/T. Platform separators
          // are kept, not turned into dots.
          fullClassName = fullClassName.substring(fullClassName.indexOf(classFolder) + 
                                                                       classFolder.length());
        }
        if (fullClassName.endsWith(".class")) {
          fullClassName = fullClassName.substring(0, fullClassName.indexOf(".class"));
        }
        foundClass = true;
        break;
      }
    }
    
    if (!foundClass) {
      fullClassName = "";
    }
    
    return fullClassName;
  }
  
  /**
   * Returns "" when no source test case matches. The result is relative to the first src folder
   * and keeps platform separators.
   */
  public static String getClassNameFromTestCaseSrcPath(String testCasePath) {
    String fullClassName = null;
    boolean foundClass = false;
    File workspaceFolder = NameUtils.getWorkspaceFolder(Config.get("access.uname"));
    
    //Iterate through the workspace collecting test cases
    for (File testCaseFile : listFilesRecurse(workspaceFolder, testCaseInSrcDirFilter)) {
      fullClassName = testCaseFile.getAbsolutePath();
      
      //Calculate the script path in a user friendly format (test_case.path)
      String path = getTestCasePathFromSrcPath(testCaseFile, workspaceFolder);
      
      if (testCasePath.equalsIgnoreCase(NameUtils.toUserFriendlyName(path))) {
        Log.debug3("", "TestCaseFile: " + testCaseFile);
        // Strip the source folder prefix and extension to get the class name
        if (fullClassName.contains(srcFolder)) {
          fullClassName = fullClassName.substring(fullClassName.indexOf(srcFolder) + 
                                                                       srcFolder.length());
        }
        if (fullClassName.endsWith(javaExtension)) {
          fullClassName = fullClassName.substring(0, fullClassName.indexOf(javaExtension));
        }
        foundClass = true;
        break;
      }
    }
    
    if (!foundClass) {
      fullClassName = "";
    }
    
    return fullClassName;
  }
  

  /**
   * Parses project.xml on every call, bypassing the parser cache. Returns an empty list when the
   * folder is missing or parsing fails. Device numbers are returned as decimal strings.
   */
  public static ArrayList<String> getProjectDeivces(String projectName) {
    File workspaceFolder = NameUtils.getWorkspaceFolder(Config.get("access.uname"));
    File projectFolder = new File(workspaceFolder, projectName);
    ArrayList<String> devices = new ArrayList<String>();
    
    if (projectFolder.exists()) {
      File projectXML = new File(projectFolder, "project.xml");
      ProjectParser parser = new ProjectParser(projectXML);
      try {
        parser.parse();
        for (int mcd : parser.getDeviceMCDs()) {
          devices.add(mcd + "");
        }
      } catch (ParserException e) {
        Log.error(e);
      }
    }
    
    return devices;
  }
}
