/*
 * Stand-in for the recording system's SIP server, on the jain-sip stack: answers each INVITE with
 * 200 OK and an SDP answer (PCMA), streams a WAV file (8000 Hz, 16-bit, stereo) as A-law RTP to
 * the address and audio port of the offer once the ACK comes, answers BYE with 200 and stops that
 * stream, and sends BYE in the dialog itself when the file has been sent whole.
 */
package recorder;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.sound.sampled.AudioSystem;

public class SipServer implements SipListener {
    private final File wav;
    private final SipProvider provider;
    private final MessageFactory messageFactory;
    private final HeaderFactory headerFactory;
    private final ContactHeader contact;

    /**
     * The stream of one call and the socket it is sent from.
     */
    private static class Call {
        final DatagramSocket socket;
        final RtpStream stream;

        Call(DatagramSocket socket, RtpStream stream) {
            this.socket = socket;
            this.stream = stream;
        }
    }

    /**
     * Arguments: the SIP port on 127.0.0.1 and the WAV file to stream for each call.
     */
    public static void main(String[] args) throws Exception {
        new SipServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("sipserver: listening on 127.0.0.1:" + args[0]);
    }

    public SipServer(int port, File wav) throws Exception {
        this.wav = wav;
        SipFactory sipFactory = SipFactory.getInstance();
        sipFactory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "recorder");
        properties.setProperty("javax.sip.IP_ADDRESS", "127.0.0.1");
        SipStack stack = sipFactory.createSipStack(properties);
        messageFactory = sipFactory.createMessageFactory();
        headerFactory = sipFactory.createHeaderFactory();
        AddressFactory addressFactory = sipFactory.createAddressFactory();
        contact = headerFactory.createContactHeader(addressFactory.createAddress(
                addressFactory.createSipURI("recorder", "127.0.0.1:" + port)));
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
    }

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        System.out.println("sipserver: " + request.getMethod() + " " + request.getRequestURI());
        try {
            if (request.getMethod().equals(Request.INVITE)) {
                invite(event);
            } else if (request.getMethod().equals(Request.ACK)) {
                stream(event.getDialog());
            } else if (request.getMethod().equals(Request.BYE)) {
                Call call = (Call) event.getDialog().getApplicationData();
                if (call != null) {
                    call.stream.stop();
                }
                transaction(event).sendResponse(messageFactory.createResponse(Response.OK, request));
                System.out.println("sipserver: BYE answered 200 for " + event.getDialog().getLocalParty());
            }
        } catch (Exception e) {
            System.out.println("sipserver: " + request.getMethod() + " failed: " + e);
        }
    }

    private ServerTransaction transaction(RequestEvent event) throws Exception {
        ServerTransaction st = event.getServerTransaction();
        return st != null ? st : provider.getNewServerTransaction(event.getRequest());
    }

    private void invite(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        ServerTransaction st = transaction(event);
        SessionDescription offer = SdpFactory.getInstance().createSessionDescription(
                new String(request.getRawContent(), "UTF-8"));
        MediaDescription audio = null;
        for (Object md : offer.getMediaDescriptions(false)) {
            if (((MediaDescription) md).getMedia().getMediaType().equals("audio")) {
                audio = (MediaDescription) md;
            }
        }
        Connection c = audio.getConnection() != null ? audio.getConnection() : offer.getConnection();
        InetSocketAddress to = new InetSocketAddress(c.getAddress(), audio.getMedia().getMediaPort());

        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        st.getDialog().setApplicationData(new Call(socket, new RtpStream(AudioSystem.getAudioInputStream(wav), socket, to)));
        String answer = "v=0\r\no=recorder 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + socket.getLocalPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=sendonly\r\n";
        Response ok = messageFactory.createResponse(Response.OK, request,
                headerFactory.createContentTypeHeader("application", "sdp"), answer.getBytes("UTF-8"));
        ok.addHeader(contact);
        st.sendResponse(ok);
        System.out.println("sipserver: 200 OK, RTP to " + to);
    }

    private void stream(final Dialog dialog) {
        final Call call = (Call) dialog.getApplicationData();
        new Thread(() -> {
            try {
                if (call.stream.send()) {
                    System.out.println("sipserver: file sent whole, sending BYE");
                    dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                }
            } catch (Exception e) {
                System.out.println("sipserver: stream failed: " + e);
            } finally {
                call.socket.close();
            }
        }).start();
    }

    public void processResponse(ResponseEvent event) {
        System.out.println("sipserver: response " + event.getResponse().getStatusCode() + " to "
                + event.getClientTransaction().getRequest().getMethod());
    }

    public void processTimeout(TimeoutEvent event) {
    }

    public void processIOException(IOExceptionEvent event) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
