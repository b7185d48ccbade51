/*
 * Read-only view of a device record, where each getter reads one named field from the inherited
 * DataObject store. Plain values come back as int, String or boolean, depending on the getter
 * used. Related records (type, association, ensemble, SIM card) come back through getRef, which is
 * given the target class and the ID field that holds the link. The class adds no state of its own
 * and needs no call order, and it declares no constructor, so only the implicit default one
 * exists.
 */
package com.mc.obmodel;

/**
 * A device (phone) hosted by an ensemble server; JumperPosition is its MCD.
 */
public class Device extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public int getJumperPosition() {
		return getInt("JumperPosition");
	}

	public String getCapabilities() {
		return getString("Capabilities");
	}

	public String getPhoneNumber() {
		return getString("PhoneNumber");
	}

	public String getGlobalID() {
		return getString("GlobalID");
	}

	public String getDetailedStatus() {
		return getString("DetailedStatus");
	}

	public String getDeviceComm() {
		return getString("DeviceComm");
	}

	public String getDeviceEsnDec() {
		return getString("DeviceEsnDec");
	}

	public String getDeviceEsnHex() {
		return getString("DeviceEsnHex");
	}

	public int getDeviceCategory() {
		return getInt("DeviceCategory");
	}

	public int getDeviceTypeID() {
		return getInt("DeviceTypeID");
	}

	/**
	 * Reads the same DeviceTypeID field as getDeviceTypeID, but hands it to getRef so the linked
	 * DeviceType comes back instead of the raw number.
	 */
	public DeviceType getDeviceType() {
		return getRef(DeviceType.class, "DeviceTypeID");
	}

	public DeviceAssociation getDeviceAssociation() {
		return getRef(DeviceAssociation.class, "DeviceAssociationID");
	}

	public Ensemble getEnsemble() {
		return getRef(Ensemble.class, "EnsembleID");
	}

	public SimCard getSimCard() {
		return getRef(SimCard.class, "SimCardID");
	}

	/**
	 * Raw form of the SimCardID link that getSimCard resolves; both read the same field.
	 */
	public int getSimCardID() {
		return getInt("SimCardID");
	}

	public int getSimJumper() {
		return getInt("SimJumper");
	}

	public String getAccelImageOverwrite() {
		return getString("AccelImageOverwrite");
	}

	public boolean getInitSecDevIF() {
		return getBoolean("InitSecDevIF");
	}

	public boolean getIsAccelerometer() {
		return getBoolean("IsAccelerometer");
	}

	public boolean getIsBatteryControl() {
		return getBoolean("IsBatteryControl");
	}

	public boolean getIsBrewDevice() {
		return getBoolean("IsBrewDevice");
	}

	public boolean getIsCameraLight() {
		return getBoolean("IsCameraLight");
	}

	public boolean getIsDataControl() {
		return getBoolean("IsDataControl");
	}

	public boolean getIsFlipControl() {
		return getBoolean("IsFlipControl");
	}

	public boolean getIsRfSwitch() {
		return getBoolean("IsRfSwitch");
	}

	public boolean getIsSimSwitch() {
		return getBoolean("IsSimSwitch");
	}

	public boolean getIsSimulDisplay() {
		return getBoolean("IsSimulDisplay");
	}

	public boolean getIsWallControl() {
		return getBoolean("IsWallControl");
	}

	/**
	 * The four ...InMilliseconds getters return plain ints exactly as stored, with no unit
	 * conversion done here.
	 */
	public int getBattconnectToPowerpressInMilliseconds() {
		return getInt("BattconnectToPowerpressInMilliseconds");
	}

	public int getPowerpressInMilliseconds() {
		return getInt("PowerpressInMilliseconds");
	}

	public int getPowerpressToSendresetInMilliseconds() {
		return getInt("PowerpressToSendresetInMilliseconds");
	}

	public int getSendresetToPowerupInMilliseconds() {
		return getInt("SendresetToPowerupInMilliseconds");
	}
}
