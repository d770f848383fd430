/*
 * Message types supply their JSON body, which the service embeds under args or msg.
 */
package com.vellador.rbmanager.msg;

import org.json.JSONObject;

public interface IRBMessage {
    public JSONObject toJSON();
}
