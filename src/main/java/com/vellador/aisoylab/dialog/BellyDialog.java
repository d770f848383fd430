/*
 * Dialog that lets the user pick a colour on a wheel, sends it to the robot and shows the robot's
 * current colour. On resume it registers a receiver for the get and set replies, disables the
 * wheel and requests the current colour. Each reply re-enables the wheel and resets the wheel and
 * swatch to currentRobotColor. Picking a colour only updates selectedColor and the swatch; the
 * wheel's setBellyColor callback sends it. The host activity must implement
 * TabBarFragmentDelegate, which carries the service calls and receiver registration.
 */
package com.vellador.aisoylab.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.fragment.TabBarFragmentDelegate;
import com.vellador.aisoylab.rb_messages.SetColorRgbMessage;
import com.vellador.aisoylab.view.HSVColorWheel;
import com.vellador.rbmanager.RBUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BellyDialog extends DialogFragment implements HSVColorWheel.OnColorWheelChangeColorListener {

    private static final int BORDER_COLOR = 0xFF000000;   // 0xAARRGGBB
    /**
     * The values in dp are multiplied by screen density in onCreateView to get pixels.
     */
    private static final int PADDING_DP = 20;
    private static final int BORDER_DP = 1;
    private static final int CONTROL_SPACING_DP = 20;
    private static final int SELECTED_COLOR_HEIGHT_DP = 50;
    /**
     * This view id lets the swatch frame be placed BELOW the wheel in the RelativeLayout.
     */
    private static final int COLOR_WHEEL_ID = 1;

    public static final String TAG = BellyDialog.class.getName();

    // Views
    private View selectedColorView;
    private HSVColorWheel colorWheel;

    // Listener
    private TabBarFragmentDelegate _listenerFragment;

    // ROS Service
    private BroadcastReceiver _breceiver;

    // Colors
    private int currentRobotColor;
    /**
     * The colour last picked on the wheel. currentRobotColor holds the last colour the robot
     * confirmed, and updateView copies it back here.
     */
    private int selectedColor;

    @Override
    public void colorSelected(int newColor) {
        selectedColor = newColor;
        selectedColorView.setBackgroundColor(selectedColor);
    }

    @Override
    public void setBellyColor() {
        // Don't let user to push any button until operation be completed
        enableView(false);

        SetColorRgbMessage parameters = new SetColorRgbMessage();
        // Alpha is dropped and each channel is 0–255. For example, 0xFF3366CC sends red 51, green
        // 102, blue 204.
        parameters.red = Color.red(selectedColor);
        parameters.green = Color.green(selectedColor);
        parameters.blue = Color.blue(selectedColor);
        parameters.time = 0;
        parameters.wait = true;

        Log.i(TAG, "msg: " + parameters.toJSON().toString());

        _listenerFragment.callService(Utils.RB_SERVICE_SET_RGB, parameters);
    }

    private void updateView() {
        // Receiver callbacks may come off the UI thread, so view changes are posted to it. The
        // dialog must still be attached, since getActivity is used.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectedColor = currentRobotColor;
                colorWheel.setColor(currentRobotColor);
                selectedColorView.setBackgroundColor(currentRobotColor);
            }
        });
    }

    private void enableView(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorWheel.setEnabled(enable);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must provide the delegate, or attaching fails immediately.
        if (context instanceof TabBarFragmentDelegate) {
            _listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both colours start as black each time the view is built, until the get reply arrives.
        selectedColor = Color.BLACK;
        currentRobotColor = Color.BLACK;

        colorWheel = new HSVColorWheel(getActivity());
        // At density 2.0, for example, spacing and padding come to 40 px and the border to 2 px.
        final int controlSpacing = (int) (getActivity().getResources().getDisplayMetrics().density * CONTROL_SPACING_DP);
        final int padding = (int) (getActivity().getResources().getDisplayMetrics().density * PADDING_DP);
        final int border = (int) (getActivity().getResources().getDisplayMetrics().density * BORDER_DP);

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());

        // color wheel
        RelativeLayout.LayoutParams colorWheelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        colorWheelLP.bottomMargin = controlSpacing;
        colorWheel.setColor(selectedColor);
        colorWheel.setId(COLOR_WHEEL_ID);

        relativeLayout.addView(colorWheel, colorWheelLP);

        // selected color view
        int selectedColorDef = (int) (getActivity().getResources().getDisplayMetrics().density * SELECTED_COLOR_HEIGHT_DP);
        FrameLayout selectedColorFrame = new FrameLayout(getActivity());
        selectedColorFrame.setBackgroundColor(BORDER_COLOR);
        RelativeLayout.LayoutParams selectedColorFrameLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                selectedColorDef + (border * 2));
        selectedColorFrame.setPadding(border, border, border, border);
        selectedColorFrameLP.addRule(RelativeLayout.BELOW, COLOR_WHEEL_ID);
        relativeLayout.addView(selectedColorFrame, selectedColorFrameLP);
        selectedColorView = new View(getActivity());
        selectedColorView.setBackgroundColor(selectedColor);
        selectedColorFrame.addView(selectedColorView);

        // padding around the whole layout
        relativeLayout.setPadding(padding, padding, padding, padding);

        colorWheel.setListener(this);
        return relativeLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once per fragment instance and reused across each resume and pause pair.
        if (_breceiver == null) {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On a failed reply, neither branch changes currentRobotColor, yet the code
                    // below still resets the view. A failed set therefore reverts the preview to
                    // the last confirmed colour.
                    if (intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false)) {
                        if (intent.getAction().equals(Utils.RB_SERVICE_GET_RGB)) {
                            String response = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                            try {
                                JSONObject json = new JSONObject(response);

                                int red = json.getInt("red");
                                int green = json.getInt("green");
                                int blue = json.getInt("blue");

                                Log.i(TAG, "json get: " + json);

                                // Color.rgb yields an opaque colour. A malformed reply leaves the
                                // previous value in place.
                                currentRobotColor = Color.rgb(red, green, blue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (intent.getAction().equals(Utils.RB_SERVICE_SET_RGB)) {
                            // A successful set means the robot now shows the colour that was sent.
                            currentRobotColor = selectedColor;
                        }
                    }

                    // Runs for every reply, successful or not, so the wheel is never left disabled
                    // once a reply arrives.
                    enableView(true);
                    updateView();
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_RGB);
        intentFilter.addAction(Utils.RB_SERVICE_SET_RGB);

        // The receiver is live only between onResume and onPause, so replies are handled only
        // while the dialog is in the foreground.
        _listenerFragment.registerBroadcastRB(_breceiver, intentFilter);

        // Don't let user to push any button until operation be completed
        enableView(false);

        // A get request with no parameters; its reply re-enables the wheel and loads the robot's
        // colour.
        _listenerFragment.callService(Utils.RB_SERVICE_GET_RGB, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        _listenerFragment = null;
    }
}
