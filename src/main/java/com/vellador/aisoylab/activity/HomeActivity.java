/*
 * Lists robots found on the local Wi-Fi network and starts a connection to the one the user taps.
 * While the activity is in the foreground, startVelladorDiscovery holds a multicast lock and browses
 * DNS-SD for VELLADOR_NSD_SERVICE. It adds resolved IPv4 services to the adapter and removes lost
 * ones, and stopVelladorDiscovery undoes all of it. A connectivity receiver restarts or stops
 * discovery as the Wi-Fi address comes and goes. Tapping a row shows a blocking progress dialog
 * and asks AppDelegate to connect; the socket-state receiver then dismisses the dialog and, on
 * CONNECTED, opens TabbarActivity.
 */
package com.vellador.aisoylab.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.AppDelegate;
import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.adapter.AdapterVelladorConnectionRecyclerView;
import com.vellador.aisoylab.model.VelladorConnectionModel;
import com.vellador.rbmanager.RBUtils;
import com.github.druk.rx2dnssd.Rx2Dnssd;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteOrder;

public class HomeActivity extends AppCompatActivity implements AdapterVelladorConnectionRecyclerView.VelladorConnectionRVAdapterListener
{
    /**
     * DNS-SD service type passed to browse; each resolved instance with an IPv4 address becomes
     * one row.
     */
    public static final String VELLADOR_NSD_SERVICE = "_vellador._tcp";

    /**
     * Non-null only between a row tap and the next socket-state broadcast, which dismisses it and
     * clears the field.
     */
    private ProgressDialog progressConnection = null;

    private AdapterVelladorConnectionRecyclerView adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private Rx2Dnssd dnssd;
    /**
     * Non-null while a browse is running; stopVelladorDiscovery disposes it and sets it back to null.
     */
    private Disposable dnssdBrowseDisposable;
    private WifiManager.MulticastLock multicastLock;

    private TextView emptyTextView;

    @Override
    public void onItemClick(@NonNull VelladorConnectionModel model)
    {
        // Cancel any dialog left from an earlier tap so only one is ever shown and the field
        // always refers to the visible one.
        if(progressConnection != null)
        {
            progressConnection.cancel();
            progressConnection = null;
        }

        progressConnection = new ProgressDialog(this);
        progressConnection.setMessage("Connecting to robot, wait a moment please...");
        progressConnection.setCancelable(false); // disable dismiss by tapping outside of the dialog
        // The user cannot dismiss the dialog, so it stays up until rbSocketStateReceiver gets any
        // state; the port is passed to AppDelegate as text.
        progressConnection.show();

        ((AppDelegate)getApplicationContext()).startConnection(model.getIp(), Utils.RB_DEFAULT_PORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Created once here and reused by every start and stop of discovery.
        dnssd = new Rx2DnssdBindable(this);

        Toolbar toolbar = findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8);

        adapter = new AdapterVelladorConnectionRecyclerView(this);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        emptyTextView = findViewById(R.id.empty);
        progressBar = findViewById(R.id.progress);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        //se emite un request para saber la version de airos
        AppDelegate.getInstance().requestAirosVersion();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Both receivers and discovery are tied to onResume/onPause, so nothing is browsed and no
        // multicast lock is held while another activity covers this one.
        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction(RBUtils.INTENT_RB_SOCKET_STATE_ACTION);
        registerReceiver(rbSocketStateReceiver, changeFilter);

        changeFilter = new IntentFilter();
        changeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityBroadcastReceiver, changeFilter);

        startVelladorDiscovery();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(connectivityBroadcastReceiver);
        unregisterReceiver(rbSocketStateReceiver);

        // Disposes the browse and releases the multicast lock acquired in startVelladorDiscovery.
        stopVelladorDiscovery();
    }

    /**
     * Returns the device's Wi-Fi IPv4 address, or null when none is assigned or the bytes can't be
     * turned into an address; callers treat null as "no usable Wi-Fi".
     */
    private static InetAddress getWifiInetAddress(@NonNull WifiManager wifiManager) {
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // No wifi address assigned
        if (ipAddress == 0) {
            return null;
        }

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        InetAddress ipAddressResult = null;
        // Any exception from getByAddress is swallowed, so the method returns null instead.
        try {
            ipAddressResult = InetAddress.getByAddress(ipByteArray);
        } catch (Exception ignore) {

        }

        return ipAddressResult;
    }

    /**
     * Binds the whole process to the first network reported as Wi-Fi, so later sockets use it even
     * when another network is the system default. With no networks, or no Wi-Fi among them, the
     * binding is left unchanged.
     */
    private void setupWifiAsDefaultNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();

        if (networks == null || networks.length == 0) {
            return;
        }

        for (Network network : networks) {
            // A network that disconnected since the listing has no info any more.
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                // Request to use wifi explicitly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }

                break;
            }
        }
    }

    /**
     * Reacts to the robot socket state carried in the broadcast's extras; every state first ends
     * the pending connection dialog.
     */
    private BroadcastReceiver rbSocketStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RBUtils.SocketState state = (RBUtils.SocketState)intent.getSerializableExtra(RBUtils.INTENT_RB_SOCKET_STATE);
            int disconnectCode;
            String disconnectMessage;
            String disconnectReason;
            String errorMessage;

            if(progressConnection != null)
            {
                progressConnection.dismiss();
                progressConnection = null;
            }

            switch (state)
            {
                case CONNECTED:
                    Toast.makeText(getBaseContext(), "Connected", Toast.LENGTH_SHORT).show();
                    TabbarActivity.start(HomeActivity.this);
                    break;
                case DISCONNECTED:
                    // The text grows only for a positive code. For example, code 3 with reason
                    // "timeout" gives "Disconnected(3): timeout", while code 0 or a missing extra
                    // gives just "Disconnected", and an empty reason is left out.
                    disconnectCode = intent.getIntExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_CODE, 0);

                    disconnectMessage = "Disconnected";
                    if (disconnectCode > 0) {
                        disconnectMessage += "(" + disconnectCode + ")";
                        disconnectReason = intent.getStringExtra(RBUtils.INTENT_RB_SOCKET_DISCONNECT_REASON);
                        if (!TextUtils.isEmpty(disconnectReason)) {
                            disconnectMessage += ": " + disconnectReason;
                        }
                    }

                    Toast.makeText(getBaseContext(), disconnectMessage, Toast.LENGTH_SHORT).show();

                    ((AppDelegate)getApplicationContext()).stopConnection();
                    break;
                case ERROR:
                    errorMessage = intent.getStringExtra(RBUtils.INTENT_RB_SOCKET_ERROR);
                    // A missing or empty error extra falls back to the bare "Error".
                    errorMessage = !TextUtils.isEmpty(errorMessage) ? "Error: " + errorMessage : "Error";
                    Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE:
                    Toast.makeText(getBaseContext(), "Message", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Empties the list on every connectivity change, then restarts discovery when Wi-Fi has an
     * address and stops it otherwise.
     */
    private BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while the activity is being torn down; touching the adapter
            // and views is skipped then.
            if (isFinishing() || isDestroyed()) {

                return;
            }

            adapter.clearItems();

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            InetAddress wifiInetAddress = getWifiInetAddress(wifiManager);

            if (wifiInetAddress != null) {
                // Stopping first disposes the old browse and releases its lock before
                // startVelladorDiscovery overwrites both fields with new ones.
                stopVelladorDiscovery();
                startVelladorDiscovery();
            } else {
                stopVelladorDiscovery();
            }
        }
    };

    private void startVelladorDiscovery()
    {
        getSystemService(NSD_SERVICE);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The lock is reference-counted, so each acquire here needs the single release in
        // stopVelladorDiscovery. Holding it lets the device receive the multicast packets DNS-SD
        // browsing depends on.
        multicastLock = wifiManager.createMulticastLock(getClass().getCanonicalName() + ".multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        InetAddress wifiInetAddress = getWifiInetAddress(wifiManager);

        // Without a Wi-Fi address, the lock just acquired is released again and the list is left
        // empty with its empty text showing.
        if (wifiInetAddress == null) {
            stopVelladorDiscovery();
            return;
        }

        setupWifiAsDefaultNetwork();

        emptyTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // browse finds service instances, resolve adds host and port, and queryIPRecords adds
        // addresses. The work runs on the io scheduler and results arrive on the main thread, so
        // the adapter and views are only touched from the UI thread.
        dnssdBrowseDisposable = dnssd.browse(VELLADOR_NSD_SERVICE, null)
                .compose(dnssd.resolve())
                .compose(dnssd.queryIPRecords())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bonjourService -> {
                            // A lost service carries no address, so it removes the rows with its
                            // name.
                            if (bonjourService.isLost()) {
                                adapter.removeItemsWithName(bonjourService.getServiceName());
                                updateUi();
                                return;
                            }

                            Inet4Address inet4Address = bonjourService.getInet4Address();

                            if (inet4Address == null) {
                                return;
                            }

                            String ipAddress = inet4Address.getHostAddress();

                            if (TextUtils.isEmpty(ipAddress)) {
                                return;
                            }

                            VelladorConnectionModel model = new VelladorConnectionModel(ipAddress, bonjourService.getServiceName());
                            adapter.addItem(model);
                            updateUi();
                            // The spinner is hidden when a robot is added or discovery fails;
                            // until then it keeps spinning and the empty text stays hidden.
                            progressBar.setVisibility(View.GONE);
                        },
                        throwable -> {
                            // A failed browse ends the search: the spinner stops and the empty
                            // text shows.
                            progressBar.setVisibility(View.GONE);
                            updateUi();
                        });
    }

    /**
     * Disposing before clearing means no late result can re-add a row after the list is emptied. A
     * second call finds both fields null and only clears the list again.
     */
    private void stopVelladorDiscovery()
    {
        if (dnssdBrowseDisposable != null)
        {
            dnssdBrowseDisposable.dispose();
            dnssdBrowseDisposable = null;
        }

        adapter.clearItems();

        updateUi();

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    /**
     * Only toggles the empty-state text; the progress bar is handled by the discovery code.
     */
    private void updateUi() {
        if (adapter.getItemCount() > 0) {
            emptyTextView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }
}
