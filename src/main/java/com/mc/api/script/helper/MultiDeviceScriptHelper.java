/*
 * Subclass of ScriptHelper that keeps its secondary-device setter and getter but marks both final,
 * so lower subclasses cannot override them.
 */
package com.mc.api.script.helper;

import com.mc.api.device.Device;

import java.util.Map;

public abstract class MultiDeviceScriptHelper extends ScriptHelper { 
    
    @Override
    public final void setSecondaryDevice(String slotName, Device device){
        super.setSecondaryDevice(slotName, device);
    }
       
    @Override
    public final Map<String, Device> getSecondaryDevices(){
        return super.getSecondaryDevices();
    }
}
