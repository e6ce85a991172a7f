/*
 * Immutable value describing an offered release by version string, URL and size in bytes, with
 * value-based equality and a toString labelled Vydani.
 */
package app.channel;

import java.util.Objects;

/** Vydání nabízené k aktualizaci: verze, adresa a velikost. */
public final class UpdateInfo {

    public final String version;
    public final String url;
    public final long sizeBytes;

    public UpdateInfo(final String version, final String url, final long sizeBytes) {
        this.version = version;
        this.url = url;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateInfo)) return false;
        final UpdateInfo that = (UpdateInfo) other;
        // Strings compare with Objects.equals, so two null versions or URLs count as equal.
        return Objects.equals(version, that.version)
                && Objects.equals(url, that.url)
                && sizeBytes == that.sizeBytes;
    }

    @Override
    public final int hashCode() {
        // The hash combines version, url and sizeBytes in the same order that equals compares
        // them.
        int r = version.hashCode();
        r = 31 * r + url.hashCode();
        return 31 * r + Long.hashCode(sizeBytes);
    }

    @Override
    public final String toString() {
        return "Vydani(verze=" + version + ", url=" + url + ", velikost=" + sizeBytes + ")";
    }
}
