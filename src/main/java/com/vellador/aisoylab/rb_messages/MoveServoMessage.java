/*
 * Describes a servo move (position, servo, time, type and wait flag) and serializes it to JSON.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveServoMessage implements IRBMessage {

    public float position;
    public String servo;
    public int time;
    public String type;
    public boolean wait;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // position is widened to double; a NaN or infinite value makes put throw, and toJSON
            // then returns null instead of a partial object.
            jsonObject.put("position",position);
            jsonObject.put("servo",servo);
            jsonObject.put("time",time);
            jsonObject.put("type",type);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }
}
