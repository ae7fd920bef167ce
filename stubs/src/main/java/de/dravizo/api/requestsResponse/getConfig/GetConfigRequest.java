/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.requestsResponse.getConfig;

import de.dravizo.api.parkingarea.MapEntry;

public class GetConfigRequest {
    private MapEntry<String, String> inputMap;

    public MapEntry<String, String> getInputMap() {
        return inputMap;
    }

    public void setInputMap(MapEntry<String, String> inputMap) {
        this.inputMap = inputMap;
    }
}
