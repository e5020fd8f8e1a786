/*
 * Reports facts about this app and the device's hardware through PackageManager. These include
 * activity names and count, installer, APK path and size, system features, requested permissions,
 * install and update times, version, and a client SDK name and code. The constructor loads a
 * PackageInfo with GET_PERMISSIONS once. collectPermissions and the install and version signals
 * reuse it and report error when it is null. collectApp fetches separate PackageInfo or
 * ApplicationInfo objects for activities, paths and metadata. Each feature whose constant needs a
 * newer API level is checked against the inherited sdkInt, and below that level it is reported as
 * unknown with false.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.json.JSONArray;

public class PackageCollector extends SignalCollector {
    private final PackageManager packageManager;
    private final Context context;
    /**
     * Null when fetchPackageInfo hit any exception; every reader checks for null before
     * dereferencing, except one fallback branch in collectApp.
     */
    @Nullable
    private final PackageInfo packageInfo;

    /**
     * A non-null PackageInfo with no requested permissions yields an empty array passed with true,
     * not a placeholder.
     */
    private void collectPermissions() {
        final JSONArray permissionsArray = new JSONArray();

        if (this.packageInfo != null) {
            final String[] requestedPermissions = this.packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (final String requestedPermission : requestedPermissions) {
                    permissionsArray.put(requestedPermission);
                }
            }
            putSignal("manifest_permissions", permissionsArray, true);
        } else {
            putSignal("manifest_permissions", "error", false);
        }
    }

    public PackageCollector(final Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        // This must stay after packageManager is assigned; otherwise the call would throw a
        // NullPointerException, fetchPackageInfo would swallow it, and packageInfo would silently
        // be null.
        this.packageInfo = fetchPackageInfo(context);
    }

    @Nullable
    private PackageInfo fetchPackageInfo(final Context context) {
        try {
            return this.packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (final Exception ignored) {
        }
        return null;
    }

    public void collectApp() {
        JSONArray activitiesArray = new JSONArray();
        try {
            // This is a second lookup with GET_ACTIVITIES, separate from the cached permissions
            // PackageInfo. activities is null when the manifest declares none, which is reported
            // as error.
            final ActivityInfo[] activitiesInfo = this.packageManager.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activitiesInfo != null) {
                // at most 100 activity names are reported
                int limit = activitiesInfo.length >= 100
                        ? 100
                        : activitiesInfo.length;
                // With 250 declared activities the list holds the first 100 names, while
                // activities_count still reports 250.
                for (int ix = 0; ix < limit; ix++) {
                    activitiesArray.put(activitiesInfo[ix].name);
                }
                putSignal("activities_count", activitiesInfo.length, true);
                putSignal("activities", activitiesArray, true);
            } else {
                putSignal("activities_count", "error", false);
                putSignal("activities", "error", false);
            }
        } catch (final Exception ignored) {
            putSignal("activities", "error", false);
            putSignal("activities_count", "error", false);
        }
        // getInstallerPackageName may return null, for example for sideloaded installs, and the
        // null is passed through with true.
        putSignal("app_installer_package_name", this.packageManager.getInstallerPackageName(this.context.getPackageName()), true);
        try {
            putSignal("app_public_path", this.packageManager.getApplicationInfo(this.context.getPackageName(), 0).publicSourceDir, true);
        } catch (final Exception ignored) {
            putSignal("app_public_path", "error", false);
        }

        try {
            final ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(this.context.getPackageName(), 0);
            if (applicationInfo != null) {
                final File file = new File(applicationInfo.publicSourceDir);
                if (file != null) {
                    // File.length returns 0 when the path does not exist, so a missing APK shows
                    // as size 0 rather than error.
                    putSignal("app_size", file.length(), true);
                } else {
                    putSignal("app_size", "error", false);
                }
            } else {
                putSignal("app_size", "error", false);
            }
        } catch (final Exception ignored) {
            putSignal("app_size", "error", false);
        }

        putSignal("camera_rear", this.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA), true);
        putSignal("camera_front", this.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT), true);
        putSignal("camera_flash", this.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH), true);
        putSignal("sensor_accelerometer", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER), true);
        putSignal("sensor_barometer", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER), true);
        putSignal("sensor_gyro", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE), true);
        putSignal("sensor_compass", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS), true);
        putSignal("sensor_proximity", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY), true);
        // Each API-level gate below matches the level at which its feature constant appeared; on
        // older levels the feature is reported as unknown instead of being queried.
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            putSignal("sensor_step_count", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER), true);
        } else {
            putSignal("sensor_step_count", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            putSignal("sensor_step_detector", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR), true);
        } else {
            putSignal("sensor_step_detector", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) {
            putSignal("sensor_heart", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE), true);
        } else {
            putSignal("sensor_heart", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            putSignal("sensor_ambient_temperature", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE), true);
        } else {
            putSignal("sensor_ambient_temperature", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.M) {
            putSignal("sensor_hifi", this.packageManager.hasSystemFeature(PackageManager.FEATURE_HIFI_SENSORS), true);
        } else {
            putSignal("sensor_hifi", "unknown", false);
        }
        putSignal("bluetooth_le_present", this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE), true);
        // Bluetooth and, further down, Wi-Fi presence come from inherited helpers rather than a
        // direct hasSystemFeature call.
        putSignal("bluetooth_present", hasBluetoothFeature(this.context), true);
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            putSignal("screen_portrait", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT), true);
            putSignal("screen_landscape", this.packageManager.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE), true);
        } else {
            putSignal("screen_portrait", "unknown", false);
            putSignal("screen_landscape", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            putSignal("activities_on_secondary_displays", this.packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS), true);
        } else {
            putSignal("activities_on_secondary_displays", "unknown", false);
        }
        putSignal("nfc", this.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC), true);
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            putSignal("usb_host", this.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST), true);
        } else {
            putSignal("usb_host", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            putSignal("wifi_direct", this.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT), true);
        } else {
            putSignal("wifi_direct", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.N) {
            putSignal("ethernet", this.packageManager.hasSystemFeature(PackageManager.FEATURE_ETHERNET), true);
        } else {
            putSignal("ethernet", "unknown", false);
        }

        // Permissions are read from the cached PackageInfo, which was loaded with GET_PERMISSIONS.
        collectPermissions();

        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            putSignal("television", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION), true);
        } else {
            putSignal("television", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) {
            putSignal("watch", this.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH), true);
        } else {
            putSignal("watch", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            putSignal("gamepad", this.packageManager.hasSystemFeature(PackageManager.FEATURE_GAMEPAD), true);
            putSignal("live_tv", this.packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_TV), true);
        } else {
            putSignal("gamepad", "unknown", false);
            putSignal("live_tv", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.M) {
            putSignal("automotive", this.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE), true);
        } else {
            putSignal("automotive", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            putSignal("embedded", this.packageManager.hasSystemFeature(PackageManager.FEATURE_EMBEDDED), true);
        } else {
            putSignal("embedded", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            putSignal("app_widgets", this.packageManager.hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS), true);
        } else {
            putSignal("app_widgets", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            putSignal("open_gles_aep", this.packageManager.hasSystemFeature(PackageManager.FEATURE_OPENGLES_EXTENSION_PACK), true);
        } else {
            putSignal("open_gles_aep", "unknown", false);
        }
        putSignal("microphone", this.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE), true);
        if (sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) {
            putSignal("printing", this.packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING), true);
        } else {
            putSignal("printing", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.M) {
            putSignal("dactylogram", this.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT), true);
        } else {
            putSignal("dactylogram", "unknown", false);
        }

        if (this.packageInfo != null) {
            // Install and update times are milliseconds since the epoch, as PackageInfo stores
            // them.
            putSignal("app_install_date", this.packageInfo.firstInstallTime, true);
            putSignal("app_last_update", this.packageInfo.lastUpdateTime, true);
            putSignal("pack_version_code", this.packageInfo.versionCode, true);
            putSignal("pack_version_name", this.packageInfo.versionName, true);
            // sdkInt > LOLLIPOP means API 22 and up.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
                putSignal("pack_base_revision_code", this.packageInfo.baseRevisionCode, true);
            } else {
                putSignal("pack_base_revision_code", "unknown", false);
            }
        } else {
            putSignal("app_install_date", "error", false);
            putSignal("app_last_update", "error", false);
            putSignal("pack_version_code", "error", false);
            putSignal("pack_version_name", "error", false);
            putSignal("pack_base_revision_code", "error", false);
        }
        putSignal("telephony_present", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY), true);
        putSignal("telephony_cdma_present", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA), true);
        putSignal("telephony_gsm_present", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM), true);
        putSignal("wifi_present", hasWifiFeature(this.context), true);

        putSignal("touchscreen_multitouch", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH), true);
        putSignal("touchscreen_multitouch_distinct", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT), true);
        putSignal("touchscreen_multitouch_jazzhand", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND), true);
        putSignal("touchscreen", this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN), true);
        putSignal("touchscreen_faketouch_support", this.packageManager.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH), true);

        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            putSignal("touchscreen_faketouch_multitouch_distinct", this.packageManager.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT), true);
        } else {
            putSignal("touchscreen_faketouch_multitouch_distinct", "unknown", false);
        }
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            putSignal("touchscreen_faketouch_multitouch_jazzhand", this.packageManager.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_JAZZHAND), true);
        } else {
            putSignal("touchscreen_faketouch_multitouch_jazzhand", "unknown", false);
        }

        final Class sdkClient;
        try {
            // Class.forName throws ClassNotFoundException when aoi is absent, which falls through
            // to the catch block. There, client_sdk_name and client_sdk_code fall back to the
            // app's package name and versionCode.
            sdkClient = Class.forName("aoi");
            if (sdkClient != null) {
                putSignal("client_sdk_name", "aoi", true);
                // A missing BUILD field or a failed read also lands in the catch block. The catch
                // then passes the package name for client_sdk_name, after aoi was already passed
                // for the same key.
                final Field field = sdkClient.getDeclaredField("BUILD");
                if (field != null) {
                    // The argument to field.get is ignored when BUILD is static; the value is
                    // stringified whatever its type.
                    putSignal("client_sdk_code", String.valueOf(field.get(sdkClient)), true);
                }
            } else {
                putSignal("client_sdk_name", this.context.getPackageName(), true);
                putSignal("client_sdk_code", String.valueOf(this.packageInfo.versionCode), true);
            }
        } catch (final Exception ignored) {
            putSignal("client_sdk_name", this.context.getPackageName(), true);
            if (this.packageInfo != null) {
                putSignal("client_sdk_code", String.valueOf(this.packageInfo.versionCode), true);
            } else {
                putSignal("client_sdk_code", "error", false);
            }
        }
        try {
            // Reads versionName of the app's own package, so this key carries the same value as
            // pack_version_name whenever the lookup succeeds.
            final PackageInfo fbPackageInfo = this.packageManager.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            putSignal("fb_sdk_version", fbPackageInfo.versionName, true);
        } catch (final PackageManager.NameNotFoundException e) {
            putSignal("fb_sdk_version", "error", false);
        }
    }
}
