/*
 * Checks MeterDrawer on big-endian 16-bit stereo frames of 4 bytes each. The expected calls
 * require 800-frame segments stepped by 400 frames, each reported left then right as half the
 * peak-to-peak swing, scaled so 32768 becomes 100 and truncated.
 */
package com.belrorel.qlogger.monitor.rtp;

import static org.junit.Assert.assertEquals;

import com.peldato.callmonitor.RecordingPage;

import java.util.Arrays;

import org.junit.Test;

public class MeterDrawerTest {

    @Test
    public void reportsHalfPeakToPeakOfEachOverlappingSegment() {
        // 1600 frames: left swings +-16384 in the first 800 only, right stays at +-4096
        byte[] pcm = new byte[1600 * 4];
        for (int i = 0; i < 1600; i++) {
            short l = (short) (i < 800 ? (i % 2 == 0 ? 16384 : -16384) : 0);
            short r = (short) (i % 2 == 0 ? 4096 : -4096);
            // The high byte comes first and left comes before right. Alternating ±16384 gives
            // 16384, which scales to 50; ±4096 gives 12.5, truncated to 12.
            pcm[4 * i] = (byte) (l >> 8);
            pcm[4 * i + 1] = (byte) l;
            pcm[4 * i + 2] = (byte) (r >> 8);
            pcm[4 * i + 3] = (byte) r;
        }
        RecordingPage page = new RecordingPage();
        new MeterDrawer(pcm, pcm.length, page).run();

        // segments start at frames 0, 400 and 800
        assertEquals(Arrays.asList("doDrawAudioMeter[L, 50]", "doDrawAudioMeter[R, 12]",
                "doDrawAudioMeter[L, 50]", "doDrawAudioMeter[R, 12]",
                "doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 12]"), page.calls("doDrawAudioMeter"));
    }

    @Test
    public void meterStopsAtTheLastWholeSegment() {
        RecordingPage page = new RecordingPage();
        // 1000 frames fit only the segment at frame 0, since one at 400 would end at 1200, and 500
        // frames fit none, so both runs together add a single pair.
        new MeterDrawer(new byte[1000 * 4], 1000 * 4, page).run();
        new MeterDrawer(new byte[500 * 4], 500 * 4, page).run();
        assertEquals(Arrays.asList("doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]"), page.calls("doDrawAudioMeter"));
    }
}
