/*
 * Starts a users server container through SiteServer and records its endpoint twice, by container
 * IP and by container name, reading the port from properties instead of taking it as an argument.
 */
package tests.servers;

import docker.ContainerFactory;

import java.net.URI;

import tests.deployment.PropKeys;

import utils.Props;

public class SimpleUserServer extends SiteServer<SimpleUserServer> {
    public SimpleUserServer(String hostname, String domain) {
        super(hostname, domain);
    }

    public SimpleUserServer start(byte type, ContainerFactory factory, boolean tls, String mainClass, String extraArgs) throws Exception {
        // REST reads the users REST port key and every other type reads the SOAP key; an absent
        // value falls back to 8080.
        int port = Props.intValue((type == REST ? PropKeys.USERS_REST_PORT : PropKeys.USERS_SOAP_PORT).toString(),8080);
        // Runs before the URIs are built, because it is what sets container.
        super.start(type, USERS, factory, mainClass, hostname, domain, tls, extraArgs);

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
