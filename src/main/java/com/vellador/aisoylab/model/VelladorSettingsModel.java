/*
 * Keeps the robot settings last reported by its services, updated by passing each JSON reply with
 * its topic to processJson. Read replies fill fields straight from the reply, while set replies
 * copy a value staged earlier with setNextVolume, setNextLanguage or setNextName, so the staging
 * call must come before its reply arrives. Every field starts as an empty string, zero or an empty
 * JSON object, and the reported values, not the staged ones, travel through a Parcel.
 */
package com.vellador.aisoylab.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellador.aisoylab.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of the Settings
 */
public class VelladorSettingsModel implements Parcelable {

    public static final String TAG = "com.vellador.aisoylab.model.VelladorSettingsModel";

    public static final Creator<VelladorSettingsModel> CREATOR = new Creator<VelladorSettingsModel>() {
        @Override
        public VelladorSettingsModel createFromParcel(Parcel in) {
            return new VelladorSettingsModel(in);
        }

        @Override
        public VelladorSettingsModel[] newArray(int size) {
            return new VelladorSettingsModel[size];
        }
    };
    /**
     * These defaults mean a field not yet set by a reply returns an empty string or 0 rather than
     * null.
     */
    private String name = "";
    private String battery = "";
    private int volume = 0;
    private String language = "";
    private JSONObject version = new JSONObject();
    private String networkStatus = "";
    private String serialNumber = "";
    private String mac = "";
    private String ip = "";

    /**
     * Staged values for pending set requests; they are not written to the Parcel, so after a round
     * trip they are back at their defaults.
     */
    private int nextVolume = 0;
    private String nextLanguage = "";
    private String nextName = "";

    public VelladorSettingsModel() {
    }

    /**
     * Reads in writeToParcel's order, with battery last though it is declared second; if version
     * does not parse, the empty object from its initializer remains.
     */
    public VelladorSettingsModel(Parcel in) {
        name = in.readString();
        volume = in.readInt();
        language = in.readString();
        try {
            version = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkStatus = in.readString();
        serialNumber = in.readString();
        mac = in.readString();
        ip = in.readString();
        battery = in.readString();
    }

    public void setNextVolume(int v) {
        nextVolume = v;
    }

    public void setNextLanguage(String l) {
        nextLanguage = l;
    }

    public void setNextName(String n) {
        nextName = n;
    }

    /**
     * An unparsable reply or a missing key is caught and only logged, leaving the field being
     * updated unchanged; a topic matching no case changes nothing.
     */
    public void processJson(String jsonString, String topic) {
        try {
            JSONObject json = new JSONObject(jsonString);
            switch (topic) {
                case Utils.RB_SERVICE_GET_USERPARAMS_LIST:
                    JSONArray array = json.optJSONArray("list");
                    if (array != null) {
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            // Only string entries longer than five characters count, so
                            // "name:Robo" sets name to "Robo" while a bare "name:" is skipped; a
                            // later name entry overrides an earlier one.
                            Object value = array.get(i);
                            if (value instanceof String) {
                                String s = (String) value;
                                if (s.length() > 5) {
                                    if (s.startsWith("name:")) {
                                        name = s.substring(5);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case Utils.RB_SERVICE_GET_VOLUME:
                    volume = json.getInt("data");
                    break;
                case Utils.RB_SERVICE_GET_LANGUAGE:
                    language = json.getString("data");
                    break;
                case Utils.RB_SERVICE_GET_AIROS_VERSION:
                    // data holds the version as JSON text, which is parsed again into an object.
                    version = new JSONObject(json.getString("data"));
                    break;
                case Utils.RB_SERVICE_GET_NETWORK_NAME:
                    networkStatus = json.getString("data");
                    break;
                case Utils.RB_SERVICE_GET_SERIAL_NUMBER:
                    serialNumber = json.getString("data");
                    break;
                case Utils.RB_SERVICE_GET_MAC:
                    // Keeps only the first entry of list, turned into a string.
                    mac = json.getJSONArray("list").get(0).toString();
                    break;
                case Utils.RB_SERVICE_GET_IP:
                    ip = json.getJSONArray("list").get(0).toString();
                    break;
                case Utils.RB_SERVICE_GET_BATTERY:
                    battery = json.getString("data");
                    break;
                // The reply body is parsed but not read here, so the staged value is committed
                // whenever valid JSON arrives on this topic.
                case Utils.RB_SERVICE_SET_VOLUME:
                    volume = nextVolume;
                    break;
                case Utils.RB_SERVICE_SET_LANGUAGE:
                    language = nextLanguage;
                    break;
                case Utils.RB_SERVICE_SET_USERPARAMS:
                    name = nextName;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getBattery() {
        return battery;
    }

    public int getVolume() {
        return volume;
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject getVersion() {
        return version;
    }

    public String getNetworkStatus() {
        return networkStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(volume);
        dest.writeString(language);
        // version is flattened to its JSON text, which the Parcel constructor parses back.
        dest.writeString(version.toString());
        dest.writeString(networkStatus);
        dest.writeString(serialNumber);
        dest.writeString(mac);
        dest.writeString(ip);
        dest.writeString(battery);
    }
}
