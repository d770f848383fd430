/*
 * Message with one string field, serialized as {"data": value} and empty by default.
 */
package com.vellador.rbmanager.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicMessage implements IRBMessage {
    public String data = "";

    @Override
    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("data", this.data);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
