/*
 * Dialog that makes the robot speak typed text and play sounds from a list it fetches. On resume
 * it registers a receiver for four reply actions and requests the sound list. Replies fill the
 * list, clear the text after speech, or set _isPlay from play and stop replies. Tapping a list
 * item sends stop and play requests based on the checked position and _isPlay. On pause it sends a
 * stop request and clears the flag before unregistering. The host activity must implement
 * TabBarFragmentDelegate.
 */
package com.vellador.aisoylab.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterSimpleListView;
import com.vellador.aisoylab.fragment.TabBarFragmentDelegate;
import com.vellador.aisoylab.rb_messages.PlaySoundMessage;
import com.vellador.aisoylab.rb_messages.SayRequestMessage;
import com.vellador.rbmanager.RBUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDialog extends DialogFragment {

    // ROS listener
    private BroadcastReceiver _breceiver;
    /**
     * Set in onAttach and cleared in onDetach. Every service call and receiver registration goes
     * through it.
     */
    private TabBarFragmentDelegate _listenerFragment;

    // Views
    private View _view;

    private ListView _lvData;
    private EditText _editTextSay;
    private Button _btnSayText;

    /**
     * Holds the sound names and the checked position. play sends the checked name.
     */
    private AdapterSimpleListView _adapterListSounds;

    // Attributes
    private boolean _isPlay;

    private void sayText() {
        SayRequestMessage parameters = new SayRequestMessage();
        parameters.sentence = _editTextSay.getText().toString();
        parameters.moveMouth = true;
        // The text is sent exactly as typed; the click handler has already rejected an empty
        // string.
        parameters.wait = false;

        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_SET_TTS, parameters);
    }

    private void getListOfSounds() {
        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS, null);
    }

    private void stop() {
        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_SET_STOP_SOUND, null);
    }

    private void play() {
        PlaySoundMessage parameters = new PlaySoundMessage();
        // Callers set the checked position before calling play, so this is the sound just tapped.
        parameters.filename = _adapterListSounds.getItemChecked();
        parameters.wait = false;

        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_SET_PLAY_SOUND, parameters);
    }

    /**
     * Expects a reply shaped like {"list": [names]}. On a JSONException, the names read so far are
     * still shown, so an empty list if "list" is missing.
     */
    private void fillListSounds(String response) {
        List<String> listSounds = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            JSONArray listJson = json.getJSONArray("list");

            for (int i = 0; i < listJson.length(); i++) {
                listSounds.add(listJson.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Replaces the whole list on every reply rather than appending.
        _adapterListSounds.setData(listSounds);
        _adapterListSounds.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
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
        _view = inflater.inflate(R.layout.dialog_chat, container, false);

        _editTextSay = _view.findViewById(R.id.etDraw);
        _btnSayText = _view.findViewById(R.id.btnDraw);
        _lvData = _view.findViewById(R.id.lvData);
        _adapterListSounds = new AdapterSimpleListView(getActivity());
        _lvData.setAdapter(_adapterListSounds);
        _lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // For example, with item 2 checked, tapping 5 stops, checks 5 and plays it.
                // Tapping 2 again plays it if not playing, or stops it if playing.
                boolean isNewSound = _adapterListSounds.getItemCheckedPos() != position;
                if (isNewSound) {
                    // The stop request goes out before the new play, so the previous sound is
                    // ended first.
                    stop();

                    _adapterListSounds.setItemChecked(position);
                    // Forces the rows to redraw so the new checked state is shown.
                    _adapterListSounds.notifyDataSetInvalidated();

                    play();
                } else {
                    _adapterListSounds.setItemChecked(position);
                    _adapterListSounds.notifyDataSetInvalidated();

                    if (!_isPlay) {
                        play();
                    } else {
                        stop();
                    }
                }
            }
        });

        _btnSayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact empty string is rejected; whitespace-only text is still sent.
                if (_editTextSay.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.chat_empty_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                    sayText();
                }
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset on each view creation, since no sound is known to be playing yet.
        _isPlay = false;

        if (_breceiver == null) {
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    if (intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false)) {
                        if (intent.getAction().equals(Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS)) {
                            String response = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                            fillListSounds(response);
                        } else if (intent.getAction().equals(Utils.RB_VELLADOR_SERVICE_SET_TTS)) {
                            // The text is cleared only after a successful speech reply, so it
                            // stays for a retry if the request fails.
                            _editTextSay.getText().clear();
                        } else {
                            // A play reply means a sound is playing, a stop_all reply that none
                            // is; onPause clears the flag for the stop_all reply it does not get.
                            _isPlay = intent.getAction().equals(Utils.RB_VELLADOR_SERVICE_SET_PLAY_SOUND);
                        }
                    } else {
                        // Any failed reply, whatever its action, shows the same error toast.
                        Toast.makeText(getActivity(), getString(R.string.chat_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS);
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_SET_TTS);
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_SET_PLAY_SOUND);
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_SET_STOP_SOUND);

        _listenerFragment.registerBroadcastRB(_breceiver, intentFilter);

        // The list is requested on every resume, so it is refreshed each time the dialog returns
        // to the foreground.
        getListOfSounds();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any playing sound before unregistering, so audio doesn't continue after the dialog
        // is hidden; its reply is not received, so the flag is cleared here.
        _listenerFragment.callService(Utils.RB_VELLADOR_SERVICE_SET_STOP_SOUND, null);
        // The receiver is removed before the stop reply can arrive, so the flag is cleared here
        // directly.
        _isPlay = false;

        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        _listenerFragment = null;
    }
}
