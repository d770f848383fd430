/*
 * Checks how VelladorSettingsModel folds robot replies into its fields. processJson takes a reply
 * body and the service topic it answered, and each topic changes only its own field. The tests
 * cover the name rule for user-parameter lists, the first-entry rule for MAC and IP, and the rule
 * that bad replies change nothing. They also check that set replies apply values staged by the
 * setNext methods, and that the robot's values survive a Parcel round trip.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.vellador.aisoylab.model.VelladorSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void nameIsTheLastNonEmptyNameEntry() {
        VelladorSettingsModel model = new VelladorSettingsModel();
        // The number 3 and the owner entry are skipped, and "name:" with nothing after it is
        // ignored. That leaves Ada then Cy, and Cy wins as the last non-empty one. A later list
        // holding only an empty name leaves Cy in place.
        model.processJson("{\"list\":[\"name:Ada\",3,\"owner:Bob\",\"name:Cy\",\"name:\"]}", "/airos/identity/get_list_user_param");
        assertEquals("Cy", model.getName());
        model.processJson("{\"list\":[\"name:\"]}", "/airos/identity/get_list_user_param");
        assertEquals("Cy", model.getName());
    }

    @Test
    public void firstMacAndIpKeptAndBadRepliesChangeNothing() {
        VelladorSettingsModel model = new VelladorSettingsModel();
        // Only the first element of each list is kept: aa:bb and 10.0.0.5. The later empty list,
        // non-JSON body, string volume and unknown topic must each leave the fields untouched, so
        // volume stays 55 and language stays empty.
        model.processJson("{\"list\":[\"aa:bb\",\"cc:dd\"]}", "/airos/identity/get_mac");
        model.processJson("{\"list\":[\"10.0.0.5\",\"10.0.0.6\"]}", "/airos/identity/get_ip");
        model.processJson("{\"data\":55}", "/airos/audio/get_volume");
        model.processJson("{\"list\":[]}", "/airos/identity/get_mac");
        model.processJson("not json", "/airos/identity/get_ip");
        model.processJson("{\"data\":\"loud\"}", "/airos/audio/get_volume");
        model.processJson("{\"data\":\"es\"}", "/some/unknown/topic");
        assertEquals("aa:bb", model.getMac());
        assertEquals("10.0.0.5", model.getIp());
        assertEquals(55, model.getVolume());
        assertEquals("", model.getLanguage());
    }

    @Test
    public void setRepliesCopyThePendingValues() {
        VelladorSettingsModel model = new VelladorSettingsModel();
        // Staged values apply only when the matching set reply arrives, whatever its body. After
        // the name and volume replies, language is still empty until the set_language reply comes.
        model.setNextName("Robo");
        model.setNextVolume(20);
        model.setNextLanguage("es");
        model.processJson("{}", "/airos/identity/set_user_param");
        model.processJson("{}", "/airos/audio/set_volume");
        assertEquals("Robo", model.getName());
        assertEquals(20, model.getVolume());
        assertEquals("", model.getLanguage());
        model.processJson("{}", "/airos/state/set_language");
        assertEquals("es", model.getLanguage());
    }

    @Test
    public void parcelKeepsTheRobotsValues() throws Exception {
        VelladorSettingsModel model = new VelladorSettingsModel();
        model.processJson("{\"list\":[\"name:Ada\"]}", "/airos/identity/get_list_user_param");
        // This reply's data is a string that itself holds a JSON object. The copy must expose it
        // as an object whose build-version is 5.
        model.processJson("{\"data\":\"{\\\"airos-version\\\":\\\"6.0.0\\\",\\\"build-version\\\":\\\"5\\\"}\"}", "/airos/identity/get_os_version");
        model.processJson("{\"data\":\"87\"}", "/airos/state/battery");
        model.processJson("{\"data\":\"HomeWifi\"}", "/airos/system/get_network_param");
        model.processJson("{\"data\":\"SN1\"}", "/airos/identity/get_serial_number");
        model.processJson("{\"data\":40}", "/airos/audio/get_volume");
        // The data position goes back to 0 so that CREATOR reads from the start of what was
        // written.
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VelladorSettingsModel copy = VelladorSettingsModel.CREATOR.createFromParcel(parcel);
        assertEquals("Ada", copy.getName());
        assertEquals("5", copy.getVersion().getString("build-version"));
        assertEquals("87", copy.getBattery());
        assertEquals("HomeWifi", copy.getNetworkStatus());
        assertEquals("SN1", copy.getSerialNumber());
        assertEquals(40, copy.getVolume());
    }
}
