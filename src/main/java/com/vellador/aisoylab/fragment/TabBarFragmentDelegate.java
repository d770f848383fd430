/*
 * Host-activity contract for the tab fragments, covering back-stack navigation, topic publishing
 * and advertising, service calls, stopping the connection, the bottom navigation bar, and
 * receivers for service replies. The settings screens call services here and get the results back
 * through the receivers they register.
 */
package com.vellador.aisoylab.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellador.rbmanager.msg.IRBMessage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public interface TabBarFragmentDelegate {
    public void onFragmentPopBackStack();

    public void publishTopic(@NonNull String topic, @NonNull IRBMessage data);

    public void advertiseTopic(@NonNull String topic, @NonNull String type);

    public void unadvertiseTopic(@NonNull String topic);

    /**
     * Both settings fragments pass null data for argument-less services, so implementations must
     * accept a null message.
     */
    public void callService(String service, IRBMessage data);

    public void stopConnection();

    public
    @Nullable
    BottomNavigationView getBottomNavigationView();

    public void registerBroadcastRB(BroadcastReceiver receiver, IntentFilter intentFilter);

    public void unregisterBroadcastRB(BroadcastReceiver receiver);

}
