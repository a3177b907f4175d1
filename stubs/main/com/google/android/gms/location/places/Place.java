/*
 * Stand-in for com.google.android.gms.location.places.Place (play-services-places), which is not served
 * here: the address and position of a place chosen in the place picker. It travels in the picker's
 * result Intent (see PlacePicker.getPlace), so whoever answers the picker builds one.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

public final class Place implements Parcelable {
    private final CharSequence mAddress;
    private final LatLng mLatLng;

    public Place(CharSequence address, LatLng latLng) {
        mAddress = address;
        mLatLng = latLng;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public String toString() {
        return "Place{address=" + mAddress + ", latLng=" + mLatLng + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        TextUtils.writeToParcel(mAddress, dest, flags);
        dest.writeParcelable(mLatLng, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            CharSequence address = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
            return new Place(address, source.<LatLng>readParcelable(LatLng.class.getClassLoader()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
