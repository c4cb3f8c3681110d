// Stand-in of the device's network for the start and the tests: a shadow of ConnectivityManager, since Robolectric's
// gives the active network no internet and tells a registered network callback of nothing. It sits in stubs/host/,
// a test source folder, since it is installed through Robolectric and the app's main code never names it.
package stubs.net;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The network of a device on Wi-Fi: the active network has the internet, is validated and runs over Wi-Fi, and each
 * network callback that is registered is told of it at once (available, then its capabilities), as a device tells it,
 * so that work waiting for a network (WorkManager's constraints) runs.
 */
@Implements(ConnectivityManager.class)
public class WifiNetwork extends ShadowConnectivityManager {

    /** The active network's capabilities as Robolectric gives them (not restricted, trusted, not a VPN), on Wi-Fi. */
    @Implementation
    @Override
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        NetworkCapabilities given = super.getNetworkCapabilities(network);
        if (given == null || !network.equals(getActiveNetwork())) return given;
        NetworkCapabilities wifi = new NetworkCapabilities(given);
        shadowOf(wifi).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Implementation
    @Override
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        tell(request, callback, handler);
    }

    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        tell(null, callback, handler);
    }

    /** Tells the callback, on its handler (else the main thread), of the active network where it meets the request. */
    private void tell(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        Network network = getActiveNetwork();
        NetworkCapabilities capabilities = getNetworkCapabilities(network);
        if (network == null || capabilities == null || (request != null && !request.canBeSatisfiedBy(capabilities))) return;
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
            if (!getNetworkCallbacks().contains(callback)) return;
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        });
    }
}
