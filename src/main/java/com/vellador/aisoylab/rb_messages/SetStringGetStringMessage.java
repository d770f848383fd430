/*
 * Wraps one string under the key data, with no wait flag.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStringGetStringMessage implements IRBMessage {

    /**
     * The empty default keeps the data key present on an untouched message; assigning null drops
     * the key.
     */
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
        return jsonObject;
    }
}
