/*
 * Serializes a speech request: the sentence, whether the mouth moves with it, and the wait flag.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SayRequestMessage implements IRBMessage {

    public boolean wait;
    public String sentence;
    public boolean moveMouth;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // A null sentence produces no sentence key, not a JSON null.
            jsonObject.put("sentence",sentence);
            jsonObject.put("moveMouth",moveMouth);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
