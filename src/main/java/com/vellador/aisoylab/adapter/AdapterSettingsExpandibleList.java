/*
 * Backs the settings screen's expandable list. It has four groups (general, airos, network, info),
 * and each group's child titles come from a string-array resource stored in a map keyed by group
 * title, with a parallel array fixing group order. Child rows show values from a
 * VelladorSettingsModel, which must be supplied through setModel before update or getChildView
 * run. Taps, volume drags and update requests are forwarded to the SettingsAdapterDelegate. The
 * robot-version row compares the model's build with the one AppDelegate reports, and it swaps the
 * bottom navigation settings icon between a badged drawable and a plain one.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.vellador.aisoylab.AppDelegate;
import com.vellador.aisoylab.R;
import com.vellador.aisoylab.model.VelladorSettingsModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSettingsExpandibleList extends BaseExpandableListAdapter {

    // Delegate
    public interface SettingsAdapterDelegate {
        // Methods
        void clickSetName();
        void clickSetLanguage();
        void clickConfigureWifi();
        /**
         * Receives the slider position, 0 to 100, once per drag, when the finger is lifted.
         */
        void changeVolume(int val);
        /**
         * useSsh is true when the robot's build number is 4 or lower.
         */
        void updateRobot(boolean useSsh);

        /**
         * May return null; every caller here checks before touching the menu.
         */
        @Nullable
        BottomNavigationView getBottomNavigationView();
    }
    private SettingsAdapterDelegate _listener;

    // Data
    private VelladorSettingsModel _model;
    /**
     * Group titles are the keys, so they must be distinct: getGroupCount counts map entries, while
     * group positions index _expandableListTitle.
     */
    private HashMap<String, String[]> _titles;
    /**
     * Fixes the display order of the groups, which the HashMap alone does not keep.
     */
    private String _expandableListTitle[];

    // View
    private Context _context;

    // Getters
    public VelladorSettingsModel getModel() { return this._model; }

    // Setters
    public void setModel(VelladorSettingsModel m) {this._model = m; }

    /**
     * The model is not created here; setModel must run before update, getLanguage or any child
     * view.
     */
    public AdapterSettingsExpandibleList(Context context, SettingsAdapterDelegate listener) {
        this._context = context;
        this._titles = new HashMap<>();
        this._listener = listener;

        // Get the items of the settings and create the hashmap
        String items[];

        final String setting_general_group = context.getString(R.string.settings_group_general);
        items = _context.getResources().getStringArray(R.array.settings_general_group_items);
        this._titles.put(setting_general_group, items);

        final String setting_airos_group = context.getString(R.string.settings_group_airos);
        items = _context.getResources().getStringArray(R.array.settings_airos_group_items);
        this._titles.put(setting_airos_group, items);

        final String setting_network_group = context.getString(R.string.settings_group_network);
        items = _context.getResources().getStringArray(R.array.settings_network_group_items);
        this._titles.put(setting_network_group, items);

        final String setting_info_group = context.getString(R.string.settings_group_info);
        items = _context.getResources().getStringArray(R.array.settings_info_group_items);
        this._titles.put(setting_info_group, items);

        this._expandableListTitle = new String[] {
                setting_general_group, setting_airos_group, setting_network_group, setting_info_group
        };
    }

    /**
     * Parsing is left to the model, so this throws if no model has been set yet.
     */
    public void update(String settings, String version) {
        this._model.processJson(settings, version);
    }

    /**
     * Maps the model's language code to a fixed English label; any other code shows the raw
     * default "en", e.g. "fr" displays as "en".
     */
    private String getLanguage() {
        String st = "en";
        switch (this._model.getLanguage()) {
            case "en": { st = "English"; }
            break;
            case "es": { st = "Spanish"; }
            break;
        }

        return st;
    }

    /**
     * Only records the pending language on the model; nothing is redrawn here.
     */
    public void setNextLanguageToModel(final String nextLanguage) {
        this._model.setNextLanguage(nextLanguage);
    }

    /* BaseExpandableListAdapter methods */
    @Override
    public int getGroupCount() {
        return this._titles.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // The position first picks the group title from the order array, then that title's item
        // array from the map.
        return this._titles.get(this._expandableListTitle[i]).length;
    }

    @Override
    public Object getGroup(int i) {
        return this._expandableListTitle[i];
    }

    @Override
    public Object getChild(int i, int i1) {
        return this._titles.get(this._expandableListTitle[i])[i1];
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        // Only the child position is returned, so ids repeat across groups; hasStableIds returning
        // false matches that.
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // Get the current group
        final String group_title = (String)this.getGroup(i);

        // A recycled group view is reused as is; only a missing one is inflated.
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)this._context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.settings_evl_group, null);

        }

        final TextView lblTitle = view
                .findViewById(R.id.title);
        lblTitle.setTypeface(null, Typeface.BOLD);
        lblTitle.setText(group_title);

        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        // The view passed in is ignored and a new one inflated every time, so a recycled row built
        // from the other of the two layouts is never reused in the wrong place.
        LayoutInflater layoutInflater = (LayoutInflater)this._context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Check for progress bar
        if (i == 0 && i1 == 1) {
            view = layoutInflater.inflate(R.layout.setting_evl_item_progressbar, null);
        } else {
            view = layoutInflater.inflate(R.layout.setting_evl_item, null);
        }

        // Get the current child item
        final TextView itemTitle = view.findViewById(R.id.itemTitle);
        final TextView tvDetail = view.findViewById(R.id.itemDetail);

        itemTitle.setText((String)this.getChild(i, i1));

        switch (i) {
            // General group
            case 0: {
                switch (i1) {
                    // Name
                    case 0: {
                        // An empty name shows the "unknow" string resource instead of a blank
                        // field.
                        if (this._model.getName().isEmpty()) {
                            tvDetail.setText(this._context.getString(R.string.unknow));
                        } else {
                            tvDetail.setText(this._model.getName());
                        }

                        tvDetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _listener.clickSetName();
                            }
                        });
                    }
                    break;

                    // Volume
                    case 1: {
                        tvDetail.setText("" + this._model.getVolume());

                        SeekBar sb = view.findViewById(R.id.progress);
                        // The slider runs from 0 to 100 and starts at the model's current volume.
                        sb.setMax(100);
                        sb.setProgress(this._model.getVolume());

                        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                // While dragging, only the label follows the thumb; the model and
                                // the delegate are untouched until release.
                                tvDetail.setText("" + i);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Set the next volume on the model
                                _model.setNextVolume(seekBar.getProgress());

                                // Change the volume on airos
                                _listener.changeVolume(seekBar.getProgress());
                            }
                        });
                    }
                    break;

                    // Language
                    case 2: {
                        tvDetail.setText(this.getLanguage());

                        tvDetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                _listener.clickSetLanguage();
                            }
                        });
                    }
                    break;

                    default: {

                    }
                    break;
                }
            }
            break;

            // Vellador Robot Group
            case 1: {
                switch (i1) {
                    // libVellador version
                    case 0: {
                        // A missing JSON key raises JSONException, which stops the row here and
                        // leaves title and detail as they were set above.
                        try {
                            // The title gains the robot's version string, e.g. the item title
                            // followed by a space and the "airos-version" value.
                            String st = itemTitle.getText() + " " +
                                    this._model.getVersion().getString("airos-version");

                            JSONObject version = this._model.getVersion();
                            JSONObject airos = AppDelegate.getInstance().getAirosVersion();

                            // v1 is the latest build known to the app and v2 the robot's build,
                            // which is stored as a string and parsed; a non-numeric value raises
                            // NumberFormatException, which the JSONException handler does not
                            // catch.
                            int v1 = airos.getInt("build-version");
                            int v2 = Integer.parseInt(version.getString("build-version"));

                            // The robot counts as up to date unless the app knows a newer build:
                            // app 5 with robot 5, or with robot 6, both show "updated".
                            boolean updated = true;
                            if (v1 > v2) {
                                updated = false;
                            }

                            // Reference to the bottom menu
                            BottomNavigationView bnv = _listener.getBottomNavigationView();

                            // Set the interface for updated robot
                            itemTitle.setText(st);

                            if (updated) {
                                tvDetail.setText(this._context.getString(R.string.settings_updated));
                                // Hide badge notification
                                if (bnv != null) {
                                    bnv.getMenu().findItem(R.id.action_settings).setIcon(
                                            R.drawable.ic_settings_black_24dp
                                    );
                                }
                                // Remove listener
                                tvDetail.setOnClickListener(null);


                            } else {
                                tvDetail.setText(this._context.getString(R.string.settings_outdated));
                                // Show badge notification
                                if (bnv != null) {
                                    bnv.getMenu().findItem(R.id.action_settings).setIcon(
                                            R.drawable.ic_settings_black_badge1_24dp
                                    );
                                }
                                // Click listener
                                tvDetail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Remove notification event
                                        // Reference to the bottom menu
                                        BottomNavigationView bnv = _listener.getBottomNavigationView();
                                        if (bnv != null)
                                            bnv.getMenu().findItem(R.id.action_settings).setIcon(
                                                    R.drawable.ic_settings_black_24dp
                                            );

                                        try {
                                            JSONObject version = _model.getVersion();
                                            JSONObject airos = AppDelegate.getInstance().getAirosVersion();

                                            int v1 = version.getInt("build-version");
                                            int v2 = airos.getInt("build-version");

                                            // For example, robot 4 with latest 6 calls
                                            // updateRobot(true), while robot 5 with latest 6 calls
                                            // updateRobot(false).
                                            if (v1 < v2) {
                                                boolean useSsh = true;
                                                // The update goes over SSH only for robot builds 4
                                                // and below.
                                                if (v1 > 4)
                                                    useSsh = false;

                                                _listener.updateRobot(useSsh);
                                            } else {
                                                // Show toast, updated
                                                Toast.
                                                        makeText(_context, _context.getString(R.string.setting_robot_updated), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }
            break;

            // Network Group
            case 2: {
                switch (i1) {
                    case 0: {
                        // Shows the network status; a tap asks the delegate to open Wi-Fi
                        // configuration.
                        tvDetail.setText(this._model.getNetworkStatus());

                        tvDetail.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                _listener.clickConfigureWifi();
                            }
                        });
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }
            break;

            case 3: {
                switch (i1) {
                    // The info group rows only display model values and get no click listener.
                    case 0: { tvDetail.setText(this._model.getSerialNumber()); }
                    break;
                    case 1: { tvDetail.setText(this._model.getMac()); }
                    break;
                    case 2: { tvDetail.setText(this._model.getIp()); }
                    break;
                    // The battery case has no break of its own; it falls into the empty default,
                    // which breaks.
                    case 3: { tvDetail.setText(this._model.getBattery()); }

                    default: {

                    }
                    break;
                }
            }
            break;

            default: {

            }
            break;
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Every child is selectable, including rows that show only read-only text.
        return true;
    }
}
