/*
 * Main screen after a robot connection. A bottom navigation swaps one fragment per tab in
 * flContainer, while secondary screens such as Wi-Fi settings or the botapp player are added over
 * it in flContainerSecondary with a back-stack entry, and the primary layer rlContainer is hidden.
 * Back either pops that secondary screen or, when none is open, stops the robot connection and
 * leaves. Fragments reach the robot through the TabBarFragmentDelegate methods, which pass
 * straight to the AppDelegate singleton. On resume the activity asks the robot for its OS version
 * until one check succeeds, then sets the settings icon from the answer.
 */
package com.vellador.aisoylab.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.vellador.aisoylab.AppDelegate;
import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.dialog.BellyDialog;
import com.vellador.aisoylab.dialog.ChatDialog;
import com.vellador.aisoylab.dialog.MouthDialog;
import com.vellador.aisoylab.dialog.ServosDialog;
import com.vellador.aisoylab.fragment.FragmentVellador;
import com.vellador.aisoylab.fragment.FragmentBotappPlayer;
import com.vellador.aisoylab.fragment.FragmentBotapps;
import com.vellador.aisoylab.fragment.FragmentCodeProjects;
import com.vellador.aisoylab.fragment.FragmentMI;
import com.vellador.aisoylab.fragment.FragmentSettings;
import com.vellador.aisoylab.fragment.FragmentSettingsWifi;
import com.vellador.aisoylab.fragment.TabBarFragmentDelegate;
import com.vellador.aisoylab.model.BotappModel;
import com.vellador.rbmanager.RBUtils;
import com.vellador.rbmanager.msg.IRBMessage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;

public class TabbarActivity extends AppCompatActivity implements
        FragmentSettings.SettingsFragmentListener,
        FragmentBotapps.FragmentBotappsListener,
        FragmentVellador.FragmentVelladorListener,
        TabBarFragmentDelegate
{
    private static final String TAG = "com.vellador.aisoylab.activity.TabbarActivity";
    private static final String SELECTED_ITEM = "SELECTED_ITEM";
    private static final String UPDATE_CHECKED = "UPDATE_CHECKED";

    /**
     * Menu id of the tab being shown. Each selection is compared against it, so reselecting the
     * current tab doesn't rebuild its fragment; it is saved and restored across recreation.
     */
    private int _selectedItem;

    private BottomNavigationView _bottomNavigation;

    /**
     * Becomes true only after a version reply is parsed and compared. Until then every onResume
     * asks again and the receiver keeps handling replies.
     */
    private boolean updateChecked = false;

    /**
     * Opens this screen with no extras; HomeActivity calls it when the socket reports CONNECTED.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TabbarActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onBackPressed()
    {
        // A fragment in the secondary container means a screen from
        // changeToWifiConfigurationScreen or goToBotappPlayScene is open. Showing rlContainer and
        // popping undoes both of the steps that opened it.
        Fragment fragmentSecondary = getSupportFragmentManager().findFragmentById(R.id.flContainerSecondary);
        if(fragmentSecondary != null)
        {
            //hace visible la primera capa del screen
            findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack();
        }
        else
        {
            //cierra la conexion con el bot
            AppDelegate.getInstance().stopConnection();
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Both fields go into the bundle so a recreated activity keeps its tab and doesn't repeat
        // a finished version check.
        savedInstanceState.putInt(SELECTED_ITEM, _selectedItem);
        savedInstanceState.putBoolean(UPDATE_CHECKED, updateChecked);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbar);

        // setup
        _bottomNavigation = findViewById(R.id.bottom_navigation);

        _bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                // The listener always returns true, so the tapped item is shown as selected even
                // when its id matches and nothing is replaced.
                if (_selectedItem != item.getItemId())
                {
                    _selectedItem = item.getItemId();

                    Fragment fragment = null;
                    switch (item.getItemId())
                    {
                        case R.id.action_vellador:
                            fragment = FragmentVellador.newInstance();
                            break;
                        case R.id.action_mi:
                            fragment = FragmentMI.newInstance();
                            break;
                        case R.id.action_botapp:
                            fragment = FragmentBotapps.newInstance();
                            break;
                        case R.id.action_code:
                            fragment = new FragmentCodeProjects();
                            break;
                        case R.id.action_settings:
                            fragment = FragmentSettings.newInstance();
                            break;
                    }

                    // An id outside the five cases leaves fragment null; _selectedItem is still
                    // updated, but the container keeps its current fragment.
                    if (fragment != null) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
                    }
                }

                return true;
            }
        });

        // FragmentVellador is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragments, and adding one here too would stack a second copy.
        if (savedInstanceState == null)
        {
            // Recording the view's default selection means a tap on that already-selected tab does
            // nothing.
            _selectedItem = _bottomNavigation.getSelectedItemId();
            getSupportFragmentManager().beginTransaction().add(R.id.flContainer, FragmentVellador.newInstance()).commit();
        }
        else
        {
            // When the key is missing the fallback is 0, which no menu resource id uses, so the
            // first tap always loads a fragment.
            _selectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0);
            updateChecked = savedInstanceState.getBoolean(UPDATE_CHECKED, false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // register OS version listener
        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction(Utils.RB_SERVICE_GET_AIROS_VERSION);
        // The receiver is registered before the request is sent, so the reply can't arrive with no
        // one listening; onPause unregisters it.
        registerBroadcastRB(updateCheckedReceiver, changeFilter);

        //VERIFY OF UPDATE
        if(!updateChecked)
            callService(Utils.RB_SERVICE_GET_AIROS_VERSION, null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(updateCheckedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the reply to "/airos/identity/get_os_version". It expects a true "result" extra and
     * a "values" JSON string whose "data" field is itself a JSON string holding "build-version" as
     * text. Replies after a finished check, or after the activity starts finishing, are dropped.
     */
    private BroadcastReceiver updateCheckedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(isFinishing() || isDestroyed())
                return;

            if(updateChecked)
                return;

            boolean result = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);

            if(Utils.RB_SERVICE_GET_AIROS_VERSION.equals(intent.getAction()) && result)
            {
                String values = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                if(TextUtils.isEmpty(values)) return;

                try
                {
                    JSONObject thisVersion = AppDelegate.getInstance().getAirosVersion();

                    JSONObject obj = new JSONObject(values);
                    JSONObject dataJson = new JSONObject(obj.getString("data"));

                    // Compares the build version held by AppDelegate with the robot's. For
                    // example, 120 against "118" shows the badge icon, while "120" or higher shows
                    // the plain one.
                    if(thisVersion.getInt("build-version") > Integer.parseInt(dataJson.getString("build-version")))
                    {
                        TabbarActivity.this._bottomNavigation.getMenu().findItem(R.id.action_settings).setIcon(R.drawable.ic_settings_black_badge1_24dp);
                    }
                    else
                    {
                        TabbarActivity.this._bottomNavigation.getMenu().findItem(R.id.action_settings).setIcon(R.drawable.ic_settings_black_24dp);
                    }

                    updateChecked = true;
                }
                catch (Exception ex)
                {
                    // A parse failure leaves updateChecked false, so the next onResume sends the
                    // request again.
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * These TabBarFragmentDelegate calls only forward to AppDelegate.getInstance(), giving
     * fragments a single path to the robot connection.
     */
    @Override
    public void callService(String service, IRBMessage message)
    {
        AppDelegate.getInstance().callService(service, message);
    }

    @Override
    public void advertiseTopic(@NonNull String topic, @NonNull String topicType)
    {
        AppDelegate.getInstance().advertiseTopic(topic, topicType);
    }

    @Override
    public void unadvertiseTopic(@NonNull String topic)
    {
        AppDelegate.getInstance().unadvertiseTopic(topic);
    }

    @Override
    public void publishTopic(@NonNull String topic, @NonNull IRBMessage message)
    {
        AppDelegate.getInstance().publishTopic(topic, message);
    }

    @Nullable
    @Override
    public BottomNavigationView getBottomNavigationView()
    {
        return _bottomNavigation;
    }

    /*
    * registra un broadcast receiver
    * @param receiver broadcast receiver
    * @param filter intent filter
     */
    @Override
    public void registerBroadcastRB(BroadcastReceiver receiver, IntentFilter filter)
    {
        // The receiver is registered on this activity's context, so each one needs a matching
        // unregisterBroadcastRB before the activity is destroyed.
        registerReceiver(receiver, filter);

    }

    /*
    * desregistra un broadcast receiver
    * @param receiver broadcast receiver
     */
    @Override
    public void unregisterBroadcastRB(BroadcastReceiver receiver)
    {
        unregisterReceiver(receiver);
    }

    @Override
    public void changeToWifiConfigurationScreen()
    {
        // Stacks the Wi-Fi settings fragment over the tabs with a back-stack entry; onBackPressed
        // later shows rlContainer again and pops it.
        getSupportFragmentManager().beginTransaction().add(R.id.flContainerSecondary, FragmentSettingsWifi.newInstance()).addToBackStack(null).commit();
        //oculta el primer screen
        findViewById(R.id.rlContainer).setVisibility(View.GONE);
    }

    @Override
    public void onFragmentPopBackStack()
    {
        // Routes a fragment's own close request through onBackPressed, so with no secondary screen
        // open it also stops the connection and leaves.
        onBackPressed();
    }

    @Override
    public void stopConnection()
    {
        ((AppDelegate)getApplicationContext()).stopConnection();
        // Unlike onBackPressed, this always ends the connection and finishes, whatever secondary
        // screen is open.
        finish();
    }

    @Override
    public void showServosDialog()
    {
        // Each call creates a new dialog instance under the empty tag, so repeated calls show
        // separate dialogs.
        ServosDialog dialog = new ServosDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void showBellyDialog()
    {
        BellyDialog dialog = new BellyDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void showMouthDialog()
    {
        MouthDialog dialog = new MouthDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void showChatDialog()
    {
        ChatDialog dialog = new ChatDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void goToBotappPlayScene(BotappModel model)
    {
        // Same overlay pattern as changeToWifiConfigurationScreen, with the player fragment built
        // from the given model.
        getSupportFragmentManager().beginTransaction().add(R.id.flContainerSecondary, FragmentBotappPlayer.newInstance(model)).addToBackStack(null).commit();

        //oculta el primer screen
        findViewById(R.id.rlContainer).setVisibility(View.GONE);
    }
}
