/*
 * Immutable value for one position fix: latitude, longitude, accuracy, timestamp and speed. equals
 * checks every field, comparing doubles and floats through Double.compare and Float.compare, so
 * NaN equals NaN and a signed zero differs from an unsigned one.
 */
package app.channel;

/** Jedna poloha: zeměpisná šířka a délka, přesnost, čas a rychlost. */
public final class GeoFix {
    public final double latDeg;
    public final double lonDeg;
    public final float accM;
    public final long atMs;
    public final float speedMps;

    public GeoFix(double latDeg, double lonDeg, float accM, long atMs, float speedMps) {
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        this.accM = accM;
        this.atMs = atMs;
        this.speedMps = speedMps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeoFix)) {
            return false;
        }
        GeoFix other = (GeoFix) o;
        if (Double.compare(latDeg, other.latDeg) != 0) {
            return false;
        }
        if (Double.compare(lonDeg, other.lonDeg) != 0) {
            return false;
        }
        if (Float.compare(accM, other.accM) != 0) {
            return false;
        }
        if (atMs != other.atMs) {
            return false;
        }
        return Float.compare(speedMps, other.speedMps) == 0;
    }

    @Override
    public final int hashCode() {
        // Chains the five field hashes in declaration order with a multiplier of 31. It matches
        // equals, so equal fixes hash the same.
        int latHash = Double.hashCode(latDeg) * 31;
        int lonHash = (Double.hashCode(lonDeg) + latHash) * 31;
        int accHash = (Float.hashCode(accM) + lonHash) * 31;
        int atHash = (Long.hashCode(atMs) + accHash) * 31;
        return Float.hashCode(speedMps) + atHash;
    }

    @Override
    public final String toString() {
        return "GeoFix(latDeg=" + latDeg + ", lonDeg=" + lonDeg + ", accM=" + accM + ", atMs=" + atMs + ", speedMps=" + speedMps + ")";
    }
}
