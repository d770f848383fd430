/*
 * Stand-in for the robot, a device this machine lacks: a WebSocket server on 127.0.0.1:9091 that
 * speaks RBManager's JSON ops (Java-WebSocket 1.3.0, Draft_17), advertised as _vellador._tcp
 * through JmDNS on 127.0.0.1. It keeps the robot's state, so a set is seen by the next get,
 * answers each service the app calls with {"op":"service_response","service":S,"result":bool,
 * "values":{...}} (result false for a service it does not know, or one listed in failing), keeps
 * what is published and who subscribes, and prints each op it receives. A script published on
 * execute_script runs for SCRIPT_SECONDS, then the stop state is published on the botapp state
 * topic; stop_all publishes it at once.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class RobotStandIn extends WebSocketServer {
    public static final int PORT = 9091;
    public static final String SERVICE_TYPE = "_vellador._tcp.local.";
    private static final String STATE_TOPIC = "/airos/botapp/state";
    /** How long a received script runs before the robot reports it stopped. */
    public static final int SCRIPT_SECONDS = 5;

    /** The robot's state by name; reset() gives the defaults. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** Services that answer result false. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Every message received, as parsed. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Map<String, Set<WebSocket>> subscribers = new ConcurrentHashMap<>();
    private static JmDNS jmdns;
    private java.util.concurrent.ScheduledFuture<?> script;
    private final java.util.concurrent.ScheduledExecutorService timer =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "robot-timer");
                t.setDaemon(true);
                return t;
            });

    public RobotStandIn() {
        super(new InetSocketAddress("127.0.0.1", PORT), Collections.<Draft>singletonList(new Draft_17()));
        reset();
    }

    public void reset() {
        if (script != null) script.cancel(false);
        received.clear();
        failing.clear();
        state.clear();
        state.put("emotion", "neutral");
        state.put("age", 3);
        state.put("servo:head_h", 0.5);
        state.put("servo:eyelids", 0.3);
        state.put("servo:eyebrows", 0.7);
        state.put("servo:head_v", 0.4);
        state.put("rgb", new int[]{0, 128, 255});
        state.put("images", new JSONArray(List.of("smile", "heart", "star")));
        state.put("sounds", new JSONArray(List.of("beep", "ding", "laugh")));
        state.put("mi", new JSONArray(List.of("linguistic:40", "logical:55", "spatial:70", "musical:35",
                "bodily:60", "interpersonal:80", "intrapersonal:45", "naturalist:50")));
        state.put("botapps", "[{\"name\":\"quiz\",\"short_description\":\"Questions and answers\","
                + "\"long_description\":\"The robot asks, you answer with the cards.\",\"available\":true,"
                + "\"buttons\":{\"control\":{\"fail\":\"FAIL\",\"step\":\"STEP\",\"repeat\":\"REPEAT\",\"stop\":\"STOP\"},"
                + "\"response\":{\"A\":\"ANSWER_A\",\"B\":\"ANSWER_B\",\"C\":7}}},"
                + "{\"name\":\"dance\",\"short_description\":\"Dances to music\",\"available\":true},"
                + "{\"name\":\"beta\",\"short_description\":\"Not ready\",\"available\":false}]");
        state.put("running", new JSONArray());
        state.put("name", "Vellador1");
        state.put("battery", "87");
        state.put("volume", 60);
        state.put("language", "en");
        state.put("network", "HomeWifi");
        state.put("os", "{\"airos-version\":\"6.0.0\",\"build-version\":\"5\"}");
        state.put("serial", "VLD-000123");
        state.put("mac", "b8:27:eb:00:00:01");
        state.put("ip", "127.0.0.1");
        state.put("networks", new JSONArray(List.of("HomeWifi", "Office")));
    }

    /** Starts the server and returns once it accepts connections. */
    public void startAndWait() throws InterruptedException {
        start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("Robot stand-in did not start");
    }

    /** Advertises the robot through DNS-SD under this name. */
    public void advertise(String name) throws IOException {
        if (jmdns == null) jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "robot");
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, PORT, "robot stand-in"));
    }

    /** Withdraws the DNS-SD advertisement: the robot is lost. */
    public void withdraw() {
        if (jmdns != null) jmdns.unregisterAllServices();
    }

    /**
     * Stops the server so that connections are refused. Java-WebSocket 1.3.0's stop leaves the
     * listening socket open, so its channel and selector are closed here.
     */
    public void powerOff() throws Exception {
        stop();
        for (String name : new String[]{"server", "selector"}) {
            java.lang.reflect.Field field = WebSocketServer.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.io.Closeable) field.get(this)).close();
        }
    }

    /** Sends this text as it is to every connection. */
    public void sendToAll(String text) {
        for (WebSocket conn : connections()) send(conn, text);
    }

    /**
     * Sends a message. Java-WebSocket 1.3.0's server can lose the write interest that a send from
     * a worker thread sets, while its selector thread finishes an earlier write, and so hold the
     * message until the next event on that connection; asking for the write again a little later
     * sends it.
     */
    private void send(WebSocket conn, String text) {
        if (!conn.isOpen()) return;
        conn.send(text);
        for (long delay : new long[]{10, 100}) {
            timer.schedule(() -> {
                try {
                    if (conn.isOpen()) onWriteDemand(conn);
                } catch (RuntimeException ignored) {
                    // the connection closed meanwhile
                }
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Closes every open connection, as a robot that drops the link. */
    public void dropConnections() {
        for (WebSocket conn : connections()) conn.close(1001, "robot went away");
    }

    /** The received messages with this op and service or topic, in order. */
    public List<JSONObject> received(String op, String name) {
        List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject m : received) {
            if (op.equals(m.optString("op")) && (name.equals(m.optString("service")) || name.equals(m.optString("topic")))) list.add(m);
        }
        return list;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("robot: open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> set : subscribers.values()) set.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("robot: error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("robot: " + message);
        try {
            JSONObject msg = new JSONObject(message);
            received.add(msg);
            String topic = msg.optString("topic");
            switch (msg.optString("op")) {
                case "call_service":
                    String service = msg.getString("service");
                    JSONObject values = failing.contains(service) ? null : answer(service, msg.optJSONObject("args"));
                    send(conn, new JSONObject().put("op", "service_response").put("service", service)
                            .put("result", values != null).put("values", values == null ? new JSONObject() : values).toString());
                    break;
                case "subscribe":
                    subscribers.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(conn);
                    break;
                case "unsubscribe":
                    subscribers.getOrDefault(topic, Collections.emptySet()).remove(conn);
                    break;
                case "publish":
                    if (topic.equals("/airos/botapp/execute_script")) {
                        script = timer.schedule(this::scriptStopped, SCRIPT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
                    } else if (topic.equals("/airos/botapp/stop_all")) {
                        if (script != null) script.cancel(false);
                        scriptStopped();
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            System.out.println("robot: bad message " + e);
        }
    }

    private void scriptStopped() {
        try {
            publish(STATE_TOPIC, new JSONObject().put("data", "{\"state\":\"stop\"}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a publish of this topic to its subscribers. */
    public void publish(String topic, JSONObject msg) throws JSONException {
        String text = new JSONObject().put("op", "publish").put("topic", topic).put("msg", msg).toString();
        for (WebSocket conn : subscribers.getOrDefault(topic, Collections.emptySet())) send(conn, text);
    }

    private static JSONObject data(Object value) throws JSONException {
        return new JSONObject().put("data", value);
    }

    private static JSONObject list(Object value) throws JSONException {
        return new JSONObject().put("list", value instanceof JSONArray ? value : new JSONArray().put(value));
    }

    /** The values of a service's answer, or null for one the robot does not know. */
    private JSONObject answer(String service, JSONObject args) throws JSONException {
        args = args == null ? new JSONObject() : args;
        switch (service) {
            case "/airos/identity/get_os_version": return data(state.get("os"));
            case "/kik/life/get_age": return data(state.get("age"));
            case "/airos/performance/get_emotion": return data(state.get("emotion"));
            case "/airos/servo/get_pos": return data(state.get("servo:" + args.getString("servo")));
            case "/airos/color/get_rgb":
                int[] rgb = (int[]) state.get("rgb");
                return new JSONObject().put("red", rgb[0]).put("green", rgb[1]).put("blue", rgb[2]);
            case "/airos/display/get_img_list": return list(state.get("images"));
            case "/airos/audio/get_list_audio": return list(state.get("sounds"));
            case "/kik/mentor/get_mi_profile_list": return list(state.get("mi"));
            case "/airos/botapp/get_botapp_dic": return data(state.get("botapps"));
            case "/airos/botapp/get_running_botapp_list": return list(state.get("running"));
            case "/airos/identity/get_list_user_param": return list(new JSONArray().put("name:" + state.get("name")).put("owner:someone"));
            case "/airos/state/battery": return data(state.get("battery"));
            case "/airos/audio/get_volume": return data(state.get("volume"));
            case "/airos/state/get_language": return data(state.get("language"));
            case "/airos/system/get_network_param": return data(state.get("network"));
            case "/airos/identity/get_serial_number": return data(state.get("serial"));
            case "/airos/identity/get_mac": return list(state.get("mac"));
            case "/airos/identity/get_ip": return list(state.get("ip"));
            case "/airos/system/get_list_wifi_networks": return list(state.get("networks"));
            case "/airos/performance/set_emotion": state.put("emotion", args.getString("data")); return data(true);
            case "/airos/servo/move": state.put("servo:" + args.getString("servo"), args.getDouble("position")); return data(true);
            case "/airos/color/set_rgb":
                state.put("rgb", new int[]{args.getInt("red"), args.getInt("green"), args.getInt("blue")});
                return data(true);
            case "/airos/display/draw": state.put("display", "image:" + args.getString("data")); return data(true);
            case "/airos/display/write": state.put("display", "text:" + args.getString("sentence")); return data(true);
            case "/airos/tts/say": state.put("said", args.getString("sentence")); return data(true);
            case "/airos/audio/play": state.put("playing", args.getString("filename")); return data(true);
            case "/airos/audio/stop_all": state.remove("playing"); return data(true);
            case "/airos/botapp/start": ((JSONArray) state.get("running")).put(args.getString("data")); return data(true);
            case "/airos/botapp/stop":
                JSONArray running = new JSONArray();
                JSONArray was = (JSONArray) state.get("running");
                for (int i = 0; i < was.length(); i++) if (!was.getString(i).equals(args.getString("data"))) running.put(was.get(i));
                state.put("running", running);
                return data(true);
            case "/airos/identity/set_user_param":
                String param = args.getString("data");
                if (!param.startsWith("name:")) return null;
                state.put("name", param.substring(5));
                return data(true);
            case "/airos/audio/set_volume": state.put("volume", args.getInt("data")); return data(true);
            case "/airos/state/set_language": state.put("language", args.getString("data")); return data(true);
            case "/airos/system/configure_network": state.put("configured", args.getString("data")); return data(true);
            case "/airos/system/update": state.put("updating", true); return data(true);
            default: return null;
        }
    }
}
