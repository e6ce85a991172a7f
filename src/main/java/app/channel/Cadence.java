/*
 * Immutable value holding location-update settings: accuracy mode, interval, minimum interval and
 * minimum distance. equals compares all four fields and uses Float.compare for the distance, so
 * two NaN distances are equal while 0.0f and -0.0f are not.
 */
package app.channel;

/** Cadence = jak často a jak přesně chci polohu: přesnost, interval, nejkratší interval a nejmenší vzdálenost. */
public final class Cadence {
    public final boolean highAccuracy;
    public final long intervalMs;
    public final long minIntervalMs;
    public final float minDistanceM;

    public Cadence(boolean highAccuracy, long intervalMs, long minIntervalMs, float minDistanceM) {
        this.highAccuracy = highAccuracy;
        this.intervalMs = intervalMs;
        this.minIntervalMs = minIntervalMs;
        this.minDistanceM = minDistanceM;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cadence)) {
            return false;
        }
        Cadence other = (Cadence) o;
        if (highAccuracy != other.highAccuracy) {
            return false;
        }
        if (intervalMs != other.intervalMs) {
            return false;
        }
        if (minIntervalMs != other.minIntervalMs) {
            return false;
        }
        return Float.compare(minDistanceM, other.minDistanceM) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with a multiplier of 31. It uses the same four
        // fields as equals, so equal instances hash the same.
        int accuracyHash = Boolean.hashCode(highAccuracy) * 31;
        int intervalHash = (Long.hashCode(intervalMs) + accuracyHash) * 31;
        int minIntervalHash = (Long.hashCode(minIntervalMs) + intervalHash) * 31;
        return Float.hashCode(minDistanceM) + minIntervalHash;
    }

    @Override
    public final String toString() {
        return "Cadence(highAccuracy=" + highAccuracy + ", intervalMs=" + intervalMs + ", minIntervalMs=" + minIntervalMs + ", minDistanceM=" + minDistanceM + ")";
    }
}
