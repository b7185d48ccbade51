/*
 * Gets the list of installed applications from a device, either through a callback or by blocking.
 * Device results arrive as one semicolon-separated string, and each entry carries a readable name
 * and an identifier in braces. Both paths feed this string to parseApplicationListString, which
 * sorts the entries and turns each into an App. Devices whose application component is IOS_CLI
 * instead use a synchronous request and response, and each returned identifier is parsed with the
 * same brace rules.
 */
package com.mc.device.commands.service;

import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeErrorMessage;
import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.DeviceResultCallbackLong;
import com.mc.netobjects.ApplicationIdentifier;
import com.mc.netobjects.ApplicationListRequest;
import com.mc.netobjects.ApplicationListRespond;

import java.util.Arrays;

public class AppListService {
  /**
   * On failure the receiver always gets an empty array rather than null, together with the error
   * text.
   */
  public interface ApplicationListCallback{
    void onAppListRecievedFromDevice( App [] applications, boolean success, String errorMessage);
  }

  /**
   * Built only by the parsers below, from the two brace-delimited pieces of an entry.
   */
  public static class App{
    public final String humanReadableName;
    public final String computerReadableName;
    private App(String humanReadable, String computerReadable){
      humanReadableName = humanReadable;
      computerReadableName = computerReadable;
    }
    @Override
    public String toString(){
      return humanReadableName + " - "+computerReadableName;
    }
  }

  /**
   * Differs from getInstrumentableApplicationListCallback only by passing false as the final flag.
   */
  public static void getApplicationListCallback(DeviceIF device, final ApplicationListCallback callback){
    DeviceCommandList.getDeviceCommandList(device).getApplicationListCallback(new DeviceResultCallbackLong() {
      @Override
      public void callback(boolean result, String errorMessage, String rv1, String rv2, String rv3, String rv4) {
        // On success the list string arrives in rv1, and the other returned values are ignored.
        if(!result){callback.onAppListRecievedFromDevice(new App[0],result,errorMessage);}
        else{
          callback.onAppListRecievedFromDevice(parseApplicationListString(rv1),result,errorMessage);
        }
      }
    },false);
  }

  public static void getInstrumentableApplicationListCallback(DeviceIF device, final ApplicationListCallback callback){
    DeviceCommandList.getDeviceCommandList(device).getApplicationListCallback(new DeviceResultCallbackLong() {
      @Override
      public void callback(boolean result, String errorMessage, String rv1, String rv2, String rv3, String rv4) {
        if(!result){callback.onAppListRecievedFromDevice(new App[0],result,errorMessage);}
        else{
          callback.onAppListRecievedFromDevice(parseApplicationListString(rv1),result,errorMessage);
        }
      }
    },true);
  }

  /**
   * Returns null on failure, with the reason appended to errorMessageOut.
   */
  public static App[] getApplicationListBlocking(DeviceIF device, StringBuilder errorMessageOut){
    if(device.getComponentPlatform(PlatformComponentType.APPLICATION)== Platform.IOS_CLI) {return getApplicationListNonObject(device,errorMessageOut);}
    StringBuilder applicationList = new StringBuilder();
    if(!DeviceCommandList.getDeviceCommandList(device).getApplicationListWait(applicationList,errorMessageOut)){
        return null;
    }
    //only returns here if there was no errors.
    return parseApplicationListString(applicationList.toString());
  }

  /**
   * Example: "{Maps}{m.id};{Clock}{c.id}" splits into two entries, and sorting puts the Clock
   * entry first. An empty input still yields one empty entry, which becomes a single null slot.
   */
  private static App[] parseApplicationListString(String applicationList){
    String [] listWithSemicolonsRemoved = applicationList.split(";");
    // Sorting runs on the raw entries, so braces count in the order, but a leading '{' is common
    // to well-formed ones.
    Arrays.sort(listWithSemicolonsRemoved,String.CASE_INSENSITIVE_ORDER);

    App [] appList = new App[listWithSemicolonsRemoved.length];

    for(int i =0; i< listWithSemicolonsRemoved.length;++i){
      App oneApp = parseOneAppInfo(listWithSemicolonsRemoved[i]);
      // A malformed entry is logged and leaves a null slot, so callers must expect nulls in the
      // array.
      if(oneApp == null){
        Log.error("Malformed piece in AppListService.java: "+listWithSemicolonsRemoved[i]);
      }
      else{
        appList[i] = oneApp;
      }
    }
    return appList;
  }

  private static App parseOneAppInfo(String oneAppInfo){
    // Example: "{Clock}{c.id}" becomes "Clock}c.id}", which split yields as ["Clock", "c.id"]
    // since trailing empties are dropped, and any further pieces are ignored.
    String itemWithLeftBraceRemoved = oneAppInfo.replace("{","");
    String [] itemSplitInPiecesBasedOnRightBrace = itemWithLeftBraceRemoved.split("}");
    if (itemSplitInPiecesBasedOnRightBrace.length <2){
      return null;
    }
    return new App(itemSplitInPiecesBasedOnRightBrace[0],itemSplitInPiecesBasedOnRightBrace[1]);
  }

  private static App[] getApplicationListNonObject(DeviceIF device, StringBuilder errorMessageOut) {
    ApplicationListRequest applicationListRequest = new ApplicationListRequest();
    applicationListRequest.setdeviceID(device.getDeviceID());
    // A null response is reported as not supported, while a response without success is reported
    // as unable to list.
    ApplicationListRespond result = ApplicationListRespond.factory(applicationListRequest.sendSync(device, 300));
    if (result != null) {
      if (result.getSuccess()) {
        ApplicationIdentifier[] apps = result.getApplicationIdentifier();
        App[] appsToReturn = new App[apps.length];
        for (int i = 0; i < apps.length; ++i) {
          App oneApp = parseOneAppInfo(apps[i].getid());
          if (oneApp == null) {
            Log.error("Malformed piece in AppListService.java: " + apps[i].getid());
          } else {
            appsToReturn[i] = oneApp;
          }
        }
        return appsToReturn;
      } else {
        errorMessageOut.append(BridgeErrorMessage.APP_CANT_LIST_ALL_APPLICATIONS);
        return null;
      }
    } else {
      errorMessageOut.append(BridgeErrorMessage.APP_UPLOADING_NOT_SUPPOTED);
      return null;
    }
  }
}
