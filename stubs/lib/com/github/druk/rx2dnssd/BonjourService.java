/*
 * Stand-in for rx2dnssd's BonjourService (the library is not served by any registry): one DNS-SD
 * service instance as browse, resolve and queryIPRecords fill it in.
 */
package com.github.druk.rx2dnssd;

import java.net.Inet4Address;

public class BonjourService {
    private final String serviceName;
    private final String regType;
    private final String domain;
    private final boolean lost;
    String hostname;
    int port;
    Inet4Address inet4Address;

    BonjourService(String serviceName, String regType, String domain, boolean lost) {
        this.serviceName = serviceName;
        this.regType = regType;
        this.domain = domain;
        this.lost = lost;
    }

    public String getServiceName() { return serviceName; }
    public String getRegType() { return regType; }
    public String getDomain() { return domain; }
    public boolean isLost() { return lost; }
    public String getHostname() { return hostname; }
    public int getPort() { return port; }
    public Inet4Address getInet4Address() { return inet4Address; }
}
