/*
 * Stand-in for jlibrtp, which no registry serves: the sender of a frame.
 */
package jlibrtp;

/**
 * Empty here, unlike jlibrtp's Participant, which exposes the sender's SSRC and CNAME.
 */
public class Participant {
}
