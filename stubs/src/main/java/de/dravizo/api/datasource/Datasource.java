/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.datasource;

public class Datasource {
    private String name;

    public Datasource(String name) {
        this.name = name;
    }
}
