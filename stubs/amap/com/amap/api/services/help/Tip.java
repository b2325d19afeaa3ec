// Stand-in for the AMap search SDK (it needs AMap's servers): a place (address and point). It is
// Parcelable so that it can travel in a Bundle.
package com.amap.api.services.help;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

/**
 * Parcels only the address and, after a 0 or 1 flag, the point; AMap's own Tip also holds a name,
 * district and other fields, which this stub lacks.
 */
public class Tip implements Parcelable {

    private String address;
    private LatLonPoint point;

    public Tip() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public void setPostion(LatLonPoint point) {
        this.point = point;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(point == null ? 0 : 1);
        if (point != null) {
            dest.writeDouble(point.getLatitude());
            dest.writeDouble(point.getLongitude());
        }
    }

    public static final Creator<Tip> CREATOR = new Creator<Tip>() {
        @Override
        public Tip createFromParcel(Parcel in) {
            Tip tip = new Tip();
            tip.address = in.readString();
            if (in.readInt() == 1) {
                tip.point = new LatLonPoint(in.readDouble(), in.readDouble());
            }
            return tip;
        }

        @Override
        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
