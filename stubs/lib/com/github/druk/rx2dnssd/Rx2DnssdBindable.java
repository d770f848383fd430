/*
 * Stand-in for rx2dnssd's Rx2DnssdBindable (the library is not served by any registry). Browsing,
 * resolving and the IP lookup are handed on to JmDNS, bound to the device's Wi-Fi IPv4 address as
 * WifiManager reports it. A lost service passes resolve and the IP lookup as it is, without host,
 * port or address.
 */
package com.github.druk.rx2dnssd;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

public class Rx2DnssdBindable implements Rx2Dnssd {
    private static final long RESOLVE_TIMEOUT_MS = 3000;

    private final Context context;
    private volatile JmDNS jmdns;

    public Rx2DnssdBindable(Context context) {
        this.context = context.getApplicationContext();
    }

    private static String fullType(BonjourService service) {
        return service.getRegType() + "." + (service.getDomain() == null ? "local." : service.getDomain());
    }

    private InetAddress wifiAddress() throws IOException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // Browsing fails with this IOException when WifiManager reports no address; rx2dnssd's
        // bindable class works through the system DNS-SD daemon and reads no Wi-Fi address.
        if (ip == 0) {
            throw new IOException("No Wi-Fi address");
        }
        // WifiManager gives the address in little-endian order.
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    @Override
    public Flowable<BonjourService> browse(final String regType, final String domain) {
        return Flowable.create(emitter -> {
            final JmDNS dns = JmDNS.create(wifiAddress(), "android");
            jmdns = dns;
            emitter.setCancellable(() -> new Thread(() -> {
                try {
                    dns.close();
                } catch (IOException ignored) {
                }
            }).start());
            dns.addServiceListener(regType + "." + (domain == null ? "local." : domain), new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    emitter.onNext(new BonjourService(event.getName(), regType, domain, false));
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    emitter.onNext(new BonjourService(event.getName(), regType, domain, true));
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Only the latest browse's JmDNS is used, so with no browse open, services pass through
     * unfilled; rx2dnssd resolves through the daemon independently of browsing.
     */
    private ServiceInfo lookUp(BonjourService service) {
        JmDNS dns = jmdns;
        return dns == null ? null : dns.getServiceInfo(fullType(service), service.getServiceName(), RESOLVE_TIMEOUT_MS);
    }

    @Override
    public FlowableTransformer<BonjourService, BonjourService> resolve() {
        return upstream -> upstream.map(service -> {
            ServiceInfo info = service.isLost() ? null : lookUp(service);
            if (info != null) {
                service.hostname = info.getServer();
                service.port = info.getPort();
            }
            return service;
        });
    }

    @Override
    public FlowableTransformer<BonjourService, BonjourService> queryIPRecords() {
        return upstream -> upstream.map(service -> {
            ServiceInfo info = service.isLost() ? null : lookUp(service);
            if (info != null && info.getInet4Addresses().length > 0) {
                service.inet4Address = info.getInet4Addresses()[0];
            }
            return service;
        });
    }
}
