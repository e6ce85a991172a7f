// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package W;

import java.io.Closeable;

/** closeFinally. */
public final class f_2 {
    public static void e(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable error) {
            if (cause != null) {
                cause.addSuppressed(error);
            }
        }
    }
}
