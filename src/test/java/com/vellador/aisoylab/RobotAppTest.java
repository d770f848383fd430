package com.vellador.aisoylab;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.activity.HomeActivity;
import com.vellador.aisoylab.activity.TabbarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.RobotStandIn;

/**
 * The app as a user runs it against the stand-ins of stubs/hosts: HomeActivity lists the robot,
 * a tap connects, TabbarActivity opens from the intent the app started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobotAppTest {
    protected RobotStandIn robot;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        Host.startStandIns();
        robot = Host.robot;
        robot.reset();
        Host.setWifiAddress("127.0.0.1");
    }

    @After
    public void stopHost() throws Exception {
        AppDelegate.getInstance().stopConnection();
        for (ActivityController<?> c : controllers) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        robot.dropConnections();
        // A connection the app already closed may linger on the robot's side a while.
        Host.waitFor(() -> robot.connections().isEmpty(), 3000);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Host.waitFor(condition, 15000));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Pauses and stops an activity started here, as another one covers it. */
    protected void cover(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) c.pause().stop();
        }
    }

    /** Brings back an activity that cover() stopped, as the user returns to it. */
    protected void bringBack(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) c.restart().resume();
        }
    }

    protected static Intent nextStarted(Class<?> type) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** HomeActivity with the robot listed. */
    protected HomeActivity home() throws InterruptedException {
        HomeActivity home = start(HomeActivity.class, null);
        RecyclerView list = home.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        return home;
    }

    protected static void tapRow(Activity home, int position) {
        RecyclerView list = home.findViewById(R.id.list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
    }

    /** Taps the robot in HomeActivity and opens TabbarActivity once the app starts it. */
    protected TabbarActivity connect() throws InterruptedException {
        HomeActivity home = home();
        tapRow(home, 0);
        Intent tabs = nextStarted(TabbarActivity.class);
        assertNotNull(tabs);
        cover(home);
        return start(TabbarActivity.class, tabs);
    }
}
