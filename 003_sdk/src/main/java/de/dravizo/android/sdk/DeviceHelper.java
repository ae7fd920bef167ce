/*
 * Builds descriptions of the device, OS and app for the SDK's web API requests. getPreparedRoute
 * combines getDevice, getOsVersion and the host app's version name into a Route. getConfigRequest
 * packs the platform facts and this SDK's own build version into key/value entries for the config
 * call.
 */
package de.dravizo.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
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

    /**
     * Returns a Route with only the device, OS and app version set; the caller fills in the rest.
     */
    public static Route getPreparedRoute(Context context) {

        Route route = new Route();

        // set device type
        route.setDevice(getDevice(context));

        // set os version
        route.setOsVersion(getOsVersion());

        // set app version name
        try {
            // Uses the host app's versionName, not the SDK's BuildConfig version that
            // getConfigRequest sends.
            route.setAppVersion(new AppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // The version still gets a value when the package lookup fails, so the route never
            // lacks one.
            route.setAppVersion(new AppVersion(UNKNOWN));
        }

        return route;
    }

    public static Device getDevice(Context context) {
        // ANDROID_ID is used as the device identifier.
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return new Device(
                deviceId,
                new DeviceModel(
                        Build.MODEL,
                        new DeviceManufacturer(
                                Build.MANUFACTURER
                        )
                )
        );
    }

    public static OsVersion getOsVersion() {
        // On a device with SDK_INT 28 and release "9", this gives datasource "ANDROID_APP", level
        // 28 and name "Android 9".
        return new OsVersion(
                new Datasource("ANDROID_APP"),
                Build.VERSION.SDK_INT,
                "Android " + Build.VERSION.RELEASE
        );
    }


    public static GetConfigRequest getConfigRequest() {
        // Sends six string entries; numbers are turned into text, e.g. SDK_INT 28 becomes "28".
        GetConfigRequest getConfigRequest = new GetConfigRequest();
        getConfigRequest.setInputMap(new MapEntry());
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS", "ANDROID"));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS_INT", "" + Build.VERSION.SDK_INT));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_OS_RELEASE", "" + Build.VERSION.RELEASE));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_DEVICE_MODEL", Build.MODEL));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_DEVICE_MANUFACTURER", Build.MANUFACTURER));
        // This is the SDK's own build version, not the host app's.
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry("SDK_APP_VERSION", BuildConfig.VERSION_NAME));
        Log.d(TAG, "SDK_APP_VERSION: " + BuildConfig.VERSION_NAME);
        return getConfigRequest;
    }
}
