/*
 * Shows one botapp taken from the fragment arguments and lets the user start it, stop it and send
 * it commands through the host's TabBarFragmentDelegate. Running state is shown by switching four
 * views: progress, run, kill and the controls panel. onResume shows only the progress view,
 * registers _breceiver for three service actions and asks for the list of running botapps. The run
 * and kill buttons again show only the progress view and send a play or stop request; the reply
 * broadcast then picks the final state. The seven command buttons each publish one of the botapp's
 * topic strings to a single shared topic, and a button whose topic is empty is disabled and
 * dimmed.
 */
package com.vellador.aisoylab.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.model.BotappModel;
import com.vellador.aisoylab.rb_messages.SetStringGetStringMessage;
import com.vellador.aisoylab.rb_messages.SetStringMessage;
import com.vellador.rbmanager.RBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBotappPlayer extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every service call, topic publish,
     * receiver registration and back navigation goes through it.
     */
    private TabBarFragmentDelegate listenerFragment;
    /**
     * Read from the arguments in onCreate; its name is matched against the running list and sent
     * as the payload of play and stop requests.
     */
    private BotappModel botapp;

    /**
     * Handles replies for the three actions registered in onResume. A successful reply hides
     * progress and shows either kill plus controls (running) or run alone (stopped). A failed
     * reply of any action shows a toast and hides all four views, so no run or kill button is
     * visible until the next onResume resets the screen.
     */
    private BroadcastReceiver _breceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when the fragment currently has no view, since every branch below
            // looks up child views.
            final View view = getView();

            if (view == null) {
                return;
            }

            // A reply without the result extra counts as a failure because the default is false.
            boolean result = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false);
            if (result) {
                if(Utils.RB_SERVICE_GET_RUNNING_BOTAPP_LIST.equals(intent.getAction())){
                    String val = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);

                    // Stays false when the reply does not parse, has no "list" array or has no
                    // matching entry, so any such reply shows the stopped state. Example:
                    // {"list":["x","y"]} with a botapp named "y" sets it to true on the second
                    // entry.
                    boolean isrunning = false;
                    // A JSONException is swallowed and falls through with isrunning still false.
                    try {
                        JSONObject jsonObject = new JSONObject(val);

                        // optJSONArray gives null when "list" is missing or not an array, which
                        // skips the loop.
                        JSONArray listbots = jsonObject.optJSONArray("list");
                        if (listbots != null) {

                            int len = listbots.length();
                            for (int i=0;i<len;i++){
                                Object obj = listbots.get(i);
                                // Entries that are not strings are skipped rather than converted.
                                if(obj instanceof String)
                                {
                                    String bot = (String)obj;
                                    // Exact, case-sensitive comparison with the botapp name.
                                    if(bot.equals(botapp.getName()))
                                    {
                                        isrunning = true;
                                        break;
                                    }
                                }

                            }
                        }
                    } catch (JSONException ignored) {}

                    if(isrunning)
                    {
                        view.findViewById(R.id.progress).setVisibility(View.GONE);
                        view.findViewById(R.id.kill).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.run).setVisibility(View.GONE);

                        view.findViewById(R.id.controls).setVisibility(View.VISIBLE);
                    }else
                    {
                        view.findViewById(R.id.progress).setVisibility(View.GONE);
                        view.findViewById(R.id.kill).setVisibility(View.GONE);
                        view.findViewById(R.id.run).setVisibility(View.VISIBLE);

                        view.findViewById(R.id.controls).setVisibility(View.GONE);
                    }
                }else if(Utils.RB_SERVICE_PLAY_BOTAPP.equals(intent.getAction())){
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    view.findViewById(R.id.kill).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.run).setVisibility(View.GONE);

                    view.findViewById(R.id.controls).setVisibility(View.VISIBLE);
                }else if(Utils.RB_SERVICE_STOP_BOTAPP.equals(intent.getAction())){
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    view.findViewById(R.id.kill).setVisibility(View.GONE);
                    view.findViewById(R.id.run).setVisibility(View.VISIBLE);

                    view.findViewById(R.id.controls).setVisibility(View.GONE);
                }
            }else{
                Toast.makeText(context, R.string.botapp_player_error,Toast.LENGTH_SHORT).show();
                view.findViewById(R.id.controls).setVisibility(View.GONE);
                view.findViewById(R.id.progress).setVisibility(View.GONE);
                view.findViewById(R.id.kill).setVisibility(View.GONE);
                view.findViewById(R.id.run).setVisibility(View.GONE);
            }
        }
    };

    /**
     * The botapp is stored under the class name of BotappModel, which is the key onCreate reads
     * back.
     */
    public static FragmentBotappPlayer newInstance(BotappModel botapp) {
        Bundle args = new Bundle();
        args.putParcelable(BotappModel.class.getName(), botapp);
        FragmentBotappPlayer fragment = new FragmentBotappPlayer();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity has to implement TabBarFragmentDelegate, otherwise attaching fails at
        // once.
        if (context instanceof TabBarFragmentDelegate) {
            listenerFragment = (TabBarFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TabBarFragmentDelegate");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the botapp to play.
        Bundle bundle = getArguments();
        // Expects the arguments bundle set by newInstance.
        botapp = bundle.getParcelable(BotappModel.class.getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_botapps_player, container, false);

        final Toolbar toolbar = view.findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.botapp_player));

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8f);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow asks the host to pop the back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerFragment.onFragmentPopBackStack();
            }
        });

        ((TextView)view.findViewById(R.id.tvTitle)).setText(botapp.getName());
        TextView tv_desc = view.findViewById(R.id.tvSubtitle);
        // TextUtils.isEmpty is true for null and for "", so either hides the subtitle instead of
        // showing a blank line.
        if(!TextUtils.isEmpty(botapp.getShortDescription())) {
            tv_desc.setText(botapp.getShortDescription());
        }else{
            tv_desc.setVisibility(View.GONE);
        }

        tv_desc = view.findViewById(R.id.tvDescription);
        // Same rule for the long description.
        if(!TextUtils.isEmpty(botapp.getLongDescription())) {
            tv_desc.setText(botapp.getLongDescription());
        }else{
            tv_desc.setVisibility(View.GONE);
        }

        // Hiding run, kill and controls before sending leaves no button to tap twice until the
        // reply broadcast restores one.
        view.findViewById(R.id.run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                view.findViewById(R.id.kill).setVisibility(View.GONE);
                view.findViewById(R.id.run).setVisibility(View.GONE);
                view.findViewById(R.id.controls).setVisibility(View.GONE);

                SetStringMessage msg = new SetStringMessage();
                msg.data = botapp.getName();
                msg.wait = false;

                // The reply comes back as an RB_SERVICE_PLAY_BOTAPP broadcast handled by
                // _breceiver.
                listenerFragment.callService(Utils.RB_SERVICE_PLAY_BOTAPP ,msg);
            }
        });
        view.findViewById(R.id.kill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                view.findViewById(R.id.kill).setVisibility(View.GONE);
                view.findViewById(R.id.run).setVisibility(View.GONE);
                view.findViewById(R.id.controls).setVisibility(View.GONE);

                SetStringMessage msg = new SetStringMessage();
                msg.data = botapp.getName();
                msg.wait = false;

                // The reply comes back as an RB_SERVICE_STOP_BOTAPP broadcast handled by
                // _breceiver.
                listenerFragment.callService(Utils.RB_SERVICE_STOP_BOTAPP ,msg);
            }
        });

        // The same pattern repeats for all seven command buttons: with a topic the click publishes
        // it, without one the button gets no listener, is disabled and drawn at 25% opacity.
        Button btn_a = view.findViewById(R.id.a);
        if(!TextUtils.isEmpty(botapp.getATopic())) {

            btn_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getATopic();

                    // Every command goes to the same topic constant, so only the message data
                    // tells the commands apart.
                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_a.setEnabled(false);
            btn_a.setAlpha(0.25f);
        }

        Button btn_b = view.findViewById(R.id.b);
        if(!TextUtils.isEmpty(botapp.getBTopic())) {
            btn_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getBTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_b.setEnabled(false);
            btn_b.setAlpha(0.25f);
        }
        Button btn_c = view.findViewById(R.id.c);
        if(!TextUtils.isEmpty(botapp.getCTopic())) {
            btn_c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getCTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_c.setEnabled(false);
            btn_c.setAlpha(0.25f);
        }
        Button btn_d = view.findViewById(R.id.d);
        if(!TextUtils.isEmpty(botapp.getDTopic())) {
            btn_d.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getDTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_d.setEnabled(false);
            btn_d.setAlpha(0.25f);
        }

        ImageButton btn_f = view.findViewById(R.id.fail);
        if(!TextUtils.isEmpty(botapp.getFailTopic())) {
            btn_f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getFailTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_f.setEnabled(false);
            btn_f.setAlpha(0.25f);
        }

        ImageButton btn_s = view.findViewById(R.id.step);
        if(!TextUtils.isEmpty(botapp.getStepTopic())) {
            btn_s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getStepTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_s.setEnabled(false);
            btn_s.setAlpha(0.25f);
        }
        ImageButton btn_r = view.findViewById(R.id.repeat);
        if(!TextUtils.isEmpty(botapp.getRepeatTopic())) {
            btn_r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getRepeatTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_r.setEnabled(false);
            btn_r.setAlpha(0.25f);
        }


        ImageButton btn_st = view.findViewById(R.id.stop);
        if(!TextUtils.isEmpty(botapp.getStopTopic())) {
            btn_st.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetStringGetStringMessage msg = new SetStringGetStringMessage();
                    msg.data = botapp.getStopTopic();

                    listenerFragment.publishTopic(Utils.RB_TOPIC_AIROS5_QR_CODE,msg);
                }
            });
        }else{
            btn_st.setEnabled(false);
            btn_st.setAlpha(0.25f);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        // Resets to the waiting state each time the fragment resumes; the running-list reply
        // decides what replaces it.
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.kill).setVisibility(View.GONE);
        view.findViewById(R.id.run).setVisibility(View.GONE);

        view.findViewById(R.id.controls).setVisibility(View.GONE);

        // Covers the list, play and stop replies.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_SERVICE_GET_RUNNING_BOTAPP_LIST);
        intentFilter.addAction(Utils.RB_SERVICE_PLAY_BOTAPP);
        intentFilter.addAction(Utils.RB_SERVICE_STOP_BOTAPP);

        // The receiver is registered before the request so the reply cannot arrive unheard.
        listenerFragment.registerBroadcastRB(_breceiver, intentFilter);

        // No payload is sent with the list request.
        listenerFragment.callService(Utils.RB_SERVICE_GET_RUNNING_BOTAPP_LIST, null);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume; replies that arrive while paused do not reach
        // _breceiver.
        listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the fragment holds no reference to the detached activity.
        listenerFragment = null;
    }
}
