/*
 * Packs one boolean value and a wait flag into a JSON object under the keys data and wait.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetBoolMessage implements IRBMessage {

    public boolean data;
    public boolean wait;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // Both fields are primitives, so both keys are present in the returned object.
            jsonObject.put("data",data);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
