/*
 * Drives the Vellador tab of TabbarActivity against the robot: the emotion grid, the minimum-age
 * rule, and the servo, belly, mouth and chat dialogs. vellador() connects and waits until the
 * progress indicator is gone and the robot has been asked for its emotion. openDialog() taps a
 * button and waits until the dialog fragment found under the empty tag has a view. Each check
 * pairs what the screen shows with what the robot received or keeps in its state. The age and
 * servo tests also cover the activity being covered and brought back.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.vellador.aisoylab.activity.TabbarActivity;
import com.vellador.aisoylab.adapter.AdapterVelladorEmotions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class VelladorTabTest extends RobotAppTest {

    private TabbarActivity tabs;

    private TabbarActivity vellador() throws Exception {
        tabs = connect();
        waitFor(() -> tabs.findViewById(R.id.progress) != null && tabs.findViewById(R.id.progress).getVisibility() == View.GONE
                && !robot.received("call_service", "/airos/performance/get_emotion").isEmpty());
        return tabs;
    }

    private View openDialog(int button) throws Exception {
        tabs.findViewById(button).performClick();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("") != null
                && ((DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("")).getView() != null);
        return ((DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("")).getView();
    }

    /**
     * Dispatches one event at the given view coordinates, with equal down and event times, then
     * recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Clicks a list item using a freshly built row view, and passes the position again as the item
     * id.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Counts the call_service messages the robot has received for one service, which the tests use
     * as the number of app calls.
     */
    private int replies(String service) {
        return robot.received("call_service", service).size();
    }

    @Test
    public void emotionGridShowsRobotEmotionAndTapSetsAnother() throws Exception {
        vellador();
        GridView grid = tabs.findViewById(R.id.gridView);
        AdapterVelladorEmotions adapter = (AdapterVelladorEmotions) grid.getAdapter();
        // Position 6 is neutral, the robot's starting emotion. Tapping position 0 must set happy
        // on the robot and leave the grid enabled.
        waitFor(() -> adapter.getCurrentItemSelected() == 6); // neutral
        assertTrue(grid.isEnabled());

        grid.performItemClick(null, 0, 0);
        waitFor(() -> adapter.getCurrentItemSelected() == 0);
        assertEquals("happy", robot.state.get("emotion"));
        assertTrue(grid.isEnabled());
    }

    @Test
    public void youngRobotGreysTheScreenUntilItIsOldEnough() throws Exception {
        // An age of 1 must show the minimum-age toast, turn the content light grey and disable its
        // parent.
        robot.state.put("age", 1);
        vellador();
        waitFor(() -> tabs.getString(R.string.min_age_error).equals(ShadowToast.getTextOfLatestToast()));
        View content = tabs.findViewById(R.id.rlCont);
        assertEquals(Color.LTGRAY, ((ColorDrawable) content.getBackground()).getColor());
        assertFalse(((View) content.getParent()).isEnabled());

        // the robot has grown up when the user comes back: its age reply takes the grey away
        cover(tabs);
        robot.state.put("age", 2);
        bringBack(tabs);
        // The second age query comes from the app resuming. With age 2, the grey background must
        // go and the parent must be enabled again.
        waitFor(() -> replies("/kik/life/get_age") == 2 && content.getBackground() == null);
        assertTrue(((View) content.getParent()).isEnabled());
    }

    @Test
    public void servosReadInTurnAndMoveOnRelease() throws Exception {
        vellador();
        View dialog = openDialog(R.id.btnServos);
        SeekBar h = dialog.findViewById(R.id.skH), el = dialog.findViewById(R.id.skEL);
        SeekBar eb = dialog.findViewById(R.id.skEB), v = dialog.findViewById(R.id.skV);
        // The four positions are read one at a time in a fixed order, each shown as reply times
        // 100: 0.5 gives 50 and 0.4 gives 40. The test also waits until the eyelid slider is
        // enabled.
        waitFor(() -> replies("/airos/servo/get_pos") == 4 && v.getProgress() == 40 && el.isEnabled());
        List<String> order = new ArrayList<>();
        for (JSONObject m : robot.received("call_service", "/airos/servo/get_pos")) order.add(m.getJSONObject("args").getString("servo"));
        assertEquals(List.of("head_h", "eyelids", "eyebrows", "head_v"), order);
        assertArrayEquals(new int[]{50, 30, 70, 40}, new int[]{h.getProgress(), el.getProgress(), eb.getProgress(), v.getProgress()});

        waitFor(() -> el.getHeight() > 0);
        // A touch a quarter of the way down the eyelid slider gives about 75, so its top is the
        // high end. Only the release sends a move, exactly one, with the position at progress/100.
        touch(el, MotionEvent.ACTION_DOWN, el.getWidth() / 2f, el.getHeight() * 0.25f);
        touch(el, MotionEvent.ACTION_UP, el.getWidth() / 2f, el.getHeight() * 0.25f);
        waitFor(() -> replies("/airos/servo/move") == 1 && el.isEnabled());
        JSONObject move = robot.received("call_service", "/airos/servo/move").get(0).getJSONObject("args");
        assertEquals("eyelids", move.getString("servo"));
        assertEquals(el.getProgress() / 100.0, move.getDouble("position"), 0.001);
        assertEquals(75, el.getProgress(), 1);

        // the app leaves and comes back with the dialog open: the reads start again from head_h
        cover(tabs);
        // While the activity is covered, head_v on the robot becomes 0.9. Coming back must restart
        // the chain from head_h with four more reads, and the slider must show 90.
        robot.state.put("servo:head_v", 0.9);
        bringBack(tabs);
        waitFor(() -> replies("/airos/servo/get_pos") == 8 && v.getProgress() == 90);
        assertEquals("head_h", robot.received("call_service", "/airos/servo/get_pos").get(4).getJSONObject("args").getString("servo"));
    }

    @Test
    public void bellyShowsRobotColourAndSetsPickedOne() throws Exception {
        vellador();
        ViewGroup dialog = (ViewGroup) openDialog(R.id.btnBelly);
        View wheel = dialog.getChildAt(0);
        View selected = ((ViewGroup) dialog.getChildAt(1)).getChildAt(0);
        // The belly must first show the robot's colour, rgb 0,128,255, in the strip under the
        // wheel.
        waitFor(() -> wheel.isEnabled() && ((ColorDrawable) selected.getBackground()).getColor() == Color.rgb(0, 128, 255));

        waitFor(() -> wheel.getWidth() > 0 && wheel.getHeight() > 0);
        assertTrue("the strip of the selected colour shows", selected.getHeight() > 0);
        // One pixel inside the right rim, where hue is 0. The colour sent must be red 255 with
        // green and blue under 10, and the robot must store that red.
        float right = wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 1;
        touch(wheel, MotionEvent.ACTION_DOWN, right, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_UP, right, wheel.getHeight() / 2f);
        waitFor(() -> replies("/airos/color/set_rgb") == 1 && wheel.isEnabled());
        JSONObject set = robot.received("call_service", "/airos/color/set_rgb").get(0).getJSONObject("args");
        assertEquals(255, set.getInt("red"));
        assertTrue(set.getInt("green") < 10 && set.getInt("blue") < 10);
        assertEquals(set.getInt("red"), ((int[]) robot.state.get("rgb"))[0]);
    }

    @Test
    public void mouthDrawsImagesAndWritesText() throws Exception {
        vellador();
        View dialog = openDialog(R.id.btnMouth);
        ListView images = dialog.findViewById(R.id.lvData);
        // Three images are listed, and item 1 must draw heart on the robot's display.
        waitFor(() -> images.getAdapter().getCount() == 3);
        click(images, 1);
        waitFor(() -> "image:heart".equals(robot.state.get("display")));

        EditText text = dialog.findViewById(R.id.etDraw);
        // Empty text must give the empty-text toast and send no write. Hello must be written as
        // text:Hello and the field cleared. A failing write must show the mouth error toast.
        dialog.findViewById(R.id.btnDraw).performClick();
        assertEquals(tabs.getString(R.string.mouth_empty_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, replies("/airos/display/write"));

        text.setText("Hello");
        dialog.findViewById(R.id.btnDraw).performClick();
        waitFor(() -> "text:Hello".equals(robot.state.get("display")) && text.getText().length() == 0);

        robot.failing.add("/airos/display/write");
        text.setText("Again");
        dialog.findViewById(R.id.btnDraw).performClick();
        waitFor(() -> tabs.getString(R.string.mouth_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chatSaysTextAndPlaysThenStopsSounds() throws Exception {
        vellador();
        View dialog = openDialog(R.id.btnChat);
        EditText text = dialog.findViewById(R.id.etDraw);
        // Chat follows the same empty-text rule; otherwise the robot says the text and the field
        // clears.
        dialog.findViewById(R.id.btnDraw).performClick();
        assertEquals(tabs.getString(R.string.chat_empty_text), ShadowToast.getTextOfLatestToast());
        text.setText("Hi there");
        dialog.findViewById(R.id.btnDraw).performClick();
        waitFor(() -> "Hi there".equals(robot.state.get("said")) && text.getText().length() == 0);

        ListView sounds = dialog.findViewById(R.id.lvData);
        waitFor(() -> sounds.getAdapter().getCount() == 3);
        // Tapping sound 1 must play ding exactly once.
        click(sounds, 1);
        waitFor(() -> "ding".equals(robot.state.get("playing")) && replies("/airos/audio/play") == 1);
        int stops = replies("/airos/audio/stop_all");
        // Lets about 300 ms pass before tapping the same sound again. That second tap must call
        // stop_all once, end playing, and not play the sound a second time.
        Thread.sleep(200);
        standin.Host.waitFor(() -> false, 100);
        click(sounds, 1);
        waitFor(() -> replies("/airos/audio/stop_all") == stops + 1 && !robot.state.containsKey("playing"));
        assertEquals(1, replies("/airos/audio/play"));
    }
}
