/*
 * Stand-in for a PC player on the LAN (a host program, not rebuilt): a websocket server on port
 * 15881 that accepts /v2/feedbacks and keeps each text frame it gets. In the test JVM's network
 * namespace it answers at 10.200.0.1, where the streamer's scan finds it.
 */
package com.evribex.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PcPlayer extends WebSocketServer {
    public final List<String> frames = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public PcPlayer() {
        super(new InetSocketAddress(15881));
        setReuseAddr(true);
    }

    /**
     * Starts listening and waits until the port is bound.
     */
    public void open() throws InterruptedException {
        start();
        started.await(5, TimeUnit.SECONDS);
    }

    public int connectionCount() {
        return getConnections().size();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/v2/feedbacks")) {
            conn.close();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        frames.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
