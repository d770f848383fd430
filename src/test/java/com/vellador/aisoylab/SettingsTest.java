/*
 * Drives the Settings tab of TabbarActivity end to end against the robot that RobotAppTest starts.
 * Each test connects, waits until the app has stored the robot's OS version and shown the emotion
 * grid, opens Settings, then reads and changes rows of the expandable list. Rows are read by
 * asking the adapter for a fresh child view, so every read reflects the adapter's current data.
 * The tests cover the information shown, renaming, volume and language changes, configuring the
 * robot's Wi-Fi, and the two update paths chosen by the robot's build number.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vellador.aisoylab.activity.TabbarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** The Settings tab: the robot's information, its changes, its Wi-Fi and its update. */
public class SettingsTest extends RobotAppTest {

    private TabbarActivity tabs;
    private ExpandableListView list;

    private void settings() throws Exception {
        tabs = connect();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("AppDelegateAirosVersion", null) != null && tabs.findViewById(R.id.gridView) != null);
        tabs.findViewById(R.id.action_settings).performClick();
        waitFor(() -> tabs.findViewById(R.id.elvData) != null);
        list = tabs.findViewById(R.id.elvData);
        View progress = ((ViewGroup) list.getParent()).getChildAt(1); // the rows' seek bar has the same id
        waitFor(() -> "127.0.0.1".equals(detail(3, 2)) && progress.getVisibility() == View.GONE);
    }

    /**
     * Builds the child view anew with no view to recycle, so repeated calls see the adapter's
     * current values.
     */
    private View row(int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private String title(int group, int child) {
        return ((TextView) row(group, child).findViewById(R.id.itemTitle)).getText().toString();
    }

    private String detail(int group, int child) {
        return ((TextView) row(group, child).findViewById(R.id.itemDetail)).getText().toString();
    }

    /**
     * Searches depth-first for the first EditText under a view and returns null if there is none.
     * The dialog tests use it to reach an edit field without an id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the drawable resource the settings icon was created from, which tells the badged
     * icon from the plain one.
     */
    private int settingsIcon() {
        BottomNavigationView nav = tabs.findViewById(R.id.bottom_navigation);
        return shadowOf(nav.getMenu().findItem(R.id.action_settings).getIcon()).getCreatedFromResId();
    }

    @Test
    public void showsTheRobotsInformation() throws Exception {
        settings();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 holds name, volume and language; group 1 the OS version; group 2 the network;
        // group 3 serial number, MAC, IP and battery. For OS 6.0.0 as the robot reports it, group
        // 1 shows the outdated text.
        assertEquals(4, adapter.getGroupCount());
        assertEquals("Vellador1", detail(0, 0));
        assertEquals("60", detail(0, 1));
        assertEquals(60, ((SeekBar) row(0, 1).findViewById(R.id.progress)).getProgress());
        assertEquals("English", detail(0, 2));
        assertEquals("OS version 6.0.0", title(1, 0));
        assertEquals(tabs.getString(R.string.settings_outdated), detail(1, 0));
        assertEquals("HomeWifi", detail(2, 0));
        assertEquals("VLD-000123", detail(3, 0));
        assertEquals("b8:27:eb:00:00:01", detail(3, 1));
        assertEquals("87", detail(3, 3));
    }

    @Test
    public void renamesSetsVolumeAndLanguage() throws Exception {
        settings();
        // The first rename is confirmed with nothing typed and must be refused with the empty-text
        // toast. The second, with Robo typed, must reach the robot as name:Robo, update its state
        // and show in the row.
        row(0, 0).findViewById(R.id.itemDetail).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabs.getString(R.string.chat_empty_text).equals(ShadowToast.getTextOfLatestToast()));
        row(0, 0).findViewById(R.id.itemDetail).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(shadowOf(dialog).getView()).setText("Robo");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Robo".equals(detail(0, 0)));
        assertEquals("name:Robo", robot.received("call_service", "/airos/identity/set_user_param").get(0).getJSONObject("args").getString("data"));
        assertEquals("Robo", robot.state.get("name"));

        SeekBar volume = row(0, 1).findViewById(R.id.progress);
        // Setting the progress alone sends nothing; the change goes out when tracking stops. The
        // listener's onStopTrackingTouch is therefore called by hand, and 30 must reach both the
        // row and the robot.
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitFor(() -> "30".equals(detail(0, 1)));
        assertEquals(30, robot.state.get("volume"));

        row(0, 2).findViewById(R.id.itemDetail).performClick();
        // Item 1 of the language list is Spanish. It must show the language toast and the row
        // text, and reach the robot as es.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> String.format(tabs.getString(R.string.settings_language_toast), "Spanish").equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Spanish".equals(detail(0, 2)));
        assertEquals("es", robot.state.get("language"));
    }

    @Test
    public void configuresTheRobotsWifiAndEndsTheConnection() throws Exception {
        settings();
        row(2, 0).findViewById(R.id.itemDetail).performClick();
        // Waits until both of the robot's networks are listed. Item 1 is Office; confirming
        // "secret" for it must make the robot record Office:secret, finish the activity and start
        // HomeActivity again.
        waitFor(() -> tabs.findViewById(R.id.lvData) instanceof ListView && ((ListView) tabs.findViewById(R.id.lvData)).getAdapter().getCount() == 2);
        ListView networks = tabs.findViewById(R.id.lvData);
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("secret");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Office:secret".equals(robot.state.get("configured")));
        assertTrue(tabs.isFinishing());
        nextStarted(com.vellador.aisoylab.activity.HomeActivity.class);
    }

    /**
     * Shared by the two update tests. An outdated robot gives the settings icon a badge, and
     * confirming the update on the OS-version row must bring back the plain icon.
     */
    private void update() throws Exception {
        settings();
        assertEquals(R.drawable.ic_settings_black_badge1_24dp, settingsIcon());
        row(1, 0).findViewById(R.id.itemDetail).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> R.drawable.ic_settings_black_24dp == settingsIcon());
    }

    @Test
    public void outdatedRobotAboveBuildFourUpdatesItself() throws Exception {
        // With the robot's default OS report of build 5, the app asks the robot to update itself,
        // so the robot's updating flag turns true.
        update();
        waitFor(() -> Boolean.TRUE.equals(robot.state.get("updating")));
        assertEquals(tabs.getString(R.string.updated_process_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outdatedRobotOfBuildFourIsUpdatedOverSsh() throws Exception {
        // Build 4 makes the app run the upgrade over SSH instead. Exactly one command is sent,
        // containing the update, dist-upgrade and reboot steps, and the robot's updating flag is
        // never set.
        robot.state.put("os", "{\"airos-version\":\"5.0.0\",\"build-version\":\"4\"}");
        int before = Host.ssh.commands.size();
        update();
        waitFor(() -> tabs.getString(R.string.updated_process_started).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, Host.ssh.commands.size());
        assertTrue(Host.ssh.commands.get(before).contains("sudo apt-get update -y; sudo apt-get dist-upgrade -y --force-yes; sudo reboot"));
        assertEquals(null, robot.state.get("updating"));
    }
}
