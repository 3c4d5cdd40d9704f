package com.evribex.service;

// The evriBex Player app's haptic service, as EvribexServiceClient calls it.
interface IEvribexService {
    void destroy();
    void enableDevice(String address, boolean enable);
    List<String> getDeviceList();
    byte[] getStatus(String key);
    List<String> getStreamingHosts();
    void hapticDisable();
    void hapticEnable();
    void hapticEventDot(String appId, String requestId, String eventId, in byte[] points, int durationMillis);
    void hapticEventPath(String appId, String requestId, String eventId, int extensionDuration, in float[] position, in float[] offset, in int[] motors, int motorSize);
    void hapticEventRegistered(String key, String projectId, String eventId, float intensity, float duration, float offsetX, float offsetY);
    void hapticEventRegisteredByTime(String key, String projectId, int durationMillis);
    void hapticStopAllEvent();
    void hapticStopEvent(String appId, String requestId);
    boolean isAnythingPlaying();
    boolean isPlaying(String appId, String requestId);
    boolean isRegistered(String key, String projectId);
    boolean isScanning();
    boolean isStreamingEnable();
    void pair(String address);
    void ping(String address);
    void refreshPairing();
    void registerHapticEvent(String registerKey, String event, String json);
    void registerReflectHapticEvent(String registerKey, String event, String json);
    void searchHosts();
    void togglePosition(String address);
    void toggleScan();
    void toggleStreamingEnable();
    void unpair(String address);
}
