/*
 * Builds descriptions of the device, OS and app from Android platform values for use in API
 * requests. getPreparedRoute fills a new Route with the results of getDevice, getOsVersion and the
 * host app's version name. getConfigRequest packs similar values as string key-value entries into
 * a GetConfigRequest. All methods are static and keep no state, and only the first two need a
 * Context.
 */
package de.dravizo.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import de.dravizo.api.datasource.Datasource;
import de.dravizo.api.device.AppVersion;
import de.dravizo.api.device.Device;
import de.dravizo.api.device.DeviceManufacturer;
import de.dravizo.api.device.DeviceModel;
import de.dravizo.api.device.OsVersion;
import de.dravizo.api.parkingarea.MapEntry;
import de.dravizo.api.requestsResponse.getConfig.GetConfigRequest;
import de.dravizo.api.sdk.route.Route;

public class DeviceHelper {

    protected static final String TAG = DeviceHelper.class.getSimpleName();

    private static final String UNKNOWN = "UNKNOWN";

    public static Route getPreparedRoute(final Context context) {
        final Route route = new Route();
        route.setDevice(getDevice(context));
        route.setOsVersion(getOsVersion());

        try {
            // The version name is looked up for the host app's package, so it can differ from the
            // SDK's own BuildConfig.VERSION_NAME. If the lookup throws NameNotFoundException,
            // UNKNOWN is used instead.
            route.setAppVersion(new AppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (final PackageManager.NameNotFoundException e) {
            route.setAppVersion(new AppVersion(UNKNOWN));
        }

        return route;
    }

    public static Device getDevice(final Context context) {
        // The device id is the platform's ANDROID_ID secure setting, passed on unchanged.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new Device(deviceId, new DeviceModel(android.os.Build.MODEL, new DeviceManufacturer(android.os.Build.MANUFACTURER)));
    }

    public static OsVersion getOsVersion() {
        return new OsVersion(new Datasource("ANDROID_APP"), android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION.RELEASE);
    }

    public static GetConfigRequest getConfigRequest() {
        final GetConfigRequest request = new GetConfigRequest();

        // A new MapEntry must be set before getInputMap() is used below; entries are then appended
        // in this fixed order.
        request.setInputMap(new MapEntry());

        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS","ANDROID"));
        // Concatenating with "" turns the int SDK level into its decimal string, so 30 becomes
        // "30".
        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS_INT","" + android.os.Build.VERSION.SDK_INT));
        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS_RELEASE","" + android.os.Build.VERSION.RELEASE));
        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_DEVICE_MODEL",android.os.Build.MODEL));
        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_DEVICE_MANUFACTURER",android.os.Build.MANUFACTURER));
        // Unlike getPreparedRoute, this sends the SDK's build constant, here "2734", not the host
        // app's version.
        request.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_APP_VERSION", BuildConfig.VERSION_NAME));

        Log.d(TAG, "SDK_APP_VERSION: " + BuildConfig.VERSION_NAME);

        return request;
    }
}
