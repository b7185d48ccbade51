/*
 * Element and attribute names of the test suite XML document, plus a few literal attribute values,
 * kept as string constants. XMLTestSuiteReader and XMLTestSuitePass pass them to
 * getElementsByTagName and getAttribute, so changing a value here changes which XML those classes
 * accept.
 */
package com.mc.test.testsuite.xml;

public class XMLTestSuiteConstants
{
    public static final String s_XML_XML = "XML";
    public static final String s_XML_ISO = "ISO-8859-1";
    public static final String s_XML_TYPE = "type";

    public static final String s_XML_MCTESTSUITE = "mctestsuite";
    public static final String s_XML_VERSION = "version";
    public static final String s_XML_VERSION_NUM = "1.0";
    public static final String s_XML_NAME = "name";

    public static final String s_XML_TESTSUITE = "TestSuite";
    /**
     * The reader reads both IDs as integers from the root element. A missing or non-numeric value
     * makes the whole suite read fail.
     */
    public static final String s_XML_TESTSUITESCRIPTSETID = "testsuiteScriptsetID";
    public static final String s_XML_TESTSUITESCRIPTID = "testsuiteScriptID";
    public static final String s_XML_TESTSUITEPASS = "TestSuitePass";
    
    public static final String s_XML_DEVICES = "Devices";
    public static final String s_XML_DEVICE = "Device";
    /**
     * Parsed as an integer and compared with each tracked device's jumper position to pick the
     * device.
     */
    public static final String s_XML_DEVICE_MCD = "MCD";
    public static final String s_XML_DEVICE_ORDER = "order";
    public static final String s_XML_DEVICE_SIMJUMPER = "simJumper";
    public static final String s_XML_DEVICE_SIMNUMBER = "simNumber";
    public static final String s_XML_DEVICE_NAME = "name";

    public static final String s_XML_TESTSUITESCRIPTENTITIES = "TestSuiteScriptEntities";
    public static final String s_XML_TESTSUITESCRIPTENTITY = "TestSuiteScriptEntity";
    /**
     * Same text as s_XML_SCRIPT_ID. The two are read from different elements,
     * TestSuiteScriptEntity and ScriptPath, so they do not clash.
     */
    public static final String s_XML_SCRIPTENTITY_ID = "ID";
    public static final String s_XML_SCRIPTENTITY_ISMACRO = "isMacro";
    public static final String s_XML_SCRIPTENTITY_MACROID = "macroID";
    public static final String s_XML_SCRIPTENTITY_MACRONAME = "macroName";
    public static final String s_XML_SCRIPTENTITY_MACROSLOTNUM = "macroScriptSlotNum";
    public static final String s_XML_SCRIPTENTITY_SEQUENCE = "sequence";
    public static final String s_XML_SCRIPTENTITY_SCRIPTID = "scriptID";
    public static final String s_XML_SCRIPTENTITY_SCRIPTNAME = "scriptName";

    public static final String s_XML_TESTSUITESCRIPTLINKS = "TestSuiteScriptLinks";
    public static final String s_XML_TESTSUITESCRIPTLINK = "TestSuiteScriptLink";
    /**
     * When used as link keys, return codes longer than twelve characters are cut to their first
     * twelve.
     */
    public static final String s_XML_SCRIPTLINK_RETURNCODE = "returnCode";
    public static final String s_XML_SCRIPTLINK_CLEANUPMACRO_ID = "cleanupMacro";
    public static final String s_XML_SCRIPTLINK_CLEANUPMACRO_NAME = "cleanupMacroName";
    public static final String s_XML_SCRIPTLINK_TARGETSCRIPTENTITY = "targetScriptEntity";
    public static final String s_XML_SCRIPTLINK_CLEANUPMACROSCRIPT_ID = "cleanupMacroID";
    public static final String s_XML_SCRIPTLINK_CLEANUPMACROSCRIPT_SLOTNUM = "cleanupMacroSlotNum";
    public static final String s_XML_SCRIPTLINK_TIMESTOTRY = "timesToTry";
    /**
     * The accepted values are SUCCESS_CONTINUE and FAILURE, the keys of the final-action map in
     * XMLTestSuitePass.
     */
    public static final String s_XML_SCRIPTLINK_FINALACTION = "finalAction";

    public static final String s_XML_SCRIPTPATHS = "ScriptPaths";
    public static final String s_XML_SCRIPTPATH = "ScriptPath";
    public static final String s_XML_SCRIPT_ID = "ID";
    public static final String s_XML_SCRIPT_NAME = "name";
    public static final String s_XML_SCRIPT_PATH = "path";
    public static final String s_XML_Script_DataSet = "ScriptDataSet";
    public static final String s_XML_DataSetFilePath = "DataSetFilePath";
    /**
     * Compared by exact, case-sensitive equals against the three option constants that follow:
     * Fixed becomes record criteria 3, Random 1 and All Records 4.
     */
    public static final String s_XML_DataSet_Execute = "DataSetExecutionOption";
    public static final String s_XML_DataSetOptionFixed = "Fixed";
    public static final String s_XML_DataSetOptionRandom = "Random";
    /**
     * Contains a space, so the XML value must be written exactly this way to match.
     */
    public static final String s_XML_DataSetOptionAllRecords = "All Records";
    /**
     * Only the exact lowercase text true turns continue-on-failure on.
     */
    public static final String s_XML_DataSetOptionContinueOnFailure = "ContinueOnFailure";
    public static final String s_XML_DataSetOptionRecordNumber = "FixedRecordNumber";
}
