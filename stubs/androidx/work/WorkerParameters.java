// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work;

public final class WorkerParameters {
    public final N.g_2 inputData;

    public WorkerParameters(N.g_2 inputData) {
        this.inputData = inputData;
    }
}
