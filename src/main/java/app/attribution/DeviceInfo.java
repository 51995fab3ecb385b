/*
 * Gathers device and network facts as strings for the attribution code: the advertising id, a
 * coarse connection type, the package name, the Wi-Fi SSID, whether a proxy or VPN appears active,
 * raw shell output, and Android system properties read by reflection. The methods are static and
 * independent of one another. The only shared state is the volatile advertisingId field, which
 * fetchAdvertisingId fills from a worker thread when it is called on the main thread.
 * OverseaSdk.setAdvertiserId also receives that value. PROPERTY_KEYS lists system property names
 * in the form getSystemProperty takes, and most methods swallow failures and report them as null,
 * an empty string or a fallback label.
 */
package app.attribution;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DeviceInfo {


    /**
     * Works in two modes. On the main thread it clears advertisingId, starts a worker thread and
     * returns null at once, so the caller must read advertisingId later or rely on
     * OverseaSdk.setAdvertiserId, which the worker calls with the result. On any other thread it
     * blocks on Play services and returns the id itself. In both modes the all-zero id becomes an
     * empty string, and a failed lookup yields no id.
     */
    public static String fetchAdvertisingId(Context context) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Cleared first so a stale id from an earlier call is not read while the new lookup
            // runs.
            DeviceInfo.advertisingId = null;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The advertising id cannot be fetched on the main thread
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String id = info.getId();
                        DeviceInfo.advertisingId = "00000000-0000-0000-0000-000000000000".equals(id) ? "" : id;
                        OverseaSdk.setAdvertiserId(DeviceInfo.advertisingId);
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    }
                }
            }.start();
            return null;
        }
        String id = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            id = info.getId();
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                id = "";
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
        }
        // Reached after a failure too, so OverseaSdk is then given null.
        OverseaSdk.setAdvertiserId(id);
        return id;
    }

    /**
     * Returns one of "no_network", "unknown", "WIFI", "2G", "3G", "4G", "5G" or "mobile". Wi-Fi is
     * checked before mobile, so a device connected or connecting on both reports "WIFI". The
     * generation comes from the subtype of the active network. Example: an available active
     * network, Wi-Fi disconnected, mobile connected and subtype NETWORK_TYPE_LTE gives "4G".
     */
    public static String getNetworkType(Context context) {
        String networkType = "no_network";
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return networkType;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return networkType;
        }
        // From here on an available network exists, so the fallback becomes "unknown". It stays
        // "unknown" when neither Wi-Fi nor mobile is connected or connecting.
        networkType = "unknown";
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            final NetworkInfo.State state = networkInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return "WIFI";
            }
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            final NetworkInfo.State state2 = networkInfo.getState();
            final String subTypeName = networkInfo.getSubtypeName();
            if(state2 != null && (state2 == NetworkInfo.State.CONNECTED || state2 == NetworkInfo.State.CONNECTING)) {
                switch (activeNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN: {
                        return "2G";
                    }
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP: {
                        return "3G";
                    }
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        return "4G";
                    }
                    case TelephonyManager.NETWORK_TYPE_NR: {
                        return "5G";
                    }
                    // Unlisted subtypes fall back to the subtype name: the three named 3G
                    // standards match case-insensitively, and anything else is "mobile".
                    default: {
                        if(subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = "3G";
                        }
                        else {
                            networkType = "mobile";
                        }
                        return networkType;
                    }
                }
            }
        }
        return networkType;
    }


    public static String getPackageName(Context context) {
        // A null context gives null instead of throwing.
        if (context == null) return null;
        return context.getPackageName();
    }

    /**
     * Strips the double quotes Android puts around SSIDs. Any failure, such as a missing Wi-Fi
     * service or connection info, gives an empty string.
     */
    public static String getWifiSsid(Context context) {
        String ssid = "";
        try {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (!TextUtils.isEmpty(wifiInfo.getSSID())) {
                return wifiInfo.getSSID().replace("\"", "");
            }
        } catch (Exception exception) {
        }
        return ssid;
    }

    /**
     * Answers "yes" at the first sign of a proxy or tunnel. It checks, in order, the JVM
     * http.proxyHost with a port set, an active network with VPN transport, and then an interface
     * whose name contains tun, ppp or pptp. An exception in the network checks gives "unknown",
     * and "no" comes only after every check has passed.
     */
    public static String getProxyStatus(Context context) {
        String proxyAddress = System.getProperty("http.proxyHost");
        String proxyString = System.getProperty("http.proxyPort");
        // An absent port is read as -1, so a host set without a port does not count as a proxy.
        int proxyPort = Integer.parseInt(proxyString != null ? proxyString : "-1");
        if (!TextUtils.isEmpty(proxyAddress) && proxyPort != -1) {
            return "yes";
        }

        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return "yes";
                    }
                }
            }
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                String name = "";

                // Collections.list copies the enumeration into a list so the for-each loop can
                // walk it.
                for (NetworkInterface networkInterface : Collections.list(enumeration)) {
                    if (networkInterface.isUp()) {
                        name = networkInterface.getName();
                    }
                    if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                        return "yes";
                    }
                }
            }
        } catch (Exception e) {
            return "unknown";
        }
        return "no";
    }

    /**
     * Runs the command directly, not through a shell. It reads all of standard output in 1024-char
     * chunks until end of stream and returns it with newlines removed, so multi-line output joins
     * into one line. An IOException gives null, and the finally block destroys the process in
     * every case.
     */
    public static String execShell(String command) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                output.append(buffer, 0, read);
            }
            reader.close();
            return output.toString().replace("\n", "");
        } catch (IOException e) {
            return null;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Calls android.os.SystemProperties.get(String) through reflection, because that class is not
     * in the public SDK. Any reflection failure gives null.
     */
    public static String getSystemProperty(String name) {
        String value = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            Object result = getMethod.invoke(null, name);
            if (result != null) {
                value = (String) result;
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Written by the worker thread in fetchAdvertisingId and read from other threads, hence
     * volatile. It is null until a lookup succeeds.
     */
    public static volatile String advertisingId = null;
    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove keys.
     */
    public static final List<String> PROPERTY_KEYS;
    static {
        PROPERTY_KEYS = Arrays.asList(
                "ro.product.manufacturer",
                "ro.boot.msm.hw.ver.id",
                "ro.hardware",
                "ro.build.version.codename",
                "ro.build.version.release",
                "gsm.sim.state",
                "ro.build.date",
                "ro.build.host",
                "gsm.operator.numeric",
                "ro.build.date.utc",
                "ro.build.tags",
                "ro.product.cpu.abilist64",
                "ro.product.name",
                "ro.product.brand",
                "ro.build.id",
                "ro.bootloader",
                "gsm.sim.operator.alpha",
                "ro.product.model",
                "ro.build.display.id",
                "gsm.sim.operator.numeric",
                "ro.build.user",
                "gsm.version.baseband",
                "ro.product.cpu.abi",
                "ro.product.first.api.level",
                "ro.product.device",
                "ro.build.type",
                "ro.build.description",
                "ro.build.fingerprint",
                "ro.product.cpu.abilist32",
                "ro.build.version.min.supported.target.sdk",
                "ro.build.version.sdk",
                "ro.product.board",
                "ro.build.version.incremental",
                "ro.build.version.base.os",
                "ro.product.cpu.abilist");
    }
}
