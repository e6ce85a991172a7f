// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package com.google.android.gms.common.api.internal;

public interface OnConnectionFailedListener {
    void onConnectionFailed(x0.a_2 result);
}
