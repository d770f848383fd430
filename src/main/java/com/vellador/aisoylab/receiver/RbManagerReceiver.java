/*
 * Listens for robot socket-state broadcasts. A connection is only logged, while an error or a
 * disconnection ends the connection through AppDelegate and brings HomeActivity to the front.
 */
package com.vellador.aisoylab.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellador.aisoylab.AppDelegate;
import com.vellador.aisoylab.activity.HomeActivity;
import com.vellador.rbmanager.RBUtils;

public class RbManagerReceiver extends BroadcastReceiver {

    private static final String TAG = RbManagerReceiver.class.getCanonicalName();

    public RbManagerReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Actions other than the socket-state one are ignored.
        if (action.equals(RBUtils.INTENT_RB_SOCKET_STATE_ACTION)) {
            RBUtils.SocketState socketState = (RBUtils.SocketState) intent.getSerializableExtra(RBUtils.INTENT_RB_SOCKET_STATE);
            switch (socketState){
                case CONNECTED:
                    Log.d(TAG,"robot connected");
                    break;
                case ERROR:
                    Log.d(TAG,"robot error");
                    // falls through: an error is handled like a disconnection

                case DISCONNECTED:
                    Log.d(TAG,"robot disconnected");

                    AppDelegate.getInstance().stopConnection();
                    Intent homeIntent = new Intent(context,HomeActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context. CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                    // HomeActivity and hands it the intent instead of creating a new one.
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(homeIntent);
                    break;
            }
        }

    }
}
