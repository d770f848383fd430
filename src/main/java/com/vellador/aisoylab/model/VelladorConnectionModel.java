/*
 * Carries a robot's IP address and name and can pass through a Parcel between Android components;
 * the Parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.vellador.aisoylab.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IP model
 */
public class VelladorConnectionModel implements Parcelable {
    private String ip;
    private String name;

    public static final Creator<VelladorConnectionModel> CREATOR = new Creator<VelladorConnectionModel>() {
        @Override
        public VelladorConnectionModel createFromParcel(Parcel in) {
            return new VelladorConnectionModel(in);
        }

        @Override
        public VelladorConnectionModel[] newArray(int size) {
            return new VelladorConnectionModel[size];
        }
    };

    public VelladorConnectionModel(String IP, String name) {
        ip = IP;
        this.name = name;
    }

    /**
     * Reads ip before name to match writeToParcel; changing only one of the two orders would swap
     * the values.
     */
    public VelladorConnectionModel(Parcel in) {
        ip = in.readString();
        name = in.readString();
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(ip);
        parcel.writeString(name);
    }
}
