/*
 * Shows the robot's settings in an expandable list whose groups stay open, and lets the user
 * rename the robot, change its volume or language, open the Wi-Fi screen, or start an update. On
 * each resume it registers one broadcast receiver with the host delegate for the getter and setter
 * service actions, then calls every getter service. Each reply broadcast passes successful values
 * to the adapter, refreshes the list and hides the progress bar. Setters show the progress bar,
 * record the pending name or language in the adapter's model, and call a service through the same
 * delegate. The model survives recreation through the saved-instance bundle.
 */
package com.vellador.aisoylab.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterSettingsExpandibleList;
import com.vellador.aisoylab.model.VelladorSettingsModel;
import com.vellador.aisoylab.rb_messages.SetBoolMessage;
import com.vellador.aisoylab.rb_messages.SetIntMessage;
import com.vellador.aisoylab.rb_messages.SetStringGetStringMessage;
import com.vellador.aisoylab.rb_messages.SetStringMessage;
import com.vellador.rbmanager.RBUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.util.Properties;

/**
 * Serves both as the list's child-click listener and as the adapter's delegate, so the adapter's
 * callbacks reach the click, volume and update methods below.
 */
public class FragmentSettings extends Fragment implements ExpandableListView.OnChildClickListener,
        AdapterSettingsExpandibleList.SettingsAdapterDelegate {
    public static final String TAG = FragmentSettings.class.getName();

    /**
     * Set in onAttach from the host context and cleared again in onDetach.
     */
    private SettingsFragmentListener _listenerFragmentListener;
    /**
     * The same host object, cast in onAttach. Every service call, broadcast registration and back
     * navigation goes through it.
     */
    private TabBarFragmentDelegate _tabBarFragmentDelegate;

    private View _view;
    private ExpandableListView _listView;
    private AdapterSettingsExpandibleList _adapter;
    /**
     * Created once in onViewCreated and reused across resume and pause cycles, so registration and
     * unregistration always refer to the same instance.
     */
    private BroadcastReceiver _breceiver;
    /**
     * Getter service names called on every resume, filled in onCreateView. They must match the
     * getter actions added to the filter in onResume.
     */
    private String[] services_getters;
    /**
     * Shown while a service call is pending and hidden by the receiver when any reply arrives.
     */
    private ProgressBar _progressBar;

    /**
     * Attaches an empty arguments bundle, which this fragment never reads.
     */
    public static FragmentSettings newInstance() {
        FragmentSettings fragment = new FragmentSettings();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement this interface, or onAttach throws.
     */
    public interface SettingsFragmentListener {
        void changeToWifiConfigurationScreen();
    }

    /**
     * The navigation arrow hands back navigation to the host through onFragmentPopBackStack.
     */
    private void setupToolbar() {
        Toolbar toolbar = _view.findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tabBarFragmentDelegate.onFragmentPopBackStack();
            }
        });
    }

    /**
     * Fires all getter services one after another without waiting for replies, which arrive later
     * as broadcasts. A fresh model is created first if none exists, so the adapter has a model
     * before the replies come in.
     */
    private void callServiceGetters() {
        if (_adapter.getModel() == null) {
            _adapter.setModel(new VelladorSettingsModel());
        }
        // Shows the spinner. The first reply broadcast hides it again, even if other getter
        // replies are still pending.
        enableView(false);

        for (String service : services_getters) {
            SetStringGetStringMessage data = null;
            // Only the network-name getter takes an argument, asking for the "essid" field. All
            // other getters pass a null message.
            if (service.equals(Utils.RB_SERVICE_GET_NETWORK_NAME)) {
                data = new SetStringGetStringMessage();
                data.data = "essid";
            }
            _tabBarFragmentDelegate.callService(service, data);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. True hides the progress bar and
     * false shows it. getActivity() must be non-null, so the fragment must be attached.
     */
    private void enableView(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) _progressBar.setVisibility(View.GONE);
                else _progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void clickConfigureWifi() {
        _listenerFragmentListener.changeToWifiConfigurationScreen();
    }

    @Override
    public void clickSetLanguage() {
        // Index 1 of the robot_languages array selects Spanish ("es") and any other index selects
        // English ("en"). For example, tapping the second entry gives which = 1 and sends "es".
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = null;
                String lang = null;

                if (which != 1) {
                    lang = "en";
                    text = "English";
                } else {
                    lang = "es";
                    text = "Spanish";
                }

                SetStringMessage data = new SetStringMessage();
                data.data = lang;
                data.wait = true;

                // The chosen code is written into the adapter's model before the service call goes
                // out.
                _adapter.setNextLanguageToModel(lang);
                enableView(false);
                _tabBarFragmentDelegate.callService(Utils.RB_SERVICE_SET_LANGUAGE, data);

                final Context context = getActivity();
                // The toast fills the string resource with the English name of the language, for
                // example "Spanish".
                Toast.makeText(context, String.format(context.getString(R.string.settings_language_toast), text), Toast.LENGTH_LONG)
                        .show();
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_language_dialog_title)
                .setItems(R.array.robot_languages, listener)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    @Override
    public void updateRobot(final boolean useSsh) {
        final Activity activity = this.getActivity();
        // Returns early when the activity is missing, finishing or destroyed, since a dialog can't
        // be shown on it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Airos");

        // Setting Dialog Message
        alertDialog.setMessage(R.string.settings_outdated);

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Restores the plain settings icon in the bottom navigation once the user agrees
                // to update.
                _tabBarFragmentDelegate.getBottomNavigationView().getMenu().findItem(R.id.action_settings).setIcon(R.drawable.ic_settings_black_24dp);
                // Without SSH, the update is requested as a service call with data true and no
                // wait. The "started" toast appears without any reply.
                if (!useSsh) {
                    Toast.makeText(getActivity(), R.string.updated_process_started, Toast.LENGTH_LONG).show();
                    SetBoolMessage data = new SetBoolMessage();
                    data.data = true;
                    data.wait = false;
                    _tabBarFragmentDelegate.callService(Utils.RB_VELLADOR_SERVICE_UPDATE, data);
                } else {
                    _progressBar.setVisibility(View.VISIBLE);
                    // The SSH path shows the spinner and runs SshUpdater in the background, using
                    // the model's IP as host and the user name and password given here.
                    new SshUpdater("pi", "raspberry") {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // onPostExecute runs on the UI thread. These checks skip UI work when
                            // the activity is finishing or destroyed, or the fragment has no view.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            if (getView() == null) return;
                            _progressBar.setVisibility(View.GONE);
                            // The identity comparison with Boolean.TRUE holds because
                            // doInBackground only returns the Boolean.TRUE or Boolean.FALSE
                            // constants.
                            if (result == Boolean.TRUE) {
                                Toast.makeText(getActivity(), R.string.updated_process_started, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.updated_process_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(_adapter.getModel().getIp());
                }
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void clickSetName() {
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The hint shows the current name from the model.
        input.setHint(_adapter.getModel().getName());

        String title = getString(R.string.settings_dialog_name_title);
        String message = getString(R.string.settings_dialog_name_message);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.dialog_button_ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                String name = input.getText().toString();
                                // Empty input shows a toast and sends nothing. The dialog still
                                // closes, because AlertDialog buttons dismiss it.
                                if (name.isEmpty()) {
                                    Toast.makeText(getActivity(), getString(R.string.chat_empty_text), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                enableView(false);
                                _adapter.getModel().setNextName(name);
                                SetStringMessage data = new SetStringMessage();
                                // The name is sent as a key-value pair, so entering "Robo" sends
                                // "name:Robo".
                                data.data = "name:" + name;
                                data.wait = false;
                                _tabBarFragmentDelegate.callService(Utils.RB_SERVICE_SET_USERPARAMS, data);
                            }

                        }
                )
                .setNegativeButton(getActivity().getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        }
                )
                .create();
        dialog.show();
    }

    @Override
    public void changeVolume(int volume) {
        // Unlike the name and language setters, nothing is written to the model here. The list
        // only changes when the SET_VOLUME reply reaches the adapter.
        this.enableView(false);
        SetIntMessage data = new SetIntMessage();
        data.data = volume;
        data.wait = true;
        _tabBarFragmentDelegate.callService(Utils.RB_SERVICE_SET_VOLUME, data);
    }

    @Override
    @Nullable
    public BottomNavigationView getBottomNavigationView() {
        // Returns null until a delegate has been attached.
        if (_tabBarFragmentDelegate != null) {
            return _tabBarFragmentDelegate.getBottomNavigationView();
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's current model, which onCreateView restores.
        outState.putParcelable(VelladorSettingsModel.class.getName(), _adapter.getModel());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement both interfaces, so a wrong host activity fails as soon
        // as it attaches.
        if (context instanceof SettingsFragmentListener) {
            _listenerFragmentListener = (SettingsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SettingsFragmentListener");
        }

        if (context instanceof TabBarFragmentDelegate) {
            _tabBarFragmentDelegate = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TabBarFragmentDelegate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        _view = rootView;

        setupToolbar();

        _listView = rootView.findViewById(R.id.elvData);

        // Called in this order on each resume. Any getter added here also needs its action in
        // onResume's filter, or its reply never reaches the receiver.
        services_getters = new String[]{
                Utils.RB_SERVICE_GET_USERPARAMS_LIST,
                Utils.RB_SERVICE_GET_BATTERY,
                Utils.RB_SERVICE_GET_VOLUME,
                Utils.RB_SERVICE_GET_LANGUAGE,
                Utils.RB_SERVICE_GET_NETWORK_NAME,
                Utils.RB_SERVICE_GET_AIROS_VERSION,
                Utils.RB_SERVICE_GET_SERIAL_NUMBER,
                Utils.RB_SERVICE_GET_MAC,
                Utils.RB_SERVICE_GET_IP,
        };


        _progressBar = rootView.findViewById(R.id.progress);
        _adapter = new AdapterSettingsExpandibleList(getActivity(), this);
        _listView.setAdapter(_adapter);

        // disable collapse groups
        _listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });

        // Expand groups by default
        for (int i = _adapter.getGroupCount() - 1; i >= 0; i--) {
            _listView.expandGroup(i);
        }

        // Restoring sets the model before onResume runs. callServiceGetters only creates a new
        // model when it is still null, so restored values stay until the getter replies refresh
        // them.
        if (savedInstanceState != null) {
            VelladorSettingsModel model = savedInstanceState
                    .getParcelable(VelladorSettingsModel.class.getName());
            _adapter.setModel(model);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built only once per fragment instance, so onResume and onPause register and unregister
        // the same object.
        if (_breceiver == null) {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean booleanExtra = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);
                    // Failed replies skip the model update but still refresh the list and hide the
                    // spinner.
                    if (booleanExtra) {
                        String stringExtra = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                        // The intent's action is the name of the service that replied, so the
                        // adapter receives both the values and their source.
                        _adapter.update(stringExtra, intent.getAction());
                    }

                    _adapter.notifyDataSetChanged();
                    enableView(true);
                }
            };
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Covers the replies of all nine getters, the three setters and the update service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_USERPARAMS_LIST);
        intentFilter.addAction(Utils.RB_SERVICE_GET_BATTERY);
        intentFilter.addAction(Utils.RB_SERVICE_GET_VOLUME);
        intentFilter.addAction(Utils.RB_SERVICE_GET_LANGUAGE);
        intentFilter.addAction(Utils.RB_SERVICE_GET_NETWORK_NAME);
        intentFilter.addAction(Utils.RB_SERVICE_GET_AIROS_VERSION);
        intentFilter.addAction(Utils.RB_SERVICE_GET_SERIAL_NUMBER);
        intentFilter.addAction(Utils.RB_SERVICE_GET_MAC);
        intentFilter.addAction(Utils.RB_SERVICE_GET_IP);

        intentFilter.addAction(Utils.RB_SERVICE_SET_USERPARAMS);
        intentFilter.addAction(Utils.RB_SERVICE_SET_VOLUME);
        intentFilter.addAction(Utils.RB_SERVICE_SET_LANGUAGE);
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_UPDATE);

        // Registering before the getters are called means no early reply arrives unheard.
        _tabBarFragmentDelegate.registerBroadcastRB(_breceiver, intentFilter);
        callServiceGetters();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause so broadcasts stop reaching the fragment until onResume registers
        // it again.
        _tabBarFragmentDelegate.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the settings listener is cleared. The tab-bar delegate reference is kept.
        _listenerFragmentListener = null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Returns false, so child clicks are not consumed here.
        return false;
    }

    /**
     * Declared static, so it holds no outer reference of its own. The anonymous subclass in
     * updateRobot does capture the fragment and the activity.
     */
    private static class SshUpdater extends AsyncTask<String, Void, Boolean> {
        private final String username;
        private final String password;

        SshUpdater(@NonNull String username, @NonNull String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The host is params[0]. A missing or empty host returns false without connecting.
            if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
                return Boolean.FALSE;
            }
            String host = params[0];
            Session session = null;
            try {
                JSch jsch = new JSch();
                // Connects on the SSH port 22 with the given credentials. Host-key checking is
                // turned off, so an unknown robot key does not stop the connection.
                session = jsch.getSession(username, host, 22);
                Properties config = new Properties();
                config.put("StrictHostKeyChecking", "no");
                session.setConfig(config);
                session.setPassword(password);
                session.connect();
                Channel channel = session.openChannel("exec");
                ChannelExec c = (ChannelExec) channel;
                // The millisecond timestamp keeps scripts from different runs apart, giving names
                // like /tmp/update_old_airos-<millis>.sh.
                String updater_file = "/tmp/update_old_airos-" + System.currentTimeMillis() + ".sh";
                // Create bash script file
                String updater_cmd = String.format("echo -e \\#\\!/bin/sh > %s;echo -e \"\" >> %s; echo -e \"%s\" >> %s; chmod +x %s; nohup %s &> /dev/null &",
                        updater_file,
                        updater_file,
                        "sudo apt-get update -y; sudo apt-get dist-upgrade -y --force-yes; sudo reboot",
                        updater_file,
                        updater_file,
                        updater_file);
                c.setCommand(updater_cmd); // Launch update script
                // No input is sent to the remote command.
                channel.setInputStream(null);
                c.setErrStream(System.err);
                InputStream in = channel.getInputStream();
                channel.connect();
                // Reads and discards the channel's output, polling once a second until the channel
                // is closed and nothing is left to read.
                byte[] tmp = new byte[1024];
                while (true) {
                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        // read returns -1 at end of stream, which leaves the inner loop.
                        if (i < 0) break;
                    }
                    if (channel.isClosed()) {
                        if (in.available() > 0) continue;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                channel.disconnect();
                session.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // Disconnecting the session also closes its channel.
                if (session != null) session.disconnect();
                return Boolean.FALSE;
            }
            // True only means the script was launched. The update's own outcome is never checked.
            return Boolean.TRUE;

        }
    }


}
