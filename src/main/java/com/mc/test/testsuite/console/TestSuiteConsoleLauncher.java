package com.mc.test.testsuite.console;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LogoutRequest;
import com.mc.obmodel.DataAccess;
import com.mc.test.common.exception.LoginException;
import com.mc.test.testsuite.model.TestSuiteDevice;
import com.mc.test.testsuite.xml.XMLTestSuitePass;
import com.mc.test.testsuite.xml.XMLTestSuiteReader;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class handles launching the test suite console from the command line.
 */
public class TestSuiteConsoleLauncher { 
    private final static String s_TEST_SUITE_XML_FILE = "xml" + File.separator + "testsuite.xml";
    
    private static DataAccess  s_dataAccess  = null;
    private static EnsembleManager s_ensembleManager = null;
    private static TestSuiteManager s_testSuiteManager = null;
    private static TestSuiteConsole s_testSuiteConsole = null;
    private static XMLTestSuitePass s_xmlTestSuitePass = null;
    
    /**
     * Launches Test Suite Console. All initialization required to launch the
     * suite is run from here. 
     * 
     * @param args The command line arguments.
     */
    public static void main(String[] args) { 
        String[] deviceGroups = null;
        int consoleMode = TestSuiteConsole.MODE_VERBOSE;
        String environment = null;
                
        // With no arguments the launcher only lists the devices from the XML and exits. It never
        // reads Config or logs in.
        if (args.length == 0) {
            printDevices();
            System.exit(0);
        }

        // Check command line arguments.
        if (args.length >= 2) {
            // Runs of commas and whitespace count as one separator, so "1=2:2, 2=3:5" gives
            // ["1=2:2", "2=3:5"]. Input that starts with a separator gives an empty first element.
            Pattern matchPattern = Pattern.compile("[,\\s]+");
            deviceGroups = matchPattern.split(args[0]);
            
            try {
                // A non-numeric mode keeps MODE_VERBOSE. The number is not range-checked here,
                // although the usage lists only 1 to 4.
                consoleMode = Integer.parseInt(args[1]);
            }
            catch (NumberFormatException e) {
                Log.info("Invalid execution mode. Defaulting to verbose.");
            }
        } else {
            System.err.println("Error incorrect arguments");
            printUsage();
            System.exit(-1);
        }
        
        // The environment is optional and stays null when only two arguments are given.
        if (args.length >= 3) {
            environment = args[2];
        }
                
        // Initialize test suite console.
        try {
            initialize(consoleMode, s_TEST_SUITE_XML_FILE);
        }
        catch (Exception ex) {
            // Every exception from initialize ends up here, not only login failures. All of them
            // log the same message and exit with -1.
            Log.info("TestSuiteConsoleLauncher - Could not log into AccessServer or EnsembleServer");
            System.exit(-1);
        }    
        
        // Load test suite xml.
        s_xmlTestSuitePass = XMLTestSuiteReader.readTestSuiteXML(s_dataAccess, s_TEST_SUITE_XML_FILE);
        // A null result means the suite could not be read. Continuing would hand null to
        // TestSuiteManager.
        if (s_xmlTestSuitePass == null) {
            Log.info("TestSuiteConsoleLauncher - Could not load test suite from: " + s_TEST_SUITE_XML_FILE);
            System.exit(-1);
        }       
        
        // Load and execute test suite.
        s_testSuiteManager = new TestSuiteManager(s_dataAccess, s_ensembleManager, s_testSuiteConsole, s_xmlTestSuitePass);
        s_testSuiteManager.execute(deviceGroups, environment);
        
        // Shutdown connections and exit.
        shutdwon();
        // The exit code is 0 whatever the results of execute were.
        System.exit(0);
    }
    
    /**
     * Initialize the console. This logs in the user to AccessServer and to 
     * EnsembleServer.
     * 
     * @param consoleMode The mode the console will run in.
     * @param testSuiteXMLFile The testsuite xml file path
     */
    private static void initialize(int consoleMode, String testSuiteXMLFile) throws LoginException {
        // Initialize console interface.
        s_testSuiteConsole = new TestSuiteConsole(null, consoleMode);     
        
        // Access server info from Config.
        String accessIP     = Config.get("access.ip", "");
        int accessPort      = Config.get("access.port", 0);
        int accessSSLPort   = Config.get("access.sslPort", 0);
        String username     = Config.get("access.uname", "");
        String password     = Config.get("access.encPassword", "");
        boolean overrideSession = Config.get("api.overrideSession", false);
                    
        // DataAccess - login to access server.
        Log.debug3("TestSuiteConsoleLauncher", "Intializing data access for " + username + "...");
        // A positive SSL port takes precedence over the plain port. Both default to 0 when missing
        // from Config.
        if (accessSSLPort > 0) {
            s_dataAccess = new DataAccess(accessIP, accessSSLPort, s_testSuiteConsole, s_testSuiteConsole, 
                                          s_testSuiteConsole, true);
        } else {
            s_dataAccess = new DataAccess(accessIP, accessPort, s_testSuiteConsole, s_testSuiteConsole, 
                                          s_testSuiteConsole, false);
        }
                
        // EnsembleManager - login to ensemble server.
        s_ensembleManager = new EnsembleManager(s_dataAccess, true, s_testSuiteConsole);
        // The ensemble manager is built from s_dataAccess, so the data access must be created
        // first.
        s_ensembleManager.setDeviceUICallback(s_testSuiteConsole);

        // Read the script id from the xml file.
        int scriptID = XMLTestSuiteReader.readTestSuiteXMLScriptID(testSuiteXMLFile);
        // Script IDs below 1, including 0, are sent as -1.
        if (scriptID < 1) {
            scriptID = -1;
        }
        
        // Define login attributes.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setClientVersion(12);
        loginRequest.setInteractiveLogin(false);
        loginRequest.setUsername(username);
        loginRequest.setPassword(password);
        loginRequest.setTestScriptLogin(true);
        loginRequest.setScriptID(scriptID);
        loginRequest.setOverrideExistingSession(overrideSession);

        // Login to access server.
        boolean loadSuccess = false;
        try {
            // Any exception from loading is rethrown as a LoginException that keeps only its
            // message.
            loadSuccess = s_dataAccess.loadInitialData(loginRequest, true);
        } catch (Exception ex) {
            throw new LoginException(ex.getMessage());
        }
        if (!loadSuccess) {
            throw new LoginException("Network Error: Could not load initial device data.");
        }
    }
    
    /**
     * Method to print all devices associated with the xml file.
     */
    private static void printDevices () {
        Map<String, TestSuiteDevice> deviceMap = null;
        
        // Get devices from test suite.
        deviceMap = XMLTestSuiteReader.readTestSuiteXMLDevices(s_TEST_SUITE_XML_FILE);
        int cntr = 0;
        Log.info("\n\tThe following devices have been associated with this test suite:");
        Log.info("--------------------------------------------------------------------");
        for(TestSuiteDevice device : deviceMap.values ()) {
            // Counting starts at 1, matching the device index numbers the usage asks for in the
            // slot groupings.
            Log.info("Device Index (" + ++cntr + "), Name: " + device.getName());
        }
        
        Log.info("--------------------------------------------------------------------");
        Log.info("Max slots supported: 10");
    }
    
    /**
     * This method prints usage when the test suite is run incorrectly.
     */
    private static void printUsage() {
        System.out.println("Usage: java -DMC_HOME=<install dir> com.mc.test.testsuite.console.TestSuiteConsoleLauncher [<slot/device groupings>] [<execution mode>] [<test environment>]");
        System.out.println("\tinstall dir - This is root installation directory of the Northwind Testbench software.");
        System.out.println("\tslot/device groupings - This is a comma delimited list of slot indexes to device indexes");
        System.out.println("\tassociated with the test suite. The format is <slot number>=<device index number>:<sim card slot>.");
        System.out.println("\tAn example is \"1=2:2, 2=3:5\".");
        System.out.println("\texecution mode - 1 for summary, 2 for verbose, 3 for database, 4 for database on failure.");
        System.out.println("\ttest environment - Name of the test environment to use.");
        System.out.println("\n\tTo receive a list of devices stored in this test suite run it with no parameters");
        System.out.println("\tjava -DMC_HOME=<install dir> com.mc.test.testsuite.console.TestSuiteConsoleLauncher");
    }
    
    /**
     * Logs out of the access server and shuts down the console and connections.
     */
    private static void shutdwon() {
        // Any exception, including one from the logout or the sleep, skips every cleanup step
        // after it and is ignored. The caller still exits with 0.
        try {
            // Close access server connection.
            LogoutRequest logoutRequest = new LogoutRequest(s_dataAccess.getDataNetwork());
            logoutRequest.send(s_dataAccess.getDataNetwork());
            // Waits five seconds after the logout is sent, before the console, ensemble and data
            // connections are shut down.
            Thread.sleep(5000);

            // Cleanup
            if (s_testSuiteConsole != null)
                s_testSuiteConsole.shutdownJoin();
            if (s_ensembleManager != null)
                s_ensembleManager.shutdown();
            if (s_dataAccess != null)
                s_dataAccess.shutdown();
        }
        catch (Exception ex) {
        }
    }
}
