/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.device;

public class DeviceModel {
    private String name;
    private DeviceManufacturer deviceManufacturer;

    public DeviceModel(String name, DeviceManufacturer deviceManufacturer) {
        this.name = name;
        this.deviceManufacturer = deviceManufacturer;
    }
}
