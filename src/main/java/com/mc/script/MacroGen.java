package com.mc.script;

import com.mc.codegen.GenFile;
import com.mc.common.Config;
import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.Stringtable;
import com.mc.common.dos.ResourceUtil;
import com.mc.obmodel.Device;
import com.mc.obmodel.Muser;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.ResourceCategory;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.Scriptset;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * <p>
 * This class generates all documents necessary to run a macro inside a parent test script
 * </p>
 */
public class MacroGen
{
  ////////////////////////////////////////////////////////////////////////////
  // FINAL
  ////////////////////////////////////////////////////////////////////////////
  private static final String ROOT_ID            = "ID";
  private static final String CODE_BASE          = "code_base";
  private static final String OUTPUT_FILE        = "output_file";
  private static final String DISPLAY_NAME       = "display_name";
  private static final String MACRO_SCRIPT_PACKAGE     = "macro_script_package";
  private static final String MACRO_PACKAGE      = "macro_package";
  private static final String MACRO_CLASS        = "macro_class";
  private static final String ROOT_NODE          = "root";
  private static final String SCRIPT_NODE           = "script";

  private static final String CLASS_ATTR         = "script_class";
  private static final String SCRIPT_HAS_DEVICES = "has_devices";
  private static final String SCRIPT_DEVICE_IDS  = "device_ids";  //Only valid if has devices
  private static final String SCRIPT_HAS_STARTNODE  = "has_startnode";  //Only valid if has devices

  /**
   * On Windows every generated directory and package name is lowercased, so the directory paths
   * and package names built below stay consistent with each other.
   */
  private static boolean      IS_WINDOWS_OS = false;

  static
  {
    if (System.getProperty("os.name").toLowerCase().contains("win"))
    {
      IS_WINDOWS_OS = true;
    }
    else
    {
      IS_WINDOWS_OS = false;
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  // MEMBERS
  ////////////////////////////////////////////////////////////////////////////
  protected boolean              m_isForEnterprise        = true;
  protected ResourceBundle       m_resourceBundle         = null;
  protected Muser                m_currentUser            = null;
  protected String               m_baseDir                = null;
  protected String               m_macroJavaFile          = null;
  protected String               m_macroClassFile         = null;
  protected String               m_macroClass             = null;
  protected String               m_macroPackage           = null;
  protected String               m_macroScriptPackage     = null;
  protected boolean              m_genUniquePath          = false;
  /**
   * Both caches are static and shared by every MacroGen, keyed by "<bundle ID>_<macro device ID>".
   * They are read and written under the lock on m_cacheMacroXML in generateCode.
   */
  protected static Hashtable     m_cacheMacroXML          = null; //XML docs for each Resource Bundle and device
  protected static Hashtable     m_cacheMacroClassName    = null;
  protected boolean              m_newMacroGenerated      = false;

  protected Device               m_macroDevice           = null;
  protected Set<Device>          m_deviceSet             = null;

  static
  {
    m_cacheMacroXML       = new Hashtable();
    m_cacheMacroClassName = new Hashtable();
  }

  ////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Constructor that initializes the MacroGen object
   */
  public MacroGen(ResourceBundle resourceBundle, Muser currentUser, String baseDir, boolean genUniquePath, Device macroDevice, Set<Device> deviceSet)
  {
    m_resourceBundle = resourceBundle;
    m_baseDir        = baseDir;
    m_currentUser    = currentUser;
    m_genUniquePath  = genUniquePath;
    m_macroDevice    = macroDevice;
    m_deviceSet      = deviceSet;
  }

  ////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////////////////////////////////////////////////////
  /**
   * This method determines whether or not to use the Enterprise deviceset associated
   * with the resource bundle.  In non enterprise mode we parse for the
   * monitoring devices. Enterprise mode is the default.
   * @param isEnterprise true to use the enterprise device set, false otherwise.
   */
  public void setIsEnterprise(boolean isEnterprise)
  {
    m_isForEnterprise = isEnterprise;
  }

  /**
   * Retrieves the name of the generated class
   * @return name of the macro class
   */
  public String getMacroClass()
  {
    return m_macroClass;
  }

  /**
   * This generates macro classes from a tree diagrams or scripts
   * properties file.  The properties file is passed to the code generator.
   * @return true if a new script was generated (due to the script
   *              having been changed), and false otherwise.
   */
  public boolean generateCode()
  {
    return generateCode(false);
  }

  /**
   * This generates macro classes from a tree diagrams or scripts
   * properties file.  The properties file is passed to the code generator.
   *
   * @param forceScriptGeneration This is flag to force the script generation.
   * @return true if a new script was generated (due to the script
   *              having been changed), and false otherwise.
   */
  public boolean generateCode(boolean forceScriptGeneration)
  {
    Stringtable globals    = null;
    byte[]      xmlData    = null;
    // Starts as the forced flag. It is later set true when the XML changed or when any sub-script
    // produced new code.
    m_newMacroGenerated    = forceScriptGeneration;

    // Must run first, because the globals below read the package, file and class names it sets.
    setFilePaths(m_genUniquePath);

    // Build up the string table impacting how data will be extracted.
    globals = new Stringtable();
    globals.put(CODE_BASE, Config.getFullPath(Config.getScriptgenFolder()));
    globals.putInt(ROOT_ID, m_resourceBundle.getID());
    globals.put(DISPLAY_NAME, m_resourceBundle.getName());
    globals.put(MACRO_PACKAGE, m_macroPackage);
    globals.put(OUTPUT_FILE, m_macroJavaFile);
    globals.put(MACRO_CLASS, m_macroClass);

    // Generation and compilation for all instances are serialized, because the caches are static.
    synchronized(m_cacheMacroXML)
    {
      try
      {
        // Generate data representing the script.
        DataNode xmlNodes = buildXMLDataNodes(globals);

        //Add in the macro script package if the macro is real.
        if (ResourceUtil.getMacroScriptsets(m_resourceBundle).size()> 0)
        {
          xmlNodes.putString(MACRO_SCRIPT_PACKAGE, m_macroScriptPackage);
        }

        // Convert data into xml
        xmlData = xmlNodes.toXML().getBytes();

        //If the xmlData has changed since the last script generation then
        //force the script generation to regenerate
        if (checkXMLCache(m_resourceBundle, xmlData))
        {
          m_newMacroGenerated = true;
        }

        // With bundle 42 and no macro device this key is "42_0".
        String resID = Integer.toString(m_resourceBundle.getID(), 10) + "_" + getMacroDeviceID();

        //If we generated a new macro, then that means that we need to regenerate
        //the calling script as well, so we need to preserve the latest
        //scriptclass in the cache
        if (m_newMacroGenerated)
        {
          m_cacheMacroClassName.put(resID, m_macroClass);
          ScriptGen.dumpXML(xmlData, "codegen.xmlmacro");
        }
        else
        {
          //other wise we know the scriptclass should just be left along
          m_macroClass = (String)m_cacheMacroClassName.get(resID);
        }

        // Generate script java code
        if (m_newMacroGenerated)
        {
          String file = Config.getFullPath(Config.getScriptgenFolder() + File.separator + Config.get("codegen.macrobody"));
          GenFile.generateAll(xmlNodes, file, m_macroJavaFile, null);
        }
      }
      catch (ParserException pe)
      {
        // The checked parser error becomes an unchecked CodeGenException carrying the parser's
        // display message.
        throw new CodeGenException("CodeGen File Parse Error", pe.getDisplayMessage());
      }

      // Compile if necessary
      if (m_newMacroGenerated)
      {
        // Compiled outside the try but still under the lock, and only when something was
        // regenerated.
        ScriptGen.compileScript(m_baseDir, m_macroJavaFile);
      }
    }
    return m_newMacroGenerated;
  }


  /**
   * This method reviews and XML document and determines if it has changed from the cached version.
   * @param resBundle   The resource bundle that is being checked for changes
   * @param xmlData     This is the xmlData generated by buildXMLDataNodes
   * @return            Returns true if the xmlData changed since the cache has been updated, if false
   *                     then the xmlData was not changed
   */
  public boolean checkXMLCache( ResourceBundle resBundle, byte[] xmlData)
  {
    boolean xmlChanged   = false;
    boolean startFound   = false;

    //this id is going to combine the resourcebundle ID and the ID of the device that is calling
    //or referencing the macro
    //A null device is assumed to have an ID of zero
    String resID = Integer.toString(m_resourceBundle.getID(), 10) + "_" + getMacroDeviceID();

    // The key uses this instance's bundle and macro device, matching the key used in generateCode.
    byte[] oldXML = (byte[])m_cacheMacroXML.get(resID);

    // If xml data is different from the last generated xml data, then we should re-generate the code.
    if ((oldXML == null) || (oldXML.length != xmlData.length))
    {
      xmlChanged = true;
    }
    else
    {
      for (int ii = 0; ii < xmlData.length; ii++)
      {
        if (startFound)
        {
          // From the start of the real data, do a byte to byte comparison.
          if (xmlData[ii] != oldXML[ii])
          {
            xmlChanged = true;
            break;
          }
        }
        else if (ii < (xmlData.length - 6))
        {
          // Try to find the start of the real data.
          if ((xmlData[ii] == (byte)'<') &&
              (xmlData[ii + 1] == (byte)'p') &&
              (xmlData[ii + 2] == (byte)'h') &&
              (xmlData[ii + 3] == (byte)'o') &&
              (xmlData[ii + 4] == (byte)'n') &&
              (xmlData[ii + 5] == (byte)'e'))
          {
            startFound = true;
          }
        }
      }
      // If the marker never appears, the whole arrays are compared instead.
      if (!startFound && !Arrays.equals(xmlData, oldXML))
      {
        xmlChanged = true;
      }
    }

    if (xmlChanged)
    {
      // The cache is updated only on a change and holds this array itself.
      m_cacheMacroXML.put(resID, xmlData);
    }
    return xmlChanged;
  }

  /**
   * This method creates a DataNode tree that represents all the data elements
   * available for accessing while generating our scripts.
   * @param globals The global values needed to help iterate over the data.
   * @return The DataNode tree containing all data gathered while building up the script.
   * @throws ParserException If the method parses attempts to import server XML that can't be parsed.
   */
  public DataNode buildXMLDataNodes(Stringtable globals) throws ParserException
  {
    DataNode      rootNode    = new DataNode(ROOT_NODE);
    DataNode      scriptNode  = null;
    Scriptset       currScript  = null;
    ScriptGen     scriptGen   = null;
    ScriptDevice[]  allDevices  = null;
    ScriptDevice[]  allScriptDevices  = null;
    Vector<Device>  allMonitoringDevices = null;
    ScriptElement[] scriptElements    = null;
    Device[]        scriptDevices = null;
    HashSet<Integer> scriptDeviceIDs = null;
    HashSet<Integer> scriptElementSlots = null;
    Device device         = null;
    String            deviceIDString = null;
    int               length      = 0;
    int               iScript     = 0;
    int               iDevice     = 0;
    int               cntr        = 0;
    boolean           compileScript   = false;
    boolean           newCodeGenerated = false;
    boolean           hasValidDevices  = false;
    boolean           hasStartElement  = false;
    List<Scriptset>   scriptsets  = ResourceUtil.getMacroScriptsets(m_resourceBundle);

    // Store globals
    rootNode.putStringtable(globals);

    // Store all scriptsets.
    length = scriptsets.size();
    for (iScript = 0; iScript < length; iScript++)
    {
      // Reset for each script so one script's devices never carry over to the next.
      compileScript = false;
      scriptDevices = null;

      currScript = scriptsets.get(iScript);
      scriptGen = new ScriptGen(currScript, m_currentUser, m_baseDir, m_genUniquePath, m_deviceSet);
      scriptGen.setTopLevelDevice(m_macroDevice);

      //In enterprise mode the devices of the script are used directly. Otherwise
      //the monitoring devices associated with the script's devices are used.
      if (m_isForEnterprise)
      {
        allDevices = scriptGen.getScript().getScriptDevices();
        // A null device array leaves scriptDevices null, so this script is not compiled.
        if (allDevices != null)
        {
          scriptDevices = new Device[allDevices.length];
          for (int i = 0; i < scriptDevices.length; i++)
          {
            scriptDevices[i] = allDevices[i].getDevice();
          }
        }
      }
      else
      {
        allScriptDevices = scriptGen.getScript().getScriptDevices();
        //Collect all monitoring devices associated with the script's devices
        allMonitoringDevices = new Vector<Device>();
        for (ScriptDevice d1 : allScriptDevices)
        {
          if (d1 != null)
          {
            for (Device d2 : d1.getDevice().getDeviceAssociation().getDevices())
            {
              //If this is a monitoring device, add it to the list
              if (d2 != null && (d2.getDeviceCategory() ==1))
              {
                allMonitoringDevices.add(d2);
              }
            }
          }
        }
        scriptDevices = new Device[allMonitoringDevices.size()];
        allMonitoringDevices.toArray(scriptDevices);
      }
      if (scriptDevices != null)
      {
        // The script is compiled if one of its associated devices is the macro device.
        for (iDevice = scriptDevices.length; --iDevice >= 0;)
        {
          if (scriptDevices[iDevice] != null)
          {
            if (scriptDevices[iDevice].getID() == getMacroDeviceID())
            {
              compileScript = true;
            }
          }
        }

        // If the script doesn't have a device associated with it, then use the first valid device in it's deviceset.
        if ((compileScript == false) && (scriptDevices.length >= 1))
        {
          if (scriptDevices[0] != null)
          {
            scriptGen.setTopLevelDevice(scriptDevices[0]);
            compileScript = true;
          }
        }
      }

      if (compileScript)
      {
        // Create script.java file...
        newCodeGenerated = scriptGen.generateCode();
        if (newCodeGenerated)
        {
          m_newMacroGenerated = true;
        }

        // Record classname generated.
        scriptNode = rootNode.newChild(SCRIPT_NODE, Integer.toString(iScript + 1));
        scriptNode.putString(CLASS_ATTR, scriptGen.getScriptClass());

        // Record whether or not any device is associated with the script, and hence if
        // it should be executed.
        hasValidDevices = (scriptDevices.length > 0);

        //Add all the device IDs associated with this set to the list in case it can be reused
        //Use hash set here to eliminate duplicates.
        scriptDeviceIDs = new HashSet<Integer>();
        for (iDevice = scriptDevices.length; --iDevice >= 0;)
        {
          device = scriptDevices[iDevice];
          if (device != null)
          {
            scriptDeviceIDs.add(device.getID());
          }
        }
        deviceIDString = "";
        // IDs {3, 7} become "3,7", with no trailing comma and in hash-set order rather than array
        // order. No IDs gives an empty string.
        for(Integer id : scriptDeviceIDs) deviceIDString += id + ",";
        if (deviceIDString.length() > 0) deviceIDString = deviceIDString.substring(0,deviceIDString.length()-1);
        scriptNode.putString(SCRIPT_DEVICE_IDS, deviceIDString);
        scriptNode.putBool(SCRIPT_HAS_DEVICES, hasValidDevices);

        //Now determine if the script has a start node.
        //A start node is a script that has an element on the 0 row
        scriptElements = scriptGen.getScript().getScriptElements();
        hasStartElement = false;
        //check if the y position is zero, if so, then the element is on the starting row
        //and collect the slot numbers used by the elements
        scriptElementSlots = new HashSet<Integer>();

        // Any element on row 0 marks a start node; an empty element array leaves it false.
        for (cntr = scriptElements.length; --cntr >= 0;)
        {
          if (scriptElements[cntr].getYPos() == 0)
          {
            hasStartElement = true;
          }
          scriptElementSlots.add(scriptElements[cntr].getSlotNum());
        }

        scriptNode.putBool(SCRIPT_HAS_STARTNODE, hasStartElement);
      }
    }
    return rootNode;
  }

  /**
   * This method generates the per-device based subdirectory structure that will house the generated script source code.
   * @param genUniqueFile true if we should generate a unique file, and false otherwise.
   */
  public void setFilePaths(boolean genUniqueFile)
  {
    String uniqueID = "";
    String fileName = getMacroFile();
    // Without a unique path the same file and class names are reused on every run.
    if (genUniqueFile)
    {
      uniqueID = ScriptGen.getUniqueFileID(fileName, ".java", ".class", true);
    }

    m_macroJavaFile      = fileName + "_" + uniqueID + ".java";
    m_macroClassFile     = fileName + "_" + uniqueID + ".class";
    // Called only to create the directory; the returned path is not needed here.
    getMacroScriptDir();
    m_macroPackage       = getMacroPackage();
    m_macroScriptPackage = getMacroScriptPackage();
    // For device 5 and unique ID "3" this is the cleaned bundle name followed by "_5_3".
    m_macroClass         = ScriptGen.getCleanName(m_resourceBundle.getName()) + "_" + getMacroDeviceID() + "_" + uniqueID;
  }

  /**
   * This method returns the path to the generated macro file.
   * @return The path to the generated macro file.
   */
  public String getMacroFile()
  {
    // No extension here; setFilePaths appends ".java" or ".class".
    return getMacroDir() + "/" + ScriptGen.getCleanName(m_resourceBundle.getName()) + "_" + getMacroDeviceID();
  }

  /**
   * This method returns the path to the generated macro script directory, creating it if needed.
   * Always return path with forward slashes.
   * @return The path to the generated macro script directory.
   */
  public String getMacroScriptDir()
  {
    String macroScriptDir = getMacroDir() + "/" + ScriptGen.getCleanName(m_resourceBundle.getName());
    if (IS_WINDOWS_OS)
    {
      macroScriptDir = macroScriptDir.toLowerCase();
    }
    File dirPath = new File(macroScriptDir);
    dirPath.mkdirs();
    return macroScriptDir;
  }

  /**
   * This returns the path to the directory that will house all generated
   * source code for the macro.
   * Always return path with forward slashes.
   */
  public String getMacroDir()
  {
    // Forward slashes are used on every platform.
    return m_baseDir + "/" + getMacroPath("/");
  }

  /**
   * This method return the package for all the macro script source classes
   * @return The package name for of the generated macro subscripts
   */
  public String getMacroScriptPackage()
  {
   String cleanPath = getMacroPackage() + "." + ScriptGen.getCleanName(m_resourceBundle.getName());
    if (IS_WINDOWS_OS)
    {
      cleanPath = cleanPath.toLowerCase();
    }
    return cleanPath;
  }


  /**
   * This returns the package name for generated source code.
   * @return The package used by the generated source code.
   */
  public String getMacroPackage()
  {
    return getMacroPath(".");
  }

  /**
   * This method returns a string representing the relative path to the class or directory of the macro
   * @param separator represents the slash or dot is the  nested folder directory
   * @return Returns an string representing the relative path to the table for folders
   */
  private String getMacroPath(String separator)
  {
    StringBuffer      cleanPath = new StringBuffer();
    ResourceCategory  folder    = m_resourceBundle.getResourceCategory();
    // Walks from the bundle's category up to the root, prepending each cleaned name. The walk
    // stops when no category is found for the parent ID.
    while (folder != null)
    {
      cleanPath.insert(0, separator + ScriptGen.getCleanName(folder.getCategoryname()));
      folder = (ResourceCategory)m_resourceBundle.getDataAccess().findObject(
                                         ResourceCategory.class,
                                         folder.getParentResourceCategoryID());
    }
    // Library "Lib" with categories Root > Sub and "/" gives "macros/Lib/Root/Sub". Each segment
    // already starts with the separator, so no separator is doubled.
    cleanPath.insert(0, "macros" + separator + ScriptGen.getCleanName(m_resourceBundle.getResourceCategory().getResourceLibrary().getName()));
    if (IS_WINDOWS_OS)
    {
      return cleanPath.toString().toLowerCase();
    }
    return cleanPath.toString();
  }

  /**
   * Returns the ID of the macro device, a null device is assumed to have an ID of zero.
   */
  private int getMacroDeviceID()
  {
    // A null macro device makes keys and names use "_0".
    return (m_macroDevice != null) ? m_macroDevice.getID() : 0;
  }

} // End of class.
