/*
 * Reads device settings and build constants and files each under a fixed key in the shared signal
 * or error maps. Secure and Global settings come through the context's content resolver; most
 * reads are gated at JELLY_BEAN_MR1 and fall back to 'unknown' in errors below it, while the
 * accessibility check and most Build fields are reported unconditionally. Integer reads given a
 * default of 0 cannot throw for a missing setting, so only the stay-on and boot-count reads, which
 * have no default, catch SettingNotFoundException and report 'error'. Feature checks from
 * SignalCollector turn Bluetooth and Wi-Fi to false on hardware lacking them.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SettingsSignals extends SignalCollector {

    private final Context context;

    public SettingsSignals(Context context) {
        this.context = context;
    }

    /**
     * Each boolean compares the stored integer to exactly 1, so any other value, or an absent
     * setting read with default 0, yields false.
     */
    public void collectSettings() {
        // Check if Accessibility Services are enabled.
        putSignal("accessibility_services_enabled", (Settings.Secure.getInt(context.getContentResolver(), "accessibility_enabled", 0) == 1), true);
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if application installations from unknown sources are allowed.
            putSignal("install_non_market_apps_enabled", (Settings.Secure.getInt(context.getContentResolver(), "install_non_market_apps", 0) == 1), true);
        } else {
            putSignal("install_non_market_apps_enabled", "unknown", false);
        }
        // String.valueOf turns a null Global value into the text 'null', so an absent adb setting
        // compares unequal to '1' and reports false instead of throwing.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if USB Debugging is enabled.
            putSignal("adb_enabled", String.valueOf(Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED)).equals("1"), true);
        } else {
            putSignal("adb_enabled", "unknown", false);
        }
        // Without the Bluetooth feature the setting is never read, and false is still filed as a
        // successful signal rather than an error.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if Bluetooth is enabled.
            putSignal("bluetooth_enabled", (hasBluetoothFeature(context) ? Settings.Secure.getInt(context.getContentResolver(), "bluetooth_on", 0) == 1 : false), true);
        } else {
            putSignal("bluetooth_enabled", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if developer mode is enabled.
            boolean developerModeEnabled = Settings.Secure.getInt(context.getContentResolver(), "development_settings_enabled", 0) == 1;
            putSignal("developer_mode_enabled", developerModeEnabled, true);
        } else {
            putSignal("developer_mode_enabled", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if USB mass storage is enabled.
            putSignal("usb_mass_storage_enabled", (Settings.Secure.getInt(context.getContentResolver(), "usb_mass_storage_enabled", 0) == 1), true);
        } else {
            putSignal("usb_mass_storage_enabled", "unknown", false);
        }
        // Same pattern as Bluetooth: no Wi-Fi feature means false as a signal without touching the
        // setting.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if Wifi is enabled.
            putSignal("wifi_enabled", (hasWifiFeature(context) ? Settings.Secure.getInt(context.getContentResolver(), "wifi_on", 0) == 1 : false), true);
        } else {
            putSignal("wifi_enabled", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getInt without a default throws when the setting is absent, which moves the key to
            // errors as 'error'.
            try {
                // Check if the screen stays on while the device is plugged in
                putSignal("stay_on_while_pluggedin", (Settings.Global.getInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN) == 1), true);
            } catch (Settings.SettingNotFoundException e) {
                putSignal("stay_on_while_pluggedin", "error", false);
            }
        } else {
            putSignal("stay_on_while_pluggedin", "unknown", false);
        }
        // Boot count needs API level N; an absent value likewise lands in errors.
        if (sdkInt >= Build.VERSION_CODES.N) {
            try {
                // Check boot count
                putSignal("boot_count", (Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT)), true);
            } catch (Settings.SettingNotFoundException e) {
                putSignal("boot_count", "error", false);
            }
        } else {
            putSignal("boot_count", "unknown", false);
        }
        // Build constants are reported as signals even when null; putSignal then stores the text
        // 'null'.
        putSignal("build_brand", Build.BRAND, true);
        putSignal("build_board", Build.BOARD, true);
        putSignal("build_bootloader", Build.BOOTLOADER, true);
        putSignal("build_manufacturer", Build.MANUFACTURER, true);
        putSignal("build_model", Build.MODEL, true);
        putSignal("build_host", Build.HOST, true);
        putSignal("build_hardware", Build.HARDWARE, true);
        putSignal("build_device", Build.DEVICE, true);
        putSignal("build_print", Build.FINGERPRINT, true);
        putSignal("build_display", Build.DISPLAY, true);
        putSignal("build_user", Build.USER, true);
        putSignal("build_product", Build.PRODUCT, true);
        putSignal("build_tags", Build.TAGS, true);
        putSignal("build_time", Build.TIME, true);
        putSignal("build_type", Build.TYPE, true);
        putSignal("build_id", Build.ID, true);
        putSignal("build_codename", Build.VERSION.CODENAME, true);
        putSignal("build_release", Build.VERSION.RELEASE, true);
        // Reads SDK_INT directly, the same value cached in sdkInt for every gate above.
        putSignal("build_sdk_int", (Build.VERSION.SDK_INT), true);

        // Only the first entry of the supported ABI list is reported.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            putSignal("build_cpu_abi", Build.SUPPORTED_ABIS[0], true);
        } else {
            putSignal("build_cpu_abi", "error", false);
        }
        // Radio version, security patch and base OS are all gated at API M.
        if (sdkInt >= Build.VERSION_CODES.M) {
            putSignal("build_radio", Build.getRadioVersion(), true);
            putSignal("build_security_patch", Build.VERSION.SECURITY_PATCH, true);
            putSignal("build_base_os", Build.VERSION.BASE_OS, true);
        } else {
            putSignal("build_radio", "unknown", false);
            putSignal("build_security_patch", "unknown", false);
            putSignal("build_base_os", "unknown", false);
        }
        // Serial is read only below O; from O on the key goes to errors as 'unknown' without
        // reading it.
        if (sdkInt < Build.VERSION_CODES.O) {
            putSignal("build_serial", Build.SERIAL, true);
        } else {
            putSignal("build_serial", "unknown", false);
        }
    }
}
