package com.elvonia.core.peer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvonia.core.CoreApplication;
import com.elvonia.download2.AppConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Peer sharing over Wi-Fi. A peer server is a device whose hotspot SSID ends with "-" + client_name;
 * peers are the devices connected to this device's hotspot.
 */
public class PeerManager {
    private static PeerManager instance;

    public static synchronized PeerManager getInstance() {
        if (instance == null) {
            instance = new PeerManager();
        }
        return instance;
    }

    private WifiManager wifi() {
        return (WifiManager) CoreApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Forgets the network with this SSID, which also disconnects from it.
     */
    public void disableWifi(String ssid) {
        WifiManager wifiManager = wifi();
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(network.SSID)) {
                wifiManager.disableNetwork(network.networkId);
                wifiManager.removeNetwork(network.networkId);
            }
        }
    }

    /**
     * Devices on this device's hotspot, read from the kernel's ARP table (complete entries only).
     */
    public List<PeerDevice> getConnectedPeers() throws Exception {
        List<PeerDevice> peers = new ArrayList<PeerDevice>();
        BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
        try {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 4 && parts[2].equals("0x2")) {
                    peers.add(new PeerDevice(parts[0], parts[3]));
                }
            }
        } finally {
            reader.close();
        }
        return peers;
    }

    /**
     * Hotspots of peer servers among the latest Wi-Fi scan results.
     */
    public List<ScanResult> getPeerServers() {
        String suffix = "-" + AppConfig.getInstance().get("client_name");
        WifiManager wifiManager = wifi();
        wifiManager.startScan();
        List<ScanResult> servers = new ArrayList<ScanResult>();
        for (ScanResult result : wifiManager.getScanResults()) {
            if (result.SSID != null && result.SSID.endsWith(suffix)) {
                servers.add(result);
            }
        }
        return servers;
    }
}
