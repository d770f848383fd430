/*
 * Shows a radar chart of values fetched through the hosting activity each time the fragment
 * resumes. onResume registers a receiver for the MI vector action, shows the progress bar and asks
 * the host to call the service. The receiver parses the reply's list of strings, hands it to
 * AdapterMiRadarChart and redraws the chart with that adapter's data, bounds and titles. The
 * hosting context must implement TabBarFragmentDelegate.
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

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterMiRadarChart;
import com.vellador.rbmanager.RBUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMI extends Fragment {


    public static String TAG = "com.vellador.aisoylab.fragment.FragmentMI";

    /**
     * Attaches an empty argument bundle; no arguments are read.
     */
    public static FragmentMI newInstance() {

        Bundle args = new Bundle();
        FragmentMI fragment = new FragmentMI();
        fragment.setArguments(args);
        return fragment;
    }

    private View    view;
    private TabBarFragmentDelegate _listenerFragment;
    private ProgressBar progressBar;
    private BroadcastReceiver _breceiver;
    private RadarChart radarChart;
    private AdapterMiRadarChart adapter;

    private void setupToolbar() {
        Toolbar toolbar = view.findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8f);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragment.onFragmentPopBackStack();
            }
        });

    }

    /**
     * Posts the change to the UI thread so callers on any thread can use it; true hides the
     * progress bar and false shows it.
     */
    private void enableView(boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TabBarFragmentDelegate; any other context makes attach fail with
        // a RuntimeException.
        if (context instanceof TabBarFragmentDelegate) {
            _listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mi, container, false);
        setupToolbar();

        adapter = new AdapterMiRadarChart(getActivity());

        radarChart = view.findViewById(R.id.radarChart);
        // Both axes start at zero; the Y maximum is set only once data arrives.
        radarChart.getXAxis().setAxisMinimum(0);
        radarChart.getYAxis().setAxisMinimum(0);
        radarChart.setWebLineWidth(1f);
        radarChart.getDescription().setEnabled(false);
        radarChart.setDrawMarkers(false);

        radarChart.setWebColor(Color.LTGRAY);
        radarChart.setWebLineWidthInner(1f);
        radarChart.setWebColorInner(Color.LTGRAY);
        radarChart.setWebAlpha(100);

        // Shows the adapter's initial data until the service replies.
        radarChart.setData(adapter.getData());

        progressBar = view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is created once and kept across view recreation; it reads radarChart and
        // adapter through the fragment, so it draws on the current view's chart.
        if (_breceiver == null) {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    boolean ok = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);

                    if (ok) {
                        String message = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                        try {
                            JSONObject jsonRoot = new JSONObject(message);
                            // Each element of the list array is read as a string in order and
                            // passed to fillData, which sets the chart data, bounds and titles
                            // read below.
                            JSONArray array = jsonRoot.getJSONArray("list");
                            List<String> listValue = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                String value = (String) array.get(i);
                                listValue.add(value);
                            }
                            adapter.fillData(listValue);

                            radarChart.setData(adapter.getData());

                            XAxis xAxis = radarChart.getXAxis();
                            // The adapter's minimum is used as the chart's minimum offset, and its
                            // maximum caps the Y axis.
                            radarChart.setMinOffset(adapter.getMinValue());
                            radarChart.getYAxis().setAxisMaximum(adapter.getMaxValue());
                            // Animates both axes over 1400 ms with ease-in-out.
                            radarChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

                            xAxis.setValueFormatter(new IAxisValueFormatter() {
                                private String[] titles;

                                {// Init values
                                    // Titles are fetched once when the formatter is built, so a
                                    // later fillData changes the labels only after the next reply
                                    // installs a new formatter.
                                    titles = adapter.getTitles();
                                }

                                @Override
                                public String getFormattedValue(float value, AxisBase axis) {
                                    // Wraps the axis value onto the titles; for example, value 7
                                    // with five titles gives index 2.
                                    return titles[(int) value % titles.length];
                                }
                            });

                            // Forces a redraw with the new data and formatter.
                            radarChart.invalidate();

                        } catch (JSONException e) {
                            // A reply that fails to parse leaves the chart unchanged.
                            e.printStackTrace();
                        }
                    }
                    // Runs for both success and failure, so the progress bar is hidden after any
                    // reply.
                    enableView(true);
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_MI_VECTOR);
        // Registered before the service call so the receiver is listening when the reply is
        // broadcast.
        _listenerFragment.registerBroadcastRB(_breceiver, intentFilter);
        enableView(false);
        _listenerFragment.callService(Utils.RB_SERVICE_GET_MI_VECTOR, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each resume registers and requests afresh.
        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference after detach.
        _listenerFragment = null;
    }

}
