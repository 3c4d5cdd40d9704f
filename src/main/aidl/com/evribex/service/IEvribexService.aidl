package com.evribex.service;

// The evriBex Player app's haptic service, as EvribexServiceClient calls it.
interface IEvribexService {
    void destroy();
    void enableDevice(String address, boolean enable);
    List<String> getDeviceList();
    byte[] getStatus(String position);
    List<String> getStreamingHosts();
    void hapticDisable();
    void hapticEnable();
    void hapticEventDot(String appId, String requestId, String position, in byte[] points, int durationMillis);
    void hapticEventPath(String appId, String requestId, String position, int pointCount, in float[] x, in float[] y, in int[] intensities, int durationMillis);
    void hapticEventRegistered(String appId, String projectId, String eventId, float intensity, float duration, float offsetX, float offsetY);
    void hapticEventRegisteredByTime(String appId, String projectId, int startTime);
    void hapticStopAllEvent();
    void hapticStopEvent(String appId, String requestId);
    boolean isAnythingPlaying();
    boolean isPlaying(String appId, String requestId);
    boolean isRegistered(String appId, String projectId);
    boolean isScanning();
    boolean isStreamingEnable();
    void pair(String address);
    void ping(String address);
    void refreshPairing();
    void registerHapticEvent(String appId, String projectId, String json);
    void registerReflectHapticEvent(String appId, String projectId, String json);
    void searchHosts();
    void togglePosition(String address);
    void toggleScan();
    void toggleStreamingEnable();
    void unpair(String address);
}
