/*
 * Holds the shared lifecycle of a test server container. start checks the main class, records
 * type, server type and TLS flag, creates the container and launches the JVM command, adding
 * keystore and truststore properties under TLS. Subclasses fill uri1 and uri2 after calling start,
 * and the URL and name getters read those fields and the container, so they give results only once
 * start has run. stop removes the container and returns the subclass type for chaining.
 */
package tests.servers;

import docker.Container;
import docker.ContainerFactory;

import java.net.URI;

import tests.TestFailedException;
import tests.deployment.PropKeys;
import tests.deployment.TLSKeys;

import utils.Log;
import utils.Props;

/**
 * T is the concrete subclass, so stop() can hand it back as that type.
 */
public class SiteServer<T> {
    /**
     * Protocol codes passed as type; the subclasses test them to choose the "soap" or "rest" path.
     */
    public static byte REST = 1;
    public static byte SOAP = 2;
    public static byte PROXY = 3;

    /**
     * Service codes passed as serverType; under TLS, FEEDS selects the feeds keystore.
     */
    public static byte USERS = 100;
    public static byte FEEDS = 102;

    /**
     * Both stay null until a subclass start assigns them after calling start here.
     */
    protected URI uri1;
    protected URI uri2;
    protected Container container;
    protected String hostname, domain;
    protected boolean tls;
    private byte type;
    private byte serverType;

    protected SiteServer(String hostname, String domain) {
        this.hostname = hostname;
        this.domain = domain;
    }

    public byte type() {
        return type;
    }

    public byte serverType() {
        return serverType;
    }

    public boolean tls() {
        return tls;
    }

    public URI uri() {
        return uri1;
    }

    public URI uri2() {
        return uri2;
    }

    public String url() {
        return uri1.toString();
    }

    public String url2() {
        return uri2.toString();
    }

    public String name() {
        return container.name();
    }


    public void start(byte type, byte serverType, ContainerFactory factory, String mainClass, String hostname, String domain, boolean tls, String extraArgs) throws Exception {
        // A null or empty main class fails before any container is created.
        if (mainClass == null || mainClass.isEmpty())
            throw new TestFailedException(String.format("Cannot execute server: %s [empty mainclass, check value in .props file]", hostname));

        this.type = type;
        this.serverType = serverType;
        this.tls = tls;
        this.container = factory.createContainer(hostname, domain, true);

        if (tls) {

            // The users keystore and password key are the defaults and only FEEDS switches them,
            // so any other serverType starts with the users key material.
            String keystorePath = TLSKeys.USERS_KEYSTORE_PATH_IMAGE;
            String keystorePwd = PropKeys.USERS_SERVER_KEYSTORE_PWD.name();

            if ( serverType == FEEDS ) {
                keystorePath = TLSKeys.FEEDS_KEYSTORE_PATH_IMAGE;
                keystorePwd = PropKeys.FEEDS_SERVER_KEYSTORE_PWD.name();
            }

            // Each password is looked up by property key name and falls back to a fixed default
            // string when the property is absent.
            this.container.start(factory.image(), String.format("java --add-opens java.base/java.lang=ALL-UNNAMED " +
                            "-Djavax.net.ssl.keyStore=%s -Djavax.net.ssl.keyStorePassword=%s -Djavax.net.ssl.trustStore=%s " +
                            "-Djavax.net.ssl.trustStorePassword=%s -cp /home/sd/sd2223.jar %s %s", keystorePath,
                        Props.stringValue(keystorePwd, "unknow"),
                        TLSKeys.TRUSTSTORE_PATH_IMAGE,
                        Props.stringValue(PropKeys.CLIENT_TRUSTSTORE_PWD.name(), "unknow"),
                        mainClass, extraArgs));
        }
        else {
            this.container.start(factory.image(), String.format("java --add-opens java.base/java.lang=ALL-UNNAMED -cp /home/sd/sd2223.jar %s %s", mainClass, extraArgs));
        }
    }

    public Container container() {
        return container;
    }

    public T stop() throws Exception {
        this.container.remove();
        Log.Log.fine(String.format("Stopped: %s...", this.container.name()));
        return (T) this;
    }
}
