/*
 * Stand-in for jlibrtp, which no registry serves: receives RTP packets on the RTP socket and hands
 * each packet's payload, header stripped, to the registered application in arrival order.
 */
package jlibrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class RTPSession {
    private final DatagramSocket rtpSocket;
    /**
     * Held here only so endSession can close it; jlibrtp also receives RTCP on this socket.
     */
    private final DatagramSocket rtcpSocket;
    private volatile boolean ended = false;
    private Thread receiver;

    public RTPSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
        this.rtpSocket = rtpSocket;
        this.rtcpSocket = rtcpSocket;
    }

    /**
     * Packets from any sender are accepted here whatever this says: no participants are kept.
     */
    public void naivePktReception(boolean doAccept) {
    }

    public void RTPSessionRegister(final RTPAppIntf rtpApp, RTCPAppIntf rtcpApp, DebugAppIntf debugApp) {
        receiver = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                while (!ended) {
                    try {
                        packet.setLength(buf.length);
                        rtpSocket.receive(packet);
                    } catch (IOException e) {
                        if (!ended) {
                            System.out.println("jlibrtp: receive failed " + e.getMessage());
                        }
                        return;
                    }
                    byte[] payload = payload(buf, packet.getLength());
                    if (payload != null) {
                        // Passes null as the participant, whereas jlibrtp passes the Participant
                        // that sent the packet.
                        rtpApp.receiveData(new DataFrame(payload), null);
                    }
                }
            }
        }, "jlibrtp-receiver");
        receiver.start();
    }

    public void endSession() {
        ended = true;
        rtpSocket.close();
        rtcpSocket.close();
        if (receiver != null && receiver != Thread.currentThread()) {
            try {
                receiver.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Strips the fixed header, the CSRC list, a header extension and padding; null when the
     * packet is not RTP version 2 or is shorter than its header says.
     */
    static byte[] payload(byte[] pkt, int len) {
        if (len < 12 || (pkt[0] & 0xC0) != 0x80) {
            return null;
        }
        int start = 12 + 4 * (pkt[0] & 0x0F);
        if ((pkt[0] & 0x10) != 0) {
            if (len < start + 4) {
                return null;
            }
            start += 4 + 4 * (((pkt[start + 2] & 0xFF) << 8) | (pkt[start + 3] & 0xFF));
        }
        int end = len;
        if ((pkt[0] & 0x20) != 0) {
            end -= pkt[len - 1] & 0xFF;
        }
        if (start > end) {
            return null;
        }
        return Arrays.copyOfRange(pkt, start, end);
    }
}
