/*
 * Dialog with four servo sliders and value labels, driven through the host's
 * TabBarFragmentDelegate. Releasing a slider divides its progress by 100, records that position in
 * a VelladorServosModel, disables all sliders and sends a move request; a reply re-enables them.
 * On resume it registers its receiver and starts a chain of position reads: each get-position
 * reply goes to the model, which either names the next servo to query or ends the chain, after
 * which sliders and labels are redrawn from the model. The model is created in onCreateView, and
 * both the set and read positions flow through it.
 */
package com.vellador.aisoylab.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.fragment.TabBarFragmentDelegate;
import com.vellador.aisoylab.model.VelladorServosModel;
import com.vellador.aisoylab.model.EServo;
import com.vellador.aisoylab.rb_messages.GetFloatGivenStringMessage;
import com.vellador.aisoylab.rb_messages.MoveServoMessage;
import com.vellador.aisoylab.view.CustomSeekBar;
import com.vellador.aisoylab.view.VerticalSeekBar;
import com.vellador.rbmanager.RBUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the eyes and head of Vellador (servos)
 */
public class ServosDialog extends DialogFragment {

    private View _view;
    private VerticalSeekBar _seekBarEL;
    private VerticalSeekBar _seekBarEB;
    private CustomSeekBar _seekBarH;
    private VerticalSeekBar _seekBarV;
    private TextView _valueServoH;
    private TextView _valueServoEL;
    private TextView _valueServoEB;
    private TextView _valueServoV;
    public static final String TAG = "com.vellador.aisoylab.dialog.ServosDialog";
    private TabBarFragmentDelegate _listenerFragment;
    /**
     * Recreated each time onCreateView runs, so any state it held is dropped along with the old
     * view.
     */
    private VelladorServosModel _servosModel;
    private BroadcastReceiver _breceiver;

    //Call to service /airos/servo/get_pos to recover the position of a servo provided as parameter
    private void getServoPosition(String servo){
        // The request carries only the servo name; the reply comes back as an
        // RB_SERVICE_GET_SERVO_POS broadcast whose JSON "data" field holds the position.
        GetFloatGivenStringMessage request = new GetFloatGivenStringMessage();
        request.servo=servo;
        _listenerFragment.callService(Utils.RB_SERVICE_GET_SERVO_POS,request);
    }

    //Move a servo to the value in the correspondant seekbar
    private void moveServo(EServo motor){
        // Sliders stay disabled until a broadcast reply reaches the receiver, which re-enables
        // them whether the move succeeded or not, so the user can't start another move before
        // then.
        enableView(false);
        float value=0;
        // The servoType slot numbers are h=0, el=1, eb=2, v=3. They index the model's setpoints
        // and must match what VelladorServosModel expects.
        int servoType=-1;
        switch(motor){
            case h:
                value=_seekBarH.getProgress();
                servoType=0;
                break;
            case el:
                value=_seekBarEL.getProgress();
                servoType=1;
                break;
            case eb:
                value=_seekBarEB.getProgress();
                servoType=2;
                break;
            case v:
                value=_seekBarV.getProgress();
                servoType=3;
                break;
        }
        // Progress is scaled down by 100, e.g. a slider at 75 sends position 0.75; updateView
        // applies the inverse scale.
        value = value/100;
        // Stored before the request is sent, so the model already holds the intended value when
        // the move reply leads to updateValues.
        _servosModel.setSettedServoValues(servoType,value);
        MoveServoMessage msm = new MoveServoMessage();
        msm.position=value;
        msm.servo = _servosModel.getServoName(motor);
        msm.time=0;
        msm.type="absolute";
        msm.wait=true;
        _listenerFragment.callService(Utils.RB_SERVICE_MOVE_SERVO,msm);
    }

    //Enable or disable all servos seekbars
    private void enableView(final boolean enable){
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise, so callers on any thread can use this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _seekBarH.setEnabled(enable);
                _seekBarEL.setEnabled(enable);
                _seekBarEB.setEnabled(enable);
                _seekBarV.setEnabled(enable);
            }
        });
    }

    //Update value and position of the head and the eyes
    private void updateView(){
        final Locale l = Locale.getDefault();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Positions are scaled back to progress and truncated by the int cast, e.g. 0.756
                // becomes 75.
                _seekBarH.setProgress((int)(_servosModel.getServoPos(EServo.h)*100));
                _seekBarEL.setProgress((int)(_servosModel.getServoPos(EServo.el)*100));
                _seekBarEB.setProgress((int)(_servosModel.getServoPos(EServo.eb)*100));
                _seekBarV.setProgress((int)(_servosModel.getServoPos(EServo.v)*100));
                _seekBarH.updateThumb();
                _seekBarEL.updateThumb();
                _seekBarEB.updateThumb();
                _seekBarV.updateThumb();
                // Labels show the model's value itself, not the truncated slider progress, so they
                // can carry more precision than the slider.
                _valueServoH.setText(String.format(l,Utils.STRING_FORMAT,_servosModel.getServoPos(EServo.h)));
                _valueServoEL.setText(String.format(l,Utils.STRING_FORMAT,_servosModel.getServoPos(EServo.el)));
                _valueServoEB.setText(String.format(l,Utils.STRING_FORMAT,_servosModel.getServoPos(EServo.eb)));
                _valueServoV.setText(String.format(l,Utils.STRING_FORMAT,_servosModel.getServoPos(EServo.v)));
            }
        });
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof TabBarFragmentDelegate) {
            _listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Preparing interfaz
        _view = inflater.inflate(R.layout.dialog_servos, container, false);
        _servosModel = new VelladorServosModel();
        _seekBarH = _view.findViewById(R.id.skH);
        _seekBarEL = _view.findViewById(R.id.skEL);
        _seekBarEB = _view.findViewById(R.id.skEB);
        _seekBarV = _view.findViewById(R.id.skV);
        _valueServoH = _view.findViewById(R.id.tvValueH);
        _valueServoEL = _view.findViewById(R.id.tvValueEL);
        _valueServoEB = _view.findViewById(R.id.tvValueEB);
        _valueServoV = _view.findViewById(R.id.tvValueV);

        //Adding listeners
        _seekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, the label follows the slider on the same /100 scale moveServo
                // uses, but nothing is sent until the finger lifts.
                _valueServoH.setText(String.format(Locale.getDefault(),Utils.STRING_FORMAT,_seekBarH.getProgress()/100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same label-only update as the first slider, for the second of the three remaining
        // sliders; the two after it follow the same pattern.
        _seekBarEL.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                _valueServoEL.setText(String.format(Locale.getDefault(),Utils.STRING_FORMAT,_seekBarEL.getProgress()/100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        _seekBarEB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                _valueServoEB.setText(String.format(Locale.getDefault(),Utils.STRING_FORMAT,_seekBarEB.getProgress()/100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        _seekBarV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                _valueServoV.setText(String.format(Locale.getDefault(),Utils.STRING_FORMAT,_seekBarV.getProgress()/100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        _seekBarH.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // ACTION_UP marks the end of the gesture, so one move request goes out per drag
                // with the slider's progress at that moment.
                if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                    moveServo(EServo.h);
                }

                // Returning false leaves the event to the slider itself, so it still tracks the
                // drag and changes its progress.
                return false;
            }
        });
        _seekBarEL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                    moveServo(EServo.el);
                }
                return false;
            }
        });
        _seekBarEB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                    moveServo(EServo.eb);
                }
                return false;
            }
        });
        _seekBarV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                    moveServo(EServo.v);
                }
                return false;
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the model's current values before any reply has arrived.
        updateView();
        if(_breceiver == null){
        // Built only when none exists, so a recreated view keeps the first receiver instance.
        _breceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean result = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT,false);
                boolean refreshView = false;
                if(result){
                    // A successful move calls the model's updateValues and then redraws from the
                    // model.
                    if(intent.getAction().equals(Utils.RB_SERVICE_MOVE_SERVO)){
                        refreshView = true;
                        _servosModel.updateValues();
                    } else if(intent.getAction().equals(Utils.RB_SERVICE_GET_SERVO_POS)){
                        String values = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                        try {
                            JSONObject jo = new JSONObject(values);
                            // The value is the position of the servo last requested; if the model
                            // returns true another servo is queried and the redraw waits for the
                            // chain to finish.
                            double position = jo.getDouble("data");
                            if(_servosModel.processResponseOfGetPosition(position)){
                                getServoPosition(_servosModel.getCurrentServoName());
                            } else {
                                refreshView = true;
                            }
                        } catch (JSONException e) {
                            // A malformed reply leaves refreshView false, so sliders are
                            // re-enabled but not redrawn, and no further read is requested.
                            e.printStackTrace();
                        }
                    } else {
                        refreshView = true;
                    }
                } else {
                    // Any failed reply redraws from the model as it stands.
                    refreshView = true;
                }
                // Runs for every reply, including each intermediate read in the chain.
                enableView(true);
                if(refreshView){
                    updateView();
                }
            }
        };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Utils.RB_SERVICE_MOVE_SERVO);
        iFilter.addAction(Utils.RB_SERVICE_GET_SERVO_POS);
        _listenerFragment.registerBroadcastRB(_breceiver,iFilter);
        // Sliders are disabled while the reads run; the first reply of the chain re-enables them,
        // even before the chain ends.
        enableView(false);
        // Starts the position-reading chain again on every resume, from the first servo (index 0),
        // whatever servo a finished chain or a move left as current.
        _servosModel.setSettedServoValues(0, 0f);
        getServoPosition(_servosModel.getCurrentServoName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies to requests still pending at pause are missed once unregistered; the next
        // onResume disables the sliders again and its reads re-enable them.
        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
