/*
 * Tracks one active network for ObserverService and turns Wi-Fi arrival and loss into observer
 * events. onAvailable records the network and clears the SSID and observing flag.
 * onCapabilitiesChanged fills in the SSID and, once per connection, logs the return and applies an
 * AutoUnlockEvent. onLost for that same network clears the shared fields; for home or unknown
 * Wi-Fi it applies WIFI_LOST and may schedule a recheck.
 */
package app.channel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import cz.lorridor.flatlock.ObserverService;

import java.util.Objects;

import tasks.WifiRecheckTask;

/** Reakce na změny sítí ze systémového ConnectivityManageru. */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final ObserverService service;

    public NetworkChangeCallback(ObserverService service) {
        this.service = service;
    }

    // Příznak 1 = FLAG_INCLUDE_LOCATION_INFO, aby caps nesly i údaje o Wi-Fi.
    public NetworkChangeCallback(ObserverService service, int variant) {
        super(1);
        this.service = service;
    }

    @Override
    public final void onAvailable(final Network network) {
        service.activeNetwork = network;
        service.currentSsid = null;     // počká na onCapabilitiesChanged
        service.observing = false;
    }

    @Override
    public final void onCapabilitiesChanged(final Network network,
                                            final NetworkCapabilities caps) {
        // Updates for any network other than the one recorded by onAvailable are ignored.
        if (!network.equals(service.activeNetwork)) return;
        final String ssid = ObserverUtils.getWifiSsid(caps);
        // Not every update carries an SSID, so a null keeps the last known one.
        if (ssid != null) service.currentSsid = ssid;
        service.rememberWifiDomain(service.currentSsid);
        if (service.observing) return;
        final String pairedSsid = ObserverUtils.getSavedWifiHome(service);
        // With a saved home SSID, only a match proceeds; observing stays false, so a later update
        // with the right SSID can still trigger. Without a saved SSID, handling runs but is marked
        // uncertain.
        if (pairedSsid != null && !Objects.equals(service.currentSsid, pairedSsid)) {
            return;
        }
        service.observing = true;
        final boolean jiste = pairedSsid != null
                && Objects.equals(service.currentSsid, pairedSsid);
        final String presna = service.currentSsid;
        final ObserverSnapshot zprava = ObserverUtils.loadObserverState(service);
        // State is read before applyEvent, so the location check below sees the state from before
        // this event.
        final ObserverState stav = zprava.state;
        service.logEvent(jiste ? "wifi zpet" : "wifi zpet bez jistoty", presna, stav);
        service.applyEvent(new AutoUnlockEvent(jiste), null);
        if (jiste && (stav == ObserverState.PRYC || stav == ObserverState.BLIZIM_SE)) {
            service.requestSingleLocation("wifi zpet");
        }
    }

    @Override
    public final void onLost(final Network network) {
        if (!network.equals(service.activeNetwork)) return;
        // The SSID is copied before the fields are cleared, for the home check and the recheck
        // task.
        final String ssid = service.currentSsid;
        service.activeNetwork = null;
        service.currentSsid = null;
        service.observing = false;
        final String domSsid = ObserverUtils.openSecurePrefs(
                service, "flatlock_observer").getString("wifi_doma", null);
        if (domSsid != null && ssid != null && !ssid.equals(domSsid)) return; // Wi-Fi mimo domácnost
        final ObserverSnapshot zprava = ObserverUtils.loadObserverState(service);
        final ObserverState stav = zprava.state;
        service.logEvent("wifi pryc", ssid, stav);
        service.applyEvent(ObserverEvent.WIFI_LOST, null);
        // Uses the pre-event state; the recheck runs 5000 ms later on mainHandler, and only when
        // wifiPairing is on.
        if (stav == ObserverState.DOMA || stav == ObserverState.SPLNENO) {
            service.requestSingleLocation("wifi");
            if (zprava.settings.wifiPairing) {
                service.mainHandler.postDelayed(
                        new WifiRecheckTask(service, ssid, zprava, 2),
                        5000L);
            }
        }
    }
}
