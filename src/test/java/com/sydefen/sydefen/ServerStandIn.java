package com.sydefen.sydefen;

import java.io.IOException;

import server.StandInServer;

/** Starts the server stand-in and points the JVM's http proxy at it. */
public class ServerStandIn
{
    public static StandInServer start() throws IOException
    {
        StandInServer server = new StandInServer();
        // Only clients that honor the JVM proxy properties are routed to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start() returns the port the server listens on.
        System.setProperty("http.proxyPort", "" + server.start());
        return server;
    }

    public static void stop(StandInServer server)
    {
        server.stop();
        // Cleared so later tests connect without the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
