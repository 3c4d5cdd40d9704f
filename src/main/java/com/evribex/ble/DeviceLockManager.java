/*
 * Keeps one flag per device address, held as a one-slot queue, so that only one read or write runs
 * on each device at a time. lock succeeds when no queue exists yet or when a token is present, and
 * it takes the token. unlock puts the token back. unTrack forgets the address, so the next lock
 * starts fresh.
 */
package com.evribex.ble;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceLockManager {
    private static final String TAG = LogUtils.makeLogTag(DeviceLockManager.class);

    // per-device lock: an empty queue means an operation is running on that device
    private Map<String, LinkedBlockingQueue<Object>> deviceLock;

    public DeviceLockManager() {
        this.deviceLock = new HashMap<>();
    }

    public void dispose() {
        deviceLock.clear();
    }

    /**
     * Example: the first lock on an address creates an empty queue and returns true. A second lock
     * sees size 0 and returns false. After unlock adds a token, the next lock takes it and returns
     * true. take runs only when a token is present, so this never waits.
     */
    public boolean lock(String address) {
        Log.v(TAG, "lock: " + address);
        LinkedBlockingQueue<Object> queue = deviceLock.get(address);
        if (queue == null) {
            deviceLock.put(address, new LinkedBlockingQueue<>(1));
            return true;
        } else {
            try {
                if (queue.size() == 0) {
                    Log.w(TAG, "locked by other request");
                    return false;
                }
                queue.take();
                return true;
            } catch (InterruptedException ex) {
                Log.w(TAG, "lock: InterruptedException");
                return false;
            }
        }
    }

    public void unTrack(String address) {
        Log.v(TAG, "untrack: " + address);
        try {
            deviceLock.remove(address);
        } catch (Exception e) {
            Log.w(TAG, "onDisconnect: ", e);
        }
    }

    /**
     * The size check keeps put from blocking on the one-slot queue when the device is already
     * unlocked, so repeated unlocks are harmless.
     */
    public void unlock(String address) {
        Log.v(TAG, "unlock: " + address);
        LinkedBlockingQueue<Object> queue = deviceLock.get(address);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>(1);
            deviceLock.put(address, queue);
        }
        try {
            if (queue.size() == 0) {
                queue.put(new Object());
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "unlock: ", e);
        }
    }
}
