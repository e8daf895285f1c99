package com.belrorel.qlogger.monitor.rtp;

import java.util.Arrays;

import netscape.javascript.JSObject;

/* Thread for drawing on volume metering */
public class MeterDrawer implements Runnable {
    private byte[] playBuffer = null;
    int nByteRead = 0;
    private final JSObject jsobj;

    /**
     * nByteRead must be a multiple of 4: each frame is a 2-byte left sample and then a 2-byte
     * right sample, high byte first.
     */
    MeterDrawer(byte[] playBuffer, int nByteRead, JSObject jsobj) {
        this.playBuffer = playBuffer;
        this.nByteRead = nByteRead;
        this.jsobj = jsobj;
    }

    @Override
    public void run() {
        /* split 16-bit stereo samples into normalized L/R channels,
         * then report the half peak-to-peak amplitude of each
         * 800-sample segment, segments overlapping by 50%
         */
        int sam_len = nByteRead >> 2;
        int ampL = 0;
        int ampR = 0;
        double bufL[] = new double[sam_len];
        double bufR[] = new double[sam_len];
        for(int i = 0; i < nByteRead; i+=4) {
            // The bytes 0x7F 0xFF give 32767, which maps to 1.0. The bytes 0x80 0x00 give -32768,
            // which maps to about -1.00003.
            bufL[i/4] = (short)(((playBuffer[i]&0xff)<<8)
                                        +(playBuffer[i+1]&0xff))/(double)Short.MAX_VALUE;
            bufR[i/4] = (short)(((playBuffer[i+2]&0xff)<<8)
                                        +(playBuffer[i+3]&0xff))/(double)Short.MAX_VALUE;
        }
        /* segment control: each next segment starts half a segment later */
        int segStartPos = 0;
        int segLength = 800;
        int segOverlap = segLength/2;
        int segEndPos = 0;
        double tmpBufL[] = new double[segLength];
        double tmpBufR[] = new double[segLength];

        // Only segments that fit inside sam_len are metered. For 4000 samples, segments start at
        // 0, 400, ... 3200, which is 9 segments; under 800 samples there is none.
        while(segStartPos + segLength <= sam_len) {
            segEndPos = segStartPos + segLength;
            System.arraycopy(bufL, segStartPos, tmpBufL, 0, segLength);
            System.arraycopy(bufR, segStartPos, tmpBufR, 0, segLength);
            Arrays.sort(tmpBufL);
            Arrays.sort(tmpBufR);
            // The cast binds before the integer halving. A full-scale swing from -1.0 to 1.0 gives
            // 200, then 100; silence gives 0.
            ampL = (int) ((tmpBufL[segLength - 1] - tmpBufL[0]) * 100.0) / 2;
            ampR = (int) ((tmpBufR[segLength - 1] - tmpBufR[0]) * 100.0) / 2;
            Object[] paramL = {"L", ampL};
            jsobj.call("doDrawAudioMeter", paramL);
            Object[] paramR = {"R", ampR};
            jsobj.call("doDrawAudioMeter", paramR);
            segStartPos = segEndPos - segOverlap;
        }
    }
}
