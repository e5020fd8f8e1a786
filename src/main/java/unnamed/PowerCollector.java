/*
 * Reports three power readings from PowerManager: device idle mode, screen interactivity and power
 * saver mode. Each one falls back to a placeholder when the manager is missing or the API level is
 * too low.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerCollector extends SignalCollector {

    private final PowerManager powerManager;

    public PowerCollector(final Context context) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public void collectPower() {
        if (this.powerManager != null) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                // isDeviceIdleMode needs API 23, hence the unknown placeholder below that.
                putSignal("device_idle", this.powerManager.isDeviceIdleMode(), true);
            } else {
                putSignal("device_idle", "unknown", false);
            }
        } else {
            putSignal("device_idle", "error", false);
        }

        // The null Boolean merges two cases, a missing manager and a level at or below
        // KITKAT_WATCH, so both report error here, unlike the unknown used for low levels
        // elsewhere.
        final Boolean isScreenOn = this.powerManager != null && sdkInt > Build.VERSION_CODES.KITKAT_WATCH
                ? this.powerManager.isInteractive()
                : null;
        if (isScreenOn != null) {
            putSignal("display_active", isScreenOn, true);
        } else {
            putSignal("display_active", "error", false);
        }

        if (this.powerManager != null) {
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                // isPowerSaveMode needs API 21.
                putSignal("power_safe_mode", this.powerManager.isPowerSaveMode(), true);
            } else {
                putSignal("power_safe_mode", "unknown", false);
            }
        } else {
            putSignal("power_safe_mode", "error", false);
        }
    }
}
