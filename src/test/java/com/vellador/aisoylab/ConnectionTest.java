/*
 * Robolectric tests of the link between the app and the robot. A refused or lost connection
 * returns to HomeActivity, a second early tap still connects, and disconnect broadcasts produce a
 * toast built from code and reason. Back first closes a secondary screen and then ends the
 * connection. The last test sends each AppDelegate topic and service call, checks the exact JSON
 * messages the robot receives and in what order, and checks which robot messages come back as
 * broadcasts.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.vellador.aisoylab.activity.HomeActivity;
import com.vellador.aisoylab.activity.TabbarActivity;
import com.vellador.rbmanager.RBUtils;
import com.vellador.rbmanager.msg.BasicMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public class ConnectionTest extends RobotAppTest {

    /**
     * Reads each shown toast's private text field through its shadow, because only the latest
     * toast's text is exposed directly; matching a prefix lets the error detail vary.
     */
    private static boolean toastShown(String prefix) {
        for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(t), "text");
            if (text != null && text.toString().startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void refusedConnectionShowsErrorAndStaysHome() throws Exception {
        HomeActivity home = home();
        // With the robot powered off, the connection attempt is refused.
        robot.powerOff();
        try {
            tapRow(home, 0);
            waitFor(() -> toastShown("Error"));
            Intent next;
            // Drains every started activity; any activity other than HomeActivity would mean the
            // app left the home screen.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            }
        } finally {
            // Restarts the robot in finally so later tests find it running, and points robot at
            // the new instance.
            Host.restartRobot();
            robot = Host.robot;
        }
    }

    @Test
    public void secondTapBeforeTheServiceIsBoundStillConnects() throws Exception {
        HomeActivity home = home();
        // The second tap lands before the service is bound, and a connection must still follow.
        tapRow(home, 0);
        tapRow(home, 0);
        nextStarted(TabbarActivity.class);
        waitFor(() -> !robot.connections().isEmpty());
    }

    @Test
    public void lostLinkBringsHomeBack() throws Exception {
        connect();
        waitFor(() -> !robot.connections().isEmpty());
        // A dropped link must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and leave the
        // delegate marked as unbound.
        robot.dropConnections();
        Intent home = nextStarted(HomeActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(AppDelegate.getInstance(), "_isBound"));
    }

    @Test
    public void disconnectTextShowsCodeAndReasonOnlyWhenGiven() throws Exception {
        start(HomeActivity.class, null);
        // Each case is code, reason and expected toast. A non-empty reason follows the code after
        // a colon, an empty reason leaves the code alone, and code 0 drops both even when a reason
        // is given.
        String[][] cases = {{"1001", "robot went away", "Disconnected(1001): robot went away"},
                {"3", "", "Disconnected(3)"}, {"0", "ignored", "Disconnected"}};
        for (String[] c : cases) {
            // setPackage keeps the broadcast inside this app's own receivers.
            Intent state = new Intent(RBUtils.INTENT_RB_SOCKET_STATE_ACTION)
                    .putExtra(RBUtils.INTENT_RB_SOCKET_STATE, RBUtils.SocketState.DISCONNECTED)
                    .putExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_CODE, Integer.parseInt(c[0]))
                    .putExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_REASON, c[1])
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            RuntimeEnvironment.getApplication().sendBroadcast(state);
            waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void backClosesSecondaryScreenThenEndsConnection() throws Exception {
        TabbarActivity tabs = connect();
        waitFor(() -> !robot.connections().isEmpty());
        // Opening the secondary container must hide rlContainer, and closing it shows rlContainer
        // again.
        tabs.changeToWifiConfigurationScreen();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary) != null);
        assertEquals(View.GONE, tabs.findViewById(R.id.rlContainer).getVisibility());

        tabs.onBackPressed();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary) == null);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rlContainer).getVisibility());
        assertFalse(tabs.isFinishing());

        // With no secondary screen left, Back finishes the tabs screen.
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
        nextStarted(HomeActivity.class); // the link's end brings HomeActivity back
    }

    @Test
    public void rbManagerSendsEachOpAndBroadcastsReplies() throws Exception {
        connect();
        waitFor(() -> !robot.connections().isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // Catches any broadcast on the test topic, on the service, or on /broken, so that replies
        // which should be dropped would show up in got.
        IntentFilter filter = new IntentFilter("/t");
        filter.addAction("/airos/state/battery");
        filter.addAction("/broken");
        app.registerReceiver(receiver, filter);

        AppDelegate delegate = AppDelegate.getInstance();
        BasicMessage hi = new BasicMessage();
        hi.data = "hi";
        delegate.advertiseTopic("/t", "std_msgs/String");
        delegate.subscribeTopic("/t");
        delegate.publishTopic("/t", hi);
        delegate.unsubscribeTopic("/t");
        delegate.unadvertiseTopic("/t");
        // The wait is on the service call, the last message sent; the order check below expects
        // the five earlier messages ahead of it.
        delegate.callService("/airos/state/battery", hi);
        waitFor(() -> robot.received("call_service", "/airos/state/battery").size() == 1);

        String[] sent = {"{\"op\":\"advertise\",\"topic\":\"/t\",\"type\":\"std_msgs/String\"}",
                "{\"op\":\"subscribe\",\"topic\":\"/t\"}",
                "{\"op\":\"publish\",\"topic\":\"/t\",\"msg\":{\"data\":\"hi\"}}",
                "{\"op\":\"unsubscribe\",\"topic\":\"/t\"}",
                "{\"op\":\"unadvertise\",\"topic\":\"/t\"}",
                "{\"op\":\"call_service\",\"service\":\"/airos/state/battery\",\"args\":{\"data\":\"hi\"}}"};
        // the app's own screens may still be talking to the robot meanwhile
        List<JSONObject> received = new ArrayList<>();
        // Keeps only this test's topic and service from the robot's log, because other screens
        // talk to the robot at the same time.
        for (JSONObject m : robot.received) {
            if ("/t".equals(m.optString("topic")) || "/airos/state/battery".equals(m.optString("service"))) received.add(m);
        }
        assertEquals(sent.length, received.size());
        for (int i = 0; i < sent.length; i++) {
            // Both sides pass through JSONObject, so the check compares the parsed content and not
            // the raw text.
            assertEquals(new JSONObject(sent[i]).toString(), received.get(i).toString());
        }

        // A service_response lacking values or result is dropped; a publish comes back on its topic.
        robot.sendToAll("{\"op\":\"service_response\",\"service\":\"/broken\",\"result\":true}");
        robot.sendToAll("{\"op\":\"service_response\",\"service\":\"/broken\",\"values\":{}}");
        robot.sendToAll("{\"op\":\"publish\",\"topic\":\"/t\",\"msg\":{\"data\":\"back\"}}");
        waitFor(() -> got.size() >= 2);
        // A further 300 ms wait whose condition never holds gives any dropped reply time to
        // arrive, and the count must still be two.
        Host.waitFor(() -> false, 300);

        assertEquals(2, got.size());
        // The battery service reply comes first, with result true and values whose data is 87;
        // both /broken replies produce nothing.
        Intent reply = got.get(0);
        assertEquals("/airos/state/battery", reply.getAction());
        assertTrue(reply.getBooleanExtra("result", false));
        assertEquals("87", new JSONObject(reply.getStringExtra("values")).getString("data"));
        Intent published = got.get(1);
        assertEquals("/t", published.getAction());
        assertEquals("publish", published.getStringExtra("op"));
        assertEquals("back", new JSONObject(published.getStringExtra("msg")).getString("data"));
        app.unregisterReceiver(receiver);
    }
}
