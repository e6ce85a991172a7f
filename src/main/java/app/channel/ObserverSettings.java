/*
 * Immutable value holding the observer's ten settings: distances, hold time, feature switches, and
 * dBm values paired with the nearWifi and nearBle switches. equals and hashCode cover every field,
 * so two instances with the same values compare equal, and ObserverSnapshot can compare settings
 * by value.
 */
package app.channel;

/** Nastavení hlídače. */
public final class ObserverSettings {

    public final int radiusM;
    public final int thresholdM;
    public final int holdSeconds;
    public final boolean autoUnlock;
    public final boolean wifiPairing;
    public final boolean announceArrival;
    public final boolean nearWifi;
    public final int nearWifiDbm;
    public final boolean nearBle;
    public final int nearBleDbm;

    /**
     * No range checks; values are stored as given, including zero or negative numbers.
     */
    public ObserverSettings(
            final int radiusM, final int thresholdM, final int holdSeconds,
            final boolean autoUnlock, final boolean wifiPairing,
            final boolean announceArrival, final boolean nearWifi, final int nearWifiDbm,
            final boolean nearBle, final int nearBleDbm) {
        this.radiusM = radiusM;
        this.thresholdM = thresholdM;
        this.holdSeconds = holdSeconds;
        this.autoUnlock = autoUnlock;
        this.wifiPairing = wifiPairing;
        this.announceArrival = announceArrival;
        this.nearWifi = nearWifi;
        this.nearWifiDbm = nearWifiDbm;
        this.nearBle = nearBle;
        this.nearBleDbm = nearBleDbm;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ObserverSettings)) return false;
        final ObserverSettings that = (ObserverSettings) other;
        // All ten fields must match; any single differing field, even one dBm value, makes the
        // settings unequal.
        return radiusM == that.radiusM
                && thresholdM == that.thresholdM
                && holdSeconds == that.holdSeconds
                && autoUnlock == that.autoUnlock
                && wifiPairing == that.wifiPairing
                && announceArrival == that.announceArrival
                && nearWifi == that.nearWifi
                && nearWifiDbm == that.nearWifiDbm
                && nearBle == that.nearBle
                && nearBleDbm == that.nearBleDbm;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination in field order; equal settings always yield the same
        // hash, and int overflow only wraps.
        int r = Integer.hashCode(radiusM);
        r = 31 * r + Integer.hashCode(thresholdM);
        r = 31 * r + Integer.hashCode(holdSeconds);
        r = 31 * r + Boolean.hashCode(autoUnlock);
        r = 31 * r + Boolean.hashCode(wifiPairing);
        r = 31 * r + Boolean.hashCode(announceArrival);
        r = 31 * r + Boolean.hashCode(nearWifi);
        r = 31 * r + Integer.hashCode(nearWifiDbm);
        r = 31 * r + Boolean.hashCode(nearBle);
        return 31 * r + Integer.hashCode(nearBleDbm);
    }

    @Override
    public final String toString() {
        // Labels differ from field names (okruhM for radiusM, prahM for thresholdM, pipatWifi for
        // wifiPairing, blizkoDbm for nearWifiDbm and so on), which matters when searching logs.
        return "ObserverSettings(okruhM=" + radiusM
                + ", prahM=" + thresholdM
                + ", holdS=" + holdSeconds
                + ", autoUnlock=" + autoUnlock
                + ", pipatWifi=" + wifiPairing
                + ", hlasitPrichod=" + announceArrival
                + ", blizkoWifi=" + nearWifi
                + ", blizkoDbm=" + nearWifiDbm
                + ", blizkoBle=" + nearBle
                + ", blizkoBleDbm=" + nearBleDbm
                + ")";
    }
}
