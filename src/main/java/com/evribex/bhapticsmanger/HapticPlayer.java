/*
 * Declares the contract for playing haptic feedback. Projects are registered under a key from
 * their content and then started by key, either plainly, scaled and offset, or from a start time.
 * One-off dot and path patterns are sent under a request id, from model lists or parallel arrays
 * with a string position. Queries report whether a key is registered or playing and each
 * position's byte status, and a callback receives status changes.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface HapticPlayer {

    void registerProject(String key, String content);
    void registerProjectReflected(String key, String content);
    void submitRegistered(String key);
    /**
     * Plays a registered project with its intensity and duration scaled and an x/y offset applied.
     * altKey names the variant being played.
     */
    void submitRegistered(String key, String altKey, float intensity, float duration, float offsetX, float offsetY);
    void submitRegisteredWithTime(String key, int startTime);
    void submitDot(String requestId, PositionType position, List<DotPoint> points, int durationMillis);
    void submitDot(String requestId, String position, int[] points, int[] intensities, int durationMillis);
    void submitPath(String requestId, PositionType position, List<PathPoint> points, int durationMillis);
    void submitPath(String requestId, String position, float[] x, float[] y, int[] intensities, int durationMillis);
    void turnOff(String requestId);
    void turnOffAll();

    void setStatusChangeCallback(HapticPlayerCallback callback);
    boolean isAnythingPlaying();
    boolean isRegistered(String key);
    boolean isPlaying(String key);

    byte[] getPositionStatus(PositionType position);

}
