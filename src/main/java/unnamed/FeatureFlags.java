package unnamed;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells SignalReporter which signal groups to collect, which keys to drop and whom to hand the
 * request to. A missing flag is false, and a missing "excluded_signals" array is an empty set.
 */
public class FeatureFlags {

    private final JSONObject flags;
    private final Set<String> excludedSignals;
    @Nullable
    private final Reporter reporter;

    public FeatureFlags(JSONObject flags, @Nullable Reporter reporter) {
        this.flags = flags;
        this.reporter = reporter;
        // Built once here, so later edits to the "excluded_signals" array in flags do not reach
        // this set, while the boolean flags below are read live on each call.
        this.excludedSignals = new HashSet<>();
        JSONArray excluded = flags.optJSONArray("excluded_signals");
        if (excluded != null) {
            for (int i = 0; i < excluded.length(); i++) {
                // Non-string entries are kept in their string form, and duplicates collapse into
                // one.
                excludedSignals.add(excluded.optString(i));
            }
        }
    }

    public boolean isNativeSignalsEnabled() {
        // optBoolean gives false for a missing key or a non-boolean value, and it also accepts the
        // strings "true" and "false".
        return flags.optBoolean("native_signals");
    }

    public boolean isBatteryEnabled() {
        return flags.optBoolean("battery");
    }

    public boolean isSensorsEnabled() {
        return flags.optBoolean("sensors");
    }

    public boolean isPowerEnabled() {
        return flags.optBoolean("power");
    }

    public boolean isDeviceEnabled() {
        return flags.optBoolean("device");
    }

    /**
     * @return True if DeviceCollector is to run its root check.
     */
    public boolean getDeviceOptions() {
        return flags.optBoolean("device_options");
    }

    public boolean isPackagesEnabled() {
        return flags.optBoolean("packages");
    }

    public boolean isLocationEnabled() {
        return flags.optBoolean("location");
    }

    public boolean isKeyguardEnabled() {
        return flags.optBoolean("keyguard");
    }

    public boolean isServicesEnabled() {
        return flags.optBoolean("services");
    }

    public boolean isSettingsEnabled() {
        return flags.optBoolean("settings");
    }

    public boolean isAudioEnabled() {
        return flags.optBoolean("audio");
    }

    public boolean isNetworkEnabled() {
        return flags.optBoolean("network");
    }

    public boolean isSystemEnabled() {
        return flags.optBoolean("system");
    }

    /**
     * Returns the set itself, not a copy, so a caller that changes it changes what is excluded.
     */
    public Set<String> getExcludedSignals() {
        return excludedSignals;
    }

    /**
     * Null when the caller supplied none.
     */
    @Nullable
    public Reporter getReporter() {
        return reporter;
    }
}
