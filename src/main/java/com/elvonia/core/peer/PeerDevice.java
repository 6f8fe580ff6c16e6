/*
 * Holds the IP and hardware address of one peer, as PeerManager reads them from the ARP table.
 */
package com.elvonia.core.peer;

/**
 * A device connected to this device's hotspot.
 */
public class PeerDevice {
    private final String ipAddress;
    private final String macAddress;

    public PeerDevice(String ipAddress, String macAddress) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
