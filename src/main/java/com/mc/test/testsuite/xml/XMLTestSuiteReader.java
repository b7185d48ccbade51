/*
 * Reads a test suite XML file from disk and turns it into an XMLTestSuitePass, a map of the
 * devices it lists, or just the suite's script ID. readTestSuiteXML loads the file into a string
 * and parses it. It then refreshes a static list of tracked devices from DataAccess and resolves
 * each Device element against that list. Next it builds the script-path map from ScriptPath
 * elements and hands both maps to a new XMLTestSuitePass, which parses the TestSuitePass element.
 * The public methods log failures and return null, or -1 for the ID, instead of throwing.
 */
package com.mc.test.testsuite.xml;

import com.mc.common.Log;
import com.mc.common.XMLUtil;
import com.mc.obmodel.DataAccess;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLTestSuiteReader
{
    /**
     * Refilled at the start of each readTestSuiteXML call and searched by findDevice during that
     * call. It holds only the devices from the latest DataAccess snapshot.
     */
    private static ArrayList<com.mc.obmodel.Device> s_allDevices = new ArrayList<com.mc.obmodel.Device>();

    /**
     * Linear search for the tracked device whose jumper position equals the MCD value. The first
     * match wins, and null means nothing matched.
     */
    private static com.mc.obmodel.Device findDevice(int mcd)
    {
        for(com.mc.obmodel.Device device : s_allDevices)
        {
            if(device.getJumperPosition() == mcd)
                return device;
        }
        return null;
    }

    /**
     * Maps each Device element to the tracked device with the same jumper position. Order,
     * simJumper and simNumber must parse as integers, or the element is logged and skipped, but
     * only MCD picks the device. The map is keyed by the tracked device's own name, not the XML
     * name. Two elements that resolve to devices with the same name therefore leave a single
     * entry.
     */
    private static TreeMap<String, com.mc.obmodel.Device> readDevices(DataAccess dataAccess, NodeList devicesList)
    {
        TreeMap<String, com.mc.obmodel.Device> deviceMap = new TreeMap<String, com.mc.obmodel.Device>();
        int length = devicesList.getLength();
        int deviceMCD;
        int deviceOrder;
        int deviceSimJumper;
        int deviceSimNumber;
        String deviceName;
        for(int cntr = 0; cntr < length; cntr++)
        {
            Element deviceElement = (Element)devicesList.item(cntr);
            // Reset for each element, so a log message never shows the previous element's name.
            // The name is read after the numbers, so a failed number leaves it null in the log.
            deviceName = null;
            try
            {
                deviceMCD = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_MCD));
                deviceOrder = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_ORDER));
                deviceSimJumper = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_SIMJUMPER));
                deviceSimNumber = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_SIMNUMBER));
                deviceName = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_NAME);
            }
            catch(Exception ex)
            {
                Log.error("XMLTestSuiteReader - readDevices -- could not parse xml for device: " + deviceName);
                continue;
            }
            com.mc.obmodel.Device device = findDevice(deviceMCD);
            // A well-formed element with an unknown MCD ends the whole read instead of being
            // skipped, and readTestSuiteXML then returns null.
            if(device == null)
                throw new RuntimeException("Device was not found; name: " + deviceName + "; deviceMCD: " + deviceMCD);
            deviceMap.put(device.getName(), device);
        }
        return deviceMap;
    }

    /**
     * Builds a map from script ID to script path, sorted by ID; a repeated ID replaces the earlier
     * entry. Any exception while reading an element, including a non-numeric FixedRecordNumber,
     * prints the stack trace, logs and skips that script. Later lookups for a skipped script's ID
     * then return null.
     */
    private static Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> readScriptPaths(NodeList scriptsList)
    {
        Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> scriptPathMap = new TreeMap<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath>();
        int length = scriptsList.getLength();
        int scriptID;
        String scriptName;
        String scriptPath;
        com.mc.test.testsuite.model.ScriptDataSet dataTable = null;
        for(int cntr = 0; cntr < length; cntr++)
        {
            Element deviceElement = (Element)scriptsList.item(cntr);
            scriptName = null;
            scriptPath = null;
            // Cleared on every iteration, so a data set built for an earlier script is never
            // attached to this one, even when this element fails part way.
            dataTable = null;
            try
            {
                scriptID = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPT_ID));
                scriptName = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPT_NAME);
                scriptPath = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPT_PATH);
                String isDataSet = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_Script_DataSet);
                if(isDataSet != null && isDataSet.equals("true"))
                {
                    String dataSetFileName = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DataSetFilePath);
                    dataTable = new com.mc.test.testsuite.model.ScriptDataSet();
                    dataTable.setDataSetFileName(dataSetFileName);

                    String recordCriteria = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DataSet_Execute);
                    // Fixed selects a single record. For example, Fixed with FixedRecordNumber 5
                    // gives record criteria 3 and selected record 5. An option that matches none
                    // of the three branches leaves the record criteria unset by this code.
                    if(recordCriteria != null && recordCriteria.equals(XMLTestSuiteConstants.s_XML_DataSetOptionFixed))
                    {
                        dataTable.setRecordCriteria(3);
                        String selectedRecord = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DataSetOptionRecordNumber);
                        dataTable.setSelectedRecord(Integer.parseInt(selectedRecord));
                    }
                    else if(recordCriteria != null && recordCriteria.equals(XMLTestSuiteConstants.s_XML_DataSetOptionAllRecords))
                    {
                        // All Records is criteria 4. Continue-on-failure is set to 1 only for the
                        // exact text true.
                        dataTable.setRecordCriteria(4);
                        String continueOnFailure = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DataSetOptionContinueOnFailure);
                        if(continueOnFailure != null && continueOnFailure.equals("true"))
                        {
                            dataTable.setContinueOnFailure(1);
                        }
                    }
                    else if(recordCriteria != null && recordCriteria.equals(XMLTestSuiteConstants.s_XML_DataSetOptionRandom))
                    {
                        dataTable.setRecordCriteria(1);
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Log.error("XMLTesSuiteReader - readScriptPaths -- Improperly formatted script entry.");
                continue;
            }

            // Reached only when the whole try block succeeded, so scriptID has been assigned.
            com.mc.test.testsuite.model.TestSuiteScriptPath testScriptPath = new com.mc.test.testsuite.model.TestSuiteScriptPath(scriptID, scriptName, scriptPath);
            if(dataTable != null)
            {
                testScriptPath.setDataSet(dataTable);
            }
            scriptPathMap.put(scriptID, testScriptPath);
        }
        return scriptPathMap;
    }

    /**
     * Returns null if the file cannot be read or any parsing step fails. That includes an unknown
     * device, a missing TestSuitePass element, or bad entity or link data. The file is read with
     * one channel read into a buffer sized from the file length, and the bytes are decoded with
     * the platform default charset.
     */
    public static XMLTestSuitePass readTestSuiteXML(DataAccess dataAccess, String fileName)
    {
        XMLTestSuitePass xmlTestSuitePass = null;
        String xmlString;
        try(FileInputStream fileInputStream = new FileInputStream(fileName))
        {
            FileChannel fileChannel = fileInputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int)fileChannel.size());
            fileChannel.read(buffer);
            xmlString = new String(buffer.array());
        }
        catch (Exception ex)
        {
            Log.info("XMLTestSuiteReader - Could not read " + fileName);
            return null;
        }

        if(xmlString != null)
        {
            try
            {
                Element rootNode = XMLUtil.parseXML(xmlString);
                // Both IDs come from root attributes and must be numeric; otherwise the catch
                // below returns null.
                int testSuiteScriptID = Integer.parseInt(rootNode.getAttribute(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTID));
                int testSuiteScriptsetID = Integer.parseInt(rootNode.getAttribute(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTSETID));
                String testSuiteName = rootNode.getAttribute(XMLTestSuiteConstants.s_XML_NAME);

                // Must run before readDevices, because findDevice searches this list. Clearing it
                // first drops devices loaded by an earlier call.
                s_allDevices.clear();
                for(com.mc.obmodel.Device device : (com.mc.obmodel.Device[]) dataAccess.getTrackingObjects(com.mc.obmodel.Device.class))
                    s_allDevices.add(device);
                // getElementsByTagName searches the whole document, so Device and ScriptPath
                // elements are found wherever they sit.
                TreeMap<String, com.mc.obmodel.Device> deviceMap = readDevices(dataAccess, rootNode.getElementsByTagName(XMLTestSuiteConstants.s_XML_DEVICE));
                Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> scriptPathMap = readScriptPaths(rootNode.getElementsByTagName(XMLTestSuiteConstants.s_XML_SCRIPTPATH));

                // Only the first TestSuitePass element is parsed. The maps must already exist
                // because the pass keeps them for its script-path lookups.
                NodeList nodeList = rootNode.getElementsByTagName(XMLTestSuiteConstants.s_XML_TESTSUITEPASS);
                if(nodeList.getLength() < 1)
                {
                    throw new IllegalArgumentException("testsuite.xml does not contain a TestSuitePass node.");
                }
                xmlTestSuitePass = new XMLTestSuitePass(testSuiteScriptID, testSuiteScriptsetID, testSuiteName, deviceMap, scriptPathMap);
                xmlTestSuitePass.readTestSuitePassFromXML((Element)nodeList.item(0));
            }
            catch(Exception ex)
            {
                // Every failure after the file is read collapses to a null result, with only the
                // exception's text logged.
                Log.info("XMLTestSuiteReader - Error in " + fileName + "; cause: " + ex);
                return null;
            }
        }
        return xmlTestSuitePass;
    }


    /**
     * Builds TestSuiteDevice values straight from the Device attributes without consulting
     * DataAccess. The map is keyed and sorted by the XML name, so a repeated name keeps the later
     * element. Elements with a non-numeric number are logged and skipped, and a read or parse
     * failure returns null.
     */
    public static Map<String, com.mc.test.testsuite.model.TestSuiteDevice> readTestSuiteXMLDevices(String fileName)
    {
        String xmlString;
        try(FileInputStream fileInputStream = new FileInputStream(fileName))
        {
            FileChannel fileChannel = fileInputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int)fileChannel.size());
            fileChannel.read(buffer);
            xmlString = new String(buffer.array());
        }
        catch (Exception ex)
        {
            Log.info("XMLTestSuiteReader - Could not read " + fileName);
            return null;
        }

        if(xmlString != null)
        {
            try
            {
                TreeMap<String, com.mc.test.testsuite.model.TestSuiteDevice> deviceMap = new TreeMap<String, com.mc.test.testsuite.model.TestSuiteDevice>();

                Element rootNode = XMLUtil.parseXML(xmlString);
                NodeList devicesList = rootNode.getElementsByTagName(XMLTestSuiteConstants.s_XML_DEVICE);
                int length = devicesList.getLength();
                int deviceMCD;
                int deviceOrder;
                int deviceSimJumper;
                int deviceSimNumber;
                String deviceName;
                for(int cntr = 0; cntr < length; cntr++)
                {
                    Element deviceElement = (Element)devicesList.item(cntr);
                    deviceName = null;
                    try
                    {
                        deviceMCD = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_MCD));
                        deviceOrder = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_ORDER));
                        deviceSimJumper = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_SIMJUMPER));
                        deviceSimNumber = Integer.parseInt(deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_SIMNUMBER));
                        deviceName = deviceElement.getAttribute(XMLTestSuiteConstants.s_XML_DEVICE_NAME);
                    }
                    catch(Exception ex)
                    {
                        Log.error("XMLTestSuiteReader - readDevices -- could not parse xml for device: " + deviceName);
                        continue;
                    }

                    if(deviceName == null)
                        throw new RuntimeException("Device was not found; name: " + deviceName + "; deviceMCD: " + deviceMCD);
                    deviceMap.put(deviceName, new com.mc.test.testsuite.model.TestSuiteDevice(deviceMCD, deviceOrder, deviceSimJumper, deviceSimNumber, deviceName));
                }
                return deviceMap;
            }
            catch(Exception ex)
            {
                Log.info("XMLTestSuiteReader - Error in " + fileName + "; cause: " + ex);
            }
        }
        return null;
    }

    /**
     * Parses the whole document only to read the root's testsuiteScriptID. It returns -1 for a
     * read failure or a missing or non-numeric ID, so a file whose ID really is -1 cannot be told
     * apart from a failure.
     */
    public static int readTestSuiteXMLScriptID(String fileName)
    {
        String xmlString;
        try(FileInputStream fileInputStream = new FileInputStream(fileName))
        {
            FileChannel fileChannel = fileInputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int)fileChannel.size());
            fileChannel.read(buffer);
            xmlString = new String(buffer.array());
        }
        catch (Exception ex)
        {
            Log.info("XMLTestSuiteReader - Could not read " + fileName);
            return -1;
        }

        if(xmlString != null)
        {
            try
            {
                Element rootNode = XMLUtil.parseXML(xmlString);
                int testSuiteScriptID = Integer.parseInt(rootNode.getAttribute(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTID));
                return testSuiteScriptID;
            }
            catch(Exception ex)
            {
                Log.info("XMLTestSuiteReader - Error in " + fileName + "; cause: " + ex);
            }
        }
        return -1;
    }
}
