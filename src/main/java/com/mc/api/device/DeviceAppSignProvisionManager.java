/*
 * Sends a request to provision a device under a signing profile to a REST server, and turns the
 * reply into either a normal return or an exception. provisionDevice builds a request from the
 * platform code, device ID and profile name, then serializes it with Jackson. It posts the JSON to
 * the device/provision/appsign path of the configured server, parses the reply, and passes it to
 * handleResponse. handleResponse throws when the reply is null or reports failure.
 */
package com.mc.api.device;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mc.common.Log;
import com.mc.common.device_bridge.Platform;
import com.mc.common.ensemble.ConfigManager;
import com.mc.common.util.CommonUtils;
import com.mc.netobjects.ProvisionToAppSignRequest;
import com.mc.netobjects.ProvisionToAppSignResponse;
import com.mc.obmodel.DataAccess;

public class DeviceAppSignProvisionManager
{
    //=================================================
    // Class Vars
    //=================================================
    private final DataAccess                              m_dataAccess;
    private static final int PROVISION_TIME_OUT_SEC = 60; //provisionDeviceToAppSignTool device request time-out (in seconds)

    //=================================================
    // Constructors
    //=================================================
    public DeviceAppSignProvisionManager(DataAccess dataAccess)
    {
        // Rejects a null data access when the object is built, not when the field is first used.
        if (dataAccess == null)
        {
            throw new IllegalArgumentException("No data access specified");
        }

        m_dataAccess = dataAccess;
    }

    //=================================================
    // Instance Methods
    //=================================================
    /**
     * @param platform - provisionDeviceToAppSignTool device to this platform
     * @param deviceID - deviceID of device to provisionDeviceToAppSignTool
     * @param profile - name of profile to provisionDeviceToAppSignTool
     * @throws Exception - failed to provisionDeviceToAppSignTool device
     */
    public void provisionDevice(Platform platform, String deviceID, String profile) throws Exception
    {
        //Get the JSon parameter data
        final ProvisionToAppSignRequest provisionToAppSignRequest = new ProvisionToAppSignRequest();
        provisionToAppSignRequest.setDeviceID(deviceID);
        // The platform is sent as its code, not as the enum; a null platform throws
        // NullPointerException here, before any network call is made.
        provisionToAppSignRequest.setPlatform(platform.getCode());
        provisionToAppSignRequest.setProfile(profile);

        // Serialize to json
        final ObjectMapper objectMapper = new ObjectMapper();
        final String jsonRequest = objectMapper.writeValueAsString(provisionToAppSignRequest);

        //Invoke the provisionDeviceToAppSignTool REST call
        Log.debug3(DeviceAppSignProvisionManager.class, "provisionDeviceToAppSignTool","Sending request to provision device " + deviceID + " for profile " + profile);
        // The configured server URL and the path are joined with no separator in between, so the
        // configured value must end with the slash itself.
        final String url = ConfigManager.getRESTAccessServerURL() + "device/provision/appsign";
        // Nothing in this method catches exceptions, so any exception from the post reaches the
        // caller of provisionDevice unchanged.
        final String reply = CommonUtils.postJSONData2(url, jsonRequest);
        Log.debug3(DeviceAppSignProvisionManager.class, "provisionDeviceToAppSignTool","Received response from provision device " + deviceID + " for profile " + profile);

        //Handle the response
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final ProvisionToAppSignResponse provisionResponse = objectMapper.readValue(reply, ProvisionToAppSignResponse.class);
        handleResponse(provisionResponse);
    }

    /**
     * @param provisionResponse - provisionDeviceToAppSignTool Response
     * @throws Exception - provisionDeviceToAppSignTool failure exception
     */
    private void handleResponse(ProvisionToAppSignResponse provisionResponse) throws Exception
    {
        // Both a null parsed reply and one with success false end in an Exception; in the second
        // case the server's status message becomes the exception message.
        if (provisionResponse != null)
        {
            if(!provisionResponse.getSuccess())
            {
                throw new Exception(provisionResponse.getStatusMessage());
            }
        }
        //No Data
        else
        {
            throw new Exception("Error provisioning device");
        }
    }
}
