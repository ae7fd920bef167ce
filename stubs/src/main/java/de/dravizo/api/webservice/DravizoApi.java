/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.webservice;

/**
 * Client of the general parking API; the SDK only creates it and hands it to the host app.
 */
public class DravizoApi {
    private final String url;
    private final String key;

    public DravizoApi(String url, String key) {
        this.url = url;
        this.key = key;
    }
}
