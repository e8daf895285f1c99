package com.peldato.callmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import browser.PluginHost;
import recorder.EventPublisher;

/**
 * The applet as the host stand-in loads it, for operator 1001, with the settings in conf/ and the
 * broker running.
 */
public class CallMonitorTest {
    private static Process broker;
    private static CallMonitor applet;
    private static RecordingPage page;

    @BeforeClass
    public static void startApplet() throws Exception {
        broker = Broker.start();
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
        broker.destroy();
        broker.waitFor();
    }

    @Before
    public void clearPage() {
        page.clear();
    }

    static void publish(char kind, String xml) throws Exception {
        EventPublisher.publish("127.0.0.1:7676", kind, "callevents", xml);
    }

    static String callinfo(String type, String agent, String callId) {
        return "<qlogger><callinfo type=\"" + type + "\" agentid=\"" + agent + "\" systemid=\"1\" deviceid=\"2\""
                + " chanid=\"3\" extension=\"2001\" callid=\"" + callId + "\" calltype=\"in\""
                + " starttime=\"2026-12-16 09:30:00\" ani=\"90812345678\" dnis=\"5100\" sipserver=\"127.0.0.1\""
                + " sipport=\"5060\" voicefileurl=\"http://127.0.0.1/voice/" + callId + ".wav\"/></qlogger>";
    }

    @Test
    public void everyAgentsCallIsReportedAndOnlyTheOperatorsIsCurrent() throws Exception {
        publish('t', callinfo("connected", "1001", "11"));
        publish('q', callinfo("connected", "1002", "12"));

        page.await("onCallChangeStatus", 2);
        page.await("onListeningStopped", 1);
        assertTrue(page.calls("onCallChangeStatus").containsAll(Arrays.asList(
                "onCallChangeStatus[connected, 1001, 2026-12-16 09:30:00, 0812345678, 5100, 1, 2, 3, 11, in]",
                "onCallChangeStatus[connected, 1002, 2026-12-16 09:30:00, 0812345678, 5100, 1, 2, 3, 12, in]")));
        assertEquals(Arrays.asList(
                "onCurrentCallChangeStatus[2026-12-16 09:30:00, in, 0812345678, 5100, connected, 11]",
                "onListeningStopped[]"), page.calls("on(Current|Listening)"));
        assertEquals("0812345678", PluginHost.invoke(applet, "getCurrentCallAttr ani"));
    }

    @Test
    public void operatorsDisconnectXferAndDisplayInfoReachThePage() throws Exception {
        publish('t', callinfo("disconnected", "1001", "21"));
        publish('t', callinfo("xfer", "1001", "22").replace("calltype", "xfertype")
                .replace(" ani=\"9", " xferani=\"9").replace("dnis", "xferdnis"));
        publish('t', callinfo("displayinfo", "1001", "23"));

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
        assertEquals(Collections.singletonList("onKeywordNotification[1001, after]"), page.calls(""));
    }

    @Test
    public void addSipSettingCallsTheLoadedServerAtTheMainSipPort() throws Exception {
        assertEquals("Sip configuration not found.", applet.addSipSetting(9, 2, 3, "2001"));
        try (DatagramSocket server = new DatagramSocket(5060, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            assertEquals("", applet.addSipSetting(2, 5, 6, "2005"));
            applet.startListening();
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            server.receive(packet);
            String invite = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            assertTrue(invite, invite.startsWith("INVITE sip:2-5-2005@127.0.0.1:5060"));
        } finally {
            applet.stopListening(true);
        }
    }
}
