/*
 * Stand-in for jlibrtp, which no registry serves: the payload of one received RTP packet.
 */
package jlibrtp;

public class DataFrame {
    private final byte[] data;

    DataFrame(byte[] data) {
        this.data = data;
    }

    public byte[] getConcatenatedData() {
        return data;
    }
}
