/*
 * Robolectric tests of the home screen. The manifest's launcher intent opens HomeActivity, and the
 * robot list shows the advertised robot's name and address. The list empties when the robot
 * withdraws, and stays empty when there is no Wi-Fi address. The process binds to the Wi-Fi
 * network even when a network without info is listed before it. A tap shows a progress dialog
 * until the tabs screen opens.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.activity.HomeActivity;
import com.vellador.aisoylab.activity.TabbarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends RobotAppTest {

    @Test
    public void launcherFromManifestShowsTitleAndRobotList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent through the package manager checks that the manifest names
        // HomeActivity as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity home = start(HomeActivity.class, launch);

        assertEquals("Vellador", ((Toolbar) home.findViewById(R.id.appbar)).getTitle());
        RecyclerView list = home.findViewById(R.id.list);
        // The list fills after discovery, so the test waits for the single advertised robot.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void findsRobotByNameAndIpAndDropsItWhenLost() throws Exception {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Vellador1", ((android.widget.TextView) row.findViewById(R.id.tvName)).getText());
        assertEquals("127.0.0.1", ((android.widget.TextView) row.findViewById(R.id.tvIp)).getText());
        assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());

        // withdraw removes the robot from discovery; the finally block advertises it again under
        // the same name so later tests find it.
        robot.withdraw();
        try {
            waitFor(() -> list.getAdapter().getItemCount() == 0);
            assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
        } finally {
            robot.advertise("Vellador1");
        }
    }

    @Test
    public void noWifiAddressShowsEmptyText() throws Exception {
        // With no Wi-Fi address, the list has no rows right after start and the empty text is
        // shown.
        standin.Host.setWifiAddress(null);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void networkGoneSinceTheListingIsPassedOverForWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = null;
        // Finds the Wi-Fi network so it can be compared with the network bound once the home
        // screen opens.
        for (Network n : cm.getAllNetworks()) if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) wifi = n;
        // the mobile network, listed before Wi-Fi, has disconnected: it is still listed, without info
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(0), null);
        home();
        // Binding must skip the entry without info and reach the Wi-Fi network found above.
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void tapConnectsWithProgressAndOpensTabs() throws Exception {
        HomeActivity home = home();
        tapRow(home, 0);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A ProgressDialog must be showing straight after the tap, and must be closed once the
        // tabs open with a Connected toast.
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());

        nextStarted(TabbarActivity.class);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertTrue(!progress.isShowing());
        waitFor(() -> !robot.connections().isEmpty());
    }
}
