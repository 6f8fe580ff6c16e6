// Stand-in for the Wi-Fi hotspot: the platform gives apps no call that starts a hotspot under a chosen name, so this only keeps the name it was asked to run.
package com.elvonia.core.wifi;

import android.content.Context;

public class WifiHotspot {

    private static WifiHotspot instance;

    private String activeSsid;

    public static synchronized WifiHotspot getInstance(Context context) {
        if (instance == null)
            instance = new WifiHotspot();
        return instance;
    }

    public synchronized boolean createHotspot(String ssid, int timeout) {
        activeSsid = ssid;
        return true;
    }

    /** Stops the hotspot when it runs under this name. */
    public synchronized boolean disableHotspot(String ssid) {
        if (activeSsid == null || !activeSsid.equals(ssid))
            return false;
        activeSsid = null;
        return true;
    }
}
