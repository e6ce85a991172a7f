// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import java.util.concurrent.CompletableFuture;

/** SettableFuture of a worker's result. */
public final class k_2 extends CompletableFuture<Object> {
    public boolean i(Object result) {
        return complete(result);
    }

    public boolean j(Throwable error) {
        return completeExceptionally(error);
    }
}
