/*
 * Reads a fixed set of device facts and passes each one to the inherited putSignal under its own
 * key. These include screen settings, package name, uptime, time zone, display metrics, locale,
 * traffic counters and runtime processor and memory figures. The constructor captures the context,
 * the runtime and the checkRoot flag. collectDevice then reads everything in one pass and adds a
 * device_rooted verdict only when checkRoot is set. Placeholder strings such as error go with
 * false as the third argument.
 */
package unnamed;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceCollector extends SignalCollector {
    private final Runtime runtime;
    private final Context context;
    private final boolean checkRoot;

    /**
     * Runs "which su" and treats any line of output as a hit. Any exception, for example when the
     * which binary is absent, yields false. The finally block destroys the child process even when
     * reading throws, so no process outlives the call.
     */
    private static boolean isSuBinaryPresent() {

        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final String line = in.readLine();
            return line != null;
        } catch (final Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public DeviceCollector(final Context context, final boolean checkRoot) {
        this.context = context;
        this.runtime = Runtime.getRuntime();
        this.checkRoot = checkRoot;
    }

    /**
     * Yields -1 when the brightness setting does not exist; otherwise the stored setting value is
     * autoboxed.
     */
    private static Integer getScreenBrightness(final Context context) {
        int result = -1;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (final Settings.SettingNotFoundException ignored) {
        }
        return result;
    }

    public void collectDevice() {
        putSignal("current_brightness", getScreenBrightness(this.context), true);
        try {
            // Any exception, not only a missing setting, is reported as the error placeholder.
            putSignal("screen_off_timeout", Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT), true);
        } catch (final Exception ignored) {
            putSignal("screen_off_timeout", "error", false);
        }
        putSignal("app_package_name", this.context.getPackageName(), true);

        putSignal("uptime", SystemClock.uptimeMillis(), true);
        putSignal("time_zone_name", TimeZone.getDefault().getDisplayName(), true);
        // Raw offset is in milliseconds and ignores daylight saving; a zone at UTC+5:30 gives
        // 19800000.
        putSignal("time_zone", TimeZone.getDefault().getRawOffset(), true);

        final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        putSignal("display_density", metrics.density, true);
        putSignal("display_density_dpi", metrics.densityDpi, true);
        putSignal("display_width_pixels", metrics.widthPixels, true);
        putSignal("display_height_pixels", metrics.heightPixels, true);
        putSignal("display_x_dpi", metrics.xdpi, true);
        putSignal("display_y_dpi", metrics.ydpi, true);

        try {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code, hence the error fallback; the country read below works the same way.
            putSignal("locale_language", Locale.getDefault().getISO3Language(), true);
        } catch (final MissingResourceException ignored) {
            putSignal("locale_language", "error", false);
        }

        try {
            putSignal("locale_country", Locale.getDefault().getISO3Country(), true);
        } catch (final MissingResourceException ignored) {
            putSignal("locale_country", "error", false);
        }

        putSignal("locale_name", Locale.getDefault().getDisplayName(), true);

        // These counters return TrafficStats.UNSUPPORTED (-1) on devices that do not expose them,
        // and the value is passed through unchanged.
        putSignal("total_bytes_rx", TrafficStats.getTotalRxBytes(), true);
        putSignal("total_bytes_tx", TrafficStats.getTotalTxBytes(), true);
        putSignal("mobile_bytes_rx", TrafficStats.getMobileRxBytes(), true);
        putSignal("mobile_bytes_tx", TrafficStats.getMobileTxBytes(), true);

        putSignal("processors", this.runtime.availableProcessors(), true);
        // totalMemory is the heap currently reserved by this runtime, not the device's physical
        // RAM.
        putSignal("total_memory", this.runtime.totalMemory(), true);

        putSignal("wmode", false, true);

        if (this.checkRoot) {
            // result unused; the check runs again below when nothing else matched
            isSuBinaryPresent();
            boolean rooted;
            // A build whose TAGS contain test-keys counts as rooted outright and skips the file
            // checks.
            if (Build.TAGS == null || !Build.TAGS.contains("test-keys")) {
                // The || chain in the assignment below short-circuits, so the which-based check
                // only runs when no su path, no superuser APK and a present otacerts.zip have all
                // failed to decide. A missing /etc/security/otacerts.zip alone is enough to report
                // rooted.
                boolean suFileFound = false;
                // known su binary locations
                final String[] suLocations = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su"};
                for (final String s : suLocations) {
                    final File file = new File(s);
                    if (file.exists()) {
                        suFileFound = true;
                        break;
                    }
                }
                // superuser apks, missing OTA certificates, or a su binary found via which
                rooted = suFileFound || new File("/system/app/Superuser.apk").exists() || new File("/system/app/supersu.apk").exists() || new File("/system/app/su.apk").exists() || !new File("/etc/security/otacerts.zip").exists() || isSuBinaryPresent();
            } else {
                rooted = true;
            }
            putSignal("device_rooted", rooted, true);
        }
    }
}
