/*
 * Wraps a schedule definition read from XML and exposes its target script, device association,
 * timing, exclusions, run limits and alert email. get loads the file through the shared static
 * manager, which builds each instance through fromDataNode. Unlike Alert's manager, this one
 * overrides only buildObject and keeps the base node name. The constructor passes the node to the
 * base class and then to a ScheduleParser.
 */
package com.mc.api.scheduler;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.XMLBackedObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.scheduler.codegen.ScheduleParser;
import com.mc.common.DataNode;

import java.util.Collection;

public class Schedule extends XMLBackedObjectBase implements IScriptingXMLObjectBase {

    public static Schedule get(String path) throws NoSuchResourceException {
        return manager.factory(path);
    }

    private static final XMLManagerBase<Schedule> manager = new XMLManagerBase<Schedule>(Schedule.class) {

        @Override
        protected Schedule buildObject(String filePath, DataNode dataNode) {
            return fromDataNode(filePath, dataNode);
        }

    };

    /**
     * Holds every value read from the node; the getters below only delegate to it.
     */
    private final ScheduleParser parser = new ScheduleParser();

    private static Schedule fromDataNode(String filePath, DataNode dataNode) {
        return new Schedule(filePath, dataNode);
    }

    private Schedule(String filePath, DataNode dataNode) {
        super(manager, filePath, dataNode);
        // The parser field is initialised after super returns, so it exists here; the base class
        // receives the node before parsing runs.
        parser.parse(dataNode);
    }

    public int getScheduleID() {
        return parser.getObTestScheduleID();
    }

    public String getScriptPath() {
        return parser.getTargetScript();
    }

    public String getScheduleDescription() {
        return parser.getDescription();
    }

    public String getLocation() {
        return parser.getLocation();
    }

    public ScheduleDeviceAssociation getScheduleDevices() {
        return parser.getScheduleDevices();
    }

    public ScheduleTime getScheduleTime() {
        return parser.getScheduleTime();
    }

    public Collection<ScheduleExcludedItem> getExcludedItems() {
        return parser.getExcludedItems();
    }

    public long getMaxScriptTime() {
        return parser.getMaximumRunTime();
    }

    public long getDeviceLockTimeout() {
        return parser.getDeviceLockTimeout();
    }

    public boolean isMonitorSchedule() {
        return parser.isMonitorSchedule();
    }

    public boolean isDevelopmentMode() {
        return parser.isDevelopmentMode();
    }

    public String getAlertEmail() {
        return parser.getAlertEMail();
    }

}
