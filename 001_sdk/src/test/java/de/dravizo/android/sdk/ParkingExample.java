package de.dravizo.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.android.gms.location.FusedLocationProviderClient;

import de.dravizo.stubs.ParkingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's runnable example, left out of the default test run: a host app using the SDK
 * against the parking service stand-in, while the Play services stand-in walks, drives about a
 * kilometre and walks again.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingExample {

    @Test
    public void run() throws Exception {
        Phone.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The key given here and the one passed to DravizoSDK must be the same, or the config
        // request is refused.
        ParkingServiceStandIn service = new ParkingServiceStandIn(0, "example-key", "../stubs/parking-service.properties");
        service.start();
        try {
            // what a host app does
            DravizoSDK sdk = new DravizoSDK(app, service.getUrl(), service.getUrl(), "example-key");
            sdk.setOnNewParkingPositionListener(position -> System.out.println("parking position: latitude "
                    + position.getPosition().getY() + ", longitude " + position.getPosition().getX()
                    + ", accuracy " + position.getAccuracy() + " m, at " + position.getTimestamp()));
            // Granted after the SDK is built; the example still waits for Play services to be
            // asked for locations before walking.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            // what the phone does
            Phone.waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);
            new Phone().walkDriveWalk();
            // The route upload is asynchronous; printing before it arrives would report no routes.
            Phone.waitFor(() -> service.getRoutes().size() == 1);

            System.out.println("last known parking position: " + sdk.getLastKnownParkingPosition().getPosition());
            System.out.println("the parking service stored " + service.getLiveParkEvents().size()
                    + " live leaving event(s) and " + service.getRoutes().size() + " route(s)");
        } finally {
            service.stop();
        }
    }
}
