/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.device;

public class AppVersion {
    private String name;

    public AppVersion(String name) {
        this.name = name;
    }
}
