/*
 * Serializes an RGB color with a transition time and a wait flag into JSON.
 */
package com.vellador.aisoylab.rb_messages;

import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetColorRgbMessage implements IRBMessage {

    /**
     * Channel values are written as given; nothing here limits them to a range such as 0–255.
     */
    public int red;
    public int green;
    public int blue;
    public int time;
    public boolean wait;

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("red",red);
            jsonObject.put("green",green);
            jsonObject.put("blue",blue);
            jsonObject.put("time",time);
            jsonObject.put("wait",wait);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

}
