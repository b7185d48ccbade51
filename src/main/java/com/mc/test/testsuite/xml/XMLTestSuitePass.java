/*
 * Builds the in-memory form of one test suite pass from the TestSuitePass element of a parsed
 * document. The reader builds the device and script-path maps first and hands them to the
 * constructor, then calls readTestSuitePassFromXML. That method creates one script entity per
 * TestSuiteScriptEntity element, and each entity creates its script links, keyed by return code.
 * Entities and links are inner classes, so they resolve script IDs through the enclosing pass's
 * script-path map. Bad or missing data surfaces as unchecked exceptions rather than being skipped.
 */
package com.mc.test.testsuite.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLTestSuitePass extends com.mc.test.testsuite.model.AbstractTestSuitePass
{
    /**
     * Shared by every pass and filled once by the static block. FAILURE maps to true,
     * SUCCESS_CONTINUE to false, and any other finalAction text looks up to null.
     */
    private static Map<String, Boolean> m_finalActionMap = new HashMap<String, Boolean>();
    private TreeMap<String, com.mc.obmodel.Device> m_deviceMap = new TreeMap<String, com.mc.obmodel.Device>();
    private Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> m_scriptPathMap = new TreeMap<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath>();

    static
    {
        m_finalActionMap.put("SUCCESS_CONTINUE", Boolean.FALSE);
        m_finalActionMap.put("FAILURE", Boolean.TRUE);
    }

    /**
     * Keeps the given maps by reference without copying them, which replaces the empty maps the
     * fields start with.
     */
    public XMLTestSuitePass(int testSuiteScriptID, int testSuiteScriptsetID, String testSuiteName, TreeMap<String, com.mc.obmodel.Device> deviceMap, Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> scriptPathMap)
    {
        super(testSuiteScriptID, testSuiteScriptsetID, testSuiteName);
        m_deviceMap = deviceMap;
        m_scriptPathMap = scriptPathMap;
    }

    public TreeMap<String, com.mc.obmodel.Device> getDeviceMap()
    {
        return m_deviceMap;
    }

    public Map<Integer, com.mc.test.testsuite.model.TestSuiteScriptPath> getScriptPathMap()
    {
        return m_scriptPathMap;
    }

    /**
     * Expects the TestSuitePass element. Only the first TestSuiteScriptEntities element is used,
     * and entity elements at any depth beneath it are collected. New entities are appended to the
     * inherited list and map rather than replacing their contents. If two entities share a test
     * suite script ID, the list keeps both while the map keeps only the later one.
     */
    public void readTestSuitePassFromXML(Element rootNode)
    {
        NodeList scriptEntitiesList = rootNode.getElementsByTagName(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTENTITIES);
        // A pass with no TestSuiteScriptEntities element is rejected, but an empty one is accepted
        // and yields no entities.
        if(scriptEntitiesList.getLength() < 1)
        {
            throw new RuntimeException("TestSuitePass in testsuite.xml does not contain any script entities");
        }

        NodeList scriptEntityList = ((Element)scriptEntitiesList.item(0)).getElementsByTagName(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTENTITY);
        int length = scriptEntityList.getLength();
        for(int cntr = 0; cntr < length; cntr++)
        {
            TestSuiteScriptEntity scriptEntity = new TestSuiteScriptEntity((Element)scriptEntityList.item(cntr));
            m_scriptEntities.add(scriptEntity);
            m_scriptEntitiesMap.put(scriptEntity.getTestSuiteScriptID(), scriptEntity);
        }
        Collections.sort(m_scriptEntities, s_SCRIPT_ENTITY_COMPARATOR);
    }

    public class TestSuiteScriptEntity extends com.mc.test.testsuite.model.AbstractTestSuitePass.AbstractTestSuiteScriptEntity
    {
        /**
         * Every numeric attribute is required. A missing or non-numeric one makes parseInt throw,
         * and that becomes a RuntimeException with a generic message and no cause. isMacro is the
         * exception: parseBoolean treats anything other than true, in any case, as false.
         */
        public TestSuiteScriptEntity(Element scriptEntityElement)
        {
            try
            {
                m_testSuiteScriptID = Integer.parseInt(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_ID));
                m_scriptSequence = Integer.parseInt(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_SEQUENCE));
                m_scriptID = Integer.parseInt(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_SCRIPTID));
                m_scriptName = scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_SCRIPTNAME);

                m_isMacro = Boolean.parseBoolean(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_ISMACRO));
                m_macroSlotNum = Integer.parseInt(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_MACROSLOTNUM));
                m_macroName = scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_MACRONAME);
                m_resourceBundleID = Integer.parseInt(scriptEntityElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTENTITY_MACROID));
            }
            catch(Exception ex)
            {
                throw new RuntimeException("TestSuiteScriptEntity in testsuite.xml contains invalid data.");
            }

            NodeList scriptLinkRootList = scriptEntityElement.getElementsByTagName(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTLINKS);
            if(scriptLinkRootList.getLength() < 1)
            {
                // Unlike the data errors above, this throws IllegalArgumentException. The
                // TestSuiteScriptLinks element must exist, though it may hold no links.
                throw new IllegalArgumentException("TestSuiteScriptEntity in testsuite.xml does not contain any script links.");
            }

            NodeList scriptLinksList = ((Element)scriptLinkRootList.item(0)).getElementsByTagName(XMLTestSuiteConstants.s_XML_TESTSUITESCRIPTLINK);
            int length = scriptLinksList.getLength();
            for(int cntr = 0; cntr < length; cntr++)
            {
                TestSuiteScriptLink scriptLink = new TestSuiteScriptLink((Element)scriptLinksList.item(cntr));
                String key = scriptLink.getReturnCode();
                // Keys are capped at twelve characters, so the return code ABCDEFGHIJKLMNO is
                // stored under ABCDEFGHIJKL. Codes that share their first twelve characters
                // collide, and the later link replaces the earlier one.
                if(key.length() > 12)
                    key = key.substring(0, 12);
                m_testSuiteScriptLinks.put(key, scriptLink);
            }
        }

        /**
         * Looks up the code unchanged, so for longer codes the caller must pass the truncated
         * twelve-character form. Returns null when no link matches, and the link's own lookup may
         * also give null.
         */
        public com.mc.test.testsuite.model.TestSuiteScriptPath getCleanupMacroScriptPath(String returnCode)
        {
            TestSuiteScriptLink scriptLink = (TestSuiteScriptLink)m_testSuiteScriptLinks.get(returnCode);
            if(scriptLink == null)
                return null;
            return scriptLink.getCleanupMacroScriptPath();
        }

        public com.mc.test.testsuite.model.TestSuiteScriptPath getScriptPath()
        {
            // Returns null when the script ID has no entry, for example when the reader skipped
            // its ScriptPath element as malformed.
            return (com.mc.test.testsuite.model.TestSuiteScriptPath)m_scriptPathMap.get(m_scriptID);
        }

        public class TestSuiteScriptLink extends com.mc.test.testsuite.model.AbstractTestSuitePass.AbstractTestSuiteScriptEntity.AbstractTestSuiteScriptLink
        {
            /**
             * As with entities, a missing or non-numeric number is rethrown as a RuntimeException.
             * An unknown finalAction text is not rejected here; its lookup simply returns null.
             */
            public TestSuiteScriptLink(Element scriptLinkElement)
            {
                try
                {
                    m_returnCode = scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_RETURNCODE);
                    m_targetTestSuiteScriptID = Integer.parseInt(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_TARGETSCRIPTENTITY));
                    m_timesToTry = Integer.parseInt(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_TIMESTOTRY));
                    m_isFail = (Boolean)m_finalActionMap.get(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_FINALACTION));
                    m_cleanupMacroID = Integer.parseInt(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_CLEANUPMACRO_ID));
                    m_cleanupMacroName = scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_CLEANUPMACRO_NAME);
                    m_cleanupMacroScriptID = Integer.parseInt(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_CLEANUPMACROSCRIPT_ID));
                    m_cleanupMacroScriptSlotnum = Integer.parseInt(scriptLinkElement.getAttribute(XMLTestSuiteConstants.s_XML_SCRIPTLINK_CLEANUPMACROSCRIPT_SLOTNUM));
                }
                catch(Exception ex)
                {
                    throw new RuntimeException("TestSuiteScriptLink in testsuite.xml contains invalid data.");
                }
            }

            public com.mc.test.testsuite.model.TestSuiteScriptPath getCleanupMacroScriptPath()
            {
                // Resolves the cleanup macro script ID through the outermost pass's script-path
                // map and returns null if the ID has no entry.
                return (com.mc.test.testsuite.model.TestSuiteScriptPath)m_scriptPathMap.get(m_cleanupMacroScriptID);
            }
        }
    }

}
