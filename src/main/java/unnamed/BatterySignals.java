/*
 * Reads battery state from the last sticky battery-changed broadcast, fetched once in the
 * constructor, and writes each field into the shared signal or error maps. collectBattery fixes
 * the order: reportBatteryPresent must run first, because only it sets batteryPresent, which
 * starts false and gates the level, plug, health, status and temperature reports. If those run
 * before it, or the sticky intent is null, each of them reports 'unknown' to errors. The current
 * reading goes through BatteryManager instead and depends only on SDK level.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

public class BatterySignals extends SignalCollector {

    public BatterySignals(Context context) {
        this.context = context;
        // A null receiver registers nothing and just returns the sticky intent, or null if none
        // has been sent.
        this.batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.batteryPresent = false;
    }

    public void reportBatteryPercentage() {
        if (batteryPresent && batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras default to -1, and a scale of zero or less is also rejected, so the
            // division below never divides by zero.
            if (level == -1 || scale <= 0) {
                putSignal("battery_percentage", "error", false);
            } else {
                // Example: level 45 on scale 50 gives 0.9, then 90; the cast truncates, so 0.999
                // of full reports 99.
                float batteryPercentage = level / (float) scale;
                int batteryPercent = (int) (batteryPercentage * 100.0f);
                putSignal("battery_percentage", batteryPercent, true);
            }
        } else {
            putSignal("battery_percentage", "unknown", false);
        }
    }

    public void reportBatteryPlugged() {
        if (batteryPresent && batteryIntent != null) {
            putSignal("battery_plugged", batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0), true);
        } else {
            putSignal("battery_plugged", "unknown", false);
        }
    }

    public void reportBatteryPresent() {
        if (batteryIntent != null) {
            // The extra defaults to true when absent; with no intent the field keeps false and
            // that is still reported as a signal.
            batteryPresent = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        }
        putSignal("battery_present", batteryPresent, true);
    }

    public void reportBatteryStatus() {
        if (batteryPresent && batteryIntent != null) {
            putSignal("battery_status", batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0), true);
        } else {
            putSignal("battery_status", "unknown", false);
        }
    }

    public void reportBatteryHealth() {
        if (batteryPresent && batteryIntent != null) {
            putSignal("battery_health", batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0), true);
        } else {
            putSignal("battery_health", "unknown", false);
        }
    }

    public void reportBatteryTemperature() {
        if (batteryPresent && batteryIntent != null) {
            // The extra is in tenths of a degree Celsius, so a raw 315 reports 31.5; a missing
            // extra gives 0.0.
            float batteryTemperature = (batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10f;
            putSignal("battery_temperature", batteryTemperature, true);
        } else {
            putSignal("battery_temperature", "unknown", false);
        }
    }

    public void reportBatteryCurrent() {
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                // The instantaneous current is passed through unscaled as a signal.
                int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                putSignal("battery_current_now", currentNow, true);
            } else {
                putSignal("battery_current_now", "error", false);
            }
        } else {
            putSignal("battery_current_now", "unknown", false);
        }
    }

    /**
     * Present must come before the gated reports; the current reading does not depend on it.
     */
    public void collectBattery() {
        reportBatteryPresent();
        reportBatteryPlugged();
        reportBatteryPercentage();
        reportBatteryCurrent();
        reportBatteryHealth();
        reportBatteryStatus();
        reportBatteryTemperature();
    }

    private Context context;
    private boolean batteryPresent;
    private Intent batteryIntent;
}
