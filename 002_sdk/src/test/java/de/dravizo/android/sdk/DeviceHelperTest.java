/*
 * Checks what DeviceHelper puts in the config request's input map and in the Gson form of the
 * prepared route, under Robolectric.
 */
package de.dravizo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.Gson;

import de.dravizo.api.parkingarea.MapEntry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 2734 DeviceHelper. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

    @Test
    public void configRequestSendsThisVersionAndPreparedRouteCarriesTheOsName() {
        Map<String, String> entries = new HashMap<>();
        // Flattens the entries into a map so each key can be asserted alone; a duplicated key
        // keeps its later value.
        for (MapEntry.Entry<String, String> entry : DeviceHelper.getConfigRequest().getInputMap().getEntryList()) {
            entries.put(entry.getKey(), entry.getValue());
        }
        assertEquals("ANDROID", entries.get("SDK_OS"));
        assertEquals(Build.MODEL, entries.get("SDK_DEVICE_MODEL"));
        assertEquals("2734", entries.get("SDK_APP_VERSION"));

        String route = new Gson().toJson(DeviceHelper.getPreparedRoute(RuntimeEnvironment.getApplication()));
        // Here some "name" field must equal the bare release string, with no prefix; the JSON is
        // the failure message.
        assertTrue(route, route.contains("\"name\":\"" + Build.VERSION.RELEASE + "\""));
        assertTrue(route, route.contains("\"name\":\"" + Build.MANUFACTURER + "\""));
    }
}
