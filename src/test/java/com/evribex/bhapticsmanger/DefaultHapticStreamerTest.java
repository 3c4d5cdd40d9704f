package com.evribex.bhapticsmanger;

import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.PositionType;
import com.evribex.stubs.PcPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultHapticStreamerTest {

    @Test
    public void streamsOnlyPositiveMotorsAndOnlyWhenConnected() throws Exception {
        PcPlayer pcPlayer = new PcPlayer();
        pcPlayer.open();
        try {
            DefaultHapticStreamer streamer = new DefaultHapticStreamer(RuntimeEnvironment.getApplication());
            byte[] motors = new byte[20];
            motors[1] = 5;
            // (byte) 200 wraps to -56, so this motor is expected to be left out along with the
            // zero motors, leaving only indexes 1 and 3 in the frame.
            motors[2] = (byte) 200;
            motors[3] = 127;

            // This call comes before connect; the later check for exactly one frame shows that it
            // sent nothing.
            streamer.stream(PositionType.Head, motors);
            assertFalse(streamer.canStream());
            assertTrue(streamer.connect("10.200.0.1"));
            streamer.stream(PositionType.Head, motors);

            // The test waits for the first frame to arrive, then requires it to be the only one.
            await(() -> pcPlayer.frames.size() > 0);
            assertEquals(1, pcPlayer.frames.size());
            JSONObject frame = new JSONObject(pcPlayer.frames.get(0)).getJSONArray("submit")
                    .getJSONObject(0).getJSONObject("frame");
            assertEquals("Head", frame.getString("position"));
            JSONArray dots = frame.getJSONArray("dotPoints");
            assertEquals(2, dots.length());
            assertEquals(1, dots.getJSONObject(0).getInt("index"));
            assertEquals(127, dots.getJSONObject(1).getInt("intensity"));
            streamer.dispose();
        } finally {
            pcPlayer.stop();
        }
    }

    @Test
    public void probeOfAHostThatDoesNotAnswerClosesItsSocket() throws Exception {
        // The backlog is 1, and the socket is neither read nor accepted until the probe has
        // returned, so the probe connects but never gets an answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("10.200.0.1"))) {
            assertFalse(NetworkUtils.isReachableByTcp("10.200.0.1", silent.getLocalPort()));

            Socket probe = silent.accept();
            // readAllBytes ends only when the probe's side is closed; if it stays open, the 2 s
            // timeout throws and fails the test.
            probe.setSoTimeout(2000);
            // the probe's request, then the end of the stream once the probe has closed its socket
            assertTrue(new String(probe.getInputStream().readAllBytes(), "UTF-8").startsWith("GET"));
        }
    }
}
