/*
 * Runs the CallMonitor applet in this JVM through PluginHost, against a broker and a SIP server
 * that each run in their own process. It checks the calls that reach a RecordingPage and the lines
 * the SIP server logs. One applet, page, broker and server serve every test; clear runs first, so
 * a test must leave no call running. Results are read by awaiting counts with timeouts, so a
 * missing event shows as a short list or false rather than a hang.
 */
package com.peldato.callmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrorel.qlogger.monitor.mq.MQListener;
import com.belrorel.qlogger.monitor.rtp.RtpReceiverTest;
import com.belrorel.qlogger.monitor.sip.SipUAC;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import browser.PluginHost;
import recorder.EventPublisher;

/**
 * The applet as the host stand-in loads it, for operator 1001, with the settings in conf/, the
 * broker running, and the SIP server stand-in at the main SIP port streaming 3 seconds of a tone.
 */
public class CallMonitorTest {
    private static Service broker;
    private static Service sipServer;
    private static CallMonitor applet;
    private static RecordingPage page;

    @BeforeClass
    public static void startApplet() throws Exception {
        // The broker starts before the applet is loaded, so it is already up when load runs init
        // and start.
        broker = Service.broker();
        // Three seconds of the stereo tone, written as WAV for the SIP server to stream into each
        // listened call.
        AudioSystem.write(RtpReceiverTest.tone(3), AudioFileFormat.Type.WAVE, new File("target/call.wav"));
        sipServer = Service.sipServer(5060, "target/call.wav");
        Map<String, String> params = new HashMap<String, String>();
        params.put("configurl", new File("conf/callmonitor.xml").toURI().toString());
        params.put("operator_id", "1001");
        page = new RecordingPage();
        applet = PluginHost.load(params, page);
    }

    @AfterClass
    public static void stopApplet() throws Exception {
        applet.stop();
        applet.destroy();
        sipServer.stop();
        broker.stop();
    }

    /**
     * Listening off and no call's SIP settings left, so that startListening waits for an event.
     */
    @Before
    public void clear() {
        applet.stopListening(true);
        applet.clearSipConfig();
        page.clear();
        sipServer.clear();
    }

    static void publish(char kind, String xml) throws Exception {
        EventPublisher.publish("127.0.0.1:7676", kind, "callevents", xml);
    }

    /**
     * Publishes the event to the topic, and returns once the applet has handled it: the topic's
     * events are handled one after another, and a keyword after it has reached the page.
     */
    static void publishAndWait(String xml) throws Exception {
        // Keyword calls are counted first, so the wait is for one more than already exist; a bare
        // count of 1 would return at once after an earlier keyword.
        int keywords = page.calls("onKeywordNotification").size();
        publish('t', xml);
        publish('t', "<keyword agentid=\"1001\" keywordtype=\"handled\"/>");
        page.await("onKeywordNotification", keywords + 1);
    }

    /**
     * The peak left and right sample of each whole second in the played file.
     */
    static int[][] playedPeaks() throws IOException {
        ByteBuffer played = ByteBuffer.wrap(Files.readAllBytes(Paths.get("target/played.raw")))
                .order(ByteOrder.LITTLE_ENDIAN);
        // 32000 bytes is one second (8000 frames × 2 channels × 2 bytes). A partial second at the
        // end is dropped, so 70000 bytes give 2 rows and leave 6000 bytes unread.
        int[][] peaks = new int[played.capacity() / 32000][2];
        for (int i = 0; i < peaks.length * 8000; i++) {
            // Reads alternate left then right. Each short is widened to int before Math.abs, so
            // −32768 gives 32768.
            peaks[i / 8000][0] = Math.max(peaks[i / 8000][0], Math.abs(played.getShort()));
            peaks[i / 8000][1] = Math.max(peaks[i / 8000][1], Math.abs(played.getShort()));
        }
        return peaks;
    }

    /**
     * Whether the RTP port can be bound within 5 seconds.
     */
    static boolean rtpPortFree() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // try-with-resources closes the probe at once so the probe itself does not hold port
            // 10000. 50 tries 100 ms apart make up the 5 seconds.
            try (DatagramSocket socket = new DatagramSocket(10000)) {
                return true;
            } catch (SocketException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    static String callinfo(String type, String agent, String callId) {
        // The ani 90812345678 is expected back on the page as 0812345678, without the leading 9.
        // Tests drop or rename attributes with String.replace, which changes every match, so each
        // replaced text must occur only once.
        return "<qlogger><callinfo type=\"" + type + "\" agentid=\"" + agent + "\" systemid=\"1\" deviceid=\"2\""
                + " chanid=\"3\" extension=\"2001\" callid=\"" + callId + "\" calltype=\"in\""
                + " starttime=\"2026-12-16 09:30:00\" ani=\"90812345678\" dnis=\"5100\" sipserver=\"127.0.0.1\""
                + " sipport=\"5060\" voicefileurl=\"http://127.0.0.1/voice/" + callId + ".wav\"/></qlogger>";
    }

    @Test(expected = IllegalArgumentException.class)
    public void settingsWithoutAnAttributeStopTheStart() throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("conf/callmonitor.xml")), "UTF-8");
        // Drops the first loggertype attribute, so loading these settings must end in
        // IllegalArgumentException rather than a started applet.
        Files.write(Paths.get("target/broken.xml"), settings.replaceFirst(" loggertype=\"\\w+\"", "").getBytes("UTF-8"));
        PluginHost.load(Collections.singletonMap("configurl", new File("target/broken.xml").toURI().toString()),
                new RecordingPage());
    }

    @Test
    public void everyAgentsCallIsReportedAndOnlyTheOperatorsIsCurrent() throws Exception {
        publish('t', callinfo("connected", "1001", "11"));
        publish('q', callinfo("connected", "1002", "12"));

        // One event comes by topic and one by queue, so their order is not fixed; hence the waits
        // on counts and the containsAll.
        page.await("onCallChangeStatus", 2);
        page.await("onListeningStopped", 1);
        assertTrue(page.calls("onCallChangeStatus").containsAll(Arrays.asList(
                "onCallChangeStatus[connected, 1001, 2026-12-16 09:30:00, 0812345678, 5100, 1, 2, 3, 11, in]",
                "onCallChangeStatus[connected, 1002, 2026-12-16 09:30:00, 0812345678, 5100, 1, 2, 3, 12, in]")));
        // Only agent 1001's call becomes current. Because clear left listening off, the operator's
        // connected call also brings onListeningStopped.
        assertEquals(Arrays.asList(
                "onCurrentCallChangeStatus[2026-12-16 09:30:00, in, 0812345678, 5100, connected, 11]",
                "onListeningStopped[]"), page.calls("on(Current|Listening)"));
        assertEquals("0812345678", PluginHost.invoke(applet, "getCurrentCallAttr ani"));
    }

    @Test
    public void operatorsDisconnectXferAndDisplayInfoReachThePage() throws Exception {
        publish('t', callinfo("disconnected", "1001", "21"));
        // An xfer event names its fields xfertype, xferani and xferdnis, so the three plain
        // attribute names are renamed.
        publish('t', callinfo("xfer", "1001", "22").replace("calltype", "xfertype")
                .replace(" ani=\"9", " xferani=\"9").replace("dnis", "xferdnis"));
        publish('t', callinfo("displayinfo", "1001", "23"));

        // Awaiting only the last of the three is enough, since the topic's events are handled one
        // after another.
        page.await("onDisplayInfoChanged", 1);
        assertEquals(Arrays.asList(
                "onCurrentCallChangeStatus[2026-12-16 09:30:00, in, 0812345678, 5100, disconnected, 21]",
                "onListeningStopped[]",
                "onCurrentCallXferStatus[2026-12-16 09:30:00, in, 0812345678, 5100, xfer, 22]",
                "onDisplayInfoChanged[in, 0812345678, 5100, 2026-12-16 09:30:00, 23]"),
                page.calls("on(Current|Listening|Display)"));
    }

    @Test
    public void keywordReachesThePage() throws Exception {
        publish('q', "<keyword agentid=\"1002\" keywordtype=\"complaint\"/>");
        assertEquals(Collections.singletonList("onKeywordNotification[1002, complaint]"),
                page.await("onKeywordNotification", 1));
    }

    @Test
    public void badMessagesAreDroppedAndTheNextStillArrives() throws Exception {
        publish('t', "<qlogger><callinfo type=\"connected\"");
        publish('t', callinfo("connected", "1001", "41").replace("extension=\"2001\"", ""));
        publish('t', "<qlogger><callinfo type=\"ringing\" agentid=\"1001\"/></qlogger>");
        publish('t', "<keyword agentid=\"1001\" keywordtype=\"after\"/>");

        page.await("onKeywordNotification", 1);
        // An empty pattern matches every call, so this also proves that the three bad messages put
        // nothing on the page: truncated XML, a callinfo without extension, and a ringing event
        // with only agentid.
        assertEquals(Collections.singletonList("onKeywordNotification[1001, after]"), page.calls(""));
    }

    @Test
    public void addSipSettingCallsTheLoadedServerAtTheMainSipPort() throws Exception {
        assertEquals("Sip configuration not found.", applet.addSipSetting(9, 2, 3, "2001"));
        assertEquals("", applet.addSipSetting(2, 5, 6, "2005"));
        // With a SIP setting present, startListening invites at once instead of waiting for an
        // event. The INVITE's user part is expected to be 2-5-2005, taken from that setting.
        applet.startListening();
        assertTrue(sipServer.await("INVITE sip:2-5-2005@127.0.0.1:5060", 1));
        // Two meter calls, one left and one right, are enough to show that audio is flowing before
        // the call is ended.
        page.await("doDrawAudioMeter", 2);
        applet.stopListening(true);
        assertTrue(sipServer.await("BYE answered 200", 1));
    }

    @Test
    public void listenedCallIsPlayedMeteredAndControlledUntilDisconnected() throws Exception {
        applet.startListening();
        publish('t', callinfo("connected", "1001", "51"));
        // each second is played as two writes of 4000 frames, each metered in 9 segments
        RtpReceiverTest.assertToneLevels(page.await("doDrawAudioMeter", 36));
        // Volume and span change mid-call. The first second, 36 meter calls, was played with the
        // old settings; the next second plays with the new ones.
        PluginHost.invoke(applet, "setVolume 0.5");
        PluginHost.invoke(applet, "setSpan -1");
        assertEquals(0.5f, PluginHost.invoke(applet, "getVolume"));
        assertEquals(-1f, PluginHost.invoke(applet, "getSpan"));
        page.await("doDrawAudioMeter", 72);
        publishAndWait(callinfo("disconnected", "1001", "51"));

        assertTrue(sipServer.await("BYE answered 200", 1));
        int[][] peaks = playedPeaks();
        // The 3-second file yields only 2 whole seconds. The disconnect comes after the 72nd meter
        // call, the end of second 2, and playedPeaks drops the partial second.
        assertEquals(2, peaks.length);
        assertEquals(16000, peaks[0][0], 600);
        assertEquals(4000, peaks[0][1], 300);
        // In the second second, volume 0.5 halves the left peak from 16000 to 8000, and span −1
        // leaves the right channel silent.
        assertEquals(8000, peaks[1][0], 300);
        assertEquals(0, peaks[1][1], 100);
    }

    @Test
    public void secondCallIsHeardToo() throws Exception {
        applet.startListening();
        for (String callId : Arrays.asList("61", "62")) {
            // The page is cleared per call, so the 18 meter calls awaited belong to this call: one
            // 4000-frame write of 9 segments, left and right.
            page.clear();
            publish('t', callinfo("connected", "1001", callId));
            RtpReceiverTest.assertToneLevels(page.await("doDrawAudioMeter", 18));
            publishAndWait(callinfo("disconnected", "1001", callId));
        }

        assertTrue(sipServer.await("BYE answered 200", 2));
        int[][] peaks = playedPeaks();
        assertEquals(16000, peaks[0][0], 600);
        assertEquals(4000, peaks[0][1], 300);
    }

    @Test
    public void serversByeAtTheEndOfTheFileIsAnsweredAndTheNextCallIsListenedTo() throws Exception {
        applet.startListening();
        publish('t', callinfo("connected", "1001", "71"));
        // The server hangs up when its 3-second file ends. The applet must answer that BYE, then
        // free RTP port 10000 within 5 seconds so that the next call can bind it.
        assertTrue(sipServer.await("response 200 to BYE", 1));
        assertTrue(rtpPortFree());

        page.clear();
        publish('t', callinfo("connected", "1001", "72"));
        // The server's log was not cleared, so a count of 2 includes this INVITE on top of the one
        // for call 71.
        assertTrue(sipServer.await("INVITE", 2));
        page.await("doDrawAudioMeter", 2);
        // Cleared so that the BYE awaited next can only be this call's.
        sipServer.clear();
        applet.stopListening(true);
        assertTrue(sipServer.await("BYE answered 200", 1));
    }

    @Test
    public void connectedWithoutSipPortBeforeAnyOtherCallsSipPort5060() throws Exception {
        // A second listener, with its own queue and client ID, is opened on the same applet. Its
        // event is expected to start a call just as topic events do.
        MQListener listener = new MQListener();
        listener.setHost("127.0.0.1:7676");
        listener.setClientID("callmonitor-new");
        listener.setReceiveBy('Q');
        listener.setDestination("newevents");
        listener.openConnection(applet);
        applet.startListening();
        // Without a sipport attribute, and before any other call, the INVITE is expected at port
        // 5060.
        EventPublisher.publish("127.0.0.1:7676", 'q', "newevents",
                callinfo("connected", "1001", "91").replace(" sipport=\"5060\"", ""));
        boolean invited = sipServer.await("INVITE sip:1-2-3@127.0.0.1:5060", 1);
        page.await("doDrawAudioMeter", 2);
        // Closed before the assertion, so a failure does not leave the listener open for later
        // tests.
        listener.closeConnection();
        assertTrue(invited);
    }

    @Test
    public void callWhoseRtcpPortWasTakenDoesNotKeepTheNextFromBeingHeard() throws Exception {
        applet.startListening();
        // Holding 10001, next to RTP port 10000, keeps the call's RTCP socket from binding. The
        // SIP exchange must still complete with an ACK, and once the port is freed the next call
        // must play.
        try (DatagramSocket rtcp = new DatagramSocket(10001)) {
            publish('t', callinfo("connected", "1001", "92"));
            assertTrue(sipServer.await("ACK", 1));
            publishAndWait(callinfo("disconnected", "1001", "92"));
        }
        publish('t', callinfo("connected", "1001", "93"));
        assertTrue(sipServer.await("INVITE", 2));
        // The check is at least 2, not exactly 2, because the call keeps playing and may draw more
        // before the wait returns.
        assertTrue(page.await("doDrawAudioMeter", 2).size() >= 2);
    }

    @Test
    public void byeEndsTheNamedCallOfTwo() throws Exception {
        // A separate Configuration and SipUAC run beside the applet's, on SIP port 5070 rather
        // than the applet's. They use the shared page for the first call.
        Configuration config = new Configuration(new File("conf/callmonitor.xml").toURI().toString());
        config.systemName = config.sipIP = "127.0.0.1";
        config.sipPort = 5070;
        config.jsObj = page;
        config.AddSipConfiguration(1, 2, 3, "2001");
        config.sipConfiguration.get(1).mainSipIP = "127.0.0.1";
        SipUAC sipUAC = new SipUAC();
        sipUAC.Start(config);
        sipUAC.sendInvite(null, 1, 2, 3, "2001", 1L);
        assertTrue(sipServer.await("ACK", 1));
        RecordingPage second = new RecordingPage();
        // Changed between the invites so that the second call draws on its own page and takes RTP
        // port 10010, apart from the first call.
        config.jsObj = second;
        config.rtpPort = 10010;
        sipUAC.sendInvite(null, 1, 2, 4, "2002", 2L);
        second.await("doDrawAudioMeter", 2);

        sipUAC.sendBye(null, 1, 2, 3, "2001", 3L);
        // Each BYE must end only the named call; the server reports the call it answered by its
        // 1-2-3 or 1-2-4 name.
        assertTrue(sipServer.await("BYE answered 200 for \"1-2-3\"", 1));
        sipUAC.sendBye(null, 1, 2, 4, "2002", 4L);
        assertTrue(sipServer.await("BYE answered 200 for \"1-2-4\"", 1));
        sipUAC.Stop();
    }

    @Test
    public void stopListeningEndsTheCallAndLeavesListeningOff() throws Exception {
        applet.startListening();
        publish('t', callinfo("connected", "1001", "81"));
        page.await("doDrawAudioMeter", 2);
        PluginHost.invoke(applet, "stopListening true");
        assertTrue(sipServer.await("BYE answered 200", 1));

        page.clear();
        // Listening stays off after stopListening: the operator's next connected call brings
        // onListeningStopped, and only once.
        publishAndWait(callinfo("connected", "1001", "82"));
        assertEquals(Collections.singletonList("onListeningStopped[]"), page.calls("onListeningStopped"));
    }
}
