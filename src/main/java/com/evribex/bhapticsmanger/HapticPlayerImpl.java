/*
 * Typed overloads that take a PositionType and a point list flatten their input into arrays and
 * pass them to the string-and-array overloads, which make the actual core calls. When a core
 * exists, every call that changes playback or registration starts the shared HapticTimer. Each
 * timer tick asks the core to check haptics, notifies the status callback, and stops the timer
 * once nothing is playing. isRegistered remembers positive answers in a set, so later lookups for
 * those keys skip the core.
 */
package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays haptics through CoreWrapper and keeps a HapticTimer polling while anything may be playing.
 * If CoreWrapper fails to build, every call logs and returns a default instead of throwing.
 */
public class HapticPlayerImpl implements HapticPlayer {

    public static final String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);
    /**
     * Null when construction or start() threw. The overloads that reach the core test for this
     * first, log, and return without acting or with a default value.
     */
    private CoreWrapper coreWrapper;
    private HapticTimer hapticTimer;
    /**
     * Keys the core has confirmed as registered. Only isRegistered adds to it, only after a true
     * answer, and nothing ever removes entries.
     */
    private Set<String> registeredSet = new HashSet<>();
    /**
     * Read from the timer's thread in onCheck. While it is null, timer ticks return at once
     * without checking haptics.
     */
    HapticPlayerCallback hapticPlayerCallback;

    public void submitDot(String key, PositionType position, List<DotPoint> points,
        int durationMillis) {

        // The empty-list check runs before the core check, so an empty list logs this warning even
        // when there is no core.
        if (points.size() == 0) {
            Log.w(TAG, "submitDot: ignored. Point size is zero.");
            return;
        }

        if (coreWrapper == null) {
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitDot: " + key + ", " + position + ", " + points.size() + ", "
            + durationMillis + " ms");

        // Each DotPoint writes its intensity at its own index, and indices not listed stay 0. If
        // two points share an index, the later one wins: (3, 50) then (3, 80) gives arr[3] = 80.
        // An index outside 0 to 19 throws ArrayIndexOutOfBoundsException.
        int[] arr = new int[20];
        for (DotPoint point : points) {
            arr[point.getIndex()] = point.getIntensity();
        }
        // The enum constant's toString() name is the position string the core receives.
        coreWrapper.submitDotArray(key, position.toString(), arr, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitDot(String key, String position, int[] index, int[] intensities, int durationMillis) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }

        int[] arr = new int[20];
        for(int i = 0 ; i < index.length ; i++){
            Log.v(TAG, "submitDot: " + index[i] + ", " + intensities[i]);
            arr[index[i]] = intensities[i];
        }

        coreWrapper.submitDotArray(key, position, arr, durationMillis);
        hapticTimer.start();
    }

    public void submitPath(String key, PositionType position, List<PathPoint> points,
        int durationMillis) {

        if (points.size() == 0) {
            Log.w(TAG, "submitPath: ignored. Point size is zero.");
            return;
        }

        Log.v(TAG, "submitPath: " + key + ", " + position + ", " + points.size() + ", "
            + durationMillis + " ms");
        // The three arrays are filled in step, so entry i of x, y and intensities all describe the
        // same PathPoint.
        float[] x = new float[points.size()];
        float[] y = new float[points.size()];
        int[] intensities = new int[points.size()];

        for (int i = 0; i < points.size(); i++) {
            x[i] = points.get(i).getX();
            y[i] = points.get(i).getY();
            intensities[i] = points.get(i).getIntensity();
        }

        submitPath(key, position.toString(), x, y, intensities, durationMillis);
        // With a core, this start is a no-op, because the overload called above has already
        // started the timer.
        hapticTimer.start();
    }

    public void submitPath(String key, String position, float[] xf, float[] yf, int[] intensities,
        int durationMillis) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitPath() coreWrapper null");
            return;
        }

        // This loop only logs. It is bounded by intensities.length and reads xf and yf at the same
        // positions.
        for(int i =0; i < intensities.length; i++){
            Log.v(TAG, "submitPath: "+ xf[i] + ", "+ yf[i]+", "+ intensities[i]);
        }

        coreWrapper.submitPathArray(key, position, xf, yf, intensities, durationMillis);
        hapticTimer.start();
    }

    public void submitRegistered(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key);
        // Uses the key as its own altKey, with intensity and duration 1 and no offset. The timer
        // start after this call is again a no-op.
        submitRegistered(key, key, 1.f, 1.f, 0, 0);
        hapticTimer.start();
    }

    /**
     * The two-argument form calls this with altKey equal to key, intensity and duration 1, and
     * zero offsets.
     */
    public void submitRegistered(String key, String altKey, float intensity, float duration,
        float offsetX, float offsetY) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key + ", " + altKey + ", " + intensity + ", "
            + duration + ", " + offsetX + ", " + offsetY);
        coreWrapper.submitRegisteredWithOption(key, altKey, intensity, duration, offsetX,
            offsetY);
        hapticTimer.start();
    }

    public void submitRegisteredWithTime(String key, int startTime) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitRegisteredWithTime() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegisteredWithTime: " + key + ", " + startTime);
        coreWrapper.submitRegisteredWithTime(key, startTime);
        hapticTimer.start();
    }

    public void turnOff(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "turnOff() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOff() " + key);
        coreWrapper.turnOff(key);
        hapticTimer.start();
    }

    public void turnOffAll() {
        if (coreWrapper == null) {
            Log.v(TAG, "turnOffAll() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOffAll()");
        coreWrapper.turnOffAll();
        hapticTimer.start();
    }

    /**
     * Returns false without a core rather than throwing, so a missing core looks the same as "not
     * playing".
     */
    public boolean isPlaying(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "isPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlaying() " + key );
        return coreWrapper.isPlaying(key);
    }

    public boolean isAnythingPlaying() {
        if (coreWrapper == null) {
            Log.v(TAG, "isAnythingPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isAnythingPlaying() ");
        return coreWrapper.isAnythingPlaying();
    }

    public boolean isRegistered(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "isRegistered() coreWrapper null");
            return false;
        }
        Log.v(TAG, "isRegistered() " + key);
        // Only positive answers are cached, so a key that is not yet registered is asked of the
        // core again on every call.
        if(registeredSet.contains(key)) {
            Log.v(TAG, "isRegistered() hit cache" + key);
            return true;
        } else {
            boolean registered = coreWrapper.isRegistered(key);
            if(registered) {
                registeredSet.add(key);
            }
            return registered;
        }
    }

    /**
     * Registration does not add to registeredSet. A key enters the cache only the first time
     * isRegistered gets true back from the core.
     */
    public void registerProject(String key, String tactFileStr) {
        if (coreWrapper == null) {
            Log.v(TAG, "registerProject() coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProject() " + key + ", " + tactFileStr );
        coreWrapper.registerProject(key, tactFileStr);
        hapticTimer.start();
    }

    public void registerProjectReflected(String key, String tactFileStr) {
        if (coreWrapper == null) {
            Log.v(TAG, "registerProjectReflected() coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProjectReflected() " + key + ", "+ tactFileStr);
        coreWrapper.registerProjectReflected(key, tactFileStr);
        hapticTimer.start();
    }

    public HapticPlayerImpl() {
        Log.v(TAG, "HapticPlayerImpl()");
        // A failure here is only logged. The object is still built, with a null core, so callers
        // never see the exception.
        try {
            coreWrapper = new CoreWrapper();
            coreWrapper.start();
        } catch (Exception e) {
            Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e);
        }

        // The timer is created even without a core. setStatusChangeCallback then refuses to store
        // a callback, so onCheck keeps returning before it could touch the null core.
        this.hapticTimer = new HapticTimer(new HapticTimer.Callback() {
            @Override
            public void onCheck() {
                if (hapticPlayerCallback == null) {
                    return;
                }
                // The callback fires on every tick, and once more on the tick where playback is
                // seen to end. The timer is stopped before that last callback, so a start() made
                // during it keeps the timer running; otherwise it stays stopped until the next
                // start().
                boolean playing = coreWrapper.checkHaptics();
                if (!playing) {
                    hapticTimer.stop();
                }
                hapticPlayerCallback.onChange();
            }
        });
    }

    /**
     * The callback is kept only when a core exists. Without one it is silently discarded, which
     * keeps timer ticks from reaching checkHaptics.
     */
    public void setStatusChangeCallback(HapticPlayerCallback callback) {
        if (coreWrapper == null) {
            Log.v(TAG, "setStatusChangeCallback() coreWrapper null");
            return;
        }

        hapticPlayerCallback = callback;
    }

    /**
     * Without a core this returns a fresh 20-byte zero array, so callers always get an array back.
     */
    public byte[] getPositionStatus(PositionType position) {
        if (coreWrapper == null) {
            Log.v(TAG, "getPositionStatus() coreWrapper null");
            return new byte[20];
        }

        Log.v(TAG, "getPositionStatus: "+ position );
        return coreWrapper.getPositionStatus(position.toString());

    }

}
