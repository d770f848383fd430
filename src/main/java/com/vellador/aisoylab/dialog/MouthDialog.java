/*
 * Dialog that lets the user send typed text, or pick a stored image, to show on the robot's mouth
 * display; it talks to the robot only through the host activity's TabBarFragmentDelegate. onAttach
 * captures the host, onCreateView builds the text field, button and image list, and onViewCreated
 * creates one broadcast receiver for service replies. Each onResume registers that receiver for
 * the three display actions and asks for the image list, whose reply is parsed into the list
 * adapter. onPause unregisters the receiver, so replies arriving while paused are not seen.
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
import com.vellador.aisoylab.rb_messages.DisplayWriteMessage;
import com.vellador.aisoylab.rb_messages.SetStringMessage;
import com.vellador.rbmanager.RBUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MouthDialog extends DialogFragment {
    private View _view;
    private EditText _editTextDraw;
    private Button _btnDrawText;
    private ListView _lvData;
    private AdapterSimpleListView _adapterListImages;
    private TabBarFragmentDelegate _listenerFragment;
    /**
     * Created once in onViewCreated and reused across resume and pause cycles, so the instance
     * unregistered in onPause is the same one registered in onResume.
     */
    private BroadcastReceiver _breceiver;

    //Call to service airos/display/write with a String
    private void drawTextOnMouth(){
        DisplayWriteMessage dwm = new DisplayWriteMessage();
        dwm.wait=false;
        // Sends whatever the field holds; the click handler only calls this when the text is
        // non-empty, and a successful reply clears the field.
        dwm.sentence = _editTextDraw.getText().toString();
        dwm.speed=0;
        _listenerFragment.callService(Utils.RB_SERVICE_DRAW_TEXT,dwm);
    }

    //Call to service airos/display/get_img_list
    private void getListOfImages(){
        // The request has no payload; the answer arrives later as a broadcast with the
        // RB_SERVICE_GET_IMAGES_LIST action, handled by the receiver built in onViewCreated.
        _listenerFragment.callService(Utils.RB_SERVICE_GET_IMAGES_LIST,null);
    }
    //Call to service airos/display/draw with a well formatted String
    private void drawImageOnMouth(int position){
        SetStringMessage ssm = new SetStringMessage();
        ssm.wait=false;
        // The click position indexes the adapter's current data, so the string sent is exactly the
        // row shown, as filled by fillListImages.
        ssm.data = _adapterListImages.getItem(position);
        _listenerFragment.callService(Utils.RB_SERVICE_DRAW_IMAGE,ssm);
    }
    //Parse the response of /airos/display/get_img_list to Strings
    private void fillListImages(String info){
        List<String> data = new ArrayList<>();
        // Expects a JSON object whose "list" key is an array of strings, e.g. {"list":["a","b"]}
        // gives two rows.
        try {
            JSONObject json = new JSONObject(info);
            JSONArray listJson = json.getJSONArray("list");
            for(int i=0; i< listJson.length(); i++){
                String file = listJson.getString(i);
                data.add(file);
            }
        } catch (JSONException e) {
            // On malformed JSON the entries parsed before the failure are kept, possibly none, and
            // the adapter is still replaced below, so a bad reply truncates or empties the list
            // instead of keeping the old rows.
            e.printStackTrace();
        }

        _adapterListImages.setData(data);
        _adapterListImages.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Every request in this dialog goes through _listenerFragment, so a host that can't route
        // service calls is rejected here at attach time.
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
        _view = inflater.inflate(R.layout.dialog_mouth, container, false);
        _editTextDraw = _view.findViewById(R.id.etDraw);
        _btnDrawText = _view.findViewById(R.id.btnDraw);
        _lvData = _view.findViewById(R.id.lvData);
        _adapterListImages = new AdapterSimpleListView(getActivity());
        _lvData.setAdapter(_adapterListImages);
        _lvData.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //Adding listeners
        _lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row is marked and redrawn before the request goes out, so the selection
                // shows whatever the reply turns out to be.
                _adapterListImages.setItemChecked(i);
                _adapterListImages.notifyDataSetChanged();
                drawImageOnMouth(i);
            }
        });

        _btnDrawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gets a warning toast instead of a service call.
                if(_editTextDraw.getText().toString().equals("")){
                    Toast.makeText(getActivity(),getString(R.string.mouth_empty_text),Toast.LENGTH_SHORT).show();
                } else {
                    drawTextOnMouth();
                }
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(_breceiver == null){
            _breceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean result = intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT,false);
                    // A missing result extra reads as false, so such a broadcast shows the error
                    // toast.
                    if(result)
                    {
                        // A successful draw-image reply matches neither branch and is ignored.
                        if(intent.getAction().equals(Utils.RB_SERVICE_GET_IMAGES_LIST)){
                            String values = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                            fillListImages(values);
                        }
                        else if(intent.getAction().equals(Utils.RB_SERVICE_DRAW_TEXT)){
                            _editTextDraw.getText().clear();
                        }
                    } else {
                        Toast.makeText(getActivity(),getString(R.string.mouth_error),Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Utils.RB_SERVICE_DRAW_TEXT);
        iFilter.addAction(Utils.RB_SERVICE_GET_IMAGES_LIST);
        iFilter.addAction(Utils.RB_SERVICE_DRAW_IMAGE);
        _listenerFragment.registerBroadcastRB(_breceiver,iFilter);
        // The list is requested only after the receiver is registered, so its reply has a
        // listener; it is fetched again on every resume.
        getListOfImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        _listenerFragment.unregisterBroadcastRB(_breceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the old host after detaching.
        _listenerFragment = null;
    }


}
