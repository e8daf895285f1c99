/*
 * Holds one SIP dialog and one RtpReceiver together as a mutable pair. Both fields start null and
 * are set only through the setters, which do no checks.
 */
package com.belrorel.qlogger.monitor.sip;

import com.belrorel.qlogger.monitor.rtp.RtpReceiver;

import javax.sip.Dialog;

public class SipSession {
	private Dialog currentDialog = null;
	private RtpReceiver rtpReceiver = null;
	
	public SipSession() {
	}

	public Dialog getCurrentDialog() {
		return currentDialog;
	}

	public void setCurrentDialog(Dialog dialog) {
		this.currentDialog = dialog;
	}

	public RtpReceiver getRtpReceiver() {
		return rtpReceiver;
	}

	public void setRtpReceiver(RtpReceiver receiver) {
		this.rtpReceiver = receiver;
	}

}
