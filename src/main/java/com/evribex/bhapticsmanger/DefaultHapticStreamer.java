/*
 * Finds players by TCP probes, opens one websocket per player and fans each haptic frame out as a
 * JSON submit message to every open socket. refreshCandidateIps drops unconnected hosts and queues
 * 254 reachability probes on a pool of ten threads. Each hit is recorded and reported through the
 * callback, and it is connected from the pool thread when auto-start is on. Socket listeners
 * update the host's connected flag and the connections map, so canStream follows the live sockets.
 * The auto-start flag persists across restarts through a ConfigStore file.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams haptic frames over websockets to players found on the local /24 subnet on port 15881.
 * hosts holds discovered players and connections the open sockets, both keyed by IP.
 */
public class DefaultHapticStreamer implements HapticStreamer {


    public final static String TAG = LogUtils.makeLogTag(DefaultHapticStreamer.class);
    /**
     * Shared by every message for pathPoints and register; it is only ever put as a value, never
     * appended to.
     */
    private static JSONArray EMPTY_JSON_ARRAY = new JSONArray();
    /**
     * Ten threads run the subnet probes, so at most ten probes, and the auto-connects started from
     * them, run at once.
     */
    private ExecutorService executor;
    /**
     * Entries are added and removed only by refreshCandidateIps; the socket listeners just flip
     * each entry's connected flag.
     */
    private Map<String, StreamHost> hosts;
    /**
     * An entry exists only after a successful handshake and is removed by disconnect, dispose or
     * the socket's disconnect listener.
     */
    private Map<String, WebSocket> connections;
    private WebSocketFactory factory;
    private boolean isAutoStart;
    /**
     * May be null, and every use checks it first; it is invoked from websocket listener and probe
     * pool threads, not the caller's thread.
     */
    private HapticStreamerCallback callback;
    private ConfigStore configStore;

    public DefaultHapticStreamer(Context context) {
        this.factory = new WebSocketFactory();
        // connect timeout in milliseconds
        this.factory.setConnectionTimeout(5000);
        this.executor = Executors.newFixedThreadPool(10);
        this.callback = null;
        this.hosts = new ConcurrentHashMap<>();
        this.connections = new ConcurrentHashMap<>();

        this.configStore = new ConfigStore(context, "config.json");
        // A missing key or unreadable config falls back to false, so auto-connect starts off.
        this.isAutoStart = this.configStore.getBoolean("isAutoStart", false);
    }

    @Override
    public boolean canStream() {
        return connections.size() > 0;
    }

    @Override
    public boolean connect(String host) {
        // A host that already has a stored socket returns false without opening another.
        if (this.connections.get(host) != null) {
            Log.w(TAG, "connect: failed. " + host + " has connection already.");
            return false;
        }

        try {
            Log.d(TAG, "connect to: " + host);
            WebSocket client = factory.createSocket(
                    "ws://" + host + ":15881/v2/feedbacks?app_id=com.evribex.android-streamer&app_name=android-streaming");

            client.addListener(new WebSocketAdapter() {

                @Override
                public void onConnected(WebSocket websocket,
                                        Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    Log.d(TAG, "onConnected: " + host);

                    // The host is absent when connect was called for an IP the scan never found or
                    // has since pruned; then only the callback fires.
                    StreamHost streamHost = hosts.get(host);

                    if (streamHost != null) {
                        streamHost.setConnected(true);
                    }

                    if (callback != null) {
                        callback.onConnect(host);
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);

                    // Removing here keeps canStream false once the last socket closes, whether the
                    // server or disconnect() closed it; after disconnect() the key is already
                    // gone.
                    connections.remove(host);

                    StreamHost streamHost = hosts.get(host);

                    if (streamHost != null) {
                        streamHost.setConnected(false);
                    }

                    Log.d(TAG, "onDisconnected: " + host);

                    if (callback != null) {
                        callback.onDisconnect(host);
                    }
                }
            });

            // future.get() blocks the calling thread until the handshake succeeds or fails. The
            // socket is stored only after a successful connect. The handshake's own thread ends
            // with it.
            ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
            Future<WebSocket> future = client.connect(connectExecutor);
            connectExecutor.shutdown();
            this.connections.put(host, future.get());

            return true;
        } catch (Exception e) {
            Log.e(TAG, "connect: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean disconnect(String host) {

        if (this.connections.containsKey(host)) {
            // Removed before closing, so stream stops using this socket at once and the listener's
            // later remove finds nothing.
            WebSocket client = this.connections.remove(host);
            try {
                client.disconnect();
                return true;
            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage(), e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void dispose() {
        // Disconnect listeners still run afterwards and clear each host's connected flag; hosts
        // stay in the map.
        for (WebSocket client : this.connections.values()) {

            Log.d(TAG, "dispose() ");
            try {
                client.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }
        this.connections.clear();
    }

    @Override
    public boolean getAutoStart() {
        return this.isAutoStart;
    }

    @Override
    public Collection<StreamHost> getHosts() {
        // Returns the live values view, so it changes as probes add hosts and refreshes remove
        // them.
        return this.hosts.values();
    }

    @Override
    public void refreshCandidateIps() {

        String subnet = NetworkUtils.getMySubnet();

        // Only unconnected hosts are dropped; connected ones survive, so the scan below skips them
        // and their flags stay with their sockets.
        List<String> forDelete = new ArrayList<>();
        for (StreamHost host : this.hosts.values()) {
            if (!host.isConnected()) {
                forDelete.add(host.getIp());
            }
        }
        for (String deleteElem : forDelete) {
            this.hosts.remove(deleteElem);
        }

        // Pruning runs even when no subnet is known, so stale hosts disappear while offline.
        if (subnet == null) {
            return;
        }

        for (int i = 1; i < 255; i++) {
            final String host = subnet + i;
            try {
                executor.submit(new Callable<String>() {
                    public String call() {
                        Log.v(TAG, "refreshCandidateIps() checking : " + host);

                        // Known hosts are skipped without a network probe.
                        if (hosts.containsKey(host)) {
                            return null;
                        }

                        if (NetworkUtils.isReachableByTcp(host, 15881)) {
                            // Checked again because the probe takes time, so a host found
                            // meanwhile keeps its existing entry and its connected flag.
                            if (!hosts.containsKey(host)) {
                                hosts.put(host, new StreamHost(host));
                            }

                            if (callback != null) {
                                callback.onDiscover(host);
                            }

                            Log.i(TAG, "refreshCandidateIps() found : " + host);

                            if (isAutoStart) {
                                Log.i(TAG, "try connect(): " + host);

                                // connect blocks this pool thread for the whole handshake, up to
                                // the 5000 ms connect timeout when the host does not answer.
                                connect(host);
                            }
                        }

                        return null;
                    }
                });

            } catch (Exception e) {
                // submit throws only when the pool rejects the task; the loop then goes on to the
                // next address.
                Log.i(TAG, "checkHosts: ", e);
            }
        }
    }

    @Override
    public void setAutoStart(boolean value) {
        this.isAutoStart = value;
        // Persisted at once, so the next instance reads the same value.
        this.configStore.setBoolean("isAutoStart", this.isAutoStart);

        // Turning auto-start off disconnects every known host, and hosts without a socket just
        // make disconnect return false; turning it on connects nothing until the next refresh.
        if (!this.isAutoStart) {
            for (StreamHost host : this.hosts.values()) {
                this.disconnect(host.getIp());
            }
        }
    }

    @Override
    public void setCallback(HapticStreamerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stream(PositionType position, List<DotPoint> dots) {
        if (!this.canStream() ) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }

        try {
            // The body is
            // {"submit":[{"key":P,"type":"frame","frame":{"durationMillis":100,"position":P,"pathPoints":[],"dotPoints":[{"index":i,"intensity":v},...]}}],"register":[]},
            // where P is the position's string form.
            JSONObject message = new JSONObject();
            message.put("key", position.toString());
            message.put("type", "frame");

            JSONObject data = new JSONObject();
            // Every frame uses this fixed 100 ms duration whatever the caller passes.
            data.put("durationMillis", 100);
            data.put("position", position.toString());
            data.put("pathPoints", EMPTY_JSON_ARRAY);

            JSONArray dotPoints = new JSONArray();

            for (DotPoint dot : dots) {
                JSONObject point = new JSONObject();
                point.put("index", dot.getIndex());
                point.put("intensity", dot.getIntensity());

                dotPoints.put(point);
            }
            data.put("dotPoints", dotPoints);

            message.put("frame", data);

            JSONArray messages = new JSONArray(Arrays.asList(message));

            JSONObject requestBody = new JSONObject();
            requestBody.put("submit", messages);
            requestBody.put("register", EMPTY_JSON_ARRAY);

            String body = requestBody.toString();

            // A send failure on one socket is logged, and the other sockets still receive the
            // frame.
            for (WebSocket client : this.connections.values()) {
                try {
                    client.sendText(body);
                } catch (Exception e) {
                    Log.w(TAG, "stream: failed to send " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "stream: error, " + e.getMessage(), e );
        }
    }

    @Override
    public void stream(PositionType position, byte[] motors) {
        if (!this.canStream() ) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }

        List<DotPoint> dots = new ArrayList<>();

        Log.v(TAG, "stream: " + position);

        for (int i = 0; i < motors.length; i++) {
            // Java bytes are signed, so only 1 to 127 pass: for {0, 50, -1} only index 1 becomes a
            // dot, with intensity 50.
            if (motors[i] > 0) {
                dots.add(new DotPoint(i, motors[i]));
            }
        }
        // An all-zero array gives an empty dotPoints list, which is still sent.
        this.stream(position, dots);
    }
}
