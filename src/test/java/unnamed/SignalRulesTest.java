package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The rules and branches that the collectors and the report rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalRulesTest {

    private Application app;

    @Before
    public void setUp() {
        // signals and errors are static and shared by all collectors, so each test resets them.
        SignalCollector.signals = new JSONObject();
        SignalCollector.errors = new JSONObject();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void putSignalReplacesNullAndStringifiesErrors() throws Exception {
        // An anonymous subclass is enough to call putSignal directly.
        SignalCollector collector = new SignalCollector() {
        };
        // A null collected value is stored as the string "null" and a null error as "error". Error
        // values are stringified, so 5 becomes "5".
        collector.putSignal("collected", null, true);
        collector.putSignal("failed", null, false);
        collector.putSignal("code", 5, false);
        assertEquals("null", SignalCollector.signals.getString("collected"));
        assertEquals("error", SignalCollector.errors.getString("failed"));
        assertEquals("5", SignalCollector.errors.get("code"));
    }

    @Test
    public void encryptorUsesFreshIvEachCall() throws Exception {
        PayloadEncryptor encryptor = new PayloadEncryptor("k");
        String first = encryptor.encrypt("{\"a\":1}");
        String second = encryptor.encrypt("{\"a\":1}");
        // The two results differ only by their random IVs, and both still decrypt.
        assertNotEquals(first, second);
        assertEquals("{\"a\":1}", SignalJobsTest.decrypt(first, "k"));
        assertEquals("{\"a\":1}", SignalJobsTest.decrypt(second, "k"));
    }

    @Test
    public void activitiesAreCappedAtHundredNamesButCountedInFull() throws Exception {
        // 101 activities is one past the cap of 100 names, while activities_count keeps all 101.
        for (int i = 0; i < 101; i++) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app.getPackageName(), "unnamed.Activity" + i));
        }
        new PackageCollector(app).collectApp();
        assertEquals(101, SignalCollector.signals.getInt("activities_count"));
        assertEquals(100, SignalCollector.signals.getJSONArray("activities").length());
    }

    @Test
    public void networkTakesFirstMatchingTransportAndStripsSsidQuotes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // With both VPN and cellular present, the expected transport 0 is TRANSPORT_CELLULAR, so
        // cellular must be matched before VPN.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Every network gets the same capabilities, so every entry must report the same transport.
        for (Network network : connectivityManager.getAllNetworks()) {
            shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
        }
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The expected wifi_ssid is plain Home, with no surrounding quotes.
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        new NetworkCollector(app).collectConnectivity();
        JSONArray networks = SignalCollector.signals.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            assertEquals(0, networks.getJSONObject(i).getInt("network_transport_type"));
        }
        assertEquals("Home", SignalCollector.signals.getString("wifi_ssid"));
    }
}
