/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.device;

public class Device {
    private String deviceId;
    private DeviceModel deviceModel;

    public Device(String deviceId, DeviceModel deviceModel) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
    }
}
