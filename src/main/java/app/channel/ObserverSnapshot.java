/*
 * Immutable record of the whole observer state: the on/off switch, automaton state, lock
 * coordinates, settings, timers, counters, and details of the last fix and command. Instances are
 * never modified. The static copy builds a new one from a base and replacement values, keeps the
 * fields selected by a bitmask from the base, and always keeps the lock coordinates. equals and
 * hashCode compare every field, so snapshots with identical values are equal and hash alike.
 */
package app.channel;

import java.util.Objects;

/** Celý stav hlídače najednou. */
public final class ObserverSnapshot {

    public final boolean enabled;
    public final ObserverState state;
    /**
     * Nullable, like lockLon and lastDistanceM; equals and hashCode handle null explicitly. Only
     * the constructor can set the two lock fields, because copy always takes them from the base.
     */
    public final Double lockLat;
    public final Double lockLon;
    public final ObserverSettings settings;
    public final long awaySinceMs;
    public final int goodFixes;
    public final long lastGoodFixAtMs;
    public final long nearSinceMs;
    public final int expiredAfterFixes;
    public final long wifiUnseenMs;
    public final int distantFixes;
    public final long distantSinceMs;
    public final long wifiConfirmedMs;
    public final long silentSinceMs;
    public final long lastAttemptAtMs;
    public final long lastCommandAtMs;
    public final int commandsDay;
    public final int commandsCount;
    public final Double lastDistanceM;
    public final long lastFixAtMs;
    /**
     * A float, unlike the other measurements, so equals compares it with Float.compare.
     */
    public final float lastAccM;
    public final String lastResult;

    /**
     * Stores every argument as given with no validation; the parameter order here is the order of
     * the copy bitmask bits and of the hashCode terms.
     */
    public ObserverSnapshot(
            final boolean enabled,
            final ObserverState state,
            final Double lockLat, final Double lockLon,
            final ObserverSettings settings,
            final long awaySinceMs, final int goodFixes, final long lastGoodFixAtMs,
            final long nearSinceMs,
            final int expiredAfterFixes, final long wifiUnseenMs,
            final int distantFixes, final long distantSinceMs, final long wifiConfirmedMs,
            final long silentSinceMs, final long lastAttemptAtMs, final long lastCommandAtMs,
            final int commandsDay, final int commandsCount, final Double lastDistanceM,
            final long lastFixAtMs, final float lastAccM, final String lastResult) {
        this.enabled = enabled;
        this.state = state;
        this.lockLat = lockLat;
        this.lockLon = lockLon;
        this.settings = settings;
        this.awaySinceMs = awaySinceMs;
        this.goodFixes = goodFixes;
        this.lastGoodFixAtMs = lastGoodFixAtMs;
        this.nearSinceMs = nearSinceMs;
        this.expiredAfterFixes = expiredAfterFixes;
        this.wifiUnseenMs = wifiUnseenMs;
        this.distantFixes = distantFixes;
        this.distantSinceMs = distantSinceMs;
        this.wifiConfirmedMs = wifiConfirmedMs;
        this.silentSinceMs = silentSinceMs;
        this.lastAttemptAtMs = lastAttemptAtMs;
        this.lastCommandAtMs = lastCommandAtMs;
        this.commandsDay = commandsDay;
        this.commandsCount = commandsCount;
        this.lastDistanceM = lastDistanceM;
        this.lastFixAtMs = lastFixAtMs;
        this.lastAccM = lastAccM;
        this.lastResult = lastResult;
    }

    @Override
    public final boolean equals(final Object other) {
        // Identity short-circuit; any object that is not an ObserverSnapshot, including null, is
        // unequal.
        if (this == other) return true;
        if (!(other instanceof ObserverSnapshot)) return false;
        final ObserverSnapshot that = (ObserverSnapshot) other;
        // state is an enum and compares by identity, boxed doubles compare with Objects.equals,
        // and lastAccM compares with Float.compare. As a result NaN equals NaN, while 0.0f and
        // -0.0f differ, which matches Float.hashCode.
        return enabled == that.enabled
                && state == that.state
                && Objects.equals(lockLat, that.lockLat)
                && Objects.equals(lockLon, that.lockLon)
                && Objects.equals(settings, that.settings)
                && awaySinceMs == that.awaySinceMs
                && goodFixes == that.goodFixes
                && lastGoodFixAtMs == that.lastGoodFixAtMs
                && nearSinceMs == that.nearSinceMs
                && expiredAfterFixes == that.expiredAfterFixes
                && wifiUnseenMs == that.wifiUnseenMs
                && distantFixes == that.distantFixes
                && distantSinceMs == that.distantSinceMs
                && wifiConfirmedMs == that.wifiConfirmedMs
                && silentSinceMs == that.silentSinceMs
                && lastAttemptAtMs == that.lastAttemptAtMs
                && lastCommandAtMs == that.lastCommandAtMs
                && commandsDay == that.commandsDay
                && commandsCount == that.commandsCount
                && Objects.equals(lastDistanceM, that.lastDistanceM)
                && lastFixAtMs == that.lastFixAtMs
                && Float.compare(lastAccM, that.lastAccM) == 0
                && Objects.equals(lastResult, that.lastResult);
    }

    @Override
    public final int hashCode() {
        int r = Boolean.hashCode(enabled);
        r = 31 * r + state.hashCode();
        // Nullable fields contribute 0 when null; the terms follow the constructor order, and
        // reordering them changes every hash.
        r = 31 * r + (lockLat == null ? 0 : lockLat.hashCode());
        r = 31 * r + (lockLon == null ? 0 : lockLon.hashCode());
        r = 31 * r + settings.hashCode();
        r = 31 * r + Long.hashCode(awaySinceMs);
        r = 31 * r + Integer.hashCode(goodFixes);
        r = 31 * r + Long.hashCode(lastGoodFixAtMs);
        r = 31 * r + Long.hashCode(nearSinceMs);
        r = 31 * r + Integer.hashCode(expiredAfterFixes);
        r = 31 * r + Long.hashCode(wifiUnseenMs);
        r = 31 * r + Integer.hashCode(distantFixes);
        r = 31 * r + Long.hashCode(distantSinceMs);
        r = 31 * r + Long.hashCode(wifiConfirmedMs);
        r = 31 * r + Long.hashCode(silentSinceMs);
        r = 31 * r + Long.hashCode(lastAttemptAtMs);
        r = 31 * r + Long.hashCode(lastCommandAtMs);
        r = 31 * r + Integer.hashCode(commandsDay);
        r = 31 * r + Integer.hashCode(commandsCount);
        r = 31 * r + (lastDistanceM == null ? 0 : lastDistanceM.hashCode());
        r = 31 * r + Long.hashCode(lastFixAtMs);
        r = 31 * r + Float.hashCode(lastAccM);
        r = 31 * r + (lastResult == null ? 0 : lastResult.hashCode());
        return r;
    }

    @Override
    public final String toString() {
        // Several labels differ from field names: blizimOdMs is nearSinceMs, vyprseloNaM is
        // expiredAfterFixes, wifiZtracenaMs is wifiUnseenMs, dalekoFixes is distantFixes,
        // dalekoAtMs is distantSinceMs, wifiPotvrzenaMs is wifiConfirmedMs and mlciOdMs is
        // silentSinceMs.
        return "ObserverSnapshot(enabled=" + enabled
                + ", state=" + state
                + ", lockLat=" + lockLat
                + ", lockLon=" + lockLon
                + ", settings=" + settings
                + ", awaySinceMs=" + awaySinceMs
                + ", goodFixes=" + goodFixes
                + ", lastGoodFixAtMs=" + lastGoodFixAtMs
                + ", blizimOdMs=" + nearSinceMs
                + ", vyprseloNaM=" + expiredAfterFixes
                + ", wifiZtracenaMs=" + wifiUnseenMs
                + ", dalekoFixes=" + distantFixes
                + ", dalekoAtMs=" + distantSinceMs
                + ", wifiPotvrzenaMs=" + wifiConfirmedMs
                + ", mlciOdMs=" + silentSinceMs
                + ", lastAttemptAtMs=" + lastAttemptAtMs
                + ", lastCommandAtMs=" + lastCommandAtMs
                + ", commandsDay=" + commandsDay
                + ", commandsCount=" + commandsCount
                + ", lastDistanceM=" + lastDistanceM
                + ", lastFixAtMs=" + lastFixAtMs
                + ", lastAccM=" + lastAccM
                + ", lastResult=" + lastResult
                + ")";
    }

    /**
     * Kopie stavu. Nastavený bit v [keepMask] znamená, že se pole vezme z [base]
     * místo z parametru; lockLat a lockLon se berou vždy z [base].
     */
    public static ObserverSnapshot copy(
            final ObserverSnapshot base,
            final boolean enabled,
            final ObserverState state,
            final ObserverSettings settings,
            final long awaySinceMs,
            final int goodFixes,
            final long lastGoodFixAtMs,
            final long nearSinceMs,
            final int expiredAfterFixes,
            final long wifiUnseenMs,
            final int distantFixes,
            final long distantSinceMs,
            final long wifiConfirmedMs,
            final long silentSinceMs,
            final long lastAttemptAtMs,
            final long lastCommandAtMs,
            final int commandsDay,
            final int commandsCount,
            final Double lastDistanceM,
            final long lastFixAtMs,
            final float lastAccM,
            final String lastResult,
            final int keepMask) {
        // The bit layout follows constructor order: 0x1 enabled, 0x2 state, 0x10 settings, then
        // each following field takes the next power of two, up to 0x400000 for lastResult. Bits
        // 0x4 and 0x8 have no effect, because the lock coordinates are never replaced. Example:
        // keepMask 0x22 keeps the base state and awaySinceMs and takes every other field from the
        // arguments. 0 takes everything except the lock from the arguments, and 0x7FFFF3
        // reproduces base field for field. Bits above 0x400000 are ignored.
        return new ObserverSnapshot(
                (keepMask & 1) != 0 ? base.enabled : enabled,
                (keepMask & 2) != 0 ? base.state : state,
                base.lockLat, base.lockLon,
                (keepMask & 0x10) != 0 ? base.settings : settings,
                (keepMask & 0x20) != 0 ? base.awaySinceMs : awaySinceMs,
                (keepMask & 0x40) != 0 ? base.goodFixes : goodFixes,
                (keepMask & 0x80) != 0 ? base.lastGoodFixAtMs : lastGoodFixAtMs,
                (keepMask & 0x100) != 0 ? base.nearSinceMs : nearSinceMs,
                (keepMask & 0x200) != 0 ? base.expiredAfterFixes : expiredAfterFixes,
                (keepMask & 0x400) != 0 ? base.wifiUnseenMs : wifiUnseenMs,
                (keepMask & 0x800) != 0 ? base.distantFixes : distantFixes,
                (keepMask & 0x1000) != 0 ? base.distantSinceMs : distantSinceMs,
                (keepMask & 0x2000) != 0 ? base.wifiConfirmedMs : wifiConfirmedMs,
                (keepMask & 0x4000) != 0 ? base.silentSinceMs : silentSinceMs,
                (keepMask & 0x8000) != 0 ? base.lastAttemptAtMs : lastAttemptAtMs,
                (keepMask & 0x10000) != 0 ? base.lastCommandAtMs : lastCommandAtMs,
                (keepMask & 0x20000) != 0 ? base.commandsDay : commandsDay,
                (keepMask & 0x40000) != 0 ? base.commandsCount : commandsCount,
                (keepMask & 0x80000) != 0 ? base.lastDistanceM : lastDistanceM,
                (keepMask & 0x100000) != 0 ? base.lastFixAtMs : lastFixAtMs,
                (keepMask & 0x200000) != 0 ? base.lastAccM : lastAccM,
                (keepMask & 0x400000) != 0 ? base.lastResult : lastResult);
    }
}
