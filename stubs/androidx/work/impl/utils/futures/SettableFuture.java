// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work.impl.utils.futures;

import java.util.concurrent.CompletableFuture;

/** A worker's result. */
public final class SettableFuture extends CompletableFuture<Object> {
    public boolean set(Object result) {
        return complete(result);
    }

    public boolean setException(Throwable error) {
        return completeExceptionally(error);
    }
}
