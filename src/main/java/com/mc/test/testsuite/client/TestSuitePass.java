/*
 * Builds a runnable view of a test suite. It turns each suite script record into an entity that
 * holds its resolved script, macro data and return-code links. The constructor stores the device
 * interfaces first, so entity and link constructors can resolve macro scripts against the device
 * in a given slot. Entities are kept both in a list sorted by the inherited comparator and in a
 * map keyed by test suite script ID. `getAllScripts` then flattens them into one list of every
 * distinct main and cleanup macro script.
 */
package com.mc.test.testsuite.client;

import com.mc.common.dos.ResourceUtil;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.Scriptset;
import com.mc.obmodel.TestsuiteScript;
import com.mc.obmodel.TestsuiteScriptLink;
import com.mc.test.common.DeviceInterface;
import com.mc.test.testsuite.model.AbstractTestSuitePass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestSuitePass extends AbstractTestSuitePass {
    private DeviceInterface[] m_deviceInterfaces;

    public TestSuitePass(Script testSuiteScript, Scriptset testSuiteScriptset, DeviceInterface[] deviceInterfaces) {
        super(testSuiteScript.getID(), testSuiteScriptset.getID(), testSuiteScriptset.getName());
        // Must be assigned before the entity loop, because each entity and link constructor calls
        // `findMacroScript`, which reads these interfaces.
        m_deviceInterfaces = deviceInterfaces;
        for (TestsuiteScript testsuiteScript : testSuiteScript.getScriptset().getTestsuiteTestsuiteScripts()) {
            TestSuiteScriptEntity entity = new TestSuiteScriptEntity(testsuiteScript);
            m_scriptEntities.add(entity);
            m_scriptEntitiesMap.put(entity.getTestSuiteScriptID(), entity);
        }
        // Sorting reorders only the list; the map lookups by test suite script ID are unaffected.
        Collections.sort(m_scriptEntities, s_SCRIPT_ENTITY_COMPARATOR);
    }

    /**
     * Walks the sorted entities and adds each entity's main script, then its cleanup macro
     * scripts. Each is added only if the list does not already hold an equal one, so the first
     * occurrence fixes the order.
     */
    public List<Script> getAllScripts() {
        ArrayList scriptList = new ArrayList();
        for (Object entity : this.m_scriptEntities) {
            Script script = ((TestSuiteScriptEntity)entity).getScript();
            if (!scriptList.contains(script)) {
                scriptList.add(script);
            }
            List<Script> cleanupMacroScriptList = ((TestSuiteScriptEntity)entity).getAllCleanupMacroScripts();
            for (Script cleanupScript : cleanupMacroScriptList) {
                if (scriptList.contains(cleanupScript)) continue;
                scriptList.add(cleanupScript);
            }
        }
        return scriptList;
    }

    public class TestSuiteScriptEntity
    extends AbstractTestSuitePass.AbstractTestSuiteScriptEntity {
        private Script m_script = null;

        /**
         * Copies the ID and sequence, then builds one link per return code. It resolves the script
         * from the macro slot when the resource bundle is a macro, and otherwise takes the latest
         * script of the linked scriptset.
         */
        public TestSuiteScriptEntity(TestsuiteScript testSuiteScript) {
            this.m_testSuiteScriptID = testSuiteScript.getID();
            this.m_scriptSequence = testSuiteScript.getScriptSequence();
            for (TestsuiteScriptLink link : testSuiteScript.getTestsuiteScriptLinks()) {
                String returnCode = link.getScriptReturnCode();
                // Link keys are capped at 12 characters. A 15-character code "ABCDEFGHIJKLMNO" is
                // stored under "ABCDEFGHIJKL", and the link object keeps the full code.
                if (returnCode.length() > 12) {
                    returnCode = returnCode.substring(0, 12);
                }
                this.m_testSuiteScriptLinks.put(returnCode, new TestSuiteScriptLink(link));
            }
            if (ResourceUtil.isMacro(testSuiteScript.getResourceBundle())) {
                ResourceBundle resBundle = testSuiteScript.getResourceBundle();
                this.m_isMacro = true;
                this.m_macroSlotNum = testSuiteScript.getSlotNum();
                this.m_script = this.findMacroScript(resBundle, this.m_macroSlotNum);
                this.m_macroName = resBundle.getName();
                this.m_resourceBundleID = resBundle.getID();
            } else {
                this.m_script = testSuiteScript.getScriptScriptset().getLatestScript();
            }
            // A macro lookup can yield null, for a slot of -1 or no device match. In that case the
            // script ID and name keep the values the base class gave them.
            if (this.m_script != null) {
                this.m_script.loadCollection();
                this.m_scriptID = this.m_script.getID();
                this.m_scriptName = this.m_script.getScriptset().getName();
            }
        }

        /**
         * Returns null for slot -1. Otherwise it takes the device ID in that slot and checks the
         * latest script of each macro scriptset in order. It returns the first script whose
         * devices include that ID, or null if none does.
         */
        protected Script findMacroScript(ResourceBundle resBundle, int slotNum) {
            Script macroScript = null;
            if (slotNum == -1) {
                return null;
            }
            int deviceID = TestSuitePass.this.m_deviceInterfaces[slotNum].getDeviceIF().getDeviceID();
            List<Scriptset> scriptsets = ResourceUtil.getMacroScriptsets(resBundle);
            boolean foundScript = false;
            for (Scriptset scriptset : scriptsets) {
                Script script = scriptset.getLatestScript();
                ScriptDevice[] scriptDevices = script.getScriptDevices();
                for (ScriptDevice scriptDevice : scriptDevices) {
                    // The break only leaves the device loop; the flag then ends the scriptset
                    // loop.
                    if (scriptDevice.getDeviceID() != deviceID) continue;
                    macroScript = script;
                    foundScript = true;
                    break;
                }
                if (!foundScript) continue;
                return macroScript;
            }
            return macroScript;
        }

        /**
         * Resolves a cleanup script for every macro link, using that link's slot, and skips links
         * whose bundle is not a macro. Each distinct script appears once.
         */
        public List<Script> getAllCleanupMacroScripts() {
            ArrayList<Script> cleanupMacroScriptList = new ArrayList<Script>();
            for (Object object : this.m_testSuiteScriptLinks.values()) {
                TestSuiteScriptLink scriptLink = (TestSuiteScriptLink)object;
                if (!ResourceUtil.isMacro(scriptLink.getResourceBundle())) continue;
                Script macroScript = this.findMacroScript(scriptLink.getResourceBundle(), scriptLink.getCleanupMacroScriptSlotnum());
                if (cleanupMacroScriptList.contains(macroScript)) continue;
                cleanupMacroScriptList.add(macroScript);
            }
            return cleanupMacroScriptList;
        }

        /**
         * Looks up the link by the exact key given, with no truncation here, and returns null when
         * the code, link or bundle is absent.
         */
        public Script getCleanupMacroScript(String returnCode) {
            TestSuiteScriptLink scriptLink = null;
            if (this.m_testSuiteScriptLinks != null && returnCode != null) {
                scriptLink = (TestSuiteScriptLink)this.m_testSuiteScriptLinks.get(returnCode);
            }
            if (scriptLink == null) {
                return null;
            }
            ResourceBundle resourceBundle = scriptLink.getResourceBundle();
            if (resourceBundle == null) {
                return null;
            }
            return this.findMacroScript(resourceBundle, scriptLink.getCleanupMacroScriptSlotnum());
        }

        public Script getScript() {
            return this.m_script;
        }

        public class TestSuiteScriptLink
        extends AbstractTestSuitePass.AbstractTestSuiteScriptEntity.AbstractTestSuiteScriptLink {
            private ResourceBundle m_resourceBundle;

            /**
             * Copies the link's retry, fail and target data. For macro bundles it also records the
             * cleanup macro and resolves its script now, so the script ID is set only when a match
             * exists.
             */
            public TestSuiteScriptLink(TestsuiteScriptLink scriptLink) {
                this.m_timesToTry = scriptLink.getTimesToTry();
                this.m_isFail = scriptLink.getIsFail();
                this.m_targetTestSuiteScriptID = scriptLink.getTargetTestsuiteScriptWID();
                this.m_returnCode = scriptLink.getScriptReturnCode();
                this.m_resourceBundle = scriptLink.getResourceBundle();
                if (ResourceUtil.isMacro(this.m_resourceBundle)) {
                    this.m_cleanupMacroID = this.m_resourceBundle.getID();
                    this.m_cleanupMacroName = this.m_resourceBundle.getName();
                    this.m_cleanupMacroScriptSlotnum = scriptLink.getResourceBundleSlotnum();
                    Script script = TestSuiteScriptEntity.this.findMacroScript(this.m_resourceBundle, this.m_cleanupMacroScriptSlotnum);
                    if (script != null) {
                        this.m_cleanupMacroScriptID = script.getID();
                    }
                }
            }

            public ResourceBundle getResourceBundle() {
                return this.m_resourceBundle;
            }
        }
    }
}
