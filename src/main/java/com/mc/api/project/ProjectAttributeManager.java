package com.mc.api.project;

import com.mc.api.device.DeviceAttributeManager;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

import java.util.Collection;

/**
 * This class provides an API to the Device Attributes of a Project.
 */
public class ProjectAttributeManager extends DeviceAttributeManager {

  // attribute manager tracks parsed attributes
  private final ProjectParser projectParser;

  /**
   * Creates a new {@link ProjectAttributeManager} instance.
   *
   * @param projectParser contains the parsed Project code
   * @param dataAccess    to fetch/store Device Attributes in the database
   */
  public ProjectAttributeManager(ProjectParser projectParser, DataAccess dataAccess) {
    super(dataAccess);
    this.projectParser = projectParser;
  }

  @Override
  public Collection<String> getAttributeTypes() {
    // standard attributes + Code Files attributes
    final Collection<String> attrTypes = super.getAttributeTypes();
    // Adds the parsed attribute names to the collection returned by the superclass, modifying it
    // in place.
    attrTypes.addAll(projectParser.getDeviceAttributes().keySet());
    return attrTypes;
  }

  /**
   * A null device is rejected. A device is matched by its jumper position against the MCDs parsed
   * from the code files.
   */
  public boolean tracksDevice(Device device) {
    if (device == null) {
      throw new IllegalArgumentException("No device specified");
    }

    // only devices specified in code files are tracked
    return projectParser.getDeviceMCDs().contains(device.getJumperPosition());
  }
}
