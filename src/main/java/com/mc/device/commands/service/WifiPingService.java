/*
 * Polls one device's Wi-Fi reachability on a Swing timer and turns each answer into a colored
 * status. One instance per device is created lazily and kept on the device itself. start and stop
 * are reference counted, so the timer runs while any caller still holds it. Each tick sends a ping
 * through the device's command list unless one is still pending, and the callback clears that flag
 * and updates the status, the error text and the last downtime.
 */
package com.mc.device.commands.service;

import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.DeviceResultCallbackLong;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Timer;

public class WifiPingService implements DeviceResultCallbackLong, ActionListener {

  public enum STATUS {
    GOOD(Color.getHSBColor(0.34f, 0.76f, 0.84f)), DOWN(Color.getHSBColor(0.01f, 0.97f, 0.96f)), INTERMITTENT(Color.getHSBColor(0.16f, 0.49f, 0.99f)), UNKNOWN(Color.LIGHT_GRAY), ERROR_STATE(Color.BLACK);

    Color stateColor;

    private STATUS(Color stateColor) {
      this.stateColor = stateColor;
    }

    public Color getColor() {
      return stateColor;
    }
  }

  private Date lastDowntime = null;

  private DeviceCommandList commandList = null;

  private STATUS status = STATUS.UNKNOWN;

  private String errorMessage = "";

  /**
   * Keeps at most one ping request outstanding; timer ticks do nothing until callback resets it.
   */
  boolean pingAlreadySent = false;

  Timer timer = null;

  int timesStartWasCalled = 0;

  private final int PING_INTERVAL = 5000;

  //A downtime within the last 30 minutes marks an "UP" result as INTERMITTENT instead of GOOD
  private final long RECENT_LIMIT = 1800000L;

  private WifiPingService(DeviceIF device) {
    commandList = (DeviceCommandList) device.getCommandList(DeviceCommandList.deviceCommandListCreator);
  }

  /**
   * Synchronized on the class so two callers cannot each create an instance for the same device.
   */
  public static synchronized WifiPingService GetWifiPingService(DeviceIF device) {
    if (device.wifiPingService == null) {
      device.wifiPingService = new WifiPingService(device);
    }
    return (WifiPingService) device.wifiPingService;
  }

  /**
   * Only the first caller resets state and starts the timer; the initial delay of zero sends the
   * first ping at once. The count is set to zero before the increment so a negative count left by
   * extra stop calls does not carry over.
   */
  public synchronized void start() {
    if (timesStartWasCalled <= 0) {
      lastDowntime = null;
      pingAlreadySent = false;
      status = STATUS.UNKNOWN;
      timer = new Timer(PING_INTERVAL, this);
      timer.setInitialDelay(0);
      timer.start();
      timesStartWasCalled = 0;
    }
    timesStartWasCalled++;
  }

  /**
   * With start called twice, the first stop leaves the timer running and the second stops it and
   * clears the status.
   */
  public synchronized void stop() {
    timesStartWasCalled--;
    if (timesStartWasCalled <= 0 && timer != null) {
      timer.stop();
      timer = null;
      lastDowntime = null;
      status = STATUS.UNKNOWN;
    }
  }

  /**
   * Android devices qualify on their own; iPhone devices also need software integration.
   */
  public static boolean deviceIsSupported(DeviceIF device) {
    if (device.hasSoftwareIntegration() && isIphone(device)) {
      return true;
    }
    if (isAndroid(device)) {
      return true;
    }
    return false;
  }

  public STATUS getStatus() {
    return status;
  }

  public Date getLastDowntime() {
    return lastDowntime;
  }

  public String getLastDowntimeString() {
    if (lastDowntime == null) {
      return "Unknown";
    }
    if (status == STATUS.DOWN) {
      return "NOW";
    }
    return DateFormat.getDateTimeInstance().format(lastDowntime);
  }

  public String getLastErrorMessage() {
    return errorMessage;
  }

  /**
   * Called by the Swing timer every PING_INTERVAL milliseconds, starting immediately after start.
   */
  public void actionPerformed(ActionEvent e) {
    if (!pingAlreadySent) {
      pingAlreadySent = true;
      commandList.WifiPingCallback(this);
    }
  }

  /**
   * A failed command gives ERROR_STATE with its message; otherwise upOrDown must be "UP" or
   * "DOWN", and any other value is also reported as an error.
   */
  public void callback(boolean result, String ErrorMessage, String upOrDown, String rv2, String rv3, String rv4) {
    pingAlreadySent = false;
    if (!result) {
      errorMessage = ErrorMessage;
      status = STATUS.ERROR_STATE;
    }
    else if ("DOWN".equals(upOrDown)) {
      lastDowntime = new Date();
      status = STATUS.DOWN;
    }
    else if ("UP".equals(upOrDown)) {
      // A downtime 10 minutes ago falls after the 30-minute cutoff, giving INTERMITTENT; one 40
      // minutes ago gives GOOD.
      if (lastDowntime == null || lastDowntime.before(new Date(System.currentTimeMillis() - RECENT_LIMIT))) {
        status = STATUS.GOOD;
      }
      else {
        status = STATUS.INTERMITTENT;
      }
    }
    else {
      errorMessage = "Unknown case in WifiPingService.java: " + upOrDown;
      status = STATUS.ERROR_STATE;
    }
  }


  private static boolean deviceHasComponent(DeviceIF deviceIF, Platform desiredPlatform) {
    // Returns true at the first component type whose platform matches.
    for (PlatformComponentType componentType : PlatformComponentType.values()) {
      if (Platform.getDevicePlatform(deviceIF.getDevice(), componentType) == desiredPlatform) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAndroid(DeviceIF deviceIF) {
    return deviceHasComponent(deviceIF, Platform.ANDROID);
  }

  private static boolean isIphone(DeviceIF deviceIF) {
    return deviceHasComponent(deviceIF, Platform.IPHONE);
  }


}
