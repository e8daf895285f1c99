/*
 * Stand-in for jlibrtp, which no registry serves: the application side of an RTP session.
 */
package jlibrtp;

public interface RTPAppIntf {

    void receiveData(DataFrame frame, Participant participant);

    void userEvent(int type, Participant[] participant);

    int frameSize(int payloadType);
}
