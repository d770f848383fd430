/*
 * Lists the Wi-Fi networks the robot reports and sends it the chosen network and password. On each
 * resume it registers a receiver with the host delegate for the list and configure services, then
 * requests the list and shows a progress bar until a reply arrives. A successful reply's JSON
 * "list" array replaces the adapter's items. Tapping a network opens a password dialog, whose OK
 * sends "ssid:password" to the configure service and then asks the delegate to stop the
 * connection.
 */
package com.vellador.aisoylab.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterWifiList;
import com.vellador.aisoylab.rb_messages.SetStringMessage;
import com.vellador.rbmanager.RBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class FragmentSettingsWifi extends Fragment {
    public static final String TAG = FragmentSettingsWifi.class.getName();

    /**
     * Host activity, cast in onAttach and cleared in onDetach. Every service call and receiver
     * registration goes through it.
     */
    private TabBarFragmentDelegate _listenerFragment;
    private ListView _listView;
    private View _view;
    private AdapterWifiList _adapter;
    private ProgressBar _progressBar;
    /**
     * Created once in onViewCreated and reused for each register and unregister pair.
     */
    private BroadcastReceiver _breceiver;

    /**
     * Returns the base Fragment type and attaches an empty arguments bundle that is never read.
     */
    public static Fragment newInstance() {
        Fragment fragment = new FragmentSettingsWifi();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupToolbar() {
        Toolbar toolbar = _view.findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.settings_choose_network));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragment.onFragmentPopBackStack();
            }
        });
    }

    /**
     * The list request carries no message. Its reply arrives as a broadcast that hides the
     * progress bar.
     */
    private void getWifiList() {
        enableView(false);
        _listenerFragment.callService(Utils.RB_SERVICE_VELLADOR_GET_WIFI_LIST, null);
    }

    private void configureWifi(String nameWifi, String password) {
        SetStringMessage data = new SetStringMessage();
        // Joins SSID and password with a colon, so "HomeNet" and "abc123" become "HomeNet:abc123".
        data.data = nameWifi + ":" + password;
        data.wait = true;
        _listenerFragment.callService(Utils.RB_SERVICE_VELLADOR_CONFIGURE_NETWORK, data);
        // The connection is stopped right after the call is issued, without waiting for its reply.
        _listenerFragment.stopConnection();
    }

    private void enableView(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) _progressBar.setVisibility(View.GONE);
                else _progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The SSID becomes the dialog title, and the input masks its text as a password. An empty
     * password is sent as it is.
     */
    private Dialog createConfigureNetworkDialog(final String ssid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Set Dialog Title
        alert.setTitle(ssid);
        alert.setMessage(getActivity().getString(R.string.dialog_wifi_message));

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton(getActivity().getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dialog OK
                        String password = input.getText().toString();
                        configureWifi(ssid, password);
                    }
                });

        alert.setNegativeButton(getActivity().getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dialog Cancel
                    }
                });

        return alert.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_VELLADOR_GET_WIFI_LIST);
        intentFilter.addAction(Utils.RB_SERVICE_VELLADOR_CONFIGURE_NETWORK);
        // Registration comes before the list request, so the reply always has a receiver.
        _listenerFragment.registerBroadcastRB(_breceiver, intentFilter);
        getWifiList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause. onResume registers it again and requests a fresh list.
        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_wifi, container, false);
        _view = rootView;

        setupToolbar();

        _listView = rootView.findViewById(R.id.lvData);
        _progressBar = rootView.findViewById(R.id.progress);
        _adapter = new AdapterWifiList(getActivity());
        _listView.setAdapter(_adapter);
        // Each tap builds a new dialog for that row's SSID.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                createConfigureNetworkDialog(_adapter.getItem(position)).show();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_breceiver == null) {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean booleanExtra = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);
                    String stringExtra = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);

                    // A successful configure reply goes through the same parsing. If its values
                    // have no "list" array, the JSONException is caught before setData runs, so
                    // the shown networks are kept.
                    if (booleanExtra) {
                        try {
                            JSONObject jsonObject = new JSONObject(stringExtra);
                            JSONArray list = jsonObject.getJSONArray("list");
                            // Each list reply replaces the networks shown before.
                            _adapter.setData(new ArrayList<>());
                            int length = list.length();
                            for (int i = 0; i < length; i++) {
                                // Entries are read as JSON strings, so
                                // {"list":["HomeNet","Office"]} yields two rows.
                                String stringSsid = (String) list.get(i);
                                _adapter.addItem(stringSsid);
                            }
                            _adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every reply, failed or not, so the spinner is always hidden
                    // afterwards.
                    enableView(true);
                }
            };
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TabBarFragmentDelegate, so a wrong host fails as soon as it
        // attaches.
        if (context instanceof TabBarFragmentDelegate) {
            _listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TabBarFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listenerFragment = null;
    }
}
