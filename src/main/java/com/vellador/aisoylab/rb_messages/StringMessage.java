/*
 * Wraps a single string value under the key data, with no wait flag.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class StringMessage implements IRBMessage {

    public String data = "";

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        // Returns null if put fails; otherwise the object has data, unless data was set to null.
        return jsonObject;
    }
}
