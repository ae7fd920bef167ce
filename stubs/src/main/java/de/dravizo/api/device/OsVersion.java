/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.device;

import de.dravizo.api.datasource.Datasource;

public class OsVersion {
    private Datasource datasource;
    private int sdkInt;
    private String name;

    public OsVersion(Datasource datasource, int sdkInt, String name) {
        this.datasource = datasource;
        this.sdkInt = sdkInt;
        this.name = name;
    }
}
