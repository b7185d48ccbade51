/*
 * Reads alert settings back from XML into mutable fields that callers can then query or change
 * through accessors. parse(String) resets every field to its default, converts the text into a
 * DataNode and hands it to parse(DataNode). That method copies values from the first QOSAction
 * child only, and with no such child it leaves the fields as they were. The key constants mirror
 * the entry names AlertGenerator writes.
 */
package com.mc.api.scheduler.codegen;

import com.mc.common.DataNode;
import com.mc.common.ParserException;

public class AlertParser {
    public final static String QOS_ACTION_NODE = "QOSAction";

    public final static String QOS_ACTION_EMAIL_ADDRESS = "emailAddress";
    public final static String QOS_ACTION_EMAIL_BODY = "emailBody";
    public final static String QOS_ACTION_EMAIL_FREQUENCY = "emailFrequency";
    public final static String QOS_ACTION_EMAIL_SUBJECT = "emailSubject";
    public final static String QOS_ACTION_NAME = "QOSActionName";

    public final static String QOS_ACTION_ERROR_SEVERITY = "errorSeverity";
    public final static String QOS_ACTION_SHOULD_OVERRIDE_ERROR_SEVERITY = "overrideSeverity";
    public final static String QOS_ACTION_SHOULD_RERUN_SCRIPT = "shouldRerunScript";
    public final static String QOS_ACTION_SHOULD_SEND_EMAIL = "shouldSendEmail";
    public final static String QOS_ACTION_SHOULD_SEND_SNMP = "shouldSendSNMP";
    public final static String QOS_ACTION_SNMP_DESCRIPTION = "snmpDescription";
    public final static String QOS_ACTION_SNMP_SERVER_ID = "snmpServerID";

    /**
     * Expected values of emailFrequency; parse stores whatever integer is present without checking
     * it against these.
     */
    public final static int EMAIL_FREQUENCY_ONCE = 1;
    public final static int EMAIL_FREQUENCY_EVERY_TIME = 2;

    /**
     * Defaults used before any parse and restored by parse(String): empty strings, zero and false.
     */
    private String emailAddress = "";
    private String emailBody = "";
    private int emailFrequency = 0;
    private String emailSubject = "";
    private int newErrorSeverity = 0;
    /**
     * Never filled from XML; it changes only through setProjectId or the reset in parse(String).
     */
    private int projectId = 0;
    private boolean shouldOverrideErrorSeverity = false;
    private boolean shouldRerunScript = false;
    private boolean shouldSendEmail = false;
    private boolean shouldSendSnmp = false;
    private String snmpDescription = "";
    private int snmpServerID = 0;

    /**
     * Fields are reset before parsing so that text without a QOSAction node yields defaults rather
     * than values from an earlier call.
     */
    public void parse(String content) throws ParserException {
        emailAddress = "";
        emailBody = "";
        emailFrequency = 0;
        emailSubject = "";
        newErrorSeverity = 0;
        projectId = 0;
        shouldOverrideErrorSeverity = false;
        shouldRerunScript = false;
        shouldSendEmail = false;
        shouldSendSnmp = false;
        snmpDescription = "";
        snmpServerID = 0;

        // If conversion throws a ParserException, it reaches the caller after the reset, so the
        // fields are left at their defaults.
        DataNode dataNode = DataNode.fromXML(content);
        parse(dataNode);
    }

    /**
     * Does not reset anything itself, so when called directly on a node without a QOSAction child
     * it keeps whatever values the fields already held. A null result from findChildren is treated
     * like an empty array.
     */
    public void parse(DataNode dataNode) {
        DataNode[] nodes = dataNode.findChildren(QOS_ACTION_NODE);
        if (nodes != null && nodes.length > 0) {
            // Only the first QOSAction child is read; any further ones are ignored.
            DataNode qosActionNode = nodes[0];

            // The keys are written as literals but equal the QOS_ACTION_* constants above.
            emailAddress = qosActionNode.getString("emailAddress");
            emailBody = qosActionNode.getString("emailBody");
            emailFrequency = qosActionNode.getInt("emailFrequency");
            emailSubject = qosActionNode.getString("emailSubject");
            newErrorSeverity = qosActionNode.getInt("errorSeverity");
            shouldOverrideErrorSeverity = qosActionNode.getBool("overrideSeverity");
            shouldRerunScript = qosActionNode.getBool("shouldRerunScript");
            shouldSendEmail = qosActionNode.getBool("shouldSendEmail");
            shouldSendSnmp = qosActionNode.getBool("shouldSendSNMP");
            snmpDescription = qosActionNode.get("snmpDescription");
            snmpServerID = qosActionNode.getInt("snmpServerID");
        }
    }

    /**
     * Returns the same field as getNewErrorSeverity.
     */
    public int getSeverity() {
        return newErrorSeverity;
    }

    /**
     * Has no matching setter, so only parse changes this value.
     */
    public int getSnmpServerID() {
        return snmpServerID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public int getEmailFrequency() {
        return emailFrequency;
    }

    public void setEmailFrequency(int emailFrequency) {
        this.emailFrequency = emailFrequency;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public int getNewErrorSeverity() {
        return newErrorSeverity;
    }

    public void setNewErrorSeverity(int newErrorSeverity) {
        this.newErrorSeverity = newErrorSeverity;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public boolean isShouldOverrideErrorSeverity() {
        return shouldOverrideErrorSeverity;
    }

    public void setShouldOverrideErrorSeverity(boolean shouldOverrideErrorSeverity) {
        this.shouldOverrideErrorSeverity = shouldOverrideErrorSeverity;
    }

    public boolean isShouldRerunScript() {
        return shouldRerunScript;
    }

    public void setShouldRerunScript(boolean shouldRerunScript) {
        this.shouldRerunScript = shouldRerunScript;
    }

    public boolean isShouldSendEmail() {
        return shouldSendEmail;
    }

    public void setShouldSendEmail(boolean shouldSendEmail) {
        this.shouldSendEmail = shouldSendEmail;
    }

    public boolean isShouldSendSnmp() {
        return shouldSendSnmp;
    }

    public void setShouldSendSnmp(boolean shouldSendSnmp) {
        this.shouldSendSnmp = shouldSendSnmp;
    }

    public String getSnmpDescription() {
        return snmpDescription;
    }

    public void setSnmpDescription(String snmpDescription) {
        this.snmpDescription = snmpDescription;
    }
}
