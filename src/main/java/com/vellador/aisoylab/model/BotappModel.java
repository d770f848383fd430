/*
 * Describes one published app built from a JSON object, with its name, descriptions, availability
 * flag and optional topic strings for four response buttons (A to D) and four control buttons
 * (fail, step, repeat, stop). It can pass between Android components as a Parcelable:
 * writeToParcel and the Parcel constructor handle the same twelve values in the same order.
 * Getters only read, and nothing in the class changes the fields after construction.
 */
package com.vellador.aisoylab.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Model of a Botapp
 */
public class BotappModel implements Parcelable {

    /**
     * Lets Android rebuild single instances and arrays from a Parcel, which every Parcelable type
     * needs.
     */
    public static final Creator<BotappModel> CREATOR = new Creator<BotappModel>() {
        @Override
        public BotappModel createFromParcel(Parcel in) {
            return new BotappModel(in);
        }

        @Override
        public BotappModel[] newArray(int size) {
            return new BotappModel[size];
        }
    };
    private String name;
    private String shortDescription;
    private String longDescription;
    private boolean available;

    private String aTopic;
    private String bTopic;
    private String cTopic;
    private String dTopic;

    private String failTopic;
    private String stepTopic;
    private String repeatTopic;
    private String stopTopic;

    /**
     * Must read in exactly the order writeToParcel writes; available comes back true only for an
     * int of 1.
     */
    public BotappModel(Parcel in) {
        name = in.readString();
        shortDescription = in.readString();
        longDescription = in.readString();
        available = in.readInt() == 1;

        aTopic = in.readString();
        bTopic = in.readString();
        cTopic = in.readString();
        dTopic = in.readString();

        failTopic = in.readString();
        stepTopic = in.readString();
        repeatTopic = in.readString();
        stopTopic = in.readString();
    }

    /**
     * Each field is read in its own try, so a missing or mistyped key only leaves that field null
     * (or available false) and the remaining fields still load.
     */
    public BotappModel(JSONObject publishedApp) {
        try {
            name = publishedApp.getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            shortDescription = publishedApp.getString("short_description");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            longDescription = publishedApp.getString("long_description");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            available = publishedApp.getBoolean("available");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Topics come from buttons.control and buttons.response; opt returns null for an absent
        // key and the instanceof check skips non-string values, so such topics stay null.
        JSONObject buttons = publishedApp.optJSONObject("buttons");
        if (buttons != null) {

            JSONObject control = buttons.optJSONObject("control");
            if (control != null) {
                Object value = control.opt("fail");
                if (value instanceof String) {
                    failTopic = (String) value;
                }
                value = control.opt("step");
                if (value instanceof String) {
                    stepTopic = (String) value;
                }
                value = control.opt("repeat");
                if (value instanceof String) {
                    repeatTopic = (String) value;
                }
                value = control.opt("stop");
                if (value instanceof String) {
                    stopTopic = (String) value;
                }
            }

            JSONObject response = buttons.optJSONObject("response");
            if (response != null) {
                // Response keys are upper-case letters, e.g. {"A":"t1"} sets aTopic to "t1" while
                // a numeric A leaves it null.
                Object value = response.opt("A");
                if (value instanceof String) {
                    aTopic = (String) value;
                }
                value = response.opt("B");
                if (value instanceof String) {
                    bTopic = (String) value;
                }
                value = response.opt("C");
                if (value instanceof String) {
                    cTopic = (String) value;
                }
                value = response.opt("D");
                if (value instanceof String) {
                    dTopic = (String) value;
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Null when the JSON lacked buttons.response.A or held a non-string there, so callers must
     * check before use.
     */
    @Nullable
    public String getATopic() {
        return aTopic;
    }

    @Nullable
    public String getBTopic() {
        return bTopic;
    }

    @Nullable
    public String getCTopic() {
        return cTopic;
    }

    @Nullable
    public String getDTopic() {
        return dTopic;
    }

    /**
     * Null under the same conditions, for buttons.control.fail.
     */
    @Nullable
    public String getFailTopic() {
        return failTopic;
    }

    @Nullable
    public String getStepTopic() {
        return stepTopic;
    }

    @Nullable
    public String getRepeatTopic() {
        return repeatTopic;
    }

    @Nullable
    public String getStopTopic() {
        return stopTopic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(shortDescription);
        dest.writeString(longDescription);
        // Written as an int, 1 or 0, which the Parcel constructor turns back into the boolean.
        dest.writeInt(available ? 1 : 0);

        dest.writeString(aTopic);
        dest.writeString(bTopic);
        dest.writeString(cTopic);
        dest.writeString(dTopic);

        dest.writeString(failTopic);
        dest.writeString(stepTopic);
        dest.writeString(repeatTopic);
        dest.writeString(stopTopic);
    }
}
