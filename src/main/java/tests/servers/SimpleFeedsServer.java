/*
 * Starts a feeds server container through SiteServer, then records two base URIs for the same
 * endpoint: one by container IP and one by container name. Both use the port the caller passes in.
 */
package tests.servers;

import docker.ContainerFactory;

import java.net.URI;

public class SimpleFeedsServer extends SiteServer<SimpleFeedsServer> {
    public SimpleFeedsServer(String hostname, String domain) {
        super(hostname, domain);
    }

    //rest or soap
    public SimpleFeedsServer start(byte type, int port, ContainerFactory factory, boolean tls, String mainClass, String extraArgs) throws Exception {
        super.start(type, FEEDS, factory, mainClass, hostname, domain, tls, extraArgs);
        if (tls)
            uri1 = URI.create(String.format("https://%s:%d/%s", container.ip(), port, type == SOAP ? "soap" : "rest"));
        else
            uri1 = URI.create(String.format("http://%s:%d/%s", container.ip(), port, type == SOAP ? "soap" : "rest"));
        // same endpoint, addressed by container name
        if (tls)
            uri2 = URI.create(String.format("https://%s:%d/%s", container.name(), port, type == SOAP ? "soap" : "rest"));
        else
            uri2 = URI.create(String.format("http://%s:%d/%s", container.name(), port, type == SOAP ? "soap" : "rest"));
        return this;
    }
}
