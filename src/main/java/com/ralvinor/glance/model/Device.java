/*
 * Plain name and MAC pair with a no-argument constructor and a full one.
 */
package com.ralvinor.glance.model;

public class Device {
    public String deviceMac;
    public String deviceName;

    public Device() {

    }

    /**
     * Takes the name first, the reverse of the field order.
     */
    public Device(String deviceName, String deviceMac) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }
}
