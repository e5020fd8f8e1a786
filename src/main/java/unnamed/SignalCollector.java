package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for all the Signal Collector Classes to extend.
 */
public abstract class SignalCollector {

    /**
     * Read once when the class loads and shared by every collector.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String TAG = "apl";

    /**
     * Static and shared by all collectors, so every collector writes into one object and a
     * repeated key overwrites the earlier value. SignalReporter replaces both objects before each
     * run.
     */
    public static JSONObject signals = new JSONObject();
    public static JSONObject errors = new JSONObject();

    /**
     * Appends a value to values or errors JSONObject.
     *
     * @param name     Key name to store the value under.
     * @param value    Value to store. In case of a null value, 'error' or 'null' is assigned.
     * @param isSignal Defines if the signal has been collected successfully or not.
     */
    public void putSignal(String name, @Nullable Object value, boolean isSignal) {
        try {
            if (isSignal) {
                // JSONObject.put removes the key when given null, so a null result is stored as
                // the string "null" to keep the key.
                signals.put(name, (value == null) ? "null" : value);
            } else {
                // Error values are always stored as strings, and a null error value becomes
                // "error".
                errors.put(name, (value == null) ? "error" : value.toString());
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the caller is not told.
            Log.e(SignalCollector.TAG, "Error adding signal value to JSON", e);
        }
    }

    /**
     * @param context Application context
     * @return True if the currently running device supports Wi-Fi, false otherwise.
     */
    public boolean hasWifiFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * @param context Application context
     * @return True if the currently running device supports Bluetooth, false otherwise.
     */
    public boolean hasBluetoothFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Convenience function to check if device has been granted specific permission
     *
     * @param context    Application context
     * @param permission Permission to be checked
     * @return True if the provided permission is granted, false otherwise
     */
    public boolean hasPermission(Context context, String permission) {
        // Returns false for a null context instead of throwing.
        if (context == null) {
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
