package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app that embeds the library: run with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void reportOnce() throws Exception {
        // Robolectric supplies the Application, so no device is needed.
        Application app = RuntimeEnvironment.getApplication();
        // What the embedding app's manifest would grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Every group is on, including the root check through device_options, and build_serial is
        // kept out of the report.
        JSONObject flags = new JSONObject("{\"native_signals\":true,\"battery\":true,\"sensors\":true,\"power\":true,"
                + "\"device\":true,\"device_options\":true,\"packages\":true,\"location\":true,\"keyguard\":true,"
                + "\"services\":true,\"settings\":true,\"audio\":true,\"network\":true,\"system\":true,"
                + "\"excluded_signals\":[\"build_serial\"]}");
        // Prints each argument. The data inside response can be decrypted with example-key the way
        // SignalJobsTest.decrypt does it.
        Reporter reporter = (requestId, pixelId, payload, reportVersion, signalType, response, deltas) -> {
            System.out.println("requestId: " + requestId);
            System.out.println("pixelId: " + pixelId);
            System.out.println("payload: " + payload);
            System.out.println("reportVersion: " + reportVersion);
            System.out.println("signalType: " + signalType);
            System.out.println("response: " + response);
            System.out.println("deltas: " + deltas);
        };
        // The key encrypts the data and is also sent back inside response.
        EndpointConfig endpointConfig = new EndpointConfig("/signals/collect", "example-key");

        new SignalReporter(app, new FeatureFlags(flags, reporter), endpointConfig).collectAndSend("request-1", "pixel-1", "{\"event\":\"PageView\"}");
    }
}
