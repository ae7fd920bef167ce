/*
 * Builds device and platform descriptions from Android system values for the SDK's network
 * requests. getPreparedRoute fills a Route from getDevice, getOsVersion and the host app's version
 * name. getConfigRequest packs OS, device and SDK build details into string key/value entries. The
 * methods keep no state.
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

    public static Route getPreparedRoute(Context context) {
        Route route = new Route();
        route.setDevice(getDevice(context));
        route.setOsVersion(getOsVersion());
        try {
            // Reads the host application's own versionName, with flags 0 asking for no extra
            // package data. If the lookup fails, the UNKNOWN marker is used, so the route always
            // carries an app version.
            route.setAppVersion(new AppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            route.setAppVersion(new AppVersion(UNKNOWN));
        }
        return route;
    }

    public static Device getDevice(Context context){
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new Device(deviceId, new DeviceModel(Build.MODEL, new DeviceManufacturer(Build.MANUFACTURER)));
    }

    public static OsVersion getOsVersion(){
        // The numeric API level is paired with a readable label; for example, RELEASE 8.0.0 gives
        // "Android 8.0.0".
        return new OsVersion(new Datasource("ANDROID_APP"), Build.VERSION.SDK_INT, "Android " + Build.VERSION.RELEASE);
    }

    public static GetConfigRequest getConfigRequest(){
        GetConfigRequest getConfigRequest = new GetConfigRequest();
        // The map must exist before the following lines append to its entry list.
        getConfigRequest.setInputMap(new MapEntry());
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_OS", "ANDROID"));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_OS_INT", Build.VERSION.SDK_INT + ""));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_OS_RELEASE", Build.VERSION.RELEASE + ""));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_DEVICE_MODEL", Build.MODEL));
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_DEVICE_MANUFACTURER", Build.MANUFACTURER));
        // SDK_APP_VERSION sends this SDK's own BuildConfig version code, not the host app's
        // versionName used by getPreparedRoute.
        getConfigRequest.getInputMap().getEntryList().add(new MapEntry.Entry<String, String>("SDK_APP_VERSION", BuildConfig.VERSION_CODE + ""));
        Log.d(TAG, "SDK_APP_VERSION: " + BuildConfig.VERSION_CODE);

        return getConfigRequest;
    }
}
