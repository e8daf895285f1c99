/*
 * Runs a UDP SIP user agent on the JAIN SIP reference stack that places receive-only audio calls
 * and tracks them in a sessions table. Start must run first: it builds the stack, factories,
 * listening point and provider, and registers this object as the listener that sendInvite and
 * sendBye rely on. sendInvite offers SDP in an INVITE. A 200 OK that confirms the dialog goes
 * through processResponse to processInviteOK, which sends the ACK, starts an RtpReceiver and
 * stores one SipSession under two keys. sendBye finds the session by its "from:to" name and
 * processBye finds it by dialog id, and each removes both keys and stops the receiver.
 */
package com.belrorel.qlogger.monitor.sip;

import com.peldato.callmonitor.CallMonitor;
import com.peldato.callmonitor.Configuration;
import com.belrorel.qlogger.monitor.rtp.RtpReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpConstants;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.TimeDescription;
import javax.sdp.Version;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipUAC implements SipListener {
	
	/**
	 * processResponse interrupts this thread on any non-200 response, but only when the field has
	 * been set.
	 */
	private Thread mainThread;

	private SdpFactory sdpFactory;
	private SipStack sipStack;
	private SipFactory sipFactory;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private SipProvider sipProvider;
	private ListeningPoint	listeningPoint;
	/**
	 * Built once in Start and added to every INVITE.
	 */
	private UserAgentHeader userAgentHeader;

	private String localSipIP;
	private int localSipPort;
	private Configuration configuration;
	
	private Hashtable<Integer, Long> rtpList;
	/**
	 * Each confirmed call appears twice here, under its dialog id and under
	 * "fromDisplay:toDisplay", both pointing to the same SipSession. Removal goes by value, so
	 * both keys disappear together.
	 */
	private Hashtable<String, SipSession> sessions;
	
	/**
	 * Replaced by each processInviteOK with the newest receiver; the receiver for each call is
	 * kept in its SipSession.
	 */
	public RtpReceiver rtpReceiver;
	
	/**
	 * Start times for the elapsed-time log lines; there is one field for each kind, so overlapping
	 * calls overwrite each other's start time.
	 */
	private long stimeInvite = 0;
	private long stimeBye = 0;

	public SipUAC() {
	}

	/**
	 * The steps depend on each other in order: the path name "gov.nist" selects the reference
	 * implementation before the stack is created, and the factories and provider come from that
	 * stack. The listening point is bound for UDP only. If any step throws, the later fields,
	 * including sessions, stay null.
	 */
	public void Start(Configuration config) throws InvalidArgumentException, TooManyListenersException, SipException, ParseException {
		
		this.configuration = config;
		this.localSipIP = config.sipIP;
		this.localSipPort = config.sipPort;
		
		System.out.println("sipuac: initialize sip object");
		this.sdpFactory = SdpFactory.getInstance();
		
		this.sipFactory = SipFactory.getInstance();
		this.sipFactory.setPathName("gov.nist");
		
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", config.sipStackName);
		properties.setProperty("javax.sip.IP_ADDRESS", config.sipIP);
		
		this.sipStack = this.sipFactory.createSipStack(properties);
		this.headerFactory = this.sipFactory.createHeaderFactory();
		this.addressFactory = this.sipFactory.createAddressFactory();
		this.messageFactory = this.sipFactory.createMessageFactory();
		this.listeningPoint = this.sipStack.createListeningPoint(this.localSipIP, this.localSipPort, "udp");
		this.sipProvider = this.sipStack.createSipProvider(this.listeningPoint);
		this.sipProvider.addSipListener(this);
		
		// The product tokens are "Call Monitor", "-" and the implementation version read from the
		// manifest of CallMonitor's package.
		ArrayList<String> userAgent = new ArrayList<String>();
		userAgent.add("Call Monitor");
		userAgent.add("-");
		userAgent.add(CallMonitor.class.getPackage().getImplementationVersion());
		
		this.userAgentHeader = headerFactory.createUserAgentHeader(userAgent);
		this.sessions = new Hashtable<String, SipSession>();
	}
	
	/**
	 * Stops only the stack; the provider and the sessions table are left as they are.
	 */
	public void Stop() throws ObjectInUseException {
		this.sipStack.stop();
	}

	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}

	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	/**
	 * Every request is logged, but only BYE is acted on; this method sends no response to any
	 * other method.
	 */
	public void processRequest(RequestEvent requestEvent) {
		if(requestEvent.getDialog() != null) {
			System.out.println("sipuac: SIP request -> Dialog Id=" + requestEvent.getDialog().getDialogId() + "\n" + requestEvent.getRequest().toString());
		} else {
			System.out.println("sipuac: SIP request -> No Dialog\n" + requestEvent.getRequest().toString());
		}
		
		String method = requestEvent.getRequest().getMethod();
		if(method.equals("BYE")) {
			processBye(requestEvent);
		}
	}

	/**
	 * Only status 200 is acted on. A 200 on a CONFIRMED dialog is treated as the answer to our
	 * INVITE, and a 200 on a TERMINATED dialog as the answer to our BYE. Every other status,
	 * including provisional 1xx responses, is logged to stderr. Exceptions, such as a response
	 * with no dialog, are caught and logged with their stack trace.
	 */
	public void processResponse(ResponseEvent responseEvent) {
		Response response = responseEvent.getResponse();
		System.out.println("sipuac: sip response status code is " + response.getStatusCode());

		if (response.getStatusCode() == Response.OK) {
			try {
				
				Dialog dialog = responseEvent.getDialog();
				System.out.println("sipuac: dialog state is " + dialog.getState().toString());
				System.out.println("sipuac: dialog id is " + dialog.getDialogId());
				
				if(dialog.getState() == DialogState.CONFIRMED) {
					processInviteOK(responseEvent);
					System.out.println("sipuac: sip confirmed completed in " + (System.currentTimeMillis() - stimeInvite) +" msec after sentInvite");
				} else if(dialog.getState() == DialogState.TERMINATED) {
					// The dialog is deleted here because sendBye has already removed its session
					// entries.
					dialog.delete();
					System.out.println("sipuac: sip terminated completed in " + (System.currentTimeMillis() - stimeBye) +" msec after sentBye");
				}
				
			} catch (Exception e) {
				StringWriter stacktrace = new StringWriter();
				PrintWriter writer = new PrintWriter(stacktrace);
				e.printStackTrace(writer);
				writer.close();

				System.out.println(e.getMessage() + "\n" + stacktrace.toString());
			}
		} else {
			System.err.println("sipuac: no acknowledge with ok reason " + response.toString());
			if (mainThread != null) mainThread.interrupt();
		}
	}

	/**
	 * Only logs; no session is removed and nothing is resent.
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		System.out.println("sipuac: processTimeout()");
		
		if (timeoutEvent.isServerTransaction()) {
			System.out.println("sipuac: server transaction timeout");
		} else {
			System.out.println("sipuac: client transaction timeout");
		}
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminateEvent) {
		System.out.println("sipuac: processTransTerminated()");
	}

	/**
	 * Builds and sends one INVITE. Failures are caught and logged, the caller gets no error back,
	 * and the elapsed time is still printed.
	 */
	public void sendInvite(String from, int systemid, int device, int channel, String ext, long callid) {
		System.out.println("sipuac: sending INVITE for device " + systemid + "-" + device + "-" + channel + "-" + ext);
		stimeInvite = System.currentTimeMillis();
		
		try {
			int rtpPort = this.configuration.rtpPort;
			
			
			if(from == null) {
				// The user part falls back to the system name, but the From display name is always
				// configuration.systemName, and that name later forms the first half of the
				// session key.
				from = this.configuration.systemName;
			}
			SipURI fromUri = this.addressFactory.createSipURI(from, this.localSipIP);
			fromUri.setPort(this.localSipPort);
			Address fromAddress = addressFactory.createAddress(fromUri);
			fromAddress.setDisplayName(this.configuration.systemName);
			// The From tag is the caller's callid as a string, and the To header below gets the
			// same tag.
			FromHeader fromHeader = this.headerFactory.createFromHeader(fromAddress, Long.toString(callid));
			
			// For example, systemid 3, device 1, channel 7 and ext "205" give "3-1-7", or
			// "3-1-205" when ip_servers has the key "3".
			String toUser = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" +  Integer.toString(channel);
			if(this.configuration.ip_servers.get(Integer.toString(systemid)) != null) {
				// systems listed in ip_servers are addressed by extension instead of channel
				toUser = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + ext;
				System.out.println("sipuac: changed invite url to " + toUser);
			}
			// The target host and port are looked up by systemid in sipConfiguration; if there is
			// no entry, the resulting exception is caught below.
			String toHost = this.configuration.sipConfiguration.get(systemid).mainSipIP;
			int toPort = this.configuration.sipConfiguration.get(systemid).mainSipPort;
			
			SipURI toUri = this.addressFactory.createSipURI(toUser, toHost);
			toUri.setPort(toPort);
			Address toAddress = this.addressFactory.createAddress(toUri);
			// The To display name is set to toUser; processInviteOK reads it back from the 200 to
			// build the second session key.
			toAddress.setDisplayName(toUser);
			ToHeader toHeader = this.headerFactory.createToHeader(toAddress, Long.toString(callid));
			System.out.println("sipuac: create from-to");
			
			SipURI requestURI = this.addressFactory.createSipURI(toUser, toHost);
			requestURI.setPort(toPort);
			requestURI.setTransportParam(this.configuration.sipTransport);
			
			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			// The Via branch is the fixed value "branch1", and the transport comes from
			// configuration.sipTransport.
			ViaHeader viaHeader = this.headerFactory.createViaHeader(this.localSipIP, this.localSipPort, this.configuration.sipTransport, "branch1");
			viaHeaders.add(viaHeader);
			System.out.println("sipuac: create header");
			
			// The SIP Call-ID comes from the provider, not from the callid argument.
			CallIdHeader callIdHeader = this.sipProvider.getNewCallId();
			CSeqHeader cSeqHeader = this.headerFactory.createCSeqHeader(1L, "INVITE");
			MaxForwardsHeader maxForwardsHeader = this.headerFactory.createMaxForwardsHeader(70);
			// The Contact reuses the From URI, so in-dialog requests come back to the local SIP IP
			// and port.
			Address contactAddress = this.addressFactory.createAddress(fromUri);
			contactAddress.setDisplayName(this.configuration.systemName);
			ContactHeader contactHeader = this.headerFactory.createContactHeader(contactAddress);
			ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
			ContentDispositionHeader contentDispositionHeader = headerFactory.createContentDispositionHeader("session;handling=required");
			
			System.out.println("sipuac: create header type");
        
			SessionDescription sdp = this.sdpFactory.createSessionDescription();
			Version v = this.sdpFactory.createVersion(0);
			
			// The session id and version in the origin are both 0, and the connection address is
			// the local SIP IP, so media is expected there.
			Origin o = this.sdpFactory.createOrigin(this.configuration.systemName, 0L, 0L, "IN", "IP4", this.localSipIP);
			SessionName s = this.sdpFactory.createSessionName("-");
			Connection c = this.sdpFactory.createConnection("IN", "IP4", this.localSipIP);
			TimeDescription t = this.sdpFactory.createTimeDescription();
			Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
			timeDescriptions.add(t);
			
			Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
			Vector<Attribute> attributes = new Vector<Attribute>();
			
			MediaDescription md = null;
			Attribute ma = null;
			int[] formats = null;
			
			// recvonly tells the far end this side only receives audio, which it records.
			ma = this.sdpFactory.createAttribute("recvonly", null);
			attributes.add(ma);
			formats = new int[2];
			formats[0] = SdpConstants.PCMA;
			formats[1] = SdpConstants.PCMU;
			// One audio stream on configuration.rtpPort offers payload types 8 (PCMA) and 0
			// (PCMU), in that order of preference.
			md = this.sdpFactory.createMediaDescription("audio", rtpPort, SdpConstants.avpChannels[SdpConstants.PCMA], "RTP/AVP", formats);
			mediaDescriptions.add(md);
			ma = this.sdpFactory.createAttribute("rtpmap", SdpConstants.PCMA + " " + SdpConstants.avpTypeNames[SdpConstants.PCMA] + "/" + SdpConstants.avpClockRates[SdpConstants.PCMA]);
			attributes.add(ma);
			ma = this.sdpFactory.createAttribute("rtpmap", SdpConstants.PCMU + " " + SdpConstants.avpTypeNames[SdpConstants.PCMU] + "/" + SdpConstants.avpClockRates[SdpConstants.PCMU]);
			attributes.add(ma);
			
			sdp.setVersion(v);
			sdp.setOrigin(o);
			sdp.setSessionName(s);
			sdp.setConnection(c);
			sdp.setTimeDescriptions(timeDescriptions);
			sdp.setMediaDescriptions(mediaDescriptions);
			// The recvonly and both rtpmap attributes are set at session level, not on the media
			// description.
			sdp.setAttributes(attributes);
			System.out.println("sipuac: create sdb");
			
			Request request = this.messageFactory.createRequest(requestURI, "INVITE", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader, contentTypeHeader, sdp);
			request.addHeader(contactHeader);
			request.addHeader(this.userAgentHeader);
			request.addHeader(contentDispositionHeader);
			System.out.println("sipuac: create invite");
			
			ClientTransaction inviteTid = this.sipProvider.getNewClientTransaction(request);
			// Attaches rtpPort to the transaction as application data.
			inviteTid.setApplicationData(rtpPort);
			inviteTid.sendRequest();
			System.out.println("sipuac: sent request ok");
			
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();

			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
		}
		
		System.out.println("sipuac: sendInvite completed in " + (System.currentTimeMillis() - stimeInvite) +" msec");
	}

	

	/**
	 * Looks up the session by "from:toName". Once a session is found, its entries are removed from
	 * the table.
	 */
	public void sendBye(String from, int systemid, int device, int channel, String ext, long callid) {
		
		stimeBye = System.currentTimeMillis();
		
		if(from == null) {
			from = this.configuration.systemName;
		}
		// toName is built as sendInvite builds the To display name.
		String toName = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" +  Integer.toString(channel);
		if(this.configuration.ip_servers.get(Integer.toString(systemid)) != null) {
			toName = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + ext;
			System.out.println("sipuac: changed bye url to " + toName);
		}

		String sessionName = from + ":" + toName;
		System.out.println("sipuac: sessionName="+sessionName);
		SipSession session = sessions.get(sessionName);
		
		// Iterates over a copy of the values and logs each session; each session prints twice
		// because it is stored under two keys. When the name lookup failed, the session is
		// replaced by the one being iterated, and the last one reached wins. Hashtable order is
		// not insertion order, so the choice is arbitrary. Each entry is assumed to have a dialog,
		// as processInviteOK always sets one.
		for(SipSession ss : new ArrayList<SipSession>(sessions.values())) {
			System.out.println("\tDialogId: " + ss.getCurrentDialog().getDialogId());
			System.out.println("\tLocalTag: " + ss.getCurrentDialog().getLocalTag());
			System.out.println("\tRemoteTag: " + ss.getCurrentDialog().getRemoteTag());
			System.out.println("\tCallId: " + ss.getCurrentDialog().getCallId().getCallId());
			System.out.println("\tLocalParty: " + ss.getCurrentDialog().getLocalParty().toString());
			System.out.println("\tRemoteParty: " + ss.getCurrentDialog().getRemoteParty().toString());
			// Reassigned only for the log line below.
			sessionName = ss.getCurrentDialog().getDialogId();
			if(session == null || session.getCurrentDialog() == null ) {
				System.out.println("\tNo session for " + sessionName + ", will get first from list.");
				session = ss;
			}
		}
		
		// only logs when no session or dialog is available
		try {
			session.getCurrentDialog().getDialogId();
		} catch( Exception ex) {
			System.out.println("sipuac: no current dialog in sessions. " + ex.getMessage());
		}
		if(session == null || session.getCurrentDialog() == null ) {
			System.out.println("sipuac: no session");
		} else {
			try {
				// The BYE is built from the dialog, so it carries the dialog's Call-ID, tags and
				// next CSeq; its 200 reaches the TERMINATED branch of processResponse.
				Request bye = session.getCurrentDialog().createRequest("BYE");
				ClientTransaction ct = this.sipProvider.getNewClientTransaction(bye);
				session.getCurrentDialog().sendRequest(ct);
			} catch (Exception e) {
				StringWriter stacktrace = new StringWriter();
				PrintWriter writer = new PrintWriter(stacktrace);
				e.printStackTrace(writer);
				writer.close();

				System.out.println(e.getMessage() + "\n" + stacktrace.toString());
			} finally {
				if(session.getRtpReceiver() != null) {
					session.getRtpReceiver().Stop();
				} else {
					System.out.println("sipuac: No RTP receiver");
				}
				System.out.println("sipuac: clear sessions");
				// Removal by value clears both the dialog-id key and the "from:to" key.
				sessions.values().removeAll(Collections.singleton(session));
				session = null;
			}
		}
		System.out.println("sipuac: sendBye completed in " + (System.currentTimeMillis() - stimeBye) +" msec");
	}
	
	/**
	 * Completes the INVITE exchange for a confirmed dialog: sends the ACK, starts recording and
	 * records the session. It throws when the ACK cannot be built or sent, which processResponse
	 * catches before any session is stored.
	 */
	private void processInviteOK(ResponseEvent responseEvent) throws InvalidArgumentException, SipException {
		
		Dialog dialog = responseEvent.getDialog();
		Response response = responseEvent.getResponse();
        CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // The ACK must carry the CSeq number of the INVITE, which the 200 repeats.
        Request ack = dialog.createAck(cSeqHeader.getSeqNumber());
        dialog.sendAck(ack);
 
        // A new receiver is created and started for every confirmed call, using the whole
        // configuration.
        rtpReceiver = new RtpReceiver();
        rtpReceiver.Start(this.configuration);
        
        ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
        FromHeader fromHeader = (FromHeader) response.getHeader(FromHeader.NAME);
        SipSession session = new SipSession();
        session.setRtpReceiver(rtpReceiver);
        session.setCurrentDialog(dialog);
        
        System.out.println("sipuac: put dialogId -> " + dialog.getDialogId());
        sessions.put(dialog.getDialogId(), session);
        
        // For example, with systemName "mon" and To display "3-1-7" the key is "mon:3-1-7", the
        // same one sendBye builds for that call when from is null.
        String headerFrTo = fromHeader.getAddress().getDisplayName() + ":"  + toHeader.getAddress().getDisplayName();
        System.out.println("sipuac: put header -> " + headerFrTo);
        sessions.put(headerFrTo, session);
	}
	
	/**
	 * Answers 200 through the server transaction of the incoming BYE, then removes the session's
	 * entries and stops its RTP receiver.
	 */
	protected void processBye(RequestEvent requestEvent) {
		try {
			System.out.println("sipuac: receive BYE for dialog " + requestEvent.getDialog().getDialogId());
			Response response = this.messageFactory.createResponse(Response.OK, requestEvent.getRequest());
			ServerTransaction st = requestEvent.getServerTransaction();
			// The 200 goes through the server transaction that the stack created for this BYE.
			st.sendResponse(response);
			
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();

			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
		} finally {
			System.out.println("sipuac: remove session " + requestEvent.getDialog().getDialogId());
			// Found by dialog id; the value-based removal also drops the "from:to" key, so a later
			// sendBye for this call no longer finds it by name.
			SipSession session = sessions.get(requestEvent.getDialog().getDialogId());
			if (session != null) {
				sessions.values().removeAll(Collections.singleton(session));
				session.getRtpReceiver().Stop();
			}
		}
	}
}
