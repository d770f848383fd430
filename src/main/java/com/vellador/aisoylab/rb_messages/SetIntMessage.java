/*
 * Serializes one int value and a wait flag, defaulting to 0 and false, into JSON.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetIntMessage implements IRBMessage {

    public int data = 0;
    public boolean wait = false;

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("data", data);
            jsonObject.put("wait", wait);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException yields null here rather than a partly filled object, so callers must
            // handle a null result.
            jsonObject = null;
        }
        return jsonObject;
    }
}
