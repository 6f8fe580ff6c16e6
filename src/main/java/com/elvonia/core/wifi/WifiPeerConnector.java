package com.elvonia.core.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the hotspot of a peer server. disableOthers is handed to WifiManager.enableNetwork.
 */
public class WifiPeerConnector {

    /** Joins an open network. */
    public static boolean connect(WifiManager wifiManager, String ssid, boolean disableOthers) {
        return connect(wifiManager, ssid, null, disableOthers);
    }

    /** Joins a WPA network, or an open one when password is null. */
    public static boolean connect(WifiManager wifiManager, String ssid, String password, boolean disableOthers) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1) return false;
        wifiManager.disconnect();
        return wifiManager.enableNetwork(networkId, disableOthers) && wifiManager.reconnect();
    }
}
