/*
 * Runs DNS-SD discovery with one shared listener and reports the results as broadcasts. When
 * discovery is already running, onStartCommand stops it and onDiscoveryStopped starts it again;
 * discoveryStarted and restartPending carry that state between the calls and the callbacks. Each
 * service found is resolved, and only IPv4 results become a FOUND broadcast.
 */
package com.vellador.aisoylab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.vellador.aisoylab.model.VelladorConnectionModel;

import java.net.Inet4Address;

/**
 * Discovers robots advertised over DNS-SD as _vellador._tcp and broadcasts each one found or lost.
 */
public class ServiceVelladorBonjourDiscover extends Service {

    private static final String TAG = ServiceVelladorBonjourDiscover.class.getCanonicalName();
    public static final String TYPE_BONJOUR_DNS = "_vellador._tcp";

    public static final String ACTION_VELLADOR_CONNECTION_MODEL_FOUND = "ACTION_VELLADOR_CONNECTION_MODEL_FOUND";
    public static final String EXTRA_VELLADOR_CONNECTION_MODEL = "VelladorConnectionModel";

    public static final String ACTION_VELLADOR_CONNECTION_MODEL_LOST = "ACTION_VELLADOR_CONNECTION_MODEL_LOST";

    private NsdManager nsdManager;
    /**
     * Set and cleared only by the listener callbacks, so it reflects what NsdManager reported
     * rather than what was requested.
     */
    private boolean discoveryStarted = false;
    /** Set while a stop made for a restart completes; onDiscoveryStopped then starts again. */
    private boolean restartPending = false;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        nsdManager = (NsdManager)getApplicationContext().getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // NsdManager refuses a listener that is already running, and a stop completes later, so
        // any earlier discovery is stopped and onDiscoveryStopped starts it again.
        if(discoveryStarted){
            restartPending = true;
            try{
                nsdManager.stopServiceDiscovery(discoveryListener);
            }catch(Exception e){
                // A stop that throws at once is not waited for: the flag is cleared so that
                // discovery is started directly below.
                restartPending = false;
            }
        }

        try{
            if(!restartPending){
                nsdManager.discoverServices(TYPE_BONJOUR_DNS, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }
        }catch(Exception e){
        }
        // Not sticky: if the system kills the service, it is not recreated to resume discovery
        // until another start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before stopping so that onDiscoveryStopped does not start discovery again after
        // the service is gone.
        restartPending = false;
        retryHandler.removeCallbacksAndMessages(null);
        try{
            nsdManager.stopServiceDiscovery(discoveryListener);
        }catch(Exception e){
        }

    }

    /**
     * One listener instance serves every start and stop, because NsdManager matches a stop to the
     * discovery started with that same listener.
     */
    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Clearing the flag keeps the next start command from trying to stop a discovery that
            // never ran.
            discoveryStarted = false;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // The pending restart is dropped, so a failed stop does not lead to a second start.
            restartPending = false;
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            discoveryStarted = true;

        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            discoveryStarted = false;
            if(restartPending){
                restartPending = false;
                try{
                    nsdManager.discoverServices(TYPE_BONJOUR_DNS, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                }catch(Exception e){
                }
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            nsdManager.resolveService(serviceInfo, new VelladorServiceResolver());
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // The intent carries no extra, so receivers learn that a service was lost but not
            // which one.
            Intent retIntent  = new Intent();
            retIntent.setAction(ACTION_VELLADOR_CONNECTION_MODEL_LOST);
            sendBroadcast(retIntent);
        }
    };

    /**
     * Turns a resolved service into an VelladorConnectionModel built from its name and host address.
     */
    class VelladorServiceResolver implements NsdManager.ResolveListener{

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // NsdManager resolves one service at a time; a refused one is asked again a little
            // later.
            if(errorCode == NsdManager.FAILURE_ALREADY_ACTIVE){
                // The retry reuses this resolver and service info and repeats every 200 ms while
                // the result stays FAILURE_ALREADY_ACTIVE; other error codes end the attempt.
                retryHandler.postDelayed(() -> nsdManager.resolveService(serviceInfo, this), 200);
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // A null host or an IPv6 address fails this check, and the service is not reported.
            if(serviceInfo.getHost() instanceof Inet4Address){
                VelladorConnectionModel velladorConnectionModel = new VelladorConnectionModel(serviceInfo.getHost().getHostAddress(),serviceInfo.getServiceName());
                Intent retIntent  = new Intent();
                retIntent.setAction(ACTION_VELLADOR_CONNECTION_MODEL_FOUND);
                retIntent.putExtra(EXTRA_VELLADOR_CONNECTION_MODEL,velladorConnectionModel);
                sendBroadcast(retIntent);
            }
        }


    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
