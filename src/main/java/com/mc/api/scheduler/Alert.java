/*
 * Reads an alert definition from an XML node and exposes its email and SNMP settings. Instances
 * come only from get, which asks the shared static manager to load the file at that path. The
 * manager looks for nodes named QOSAction and builds each Alert through fromDataNode. The
 * constructor passes the node to the base class and then to an AlertParser, and every getter
 * afterwards returns a value that parser extracted.
 */
package com.mc.api.scheduler;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.XMLBackedObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.scheduler.codegen.AlertParser;
import com.mc.common.DataNode;

public class Alert extends XMLBackedObjectBase implements IScriptingXMLObjectBase {

    public static Alert get(String path) throws NoSuchResourceException {
        return manager.factory(path);
    }

    private static final XMLManagerBase<Alert> manager = new XMLManagerBase<Alert>(Alert.class) {

        @Override
        protected Alert buildObject(String filePath, DataNode dataNode) {
            return fromDataNode(filePath, dataNode);
        }

        @Override
        protected String getNodeName() {
            return "QOSAction";
        }

    };

    private final AlertParser parser = new AlertParser();

    private static Alert fromDataNode(String filePath, DataNode dataNode) {
        return new Alert(filePath, dataNode);
    }

    private Alert(String filePath, DataNode dataNode) {
        super(manager, filePath, dataNode);
        // The parser field's initialiser runs after the super call and before this line, so the
        // parser already exists when parse is called.
        parser.parse(dataNode);
    }

    public boolean shouldSendEmail() {
        return parser.isShouldSendEmail();
    }

    public boolean shouldSendSNMP() {
        return parser.isShouldSendSnmp();
    }

    public String getEmailAddresses() {
        return parser.getEmailAddress();
    }

    public String getEmailSubject() {
        return parser.getEmailSubject();
    }

    public String getEmailBody() {
        return parser.getEmailBody();
    }

    public int getSeverity() {
        return parser.getSeverity();
    }

    public String getSnmpDescription() {
        return parser.getSnmpDescription();
    }

    public int getSnmpServerID() {
        return parser.getSnmpServerID();
    }

    public boolean getSendEveryTimeUntilResolved() {
        // True only when the parsed email frequency is exactly 2; any other value gives false.
        return parser.getEmailFrequency() == 2;
    }

    public boolean shouldOverrideSNMPErrorCodeDesc() {
        return parser.isShouldOverrideErrorSeverity();
    }

}
