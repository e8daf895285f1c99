/*
 * Exercises RtpReceiver over loopback UDP. tone builds one known stereo signal, RtpStream sends it
 * as RTP packets to the receiver's port, and the test waits for the receiver's meter calls on a
 * RecordingPage before stopping it. The levels are checked by assertToneLevels, which
 * CallMonitorTest reuses, and the samples in target/played.raw are compared with the sent ones. A
 * second case starts two receivers from one Configuration that is changed between their starts.
 */
package com.belrorel.qlogger.monitor.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldato.callmonitor.Configuration;
import com.peldato.callmonitor.RecordingPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

import recorder.RtpStream;

public class RtpReceiverTest {

    /**
     * Stereo audio: left a 1000 Hz tone at 16000, right a 500 Hz tone at 4000.
     */
    public static AudioInputStream tone(int seconds) {
        // 8000 frames a second at 4 bytes a frame: signed 16-bit little-endian samples, left then
        // right, matching the AudioFormat below.
        ByteBuffer pcm = ByteBuffer.allocate(seconds * 8000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < seconds * 8000; i++) {
            // At 8000 samples a second the 1000 Hz sine repeats every 8 samples and peaks at
            // exactly 16000 on i = 2. The 500 Hz sine repeats every 16 samples and reaches 4000 on
            // i = 4.
            pcm.putShort((short) Math.round(16000 * Math.sin(2 * Math.PI * 1000 * i / 8000)));
            pcm.putShort((short) Math.round(4000 * Math.sin(2 * Math.PI * 500 * i / 8000)));
        }
        return new AudioInputStream(new ByteArrayInputStream(pcm.array()),
                new AudioFormat(8000, 16, 2, true, false), seconds * 8000);
    }

    /**
     * Asserts that the meter shows the tone's levels, left and right.
     */
    public static void assertToneLevels(List<String> meter) {
        for (String level : meter) {
            // Every non-digit is removed, so "doDrawAudioMeter[L, 48]" gives 48; this works only
            // while the function name and channel letter carry no digits.
            int value = Integer.parseInt(level.replaceAll("\\D", ""));
            if (level.contains("[L")) {
                // On MeterDrawerTest's scale, 16000 of 32768 is 48.8, truncated to 48, and 4000 is
                // 12.2, truncated to 12. The windows leave slack for what the round trip changes.
                assertTrue(level, value >= 46 && value <= 49);
            } else {
                assertTrue(level, value >= 11 && value <= 13);
            }
        }
    }

    @Test
    public void playsStereoAlawPacketsAndDrawsTheMeter() throws Exception {
        Configuration config = new Configuration(new File("conf/callmonitor.xml").toURI().toString());
        RecordingPage page = new RecordingPage();
        config.jsObj = page;
        RtpReceiver receiver = new RtpReceiver();
        // The receiver must be bound on config.rtpPort before the stream is sent, as packets sent
        // earlier would find no socket.
        assertTrue(receiver.Start(config));

        try (DatagramSocket socket = new DatagramSocket()) {
            new RtpStream(tone(1), socket, new InetSocketAddress("127.0.0.1", config.rtpPort)).send();
        }
        // the 16000-byte buffer is played as two reads of 4000 frames, 9 segments each
        List<String> meter = page.await("doDrawAudioMeter", 36);
        receiver.Stop();

        // 36 = 2 reads × 9 segments × 2 channels, where 9 = (4000 − 800) / 400 + 1 segments of 800
        // frames stepped by 400.
        assertEquals(36, meter.size());
        assertToneLevels(meter);
        // One second of little-endian 16-bit stereo is 32000 bytes, which the size check below
        // compares against.
        ByteBuffer played = ByteBuffer.wrap(Files.readAllBytes(Paths.get("target/played.raw")))
                .order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer sent = ByteBuffer.wrap(new byte[8000 * 4]).order(ByteOrder.LITTLE_ENDIAN);
        tone(1).read(sent.array());
        assertEquals(sent.capacity(), played.capacity());
        for (int i = 0; i < 8000; i++) {
            // Comparing sample by sample means a shift in timing fails too. The tolerances of 1000
            // and 250 are about 6% of each channel's amplitude.
            assertEquals("left " + i, sent.getShort(), played.getShort(), 1000);
            assertEquals("right " + i, sent.getShort(), played.getShort(), 250);
        }
    }

    @Test
    public void receiversKeepTheirOwnBufferSize() throws Exception {
        Configuration config = new Configuration(new File("conf/callmonitor.xml").toURI().toString());
        RecordingPage page = new RecordingPage();
        config.jsObj = page;
        config.rtpRxBuffer = 8000;
        RtpReceiver small = new RtpReceiver();
        assertTrue(small.Start(config));
        // This is changed after small has started, so 32 calls instead of 36 show that small kept
        // the 8000 it read at Start. large gets port 10010 because both cannot bind one port.
        config.rtpRxBuffer = 16000;
        config.rtpPort = 10010;
        RtpReceiver large = new RtpReceiver();
        assertTrue(large.Start(config));

        try (DatagramSocket socket = new DatagramSocket()) {
            new RtpStream(tone(1), socket, new InetSocketAddress("127.0.0.1", 10000)).send();
        }
        // each 8000-byte fill is played as two reads of 2000 frames, 4 segments each
        List<String> meter = page.await("doDrawAudioMeter", 32);
        small.Stop();
        large.Stop();
        // 32 = 2 fills × 2 reads × 4 segments × 2 channels, with 4 = (2000 − 800) / 400 + 1. large
        // gets no packets, so none of the calls may come from it.
        assertEquals(32, meter.size());
        assertToneLevels(meter);
    }
}
