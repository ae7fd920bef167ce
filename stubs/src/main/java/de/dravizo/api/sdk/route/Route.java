/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.sdk.route;

import de.dravizo.api.device.AppVersion;
import de.dravizo.api.device.Device;
import de.dravizo.api.device.OsVersion;

import java.util.List;

/**
 * A finished track with the phone it was recorded on.
 */
public class Route {
    private Device device;
    private OsVersion osVersion;
    private AppVersion appVersion;
    private List<RoutePoint> routePoints;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setOsVersion(OsVersion osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public void setRoutePoints(List<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }
}
