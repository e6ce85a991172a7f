// Stand-in for Google Play services geofencing (not served here): geofences are kept as registered; no device watches them.
package L0;

import android.os.Parcel;
import android.os.Parcelable;

/** A geofence: request id, centre, radius and the transitions it reports (1 enter, 2 exit). */
public final class q_2 implements Parcelable {
    public static final Parcelable.Creator<q_2> CREATOR = new Parcelable.Creator<q_2>() {
        @Override
        public q_2 createFromParcel(Parcel in) {
            return new q_2(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(), in.readInt());
        }

        @Override
        public q_2[] newArray(int size) {
            return new q_2[size];
        }
    };

    public final String b;
    public final double latDeg;
    public final double lonDeg;
    public final float radiusM;
    public final int transitionTypes;

    public q_2(String requestId, double latDeg, double lonDeg, float radiusM, int transitionTypes) {
        this.b = requestId;
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        this.radiusM = radiusM;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(b);
        out.writeDouble(latDeg);
        out.writeDouble(lonDeg);
        out.writeFloat(radiusM);
        out.writeInt(transitionTypes);
    }
}
