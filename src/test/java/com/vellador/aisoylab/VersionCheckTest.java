/*
 * Checks that the app fetches the latest OS version from the cloud server at start, caches it in
 * default shared preferences, and badges the settings tab when a connected robot reports an older
 * build. Tests poll with waitFor so that background work and the main looper both make progress.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vellador.aisoylab.activity.HomeActivity;
import com.vellador.aisoylab.activity.TabbarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

public class VersionCheckTest extends RobotAppTest {

    private static String stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("AppDelegateAirosVersion", null);
    }

    private static int settingsIcon(TabbarActivity tabs) {
        BottomNavigationView nav = tabs.findViewById(R.id.bottom_navigation);
        // getCreatedFromResId gives the drawable resource the icon was built from, so the tests
        // compare resource ids, not drawables.
        return shadowOf(nav.getMenu().findItem(R.id.action_settings).getIcon()).getCreatedFromResId();
    }

    private TabbarActivity connectWithRobotBuild(String build) throws Exception {
        // Only build-version varies; the robot answers get_os_version from this state entry, so it
        // must be set before connecting.
        robot.state.put("os", "{\"airos-version\":\"6.0.0\",\"build-version\":\"" + build + "\"}");
        TabbarActivity tabs = connect();
        waitFor(() -> !robot.received("call_service", "/airos/identity/get_os_version").isEmpty());
        return tabs;
    }

    @Test
    public void cloudVersionCachedAndOlderRobotGetsBadge() throws Exception {
        start(HomeActivity.class, null);
        waitFor(() -> stored() != null);
        assertEquals(6, new JSONObject(stored()).getInt("build-version"));
        assertEquals(6, AppDelegate.getInstance().getAirosVersion().getInt("build-version"));

        TabbarActivity tabs = connectWithRobotBuild("5");
        waitFor(() -> settingsIcon(tabs) == R.drawable.ic_settings_black_badge1_24dp);
    }

    @Test
    public void robotAsNewAsCloudKeepsPlainIcon() throws Exception {
        start(HomeActivity.class, null);
        waitFor(() -> stored() != null);
        TabbarActivity tabs = connectWithRobotBuild("6");
        // A condition that never holds just runs the looper for 500 ms, giving a badge time to
        // appear before the plain icon is asserted.
        Host.waitFor(() -> false, 500);
        assertEquals(R.drawable.ic_settings_black_24dp, settingsIcon(tabs));
    }

    @Test
    public void cloudDownFallsBackToBuiltInVersion() throws Exception {
        // The finally block restarts the cloud server, since Host starts it only once per JVM and
        // later tests need it.
        Host.cloud.stop();
        try {
            start(HomeActivity.class, null);
            Host.waitFor(() -> false, 1500);
            assertNull(stored());
            // With no fetched value cached, the app falls back to its built-in build 3.
            assertEquals(3, AppDelegate.getInstance().getAirosVersion().getInt("build-version"));
        } finally {
            Host.cloud.start();
        }
    }
}
