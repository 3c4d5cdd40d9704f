/*
 * Stand-in for the evriBex Player app's haptic service (a host program, not rebuilt). It keeps what
 * it is told and answers from it, and records each call it gets. bind() offers it to the client's
 * bind intent; unbindable() makes that bind fail, as on a phone without the Player.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evribex.service.HapticsConstants;
import com.evribex.service.IEvribexService;
import com.evribex.service.SimpleEvribexDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerService extends IEvribexService.Stub {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<SimpleEvribexDevice> devices = new ArrayList<>();
    private final Map<String, Set<String>> registered = new HashMap<>();
    private final Set<String> playing = new HashSet<>();
    private final Map<String, byte[]> status = new HashMap<>();
    private boolean streaming;
    private boolean scanning;

    public void bind(Application application) {
        Intent intent = new Intent(HapticsConstants.EVRIBEX_ACTION_FILTER).setPackage(HapticsConstants.EVRIBEX_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(HapticsConstants.EVRIBEX_PACKAGE, HapticsConstants.EVRIBEX_ACTION_FILTER), this);
    }

    public static void unbindable(Application application) {
        shadowOf(application).declareActionUnbindable(HapticsConstants.EVRIBEX_ACTION_FILTER);
    }

    private void call(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(builder.length() > 0 ? " " : "").append(part);
        }
        calls.add(builder.toString());
    }

    private SimpleEvribexDevice device(String address) {
        for (SimpleEvribexDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        call("destroy");
    }

    @Override
    public synchronized void enableDevice(String address, boolean enable) {
        call("enableDevice", address, enable);
        device(address).setEnable(enable);
    }

    @Override
    public synchronized List<String> getDeviceList() {
        List<String> list = new ArrayList<>();
        for (SimpleEvribexDevice device : devices) {
            list.add(SimpleEvribexDevice.toJsonString(device));
        }
        return list;
    }

    @Override
    public synchronized byte[] getStatus(String position) {
        return status.containsKey(position) ? status.get(position) : new byte[20];
    }

    @Override
    public List<String> getStreamingHosts() {
        return new ArrayList<>();
    }

    @Override
    public void hapticDisable() {
        call("hapticDisable");
    }

    @Override
    public void hapticEnable() {
        call("hapticEnable");
    }

    @Override
    public synchronized void hapticEventDot(String appId, String requestId, String position, byte[] points, int durationMillis) {
        call("hapticEventDot", appId, requestId, position, durationMillis);
        status.put(position, points.clone());
        playing.add(appId + "/" + requestId);
    }

    @Override
    public synchronized void hapticEventPath(String appId, String requestId, String position, int pointCount,
            float[] x, float[] y, int[] intensities, int durationMillis) {
        call("hapticEventPath", appId, requestId, position, pointCount);
        playing.add(appId + "/" + requestId);
    }

    @Override
    public synchronized void hapticEventRegistered(String appId, String projectId, String eventId, float intensity,
            float duration, float offsetX, float offsetY) {
        call("hapticEventRegistered", appId, projectId, eventId, intensity, duration, offsetX, offsetY);
        playing.add(appId + "/" + eventId);
    }

    @Override
    public synchronized void hapticEventRegisteredByTime(String appId, String projectId, int startTime) {
        call("hapticEventRegisteredByTime", appId, projectId, startTime);
        playing.add(appId + "/" + projectId);
    }

    @Override
    public synchronized void hapticStopAllEvent() {
        call("hapticStopAllEvent");
        playing.clear();
    }

    @Override
    public synchronized void hapticStopEvent(String appId, String requestId) {
        call("hapticStopEvent", appId, requestId);
        playing.remove(appId + "/" + requestId);
    }

    @Override
    public synchronized boolean isAnythingPlaying() {
        return !playing.isEmpty();
    }

    @Override
    public synchronized boolean isPlaying(String appId, String requestId) {
        return playing.contains(appId + "/" + requestId);
    }

    @Override
    public synchronized boolean isRegistered(String appId, String projectId) {
        return registered.containsKey(appId) && registered.get(appId).contains(projectId);
    }

    @Override
    public synchronized boolean isScanning() {
        return scanning;
    }

    @Override
    public synchronized boolean isStreamingEnable() {
        return streaming;
    }

    @Override
    public void pair(String address) {
        call("pair", address);
    }

    @Override
    public void ping(String address) {
        call("ping", address);
    }

    @Override
    public void refreshPairing() {
        call("refreshPairing");
    }

    @Override
    public synchronized void registerHapticEvent(String appId, String projectId, String json) {
        call("registerHapticEvent", appId, projectId);
        registered.computeIfAbsent(appId, k -> new HashSet<>()).add(projectId);
    }

    @Override
    public synchronized void registerReflectHapticEvent(String appId, String projectId, String json) {
        call("registerReflectHapticEvent", appId, projectId);
        registered.computeIfAbsent(appId, k -> new HashSet<>()).add(projectId);
    }

    @Override
    public void searchHosts() {
        call("searchHosts");
    }

    /**
     * Moves the device to the other side: ForearmL to ForearmR and back.
     */
    @Override
    public synchronized void togglePosition(String address) {
        call("togglePosition", address);
        SimpleEvribexDevice device = device(address);
        String name = SimpleEvribexDevice.positionToString(device.getPosition());
        String other = name.endsWith("L") ? name.replaceAll("L$", "R") : name.replaceAll("R$", "L");
        device.setPosition(SimpleEvribexDevice.stringToPosition(other));
    }

    @Override
    public synchronized void toggleScan() {
        call("toggleScan");
        scanning = !scanning;
    }

    @Override
    public synchronized void toggleStreamingEnable() {
        call("toggleStreamingEnable");
        streaming = !streaming;
    }

    @Override
    public void unpair(String address) {
        call("unpair", address);
    }
}
