/*
 * Checks three parts of the Vellador tab with no robot: the emotion adapter's
 * pending-then-confirmed selection, the order in which VelladorServosModel reads servos, and how
 * HSVColorWheel turns touches into colours. Each test builds its object directly on the
 * Robolectric application context and drives it through public methods.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.vellador.aisoylab.adapter.AdapterVelladorEmotions;
import com.vellador.aisoylab.model.EServo;
import com.vellador.aisoylab.model.VelladorServosModel;
import com.vellador.aisoylab.view.HSVColorWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelladorRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the emotion image's background colour at a position, or null if it has none. The
     * cast expects any background there to be a plain ColorDrawable.
     */
    private Integer background(AdapterVelladorEmotions adapter, int position) {
        Drawable d = adapter.getView(position, null, new FrameLayout(context)).findViewById(R.id.ivEmotion).getBackground();
        return d == null ? null : ((ColorDrawable) d).getColor();
    }

    @Test
    public void emotionPendingThenConfirmed() {
        AdapterVelladorEmotions adapter = new AdapterVelladorEmotions(context, new Rect());
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        assertEquals(12, adapter.getCount());

        // "sad" selects position 1, and an unknown name leaves that unchanged.
        // selectNextEmotion(4) marks 4 as pending in the accent colour while 1 keeps primary. Once
        // emotionSettedCorrectly runs, 4 becomes current in primary and 1 loses its background.
        adapter.selectEmotion("sad");
        adapter.selectEmotion("no such emotion");
        assertEquals(1, adapter.getCurrentItemSelected());
        adapter.selectNextEmotion(4);
        assertEquals(accent, (int) background(adapter, 4));
        assertEquals(primary, (int) background(adapter, 1));

        adapter.emotionSettedCorrectly();
        assertEquals(4, adapter.getCurrentItemSelected());
        assertEquals(primary, (int) background(adapter, 4));
        assertNull(background(adapter, 1));
    }

    @Test
    public void servoChainGoesHeadEyelidsEyebrowsHeadThenStops() {
        VelladorServosModel model = new VelladorServosModel();
        List<String> asked = new ArrayList<>();
        boolean more = true;
        // Reply i is fed as i/10, so head_h gets 0.0, eyelids 0.1, eyebrows 0.2 and head_v 0.3.
        // The model returns false after the fourth reply, which ends the loop, and EServo.v then
        // holds 0.3.
        for (int i = 0; more; i++) {
            asked.add(model.getCurrentServoName());
            more = model.processResponseOfGetPosition(i / 10.0);
        }
        assertEquals(List.of("head_h", "eyelids", "eyebrows", "head_v"), asked);
        assertEquals(0.3, model.getServoPos(EServo.v), 0);

        // Index 2 is the eyebrows servo; updateValues must copy 0.42 into its position.
        model.setSettedServoValues(2, 0.42f);
        model.updateValues();
        assertEquals(0.42, model.getServoPos(EServo.eb), 1e-6);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void wheelColourFollowsTouchAndLiftSetsIt() {
        HSVColorWheel wheel = new HSVColorWheel(context);
        // Lays the wheel out as a 200 by 200 square, so the centre is (100,100) and the rim is 100
        // pixels out.
        wheel.layout(0, 0, 200, 200);
        List<Integer> colours = new ArrayList<>();
        int[] sets = {0};
        wheel.setListener(new HSVColorWheel.OnColorWheelChangeColorListener() {
            @Override
            public void colorSelected(int color) {
                colours.add(color);
            }

            @Override
            public void setBellyColor() {
                sets[0]++;
            }
        });

        // The centre gives white, the right edge (200,100) gives red (hue 0), the top gives hue 90
        // at full saturation, and the left edge gives cyan (hue 180). Hue therefore grows
        // anticlockwise from the right. Every touch reports a colour, but only lifting the finger
        // calls setBellyColor.
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_MOVE, 200, 100);
        touch(wheel, MotionEvent.ACTION_MOVE, 100, 0);
        assertEquals(0, sets[0]);
        touch(wheel, MotionEvent.ACTION_UP, 0, 100);
        assertEquals(List.of(Color.WHITE, Color.RED, Color.HSVToColor(new float[]{90, 1, 1}), Color.CYAN), colours);
        assertEquals(1, sets[0]);

        // A disabled wheel must report no colour and set nothing.
        wheel.setEnabled(false);
        touch(wheel, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(4, colours.size());
        assertEquals(1, sets[0]);
    }
}
