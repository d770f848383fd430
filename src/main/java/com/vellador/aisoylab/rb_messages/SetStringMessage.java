/*
 * Serializes a string value and a wait flag under the keys data and wait.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStringMessage implements IRBMessage{

    /**
     * The empty default keeps the data key present; assigning null removes it from the output.
     */
    public String data = "";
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
            // Callers receive null when serialization fails.
            jsonObject = null;
        }
        return jsonObject;
    }
}
