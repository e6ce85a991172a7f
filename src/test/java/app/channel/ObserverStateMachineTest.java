/*
 * Unit tests for ObserverUtils.nextObserverState, which takes a snapshot, an event, a clock time
 * and a day number and returns the next snapshot with an unlock outcome. Each test starts from an
 * enabled snapshot in a chosen state, with the door at LAT/LON and zeroed counters. It then feeds
 * location samples placed due north at set distances, or service events, and checks the state,
 * counters and timestamps after each step.
 */
package app.channel;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of nextObserverState that the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ObserverStateMachineTest {
    private static final double LAT = 50.08, LON = 14.42;
    private static final int DAY = 20250101;
    /**
     * Times are plain millisecond values: MIN is one minute and T0 a convenient start. DAY is only
     * ever compared with DAY + 1 to test the daily reset.
     */
    private static final long T0 = 1_000_000L, MIN = 60_000L;
    private static final ObserverSettings S = new ObserverSettings(400, 40, 300, true, false, true, false, -60, false, -95);

    private static ObserverSnapshot at(ObserverState state) {
        return new ObserverSnapshot(true, state, LAT, LON, S, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0f, null);
    }

    /** A fix northM metres north of the door. */
    private static LocationFix fix(double northM, boolean onWifi) {
        return fix(northM, onWifi, 5f);
    }

    private static LocationFix fix(double northM, boolean onWifi, float accM) {
        // 111195 m is one degree of latitude on a sphere of radius 6371 km. Dividing northM by it
        // moves the sample north, so 1000 m adds about 0.00899 degrees.
        return new LocationFix(new GeoFix(LAT + northM / 111195.0, LON, accM, 0L, 0f), onWifi);
    }

    private static LocationFix fix(double northM) {
        return fix(northM, false);
    }

    /**
     * step keeps the outcome as well, while next keeps only the snapshot.
     */
    private static TransitionResult step(ObserverSnapshot s, ObserverEvent e, long t, int day) {
        return ObserverUtils.nextObserverState(s, e, t, day);
    }

    private static ObserverSnapshot next(ObserverSnapshot s, ObserverEvent e, long t) {
        return step(s, e, t, DAY).snapshot;
    }

    @Test
    public void departureNeedsFarFixesAMinuteApartOrAnExit() {
        // Trace: the far sample at T0 counts 1, and a second one 30 s later does not yet depart.
        // The 100 m sample resets the count to 0. Far samples at T0+50 s and a minute after that
        // then depart, with awaySinceMs set at the second one.
        ObserverSnapshot s = next(at(ObserverState.SPLNENO), fix(1000), T0);
        assertEquals(1000, s.lastDistanceM, 1);
        assertEquals(1, s.distantFixes);
        s = next(s, fix(1000), T0 + 30_000);
        assertEquals(ObserverState.SPLNENO, s.state);
        // a fix inside the radius starts the count again
        s = next(s, fix(100), T0 + 40_000);
        assertEquals(0, s.distantFixes);
        s = next(next(s, fix(1000), T0 + 50_000), fix(1000), T0 + 50_000 + MIN);
        assertEquals(ObserverState.PRYC, s.state);
        assertEquals(T0 + 50_000 + MIN, s.awaySinceMs);
        // far fixes on the home Wi-Fi are no departure
        s = next(next(at(ObserverState.DOMA), fix(1000, true), T0), fix(1000, true), T0 + 2 * MIN);
        assertEquals(ObserverState.DOMA, s.state);
        // A geofence exit departs at once, with no far samples needed.
        s = next(at(ObserverState.DOMA), ObserverEvent.GEOFENCE_EXIT, T0);
        assertEquals(ObserverState.PRYC, s.state);
        assertEquals(T0, s.awaySinceMs);
    }

    @Test
    public void onlyAccurateFixesArriveOrDepart() {
        // A sample with 9999 m accuracy still updates the distance and accuracy in the snapshot.
        // It neither unlocks nor counts toward a departure.
        LocationFix vagueAtDoor = fix(10, false, 9999f);
        ObserverSnapshot near = next(at(ObserverState.PRYC), fix(150), T0);
        TransitionResult r = step(near, vagueAtDoor, T0 + 1000, DAY);
        assertSame(UnlockOutcome.NONE, r.outcome);
        assertEquals(ObserverState.BLIZIM_SE, r.snapshot.state);
        assertEquals(10, r.snapshot.lastDistanceM, 1);
        assertEquals(9999f, r.snapshot.lastAccM, 0);
        assertTrue(step(r.snapshot, fix(10), T0 + 2000, DAY).outcome instanceof UnlockAction);
        LocationFix vagueFar = fix(1000, false, 9999f);
        ObserverSnapshot s = next(next(at(ObserverState.SPLNENO), vagueFar, T0), vagueFar, T0 + MIN + 1000);
        assertEquals(ObserverState.SPLNENO, s.state);
        assertEquals(0, s.distantFixes);
    }

    @Test
    public void approachThatNeverArrivesExpiresToDoma() {
        ObserverSnapshot s = next(at(ObserverState.PRYC), fix(150), T0);
        assertEquals(ObserverState.BLIZIM_SE, s.state);
        assertEquals(T0, s.nearSinceMs);
        assertEquals(ObserverState.BLIZIM_SE, next(s, fix(100), T0 + 19 * MIN).state);
        // Nineteen minutes after nearSinceMs the approach still holds. At 20 minutes it lapses to
        // DOMA, and expiredAfterFixes holds the last distance, 100.
        s = next(s, fix(100), T0 + 20 * MIN);
        assertEquals(ObserverState.DOMA, s.state);
        assertEquals(100, s.expiredAfterFixes, 1);
    }

    @Test
    public void attemptNotRepeatedWhileFreshAndSilentBoardGivenUp() {
        ObserverSnapshot s = next(at(ObserverState.PRYC), fix(150), T0);
        TransitionResult r = step(s, fix(10), T0 + 1000, DAY);
        assertTrue(r.outcome instanceof UnlockAction);
        assertEquals(T0 + 1000, r.snapshot.lastAttemptAtMs);
        // Thirty seconds after the attempt stored in lastAttemptAtMs, no new attempt is made.
        r = step(r.snapshot, fix(10), T0 + 30_000, DAY);
        assertSame(UnlockOutcome.NONE, r.outcome);
        s = next(r.snapshot, ObserverEvent.SERVER_FAILED, T0 + 40_000);
        assertEquals(T0 + 40_000, s.silentSinceMs);
        assertEquals(ObserverState.BLIZIM_SE, s.state);
        // silent for less than 3 min: try again
        r = step(s, fix(10), T0 + 40_000 + 2 * MIN, DAY);
        assertTrue(r.outcome instanceof UnlockAction);
        // A second failure leaves silentSinceMs at the first failure. At 3 min 2 s after that
        // first failure the board counts as silent, and the state gives up to SPLNENO.
        s = next(r.snapshot, ObserverEvent.SERVER_FAILED, T0 + 41_000 + 2 * MIN);
        assertEquals("silence counts from the first failure", T0 + 40_000, s.silentSinceMs);
        r = step(s, fix(10), T0 + 40_000 + 3 * MIN + 2000, DAY);
        assertSame(UnlockOutcome.BOARD_SILENT, r.outcome);
        assertEquals(ObserverState.SPLNENO, r.snapshot.state);
    }

    @Test
    public void dailyLimitCountedPerDay() {
        ObserverSnapshot s = at(ObserverState.SPLNENO);
        for (int i = 0; i < 10; i++) {
            // Ten UNLOCKED events on DAY reach a count at which a later attempt on the same day is
            // refused with DAILY_LIMIT.
            s = next(s, ObserverEvent.UNLOCKED, T0 + i * MIN);
        }
        assertEquals(10, s.commandsCount);
        assertEquals(0, s.silentSinceMs);
        ObserverSnapshot near = next(next(s, ObserverEvent.GEOFENCE_EXIT, T0 + 20 * MIN), ObserverEvent.GEOFENCE_ENTER, T0 + 30 * MIN);
        assertEquals(ObserverState.BLIZIM_SE, near.state);
        TransitionResult r = step(near, fix(10), T0 + 31 * MIN, DAY);
        assertSame(UnlockOutcome.DAILY_LIMIT, r.outcome);
        assertEquals(ObserverState.SPLNENO, r.snapshot.state);
        // a new day starts from nothing
        r = step(near, fix(10), T0 + 31 * MIN, DAY + 1);
        assertTrue(r.outcome instanceof UnlockAction);
        s = step(r.snapshot, ObserverEvent.UNLOCKED, T0 + 32 * MIN, DAY + 1).snapshot;
        assertEquals(1, s.commandsCount);
        assertEquals(DAY + 1, s.commandsDay);
        assertEquals(ObserverState.SPLNENO, s.state);
    }

    @Test
    public void locationUnavailableThenAFixDecides() {
        // After LOCATION_UNAVAILABLE, the next sample alone decides: 1000 m gives PRYC and 100 m
        // gives DOMA.
        ObserverSnapshot s = next(at(ObserverState.BLIZIM_SE), ObserverEvent.LOCATION_UNAVAILABLE, T0);
        assertEquals(ObserverState.CEKA_NA_POLOHU, s.state);
        assertEquals(ObserverState.PRYC, next(s, fix(1000), T0 + MIN).state);
        assertEquals(ObserverState.DOMA, next(s, fix(100), T0 + MIN).state);
    }
}
