/*
 * Carries one servo name and serializes it as a single-key JSON object.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFloatGivenStringMessage implements IRBMessage {

    public String servo;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // If servo is null, the returned object is empty.
            jsonObject.put("servo",servo);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
