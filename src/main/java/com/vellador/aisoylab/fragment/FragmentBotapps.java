/*
 * Shows the list of available bot apps, fetched through the hosting activity each time the
 * fragment resumes. onResume registers a broadcast receiver for the bot app list action, shows the
 * progress bar, disables the list and asks the activity to call the service. The receiver then
 * rebuilds the adapter from the JSON reply and re-enables the list. The hosting context must
 * implement both FragmentBotappsListener and TabBarFragmentDelegate, and tapping a row hands that
 * bot app to goToBotappPlayScene.
 */
package com.vellador.aisoylab.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterBotappList;
import com.vellador.aisoylab.model.BotappModel;
import com.vellador.rbmanager.RBUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBotapps extends Fragment {

    /**
     * Implemented by the hosting context; onAttach rejects a context that does not implement it.
     */
    public interface FragmentBotappsListener {
        void goToBotappPlayScene(BotappModel botapp);
    }

    public static final String TAG = "com.vellador.aisoylab.fragment.FragmentBotapps";

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static Fragment newInstance() {

        Bundle args = new Bundle();
        Fragment fragment = new FragmentBotapps();
        fragment.setArguments(args);
        return fragment;
    }

    private View view;
    private RecyclerView listView;
    private ProgressBar progressBar;
    private BroadcastReceiver breceiver;
    private FragmentBotappsListener listenerFragmentBotapp;
    private TabBarFragmentDelegate listenerFragment;
    private AdapterBotappList adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_botapps, container, false);
        setupToolbar();
        listView = view.findViewById(R.id.lvData);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = view.findViewById(R.id.progress);
        adapter = new AdapterBotappList();
        listView.setAdapter(adapter);
        listView.setHasFixedSize(false);
        // A row tap resolves the adapter item at that position and passes it to the host's
        // goToBotappPlayScene.
        adapter.setListener(new AdapterBotappList.AdapterBotappListListener() {
            @Override
            public void onClickItem(int position) {
                listenerFragmentBotapp.goToBotappPlayScene(adapter.getItem(position));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver is built once and kept across view recreation; it reaches adapter, listView
        // and progressBar through the fragment, so it uses the current view's widgets.
        if (breceiver == null) {
            breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ignores replies that arrive while the fragment has no view.
                    if (FragmentBotapps.this.getView() == null)
                        return;
                    // Clears the list first, so a failed or unparseable reply leaves it empty
                    // rather than showing the previous result.
                    adapter.setData(new ArrayList<BotappModel>());
                    boolean ok = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);
                    String message = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);

                    if (ok) {
                        try {
                            JSONObject jsonRoot = new JSONObject(message);
                            // The reply's data field holds the list as a JSON string, which is
                            // parsed a second time into an array; only entries whose model reports
                            // available are added.
                            JSONArray jDataBotapps = new JSONArray(jsonRoot.getString("data"));
                            for (int i = 0; i < jDataBotapps.length(); i++) {
                                BotappModel botapp = new BotappModel(jDataBotapps.getJSONObject(i));
                                if (botapp.isAvailable())
                                    adapter.addItem(botapp);

                            }
                        } catch (JSONException e) {
                            // A malformed entry stops parsing there; entries added before it stay
                            // in the list.
                            e.printStackTrace();
                        }
                    }
                    // Runs whether or not the reply succeeded, so the progress bar is hidden and
                    // the list re-enabled once any reply arrives.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    listView.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the service call means the receiver is already listening when the
        // reply is broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_BOTAPPLIST);
        listenerFragment.registerBroadcastRB(breceiver, intentFilter);
        progressBar.setVisibility(View.VISIBLE);
        listView.setEnabled(false);
        listenerFragment.callService(Utils.RB_SERVICE_GET_BOTAPPLIST, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on every pause and registered again on resume, so each resume triggers a
        // fresh request.
        listenerFragment.unregisterBroadcastRB(breceiver);
    }

    private void setupToolbar() {
        Toolbar toolbar = view.findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8f);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerFragment.onFragmentPopBackStack();
            }
        });

    }

    /**
     * Both interfaces are required; a context missing either makes attach fail with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentBotappsListener) {
            listenerFragmentBotapp = (FragmentBotappsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentBotappsListener");
        }
        if (context instanceof TabBarFragmentDelegate) {
            listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listenerFragmentBotapp = null;
        listenerFragment = null;
    }
}
