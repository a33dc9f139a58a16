/*
 * Holds the values of one scanned advertisement as plain get/set pairs with no checks. Each setter
 * overwrites the previous value, and fields never set stay null, 0 or false. Major and minor are
 * plain ints, so the caller must turn the advertised bytes into unsigned numbers before calling
 * the setter.
 */
package kr.co.privevio.hyconnscanner;

import android.bluetooth.BluetoothDevice;

/**
 * The values read from one advertisement of a scanned device, as MainActivity sets them and
 * LeDeviceListAdapter shows them in a row.
 */
public class DiscoveredDevice {
    /**
     * The platform device object, kept alongside the name and address strings; this class sets
     * those separately and does not derive them from it.
     */
    private BluetoothDevice device;
    private int flag;
    private String deviceName;
    private String macAddress;
    private String uuid;
    private int major;
    private int minor;
    /**
     * Stored as given by the caller, for example -60 for the tests' first beacon.
     */
    private int rssi;
    private boolean connectable;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }
}
