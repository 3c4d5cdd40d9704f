/*
 * All public methods synchronize on the instance, so the timer thread and callers can share the
 * projects, the plays and the published status. Content is parsed into Frame lists and kept by
 * key. Each submit builds a Play, which holds a start on the core clock and a skip into the
 * project, and replaces any play under the same key. checkHaptics drops ended plays, merges the
 * active frames per position, and publishes a new status map, which getPositionStatus hands out as
 * copies. Times are measured from start(); calling it again while plays run shifts how far every
 * one of them has got.
 */
package com.evribex.core;

import android.os.SystemClock;
import android.util.Log;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The haptic core. It keeps registered projects, plays them and direct dot and path frames under a
 * key, and on each checkHaptics works out the 20 motor values of every position at that moment.
 *
 * A project is JSON: {"frames": [{"startTime": 0, "durationMillis": 300, "position": "VestFront",
 * "dotPoints": [{"index": 0, "intensity": 100}], "pathPoints": [{"x": 0.5, "y": 0.5,
 * "intensity": 60}]}]}. A frame is active from startTime for durationMillis. Motor index is
 * row * 4 + column, with 4 columns and 5 rows over the unit square.
 */
public class CoreWrapper {
    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);
    /**
     * The grid has COLUMNS times ROWS cells, so a motor count of 20.
     */
    private static final int MOTOR_COUNT = 20;
    private static final int COLUMNS = 4;
    private static final int ROWS = 5;

    /**
     * Registering under a key that is already used replaces that project.
     */
    private final Map<String, List<Frame>> projects = new HashMap<>();
    /**
     * Plays that have not been seen to end, by the key they are tracked under.
     */
    private final Map<String, Play> plays = new HashMap<>();
    /**
     * Rebuilt and replaced as a whole by each checkHaptics, and never changed in place. Positions
     * missing from it read as all zeros.
     */
    private Map<String, byte[]> positionStatus = new HashMap<>();
    private long clockStart;

    public synchronized void start() {
        clockStart = SystemClock.uptimeMillis();
    }

    private long now() {
        // Milliseconds since start(), on the uptime clock, which does not advance during deep
        // sleep.
        return SystemClock.uptimeMillis() - clockStart;
    }

    public synchronized void registerProject(String key, String content) {
        List<Frame> frames = parse(content);
        // On content that does not parse, any earlier project under this key stays registered.
        if (frames != null) {
            projects.put(key, frames);
        }
    }

    /**
     * Registers the project mirrored: L and R positions swap, and every point moves to the other
     * side of the unit square.
     */
    public synchronized void registerProjectReflected(String key, String content) {
        List<Frame> frames = parse(content);
        if (frames == null) {
            return;
        }
        List<Frame> reflected = new ArrayList<>();
        for (Frame frame : frames) {
            // Each frame is mirrored on its own, keeping its timing; see Frame.reflected.
            reflected.add(frame.reflected());
        }
        projects.put(key, reflected);
    }

    public synchronized boolean isRegistered(String key) {
        return projects.containsKey(key);
    }

    /**
     * Plays project key from now under altKey. Intensities are multiplied by intensity (at most
     * 100), times by duration, and points move by offsetX, offsetY; a point that leaves the unit
     * square is dropped.
     */
    public synchronized void submitRegisteredWithOption(String key, String altKey, float intensity,
            float duration, float offsetX, float offsetY) {
        List<Frame> project = projects.get(key);
        if (project == null) {
            Log.w(TAG, "submitRegisteredWithOption: not registered " + key);
            return;
        }
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : project) {
            // Builds new frames, so the registered project is left unchanged and can be played
            // again with other options.
            frames.add(frame.withOption(intensity, duration, offsetX, offsetY));
        }
        // Tracked under altKey, so one project can play under several keys at once; a play already
        // under altKey is replaced.
        plays.put(altKey, new Play(now(), 0, frames));
    }

    /**
     * Plays project key from startTime ms into it.
     */
    public synchronized void submitRegisteredWithTime(String key, int startTime) {
        List<Frame> project = projects.get(key);
        if (project == null) {
            Log.w(TAG, "submitRegisteredWithTime: not registered " + key);
            return;
        }
        // Tracked under the project key itself. With startTime 200 on a project that ends at 500,
        // the play ends 300 ms after this call.
        plays.put(key, new Play(now(), startTime, project));
    }

    public synchronized void submitDotArray(String key, String position, int[] values, int durationMillis) {
        List<DotPoint> dots = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // The array position is the motor index, so {0, 80} sets motor 1 to 80; entries past
            // index 19 are ignored by applyTo.
            dots.add(new DotPoint(i, values[i]));
        }
        submitFrame(key, new Frame(0, durationMillis, position, dots, new ArrayList<PathPoint>()));
    }

    public synchronized void submitPathArray(String key, String position, float[] x, float[] y,
            int[] intensities, int durationMillis) {
        List<PathPoint> paths = new ArrayList<>();
        // Loops over intensities, so x and y must be at least as long. The points should lie in
        // the unit square, because cellIndex clamps only the upper end.
        for (int i = 0; i < intensities.length; i++) {
            paths.add(new PathPoint(x[i], y[i], intensities[i]));
        }
        submitFrame(key, new Frame(0, durationMillis, position, new ArrayList<DotPoint>(), paths));
    }

    /**
     * Has no lock of its own: it is called only from synchronized methods, which already hold it.
     */
    private void submitFrame(String key, Frame frame) {
        List<Frame> frames = new ArrayList<>();
        frames.add(frame);
        plays.put(key, new Play(now(), 0, frames));
    }

    public synchronized void turnOff(String key) {
        // The motors keep their published values until the next checkHaptics rebuilds the status
        // without this play.
        plays.remove(key);
    }

    public synchronized void turnOffAll() {
        plays.clear();
    }

    public synchronized boolean isPlaying(String key) {
        Play play = plays.get(key);
        // A play that has ended but not yet been swept by checkHaptics already counts as not
        // playing.
        return play != null && !play.isEnded(now());
    }

    public synchronized boolean isAnythingPlaying() {
        long now = now();
        for (Play play : plays.values()) {
            if (!play.isEnded(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the plays that have ended and recomputes every position's motor values: per motor, the
     * highest of all frames active on that position now.
     */
    public synchronized boolean checkHaptics() {
        // One timestamp for the whole pass, so every play is judged at the same instant.
        long now = now();
        Map<String, int[]> values = new HashMap<>();
        Iterator<Play> it = plays.values().iterator();
        while (it.hasNext()) {
            Play play = it.next();
            if (play.isEnded(now)) {
                // Removing through the iterator is the only way to drop entries while iterating
                // the map.
                it.remove();
                continue;
            }
            long time = play.timeAt(now);
            for (Frame frame : play.frames) {
                // A frame is active on the half-open range [startTime, startTime +
                // durationMillis): a 0/300 frame covers 0 to 299.
                if (time < frame.startTime || time >= frame.startTime + frame.durationMillis) {
                    continue;
                }
                // Keyed by position name, so frames from different plays on one position merge
                // into one array.
                int[] motors = values.get(frame.position);
                if (motors == null) {
                    motors = new int[MOTOR_COUNT];
                    values.put(frame.position, motors);
                }
                frame.applyTo(motors);
            }
        }

        Map<String, byte[]> status = new HashMap<>();
        for (Map.Entry<String, int[]> entry : values.entrySet()) {
            byte[] bytes = new byte[MOTOR_COUNT];
            for (int i = 0; i < MOTOR_COUNT; i++) {
                // Intensities from 0 to 100 fit in a byte unchanged; the cast keeps only the low 8
                // bits of larger values.
                bytes[i] = (byte) entry.getValue()[i];
            }
            status.put(entry.getKey(), bytes);
        }
        positionStatus = status;
        // True while any play remains, even one whose frames are all inactive at this moment, e.g.
        // in a gap between frames.
        return !plays.isEmpty();
    }

    public synchronized byte[] getPositionStatus(String position) {
        // A Tactot has 20 motors on each side: Vest is VestFront's 20 followed by VestBack's 20.
        if (PositionType.Vest.toString().equals(position)) {
            // Each recursive call returns 20 bytes, either a copy or zeros, so both copies always
            // fill their half.
            byte[] vest = new byte[MOTOR_COUNT * 2];
            System.arraycopy(getPositionStatus(PositionType.VestFront.toString()), 0, vest, 0,
                    MOTOR_COUNT);
            System.arraycopy(getPositionStatus(PositionType.VestBack.toString()), 0, vest,
                    MOTOR_COUNT, MOTOR_COUNT);
            return vest;
        }
        byte[] status = positionStatus.get(position);
        // A clone, so callers cannot alter the published status; a position with no active frame
        // gets 20 zeros.
        return status == null ? new byte[MOTOR_COUNT] : status.clone();
    }

    private static List<Frame> parse(String content) {
        try {
            // Malformed JSON, a missing "frames" array or a missing required field throws, and the
            // catch turns that into null.
            JSONArray frames = new JSONObject(content).getJSONArray("frames");
            List<Frame> result = new ArrayList<>();
            for (int i = 0; i < frames.length(); i++) {
                JSONObject frame = frames.getJSONObject(i);
                // valueOf throws on a name outside PositionType, which rejects the whole project;
                // the stored string is the enum's own name.
                String position = PositionType.valueOf(frame.getString("position")).toString();
                List<DotPoint> dots = new ArrayList<>();
                // optJSONArray gives null when the key is absent, so a frame may have dots, paths,
                // both or neither.
                JSONArray dotPoints = frame.optJSONArray("dotPoints");
                for (int j = 0; dotPoints != null && j < dotPoints.length(); j++) {
                    JSONObject dot = dotPoints.getJSONObject(j);
                    dots.add(new DotPoint(dot.getInt("index"), dot.getInt("intensity")));
                }
                List<PathPoint> paths = new ArrayList<>();
                JSONArray pathPoints = frame.optJSONArray("pathPoints");
                for (int j = 0; pathPoints != null && j < pathPoints.length(); j++) {
                    JSONObject path = pathPoints.getJSONObject(j);
                    paths.add(new PathPoint((float) path.getDouble("x"), (float) path.getDouble("y"),
                            path.getInt("intensity")));
                }
                result.add(new Frame(frame.getInt("startTime"), frame.getInt("durationMillis"),
                        position, dots, paths));
            }
            return result;
        } catch (Exception e) {
            Log.w(TAG, "parse: project not registered. " + e.getMessage());
            return null;
        }
    }

    /**
     * E.g. (0.5, 0.5) gives column 2, row 2, index 10. At x = 1 the column clamps to 3, so the far
     * edge stays in the last cell.
     */
    private static int cellIndex(float x, float y) {
        int column = Math.min(COLUMNS - 1, (int) (x * COLUMNS));
        int row = Math.min(ROWS - 1, (int) (y * ROWS));
        return row * COLUMNS + column;
    }

    private static boolean isInside(float x, float y) {
        // Edges are included, so a point moved exactly onto 0 or 1 is kept.
        return x >= 0 && x <= 1 && y >= 0 && y <= 1;
    }

    private static String reflectedPosition(String position) {
        // "ForearmL" becomes "ForearmR" and the reverse; names without that last letter, such as
        // Head or VestFront, stay as they are.
        if (position.endsWith("L")) {
            return position.substring(0, position.length() - 1) + "R";
        } else if (position.endsWith("R")) {
            return position.substring(0, position.length() - 1) + "L";
        }
        return position;
    }

    /**
     * A frame's times are in milliseconds into its project, not on the core clock.
     */
    private static class Frame {
        final long startTime;
        final long durationMillis;
        final String position;
        final List<DotPoint> dots;
        final List<PathPoint> paths;

        Frame(long startTime, long durationMillis, String position, List<DotPoint> dots,
                List<PathPoint> paths) {
            this.startTime = startTime;
            this.durationMillis = durationMillis;
            this.position = position;
            this.dots = dots;
            this.paths = paths;
        }

        Frame reflected() {
            List<DotPoint> reflectedDots = new ArrayList<>();
            for (DotPoint dot : dots) {
                int row = dot.getIndex() / COLUMNS;
                int column = dot.getIndex() % COLUMNS;
                // Only the column flips: index 1 (row 0, column 1) becomes 2, and index 5 (row 1,
                // column 1) becomes 6.
                reflectedDots.add(new DotPoint(row * COLUMNS + (COLUMNS - 1 - column), dot.getIntensity()));
            }
            List<PathPoint> reflectedPaths = new ArrayList<>();
            for (PathPoint path : paths) {
                // y stays the same, matching the dots, whose row is kept.
                reflectedPaths.add(new PathPoint(1 - path.getX(), path.getY(), path.getIntensity()));
            }
            return new Frame(startTime, durationMillis, reflectedPosition(position), reflectedDots,
                    reflectedPaths);
        }

        Frame withOption(float intensity, float duration, float offsetX, float offsetY) {
            List<DotPoint> movedDots = new ArrayList<>();
            for (DotPoint dot : dots) {
                // Dots outside the 20 motors have no cell to move from, so they are dropped.
                if (dot.getIndex() < 0 || dot.getIndex() >= MOTOR_COUNT) {
                    continue;
                }
                // The dot becomes its cell's centre before the offset. Index 5 is at (0.375, 0.3);
                // with offsetX 0.25 it lands at x 0.625, which is column 2, index 6.
                float x = (dot.getIndex() % COLUMNS + 0.5f) / COLUMNS + offsetX;
                float y = (dot.getIndex() / COLUMNS + 0.5f) / ROWS + offsetY;
                if (isInside(x, y)) {
                    movedDots.add(new DotPoint(cellIndex(x, y), scale(dot.getIntensity(), intensity)));
                }
            }
            List<PathPoint> movedPaths = new ArrayList<>();
            for (PathPoint path : paths) {
                float x = path.getX() + offsetX;
                float y = path.getY() + offsetY;
                if (isInside(x, y)) {
                    movedPaths.add(new PathPoint(x, y, scale(path.getIntensity(), intensity)));
                }
            }
            // Both start and length scale, so duration 2 stretches the whole project to twice as
            // long; the cast drops fractions of a millisecond.
            return new Frame((long) (startTime * duration), (long) (durationMillis * duration),
                    position, movedDots, movedPaths);
        }

        private static int scale(int value, float intensity) {
            // Only the top is clamped: 80 at 1.5 gives 120, which becomes 100.
            return Math.min(100, Math.round(value * intensity));
        }

        /**
         * Raises each motor to this frame's value for it, where that is higher.
         */
        void applyTo(int[] motors) {
            for (DotPoint dot : dots) {
                if (dot.getIndex() >= 0 && dot.getIndex() < MOTOR_COUNT) {
                    motors[dot.getIndex()] = Math.max(motors[dot.getIndex()], dot.getIntensity());
                }
            }
            for (PathPoint path : paths) {
                // A path point sets only the single motor whose cell contains it.
                int index = cellIndex(path.getX(), path.getY());
                motors[index] = Math.max(motors[index], path.getIntensity());
            }
        }
    }

    private static class Play {
        final long start;
        /**
         * Milliseconds of the project already passed at start, as set by submitRegisteredWithTime.
         */
        final long skip;
        final List<Frame> frames;
        final long end;

        Play(long start, long skip, List<Frame> frames) {
            this.start = start;
            this.skip = skip;
            this.frames = frames;
            // The end is the latest frame end, in project time. A play with no frames has end 0
            // and counts as ended at once.
            long last = 0;
            for (Frame frame : frames) {
                last = Math.max(last, frame.startTime + frame.durationMillis);
            }
            this.end = last;
        }

        /**
         * Time into the project at the core time now.
         */
        long timeAt(long now) {
            // With start 1000, skip 200 and now 1100, the play is 300 ms into its project.
            return now - start + skip;
        }

        boolean isEnded(long now) {
            // The check is inclusive, matching the frames' half-open ranges: at time end no frame
            // is still active.
            return timeAt(now) >= end;
        }
    }
}
