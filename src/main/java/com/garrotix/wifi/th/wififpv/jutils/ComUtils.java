/*
 * Two action strings; MainActivity registers for both and sets its status from the one that
 * arrives.
 */
package com.garrotix.wifi.th.wififpv.jutils;

/**
 * Actions of the broadcasts that tell the app the image link has come up or gone down.
 */
public class ComUtils {
    public static final String MSG_WIFI_CONNECT = "com.garrotix.wifi.th.wififpv.MSG_WIFI_CONNECT";
    public static final String MSG_WIFI_DISCONNECT = "com.garrotix.wifi.th.wififpv.MSG_WIFI_DISCONNECT";
}
