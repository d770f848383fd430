/*
 * The host's part around the app in Robolectric, for the start command and the tests: the
 * stand-ins of this folder started once, the device's Wi-Fi address, and waiting for the
 * stand-ins' threads while the main looper runs. RBManager is really bound through Robolectric's
 * robolectric.bindRealServices (set in the pom).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

public final class Host {
    public static RobotStandIn robot;
    public static CloudStandIn cloud;
    public static SshStandIn ssh;

    private Host() {
    }

    /** Starts the robot (advertised as Vellador1), cloud and SSH stand-ins, once per JVM. */
    public static synchronized void startStandIns() throws Exception {
        if (robot != null) return;
        robot = new RobotStandIn();
        robot.startAndWait();
        robot.advertise("Vellador1");
        cloud = new CloudStandIn();
        cloud.start();
        ssh = new SshStandIn();
        ssh.start();
    }

    /** A new robot server with the default state, after the last one was powered off. */
    public static void restartRobot() throws Exception {
        robot = new RobotStandIn();
        robot.startAndWait();
    }

    /** The Wi-Fi address WifiManager reports; null for none. */
    public static void setWifiAddress(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
