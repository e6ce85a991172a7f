/*
 * Success listener that hands each task result unchanged to the Kotlin function f; kind is kept
 * but does not change what onSuccess does.
 */
package E1;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/** Posluchač úspěchu úlohy polohy: 4 = předá polohu funkci f. */
public final class ListenerAdapter implements OnSuccessListener {
    public final int kind;
    public final Function1 f;

    public ListenerAdapter(int kind, Function1 f) {
        this.kind = kind;
        this.f = f;
    }

    @Override
    public void onSuccess(Object result) {
        f.invoke(result);
    }
}
