/*
 * Stand-in for jlibrtp, which no registry serves: RTCP callbacks (no RTCP is handled here).
 */
package jlibrtp;

public interface RTCPAppIntf {
}
