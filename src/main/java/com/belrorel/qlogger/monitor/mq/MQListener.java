/*
 * Connects to an Open Message Queue queue or topic, turns each incoming XML text message into
 * call-status or keyword events, and passes them to a CallMonitor. The setters must run before
 * openConnection, because that method reads Host, ClientID, receiveby and dst to build the
 * connection and then registers this object as the message listener. onMessage parses each
 * message, fills the shared mq_info table through collectMQInfo and calls back into sp_monit.
 * closeConnection releases what openConnection created. mq_info is only ever written to, never
 * emptied, so a key that a message leaves out keeps its value from an earlier message.
 */
package com.belrorel.qlogger.monitor.mq;

import com.peldato.callmonitor.CallMonitor;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Queue;
import com.sun.messaging.Topic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MQListener implements MessageListener {

    public ConnectionFactory connectionFactory;
    public Connection connection;
    public Session session;
    public MessageConsumer msgConsumer;
    public String Host;
    public String ClientID;
    public String Topic;
    public String Queue;
    /**
     * 'Q' consumes from a queue and 'T' from a topic. Any other value leaves msgConsumer null, so
     * setMessageListener then throws a NullPointerException, which the JMSException handler does
     * not catch.
     */
    private char receiveby;
    private String dst;
    /**
     * The only callinfo types that reach CallMonitor. Messages with any other type are dropped
     * without a log line.
     */
    private ArrayList qlogger_type = null;
    private String agent_id = null;
    /**
     * Assigned in openConnection before the listener is registered, so onMessage always finds it
     * set.
     */
    private CallMonitor sp_monit = null;
    /**
     * The same table object is handed to each CallMonitor callback and then refilled by the next
     * message.
     */
    private Hashtable<String, String> mq_info = new Hashtable<String, String>();

    public MQListener() {
        qlogger_type = new ArrayList();
        qlogger_type.add("connected");
        qlogger_type.add("disconnected");
        qlogger_type.add("xfer");
        qlogger_type.add("displayinfo");
    }

    public void openConnection(CallMonitor sp_monit) {
        long stime = System.currentTimeMillis();
        this.sp_monit = sp_monit;
        // doPrivileged runs the connection setup with this code's own permissions, even when
        // less-privileged code is on the calling stack.
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                try {
                    connectionFactory = new ConnectionFactory();
                    // Host is used as the broker address list, and automatic reconnect is turned
                    // on.
                    connectionFactory.setProperty("imqAddressList", Host);
                    connectionFactory.setProperty("imqReconnectEnabled", "true");
                    connection = connectionFactory.createConnection();

                    // JMS requires the client ID to be set right after the connection is created,
                    // before any other use of it.
                    connection.setClientID(ClientID);
                    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    switch (receiveby) {
                        case 'Q':
                            msgConsumer = session.createConsumer(new Queue(dst));
                            break;
                        case 'T':
                            msgConsumer = session.createConsumer(new Topic(dst));
                            break;
                    }
                } catch (JMSException ex) {

                    // A failure while connecting shows a dialog and ends the whole process with
                    // status 0. openConnection never returns in that case.
                    String err_msg = "Can not connect to message queue!!\n" +
                            "Speech monitor will be closed automatically\n\n" +
                            "cuase:\n" + ex.getMessage();
                    JOptionPane.showMessageDialog(null, err_msg,
                            "Error!", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                return null;
            }
        });

        try {
            // The listener is registered before start, because start is what begins delivery.
            msgConsumer.setMessageListener(this);
            connection.start();
            System.out.println("mqlistener: MQ connected");
            System.out.println("\tAddress List: " + Host);
            System.out.println("\tDestination: " + dst);
            System.out.println("\tClient ID: " + ClientID);
            System.out.println("\tMessage Type: " + receiveby);
        } catch (JMSException ex) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            ex.printStackTrace(writer);
            writer.close();
            System.err.println("mqlistenner: MQ open connection error \n" + stacktrace.toString());
        }
        System.out.println("mqlistener: mq connections completed in " +
                (System.currentTimeMillis() - stime) + " msec.");
    }

    @Override
    public void onMessage(Message msg) {
        InputStream inputStream = null;
        String inMq = null;
        try {
            // A message that is not a TextMessage throws ClassCastException here, and the
            // catch-all below logs it and drops the message.
            inMq = ((TextMessage) msg).getText();

            // A '<' is not allowed inside an XML attribute value, so "<->" is swapped for "nil" to
            // keep the text parseable. For example, ani="<->" becomes ani="nil".
            inMq = inMq.replaceAll("<->", "nil");
            inputStream = new ByteArrayInputStream(inMq.getBytes("UTF-8"));

            // external entities and DTDs are not resolved for incoming messages
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);
            // normalize merges adjacent text nodes before any attributes are read.
            document.getDocumentElement().normalize();

            String node_name = document.getDocumentElement().getNodeName();

            // The root element name picks the branch. Any other root is ignored.
            if (node_name.equals("qlogger")) {
                NodeList node = document.getElementsByTagName("callinfo");
                // Only the first callinfo element is read. If it or its type attribute is missing,
                // a NullPointerException ends processing in the catch below.
                String type = node.item(0).getAttributes().getNamedItem("type").getNodeValue();
                if (qlogger_type.contains(type)) {
                    agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();
                    collectMQInfo(node, type);
                    // Every agent's status change is reported. The detailed handling below runs
                    // only when the message is for the monitor's own operator.
                    sp_monit.onCallChangeStatus(type, agent_id, mq_info);

                    if (sp_monit.getOperatorId().equals(agent_id)) {
                        System.out.println("callmonitor: received message of " + agent_id);
                        System.out.println("callmonitor: message call status is " + type);
                        System.out.println("callmonitor: callinfo-call_id=" + mq_info.get("call_id"));
                        System.out.println("callmonitor: callinfo-start_time=" + mq_info.get("st_time"));
                        System.out.println("callmonitor: callinfo-cd=" + mq_info.get("call_dir"));
                        System.out.println("callmonitor: callinfo-ext=" + mq_info.get("ext"));
                        System.out.println("csllmonitor: callinfo-s/d/c=" + mq_info.get("sys") + "/" + mq_info.get("dev") + "/" + mq_info.get("chn"));

                        // Order on connect: clear the SIP config, add the sys/dev/chn/ext entry,
                        // set the server and port, notify, then start or stop listening.
                        if (type.equals("connected")) {
                            sp_monit.clearSipConfig();
                            // Integer.parseInt throws NumberFormatException when sys, dev or chn
                            // is not numeric. The message is then dropped after the SIP config has
                            // already been cleared. With no sip_port yet, the SIP port 5060 is used.
                            sp_monit.addSipConfig(Integer.parseInt(mq_info.get("sys")),
                                    Integer.parseInt(mq_info.get("dev")),
                                    Integer.parseInt(mq_info.get("chn")), mq_info.get("ext"));
                            // Keys are never removed from mq_info, so sip_server and sip_port may
                            // still hold values from an earlier message that had them.
                            sp_monit.setSipConfig(mq_info.get("sip_server"),
                                    mq_info.containsKey("sip_port") ? Integer.parseInt(mq_info.get("sip_port")) : 5060);
                            sp_monit.onCurrentCallChangeStatus(mq_info);

                            System.out.println("callmonitor: monitor status =" + sp_monit.autoConnectSip);
                            // autoConnectSip decides whether a connect or disconnect also starts
                            // or stops listening. When it is false, only onListeningStopped is
                            // called.
                            if (sp_monit.autoConnectSip)
                                sp_monit.startListening();
                            else
                                sp_monit.onListeningStopped();
                        } else if (type.equals("xfer")) {
                            sp_monit.onCurrentCallXferStatus(mq_info);
                        } else if (type.equals("disconnected")) {
                            sp_monit.onCurrentCallChangeStatus(mq_info);
                            if (sp_monit.autoConnectSip)
                                sp_monit.stopListening();
                            else
                                sp_monit.onListeningStopped();
                        } else if (type.equals("displayinfo")) {
                            sp_monit.onDisplayInfoChanged(mq_info);
                        } else {
                            System.err.print("callmonitor: error unknown call_status for " + type);
                        }
                    }
                }
            } else if (node_name.equals("keyword")) {
                // The local agent_id shadows the field, so keyword messages leave the field
                // unchanged.
                NodeList node = document.getElementsByTagName("keyword");
                String agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();
                String k_type = node.item(0).getAttributes().getNamedItem("keywordtype").getNodeValue();
                sp_monit.onKeywordNotification(agent_id, k_type);
            }

        } catch (Exception ex) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            ex.printStackTrace(writer);
            writer.close();
            System.out.println("[ ERROR ] <MQ> '" + dst + "' receive mq error! :: \n" + inMq + "\n" + stacktrace.toString());
        } finally {
            // The stream is closed in finally so that it is released on every path.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ex) {
                StringWriter stacktrace = new StringWriter();
                PrintWriter writer = new PrintWriter(stacktrace);
                ex.printStackTrace(writer);
                writer.close();
                System.out.println("[ ERROR ] <MQ> '" + dst + "' close input stream error! :: "
                        + stacktrace.toString());
            }
        }
    }

    /**
     * Reads attributes from the first callinfo element into mq_info. For "xfer" it reads xfertype,
     * xferani and xferdnis. For the other types it reads calltype, ani and dnis. If a required
     * attribute is missing, the NullPointerException reaches onMessage's catch, and keys already
     * put stay updated.
     */
    public void collectMQInfo(NodeList node, String type) {
        String call_type_node = "calltype";
        if (type.equals("xfer")) call_type_node = "xfertype";
        mq_info.put("type", type);
        // From here on, type holds only the attribute-name prefix, either "xfer" or an empty
        // string.
        type = type.equals("xfer") ? "xfer" : "";

        mq_info.put("sys", node.item(0).getAttributes().getNamedItem("systemid").getNodeValue());
        mq_info.put("dev", node.item(0).getAttributes().getNamedItem("deviceid").getNodeValue());
        mq_info.put("chn", node.item(0).getAttributes().getNamedItem("chanid").getNodeValue());
        mq_info.put("call_id", node.item(0).getAttributes().getNamedItem("callid").getNodeValue());


        mq_info.put("call_dir", node.item(0).getAttributes().getNamedItem(call_type_node).getNodeValue());
        mq_info.put("st_time", node.item(0).getAttributes().getNamedItem("starttime").getNodeValue());
        mq_info.put("ani", format_phone(node.item(0).getAttributes().getNamedItem(type + "ani").getNodeValue()));
        mq_info.put("dnis", format_phone(node.item(0).getAttributes().getNamedItem(type + "dnis").getNodeValue()));
        mq_info.put("ext", node.item(0).getAttributes().getNamedItem("extension").getNodeValue());

        // sipserver and sipport are optional. When they are absent, the previous values in mq_info
        // are left in place.
        if (node.item(0).getAttributes().getNamedItem("sipserver") != null)
            mq_info.put("sip_server", node.item(0).getAttributes().getNamedItem("sipserver").getNodeValue());

        if (node.item(0).getAttributes().getNamedItem("sipport") != null)
            mq_info.put("sip_port", node.item(0).getAttributes().getNamedItem("sipport").getNodeValue());

        // "sts" holds the raw type attribute, which is the same value already stored under "type".
        mq_info.put("sts", node.item(0).getAttributes().getNamedItem("type").getNodeValue());
        mq_info.put("voicefile", node.item(0).getAttributes().getNamedItem("voicefileurl").getNodeValue());
    }

    /**
     * Removes a leading 9 or 5 when it is followed by 4 to 10 digits. For example, "95551234"
     * becomes "5551234". Both "9123" (only 3 digits follow) and "nil" are returned unchanged.
     */
    private String format_phone(String phone_num) {
        if (phone_num.matches("(^9|^5)(\\d{4,10})")) {
            return phone_num.substring(1);
        }
        return phone_num;
    }

    /**
     * Requires openConnection to have set all three fields. Under JMS, closing the connection also
     * closes its session and consumer, so the two later close calls act on objects that are
     * already closed.
     */
    public void closeConnection() {
        try {
            connection.close();
            session.close();
            msgConsumer.close();
            System.out.println("[ INFO  ] <MQ> '" + dst + "' Message Listener :: disconnected");
        } catch (JMSException ex) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            ex.printStackTrace(writer);
            writer.close();
            System.out.println("[ ERROR  ] <MQ> '" + dst + "' Message Listener :: disconnected Error! :: "
                    + stacktrace.toString());
        }
    }

    /**
     * Read by openConnection as the broker address list, so it must be called before that method.
     */
    public void setHost(String host) {
        this.Host = host;
    }

    public void setClientID(String ClientID) {
        this.ClientID = ClientID;
    }

    /**
     * Must be 'Q' or 'T' before openConnection is called.
     */
    public void setReceiveBy(char receiveby) {
        this.receiveby = receiveby;
    }

    /**
     * dst names the queue or topic and also appears as the prefix in log lines.
     */
    public void setDestination(String dst) {
        this.dst = dst;
    }

}
