/*
 * Wraps a sound file name and a wait flag as a JSON request.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySoundMessage implements IRBMessage {

    public boolean wait;
    public String filename;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            // A null filename leaves the key out, so the object then holds only wait.
            jsonObject.put("filename",filename);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
