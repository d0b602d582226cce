package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's side of the home Wi-Fi stand-in (stubs/homewifi.sh puts up the network): sets
 * Robolectric's connectivity and Wi-Fi shadows so that the phone's one network is a Wi-Fi holding
 * this machine's address on the veth pair, -Dphone.address (address/prefix). The PC stand-in answers at
 * -Dpc.address inside the network namespace. Away from home, the phone is on mobile data instead.
 */
public final class HomeWifi {
    private HomeWifi() {}

    public static String pcAddress() {
        return System.getProperty("pc.address", "10.203.77.2");
    }

    /** The PC stand-in's address on the internet stand-in, where its host names resolve (target/hosts). */
    public static String pcInternet() {
        return System.getProperty("pc.internet", "198.51.100.2");
    }

    public static void join(Context context) throws Exception {
        String[] phone = System.getProperty("phone.address", "10.203.77.1/24").split("/");
        use(context, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, phone);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByName(phone[0]));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /**
     * The phone away from home: its one network is mobile data holding its address on the internet
     * stand-in (stubs/homewifi.sh puts up that pair too), -Dphone.internet; no Wi-Fi.
     */
    public static void away(Context context) throws Exception {
        String[] phone = System.getProperty("phone.internet", "198.51.100.1/24").split("/");
        use(context, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, phone);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    private static void use(Context context, int type, int transport, String[] phone) throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Robolectric's active network is the one whose id is its info's type.
        Network network = ShadowNetwork.newInstance(type);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadow.clearAllNetworks();
        shadow.addNetwork(network, info);
        shadow.setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadow.setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(java.net.InetAddress.getByName(phone[0]), Integer.parseInt(phone[1])));
        shadow.setLinkProperties(network, link);
    }
}
