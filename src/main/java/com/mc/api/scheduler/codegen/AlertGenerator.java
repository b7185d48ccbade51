/*
 * Turns a fixed set of alert settings into XML text. The constructor captures every value and the
 * target file in a folder. generate builds a root node with a single QOSAction child that carries
 * each setting as a named entry, then serializes the tree. The entry names match the keys
 * AlertParser reads, so its output can be parsed back by that class.
 */
package com.mc.api.scheduler.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.DataNode;

public class AlertGenerator extends GeneratorBase {
    private final String emailAddress;
    private final String emailBody;
    private final String emailSubject;
    private final int emailFrequency;
    private final int newErrorSeverity;
    private final boolean shouldOverrideErrorSeverity;
    private final boolean shouldRerunScript;
    private final boolean shouldSendEmail;
    private final boolean shouldSendSnmp;
    private final String snmpDescription;
    private final int snmpServerID;

    /**
     * Creates a generator for a DataNode
     * 
     * @param folder the directory for the XML file
     * @param fileName the file name for the XML file
     */
    public AlertGenerator(AFSDirectory folder, String fileName, String email, String body, int emailfreq,
            String emailSubj, int errorSev, boolean shouldOverrideError, boolean shouldRerunScript,
            boolean shouldSendEmail, boolean shouldSendSnmp, String snmpDesc, int snmpServerID) {
        // The caller supplies the name without extension, so "alert1" becomes "alert1.xml" in
        // folder.
        super(folder, null, fileName + ".xml"); 

        emailAddress = email;
        emailBody = body;
        emailFrequency = emailfreq;
        emailSubject = emailSubj;
        newErrorSeverity = errorSev;
        shouldOverrideErrorSeverity = shouldOverrideError;
        this.shouldRerunScript = shouldRerunScript;
        this.shouldSendEmail = shouldSendEmail;
        this.shouldSendSnmp = shouldSendSnmp;
        snmpDescription = snmpDesc;
        this.snmpServerID = snmpServerID;
    }

    @Override
    public String generate() throws GeneratorException {
        // A new tree is built on every call from the final fields, so generate keeps no state
        // between calls.
        DataNode dataNode = new DataNode("root");
        DataNode qosActionNode = new DataNode("QOSAction");

        // Every setting is written as an entry of the single QOSAction child, which is where
        // AlertParser.parse looks for them.
        dataNode.addChild(qosActionNode);
        qosActionNode.putString("emailAddress", emailAddress);
        qosActionNode.putString("emailBody", emailBody);
        qosActionNode.putInt("emailFrequency", emailFrequency);
        qosActionNode.putString("emailSubject", emailSubject);
        qosActionNode.putInt("errorSeverity", newErrorSeverity);
        // Stored under "overrideSeverity", with the SNMP flag under "shouldSendSNMP"; these are
        // the exact keys AlertParser reads.
        qosActionNode.putBool("overrideSeverity", shouldOverrideErrorSeverity);
        qosActionNode.putBool("shouldRerunScript", shouldRerunScript);
        qosActionNode.putBool("shouldSendEmail", shouldSendEmail);
        qosActionNode.putBool("shouldSendSNMP", shouldSendSnmp);
        qosActionNode.putString("snmpDescription", snmpDescription);
        qosActionNode.putInt("snmpServerID", snmpServerID);

        return dataNode.toXML();
    }

}
