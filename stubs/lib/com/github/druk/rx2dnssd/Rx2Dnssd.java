/*
 * Stand-in for the rx2dnssd library (not served by any registry): the DNS-SD calls the app makes,
 * as RxJava 2 streams. Rx2DnssdBindable hands the work on to JmDNS.
 */
package com.github.druk.rx2dnssd;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

public interface Rx2Dnssd {
    /** Services of regType in domain (null: local.) as they are found and lost. */
    Flowable<BonjourService> browse(String regType, String domain);

    /** Adds host name and port to each found service. */
    FlowableTransformer<BonjourService, BonjourService> resolve();

    /** Adds the IPv4 address to each found service. */
    FlowableTransformer<BonjourService, BonjourService> queryIPRecords();
}
