/*
 * Tests HapticPlayerImpl's timing and mixing rules on a project registered in setUp, reading each
 * position's 20-byte motor status. Status is polled with await, and ShadowSystemClock.advanceBy
 * moves the clock between frame windows. The cases cover overlapping frames, mirrored
 * registration, submit options, start offsets, rejected content and a turnOff scoped to one key.
 */
package com.evribex.bhapticsmanger;

import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.await;
import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evribex.commons.model.PositionType;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The haptic core's rules, through HapticPlayerImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class HapticPlayerImplTest {
    /**
     * ForearmL: motor 0 at 30 and 80 over 0..100 ms, motor 3 at 60 over 100..200 ms.
     */
    static final String PROJECT = "{\"frames\": ["
            + "{\"startTime\": 0, \"durationMillis\": 100, \"position\": \"ForearmL\", \"dotPoints\": [{\"index\": 0, \"intensity\": 30}]},"
            + "{\"startTime\": 0, \"durationMillis\": 100, \"position\": \"ForearmL\", \"pathPoints\": [{\"x\": 0.1, \"y\": 0.1, \"intensity\": 80}]},"
            + "{\"startTime\": 100, \"durationMillis\": 100, \"position\": \"ForearmL\", \"dotPoints\": [{\"index\": 3, \"intensity\": 60}]}]}";

    HapticPlayerImpl player;

    @Before
    public void setUp() {
        player = new HapticPlayerImpl();
        // A no-op status callback is installed before any project is registered or submitted.
        player.setStatusChangeCallback(() -> { });
        player.registerProject("p", PROJECT);
    }

    void awaitStatus(PositionType position, byte[] expected) {
        await(() -> Arrays.equals(expected, player.getPositionStatus(position)));
    }

    @Test
    public void framesPlayInTheirWindowsAndTheHigherValueWins() {
        player.submitRegistered("p");
        // Dot 30 and the path point at (0.1, 0.1) both land on motor 0 in the first window. The
        // expected 80 shows the larger value is kept rather than the sum of 110.
        awaitStatus(PositionType.ForearmL, frame(0, 80));
        assertTrue(player.isPlaying("p"));

        // At 100 ms the first two windows have ended, and the third frame's motor 3 at 60 takes
        // over.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        awaitStatus(PositionType.ForearmL, frame(3, 60));

        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // At 200 ms every frame is over, the status returns to zeros, and nothing is reported as
        // playing.
        awaitStatus(PositionType.ForearmL, new byte[20]);
        assertFalse(player.isPlaying("p"));
        assertFalse(player.isAnythingPlaying());
    }

    @Test
    public void reflectedProjectMirrorsPositionAndColumn() {
        player.registerProjectReflected("r", PROJECT);
        player.submitRegistered("r");

        // ForearmL becomes ForearmR and index 0 becomes index 3, where the mirrored path point
        // also lands, so motor 3 shows the larger value, 80, while ForearmL stays silent.
        awaitStatus(PositionType.ForearmR, frame(3, 80));
        assertArrayEquals(new byte[20], player.getPositionStatus(PositionType.ForearmL));
    }

    @Test
    public void optionsCapIntensityScaleDurationAndDropPointsOffTheSquare() {
        // The arguments after the new key act here as intensity ratio 2, duration ratio 2, x
        // offset 0.25 and y offset 0. The 80 doubles to 160 and is capped at 100, and motor 0
        // shifts one column to motor 1.
        player.submitRegistered("p", "alt", 2f, 2f, 0.25f, 0f);
        awaitStatus(PositionType.ForearmL, frame(1, 100));

        // At 150 ms the first window, stretched from 100 to 200 ms, is still playing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        awaitStatus(PositionType.ForearmL, frame(1, 100));
        // At 250 ms the third frame's doubled window, 200 to 400 ms, is active, but its only dot
        // is shifted off the square.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // motor 3 moved a column right, off the square
        awaitStatus(PositionType.ForearmL, new byte[20]);
        assertTrue(player.isPlaying("alt"));
    }

    @Test
    public void startTimeSkipsEarlierFrames() {
        // Starting at 100 ms skips both frames in the 0 to 100 ms window and begins with motor 3
        // at 60.
        player.submitRegisteredWithTime("p", 100);

        awaitStatus(PositionType.ForearmL, frame(3, 60));
    }

    @Test
    public void contentThatDoesNotParseIsNotRegistered() {
        // One string is cut-off JSON and the other names a position the player does not know;
        // neither should register, and p stays registered.
        player.registerProject("bad", "{\"frames\": [{\"startTime\": 0}");
        player.registerProject("unknown", "{\"frames\": [{\"startTime\": 0, \"durationMillis\": 1, \"position\": \"Tail\"}]}");

        assertFalse(player.isRegistered("bad"));
        assertFalse(player.isRegistered("unknown"));
        assertTrue(player.isRegistered("p"));
    }

    @Test
    public void turnOffStopsOnlyItsKey() {
        // Both keys last 1000 ms on different positions, so both are still playing when turnOff
        // runs.
        player.submitDot("a", "Head", new int[] {0}, new int[] {10}, 1000);
        player.submitDot("b", "VestFront", new int[] {0}, new int[] {20}, 1000);
        awaitStatus(PositionType.VestFront, frame(0, 20));

        player.turnOff("a");

        // Only key a stops: Head returns to zeros while VestFront keeps b's value.
        awaitStatus(PositionType.Head, new byte[20]);
        assertFalse(player.isPlaying("a"));
        assertTrue(player.isPlaying("b"));
        assertArrayEquals(frame(0, 20), player.getPositionStatus(PositionType.VestFront));
    }
}
