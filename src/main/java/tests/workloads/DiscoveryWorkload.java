/*
 * Listens for multicast announcements and checks that every deployed domain announces both a users
 * and a feeds service at a URL listed for it. Two copies of siteMap act as to-do sets, and each
 * poll of Discovery.knownUrisOf() removes a domain from the matching set once a valid announcement
 * is seen. Polling stops when both sets are empty or 30 seconds pass. Domains left in either set
 * fail the test, while unexpected announcements are only printed.
 */
package tests.workloads;

import discovery.Discovery;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import tests.Configuration;
import tests.FeedsTestOperations;
import tests.TestFailedException;
import tests.deployment.PropKeys;

import tp1.SiteState;

import utils.Props;
import utils.Sleep;
import utils.Utils;

public class DiscoveryWorkload extends FeedsTestOperations {

    public DiscoveryWorkload(Configuration config) {
        super(config);
    }

    @Override
    protected void prepare() throws Exception {
        println("Testing Discovery Service [ listening for announcements... ] : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
        super.prepare();
    }

    @Override
    protected void execute() throws Exception {
        try {
            Map<String, SiteState> srvsUsers = new HashMap<>(siteMap);
            Map<String, SiteState> srvsFeeds = new HashMap<>(siteMap);
            // Keyed by announcement key, so repeated polls overwrite the same entry instead of
            // adding it again.
            Map<String, String> unexpectedSrvs = new HashMap<>();
            int timeout = 30;//30 secs

            Discovery.startDiscovery(new InetSocketAddress(Props.get(PropKeys.DISCOVERY_MULTICAST_IP), Integer.parseInt(Props.get(PropKeys.DISCOVERY_MULTICAST_PORT))));

            // 30 s times 1000 gives a deadline 30000 ms from now, checked after each one-second
            // sleep and poll.
            long deadline = System.currentTimeMillis() + 1000*timeout;
            while((srvsUsers.size() > 0 || srvsFeeds.size() > 0) && System.currentTimeMillis() < deadline) {
                Sleep.ms(1000);
                Discovery.knownUrisOf().entrySet().forEach( e -> {
                    e.getValue().keySet().stream().forEach( s -> {
                        // Keys are split on ':' and must give exactly a domain and a service, e.g.
                        // "d1:users"; anything else is recorded as unexpected.
                        String[] elems = e.getKey().split(":");
                        if (elems.length != 2)
                            unexpectedSrvs.put(e.getKey(), "Unexpected service announcement : " + e.getKey() + " -> " + e);
                        else if (!elems[1].equals("users") && !elems[1].equals("feeds")) {
                            unexpectedSrvs.put(e.getKey(), "Unexpected service announcement : " + elems[1] + " -> " + e);
                        }
                        else if (!siteMap.keySet().contains(elems[0]))
                            unexpectedSrvs.put(e.getKey(), "Unexpected domain announcement : " + elems[0] + " -> " + e);
                        else if (! siteMap.get(elems[0]).containsURL(s.toString())) //SERVER HOST IN DISCOVERY PACKET != SERVER HOST ON DEPLOYMENT FILE
                            unexpectedSrvs.put(e.getKey(), "Unexpected URI for service : " + e.getKey() + " -> " + s);
                        else {
                            // A valid announcement from domain d removes d from the users or feeds
                            // set; later announcements for an already removed domain change
                            // nothing.
                            if(elems[1].equals("users"))
                                srvsUsers.remove(elems[0]);
                            else
                                srvsFeeds.remove(elems[0]);
                        }
                    });
                });
            }

            unexpectedSrvs.values().stream().forEach( s -> System.out.println(s));
            srvsUsers.entrySet().stream().forEach( s -> System.out.println("Service users not announced : " + s.getKey()));
            srvsFeeds.entrySet().stream().forEach( s -> System.out.println("Service sheets not announced : " + s.getKey()));

            if (srvsUsers.size() > 0 || srvsFeeds.size() > 0)
                throw new TestFailedException(String.format("Discovery.findUris failed test..."));
        } finally {
            // Runs even when the test fails, so discovery is stopped on every exit path.
            Discovery.stopAnnounceAndDiscovery();
        }
    }
}
