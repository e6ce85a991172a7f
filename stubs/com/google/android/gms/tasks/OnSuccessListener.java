// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package com.google.android.gms.tasks;

public interface OnSuccessListener {
    void onSuccess(Object result);
}
