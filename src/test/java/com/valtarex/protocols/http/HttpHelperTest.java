package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** HTTP reachability against a server on 127.0.0.1. */
class HttpHelperTest {

    @Test
    void aRunningServerAnswersAndAStoppedOneDoesNot() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertTrue(HttpHelper.httpPing(url));
        } finally {
            server.stop(0);
        }
        // After stop(0) nothing accepts on that port, so the same URL must now fail.
        assertFalse(HttpHelper.httpPing(url));
    }
}
