/*
 * Bound Android service that keeps one WebSocket connection to a host and port taken from the bind
 * intent, and exchanges JSON messages keyed by an "op" field. Clients bind, get the instance
 * through RBManagerBinder, and call the advertise, publish, subscribe or call-service methods,
 * each of which builds one JSON object and sends it. Incoming publish and service_response
 * messages, plus open, close and error events, become broadcasts limited to this app's package.
 * The socket field is the shared state: connect sets it, stop and onClose clear it, and every send
 * method returns early while it is null.
 */
package com.vellador.rbmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellador.rbmanager.msg.IRBMessage;

import java.net.URI;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class RBManager extends Service {
    private final String TAG = RBManager.class.getName();
    /**
     * Host at index 0 and port at index 1, both strings taken straight from the bind intent, and
     * read only when connect builds the URL.
     */
    private String[] connectionInfo;
    /**
     * Null means no live or pending connection; start connects only while this is null.
     */
    private WebSocketClient socket = null;
    private RBManagerBinder binder = new RBManagerBinder();

    /**
     * Values of the "op" field for outgoing and incoming JSON; onMessage acts only on the
     * service_response and publish values.
     */
    public static final String ROSMSG_OP_ADVERTISE = "advertise";
    public static final String ROSMSG_OP_UNADVERTISE = "unadvertise";
    public static final String ROSMSG_OP_SUBSCRIBE = "subscribe";
    public static final String ROSMSG_OP_UNSUBSCRIBE = "unsubscribe";
    public static final String ROSMSG_OP_PUBLISH = "publish";
    public static final String ROSMSG_OP_CALL_SERVICE = "call_service";
    public static final String ROSMSG_OP_SERVICE_RESPONSE = "service_response";
    /**
     * The EXTRA_ names serve both as JSON keys and as extra names on the broadcast intents, so
     * receivers read the same key that appeared in the JSON.
     */
    public static final String EXTRA_OP = "op";
    public static final String EXTRA_OP_PUBLISH_MSG = "msg";
    public static final String EXTRA_OP_CALL_SERVICE_RESULT = "result";
    public static final String EXTRA_OP_CALL_SERVICE_VALUES = "values";

    /**
     * START_STICKY asks the system to recreate the service after killing it, which matters only
     * when the service was started rather than just bound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Host and port are stored on every call, but start connects only when no socket exists,
        // so new values take effect only after the socket has been cleared.
        connectionInfo = new String[2];
        connectionInfo[0] = intent.getStringExtra(RBUtils.INTENT_HOST);
        connectionInfo[1] = intent.getStringExtra(RBUtils.INTENT_PORT);

        start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void start() {
        if (socket == null) {
            connect();
        }
    }

    /**
     * Clears the field right after closing, so later send calls return without sending and a later
     * bind can connect again; onError also calls this.
     */
    public void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * With a BasicMessage whose data is "hi" and service "/s", this sends
     * {"op":"call_service","service":"/s","args":{"data":"hi"}}; without a message the args key is
     * left out. The reply arrives later as a broadcast whose action is the service name.
     */
    public void callService(String service, @Nullable IRBMessage message) {
        if (socket == null) return;

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_CALL_SERVICE);
            jsonMsg.put("service", service);
            if(message != null){
                jsonMsg.put("args", message.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            // send throws while the connection is not open, for example before onOpen, so the
            // message is only logged and dropped.
            socket.send(jsonMsg.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Announces a topic name and its type; no reply is handled for this op.
     */
    public void advertiseTopic(@NonNull String topic, @NonNull String type) {
        if (socket == null) return;

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_ADVERTISE);
            jsonMsg.put("topic", topic);
            jsonMsg.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            socket.send(jsonMsg.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unadvertiseTopic(@NonNull String topic) {
        if (socket == null) return;

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_UNADVERTISE);
            jsonMsg.put("topic", topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            socket.send(jsonMsg.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends {"op":"publish","topic":topic,"msg":...} with the message's JSON under msg.
     */
    public void publishTopic(@NonNull String topic, @NonNull IRBMessage message) {
        if (socket == null) return;

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_PUBLISH);
            jsonMsg.put("topic", topic);
            if(message != null){
                jsonMsg.put(EXTRA_OP_PUBLISH_MSG, message.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            socket.send(jsonMsg.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Messages published on this topic come back through onMessage as broadcasts whose action is
     * the topic name.
     */
    public void subscribeTopic(String topic) {
        if (socket == null) return;
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_SUBSCRIBE);
            jsonMsg.put("topic", topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            socket.send(jsonMsg.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unsubscribeTopic(String topic) {
        if (socket == null) return;

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put(EXTRA_OP, ROSMSG_OP_UNSUBSCRIBE);
            jsonMsg.put("topic", topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            socket.send(jsonMsg.toString());
        }catch (Exception e){

        }
    }

    private void connect() {
        String url = "ws://" + connectionInfo[0] + ":" + connectionInfo[1];
        WebSocketImpl.DEBUG = true;
        // These callbacks run on the client's own thread, not the main thread, and reach the rest
        // of the app only through broadcasts.
        socket = new WebSocketClient(URI.create(url), new Draft_17()) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Intent intent = new Intent();
                intent.setAction(RBUtils.INTENT_RB_SOCKET_STATE_ACTION);
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_STATE, RBUtils.SocketState.CONNECTED);
                broadcastInApp(intent);
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject msgJson = new JSONObject(message);
                    // getString throws when op is missing and the outer catch drops that message;
                    // ops other than the two cases are ignored.
                    String op = msgJson.getString(EXTRA_OP);
                    switch (op){
                        case ROSMSG_OP_SERVICE_RESPONSE:
                            String op_service = msgJson.getString("service");
                            // values must be a JSON object and result a boolean, otherwise an
                            // exception drops the whole response before any broadcast.
                            String values = msgJson.getJSONObject(EXTRA_OP_CALL_SERVICE_VALUES).toString();
                            boolean result = msgJson.getBoolean(EXTRA_OP_CALL_SERVICE_RESULT);

                            Intent serviceResult = new Intent();
                            // The service name becomes the intent action, so a receiver must
                            // register for the exact name it called; values travel as a JSON
                            // string.
                            serviceResult.setAction(op_service);
                            serviceResult.putExtra(EXTRA_OP, ROSMSG_OP_SERVICE_RESPONSE);
                            serviceResult.putExtra(EXTRA_OP_CALL_SERVICE_RESULT, result);
                            serviceResult.putExtra(EXTRA_OP_CALL_SERVICE_VALUES, values);
                            broadcastInApp(serviceResult);
                            break;
                        case ROSMSG_OP_PUBLISH:
                            String topic = msgJson.getString("topic");
                            Intent publishIntent = new Intent();
                            publishIntent.setAction(topic);
                            publishIntent.putExtra(EXTRA_OP, ROSMSG_OP_PUBLISH);
                            // msg is optional: a publish without it is still broadcast, just with
                            // no msg extra.
                            JSONObject msg = msgJson.optJSONObject(EXTRA_OP_PUBLISH_MSG);
                            if(msg != null){
                                publishIntent.putExtra(EXTRA_OP_PUBLISH_MSG, msg.toString());
                            }
                            broadcastInApp(publishIntent);
                            break;
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Intent intent = new Intent();
                intent.setAction(RBUtils.INTENT_RB_SOCKET_STATE_ACTION);
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_STATE, RBUtils.SocketState.DISCONNECTED);
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_CODE, code);
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_REASON, (reason == null ? "" : reason));
                broadcastInApp(intent);
                // Clearing the field lets the next bind open a new connection; nothing reconnects
                // automatically.
                RBManager.this.socket = null;
            }

            @Override
            public void onError(Exception ex) {
                Intent intent = new Intent();
                intent.setAction(RBUtils.INTENT_RB_SOCKET_STATE_ACTION);
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_STATE, RBUtils.SocketState.ERROR);
                String message = ex.getMessage();
                intent.putExtra(RBUtils.INTENT_RB_SOCKET_ERROR, (message == null ? "" : message));
                broadcastInApp(intent);
                // stop closes the client and clears the field, so send calls stop right after an
                // error.
                RBManager.this.stop();
            }
        };
        // connect returns at once; the outcome arrives later through onOpen or onError.
        socket.connect();
    }

    private void broadcastInApp(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Clients cast the IBinder returned by onBind to this type and call getService for direct
     * access, which works only within the same process.
     */
    public class RBManagerBinder extends Binder {
        public RBManager getService() {
            return RBManager.this;
        }
    }
}
