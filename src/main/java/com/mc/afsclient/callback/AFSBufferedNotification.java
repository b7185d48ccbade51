/*
 * Declares an empty public class with no fields or methods.
 */
package com.mc.afsclient.callback;

public class AFSBufferedNotification {
}
