/*
 * Holds a display-write request and serializes its sentence, speed and wait flag into one JSON
 * object.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayWriteMessage implements IRBMessage {

    public boolean wait;
    public String sentence;
    public int speed;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // A null sentence leaves this key out, since put with a null value removes the
            // mapping.
            jsonObject.put("sentence",sentence);
            jsonObject.put("speed",speed);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
