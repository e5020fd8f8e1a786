package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.json.JSONArray;

/**
 * Records the enabled location providers and the newest last known location among them.
 */
public class LocationSignals extends SignalCollector {

    private static final String[] KEYS = {"location_providers", "location_latitude", "location_longitude", "location_accuracy"};
    private final LocationManager locationManager;
    private final Context context;

    public LocationSignals(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void collectLocation() {
        // Either permission is enough. With neither, all four keys go out as no_permission errors
        // and LocationManager is never queried.
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            for (String key : KEYS) {
                putSignal(key, "no_permission", false);
            }
            return;
        }
        // getSystemService may return null, in which case all four keys are reported as errors.
        if (locationManager == null) {
            for (String key : KEYS) {
                putSignal(key, "error", false);
            }
            return;
        }
        // Only enabled providers are listed. An empty list still records an empty providers array
        // and unknown coordinates.
        List<String> providers = locationManager.getProviders(true);
        Location newest = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the greatest time, and the earlier provider wins a tie. For
            // example, gps at 1000 and network at 2000 gives network's fix.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        putSignal("location_providers", new JSONArray(providers), true);
        if (newest != null) {
            putSignal("location_latitude", newest.getLatitude(), true);
            putSignal("location_longitude", newest.getLongitude(), true);
            putSignal("location_accuracy", newest.getAccuracy(), true);
        } else {
            putSignal("location_latitude", "unknown", false);
            putSignal("location_longitude", "unknown", false);
            putSignal("location_accuracy", "unknown", false);
        }
    }
}
