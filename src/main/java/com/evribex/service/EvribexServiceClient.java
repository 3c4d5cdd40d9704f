/*
 * Wraps a bound connection to a haptics service in another package and forwards each call to its
 * IEvribexService proxy. The constructor starts binding at once, and Android later hands the
 * binder to onServiceConnected, which stores the proxy and sets hasHapticService;
 * onServiceDisconnected clears both. Every forwarding method checks hapticsService first, so a
 * call made before connection or after disconnection does nothing and returns an empty, false or
 * zeroed result. Remote failures are logged and give the same results. Binding changes reach the
 * callback as codes: 1 or 3 from bindService, 0 on connect and 2 on disconnect.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own ServiceConnection, so bindService and unbindService pass this, and Android
 * reports connection changes to the two onService methods below.
 */
public class EvribexServiceClient implements ServiceConnection {
    public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);

    private Context context;
    /**
     * True only between onServiceConnected and onServiceDisconnected; stopBinding reads it to
     * decide whether to unbind.
     */
    private boolean hasHapticService;
    /**
     * Binder proxy for the remote service; it is null until connected and null again after
     * disconnection, which is what each forwarding method tests.
     */
    private IEvribexService hapticsService = null;


    /**
     * Returned by getStatus when there is no service or the call fails; the same 20-byte array of
     * zeros is handed out each time.
     */
    byte[] emptyBytes = new byte[20];
    /**
     * Extra name under which bindService sends this app's id to the service.
     */
    public static final String KEY_EXTRA_APP_ID= "appId";

    /**
     * Receives every binding state change; the constructor adds its one callback, and nothing else
     * in this class adds more.
     */
    private List<Callback> callbacks;

    public interface Callback {
        void onBindChange(int code, String desc);
    }

    /**
     * Registers the callback before binding because bindService reports its 1 or 3 code
     * synchronously, so that callback fires before the constructor returns.
     */
    public EvribexServiceClient(Context context, Callback callback) {
        this.context = context;

        this.callbacks = new ArrayList<>();
        this.callbacks.add(callback);
        bindService();
    }

    /**
     * Names the service by action and package; setting the package makes the intent explicit,
     * which Android requires for bindService. stopBinding reuses it without the app id extra.
     */
    private Intent getServiceIntent() {
        Intent intent = new Intent();
        intent.setAction(HapticsConstants.EVRIBEX_ACTION_FILTER);
        intent.setPackage(HapticsConstants.EVRIBEX_PACKAGE);
        return intent;
    }

    /**
     * Calls each callback in the order added, with the code and the text that
     * StateConstants.stateToDesc gives for it.
     */
    private void notifyCallback(int code) {
        for (EvribexServiceClient.Callback callback : callbacks) {
            callback.onBindChange(code, StateConstants.stateToDesc(code));
        }
    }

    /**
     * BIND_AUTO_CREATE lets the system create the service if it is not running. A true result only
     * means the request was accepted; the proxy arrives later in onServiceConnected, so callers
     * see code 1 first and 0 afterwards. If anything throws, no callback fires and false is
     * returned.
     */
    public boolean bindService() {
        try {
            Intent intent = getServiceIntent();
            intent.putExtra(KEY_EXTRA_APP_ID, AppUtils.getAppId(context));
            boolean result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);

            Log.i(TAG, "bindService: " + result);
            if (!result) {
                notifyCallback(3);
            } else {
                notifyCallback(1);
            }
            return result;

        } catch (Exception e) {
            Log.w(TAG, "bindService: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The null guard, the remote call and the log-and-continue catch here repeat in every
     * forwarding method below; a RemoteException from a dead binder is caught like any other
     * exception.
     */
    public void destroy() {
        if (hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.destroy();
        } catch (Exception e) {
            Log.i(TAG, "destroy: " + e.getMessage(), e);
        }
    }

    public void enableDevice(String address, boolean enable) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "enableDevice: " + address + ", enable: " + enable);
        try {
            hapticsService.enableDevice(address, enable);
        } catch (Exception e) {
            Log.i(TAG, "enableDevice: " + e.getMessage(), e);
        }
    }

    /**
     * Each string from the service goes through SimpleEvribexDevice.fromJsonString, which returns
     * null for a string it cannot parse, so the list can hold null entries. If the remote call
     * fails or returns a null list, the loop throws and an empty list is returned.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if (hapticsService == null) {
            return Collections.emptyList();
        }
        Log.d(TAG, "getDeviceList: ");
        try {
            List<SimpleEvribexDevice> devices = new ArrayList<>();
            List<String> deviceStrings = hapticsService.getDeviceList();

            for (String str : deviceStrings) {
                Log.i(TAG, "getDeviceList: " + str);
                devices.add(SimpleEvribexDevice.fromJsonString(str));
            }
            return devices;
        } catch (Exception e) {
            Log.i(TAG, "getDeviceList: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Gives direct access to the proxy, without the null check and exception handling of the
     * wrappers; it is null whenever hasService is false.
     */
    public IEvribexService getService() {
        return hapticsService;
    }

    /**
     * Passes position through as given and returns the service's bytes unchanged; emptyBytes is
     * the fallback.
     */
    public byte[] getStatus(String position){
        if (hapticsService == null) {
            return emptyBytes;
        }
        try {
            return hapticsService.getStatus(position);
        } catch (Exception e) {
            Log.i(TAG, "getStatus: " + e.getMessage(), e);
            return emptyBytes;
        }
    }

    /**
     * Parses the same way as getDeviceList, through StreamHost.fromJsonString, so a host string
     * that cannot be parsed appears as a null entry.
     */
    public List<StreamHost> getStreamingHosts() {
        if (hapticsService == null) {
            return Collections.emptyList();
        }
        Log.d(TAG, "getStreamingHosts: ");
        try {
            List<StreamHost> hosts = new ArrayList<>();
            List<String> hostStr = hapticsService.getStreamingHosts();

            for (String str : hostStr) {
                hosts.add(StreamHost.fromJsonString(str));
            }
            return hosts;
        } catch (Exception e) {
            Log.i(TAG, "getStreamingHosts: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public void hapticDisable() {
        if (hapticsService == null) {
            return;
        }


        try {
            this.hapticsService.hapticDisable();
        } catch (Exception e) {
            Log.i(TAG, "hapticDisable: " + e.getMessage(), e);
        }
    }

    public void hapticEnable() {
        if (hapticsService == null) {
            return;
        }


        try {
            this.hapticsService.hapticEnable();
        } catch (Exception e) {
            Log.i(TAG, "hapticEnable: " + e.getMessage(), e);
        }
    }

    /**
     * points and durationMillis go to the service as given; isPlaying and hapticStopEvent take the
     * same appId and requestId pair.
     */
    public void hapticEventDot(String appId, String requestId, String position, byte[] points, int durationMillis) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticEventDot(appId, requestId, position, points, durationMillis);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    /**
     * This method does not compare pointCount with the lengths of x, y and intensities; all four
     * go to the service as given.
     */
    public void hapticEventPath(String appId, String requestId, String position,
                                int pointCount, float[] x, float[] y,
                                int[] intensities, int durationMillis) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventPath(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticEventPath(appId, requestId, position, pointCount,
                    x, y, intensities, durationMillis);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    /**
     * Takes appId and projectId, the same pair that registerHapticEvent and isRegistered take,
     * plus eventId and the float values, all passed through unchanged.
     */
    public void hapticEventRegistered(String appId, String projectId, String eventId, float intensity, float duration, float offsetX, float offsetY) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegistered(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticEventRegistered(appId, projectId, eventId, intensity, duration, offsetX, offsetY);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegistered: " + e.getMessage(), e);
        }
    }

    public void hapticEventRegisteredByTime(String appId, String projectId, int startTime) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticEventRegisteredByTime(appId, projectId, startTime);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegisteredByTime: " + e.getMessage(), e);
        }
    }

    public void hapticStopAllEvent() {
        if (hapticsService == null) {
            Log.v(TAG, "hapticStopAllEvent(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticStopAllEvent();
        } catch (Exception e) {
            Log.i(TAG, "hapticStopAllEvent: " + e.getMessage());
        }
    }

    public void hapticStopEvent(String appId, String requestId) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticStopEvent(): hapticsService is null");
            return;
        }

        try {
            this.hapticsService.hapticStopEvent(appId, requestId);
        } catch (Exception e) {
            Log.i(TAG, "hapticStopEvent: " + e.getMessage(), e);
        }
    }

    /**
     * Reports the connection flag rather than testing hapticsService; the two change together in
     * the connection callbacks.
     */
    public boolean hasService() {
        return this.hasHapticService;
    }

    /**
     * Returns false both when nothing is connected and when the call fails, so false does not
     * prove the service is idle.
     */
    public boolean isAnythingPlaying() {
        if (hapticsService == null) {
            Log.v(TAG, "isAnythingPlaying(): hapticsService is null");
            return false;
        }

        try {
            return hapticsService.isAnythingPlaying();
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * As with isAnythingPlaying, false can also mean no connection or a failed call.
     */
    public boolean isPlaying(String appId, String requestId) {
        if (hapticsService == null) {
            Log.v(TAG, "isPlaying(): hapticsService is null");
            return false;
        }

        try {
            return hapticsService.isPlaying(appId, requestId);
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isRegistered(String appId, String projectId) {
        if (hapticsService == null) {
            Log.v(TAG, "isRegistered(): hapticsService is null");
            return false;
        }

        try {
            return hapticsService.isRegistered(appId, projectId);
        } catch (Exception e) {
            Log.i(TAG, "isRegistered: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isScanning() {
        if (hapticsService == null) {
            return false;
        }

        try {
            return hapticsService.isScanning();
        } catch (Exception e) {
            Log.i(TAG, "isScanning: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isStreamingEnable() {
        if (hapticsService == null) {
            return false;
        }

        try {
            return hapticsService.isStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "isStreamingEnable: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sets the proxy before the flag and the callback so that a callback reacting to code 0 can
     * use the forwarding methods at once.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i(TAG, "onServiceConnected " + componentName);
        this.hapticsService = IEvribexService.Stub.asInterface(iBinder);
        this.hasHapticService = true;
        notifyCallback(0);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.i(TAG, "onServiceDisconnected " + componentName);
        // Runs after hasHapticService is cleared, so the binding is kept and the service is
        // connected again when it comes back.
        this.hasHapticService = false;
        this.stopBinding();
        this.hapticsService = null;
        // The proxy is cleared before code 2 is sent, so from the callback onward every forwarding
        // method returns its fallback.
        notifyCallback(2);
    }

    public void pair(String address) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "pair: " + address);
        try {
            hapticsService.pair(address);
        } catch (Exception e) {
            Log.i(TAG, "pair: " + e.getMessage(), e);
        }
    }

    public void ping(String address) {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "ping: " + address);
        try {
            hapticsService.ping(address);
        } catch (Exception e) {
            Log.i(TAG, "ping: " + e.getMessage(), e);
        }
    }

    public void refreshPairing() {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "refreshPairing: ");
        try {
            hapticsService.refreshPairing();
        } catch (Exception e) {
            Log.i(TAG, "refreshPairing: " + e.getMessage(), e);
        }
    }

    /**
     * json is passed to the service as a string; this class neither parses nor checks it.
     */
    public void registerHapticEvent(final String appId, final String projectId, String json) {
        if (hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.registerHapticEvent(appId, projectId, json);
        } catch (Exception e) {
            Log.i(TAG, "registerHapticEvent: " + e.getMessage(), e);
        }
    }

    public void registerReflectHapticEvent(final String appId, final String projectId, String json) {
        if (hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.registerReflectHapticEvent(appId, projectId, json);
        } catch (Exception e) {
            Log.i(TAG, "registerReflectHapticEvent: " + e.getMessage(), e);
        }
    }

    public void searchHosts() {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "searchHosts: ");
        try {
            this.hapticsService.searchHosts();
        } catch (Exception e) {
            Log.i(TAG, "searchHosts: " + e.getMessage(), e);
        }
    }

    /**
     * Calls stopService, and unbindService while the service is connected.
     */
    public void stopBinding() {
        // context is set only by the constructor, so it is null here only when a null context was
        // passed in.
        if (context == null) {
            return;
        }

        Log.d(TAG, "stopBinding ");

        try {
            // stopService is sent whether or not the connection is up; unbindService is called
            // only while hasHapticService is true, so after onServiceDisconnected only stopService
            // runs.
            context.stopService(getServiceIntent());
            if (hasHapticService) {
                context.unbindService(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopBinding: " + e.getMessage(), e);
        }
    }

    public void togglePosition(String address) {
        if (hapticsService == null) {
            Log.v(TAG, "togglePosition(): hapticsService is null");
            return;
        }

        Log.d(TAG, "togglePosition: " + address);
        try {
            hapticsService.togglePosition(address);
        } catch (Exception e) {
            Log.i(TAG, "togglePosition: " + e.getMessage(), e);
        }
    }

    /**
     * Returns nothing, so a failed call shows only in the log.
     */
    public void toggleScan() {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "toggleScan: ");
        try {
            hapticsService.toggleScan();
        } catch (Exception e) {
            Log.i(TAG, "toggleScan: " + e.getMessage(), e);
        }
    }

    /**
     * Returns nothing, so a failed call shows only in the log.
     */
    public void toggleStreamingEnable() {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "toggleStreamingEnable: ");
        try {
            hapticsService.toggleStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "toggleStreamingEnable: " + e.getMessage(), e);
        }
    }

    public void unpair(String address) {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "unpair: " + address);
        try {
            hapticsService.unpair(address);
        } catch (Exception e) {
            Log.i(TAG, "unpair: " + e.getMessage(), e);
        }
    }

}
