/*
 * Turns a stored test script into compiled Java. It links the script's elements, walks them into a
 * DataNode tree whose root holds globals such as package, class and output paths, and serialises
 * that tree to XML. When the XML differs from the copy cached for the same scriptset, or
 * generation is forced, it fills a template through GenFile, compiles the result with javac and
 * can then load an instance through a file class loader. Static caches of XML bytes and class
 * names per scriptset are shared by every instance, and a static lock serialises generateScript
 * and generateCode(). createGlobals must run before the tree is built, because the CSV and image
 * exports read the file paths and class name that setFilePaths sets.
 */
package com.mc.script;

import com.mc.codegen.GenFile;
import com.mc.common.Config;
import com.mc.common.DataNode;
import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.MCFileClassLoader;
import com.mc.common.ParserException;
import com.mc.common.Stringtable;
import com.mc.common.dos.ResourceUtil;
import com.mc.common.util.file.CSVFileReader;
import com.mc.common.util.file.CSVFileWriter;
import com.mc.obmodel.AudioHeader;
import com.mc.obmodel.DataTable;
import com.mc.obmodel.Device;
import com.mc.obmodel.ImageHeader;
import com.mc.obmodel.Muser;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.ResourceBundleParameter;
import com.mc.obmodel.ResourceCategory;
import com.mc.obmodel.ResourceLibrary;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.ScriptFolder;
import com.mc.obmodel.Scriptset;
import com.mc.obmodel.TestsuiteFolder;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ExtractText;
import com.mc.script.commands.element.HelperScriptParam;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.Wait;
import com.mc.test.script.ScriptComponent;
import com.mc.test.script.TestScript;
import com.sun.tools.javac.Main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Also serves as the IElementLink factory handed to ScriptLink, so each linked element is wrapped
 * in a ScriptElementGen bound to this generator.
 */
public class ScriptGen implements IElementLinkFactory {

	public static final int COMMON_PROJECTID = 1;
	
	//Common Strings
	public static final String COMMON_DIR = "BuiltIn";
	
	/**
	 * Folder names that getCleanPath and getMacroDir put at the front of paths, giving package
	 * roots such as projects.scripts.<project>, projects.testsuites.<project> or macros.<library>.
	 */
	public static final String MACRO_DIR = "macros";
	public static final String PROJECT_DIR = "projects";
	public static final String SCRIPTS_DIR = "scripts";
	public static final String TESTSUITES_DIR = "testsuites";

	/**
	 * Keys under which createGlobals and createEmptyGlobals store values on the root DataNode for
	 * the code template to read.
	 */
	private static final String ROOT_ID = "ID";
	private static final String CODE_BASE = "code_base";
	private static final String OUTPUT_DIR = "output_dir";
	private static final String OUTPUT_FILE = "output_file";
	private static final String DISPLAY_NAME = "display_name";
	private static final String SCRIPT_PACKAGE = "script_package";
	private static final String MACRO_PACKAGE = "macro_package";
	private static final String SCRIPT_CLASS = "script_class";
	private static final String SLOT_NUM = "slot_num";
	private static final String PHONE_NUM = "phone_num";
	private static final String NUM_DEVICES = "num_devices";
	
	private static final String IS_MACRO = "is_macro";

	/**
	 * Always written as "true" on the root node by generateCode, whatever m_destReachable holds.
	 */
	private static final String DEST_REACH = "dest_reach";

	private static final String ROOT_NODE = "root";
	private static final String START_NODE = "phone";
	/**
	 * Parent node for elements that no path from the start node reaches; buildXMLDataNodes emits
	 * these after the main chain.
	 */
	private static final String OUT_NODE = "outofscript";
	private static final String COMMAND_NODE = "command";
	private static final String BRANCH_NODE = "branch";
	private static final String HELPER_NODE = "helper";
	private static final String DEVICE_NODE = "device";
	/**
	 * Key of a command's key string; recurseGenXML rewrites it for SendKeys and NavTo with
	 * backslashes and double quotes escaped.
	 */
	public static final String KEY_DATA = "keydata";
	
	/**
	 * These three attributes form the links in the tree: the first element of the whole script,
	 * the first element of the current chain (phone, outofscript or branch node), and each
	 * command's successor, which is -1 when there is none.
	 */
	private static final String FIRST_ELEMENT_NODE = "first_command_id";
	private static final String FIRST_BRANCH_ELEMENT_NODE = "first_branch_command_id";
	private static final String NEXT_ELEMENT_NODE = "next_command_id";
	/**
	 * Header attributes copied onto command and branch nodes so the generated code can refer to
	 * the stored image or audio by ID, version and format.
	 */
	private static final String IMAGE_HEADER_ID = "ImageHeaderId";
	private static final String IMAGE_VERSION = "ImageVersion";
	private static final String IMAGE_FORMAT = "ImageFormat";
	private static final String AUDIO_HEADER_ID = "AudioHeaderId";
	private static final String AUDIO_VERSION = "AidioVersion";
	private static final String AUDIO_FORMAT = "AudioFormat";
	private static final String ID_NODE = "ID";
	private static final String DESC_NODE = "desc";
	private static final String TYPE_NODE = "type";
	private static final String MACRO_NAME_NODE = "macro_name";
	private static final String SCRIPT_NAME_NODE = "script_name";
	private static final String SUPPORTS_RETURN = "supportsReturn";
	private static final String LINK_ONE_NODE = "link_one";
	private static final String LINK_TWO_NODE = "link_two";

	/**
	 * Last XML bytes generated for each scriptset, shared by all instances; checkXMLCache compares
	 * new XML against this to decide whether Java must be regenerated.
	 */
	protected static Hashtable m_cacheScriptXML = new Hashtable();
	/**
	 * Class name of the last generated class for each scriptset, reused when the XML is unchanged
	 * so the class compiled earlier is the one loaded.
	 */
	protected static Hashtable m_cacheScriptClassName = new Hashtable();
	
	/**
	 * Set once when the class loads, from the os.name property; when true, script packages, paths
	 * and the macro folder are lower-cased.
	 */
	private static boolean IS_WINDOWS_OS;
    static {
        if ((System.getProperty("os.name").toLowerCase()).contains("win")) {
            IS_WINDOWS_OS = true;
        } else {            
            IS_WINDOWS_OS = false;
        }
    }
    
	/**
	 * Static lock taken by generateScript and generateCode(), so generation and loading run one at
	 * a time across all instances; nested generateCode() calls on the same thread reenter it.
	 */
	private static final Object s_lock = new Object();

	//Full or Relative paths
    protected String   m_baseDir;						//Base output directory for the generated code
    /**
     * Set by setFilePaths to the clean path plus any unique suffix plus .java; the DataSet and
     * Images folders are created next to this file.
     */
    protected String   m_scriptJavaFile;				//Java code file location: m_baseDir + classpath + ScriptClass.java
    protected String   m_scriptClassFile;
	protected String   m_scriptClassLoad;				//Java class location, used for Class.forname(): className.className' name' *without* base_dir (e.g. "projects.scripts.recordplaybackproject.checkcustombusy.checkcustombusy")
    protected String   m_scriptPackage;					//Java package (dir structure + project, scripts, macro folder) (e.g. "projects.scripts.recordplaybackproject.checkcustombusy")
    protected String   m_scriptClass;					//Java class name (e.g. "checkcustombusy")
    protected String   m_macroDir;						//Specifies the whole directory where macros are stored including baseDir. (eg: c:\...\MobileCenter\scriptgen\macros)
    protected String   m_macroPackage;					//Java (macro) Package without baseDir. Its root under "scriptgen". (eg: macros)
    protected Hashtable m_macroClasses = new Hashtable(); //Key = resourcebundle, Value = Java class name
    protected Hashtable m_scriptClasses = new Hashtable();
    /**
     * Filled with every linked element by buildXMLDataNodes; recurseGenXML removes each element as
     * it emits it, so whatever remains was not reached from the start node.
     */
    protected Vector m_outOfScriptElements = new Vector(); //objects of type IElementLink
    protected boolean  m_destReachable  = false;  //set when an element without a next or return link is reached
    /**
     * When true, file names get a numeric suffix to avoid clashing with existing files, and
     * exported CSV and image files are deleted at JVM exit with absolute paths recorded.
     */
    protected boolean  m_genUniquePath;
    
    protected boolean   m_newScriptGenerated  = false; //false means the scripts xml is found in m_cacheScriptXML, otherwise you got a new script
    /**
     * ID of the first element of the script; -1 until set by the constructor that takes a start
     * element or by the first recurseGenXML call.
     */
    protected int m_iStartElementID = -1;
    
    /**
     * Devices available to generation; passed to MacroGen and, in non-enterprise mode, searched by
     * ID in generateMacro.
     */
    protected Set<Device> m_deviceSet;
    
    protected ArrayList<Integer> m_previewRunScriptElementIDs;  //IDs of WaitImage, SendKeys, NavTo, WaitText and WaitEvent commands.
    														//Used for Run Script preview.
    protected Device m_topLevelDevice;
    /**
     * Copied from generateCode(boolean) and passed to MacroGen so that forcing a script also
     * forces the macros it uses.
     */
    private boolean m_forceScriptGeneration;
    /**
     * Element ID to the recorded path of the CSV written for that element's data table.
     */
    protected HashMap<Integer, String> m_dataSetFileMap = new HashMap<Integer, String>();
    /**
     * Element ID to the recorded path of the thumbnail exported for record/playback elements.
     */
    protected HashMap<Integer, String> m_keyImageMap = new HashMap<Integer, String>();
    /**
     * Chooses how generateMacro finds a macro's device: through the slot map and script devices
     * when true, through device associations when false.
     */
    protected boolean m_isForEnterprise = true;
    
    protected Muser             m_currentUser;
    protected ScriptLink        m_scriptLink;
    protected Script            m_script;
    
	/**
	 * Slot number to device; getDevice and generateMacro consult it before the script's own device
	 * list.
	 */
	protected Map<Integer, Device> m_slotDeviceMap;
	
	/**
	 * When false, macros referenced by elements are not generated and getMacroDir does not create
	 * the macros folder.
	 */
	private boolean m_generateMacros = true;
	
    /**
     * Fixes the start element ID up front, so recurseGenXML does not take it from the first chain
     * it walks.
     */
    public ScriptGen(ScriptLink scriptLink, ScriptElement startElement, Muser currentUser, String baseDir, boolean genUniquePath, Set<Device> deviceSet, Map<Integer, Device> slotDeviceMap){
    	this(scriptLink, currentUser, baseDir, genUniquePath, deviceSet, slotDeviceMap);
    	m_iStartElementID = startElement.getID();
    }
    
    /**
     * Uses a ready-made ScriptLink, so buildXMLDataNodes skips linking. A null baseDir falls back
     * to the configured codegen base directory.
     */
    public ScriptGen(ScriptLink scriptLink, Muser currentUser, String baseDir, boolean genUniquePath, Set<Device> deviceSet, Map<Integer, Device> slotDeviceMap){
		m_scriptLink     = scriptLink;
		m_currentUser    = currentUser;
		m_slotDeviceMap	= slotDeviceMap;
		m_script         = scriptLink.getScript();
        m_genUniquePath  = genUniquePath;
        if (baseDir!=null) {
            m_baseDir = baseDir;
        } else {
            m_baseDir = Config.getFullPath(Config.get("codegen.basedir"));
        }
        // Backslashes become forward slashes, so the '/' joins used later give consistent paths on
        // Windows.
        m_baseDir = m_baseDir.replaceAll("\\\\", "/");
        
        m_previewRunScriptElementIDs = new ArrayList<Integer>();
        m_deviceSet = deviceSet;
    }
    
    public void setIsEnterprise(boolean b){
    	m_isForEnterprise = b;
    }
    
    /**
     * Delegates to the Script constructor and then records the user; m_scriptLink stays null, so
     * the link is built together with the tree.
     */
    public ScriptGen(Script script, Muser currentUser, String baseDir, boolean genUniquePath, Set<Device> deviceSet){
    	this(script, baseDir, genUniquePath, deviceSet);
		m_currentUser    = currentUser;
    }
    
    /**
     * Leaves the user, slot map and link unset; generateScript(Script) uses this constructor for
     * nested scripts.
     */
    public ScriptGen(Script script, String baseDir, boolean genUniquePath, Set<Device> deviceSet){
        m_script         = script;
        m_genUniquePath  = genUniquePath;
        if (baseDir!=null) {
            m_baseDir = baseDir;
        } else {
            m_baseDir = Config.getFullPath(Config.get("codegen.basedir"));
        }
        m_baseDir = m_baseDir.replaceAll("\\\\", "/");
        
        m_previewRunScriptElementIDs = new ArrayList<Integer>();
        m_deviceSet = deviceSet;
    }
    
    /**
     * Picks the checked-out version only when this same user object has checked it out, and the
     * latest version otherwise.
     */
    public ScriptGen(Scriptset scriptset, Muser currentUser, String baseDir, boolean genUniquePath, Set<Device> deviceSet){
        m_currentUser    = currentUser;
        m_genUniquePath  = genUniquePath;
        // The user check compares references, not IDs, so an equal but distinct Muser object
        // selects the latest version.
        if (scriptset.getIsCheckedOut() && scriptset.getCheckedOutMuser() == currentUser){
            m_script = scriptset.getCheckedOutScript();
        } else{
            m_script = scriptset.getLatestScript();
        }
        if (baseDir!=null) {
            m_baseDir = baseDir;
        } else {
            m_baseDir = Config.getFullPath(Config.get("codegen.basedir"));
        }
        m_baseDir = m_baseDir.replaceAll("\\\\", "/");
        
        m_previewRunScriptElementIDs = new ArrayList<Integer>();
        m_deviceSet = deviceSet;
    }
    
    public Script getScript() {
        return m_script;
    }
    
    public String getScriptClass() {
    	return m_scriptClass;
    }
    
    public String getScriptPackage() {
    	return m_scriptPackage;
    }
    
    public String getScriptJavaFile() {
    	return m_scriptJavaFile;
    }
    /**
     * The clean directory path plus the script name, without suffix or extension, as set by
     * setFilePaths.
     */
    public String getScriptJavaDir(){
    	return m_scriptJavaDir;
    }
    
    public Set<Device> getDeviceSet() {
		return m_deviceSet;
	}
    
    /**
     * Generates the code, compiles it if needed and loads the class, all under the static lock,
     * and returns a new instance. Load failures surface as CodeGenException.
     */
    public TestScript generateScript() {
        TestScript testScript = null;
        synchronized (s_lock) {
            generateCode();
            // Loads with this generator's own class loader as parent, using the class load name
            // that generateCode set or restored from the cache.
            testScript = loadScript(m_scriptClassLoad, getClass().getClassLoader(),
                		                   m_baseDir);
        }
    	return testScript;
    }

    /**
     * Generates without forcing, so XML unchanged since the last run reuses the cached class and
     * nothing is recompiled.
     */
    public boolean generateCode() {
        boolean rc = false;
        synchronized (s_lock) {
            rc = generateCode(false);
        }
    	return rc;
    }
    /**
     * Returns true when Java was regenerated and compiled. createGlobals sets the paths and names,
     * the tree is built and serialised, and the cache then decides whether to write Java. Nested
     * macro or script generation during the build can also set m_newScriptGenerated, which forces
     * this script to regenerate.
     */
    public boolean generateCode(boolean forceScriptGeneration) {
        m_forceScriptGeneration = forceScriptGeneration;
    	
    	//Get all the globals
		Stringtable globals = createGlobals(); //ID, display_name, script_package, output_dir, output_file, script_class, num_devices, code_base
		
		//Build the XMLTree (all the nodes)
		DataNode xmlNodes = null;
		
		// Held across building, writing and compiling, so two generators cannot interleave on the
		// shared caches or on the same output files.
		synchronized (m_cacheScriptXML) {
	    	try {
	            xmlNodes = buildXMLDataNodes(globals);
	            // Only set when at least one macro class was recorded while the elements were
	            // walked.
	            if(m_macroClasses.size() > 0){
		            xmlNodes.putString(MACRO_PACKAGE, getMacroPackage());
	            }
	            xmlNodes.putString(DEST_REACH, "true");
	            
	            //Generate the XML File, even though it may not be used
	            byte[] xmlData = null;
	            // If the encoding fails, xmlData stays null; UTF-8 is a charset every Java
	            // platform must support.
	            try{
	            	xmlData = xmlNodes.toXML().getBytes("UTF-8");
	            } catch (Exception xe){}
	    		// checkXMLCache returns true, and stores the new bytes, when they differ from the
	    		// last bytes kept for this scriptset.
	    		if (m_script != null && checkXMLCache(m_script.getScriptset(), xmlData)) {
	    			m_newScriptGenerated = true;
	    		}
	            if (m_forceScriptGeneration) {
	                m_newScriptGenerated = true;
	            }           
	            
	            //If the script generated is new, save the XML file and Script class name 
	            if (m_newScriptGenerated) {
	            	// Remember the class name, so a later unchanged run can load this same class.
	            	if(m_script != null)
	            		m_cacheScriptClassName.put(m_script.getScriptset(), m_scriptClass);
	            	// Macros and scripts are dumped to different configured files; dumpXML does
	            	// nothing when the key has no value.
	            	if( (m_script != null) && (ResourceUtil.isMacro(m_script.getScriptset())) ){
	            		dumpXML(xmlData, "codegen.xmlscriptmacro");
	            	} else {
	            		dumpXML(xmlData, "codegen.xmlscript");
	            	}
				} else {
		            // With unchanged XML, the class compiled last time is used, because
		            // setFilePaths may have picked a new unique suffix on this run.
		            m_scriptClass = (String)m_cacheScriptClassName.get(m_script.getScriptset());
		            m_scriptClassLoad = m_scriptPackage + "." + m_scriptClass;
				}

		    	//If the Script has been modified, or if no java files exists yet,
		        //then generate the Java File
		        if (m_newScriptGenerated) {
		        	// The template that GenFile fills from the tree to produce the Java source
		        	// file.
		        	String scriptBody = Config.getFullPath(getScriptgenFolder() + File.separator + Config.get("codegen.scriptbody"));
		            GenFile.generateAll(xmlNodes, scriptBody, m_scriptJavaFile, null);
		        }
	        } catch(ParserException parseEx){
	            // Parse errors from building the tree or from the template are rethrown unchecked,
	            // carrying the parser's display message.
	            throw new CodeGenException("CodeGen File Parse Error",
	                    parseEx.getDisplayMessage());
	        } finally {
	        	xmlNodes = null;
	        }
			
	    	// Compiles the file named by setFilePaths against the base directory; a failure throws
	    	// CodeGenException while the cache lock is held.
	    	if (m_newScriptGenerated) {
	    		compileScript(m_baseDir, m_scriptJavaFile);
	    	} 
		}
    	return m_newScriptGenerated;
    }

    /**
     * Placeholder globals with empty paths and one device, not tied to any script or to
     * setFilePaths.
     */
    public Stringtable createEmptyGlobals() {
		Stringtable globals = new Stringtable();
		globals.put(CODE_BASE, Config.getFullPath(Config.get("codegen.coderoot")));
		globals.putInt(ROOT_ID, 1123);
		globals.put(DISPLAY_NAME, "TextScript");
		globals.put(SCRIPT_PACKAGE, "");
		globals.put(OUTPUT_DIR, "");
		globals.put(OUTPUT_FILE, "");
		globals.put(SCRIPT_CLASS, "");
		globals.putInt(NUM_DEVICES, 1);
		return globals;
    }
    
    /**
     * Calls setFilePaths first, which fills the package, class and file fields copied here and
     * read later by exportIcons and generateDataSetFile.
     */
    public Stringtable createGlobals() {
        //Set the FilePaths
        setFilePaths(m_baseDir, m_genUniquePath);
        
    	Stringtable globals = new Stringtable();
    	globals.put(CODE_BASE, Config.getFullPath(Config.getScriptgenFolder()));
        globals.putInt(ROOT_ID, m_script.getID());
        globals.put(DISPLAY_NAME, m_script.getScriptset().getName());
        globals.put(SCRIPT_PACKAGE, m_scriptPackage);
        globals.put(OUTPUT_DIR, m_scriptJavaDir);
        globals.put(OUTPUT_FILE, m_scriptJavaFile);
        globals.put(SCRIPT_CLASS, m_scriptClass);
        globals.putInt(NUM_DEVICES, m_script.getNumDevices());
        return globals;
    }
    
    /**
     * Null when the element wrote no data set file.
     */
    public String getDataSetFileName(int id) {
		return m_dataSetFileMap.get(id);
	}
    
    public HashMap<Integer, String> getDataSetFileMap() {
		return m_dataSetFileMap;
	}
    
    public HashMap<Integer, String> getElementImageFileMap() {
		return m_keyImageMap;
	}
    
    /**
     * Generates the Java class for a macro resource bundle and returns its fully qualified name.
     * The device is the top-level device when one is set. Otherwise, in enterprise mode it is the
     * slot map entry or the device of the script device in the element's slot. In non-enterprise
     * mode it is an associated device of category 1 that also appears in m_deviceSet. In every
     * loop the last match wins, and no match leaves the device null.
     */
    public String generateMacro(ResourceBundle resourceBundle, ScriptElement scriptElement) {
		
    	Device macroDevice = null;
    	
    	if(m_isForEnterprise){
    		if(m_topLevelDevice == null){
    			//generate per macro
    			int slotNum = scriptElement.getSlotNum();
    			// A non-null slot map entry takes precedence over the script's own device list.
    			if((m_slotDeviceMap != null) && m_slotDeviceMap.containsKey(slotNum) && (m_slotDeviceMap.get(slotNum) != null)){
    				macroDevice = m_slotDeviceMap.get(slotNum);
    			} else {
        			for(ScriptDevice scriptDevice : scriptElement.getScript().getScriptDevices()){    				
    					if(slotNum == scriptDevice.getSlotNum()){
    						if(scriptDevice.getDevice() != null){
    	    					macroDevice = scriptDevice.getDevice();
    						}
    					}
    	    		}
    			}    			
    		} else {
    			//level generation: use top level device
    			macroDevice = m_topLevelDevice;
    		}
    	} else {
    		if(m_topLevelDevice == null){
    			//generate per macro
    			int slotNum = scriptElement.getSlotNum();
    			for(ScriptDevice scriptDevice : scriptElement.getScript().getScriptDevices()){
    				if(slotNum == scriptDevice.getSlotNum()){
    					// Reset for each matching slot, so only a device found under the last
    					// matching script device counts.
    					macroDevice = null; //to start with
    					for(Device d1 : scriptDevice.getDevice().getDeviceAssociation().getDevices()){
    						if(d1.getDeviceCategory() == 1){
    							for(Device d2 : m_deviceSet){
    								if(d2 != null && d2.getID() == d1.getID()){
    									macroDevice = d2;    									
    								}       							
    							}    							
    					    }
    					}

    				}
    			}    			
    		} else {
    			//level generation: use top level device
    			macroDevice = m_topLevelDevice;
    		}
    	}
    	   	
    	// Shares the base directory, path mode, user and device set; the macro is forced whenever
    	// this script is forced.
    	MacroGen macroGen = new MacroGen(resourceBundle, m_currentUser, m_baseDir, m_genUniquePath, macroDevice, m_deviceSet);
    	macroGen.setIsEnterprise(m_isForEnterprise);
        // A regenerated macro marks this script as regenerated too, so generateCode rewrites and
        // recompiles it.
        if (macroGen.generateCode(m_forceScriptGeneration)) {
            m_newScriptGenerated = true;
        }
        return macroGen.getMacroPackage()+"."+macroGen.getMacroClass();
    }
    
    /**
     * Generates a nested script with its own ScriptGen and returns package.class. As with macros,
     * regenerating the nested script marks this one as new.
     */
    public String generateScript(Script script){
    	ScriptGen scriptGen = new ScriptGen(script, m_baseDir, m_genUniquePath, m_deviceSet);
        if (scriptGen.generateCode()) {
            m_newScriptGenerated = true;
        }
        return scriptGen.getScriptPackage()+"."+scriptGen.getScriptClass();
    }
    
    /**
     * Clears the preview IDs and links the script if no link was given. It then preloads resource
     * bundles and libraries and emits the chain from the start node under a phone node. Elements
     * left unreached are emitted last under the outofscript node. Returns the root, which holds
     * the globals.
     */
    public DataNode buildXMLDataNodes(Stringtable globals) throws ParserException {
        //Initialize the m_previewRunScriptElementIDs ArrayList
        m_previewRunScriptElementIDs.clear();
        
        //Create the ScriptLink, with all the elements linked together, and get the first element
        if(m_scriptLink == null){
        	//either create a record/playback link or a regular one
	    	if(m_script.getScriptset().getIsRecordplaybackScript())
	    		m_scriptLink = ScriptLinkDefaults.getRecordPlaybackScriptLinkCreator().createScriptLink();
	    	else
	    		m_scriptLink = new ScriptLink(this);

            m_scriptLink.linkScript(m_script);
        }
        
        //Put all the (Integer)CommandIDs into a Vector
        ArrayList<IElementLink> elements = m_scriptLink.getAllNodes();
        Vector<Integer> commandIds = new Vector<Integer>();
        Iterator<IElementLink> iter = elements.iterator();
        
        while (iter.hasNext()){
        	IElementLink currElement = iter.next();
        	
        	//Pre-load the resource bundle and resource library referenced by the element
        	if( ( currElement.getScriptElement().getResourceBundleWID() > 0)  && (m_script.getDataAccess().findObject(ResourceBundle.class, currElement.getScriptElement().getResourceBundleWID()) == null) ){
        		m_script.getDataAccess().loadCollection(ResourceBundle.class, currElement.getScriptElement().getResourceBundleWID());
        		if( (currElement.getScriptElement().getResourceBundle() != null) && 
        				(m_script.getDataAccess().findObject(ResourceLibrary.class, currElement.getScriptElement().getResourceBundle().getResourceCategory().getResourceLibraryID()) == null) )
        			m_script.getDataAccess().loadCollection(ResourceLibrary.class, currElement.getScriptElement().getResourceBundle().getResourceCategory().getResourceLibraryID());
        	}
        	
            // All real element IDs; generateIDForWait checks this list and adds each generated
            // Wait ID to it so that IDs do not collide.
            commandIds.add(Integer.valueOf(currElement.getScriptElement().getID()));
            // Every element starts out marked as out of script; recurseGenXML removes those it
            // reaches.
            m_outOfScriptElements.addElement(currElement);
        }                

        //Get the first script element
        IElementLink startNode = m_scriptLink.getStartNode();
        //Build the first level of elements for the XML file (proper branches will be drilled through after)
        DataNode rootNode = new DataNode(ROOT_NODE);
        rootNode.putStringtable(globals);
        // A script with no start node gets no phone node, only the outofscript node.
        if (startNode != null) {
            DataNode phoneNode = rootNode.newChild(START_NODE,Integer.toString(1));
            phoneNode.put(OUTPUT_DIR, m_baseDir);
            //The recurseGenXML method generates the main script operations
            recurseGenXML(phoneNode, startNode, commandIds);
        }

        //Build any OutOfScript elements
        DataNode outofScriptNode = rootNode.newChild(OUT_NODE,"0");
        // Each pass emits the chain that starts at the first leftover element. recurseGenXML
        // removes at least that element, so the vector shrinks on every pass and the loop ends.
        while(m_outOfScriptElements.size() > 0){
            recurseGenXML(outofScriptNode, (IElementLink)m_outOfScriptElements.elementAt(0), commandIds);
        }
    	return rootNode;
    }
    
    /**
     * Emits one chain of commands into parentNode, following next links until the chain ends or
     * reaches an element that supports return. Each command node comes from its ElementInstance.
     * Inferred waits come from timestamps, and data set and icon files are written. Resources are
     * resolved, image and audio headers attached and macros generated. Key strings are escaped,
     * and branches are walked recursively.
     */
    public void recurseGenXML(DataNode parentNode, IElementLink element, Vector<Integer> allCommandIds) {
    	DataNode[] dnHelpText, dnsRes;
    	
    	boolean firstBranchElement = true;
        IElementLink currNode = element;

        // Unless a start element was given, the first chain visited defines the script's first
        // element.
        if(m_iStartElementID == -1 && currNode != null){
        	m_iStartElementID = currNode.getScriptElement().getID();
        }
        
        // Points this chain at its first element; the value is replaced below if an inferred wait
        // is put in front of that element.
        parentNode.putInt(FIRST_BRANCH_ELEMENT_NODE, ((Integer)currNode.getScriptElement().getID()).intValue());
        parentNode.putInt(FIRST_ELEMENT_NODE, m_iStartElementID);
        DataNode inferredWaitCommandNode =null; //used for both timestamp and Autogenerating wait commands
        while (true){   
            if (currNode == null) {
            	break;
            }
            // Removing the element here marks it as reached, so buildXMLDataNodes does not emit it
            // again.
            m_outOfScriptElements.removeElement((Object)currNode);
            ScriptElement scriptElement = currNode.getScriptElement().getScriptElement();
            
            ElementInstance elementInstance = ElementInstance.elementFactory(scriptElement, true);
            elementInstance.cleanup();
        	DataNode commandData = elementInstance.toDataNode();
        	
			// Only for an element with no previous link. Its timestamp divided by 10 becomes a
			// leading wait: a timestamp of 2500 gives a Wait with timeout 250 placed before the
			// element, and this command records the Wait's ID under FIRST_ELEMENT_NODE.
			if ((currNode.getPreviousLink() == null) && ((scriptElement.getScriptElementTimestamp()/10) > 0)) {
				// Add a wait between the beginning of the script and the time when
				// it occurred in the recording
				inferredWaitCommandNode = addAutogeneratedWait(scriptElement, allCommandIds,
						                 (scriptElement.getScriptElementTimestamp() / 10), currNode, commandData, FIRST_ELEMENT_NODE);
				
				// Both first-element attributes of the parent now name the Wait, whose next link
				// is this element.
				parentNode.putInt(FIRST_ELEMENT_NODE, ((Integer)inferredWaitCommandNode.getInt(ID_NODE)).intValue());
				parentNode.putInt(FIRST_BRANCH_ELEMENT_NODE, ((Integer)inferredWaitCommandNode.getInt(ID_NODE)).intValue());
				parentNode.addChild(inferredWaitCommandNode);
			}

			// A CSV file is written for every element that references a data set
			if (scriptElement.getDataTable() != null) {
				// The writer is kept only to record the final path it was given for this element.
				CSVFileWriter fileWriter = generateDataSetFile(scriptElement.getDataTable(), commandData);
				if (fileWriter != null) {
					m_dataSetFileMap.put(scriptElement.getID(), fileWriter.getFileName());
				}
			}

			// Only elements of record/playback scripts export their thumbnail as an image file.
			if (scriptElement != null && scriptElement.getScript() != null && scriptElement.getScript().getScriptset() != null && scriptElement.getScript().getScriptset().getIsRecordplaybackScript()) {
				String fileName = exportIcons(scriptElement);
				
				// A failed export is recorded as null for the element.
				m_keyImageMap.put(scriptElement.getID(), fileName);
			}
			
        	// The command type becomes the node name, the same value that is also stored under
        	// TYPE_NODE.
        	commandData.setName(scriptElement.getScriptCommandID());
        	commandData.putInt(ID_NODE,     scriptElement.getID());
	        commandData.putString(DESC_NODE,   scriptElement.getName());
	        commandData.putString(TYPE_NODE,   scriptElement.getScriptCommandID());
	        commandData.putInt(SLOT_NUM,    scriptElement.getSlotNum());
	        commandData.putBool(SUPPORTS_RETURN, elementInstance.supportsReturn());

	        //Resolve the command's resource reference, if one is enabled
			dnsRes = commandData.findChildren("helper", "HelperResource");
			if ((dnsRes != null) && (dnsRes.length > 0)) {
				boolean resEnabled = dnsRes[0].getBool("IsResourceEnabled");
				if (resEnabled) {
					int resourceId = dnsRes[0].getInt("ResourceBundleId");
					// Only the first HelperResource child is consulted; NavTo is resolved with the
					// same resolver as SendKeys, and other command types are left unresolved here.
					if (scriptElement.getScriptCommandID().equalsIgnoreCase("SetVariable")) {
						ResourceResolve.setVariableResolve(commandData, scriptElement, getDevice(scriptElement), resourceId);
					} else if (scriptElement.getScriptCommandID().equalsIgnoreCase("SendKeys")) {
						ResourceResolve.sendKeysResolve(commandData, scriptElement, getDevice(scriptElement), resourceId);
					} else if (scriptElement.getScriptCommandID().equalsIgnoreCase("NavTo")) {
						ResourceResolve.sendKeysResolve(commandData, scriptElement, getDevice(scriptElement), resourceId);
					} else if (scriptElement.getScriptCommandID().equalsIgnoreCase("Macro")) {
						ResourceResolve.macroResolve(commandData, scriptElement, getDevice(scriptElement), resourceId);
					}
				}
			}

    		//Add the help text
			dnHelpText = commandData.findChildren("helper", "HelperWaitText");
			if ((dnHelpText != null) && (dnHelpText.length > 0)) {
				
				// Wait-text resources are resolved from a resource helper nested inside the
				// HelperWaitText helper, not from a top-level one.
				dnsRes = dnHelpText[0].findChildren("helper", "HelperResource");
				if ((dnsRes != null) && (dnsRes.length > 0) && dnsRes[0].getBool("IsResourceEnabled")) {
					//add command resource resolve code
					ResourceResolve.waitTextResolve(commandData, scriptElement, getDevice(scriptElement),
							dnsRes[0].getInt("ResourceBundleId"));
				}
			}
			
			// Collected in visiting order, so the preview list follows the main chain first, then
			// branches and out-of-script elements.
			if( scriptElement.getScriptCommandID().equals("WaitImage") || scriptElement.getScriptCommandID().equals("SendKeys") || 
					scriptElement.getScriptCommandID().equals("NavTo") || scriptElement.getScriptCommandID().equals("WaitText") 
					|| scriptElement.getScriptCommandID().equals("WaitEvent")){
				m_previewRunScriptElementIDs.add(scriptElement.getID());
			}
			
        	String elementType = scriptElement.getScriptCommandID();
			// For PlayAudio the header is reread up to three times, one second apart, while a
			// header is expected (non-zero SID) but missing, or is present with a negative ID. An
			// interrupt stops the retries and restores the thread's interrupt flag.
			if (elementType.equals("PlayAudio")) {
				AudioHeader scriptAudioHeader = scriptElement.getAudioHeader();
				
				// The audio header may not be available yet; try reading it up to 3 times
				int count = 0;
				while ((scriptElement.getAudioHeaderSID() != 0 && scriptAudioHeader == null) ||
					   (scriptAudioHeader != null && scriptAudioHeader.getID() < 0)) {
					
					//Retry 3 times to read the audio header object
					if (count++ < 3) {
						if (scriptAudioHeader == null) {
							Log.debug3("ScriptGen", "AudioHeader object is null for " + elementType + ": " + scriptElement.getName());
						} else if (scriptAudioHeader.getID() < 0) {
							Log.debug3("ScriptGen", "The audio_header_id is negative (" + scriptAudioHeader.getID() + ") for " + elementType + ": " + scriptElement.getName());
						}
						try {
							// Wait for a second
							Thread.currentThread().sleep(1000);
						} catch (InterruptedException interruptEx) {
							Thread.currentThread().interrupt();
							break;
						}
						scriptAudioHeader = scriptElement.getAudioHeader();
					} else {
						break;
					}
				}
				
				// A negative value will fail to compile when doing a PlayAudio
				if (scriptAudioHeader != null && scriptAudioHeader.getID() >= 0) {
					// Only a non-negative ID is copied to the command, together with the header's
					// version and format.
					commandData.putInt(AUDIO_HEADER_ID,scriptAudioHeader.getID());
					commandData.putInt(AUDIO_VERSION,scriptAudioHeader.getVersion());
					commandData.putString(AUDIO_FORMAT,scriptAudioHeader.getAudioFormat());
				} else {
					//Just log the error (shouldn't fail generating the script)
					Log.debug2("ScriptGen", "Could not get audio header id for " + elementType + ": " + scriptElement.getName());
					Log.debug2("ScriptGen", "Generated Java code is going to fail in compilation");
				}
			}

        	elementType = scriptElement.getScriptCommandID();
			// A WaitAudio with SID 0 gets ID 0, version 0 and an empty format, so the template
			// always finds the attributes; otherwise it retries and copies exactly as PlayAudio
			// does.
			if (elementType.equals("WaitAudio")) {
				int audioHeaderID  =  scriptElement.getAudioHeaderSID(); 
				if(audioHeaderID !=0){
					AudioHeader scriptAudioHeader = scriptElement.getAudioHeader();

					// The audio header may not be available yet; try reading it up to 3 times
					int count = 0;
					while ((scriptElement.getAudioHeaderSID() != 0 && scriptAudioHeader == null) ||
						   (scriptAudioHeader != null && scriptAudioHeader.getID() < 0)) {
						
						//Retry 3 times to read the audio header object
						if (count++ < 3) {
							if (scriptAudioHeader == null) {
								Log.debug3("ScriptGen", "AudioHeader object is null for " + elementType + ": " + scriptElement.getName());
							} else if (scriptAudioHeader.getID() < 0) {
								Log.debug3("ScriptGen", "The audio_header_id is negative (" + scriptAudioHeader.getID() + ") for " + elementType + ": " + scriptElement.getName());
							}
							try {
								// Wait for a second
								Thread.currentThread().sleep(1000);
							} catch (InterruptedException interruptEx) {
								Thread.currentThread().interrupt();
								break;
							}
							scriptAudioHeader = scriptElement.getAudioHeader();
						} else {
							break;
						}
					}

					// A negative value will fail to compile when doing a WaitAudio
					if (scriptAudioHeader != null && scriptAudioHeader.getID() >= 0) {
						commandData.putInt(AUDIO_HEADER_ID,scriptAudioHeader.getID());
						commandData.putInt(AUDIO_VERSION,scriptAudioHeader.getVersion());
						commandData.putString(AUDIO_FORMAT,scriptAudioHeader.getAudioFormat());
					} else {
						//Just log the error (shouldn't fail generating the script)
						Log.debug2("ScriptGen", "Could not get audio header id for " + elementType + ": " + scriptElement.getName());
						Log.debug2("ScriptGen", "Generated Java code is going to fail in compilation");
					}
				}
				else {
					commandData.putInt(AUDIO_HEADER_ID,0);
					commandData.putInt(AUDIO_VERSION,0);
					commandData.putString(AUDIO_FORMAT,"");
				}
				
			}	

        	elementType = scriptElement.getScriptCommandID();
	    	// These commands carry an image. Embedded raw data is used as it is; otherwise an
	    	// enabled resource is resolved; otherwise the stored image header is attached after
	    	// the same three retries, which here test for a null SID and a null ID.
	    	if (elementType.equals("WaitImage") 
	    			|| elementType.equals("FindAndTouch")
	    			|| elementType.equals("SendKeys")
	    			|| elementType.equals("NavTo")
	    			) {
	    		if (elementType.equals("FindAndTouch")) {
	    			// FindAndTouch always gets a DelayTime of 100 on its node.
	    			commandData.putInt("DelayTime",100);
	    		}
	            DataNode[] dns = commandData.findChildren("helper", "HelperWaitImage");
	            if ((dns == null) || (dns.length < 1)) { //No Image Wait Helper
	            	Log.debug3("ScriptGen", "No image defined for " + elementType + ": " + scriptElement.getName());                        
	            } else { //Image Wait Helper Found
		            String rawData = dns[0].get("RawImageData");
		            if ((rawData != null) && (rawData.length() > 0)) { //Embeded Image data found
                        Log.debug3("ScriptGen", "Image data embeded in " + elementType + ": " + scriptElement.getName());
		            } else { //No embeded data, look for linked images
			            dnsRes = dns[0].findChildren("helper", "HelperResource");
			            if ((dnsRes != null) && (dnsRes.length > 0) && dnsRes[0].getBool("IsResourceEnabled")) { //Resource found
			                Device device = getDevice(scriptElement);
			                ResourceResolve.waitImageResolve(commandData, scriptElement, device,
							        dnsRes[0].getInt("ResourceBundleId"));
                            Log.debug3("ScriptGen", " Image resource is defined  ");
			            } else { //No Image Resource found
	                        ImageHeader scriptImageHeader = scriptElement.getImageHeader();
	            			
		            		// The image header may not be available yet; try reading it up to 3 times
	            			int count = 0;
	            			while ((scriptElement.getImageHeaderSID() != null && scriptImageHeader == null) ||
	            				   (scriptImageHeader != null && scriptImageHeader.getID() == null)) {
	            				
	            				//Retry 3 times to read the image header object
	            				if (count++ < 3) {
	            					if (scriptImageHeader == null) {
	            						Log.debug3("ScriptGen", "ImageHeader object is null for " + elementType + ": " + scriptElement.getName());
	            					} else if (scriptImageHeader.getID() == null) {
	            						Log.debug3("ScriptGen", "The image_header_id is negative (" + scriptImageHeader.getID() + ") for " + elementType + ": " + scriptElement.getName());
	            					}
	            					try {
	            						// Wait for a second
	            						Thread.currentThread().sleep(1000);
	            					} catch (InterruptedException interruptEx) {
	            						Thread.currentThread().interrupt();
	            						break;
	            					}
	            					scriptImageHeader = scriptElement.getImageHeader();
	            				} else {
	            					break;
	            				}
	            			}
	            			
		            		if (scriptImageHeader != null && scriptImageHeader.getID() != null) {
		            			commandData.put(IMAGE_HEADER_ID,scriptImageHeader.getID());
		            			commandData.putInt(IMAGE_VERSION,scriptImageHeader.getVersion());
		            			commandData.putString(IMAGE_FORMAT,scriptImageHeader.getImageFormat());
		            		} else {
		            			//Just log the error (shouldn't fail generating the script)
		            			Log.debug2("ScriptGen", "Could not get image header id for " + elementType + ": " + scriptElement.getName());
		            			Log.debug2("ScriptGen", "Generated Java code is going to fail in compilation");
		            		}
		            	}
		            }
	            }
	    	}
	    		
        	IElementLink nextNode = currNode.getNextLink();
        	inferredWaitCommandNode =  null;
        	
        	if (nextNode != null) {
        		
	            ScriptElement prevScriptElement = 
	                currNode.getScriptElement().getScriptElement();
	            
		        // The gap between recorded timestamps, divided by 10. For example, timestamps 1200
		        // and 1750 give 55, so a Wait with timeout 55 is inserted: this command's next ID
		        // names the Wait and the Wait's names the next element. A zero or negative gap
		        // links directly.
		        int waitTime = (nextNode.getScriptElement().getScriptElementTimestamp() - prevScriptElement.getScriptElementTimestamp()) / 10;
		        if (waitTime > 0 ) {
		        	
		            // Insert inferredWait element
		        	inferredWaitCommandNode =  addAutogeneratedWait(scriptElement, allCommandIds, waitTime, nextNode, commandData, NEXT_ELEMENT_NODE);
		        } else {
		            commandData.putInt(NEXT_ELEMENT_NODE, nextNode.getScriptElement().getID());
		        }
            
		        if (firstBranchElement) {
		            firstBranchElement = false;
		        }    
	        }  
            else { //No next node found
	            // -1 marks this command as the end of its chain for the template.
	            commandData.putInt(NEXT_ELEMENT_NODE, -1); 
            }

            // Macro elements get a generated macro class, cached per resource bundle so each
            // bundle is generated once per ScriptGen. Any bundle parameter without a
            // HelperScriptParam child is then added with its default value.
            if (ResourceUtil.isMacro(scriptElement)) {
            	//ADD macro and input stuff
                ResourceBundle resourceBundle = scriptElement.getResourceBundle();
                String macroClass = (String)m_macroClasses.get(resourceBundle);
                // With macro generation off, an unseen bundle leaves macroClass null, and that
                // null is what MACRO_NAME_NODE then receives.
                if (macroClass == null && m_generateMacros) {
                	macroClass = generateMacro(resourceBundle, scriptElement);
                	m_macroClasses.put(resourceBundle, macroClass);
                }
                
                //Check and add any missing helper elements
                Map<String, ResourceBundleParameter> resBundleParamList = new HashMap<String, ResourceBundleParameter>();
                for (ResourceBundleParameter resBundleParam : resourceBundle.getResourceBundleParameters()) {
                	resBundleParamList.put(resBundleParam.getName(), resBundleParam);
                }
                //Remove parameters from list that already have a helper node
                for (DataNode helperParamNode : commandData.findChildren(HELPER_NODE, "HelperScriptParam")) {
                	// Helpers are matched to parameters through the helper's Name variable;
                	// parameters of the same name are collapsed by the map.
                	resBundleParamList.remove(helperParamNode.getVariables().get("Name"));
                }
                //Add each of the remaining parameters with its default value
                for (ResourceBundleParameter resBundleParam : resBundleParamList.values()) {
                	HelperScriptParam param = new HelperScriptParam();
                	param.setIsBoolean(resBundleParam.getIsBoolean());
                	param.setIsNumeric(resBundleParam.getIsNumeric());
                	param.setIsText(resBundleParam.getIsText());
                	param.setName(resBundleParam.getName());
                	
                	param.setValue(resBundleParam.getDefaultValue());
                	commandData.addChild(param.toDataNode());
                }
                
                commandData.putString(MACRO_NAME_NODE, macroClass);
            }
            
            // Backslashes in the ExtractText start and end words are doubled before being stored,
            // so a\b becomes a\\b. A null or empty word leaves the node's value unchanged.
            if(scriptElement.getScriptCommandID().equals("ExtractText")){
	        	ExtractText extractText = (ExtractText)elementInstance;
        		String s = extractText.getStartWord();
        		if(s!=null && s.length() >0){
        			StringBuffer sb = new StringBuffer();
	        		for( int i = 0; i < s.length(); ++i ) {
	        			if( s.charAt( i ) == '\\' ) {
	        				sb.append("\\\\");
	        			}else{
	        				sb.append(s.charAt(i));
	        			}
	        		}
	        		commandData.putString("StartWord", sb.toString());
        		}
        		s = extractText.getEndWord();
        		if(s!=null && s.length() >0){
        			StringBuffer sb = new StringBuffer();
	        		for( int i = 0; i < s.length(); ++i ) {
	        			if( s.charAt( i ) == '\\' ) {
	        				sb.append("\\\\");
	        			}else{
	        				sb.append(s.charAt(i));
	        			}
	        		}
	        		commandData.putString("EndWord", sb.toString());
        		}
            }
            // For SendKeys the key string comes from the resolved KEY_DATA when the helper
            // resource is enabled, and from the element's virtual key string otherwise.
            if(scriptElement.getScriptCommandID().equals("SendKeys")){
            	//need to parse the String
	        	 SendKeys sk = (SendKeys)elementInstance;
	        	 String s = null;
	        	 
	        	 if(sk.getHelperResource() !=null && sk.getHelperResource().getIsResourceEnabled()){
	        		 s =  commandData.getString(KEY_DATA);
	        		 
	        	 }else{
	        		 s = sk.getVkeyString();
	        	 }
	        	
	        	 if(s!=null && s.length() >0){
	        		 //escape backslashes and double quotes
		        	 s =s.replaceAll("\\\\", "\\\\\\\\");
		        	 s =s.replaceAll("\\\"", "\\\\\\\"");
	        	 }

	        	// NoWaitForKeyPresses defaults to true only when the node has no value, or an
	        	// empty one, for it.
	        	if(commandData.get("NoWaitForKeyPresses") == null || commandData.get("NoWaitForKeyPresses").length() == 0){
		            commandData.putBool("NoWaitForKeyPresses",true);
	        	}
	        	// A null or empty key string is written back unchanged.
	        	commandData.putString(KEY_DATA, s);
            }
            // NavTo takes and escapes its key string exactly as SendKeys does, but gets no
            // NoWaitForKeyPresses default.
            if(scriptElement.getScriptCommandID().equals("NavTo")){
            	//need to parse the String
	        	 NavTo sk = (NavTo)elementInstance;
	        	 String s = null;
	        	 
	        	 if(sk.getHelperResource() !=null && sk.getHelperResource().getIsResourceEnabled()){
	        		 s =  commandData.getString(KEY_DATA);
	        		 
	        	 }else{
	        		 s = sk.getVkeyString();
	        	 }
	        	
	        	 if(s!=null && s.length() >0){
	        		 //escape backslashes and double quotes
		        	 s =s.replaceAll("\\\\", "\\\\\\\\");
		        	 s =s.replaceAll("\\\"", "\\\\\\\"");
	        	 }

	        	commandData.putString(KEY_DATA, s);
            }
           
            // Nested children are walked as siblings, and the i-th child is paired with the branch
            // whose position is i; if none has that position, the branch at array index i is used.
            // Each branch node gets its own chain through recursion and is added to this command.
            if(currNode.getNestedLink() != null){
            	//Nested command (branch)
            	IBranchLink[] branches = currNode.getElementBranches();
            	int iPosition = 0;
                IElementLink nestedElement = currNode.getNestedLink();
                while (nestedElement != null){ //Go through all the branches
                	IBranchLink currBranch = branches[iPosition];
                    for (int iBranch=0; iBranch < branches.length; iBranch++){
                        ScriptBranch branch = branches[iBranch].getScriptBranch().getScriptBranch();
                        if (branch.getBranchPosition() == iPosition){
                            currBranch = branches[iBranch];
                            break;
                        }
                    }

                    // For a null branch, the nested chain is not emitted at this point and only an
                    // info line is logged.
                    if (currBranch != null){
	                    DataNode branchData = currBranch.toDataNode();
	                    branchData.putInt(ID_NODE,      currBranch.getScriptBranch().getID());
	                    branchData.putString(DESC_NODE,   currBranch.getScriptBranch().getName());
	                    branchData.putString(TYPE_NODE,   currBranch.getScriptBranch().getType());
	                    branchData.putInt("Position",   currBranch.getScriptBranch().getBranchPosition());
	                    
		    			//Add the help text
		            	DataNode[] brnRes;
		    			// BranchWaitText and BranchWaitImage resolve enabled resources as commands
		    			// do. BranchWaitImage otherwise falls back to the branch's image header,
		    			// with the same three retries one second apart.
		    			if (currBranch.getScriptBranch().getType().equals("BranchWaitText")) {
		    				brnRes = branchData.findChildren("helper", "HelperResource");
							if ((brnRes != null) && (brnRes.length > 0) && brnRes[0].getBool("IsResourceEnabled")) {
								//add command resource resolve code
								ResourceResolve.branchWaitTextResolve(branchData, scriptElement, getDevice(scriptElement),
										brnRes[0].getInt("ResourceBundleId"));
							}
						}
		    			if (currBranch.getScriptBranch().getType().equals("BranchWaitImage")) {
	                        String rawData = branchData.get("RawImageData");
	                        
	            			if ((rawData != null) && (rawData.length() > 0)) {
	                            Log.debug3("ScriptGen", "Image data embeded in this " + currBranch.getScriptBranch().getType() + ":" + currBranch.getScriptBranch().getName());
	            			} else {
	    			            brnRes = branchData.findChildren("helper", "HelperResource");
	    			            if ((brnRes != null) && (brnRes.length > 0) && brnRes[0].getBool("IsResourceEnabled")) {
	                                ResourceResolve.branchWaitImageResolve(branchData, scriptElement, getDevice(scriptElement),
	                                		brnRes[0].getInt("ResourceBundleId"));
	    			            } else {
			                        ImageHeader branchImageHeader = currBranch.getScriptBranch().getImageHeader();
			            			
				            		// The image header may not be available yet; try reading it up to 3 times
			            			int count = 0;
			            			while ((currBranch.getScriptBranch().getImageHeaderSID() != null && branchImageHeader == null) ||
			            				   (branchImageHeader != null && branchImageHeader.getID() == null)) {
			            				//Retry 3 times to read the image header object
			            				if (count++ < 3) {
			            					Log.debug3("ScriptGen", "Wait for ImageHeader object to be available for BranchWaitImage:"+ currBranch.getScriptBranch().getName());
			            					try {
			            						// Wait for a second
			            						Thread.currentThread().sleep(1000);
			            					} catch (InterruptedException interruptEx) {
			            						Thread.currentThread().interrupt();
			            						break;
			            					}
			            					branchImageHeader = currBranch.getScriptBranch().getImageHeader();
			            				} else {
			            					break;
			            				}
			            			}
				            		
				            		if (branchImageHeader != null && branchImageHeader.getID() != null) {
	                                	branchData.put(IMAGE_HEADER_ID, branchImageHeader.getID());
	                                	branchData.putInt(IMAGE_VERSION, branchImageHeader.getVersion());
	                                	branchData.putString(IMAGE_FORMAT, branchImageHeader.getImageFormat());
				            		} else {
				            			//Just log the error (shouldn't fail generating the script)
				            			Log.debug2("ScriptGen", "Could not get image reference for: " + currBranch.getScriptBranch().getName());
				            		}
	    			            }
	            			}
		    			} 

		    			else if (currBranch.getScriptBranch().getType().equals("BranchWaitAudio")) {
		    			} 
		    	
		            
		            // The recursion writes this branch's own first-element attributes and removes
		            // the branch's elements from the out-of-script vector.
		            recurseGenXML(branchData, nestedElement, allCommandIds);
		            commandData.addChild(branchData);
	            }
	            else {
	            	Log.info("CodeGen: Unreachable branching fail: " + nestedElement.getScriptElement().getName());
	            }
	            // The position advances with each sibling, whether or not a branch was found for
	            // it.
	            iPosition++;
	            nestedElement = nestedElement.getNextSiblingLink();
	        }
	    }
	    // JavaCommand branches come from the configured provider instead of nested links. No
	    // command chain is built for them, and their Position attribute receives the branch type
	    // string.
	    if(scriptElement.getScriptCommandID().equals("JavaCommand")){
	    	IBranchLink[] branches = ScriptLinkDefaults.getJavaCommandBranchProvider().provideBranches(currNode);
	    	for(IBranchLink currBranch : branches){
	    		if (currBranch != null){
	                DataNode branchData = currBranch.toDataNode();
	                branchData.putInt(ID_NODE,      currBranch.getScriptBranch().getID());
	                branchData.putString(DESC_NODE,   currBranch.getScriptBranch().getName());
	                branchData.putString(TYPE_NODE,   currBranch.getScriptBranch().getType());
	                branchData.putString("Position",   currBranch.getScriptBranch().getType());
	                
	                if (currBranch.getScriptBranch().getType().equals("BranchWaitImage")) {
                        String rawData = branchData.get("RawImageData");
                        if ((rawData == null) || (rawData.length() <= 0)) {
	                        ImageHeader branchImageHeader = currBranch.getScriptBranch().getImageHeader();
            			
		            		// The image header may not be available yet; try reading it up to 3 times
	            			int count = 0;
	            			while ((currBranch.getScriptBranch().getImageHeaderSID() != null && branchImageHeader == null) ||
	            				   (branchImageHeader != null && branchImageHeader.getID() == null)) {
	            				//Retry 3 times to read the image header object
	            				if (count++ < 3) {
	            					Log.debug3("ScriptGen", "Wait for ImageHeader object to be available for BranchWaitImage:"+ currBranch.getScriptBranch().getName());
	            					try {
	            						// Wait for a second
	            						Thread.currentThread().sleep(1000);
	            					} catch (InterruptedException interruptEx) {
	            						Thread.currentThread().interrupt();
	            						break;
	            					}
	            					branchImageHeader = currBranch.getScriptBranch().getImageHeader();
	            				} else {
	            					break;
	            				}
	            			}
		            		
		            		if (branchImageHeader != null && branchImageHeader.getID() != null) {
	                        	branchData.put(IMAGE_HEADER_ID, branchImageHeader.getID());
	                        	branchData.putInt(IMAGE_VERSION, branchImageHeader.getVersion());
	                        	branchData.putString(IMAGE_FORMAT, branchImageHeader.getImageFormat());
		            		} else {
		            			//Just log the error (shouldn't fail generating the script)
		            			Log.debug2("ScriptGen", "Could not get image reference for: " + currBranch.getScriptBranch().getName());
		            		}
	            		}else {
	            			Log.debug3("ScriptGen", "Image data embeded in this " + currBranch.getScriptBranch().getType() + ":" + currBranch.getScriptBranch().getName());
	            		} 
					} 
	    			else if (currBranch.getScriptBranch().getType().equals("BranchWaitAudio")) {
	    			}
	                
	                commandData.addChild(branchData);
	    		}
	    	}
	    }
            // The command is added before its inferred Wait, so the Wait follows it in node order.
            parentNode.addChild(commandData);
            if (inferredWaitCommandNode != null){
				parentNode.addChild(inferredWaitCommandNode);
            }          
            // An element that supports return ends this chain, after it has been added.
            if (currNode.supportsReturn())
                break;
            // Reaching an element with neither a next nor a return link records that the
            // destination is reachable.
            if((currNode.getNextLink() == null) && (currNode.getReturnLink() == null))
                m_destReachable = true;            
            currNode = currNode.getNextLink();            
        }
    }
	
    /**
     * Resolves a device in this order: the top-level device, then the slot map entry for the
     * element's slot, then the first script device when the script lists more than one device
     * whose first device is set. It may return null.
     */
    protected Device getDevice(ScriptElement scriptElement){
		Device device = m_topLevelDevice;
		if(device == null && m_slotDeviceMap != null){
			device = m_slotDeviceMap.get(scriptElement.getSlotNum());
		}
		if (device == null && scriptElement != null && scriptElement.getScript().getScriptDevices() != null && scriptElement.getScript().getScriptDevices().length > 1) {
			if (scriptElement.getScript().getScriptDevices()[0].getDevice() != null) {
				return scriptElement.getScript().getScriptDevices()[0].getDevice();
			}
		}		
		return device;
	}
    
    /**
     * Builds a Wait command node with a fresh ID and the given timeout, linked to nextNode. The
     * Wait's ID is written into commandData under wheretoAdd, so the caller decides whether the
     * Wait becomes the chain's first element or this command's successor.
     */
    private DataNode addAutogeneratedWait(ScriptElement scriptElement, Vector<Integer> allCommandIds, int waitTime, IElementLink nextNode, DataNode commandData, String wheretoAdd) {
    	
        int commandId = generateIDForWait(allCommandIds);
        // Recording the ID here keeps later generated waits from reusing it.
        allCommandIds.add(commandId);
        Wait wait = new Wait(null,false);
        wait.setTimeout(waitTime);

	    DataNode waitCommandNode = wait.toDataNode();
    	waitCommandNode.setName("Wait");   
    	waitCommandNode.putInt(ID_NODE,     commandId);
	    waitCommandNode.putString(DESC_NODE,   "AutoGeneratedWait" + commandId);
	    waitCommandNode.putString(TYPE_NODE,   "Wait");
	    waitCommandNode.putInt(SLOT_NUM,    scriptElement.getSlotNum());
	    waitCommandNode.putBool(SUPPORTS_RETURN, false);
	    waitCommandNode.putInt(NEXT_ELEMENT_NODE, nextNode.getScriptElement().getID());
	    
	    commandData.putInt(wheretoAdd, commandId);
	    
    	wait.cleanup();
    	return waitCommandNode;
    }

    /**
     * Draws random ints until one is positive and not already in allCommandIds; each check scans
     * the whole list.
     */
    protected int generateIDForWait(Vector<Integer> allCommandIds) {
        Random random = new Random();
        int commandId = 0;
        boolean found = true;
        while (found) {
            commandId = random.nextInt();
            if (commandId <= 0) //Skip the negative values (and zero)
                continue;
            found = false;
            for (int i=0; i<allCommandIds.size(); i++) {
                if (((Integer)allCommandIds.get(i)).intValue() == commandId) {
                    found = true;
                    break;
                }
            }
        }
        return commandId;
    }
    
    /**
     * Runs javac in-process by reflection on com.sun.tools.javac.Main, targeting Java 8 with UTF-8
     * source. Its classpath is baseDir plus the configured codegen classpath, with jars/ mapped to
     * the jars folder. Compiler messages are captured, and a non-zero status or any other error
     * becomes CodeGenException.
     */
    public static void compileScript(String baseDir, String javaFile) {
        //Reflectively Compile the script
        Class cls = null; 
        Class[] partypes = new Class[2]; 
        Object[] arglist = new Object[2]; 
        Method meth = null; 
        Main methobj = null; 
        Object retobj = null;
        int retval; 

        
        try { 
            cls = Class.forName("com.sun.tools.javac.Main"); 
            partypes[0] = String[].class; 
            partypes[1] = PrintWriter.class; 
            meth = cls.getMethod("compile", partypes); 
            methobj = new Main(); 
            
            // The platform path separator joins baseDir to the expanded configured classpath
            // entries.
            String pathSeparator = System.getProperty("path.separator");
            if(baseDir != null){
            	arglist[0] = new String[] { "-classpath", 
            			expandPath(baseDir) + pathSeparator +
            			expandPath(replaceJars(Config.get("codegen.classpath"))),
            			"-source", "1.8", "-target", "1.8", 
            			"-encoding", "UTF-8", javaFile };
            } else {
            	arglist[0] = new String[] { "-classpath", 
            			"-source", "1.8", "-target", "1.8", 
            			"-encoding", "UTF-8", javaFile };
            }
            
            StringWriter stringWriter = new StringWriter();
            arglist[1] = new PrintWriter(stringWriter);

            // compile returns javac's exit status, where 0 means success; the output written to
            // stringWriter goes into the exception.
            retobj = meth.invoke(methobj, arglist); 
            retval = ((Integer)retobj).intValue(); 

            if (retval != 0) {
                throw new CodeGenException(
                        String.format("Failed compilation (javac %s), with message: ", 
                                Arrays.asList((String[])arglist[0])), 
                                stringWriter.getBuffer().toString());
            }
        } catch (Throwable e) { 
            // Compilation failures are logged with their captured output and rethrown unchanged;
            // any other error is logged and wrapped.
            if(e instanceof CodeGenException){
                Log.error(e.getMessage()+((CodeGenException)(e)).getErrOutput());
                throw (CodeGenException)e;
            }else{
                Log.error("ScriptGen, Error", e.getMessage());
                e.printStackTrace();
                throw new CodeGenException("ScriptGen, Error", e.getMessage());
            }
        } finally {
        	cls = null; 
        	partypes = null; 
        	meth = null; 
        	arglist = null;
        	methobj = null; 
        	retobj = null;
        }
	}    

	private static String scanFolder(String jarsFolderName) {
		File jarsFolder = new File(Config.getInstallDir(),jarsFolderName);
		StringBuffer result = new StringBuffer();
		File[] jarFiles = jarsFolder.listFiles();
		if(jarFiles != null && jarFiles.length > 0){
			for(File jarFile : jarFiles){
				if(jarFile.getName().endsWith(".jar")){
					result.append(jarFile.getAbsolutePath());
					result.append(System.getProperty("path.separator"));
				}
			}
		}
		return result.toString();
	}
    
	/**
	 * Resolves each ';'-separated entry to a full path, joined with the platform path separator.
	 * */
	private static String expandPath(String strPath){
		StringBuffer strbufResult = new StringBuffer();
		StringTokenizer strtokPaths = new StringTokenizer(strPath, ";");
		String pathSeparator = System.getProperty("path.separator");
		// Every token, the last one included, is followed by the separator: "a;b" on a ':'
		// platform gives fullA:fullB: with each part resolved by Config.
		while(strtokPaths.hasMoreTokens()){
			strbufResult.append(Config.getValidFullPath(strtokPaths.nextToken()));			
			strbufResult.append(pathSeparator);
		}
		return strbufResult.toString();
	}

	/**
	 * Replaces the relative jars folder with the configured jars folder.
	 * */
	private static String replaceJars(String strPath){
		if(strPath != null && strPath.length() > 0){
			String jarsString = "jars/";					//The path in config file
			String validJars = Config.getJarsFolder()+ "/";		//Substituted by this
			// Every occurrence is replaced, so "jars/x.jar;jars/y.jar" becomes two entries under
			// the configured jars folder.
			return strPath.replace(jarsString, validJars);
			
		}
		return strPath;
	}
	
	//Loads the compiled script class and creates an instance of it
	public static TestScript loadScript(String scriptClassLoad, ClassLoader classLoader, String baseDir) {
		MCFileClassLoader fcl = null;
		TestScript newScript = null;
		Class classObj = null;
		
        try {
			// The file class loader looks under baseDir, with the caller's class loader as its
			// parent.
			fcl = new  MCFileClassLoader(classLoader, baseDir);			
            classObj = fcl.loadClass(scriptClassLoad);
            if (classObj == null){
               	throw new CodeGenException("Error loading compiled script", "An unexpected error occured trying to load the compiled Java script (" + scriptClassLoad + ").");
            }
            // Needs an accessible no-argument constructor; any failure, including a class that is
            // not a TestScript, is reported as a CodeGenException naming the class.
            newScript =  (TestScript)classObj.newInstance();
        	classObj = null;
        	fcl = null;
		} catch (Exception ex){
			ex.printStackTrace();
			throw new CodeGenException("Error loading compiled script", "An unexpected exception occured trying to load the compiled Java script (" + scriptClassLoad + ").");
		} finally {
        	classObj = null;
        	fcl = null;
        }
        return newScript;
    }

    /**
     * Compares the bytes only from the first "<phone" onward, so differences in the globals before
     * it, such as a new unique class name or path, are not changes. A missing cache entry or a
     * different length counts as changed, and same-length data with no "<phone" counts as
     * unchanged. A change replaces the cache entry and returns true.
     */
    public boolean checkXMLCache(Scriptset scriptset, byte[] xmlData) {
		boolean dataChanged = false; //Return value of the function
		byte[] oldXML = (byte[])m_cacheScriptXML.get(scriptset);
        if(oldXML != null && (oldXML.length == xmlData.length) ){
			boolean foundDataStart = false;
			for (int i=0; i< xmlData.length; i++){
				if(foundDataStart){
					//Both are guaranteed to be the same length
					if(xmlData[i] != oldXML[i]){
						dataChanged = true;
						break;
					}
				} else if( (i < xmlData.length - 6) && 
                        (xmlData[i] == (byte)'<'  &&
                        xmlData[i+1] == (byte)'p'  &&
                        xmlData[i+2] == (byte)'h'  &&
                        xmlData[i+3] == (byte)'o'  &&
                        xmlData[i+4] == (byte)'n'  &&
                        xmlData[i+5] == (byte)'e')){
					foundDataStart = true;
				}
			}
        } else {
    		dataChanged = true;
        }
        
        if(dataChanged){
			m_cacheScriptXML.put(scriptset, xmlData);
        }
        return dataChanged;
	}

	protected String m_scriptJavaDir;
	
    /**
     * Computes every output name for this script: the clean directory, which is created, an
     * optional numeric suffix, the .java and .class paths, the macro folder and package, and the
     * dotted package, class and load names. For example, script set "My Test" in project "Demo"
     * with no folders and no suffix gives package projects.scripts.Demo (demo on Windows), class
     * My_Test and load name package.My_Test.
     */
    public void setFilePaths(String baseDir, boolean genUniqueFile) {
    	
        //Suffix with an integer appropriately to generate non-conflicting files
    	String uniqueID = ""; //used only java and class file name
        String fileName = getCleanFileName(baseDir);  //creates a dir for this file and returns the full file name
        
        // Only append a sequence number to the file name when unique files are requested
        if (genUniqueFile) {
            // The suffix is the first one for which no .java file exists next to the clean file
            // name.
            uniqueID = getUniqueFileID(fileName, ".java", ".class", false);
        }

        m_scriptJavaDir = fileName;
        m_scriptJavaFile = fileName + uniqueID + ".java";
        m_scriptClassFile = fileName + uniqueID + ".class";
        
        m_macroDir = getMacroDir();
        m_macroPackage = getMacroPackage();

        // The same folder chain built with '.' yields the package, matching the directory layout
        // that getCleanFileName created with the file separator.
        m_scriptPackage = getCleanPath(".").toString();
        // The class name carries the same suffix as the files, so the class matches its .java file
        // name.
        m_scriptClass = getCleanName(m_script.getScriptset().getName()) + uniqueID;
        m_scriptClassLoad = m_scriptPackage + "." + m_scriptClass;
    }
    
    public void setTopLevelDevice(Device device){
    	m_topLevelDevice = device;
    }
    
	/**
	 * Returns the first free suffix: none, then 1 up to 9999, stopping at the first where
	 * baseName+suffix+extTest does not exist. When baseName equals TestScript, DeviceInterface or
	 * TestManager, or isMacro is true, numbering starts at "0" instead of no suffix. Returns an
	 * empty string when all are taken.
	 */
	public static String getUniqueFileID(String baseName, String extTest, String extOther, boolean isMacro) {
		int uniqueID = 0;
		String uniqueString;
		String testName, otherName;
		File testFile, otherFile;
		
		//Max number of files allowed: 10000
		while(uniqueID < 10000) {
            // Always number the file for reserved names (TestScript, DeviceInterface,
            // TestManager) and for macros.
			if(uniqueID == 0 && !baseName.equals("TestScript") && !baseName.equals("DeviceInterface") && 
                      !baseName.equals("TestManager") && !isMacro){
				uniqueString = "";
			}else{
				uniqueString = Integer.toString(uniqueID);
			}
            testName = baseName + uniqueString + extTest;
            otherName = baseName + uniqueString + extOther;
            testFile = new File(testName);
            otherFile = new File(otherName);
            //File has been marked for deletion but as long as it isn't deleted now we cannot use the file name
            testFile.deleteOnExit();
            otherFile.deleteOnExit();
            
		      if(!testFile.exists())		//only check the first name
		    	  return uniqueString;
		      else
		    	  ++uniqueID;
		}

        return "";
	}

	/**
	 * Creates the directories and returns baseDir, separator, clean path, separator and clean
	 * script set name.
	 */
	public String getCleanFileName(String baseDir) {
		return getCleanFileName(baseDir, File.separator, true);
	}

	public String getCleanFileName(String baseDir, String fileSeparator, boolean prepend) {
		return getCleanFileName(baseDir, fileSeparator, prepend, true);
	}

	/**
	 * Builds baseDir plus separator plus the clean path, optionally creates that directory, then
	 * appends separator and clean script set name. With prepend false the first character is
	 * dropped: baseDir "" and separator "." give ".projects.scripts.Demo.My_Test", returned as
	 * "projects.scripts.Demo.My_Test".
	 */
	public String getCleanFileName(String baseDir, String fileSeparator, boolean prepend, boolean createDir) {
		StringBuffer cleanPath = new StringBuffer();
		cleanPath.append(getCleanPath(fileSeparator));
		cleanPath.insert(0, baseDir + fileSeparator);
        File dirPath = new File(cleanPath.toString());
        if (createDir) {
            dirPath.mkdirs();
        }

        //Append the file name
        cleanPath.append(fileSeparator + getCleanName(m_script.getScriptset().getName()));

        String cleanPathString = cleanPath.toString();
        if (!prepend && cleanPath.length() > 1) {
        	cleanPathString = cleanPathString.substring(1);
        }
        return cleanPathString;
	}
    
	//Generates the directory structures, using custom folder structures and labels
	public String getCleanPath(String fileSeparator) {
        // path is used as a package.
        StringBuffer path = new StringBuffer();
        
        //Get Scriptset object
        Scriptset scriptset = m_script.getScriptset();
        if( scriptset == null ) {
            //script is not assigned to a scriptset - log this and ignore.
            Log.info("ScriptGen->getCleanPath(), script (name: [" + m_script.getName() + "] ID: [" + m_script.getID() + "]) does not have Scriptset.");
        } else if( ResourceUtil.isMacro( scriptset ) ) {
            //Macros are stored under the macros folder of their resource library
            ResourceBundle resBundle = scriptset.getResourceInstance().getResourceBundle();
            
            // The macro path starts from the bundle name; each parent category is inserted in
            // front, and finally the macros folder and library name, giving
            // macros.Lib.Outer.Inner.Bundle.
            path.insert(0, fileSeparator + getCleanName( resBundle.getName() ) );
            ResourceCategory folder = resBundle.getResourceCategory();
            while(folder != null) {
                path.insert(0, fileSeparator + getCleanName(folder.getCategoryname()) );
                // Parent categories are looked up by ID through the data access until none is
                // found.
                folder = (ResourceCategory) resBundle.getDataAccess().findObject(ResourceCategory.class, folder.getParentResourceCategoryID());
            }
            path.insert(0, MACRO_DIR + fileSeparator + getCleanName( resBundle.getResourceCategory().getResourceLibrary().getName() ));
        } else if( scriptset.getIsTestsuite() ) {
            // Test suites go under projects, testsuites and the project name, followed by their
            // folder chain from outermost to innermost.
            TestsuiteFolder folder = scriptset.getTestsuiteFolder();
            while(folder != null) {
                path.insert(0, fileSeparator + getCleanName(folder.getName()) );
                folder = folder.getTestsuiteFolder();
            }
            path.insert(0, PROJECT_DIR + fileSeparator + TESTSUITES_DIR + 
                            fileSeparator + getCleanName( scriptset.getProject().getName() ));
        } else {
            // Ordinary scripts follow the same pattern under projects, scripts and the project
            // name.
            ScriptFolder folder = scriptset.getScriptFolder();
            while(folder != null) {
                path.insert(0, fileSeparator + getCleanName(folder.getName()) );
                folder = folder.getScriptFolder();
            }
            path.insert(0, PROJECT_DIR + fileSeparator + SCRIPTS_DIR + 
                            fileSeparator + getCleanName( scriptset.getProject().getName() ));
        }

        // Convert to lower case on windows to remove any problems with case
        if (IS_WINDOWS_OS){
        	return path.toString().toLowerCase();
        }
		return path.toString();
	}
	
	/**
	 * Keeps ASCII letters anywhere, digits only after the first kept character, and turns every
	 * other character after it into '_'; leading non-letters are dropped. For example "2nd run!"
	 * gives "nd_run_", and "123" gives "unnamed".
	 */
	public static String getCleanName(String name){
		StringBuffer cleanName = new StringBuffer();
		char currChar;
		
		for(int iChar = 0; iChar < name.length(); iChar++) {
			currChar = name.charAt(iChar);
	    
			// letters are always added
			if((currChar >= 'a' && currChar <= 'z') ||
					(currChar >= 'A' && currChar <= 'Z')
			) {
				cleanName.append(currChar);
			}
			else if (cleanName.length() != 0) {
				// no digits first
				if(currChar >= '0' && currChar <= '9') {
					cleanName.append(currChar);
				} else {
					cleanName.append('_');
				}
			}
	    
		}
		// all else failed..
		if(cleanName.length() == 0) {
			cleanName.append("unnamed");
		}
		return cleanName.toString();
	}

	/**
	 * Writes the bytes to the file named by the config key, resolved to a full path; skipped when
	 * the key has no value.
	 */
	public static void dumpXML(byte[] xmlData, String config) {
		String relFile = Config.get(config);
		if (relFile != null){
			String dumpFile = Config.getFullPath(relFile);
			FileUtil.writeFileBytes(dumpFile, xmlData);
		}
	}

	/*
	 * specifies the whole directory where macros are
	 * stored including basedir.
	 */
	public String getMacroDir() {
    	// Lower-cased on Windows like the script packages; the directory is created only while
    	// macro generation is enabled.
    	String cleanPath = m_baseDir + "/" + MACRO_DIR;
    	if (IS_WINDOWS_OS){
    		cleanPath = cleanPath.toLowerCase();
    	}
        File dirPath = new File(cleanPath.toString());
        if (m_generateMacros) {
            dirPath.mkdirs();
        }

		return cleanPath;
	}
	
	/* 
	 * Java (macro) Package without basedir
	 * it's root under scriptgen
	 */
	public String getMacroPackage() {
       	// Always the macros folder name, lower-cased on Windows; it does not depend on the script.
       	String cleanPath = MACRO_DIR;
        if (IS_WINDOWS_OS) {
           	cleanPath = cleanPath.toLowerCase();
        }
		return cleanPath;
	}
	public ArrayList<Integer> getPreviewRunScriptElementIDs(){
		return m_previewRunScriptElementIDs;
	}

	/**
	 * Called while the script is linked; each element is wrapped in a ScriptElementGen that refers
	 * back to this generator.
	 */
	@Override
	public IElementLink newIElementLink(ScriptComponent scriptElement) {
		return new ScriptElementGen(this, scriptElement.getScriptElement());
	}

	/**
	 * Always reports that the element may be deleted.
	 */
	@Override
	public boolean safeDelete(ScriptComponent scriptElement) {
		return true;
	}
	/**
	 * Writes the element's thumbnail as a JPEG into an Images folder beside the Java file, under
	 * the first free name such as Demo_img_0.jpg, then Demo_img_1.jpg. Returns a package-relative
	 * path such as projects/scripts/demo/Images/Demo_img_0.jpg when paths are not unique, and the
	 * absolute path with forward slashes otherwise. Returns null when no Java file path is set or
	 * the write fails.
	 */
	public String exportIcons(com.mc.obmodel.ScriptElement scriptElement) {
		String fileName = null;
		if(m_scriptJavaFile != null){
			File tmpFile = new File(m_scriptJavaFile);
					
			String dirName = tmpFile.getParentFile().getAbsolutePath() + "/" + "Images";
			File dirFile = new File(dirName);
			if (!dirFile.exists()) {
				// mkdir creates only the last folder; the Java file's folder already exists
				// because getCleanFileName created it.
				dirFile.mkdir();
			}
			
			String fileName1 = ((m_script.getScriptset().getName()) + "_img");
			int uniqueId = 0;
			File imageFile = null; 
			
			fileName1 = fileName1+"_";
			
			do{
				// getName keeps only the last path segment, so a separator in the script set name
				// cannot place the file in another folder.
				fileName = new File(fileName1 + uniqueId +".jpg").getName();
				imageFile = new File(dirFile, fileName);
				if(imageFile.exists()){
					++uniqueId;
				}else{
					break;
				}
			}while(true);
	
			// In unique-path runs the image is deleted when the JVM exits.
			if (m_genUniquePath) {
				imageFile.deleteOnExit();
			}	
			
			/** Create IMAGE file if not exists*/
			try {					
				ByteArrayInputStream byteArray = new ByteArrayInputStream(scriptElement.getScriptElementThumbnails().getImageData());
				BufferedImage m_phoneScreenImage = ImageIO.read(byteArray);
				FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
				ImageIO.write(m_phoneScreenImage, "jpeg", fileOutputStream);					
				fileOutputStream.flush();					
				fileOutputStream.close();
			} catch (Exception e) {
				Log.error(e);
				return null;
			}						
			
			String pathname = "";
			
			if (!m_genUniquePath) {
				// The package parts of the class load name become the folder path; the class name
				// itself is dropped.
				String[] pathParts = m_scriptClassLoad.split("\\.");
				int i;
				// The last part is the classname, not included
				for (i = 0; i < pathParts.length - 1; ++i) {
					pathname = pathname + pathParts[i] + "/";
				}
				pathname = pathname + "Images" + "/" + imageFile.getName();
			} else {
				pathname = imageFile.getAbsolutePath();
				if (File.separatorChar == '\\') {
					pathname = pathname.replace('\\', '/');
				}
			}		
	
			return pathname;
			
		}
		return null;
	}
	/** Writes the data table as a CSV file next to the generated script and records its path */
	public CSVFileWriter generateDataSetFile(DataTable dataTable, DataNode dataNode) {
		// The file goes into a DataSet folder beside the Java file, or beside a new temp file when
		// no Java path is set, under the first free name such as Demo_0.csv. Returns null for a
		// null table or a temp file failure; a failure while writing is only logged, and whatever
		// writer exists, possibly null, is returned.
		if (dataTable == null)
			return null;
		
		CSVFileReader reader = null;
		CSVFileWriter csvWriter = null;
		File tmpFile = null;
		
		if(m_scriptJavaFile != null){
			tmpFile = new File(m_scriptJavaFile);
		} else {
			try {
				tmpFile = File.createTempFile("temp", ".txt");
			} catch (IOException e) {
				Log.error(e);
				return null;
			}
		}
				
		String dirName = tmpFile.getParentFile().getAbsolutePath() + "/" + "DataSet";
		File dirFile = new File(dirName);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		
		String fileName1 = (m_script.getScriptset().getName());
		int uniqueId = 0;
		File csvFile = null; 
		
		fileName1 = fileName1+"_";
		
		do{
			String fileName = new File(fileName1 + uniqueId +".csv").getName();
			csvFile = new File(dirFile, fileName);
			if(csvFile.exists()){
				++uniqueId;
			}else{
				break;
			}
		}while(true);

		if (m_genUniquePath) {
			csvFile.deleteOnExit();
		}
		try {
			// The stored CSV text is parsed first, and the parsed rows are then written out
			// through the writer to the chosen file.
			reader = new CSVFileReader(new StringReader(dataTable.getCsvData()));
			reader.processCSVFile();
			csvWriter = new CSVFileWriter(reader, csvFile.getAbsolutePath());			
			csvWriter.writeCSVFile();
			
			// Get the path of the scripts directory
			String pathname = "";
			// A package-relative path needs a class load name, so without one the absolute path is
			// recorded even when paths are not unique.
			if( (!m_genUniquePath) && (m_scriptClassLoad != null) ) {
				String[] pathParts = m_scriptClassLoad.split("\\.");
				int i;
				// The last part is the classname, not included
				for (i = 0; i < pathParts.length - 1; ++i) {
					pathname = pathname + pathParts[i] + "/";
				}	
				pathname = pathname + "DataSet" + "/" + csvFile.getName();
			} else {
				pathname = csvFile.getAbsolutePath();
				if (File.separatorChar == '\\') {
					pathname = pathname.replace('\\', '/');
				}
			}
			
			// The writer's name becomes the recorded path; recurseGenXML stores it in
			// m_dataSetFileMap, and the command node gets it as DataSetFile.
			csvWriter.setFileName(pathname);
			if (dataNode != null) {
				dataNode.putString("DataSetFile", pathname);
			}
			
		} catch (Exception e) {
			Log.error(e);
		}	
			
		
		return csvWriter;
	}
	/**
	 * Takes effect only if set before generateCode, since setFilePaths calls getMacroDir and
	 * recurseGenXML checks the flag while walking.
	 */
	public void setGenerateMacros(boolean generateMacros){
		m_generateMacros = generateMacros;
	}
	
	/**
	 * Folder that holds the script body template used by generateCode.
	 */
	private static String getScriptgenFolder(){
		return Config.getScriptgenFolder();
	}
}
