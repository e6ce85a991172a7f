/*
 * Uncaught-exception handler that stores a short text report of the latest crash in the private
 * preferences file "pady" under key "posledni", then passes the exception on to the handler it
 * replaced. The report holds the time, the thread name, the exception, its direct cause and at
 * most eight stack frames. Each crash overwrites the previous report.
 */
package app.channel;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/** Zapamatuje poslední pád do SharedPreferences a předá ho původnímu handleru. */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler previousHandler;
    public final Context context;

    public CrashReporter(final Thread.UncaughtExceptionHandler previousHandler,
                         final Context context) {
        this.previousHandler = previousHandler;
        this.context = context;
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable throwable) {
        try {
            // Day, month and time with no year, formatted with Locale.ROOT so the output does not
            // depend on the device locale.
            final String kdy = new SimpleDateFormat("d.M. HH:mm:ss", Locale.ROOT)
                    .format(new Date());
            final Throwable cause = throwable.getCause();
            final String proto = cause != null ? "\nprotože: " + cause : "";
            final StackTraceElement[] stackTrace = throwable.getStackTrace();
            final List<StackTraceElement> list;
            // Example: a 12-frame trace keeps frames 0 to 7; a 5-frame trace is used whole.
            if (8 < stackTrace.length) {
                // jen prvních 8 rámců
                final ArrayList<StackTraceElement> first = new ArrayList<>(8);
                int i = 0;
                for (StackTraceElement element : stackTrace) {
                    first.add(element);
                    if (++i == 8)
                        break;
                }
                list = first;
            } else {
                list = ArraysKt.toList(stackTrace);
            }
            final FrameFormatter frameFormatter = new FrameFormatter(2);
            // The -1 limit means no truncation, so the "..." marker is never added; each frame is
            // rendered by FrameFormatter.
            final String sstrukti = CollectionsKt.joinToString(list, "\n", "", "", -1, "...", frameFormatter);
            // commit writes synchronously, so the report is stored before the exception is passed
            // on and the process may end.
            context.getSharedPreferences("pady", Context.MODE_PRIVATE)
                    .edit()
                    .putString("posledni",
                            kdy + ", vlákno " + thread.getName() + "\n" + throwable
                                    + proto + "\n" + sstrukti)
                    .commit();
        } catch (final Throwable ignored) {
            // zápis pádu nesmí zabránit předání výjimky dál
        }
        // Runs even when writing the report failed; with no previous handler the exception goes no
        // further.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
