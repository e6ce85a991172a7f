/*
 * Runs one of several unrelated deferred jobs, chosen by an integer kind and applied to an untyped
 * target, so one Runnable class can be posted for each of them. Kind 0 is the periodic Wi-Fi step
 * of a proximity session. Each run samples signal strength and updates peaks, streaks and log
 * timestamps on the shared ProximityMonitor. It may call requestLock, then reposts itself after 3
 * s while the monitor runs. Once nextCheckMs is reached it logs a summary, notifies if nothing was
 * reported, and stops the monitor. Kind 6 collects flagged table ids from a log table under a read
 * lock and passes any non-empty set to every registered observer entry.
 */
package app.channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

/** Sloučené úlohy podle druhu; druh 0 je periodický krok sledování blízkosti. */
public final class BackgroundTask implements Runnable {

    /**
     * 0 = krok ProximityMonitor, 1 = Worker, 2 = vynucené uvolnění WakeLock, 3 až 10 = úlohy knihoven.
     */
    public final int kind;

    /** Owner instance reference (typed by kind at access sites). */
    public final Object target;

    /**
     * The target's runtime type must match the cast run() makes for this kind. A mismatch shows up
     * as a ClassCastException only when run() executes, not here.
     */
    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Načte id tabulek označených jako změněné a vynuluje jejich příznak. */
    public Set checkUpdatedTable() {
        // Reads column 0 of every log row with invalidated = 1 into a set, and builds the set
        // before statement g runs, so the ids are kept whatever g does. Statement g runs through
        // a() only when the set is non-empty. Any throwable is rethrown unchanged through
        // sneakyThrow, so checked exceptions escape without a throws clause.
        try {
            s.f_2 tracker = (s.f_2) target;
            Set tableIds = SetsKt.createSetBuilder();
            Cursor cursor = tracker.a.m(new w.d_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"));
            try {
                while (cursor.moveToNext()) {
                    tableIds.add(cursor.getInt(0));
                }
            } catch (Throwable e1) {
                try {
                    throw e1;
                } finally {
                    CloseableKt.closeFinally(cursor, e1);
                }
            }
            cursor.close();
            Set invalidated = SetsKt.build(tableIds);
            // An empty set skips statement g entirely and is returned as is. Callers such as
            // postInvalidationToObservers then notify nobody.
            if (!invalidated.isEmpty()) {
                if (((s.f_2) target).g == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                y.i_2 statement = ((s.f_2) target).g;
                if (statement == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                statement.a();
                return invalidated;
            }
            return invalidated;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void run() {
        // A kind outside 0 to 10 reaches throw null, which throws a NullPointerException. Kind 11,
        // set by the second constructor, ends up there.
        switch (kind) {
            case 0:
                monitorScanStep((ProximityMonitor) target);
                break;
            case 1: {
                Worker worker = (Worker) target;
                try {
                    // Both the result and any throwable from doWork() go to worker.mFuture; nothing escapes
                    // run().
                    N.p_2 workResult = worker.doWork();
                    worker.mFuture.set(workResult);
                } catch (Throwable e1) {
                    worker.mFuture.setException(e1);
                }
                break;
            }
            case 2: {
                R0.a_2 wakeLock = (R0.a_2) target;
                // Every check and call below happens while synchronized on wakeLock.a. The second
                // b() check comes after d(), so the path that sets c = 1 and calls e() runs only
                // if b() is still true after d().
                synchronized (wakeLock.a) {
                    if (wakeLock.b()) {
                        Log.e("WakeLock", ((Object) wakeLock.j) + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        wakeLock.d();
                        if (wakeLock.b()) {
                            wakeLock.c = 1;
                            wakeLock.e();
                        }
                    }
                }
                break;
            }
            case 3:
                synchronized (((S0.m_2) target).f) {
                    ((S0.c_2) ((S0.m_2) target).g).a();
                }
                break;
            case 4: {
                Object obj;
                androidx.lifecycle.p_2 liveData = (androidx.lifecycle.p_2) target;
                // The pending value is read and replaced by the p_2.i sentinel in one synchronized
                // block. A value posted after this point therefore lands in a reset slot and is
                // not lost.
                synchronized (liveData.a) {
                    obj = liveData.d;
                    liveData.d = androidx.lifecycle.p_2.i;
                }
                d.b_2.Q().k.getClass();
                // This kind must run on the main looper thread. Posting it elsewhere throws
                // IllegalStateException after the pending slot has already been cleared.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    throw new IllegalStateException("Cannot invoke " + "setValue" + " on a background thread");
                }
                liveData.e++;
                liveData.c = obj;
                // The f flag stops nested dispatch. If a dispatch is already under way, this run
                // only sets g = true, and the outer loop then breaks off its pass and walks all
                // entries again with the newer value.
                if (!liveData.f) {
                    liveData.f = true;
                    do {
                        liveData.g = false;
                        e.f_2 observers = liveData.b;
                        e.d_2 iterator = new e.d_2(observers);
                        observers.d.put(iterator, Boolean.FALSE);
                        while (iterator.hasNext()) {
                            liveData.a((androidx.lifecycle.o_2) ((Map.Entry) iterator.next()).getValue());
                            if (liveData.g) {
                                break;
                            }
                        }
                    } while (liveData.g);
                    liveData.f = false;
                    break;
                }
                liveData.g = true;
                break;
            }
            case 5:
                ((W.m_2) target).getClass();
                // The getClass() call throws NullPointerException for a null target. Otherwise
                // this kind throws IllegalStateException on every run.
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            case 6:
                postInvalidationToObservers((s.f_2) target);
                break;
            case 7: {
                // The target receives a TIMEOUT IOException through b(...). The "No response"
                // warning is logged only when that call returns true.
                IOException iOException = new IOException("TIMEOUT");
                if (((S0.i_2) target).b(iOException)) {
                    Log.w("Rpc", "No response");
                }
                break;
            }
            case 8:
                ((z0.o_2) target).h();
                break;
            case 9: {
                // The message passed to d(...) begins with the runtime class name of client.
                y0.c_2 client = ((z0.o_2) ((h1.i_2) target).e).c;
                client.d(client.getClass().getName() + " disconnecting because it was signed out.");
                break;
            }
            case 10:
                ((z0.y_2) target).i.h(new x0.a_2(4));
                break;
            default:
                throw null;
        }
    }

    public BackgroundTask(z0.m_2 m2, N1.C_2 c) {
        this(11, c);
    }

    private void monitorScanStep(ProximityMonitor m) {
        // Returns without reposting once running is false. A step that was already queued when
        // stop() ran therefore ends the cycle.
        if (!m.running) return;
        Context context = m.context;
        long now = System.currentTimeMillis();
        // Deadline reached: this step writes the summary, notifies only if no lock was reported,
        // and stops the monitor. No further Wi-Fi sampling happens.
        if (now >= m.nextCheckMs) {
            // konec
            String wifiPart = "";
            if (m.wifiEnabled) {
                Integer wifiPeak = m.wifiPeakDbm;
                String origin = (wifiPeak != null ? " (" + ((Object) m.wifiState) + ")" : "");
                wifiPart = " wifi nejvic " + (wifiPeak != null ? wifiPeak : "-") + " dBm" + origin;
            }
            String bleHintsPart = "";
            if (m.bleEnabled) {
                Integer blePeakDbm = m.blePeakDbm;
                bleHintsPart = " zamek nejvic " + (blePeakDbm != null ? blePeakDbm : "-") + " dBm z " + m.bleSampleCount + " vzorku";
            }
            m.log("konec:" + wifiPart + bleHintsPart + (m.reported ? ", ohlaseno" : ", prah neprekrocen"));
            // The notification has one short part and one detail sentence per enabled source. The
            // parts are joined with ", " for the title and the details with a space for the body.
            if (!m.reported) {
                // Nezamčeno: oznámení s diagnózou wifi a zámku.
                Pair wifiHits = null;
                if (m.wifiEnabled) {
                    Integer wifiPeak = m.wifiPeakDbm;
                    Integer wifiThreshold = m.wifiThreshold;
                    wifiHits = new Pair(wifiPeak, wifiThreshold);
                }
                Triple bleHits = null;
                if (m.bleEnabled) {
                    // Calling getValue() creates the BleScanner lazily if nothing created it
                    // before, so that lastError can be read.
                    bleHits = new Triple(m.blePeakDbm, m.bleThreshold, ((BleScanner) m.bleScanner.getValue()).lastError);
                }
                ArrayList parts = new ArrayList();
                ArrayList details = new ArrayList();
                if (wifiHits != null) {
                    Integer wifiDbm = (Integer) wifiHits.getFirst();
                    int threshold = ((Number) wifiHits.getSecond()).intValue();
                    if (wifiDbm == null) {
                        parts.add("wifi nic");
                        details.add("Sílu domácí wifi jsem za celé odemčení nenaměřil.");
                    } else {
                        parts.add("wifi " + wifiDbm + " dBm");
                        details.add("Wifi nejvýš " + wifiDbm + " dBm, práh " + threshold + ". Jestli jsi už byl v bytě, posuň ho k " + wifiDbm + " nebo níž.");
                    }
                }
                if (bleHits != null) {
                    Integer bleDbm = (Integer) bleHits.getFirst();
                    int threshold = ((Number) bleHits.getSecond()).intValue();
                    String bleError = (String) bleHits.getThird();
                    // BLE has three outcomes. No peak plus a scanner error reports the error. No
                    // peak without an error reports that the lock never answered. A measured peak
                    // is reported against the threshold.
                    if (bleDbm == null && bleError != null) {
                        parts.add("zámek neměřen");
                        details.add("Zámek jsem neměřil: " + bleError + ".");
                    } else if (bleDbm == null) {
                        parts.add("zámek nic");
                        details.add("Zámek se neozval (Bluetooth vysílá firmware od 0.7.0).");
                    } else {
                        parts.add("zámek " + bleDbm + " dBm");
                        details.add("Zámek nejvýš " + bleDbm + " dBm, práh " + threshold + ". Jestli jsi už byl u dveří bytu, posuň ho k " + bleDbm + " nebo níž.");
                    }
                }
                ObserverUtils.notifyArrival(context, "Nezamčeno: " + CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null), CollectionsKt.joinToString(details, " ", "", "", -1, "...", null));
            }
            m.stop();
            return;
        }

        if (m.wifiEnabled) {
            // wifi krok: domácí wifi z nastavení, jinak právě připojená síť
            String wifiSsid = ObserverUtils.openSecurePrefs(context, "flatlock_observer").getString("wifi_doma", null);
            String currentWifiSsid = ObserverUtils.currentWifiSsid(context);
            Integer sampleRssi;
            // The connection RSSI counts only when no home SSID is stored or the current network
            // matches it. For example, home "A" while connected to "B" gives a null connection
            // sample, but scan results for "A" are still used.
            if (wifiSsid != null && !Intrinsics.areEqual(currentWifiSsid, wifiSsid)) {
                sampleRssi = null;
            } else {
                sampleRssi = ObserverUtils.getWifiRssi(context);
            }
            // nový sken nejvýš jednou za 35 s
            if (now - m.lastRefreshMs >= 35000) {
                m.lastRefreshMs = now;
                ObserverUtils.startWifiScan(context);
            }
            // With no stored home SSID, the current SSID is used for the scan lookup. When neither
            // exists, there is no scan sample.
            if (wifiSsid == null) {
                wifiSsid = currentWifiSsid;
            }
            Pair scanHit = null;
            if (wifiSsid != null) {
                scanHit = ObserverUtils.findStrongestScan(context, wifiSsid, 40000L);
            }
            Integer[] samples = {sampleRssi, scanHit != null ? (Integer) scanHit.getFirst() : null};
            Integer bestSample = null;
            for (Integer sample : samples) {
                if (sample != null && (bestSample == null || bestSample.compareTo(sample) < 0)) {
                    bestSample = sample;
                }
            }
            String sampleOrigin = bestSample == null ? "-" : ((sampleRssi != null && bestSample.intValue() == sampleRssi.intValue()) ? "spojení" : "sken");

            if (bestSample != null) {
                // The peak is the session maximum, and wifiState records the origin of that
                // maximum. The deadline summary and the notification report both.
                if (m.wifiPeakDbm == null || bestSample > m.wifiPeakDbm) {
                    m.wifiPeakDbm = bestSample;
                    m.wifiState = sampleOrigin;
                }
            }

            long elapsedSeconds = (now - m.startMs) / 1000;
            // Since && binds before ||, a step logs when the sample moved 4 dBm or more from the
            // last logged value, or when 30 s passed. For example, last -65 and new -62 is a
            // change of 3 and does not log. A time-only log can set lastWifiDbm to null.
            if (bestSample != null && (m.lastWifiDbm == null || Math.abs(bestSample - m.lastWifiDbm) >= 4) || now - m.lastWifiReportMs >= 30000) {
                m.lastWifiDbm = bestSample;
                m.lastWifiReportMs = now;
                boolean isInteractive = ((PowerManager) context.getSystemService(PowerManager.class)).isInteractive();
                Object connDbm = sampleRssi == null ? "-" : sampleRssi;
                String scanStr;
                if (scanHit != null) {
                    scanStr = scanHit.getFirst() + " (" + Long.valueOf(((Number) scanHit.getSecond()).longValue() / 1000) + "s)";
                    if (scanStr == null) scanStr = "-";
                } else scanStr = "-";
                String displayStr = isInteractive ? "zap" : "vyp";
                m.log("t+" + elapsedSeconds + "s spojení " + connDbm + ", sken " + scanStr + ", displej " + displayStr);
            }
            // Counts consecutive steps at or above wifiThreshold, and a missing or weaker sample
            // resets the count to 0. With -60, two steps at -58 call requestLock on the second
            // step. Later steps call it again, but requestLock ignores them while a request is
            // pending or a lock was reported.
            int wifiStreak = (bestSample != null && bestSample >= m.wifiThreshold) ? m.wifiStreak + 1 : 0;
            m.wifiStreak = wifiStreak;
            if (wifiStreak >= 2) {
                m.requestLock(bestSample, "wifi", sampleOrigin + ", " + elapsedSeconds + "s");
            }
        }

        // The step reposts only while the monitor runs, and stop() removes any queued copy through
        // removeCallbacks(scanTask).
        if (m.running) m.handler.postDelayed(this, 3000L);
    }

    private void postInvalidationToObservers(s.f_2 f) {
        Set set;
        // The read lock is held for the checks and the query. The compareAndSet on f.e lets only
        // one run go ahead each time f.e is set to true. The other runs return early, and the
        // finally block still unlocks.
        Lock lock = f.a.h.readLock();
        lock.lock();
        try {
            if (f.a() && f.e.compareAndSet(true, false) && !f.a.h().j().m()) {
                y.c_2 connection = f.a.h().j();
                // checkUpdatedTable runs between b() and q(). d() is in a finally block, so it
                // runs even when the query throws.
                connection.b();
                try {
                    set = checkUpdatedTable();
                    connection.q();
                } finally {
                    connection.d();
                }
            } else {
                return;
            }
        } catch (IllegalStateException e1) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e1);
            set = SetsKt.emptySet();
        } catch (SQLiteException e1) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e1);
            set = SetsKt.emptySet();
        } finally {
            lock.unlock();
        }
        // Observers are called after the read lock is released, while holding the lock on f.i.
        // Each entry's value receives the same set.
        if (!set.isEmpty()) {
            synchronized (f.i) {
                Iterator it = f.i.iterator();
                while (true) {
                    e.b_2 iterator = (e.b_2) it;
                    if (!iterator.hasNext()) {
                        break;
                    } else {
                        ((s.e_2) ((Map.Entry) iterator.next()).getValue()).a(set);
                    }
                }
            }
        }
    }

    /**
     * Because of erasure the cast does nothing at run time, so the throwable is thrown as it is.
     * The RuntimeException return type lets callers write throw sneakyThrow(...), although this
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
