/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.requestsResponse.getConfig;

import de.dravizo.api.parkingarea.MapEntry;

import java.util.List;

public class GetConfigResponse {
    private MapEntry<String, List<String>> outputMap;

    public MapEntry<String, List<String>> getOutputMap() {
        return outputMap;
    }
}
