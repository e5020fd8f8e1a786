package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * One test a job, through SignalReporter as the embedding app calls it, reading the decrypted
 * request that the reporter receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalJobsTest {

    /**
     * Used both to encrypt the data and as the decryption_key expected back in the request.
     */
    static final String KEY = "test-key";

    /**
     * JUnit makes a new instance for each test, so this list starts empty each time. Within a test
     * it grows, and report reads its last entry.
     */
    private final List<String[]> sent = new ArrayList<>();
    private Application app;
    /**
     * Set by report. If the latest call sent nothing, these still hold the previous call's
     * content.
     */
    private JSONObject values;
    private JSONObject errors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Does the reverse of PayloadEncryptor: the AES key is the SHA-256 of the UTF-8 key, the first
     * 16 decoded bytes are the IV and the rest is ciphertext. java.util.Base64 reads Android's
     * NO_WRAP output.
     */
    static String decrypt(String data, String key) throws Exception {
        byte[] raw = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(raw, 0, 16));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), UTF_8);
    }

    /** Runs collectAndSend with the flags and reads values and errors out of the request sent. */
    private JSONObject report(JSONObject flags) throws Exception {
        Reporter reporter = (requestId, pixelId, payload, reportVersion, signalType, response, deltas) ->
                sent.add(new String[]{requestId, pixelId, payload, reportVersion, signalType, response, deltas});
        new SignalReporter(app, new FeatureFlags(flags, reporter), new EndpointConfig("/collect", KEY)).collectAndSend("req-1", "pixel-1", "{\"e\":1}");
        // Nothing sent means native signals were off. The result is null, and values and errors
        // are left as they were.
        if (sent.isEmpty()) {
            return null;
        }
        // Index 5 is the response argument. Once decrypted, the data sits under sdk.android.data.
        JSONObject wo = new JSONObject(sent.get(sent.size() - 1)[5]).getJSONObject("wo");
        JSONObject data = new JSONObject(decrypt(wo.getString("data"), wo.getString("decryption_key")))
                .getJSONObject("sdk").getJSONObject("android").getJSONObject("data");
        values = data.getJSONObject("values");
        errors = data.getJSONObject("errors");
        return wo;
    }

    /** A report with native signals and the given groups on. */
    private void run(String... groups) throws Exception {
        JSONObject flags = new JSONObject().put("native_signals", true);
        for (String group : groups) {
            flags.put(group, true);
        }
        report(flags);
    }

    @Test
    public void reportSendsEncryptedRequestWithoutExcludedKeys() throws Exception {
        // With native_signals off, no request is sent even though power is on.
        assertNull(report(new JSONObject("{\"native_signals\":false,\"power\":true}")));
        assertTrue(sent.isEmpty());

        JSONObject wo = report(new JSONObject("{\"native_signals\":true,\"power\":true,\"battery\":true,"
                + "\"excluded_signals\":[\"device_idle\",\"battery_percentage\"]}"));
        // This is the first send, because the disabled call above added nothing.
        String[] args = sent.get(0);
        assertEquals("req-1", args[0]);
        assertEquals("pixel-1", args[1]);
        assertEquals("{\"e\":1}", args[2]);
        assertEquals(ReportConstants.getReportVersion(), args[3]);
        assertEquals("NATIVE", args[4]);
        assertEquals("/collect", wo.getString("endpoint_path"));
        assertEquals(KEY, wo.getString("decryption_key"));
        assertTrue(values.has("display_active"));
        // No battery intent was broadcast in this test, so battery_plugged is expected among the
        // errors.
        assertTrue(errors.has("battery_plugged"));
        // Excluded keys must be absent from both values and errors.
        assertFalse(values.has("device_idle") || errors.has("device_idle"));
        assertFalse(values.has("battery_percentage") || errors.has("battery_percentage"));
    }

    @Test
    public void batteryReadsStickyIntent() throws Exception {
        // Level 30 of scale 60 gives 50 percent. A temperature of 255 tenths of a degree gives
        // 25.5.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_TEMPERATURE, 255));
        run("battery");
        assertTrue(values.getBoolean("battery_present"));
        assertEquals(50, values.getInt("battery_percentage"));
        assertEquals(25.5, values.getDouble("battery_temperature"), 0.001);

        // A scale of 0 must make battery_percentage an error.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 0));
        run("battery");
        assertEquals("error", errors.getString("battery_percentage"));
    }

    @Test
    public void sensorsListsRegisteredSensors() throws Exception {
        // The test expects the added sensor first in the list.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("accel-1");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        run("sensors");
        JSONObject first = values.getJSONArray("sensors").getJSONObject(0);
        assertEquals("accel-1", first.getString("name"));
        assertEquals(Sensor.TYPE_ACCELEROMETER, first.getInt("type"));
    }

    @Test
    public void powerReadsPowerManager() throws Exception {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // display_active follows isInteractive, power_safe_mode follows power save mode, and
        // device_idle follows idle mode.
        shadowOf(powerManager).setIsInteractive(false);
        shadowOf(powerManager).setIsPowerSaveMode(true);
        shadowOf(powerManager).setIsDeviceIdleMode(true);
        run("power");
        assertFalse(values.getBoolean("display_active"));
        assertTrue(values.getBoolean("power_safe_mode"));
        assertTrue(values.getBoolean("device_idle"));
    }

    @Test
    public void deviceChecksRootOnlyWhenAsked() throws Exception {
        // Without device_options, device_rooted is absent from both values and errors; it is not
        // reported as false.
        run("device");
        assertEquals(app.getPackageName(), values.getString("app_package_name"));
        assertFalse(values.has("device_rooted") || errors.has("device_rooted"));

        run("device", "device_options");
        assertTrue(values.has("device_rooted"));
    }

    @Test
    public void packagesReportSystemFeatures() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A feature set to false must be reported as false, not left out.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, false);
        run("packages");
        assertTrue(values.getBoolean("nfc"));
        assertFalse(values.getBoolean("watch"));
        assertEquals(app.getPackageName(), values.getString("client_sdk_name"));

        // Removing the app's own package makes the package lookups fail. client_sdk_name still
        // comes through, while the other keys become errors.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        run("packages");
        assertEquals("error", errors.getString("manifest_permissions"));
        assertEquals(app.getPackageName(), values.getString("client_sdk_name"));
        assertEquals("error", errors.getString("client_sdk_code"));
        assertEquals("error", errors.getString("fb_sdk_version"));
    }

    @Test
    public void locationTakesNewestLastKnownLocation() throws Exception {
        // No location permission has been granted yet, so the group reports no_permission.
        run("location");
        assertEquals("no_permission", errors.getString("location_providers"));

        // Coarse permission alone is enough to collect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS has time 1000 and network has 2000, so the network fix is newer: latitude 2.5,
        // longitude -2.5.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1000L, 1.5));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2000L, 2.5));
        run("location");
        assertTrue(values.getJSONArray("location_providers").toString().contains(LocationManager.NETWORK_PROVIDER));
        assertEquals(2.5, values.getDouble("location_latitude"), 0.001);
        assertEquals(-2.5, values.getDouble("location_longitude"), 0.001);
        assertEquals(7.0, values.getDouble("location_accuracy"), 0.001);
    }

    /**
     * Longitude is the negated latitude so both fields show which fix was chosen. Accuracy is
     * fixed at 7.
     */
    private static Location location(String provider, long time, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(-latitude);
        location.setAccuracy(7f);
        return location;
    }

    @Test
    public void keyguardReadsKeyguardManager() throws Exception {
        KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguardManager).setIsDeviceLocked(true);
        shadowOf(keyguardManager).setIsDeviceSecure(true);
        shadowOf(keyguardManager).setKeyguardLocked(true);
        shadowOf(keyguardManager).setIsKeyguardSecure(true);
        run("keyguard");
        // The key is passed as the assertion message, so a failure names the field.
        for (String key : new String[]{"device_locked", "device_secure", "keyguard_locked", "keyguard_secure"}) {
            assertTrue(key, values.getBoolean(key));
        }
    }

    @Test
    public void servicesListsRunningServices() throws Exception {
        ActivityManager.RunningServiceInfo serviceInfo = new ActivityManager.RunningServiceInfo();
        serviceInfo.service = new ComponentName("com.example", "com.example.SyncService");
        // Only the class name of the ComponentName is reported, not its package.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(serviceInfo));
        run("services");
        assertEquals(new JSONArray().put("com.example.SyncService").toString(), values.getJSONArray("running_services").toString());
    }

    @Test
    public void settingsReadsSecureAndGlobalSettings() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // ADB_ENABLED is stored as the string "1" and must still read back as true.
        Settings.Global.putString(resolver, Settings.Global.ADB_ENABLED, "1");
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, 7);
        // Stored under this raw name and reported as developer_mode_enabled.
        Settings.Secure.putInt(resolver, "development_settings_enabled", 1);
        run("settings");
        assertTrue(values.getBoolean("adb_enabled"));
        assertEquals(7, values.getInt("boot_count"));
        assertTrue(values.getBoolean("developer_mode_enabled"));
        // build_sdk_int comes with the settings group but is not read from the settings store.
        assertEquals(Build.VERSION.SDK_INT, values.getInt("build_sdk_int"));
    }

    @Test
    public void audioReadsAudioManager() throws Exception {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Volume 5 on STREAM_MUSIC must come back as stream_music. A flags value of 0 shows no
        // volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audioManager).setIsMusicActive(true);
        run("audio");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, values.getInt("ringer_mode"));
        assertEquals(5, values.getInt("stream_music"));
        assertTrue(values.getBoolean("music_active"));
    }

    @Test
    public void networkNeedsNetworkStatePermission() throws Exception {
        // Without ACCESS_NETWORK_STATE, both networks and wifi_state report no_permission.
        run("network");
        assertEquals("no_permission", errors.getString("networks"));
        assertEquals("no_permission", errors.getString("wifi_state"));

        // Only network state is granted here, which is enough for networks to collect without
        // error.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        run("network");
        assertTrue(values.getJSONArray("networks").length() > 0);
        assertFalse(errors.has("networks"));
        // system_os_architecture comes from os.arch and is reported by the network group.
        assertEquals(System.getProperty("os.arch"), values.getString("system_os_architecture"));
    }

    @Test
    public void systemReadsPropertiesAndUsbState() throws Exception {
        // The overrides must be in place before run, because the properties are read during
        // collection.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        ShadowSystemProperties.override("telephony.lteOnCdmaDevice", "1");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // Sent sticky so it is still available when the collector asks for it later.
        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        run("system");
        assertTrue(values.getBoolean("qemu_properties"));
        // lte_on_cdma is reported as a number, not a boolean.
        assertEquals(1, values.getInt("lte_on_cdma"));
        assertEquals(1, values.getInt("current_auto_brightness"));
        assertTrue(values.getBoolean("usb_connected"));
    }
}
