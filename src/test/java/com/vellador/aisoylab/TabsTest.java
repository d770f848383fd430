/*
 * Drives the MI, botapps and botapp-player screens that TabbarActivity shows after connecting to
 * the robot. Each test connects, waits for the emotion grid that marks the first tab as loaded,
 * then taps a bottom-navigation item. The botapp list and player are reached by chaining botapps()
 * and player(). The player's actions are checked both on screen and through the messages and state
 * the robot records.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarEntry;
import com.vellador.aisoylab.activity.TabbarActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The MI, botapps and botapp player screens of TabbarActivity. */
public class TabsTest extends RobotAppTest {

    /**
     * Waiting for the grid makes sure the default tab has finished loading before another item is
     * tapped.
     */
    private TabbarActivity tab(int item) throws Exception {
        TabbarActivity tabs = connect();
        waitFor(() -> tabs.findViewById(R.id.gridView) != null);
        tabs.findViewById(item).performClick();
        return tabs;
    }

    @Test
    public void miChartDrawsTheRobotsEightValuesWithNames() throws Exception {
        TabbarActivity tabs = tab(R.id.action_mi);
        waitFor(() -> tabs.findViewById(R.id.radarChart) != null);
        RadarChart chart = tabs.findViewById(R.id.radarChart);
        // The chart fills in only after the robot's reply, so the test waits for all eight
        // entries. Entry 0 holds 40 and entry 5 holds 80, which the axis formatter labels as name
        // and value: "interpersonal: 80".
        waitFor(() -> chart.getData().getDataSet().getEntries().size() == 8);
        List<RadarEntry> entries = chart.getData().getDataSet().getEntries();
        assertEquals(40f, entries.get(0).getValue(), 0);
        assertEquals(80f, entries.get(5).getValue(), 0);
        assertEquals("interpersonal: 80", chart.getXAxis().getValueFormatter().getFormattedValue(5, chart.getXAxis()));
        assertEquals(View.GONE, tabs.findViewById(R.id.progress).getVisibility());
    }

    private RecyclerView botapps(TabbarActivity tabs) throws Exception {
        waitFor(() -> tabs.findViewById(R.id.lvData) instanceof RecyclerView);
        RecyclerView list = tabs.findViewById(R.id.lvData);
        // Waits for the holder at position 1 as well as for the count, because the adapter can
        // report two items before their rows are laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    @Test
    public void botappsListsAvailableOnesAndTapOpensPlayer() throws Exception {
        TabbarActivity tabs = tab(R.id.action_botapp);
        RecyclerView list = botapps(tabs);
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("dance", ((TextView) second.findViewById(R.id.tvTitle)).getText());
        assertEquals("Dances to music", ((TextView) second.findViewById(R.id.tvSubtitle)).getText());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary) != null);
        View player = tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary).getView();
        assertEquals("quiz", ((TextView) player.findViewById(R.id.tvTitle)).getText());
    }

    private View player(TabbarActivity tabs) throws Exception {
        RecyclerView list = botapps(tabs);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary) != null);
        View player = tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary).getView();
        // The run and kill buttons are read only after the player hides its progress indicator.
        waitFor(() -> player.findViewById(R.id.progress).getVisibility() == View.GONE);
        return player;
    }

    @Test
    public void playerRunsControlsAndKillsTheBotapp() throws Exception {
        TabbarActivity tabs = tab(R.id.action_botapp);
        View player = player(tabs);
        assertEquals("Questions and answers", ((TextView) player.findViewById(R.id.tvSubtitle)).getText());
        assertEquals(View.VISIBLE, player.findViewById(R.id.run).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.controls).getVisibility());

        // Running the botapp must show kill and the controls, and the robot must then list only
        // quiz as running.
        player.findViewById(R.id.run).performClick();
        waitFor(() -> player.findViewById(R.id.kill).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, player.findViewById(R.id.controls).getVisibility());
        assertEquals("[\"quiz\"]", robot.state.get("running").toString());

        // Answer A and FAIL are each published on /airos5/qr/code, in tap order. Afterwards C and
        // D must be disabled and drawn at alpha 0.25, while B stays enabled.
        for (int id : new int[]{R.id.a, R.id.fail}) player.findViewById(id).performClick();
        waitFor(() -> robot.received("publish", "/airos5/qr/code").size() == 2);
        assertEquals("ANSWER_A", robot.received("publish", "/airos5/qr/code").get(0).getJSONObject("msg").getString("data"));
        assertEquals("FAIL", robot.received("publish", "/airos5/qr/code").get(1).getJSONObject("msg").getString("data"));
        for (int id : new int[]{R.id.c, R.id.d}) {
            assertFalse(player.findViewById(id).isEnabled());
            assertEquals(0.25f, player.findViewById(id).getAlpha(), 0);
        }
        assertTrue(player.findViewById(R.id.b).isEnabled());

        player.findViewById(R.id.kill).performClick();
        waitFor(() -> player.findViewById(R.id.run).getVisibility() == View.VISIBLE);
        assertEquals("[]", robot.state.get("running").toString());

        // Once the start service fails, the next run must show the player error toast. Going back
        // then removes the player fragment and shows the main container again.
        robot.failing.add("/airos/botapp/start");
        player.findViewById(R.id.run).performClick();
        waitFor(() -> tabs.getString(R.string.botapp_player_error).equals(ShadowToast.getTextOfLatestToast()));

        tabs.onBackPressed();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary) == null);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rlContainer).getVisibility());
    }

    @Test
    public void playerKnowsARunningBotappByItsNameAmongOthers() throws Exception {
        // The running list mixes a number and a longer name starting with quiz with quiz itself.
        // The player must still find quiz there and show kill instead of run.
        robot.state.put("running", new JSONArray().put(5).put("quizzes").put("quiz"));
        View player = player(tab(R.id.action_botapp));
        assertEquals(View.VISIBLE, player.findViewById(R.id.kill).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.run).getVisibility());
    }
}
