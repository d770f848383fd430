/*
 * Plain model tests run under Robolectric, which supplies a working Parcel. VelladorMIModel must
 * parse name:value strings into fixed slots and track the smallest and largest values. BotappModel
 * must read its fields and topics from JSON and keep them through a parcel round trip.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.vellador.aisoylab.model.BotappModel;
import com.vellador.aisoylab.model.VelladorMIModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Writes the value, rewinds to position 0 and reads it back; without the rewind the creator
     * would start reading at the end of the data.
     */
    private static <T extends android.os.Parcelable> T roundTrip(T value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void miModelParsesNameValueAndTracksMinAndMax() {
        // Three slots are filled out of order, and the minimum and maximum follow the values, here
        // 12 and 70.
        VelladorMIModel model = new VelladorMIModel(3);
        model.addItem("logical:55.5", 0);
        model.addItem("musical:12", 2);
        model.addItem("spatial:70", 1);
        // The stored name is the name, a colon, a space and the value, so logical:55.5 becomes
        // logical: 55.5.
        assertEquals("logical: 55.5", model.getItem(0)._name);
        assertEquals(70f, model.getItem(1)._value, 0);
        assertEquals(12f, model.getMinValue(), 0);
        assertEquals(70f, model.getMaxValue(), 0);
        // Index 3 is past the three slots and gives null rather than an exception.
        assertNull(model.getItem(3));
        try {
            // A string with no colon throws ArrayIndexOutOfBoundsException, and slot 0 keeps its
            // earlier item.
            model.addItem("nocolon", 0);
            throw new AssertionError("expected a failure");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertEquals("logical: 55.5", model.getItem(0)._name);
        }
    }

    @Test
    public void botappFromJsonKeepsOnlyStringTopicsAndSurvivesParcel() throws Exception {
        // Topics are kept only when their value is a string: the numeric step and the null B come
        // out null, as do the absent stop and C.
        BotappModel full = new BotappModel(new JSONObject("{\"name\":\"quiz\",\"short_description\":\"s\","
                + "\"long_description\":\"l\",\"available\":true,\"buttons\":{\"control\":{\"fail\":\"F\",\"step\":3,"
                + "\"repeat\":\"R\"},\"response\":{\"A\":\"a\",\"B\":null,\"D\":\"d\"}}}"));
        assertTrue(full.isAvailable());
        assertEquals("F", full.getFailTopic());
        assertNull(full.getStepTopic());
        assertNull(full.getStopTopic());
        assertNull(full.getBTopic());
        assertNull(full.getCTopic());
        assertEquals("d", full.getDTopic());

        // The parcelled copy must keep the name, description, availability and topics, null ones
        // included.
        BotappModel copy = roundTrip(full, BotappModel.CREATOR);
        assertEquals("quiz", copy.getName());
        assertEquals("l", copy.getLongDescription());
        assertTrue(copy.isAvailable());
        assertEquals("R", copy.getRepeatTopic());
        assertEquals("a", copy.getATopic());
        assertNull(copy.getStepTopic());

        // available counts only as a boolean true, so the string maybe gives false; missing
        // descriptions and topics come out null.
        BotappModel bare = new BotappModel(new JSONObject("{\"name\":\"x\",\"available\":\"maybe\"}"));
        assertEquals("x", bare.getName());
        assertFalse(bare.isAvailable());
        assertNull(bare.getShortDescription());
        assertNull(bare.getATopic());
    }
}
