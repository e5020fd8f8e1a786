/*
 * Reports the network environment: OS and proxy system properties, each interface that is up, the
 * networks known to ConnectivityManager, SOCKS proxy properties, and Wi-Fi state and SSID.
 * collectConnectivity is the entry point. It runs these steps in order, calling collectNetworks in
 * the middle and collectWifi twice at the end, once per key. Each step checks its permission
 * through the inherited hasPermission and falls back to the placeholder strings no_permission,
 * unknown or error with false. The Wi-Fi manager is fetched once in the constructor and shared by
 * both collectWifi calls.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCollector extends SignalCollector {

    /**
     * Taken from the application context and possibly null; collectWifi reports error in that
     * case.
     */
    private final WifiManager wifiManager;
    private final Context context;

    @SuppressLint("MissingPermission")
    private void collectNetworks() {
        String networks;

        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            networks = "unknown";
        } else if (!hasPermission(this.context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            networks = "no_permission";
        } else {
            final ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Always true here, because the outer branch already excluded older levels.
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    // A network whose capabilities are null, or whose JSON building fails, is left
                    // out of the array after a placeholder is passed for the same key. The array
                    // is passed last, so for the key networks it is the final value handed over in
                    // this call.
                    final Network[] actualNetworks = connectivityManager.getAllNetworks();
                    final JSONArray networksArray = new JSONArray();
                    for (final Network actualNetwork : actualNetworks) {
                        final JSONObject networkJsonObject = new JSONObject();
                        final NetworkCapabilities actualNetworkCapabilities = connectivityManager.getNetworkCapabilities(actualNetwork);
                        if (actualNetworkCapabilities != null) {
                            try {
                                int transport;
                                networkJsonObject.put("network_capabilities_info", actualNetworkCapabilities.toString());
                                networkJsonObject.put("network_capabilities_internet", actualNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                                networkJsonObject.put("network_capabilities_not_vpn", actualNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
                                // Only the first matching transport in this fixed order is
                                // recorded. A network with both cellular and VPN transports is
                                // therefore reported as cellular, and -1 means none matched,
                                // including Wi-Fi Aware below Oreo.
                                if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    transport = NetworkCapabilities.TRANSPORT_CELLULAR;
                                } else if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    transport = NetworkCapabilities.TRANSPORT_WIFI;
                                } else if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                                    transport = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                                } else if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                    transport = NetworkCapabilities.TRANSPORT_ETHERNET;
                                } else if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    transport = NetworkCapabilities.TRANSPORT_VPN;
                                } else if (actualNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) && sdkInt >= Build.VERSION_CODES.O) {
                                    transport = NetworkCapabilities.TRANSPORT_WIFI_AWARE;
                                } else {
                                    transport = -1;
                                }
                                networkJsonObject.put("network_transport_type", transport);
                                networksArray.put(networkJsonObject);
                            } catch (final JSONException | NullPointerException e) {
                                putSignal("networks", "error", false);
                            }
                        } else {
                            putSignal("networks", "unknown", false);
                        }
                    }
                    putSignal("networks", networksArray, true);
                }
                // Returning here skips the placeholder call at the end, which is reached only for
                // the unknown, no_permission and error outcomes.
                return;
            }
            networks = "error";
        }

        putSignal("networks", networks, false);
    }

    public NetworkCollector(final Context context) {
        // Using the application context avoids holding the Wi-Fi service through a shorter-lived
        // context.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    private void collectWifi(final boolean wifiState) {
        if (!hasPermission(this.context, Manifest.permission.ACCESS_WIFI_STATE)) {
            putSignal(wifiState ? "wifi_state" : "wifi_ssid", "no_permission", false);
        } else if (this.wifiManager == null) {
            putSignal(wifiState ? "wifi_state" : "wifi_ssid", "error", false);
        } else if (!this.wifiManager.isWifiEnabled()) {
            putSignal(wifiState ? "wifi_state" : "wifi_ssid", "unknown", false);
        } else {
            final WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();

            if (wifiInfo == null) {
                // A null connection info is passed as the literal string null with true rather
                // than as a placeholder with false.
                putSignal(wifiState ? "wifi_state" : "wifi_ssid", "null", true);
            } else {
                final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == null) {
                    putSignal(wifiState ? "wifi_state" : "wifi_ssid", "error", false);
                } else if (wifiState) {
                    putSignal("wifi_state", state.toString(), true);
                } else if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    final String ssid = wifiInfo.getSSID();
                    // getSSID wraps UTF-8 names in double quotes; the regex strips one leading and
                    // one trailing quote, so "\"Home\"" becomes Home.
                    putSignal("wifi_ssid", ssid != null ? ssid.replaceAll("(^\")|(\"$)", "") : ssid, true);
                }
            }
        }
    }

    public void collectConnectivity() {
        // System.getProperty returns null for unset properties, and those nulls are passed as is
        // with true; the SOCKS properties below behave the same way.
        putSignal("system_os_architecture", System.getProperty("os.arch"), true);
        putSignal("system_os_name", System.getProperty("os.name"), true);
        putSignal("system_os_version", System.getProperty("os.version"), true);
        putSignal("http_user_agent", System.getProperty("http.agent"), true);
        putSignal("http_proxy_host", System.getProperty("http.proxyHost"), true);
        putSignal("http_proxy_port", System.getProperty("http.proxyPort"), true);
        putSignal("http_proxy_user", System.getProperty("http.proxyUser"), true);
        putSignal("http_proxy_non_proxy_host", System.getProperty("http.nonProxyHosts"), true);

        final JSONArray interfacesArray = new JSONArray();
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    final NetworkInterface nInterface = interfaces.nextElement();
                    // Interfaces that are down are skipped entirely, so the array lists only
                    // active ones.
                    if (nInterface != null && nInterface.isUp()) {
                        final JSONObject jsonObject = new JSONObject();

                        final byte[] macArray = nInterface.getHardwareAddress();
                        String macValue = "";
                        if (macArray != null) {
                            final StringBuilder buffer = new StringBuilder();
                            for (int i = 0; i < macArray.length; i++) {
                                // Each byte becomes two uppercase hex digits, with a dash between
                                // bytes. Formatter treats a negative byte as unsigned, so bytes
                                // 0x0A, 0xAB give "0A-AB". An interface without a hardware address
                                // gets an empty string.
                                buffer.append(String.format("%02X%s", macArray[i], (i < macArray.length - 1) ? "-" : ""));
                            }
                            macValue = buffer.toString();
                        }
                        jsonObject.put("network_mac", macValue);
                        jsonObject.put("network_virtual", nInterface.isVirtual());

                        final JSONArray ipsArray = new JSONArray();
                        final Enumeration<InetAddress> inetAddresses = nInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            final JSONObject ipObject = new JSONObject();
                            final InetAddress inetAddress = inetAddresses.nextElement();
                            ipObject.put("network_ip", inetAddress.getHostAddress());
                            ipObject.put("network_loopback", inetAddress.isLoopbackAddress());
                            ipsArray.put(ipObject);
                        }
                        jsonObject.put("inet_addresses", ipsArray);

                        interfacesArray.put(jsonObject);
                    }
                }
                putSignal("network_interfaces", interfacesArray, true);
            } else {
                // A null enumeration means no interfaces were found, and null is passed with true.
                putSignal("network_interfaces", null, true);
            }
        } catch (final SocketException | JSONException e) {
            // A failure partway through discards the partly built array; only error is passed.
            putSignal("network_interfaces", "error", false);
        }

        // Runs after the interface list and before the SOCKS properties, keeping the signals in
        // this order.
        collectNetworks();

        putSignal("socks_proxy_host", System.getProperty("socksProxyHost"), true);
        putSignal("socks_proxy_port", System.getProperty("socksProxyPort"), true);
        putSignal("socks_proxy_version", System.getProperty("socksProxyVersion"), true);
        putSignal("socks_proxy_user", System.getProperty("java.net.socks.username"), true);

        // Two calls with the same checks: the first fills wifi_state, the second wifi_ssid.
        collectWifi(true);
        collectWifi(false);
    }
}
