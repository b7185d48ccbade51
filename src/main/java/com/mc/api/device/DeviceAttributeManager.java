package com.mc.api.device;

import com.mc.common.util.StringUtil;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DeviceAssociation;
import com.mc.obmodel.DeviceAttribute;
import com.mc.obmodel.DeviceType;

import java.util.Collection;
import java.util.HashSet;

/**
 * This class reads attribute types and builds attribute values
 */
public class DeviceAttributeManager
{

	public static final String DEFAULT_ATTRIBUTE_DISPLAY_NAME = "Device type";
	public static final String DEFAULT_ATTRIBUTE_NAME = "DeviceType";
	public static final String UNPARTITIONED_ATTRIBUTE_NAME = "Unpartitioned";
	private static final char replaceChar = '_';
	private static final char space = ' ';

    private final DataAccess dataAccess;

    public DeviceAttributeManager(DataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
    }

    /**
     * Always includes the two built-in names plus every tracked attribute name; the set removes
     * duplicates.
     */
    public Collection<String> getAttributeTypes()
    {
        HashSet<String> result = new HashSet<String>();
        result.add(DEFAULT_ATTRIBUTE_NAME);
        result.add(UNPARTITIONED_ATTRIBUTE_NAME);

        DeviceAttribute[] attribs = (DeviceAttribute[]) dataAccess.getTrackingObjects(DeviceAttribute.class);
        for (DeviceAttribute attrib : attribs)
        {
            result.add(attrib.getName());
        }

        return result;
    }

	/**
	 * Retrieve the current value of the device type attribute. This is a mash of
	 * carrier, manufacturer, and model. If non of the fields are defined this
	 * returns null. If any are defined the result is clean attribute valid
	 * string.
	 * 
	 * @param device the device to read
	 * @param doUseDeviceGUID if true and the device has a global ID, the cleaned global ID is returned
	 * @return the clean attribute value, or null
	 */
	public static String getCurrentDeviceTypeAttributeValue(final com.mc.obmodel.Device device,
			boolean doUseDeviceGUID)
	{
		String carrierName = null;
		String mfrName = null;
		String modelName = null;
		// The global ID wins only when requested and not blank; otherwise the value is built from
		// type fields.
		if (null != device && !StringUtil.isBlank(device.getGlobalID())  && doUseDeviceGUID)
		{
			return getCleanAttributeValue(device.getGlobalID());
		}
		if (null != device && device.getDeviceType() != null)
		{
			DeviceType deviceType = device.getDeviceType();
			carrierName = deviceType.getCarrierID();
			mfrName = deviceType.getManufacturer();
			modelName = deviceType.getModel();
		}
		// Association values replace device-type values whenever an association exists, including
		// replacing them with null.
		if (null != device && device.getDeviceAssociation() != null)
		{
			DeviceAssociation da = device.getDeviceAssociation();
			carrierName = da.getCarrierID();
			mfrName = da.getManufacturer();
			modelName = da.getModel();
		}
		if (carrierName == null && mfrName == null && modelName == null)
		{
			return null;
		}
		StringBuffer deviceTypeAttribute = new StringBuffer();
		if (carrierName != null)
		{
			// Fields are joined with '_'. Carrier "X", no manufacturer and model "M 1" give "X_M
			// 1", which is cleaned to "X_M_1". A trailing '_' left by a missing model is trimmed
			// by the cleaning step.
			deviceTypeAttribute.append(carrierName + replaceChar);
		}
		if (mfrName != null)
		{
			deviceTypeAttribute.append(mfrName + replaceChar);
		}
		if (modelName != null)
		{
			deviceTypeAttribute.append(modelName);
		}
		return getCleanAttributeValue(deviceTypeAttribute.toString());
	}

	/**
	 * Each non-letter-or-digit becomes '_', runs collapse to one, and leading and trailing ones
	 * are dropped: "  a--b. " becomes "a_b". A null value throws from the StringBuffer
	 * constructor.
	 */
	public static String getCleanAttributeValue(String value)
	{
		StringBuffer sb = new StringBuffer(value);
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (!Character.isLetterOrDigit(c))
			{
				if (i != 0 && !(sb.charAt(i - 1) == replaceChar))
				{
					sb.setCharAt(i, replaceChar);
				}
				else
				{
					// Post-decrement makes the next pass re-read the character that moved into
					// position i.
					sb.deleteCharAt(i--);
				}
			}
		}
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == replaceChar)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Turns every '_' into a space; this does not restore the characters that
	 * getCleanAttributeValue removed.
	 */
	public static String getDisplayValue(String value)
	{
		return value.replace(replaceChar, space);
	}

}
