/*
 * Part of the stand-in for the recording system's SIP server: sends a stereo 8000 Hz 16-bit
 * recording as A-law RTP (payload type 8), 20 ms a packet, paced in real time.
 */
package recorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class RtpStream {
    private static final int PACKET_BYTES = 320; // 20 ms of stereo A-law
    private final AudioInputStream alaw;
    private final DatagramSocket socket;
    private final InetSocketAddress to;
    private volatile boolean stopped = false;

    public RtpStream(AudioInputStream pcm, DatagramSocket socket, InetSocketAddress to) {
        this.alaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ALAW, pcm);
        this.socket = socket;
        this.to = to;
    }

    /**
     * Sends the whole recording unless stopped; returns true when it was sent whole.
     */
    public boolean send() throws IOException, InterruptedException {
        Random random = new Random();
        byte[] pkt = new byte[12 + PACKET_BYTES];
        pkt[0] = (byte) 0x80;
        pkt[1] = 8;
        putInt(pkt, 8, random.nextInt());
        int seq = random.nextInt(0x10000);
        int timestamp = random.nextInt();
        long next = System.nanoTime();
        int n;
        while (!stopped && (n = readFully(pkt, 12)) > 0) {
            pkt[2] = (byte) (seq >> 8);
            pkt[3] = (byte) seq;
            putInt(pkt, 4, timestamp);
            socket.send(new DatagramPacket(pkt, 12 + n, to));
            seq++;
            timestamp += n / 2;
            next += 20000000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            }
        }
        alaw.close();
        return !stopped;
    }

    public void stop() {
        stopped = true;
    }

    private int readFully(byte[] buf, int off) throws IOException {
        int total = 0;
        int n;
        while (total < PACKET_BYTES && (n = alaw.read(buf, off + total, PACKET_BYTES - total)) > 0) {
            total += n;
        }
        return total;
    }

    private static void putInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }
}
