/*
 * Stand-in for jlibrtp, which no registry serves: debug callbacks (none are made here).
 */
package jlibrtp;

public interface DebugAppIntf {
}
