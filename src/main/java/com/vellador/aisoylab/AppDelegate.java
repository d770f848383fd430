/*
 * Keeps process-wide state for the app: one instance reachable through getInstance, a cached robot
 * OS version descriptor, and at most one bound RBManager service. startConnection binds the
 * service with host and port extras, and the service connection stores the RBManager once binding
 * completes. The topic and service methods forward to that manager and silently drop calls while
 * it is null. The version descriptor is looked up in memory first, then in default shared
 * preferences, then in a built-in JSON fallback, and requestAirosVersion refreshes both memory and
 * preferences.
 */
package com.vellador.aisoylab;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellador.aisoylab.async_task.GetAirosVersionTask;
import com.vellador.rbmanager.RBManager;
import com.vellador.rbmanager.RBUtils;
import com.vellador.rbmanager.msg.IRBMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDelegate extends Application {

    private static final String TAG = AppDelegate.class.getCanonicalName();

    /**
     * Set in onCreate, so getInstance returns null before the application object has been created.
     */
    private static AppDelegate instance = null;
    private RBManager rbManager = null;
    /**
     * Filled lazily by getAirosVersion or replaced by requestAirosVersion; null means not resolved
     * yet.
     */
    private JSONObject _airosVersion = null;
    /**
     * Taken from bindService's return value as soon as binding starts, so it can be true while
     * rbManager is still null.
     */
    private boolean _isBound = false;
    private BroadcastReceiver rbManagerBroadcastReceiver = null;

    private static final String PREFERENCE_APP_DELEGATE_AIROS_VERSION = "AppDelegateAirosVersion";

    /**
     * Fallback JSON parsed by getAirosVersion when no valid persisted value exists.
     */
    private static final String DEFAULT_AIROS_VERSION = "{\"airos-version\":\"6.1.1\",\"api-version\":\"3\",\"build-version\":\"3\",\"help\":\"curl http://203.0.113.10/cloud/api/v0.1/version/\"}";

    public static AppDelegate getInstance() {
        return instance;
    }

    public JSONObject getAirosVersion() {
        if (_airosVersion != null) {
            return _airosVersion;
        }

        // A stored string that fails to parse leaves the field null, so the fallback below is used
        // instead.
        String version = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERENCE_APP_DELEGATE_AIROS_VERSION, null);
        if (!TextUtils.isEmpty(version)) {
            try {
                _airosVersion = new JSONObject(version);
            } catch (JSONException e) {
                // Do nothing.
            }
        }
        if (_airosVersion == null) {
            try {
                _airosVersion = new JSONObject(DEFAULT_AIROS_VERSION);
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return _airosVersion;
    }

    public void requestAirosVersion() {
        // A null result keeps the previous cached and stored version; a non-null one replaces the
        // cache and is persisted with apply, which writes asynchronously, so the next cold start
        // reads it in getAirosVersion.
        GetAirosVersionTask task = new GetAirosVersionTask() {
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return;
                }

                _airosVersion = jsonObject;
                PreferenceManager.getDefaultSharedPreferences(AppDelegate.this)
                        .edit()
                        .putString(PREFERENCE_APP_DELEGATE_AIROS_VERSION, _airosVersion.toString())
                        .apply();
            }
        };
        task.execute();
    }

    public void startConnection(@NonNull String host, @NonNull String port) {
        // Unbinding any earlier connection first keeps at most one binding and one RBManager
        // alive.
        stopConnection();

        final Intent intent = new Intent(this, RBManager.class);
        intent.putExtra(RBUtils.INTENT_HOST, host);
        intent.putExtra(RBUtils.INTENT_PORT, port);

        // bindService only starts binding; rbManager stays null until onServiceConnected runs, so
        // forwarded calls made before then are dropped.
        _isBound = bindService(intent, _serviceConnection, BIND_AUTO_CREATE);
    }

    public void stopConnection() {
        if (_isBound) {
            // The manager is stopped before the binding is released, and the fields are cleared so
            // forwarding methods see no stale manager. A call made before onServiceConnected (a
            // second tap on the robot, or a socket state that comes first) finds no manager to
            // stop yet.
            if (rbManager != null) {
                rbManager.stop();
            }
            rbManager = null;

            _isBound = false;
            unbindService(_serviceConnection);
        }
    }

    public void callService(String service, @Nullable IRBMessage request) {
        // Each forwarding method is a no-op while no service is connected; requests are not queued
        // for later.
        if (rbManager != null) {
            rbManager.callService(service, request);
        }
    }

    public void advertiseTopic(@NonNull String topic,
                               @NonNull String type) {
        if (rbManager != null) {
            rbManager.advertiseTopic(topic, type);
        }
    }

    public void unadvertiseTopic(@NonNull String topic) {
        if (rbManager != null) {
            rbManager.unadvertiseTopic(topic);
        }
    }

    public void publishTopic(@NonNull String topic, @NonNull IRBMessage msg) {
        if (rbManager != null) {
            rbManager.publishTopic(topic, msg);
        }
    }

    public void subscribeTopic(@NonNull String topic) {
        if (rbManager != null) {
            rbManager.subscribeTopic(topic);
        }
    }

    public void unsubscribeTopic(@NonNull String topic) {
        if (rbManager != null) {
            rbManager.unsubscribeTopic(topic);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (_isBound) {
            stopConnection();
        }
    }

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast relies on the binder coming from RBManager, the only service bound with
            // this connection.
            RBManager.RBManagerBinder mgrBinder = (RBManager.RBManagerBinder) binder;
            rbManager = mgrBinder.getService();
            _isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the manager makes the forwarding methods no-ops. The binding stays
            // registered, so a later stopConnection or startConnection still unbinds it.
            rbManager = null;
        }
    };

}
