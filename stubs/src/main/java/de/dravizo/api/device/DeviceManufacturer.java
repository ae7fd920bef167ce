/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.device;

public class DeviceManufacturer {
    private String name;

    public DeviceManufacturer(String name) {
        this.name = name;
    }
}
