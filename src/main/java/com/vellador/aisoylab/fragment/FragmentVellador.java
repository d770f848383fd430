/*
 * Lets the user set the robot's emotion from a grid and open four dialogs that the host activity
 * provides. onResume registers a receiver for get-emotion, set-emotion and get-age replies,
 * disables the controls and requests the age and the current emotion. Each reply updates the
 * adapter selection or the stored age, hides the progress bar and then enables the controls only
 * when the age is above 1, otherwise greys the screen. Tapping a different grid item marks it as
 * the next emotion, disables the controls and sends a set-emotion request, and the reply confirms
 * the selection in the adapter. The grid's item size is given to the adapter once, after the first
 * layout pass.
 */
package com.vellador.aisoylab.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterVelladorEmotions;
import com.vellador.aisoylab.rb_messages.SetStringMessage;
import com.vellador.rbmanager.RBUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVellador extends Fragment {
    public static final String TAG = FragmentVellador.class.getName();
    /**
     * Age from the last get-age reply; it starts at 0, so the screen stays greyed until a reply
     * above 1 arrives, and it keeps its last value across pause and resume.
     */
    private int _robotAge = 0;

    /**
     * Must be implemented by the host activity; each method is called from one of the four
     * buttons.
     */
    public interface FragmentVelladorListener {
        void showServosDialog();
        void showBellyDialog();
        void showMouthDialog();
        void showChatDialog();
    }

    private TabBarFragmentDelegate _listenerFragment;
    private FragmentVelladorListener _listenerFragmentEmotions;
    private View _view;
    private AdapterVelladorEmotions _adapterEmotions;

    private GridView _emotionsView;
    private ProgressBar _progressBar;
    private Button _buttonServos;
    private Button _buttonBelly;
    private Button _buttonChat;
    private Button _buttonMouth;
    /**
     * Built once in onViewCreated and kept for the life of the fragment.
     */
    private BroadcastReceiver _breceiver;

    public static FragmentVellador newInstance() {
        Bundle args = new Bundle();

        FragmentVellador fragment = new FragmentVellador();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupToolbar() {
        final Toolbar toolbar = _view.findViewById(R.id.appbar);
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
     * Sends the emotion name as a string payload; the reply arrives as an RB_SERVICE_SET_EMOTION
     * broadcast.
     */
    private void setEmotion(String emotionName){
        SetStringMessage emotion = new SetStringMessage();
        emotion.data = emotionName;
        emotion.wait = false;

        _listenerFragment.callService(Utils.RB_SERVICE_SET_EMOTION, emotion);
    }

    /**
     * Runs on the UI thread through the activity, and the progress bar is shown exactly while the
     * controls are disabled.
     */
    private void enableView(final boolean enable)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enable)
                {
                    _progressBar.setVisibility(View.GONE);

                }else{
                    _progressBar.setVisibility(View.VISIBLE);
                }

                _emotionsView.setEnabled(enable);
                _buttonServos.setEnabled(enable);
                _buttonBelly.setEnabled(enable);
                _buttonChat.setEnabled(enable);
                _buttonMouth.setEnabled(enable);

                // Redraws the grid cells after the enabled state changes.
                _adapterEmotions.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both listener interfaces are checked, so the host has to implement both.
        if (context instanceof FragmentVelladorListener) {
            _listenerFragmentEmotions = (FragmentVelladorListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentVelladorListener");
        }
        if (context instanceof TabBarFragmentDelegate) {
            _listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_vellador, container, false);

        // Setup toolbar
        setupToolbar();

        _emotionsView = _view.findViewById(R.id.gridView);
        _adapterEmotions = new AdapterVelladorEmotions(getActivity(),new Rect());

        _progressBar = _view.findViewById(R.id.progress);
        _buttonServos = _view.findViewById(R.id.btnServos);
        _buttonBelly = _view.findViewById(R.id.btnBelly);
        _buttonChat = _view.findViewById(R.id.btnChat);
        _buttonMouth = _view.findViewById(R.id.btnMouth);

        _emotionsView.setAdapter(_adapterEmotions);
        // The grid has no size before layout, so width and height are read in a global layout
        // listener.
        ViewTreeObserver vto = _emotionsView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                /**
                 * Callback method to be invoked when the global layout state or the visibility of views
                 * within the view tree changes
                 */
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = _emotionsView.getViewTreeObserver();
                    // Removed first so the size is set once even though global layout fires again
                    // later.
                    obs.removeOnGlobalLayoutListener(this);
                    // Get view width and height
                    int gridWidth = _emotionsView.getWidth();
                    int gridHeight = _emotionsView.getHeight();
                    // Set the size
                    _adapterEmotions.setItemSize(new Point(gridWidth,gridHeight));
                    _adapterEmotions.notifyDataSetChanged();

                }

            });
        }

        _emotionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping the emotion that is already selected sends nothing.
                if(position != _adapterEmotions.getCurrentItemSelected()) {
                    _adapterEmotions.selectNextEmotion(position);
                    // The controls stay disabled until a reply re-enables them, so a second
                    // emotion cannot be sent while one is pending.
                    enableView(false);
                    setEmotion(_adapterEmotions.getItem(position)._name);
                }
            }
        });

        _buttonServos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragmentEmotions.showServosDialog();
            }
        });
        _buttonBelly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragmentEmotions.showBellyDialog();
            }
        });
        _buttonMouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragmentEmotions.showMouthDialog();
            }
        });
        _buttonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listenerFragmentEmotions.showChatDialog();
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver is created once and kept when the view is recreated; it reads the _view and
        // _progressBar fields, which onCreateView refreshes, so it always reaches the current
        // view.
        if(_breceiver == null)
        {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean result = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);
                    if(result)
                    {
                        if(intent.getAction().equals(Utils.RB_SERVICE_GET_EMOTION) )
                        {
                            try {
                                JSONObject object = new JSONObject(intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES));
                                // Reads "data" as the emotion name and passes it to the adapter to
                                // select.
                                String response =  (String)object.get("data");

                                _adapterEmotions.selectEmotion(response);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if(intent.getAction().equals(Utils.RB_VELLADOR_SERVICE_GET_AGE) )
                        {
                            try {
                                JSONObject object = new JSONObject(intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES));
                                // Stores the age used by the check below.
                                _robotAge =  object.getInt("data");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Inside a successful reply, the only action left is set-emotion, so
                            // reaching here confirms the emotion chosen by the last tap.
                            _adapterEmotions.emotionSettedCorrectly();
                        }

                    }
                    // Hidden even after a failed reply.
                    _progressBar.setVisibility(View.GONE);

                    // The age gate runs after every reply, so the get_emotion reply also re-checks
                    // it. If it arrives before get_age, the screen is briefly greyed and a toast
                    // is shown; a later age above 1 takes the grey away again.
                    if(_robotAge > 1)
                    {
                        // enableView(true) also hides the progress bar, on the UI thread.
                        enableView(true);
                        _view.setEnabled(true);
                        _view.findViewById(R.id.rlCont).setBackground(null);
                    }else{
                        // The controls stay disabled from the earlier enableView(false); only the
                        // screen is greyed here.
                        _view.setEnabled(false);
                        _view.findViewById(R.id.rlCont).setBackgroundColor(Color.LTGRAY);
                        Toast.makeText(getActivity(), getString(R.string.min_age_error), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The set-emotion action is included so the reply to setEmotion reaches the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_EMOTION);
        intentFilter.addAction(Utils.RB_SERVICE_SET_EMOTION);
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_GET_AGE);


        _listenerFragment.registerBroadcastRB(_breceiver, intentFilter);

        // Disables all controls until the first reply runs the age check.
        enableView(false);

        // Both requests go out after registration so neither reply is missed.
        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_GET_AGE, null);
        _listenerFragment.callService(Utils.RB_SERVICE_GET_EMOTION, null);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Balances the registration in onResume.
        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Both host references are cleared so the detached activity is not kept.
        _listenerFragmentEmotions = null;
        _listenerFragment = null;
    }
}
