/*
 * Holds the client, SIP, RTP and MQ settings shared by the applet and its SIP agent, filled from
 * an XML file read from a URL during construction. The constructor first records the local IP,
 * then parses the file. It reads the rtpRxBuf attribute of the first config element and the port
 * attributes of the first sip element. Every sip-server element goes into the server tables, and
 * every t and q element becomes an MQListener. The applet later writes the system name, SIP
 * address and ports into the public fields and keeps per-system SIP targets in sipConfiguration.
 */
package com.peldato.callmonitor;

import com.belrorel.qlogger.monitor.mq.MQListener;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Configuration {

    public String configFileUrl="";
    
    public String sipIP = null;
    /**
     * Defaults until CallMonitor.start copies in the parsed sipport and rtpport values.
     */
    public int sipPort = 5060;
    public int rtpPort = 10000;
    /**
     * Replaced by the rtpRxBuf attribute while loading.
     */
    public int rtpRxBuffer = 16000; // rtp receive buffer size
    public String sipTransport = "udp";
    public int maxRtpPort = 20000;
    public int systemId = 0;
    public String systemName = null;
    public int secondTimer = 3;
    public String sipStackName = "CallMonitor";
    public String clientIP = null; // client ip address
    /**
     * Element names searched by getMQConfiguration; the first letter of each, upper-cased, becomes
     * the listener's receive mode.
     */
    private final String mqTopic = "t"; // tag name of topic listeners
    private final String mqQueue = "q"; // tag name of queue listeners
    /**
     * Linear volume and span as set from the page; both start at 0.
     */
    public float xAudioVol = 0;
    public float xAudioSpan = 0;
    public ArrayList<MQListener> mq = new ArrayList<MQListener>(); // MQ listeners
    /**
     * Raw text of the sip element's sipport, rtpport and mainsipport attributes, parsed to numbers
     * where used.
     */
    public Hashtable<String,String> sip=new Hashtable<String,String>();
    /**
     * The ip of every sip-server element, keyed by its system-id text.
     */
    public Hashtable<String,String> sip_server=new Hashtable<String, String>();
    /**
     * Subset of sip_server whose loggertype is exactly ip.
     */
    public Hashtable<String,String> ip_servers= new Hashtable<String, String>();
    
    /**
     * Per-system SIP targets keyed by system id; adding a target for an existing id replaces it.
     */
    public Hashtable<Integer,SipConfiguration> sipConfiguration=new Hashtable<Integer, SipConfiguration>();
    public boolean drawMeter = true;

    // jsobject methods
    public JSObject jsObj;

    /**
     * One SIP target: the system, device and channel to listen to, the extension, and the main
     * server address set by CallMonitor.setSipConfig.
     */
    public class SipConfiguration {

        public int systemId = 0;
        public int deviceId = 0;
        public int channelId = 0;
        public String mainSipIP = null;
        public String backupSipIP = null;
        public int mainSipPort = 5060;
        public int backupSipPort = 5060;
        public boolean isMainActive = true;
        public boolean isBackupActive = true;
        public int rtpRxBuffer = 16000;
        public int secondTimer = 5;
        public String extension = null;
    }    

    /**
     * constructor only take 1 argument
     * @param config_url url of the configuration file
     */
    public Configuration(String config_url){
        configFileUrl = config_url;
        // The client IP must be set before loading, because MQ client ids are built from it; in
        // the reverse order every id would end in null.
        setClientIP();
        loadConfiguration();
    }

    /**
     * put replaces any entry already stored under systemid, so the table holds at most one target
     * per system.
     */
    public void AddSipConfiguration(int systemid, int deviceid, int channelid, String ext) {
        SipConfiguration sipconfig = new Configuration.SipConfiguration();
                sipconfig.systemId = systemid;
                sipconfig.deviceId = deviceid;
                sipconfig.channelId = channelid;
                sipconfig.extension = ext;
                this.sipConfiguration.put(systemid,sipconfig);
    }
    public void clearSipConfiguration(){
        if(!this.sipConfiguration.isEmpty()){
            this.sipConfiguration.clear();
        }
    }
    public Boolean alreadySetSipConfig() {
        return !this.sipConfiguration.isEmpty();
    }

    private void loadConfiguration() {
         printCnf("url="+configFileUrl);
         
        try {
            URL url = new URL(configFileUrl);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The file is parsed straight from the URL stream; any network or parse error falls to
            // the catch below.
            Document document = documentBuilder.parse(url.openStream());
            document.getDocumentElement().normalize();
            NodeList nodeLst ;
            
            //@ rtp buffer size
            nodeLst = document.getElementsByTagName("config");
            // Only the first config element is read; a missing element or attribute throws
            // NullPointerException, which is wrapped below.
            this.rtpRxBuffer =
                    Integer.parseInt(
                    nodeLst.item(0).getAttributes().getNamedItem("rtpRxBuf").getNodeValue()
                    );
            // end of rtp buffer size
            
            // @sip port configuration
            nodeLst = document.getElementsByTagName("sip");        
            // Only the first sip element counts, and the values stay as strings.
            String sipPort = nodeLst.item(0).getAttributes().getNamedItem("sipport").getNodeValue();
            String rtpPort = nodeLst.item(0).getAttributes().getNamedItem("rtpport").getNodeValue();
            String mainSipPort = nodeLst.item(0).getAttributes().getNamedItem("mainsipport").getNodeValue();
            sip.put("sipport",sipPort);
            sip.put("rtpport",rtpPort);
            sip.put("mainsipport",mainSipPort);

            printCnf("sip-port="+sipPort+","+rtpPort+","+mainSipPort);
            // END -@ sip port configuration

            // @ sip server configuration
            nodeLst = document.getElementsByTagName("sip-server");
            String sys_id;
            String ip;
            String logger_type;
            Boolean is_iplogger;
            
            // A repeated system-id overwrites the earlier ip in both tables.
            for(int i=0;i<nodeLst.getLength();i++){
                sys_id = nodeLst.item(i).getAttributes().getNamedItem("system-id").getNodeValue();
                ip = nodeLst.item(i).getAttributes().getNamedItem("ip").getNodeValue();
                logger_type = nodeLst.item(i).getAttributes().getNamedItem("loggertype").getNodeValue();
                // matches tests the whole string, so loggertype ip gives true but ip-logger gives
                // false.
                is_iplogger = logger_type.matches("ip");
                sip_server.put(sys_id, ip);
                if(is_iplogger) ip_servers.put(sys_id, ip);
                printCnf("sip-svr= sys="+sys_id+", ip="+ip+", loggertype="+logger_type+"#"+is_iplogger.toString());
            }
            // @ end of sip-server config
            
            // MQ configuration tags
            getMQConfiguration(mqTopic,document);
            getMQConfiguration(mqQueue,document);
            // end MQ configuration tags

            printCnf("initial configurations done.");
            
        } catch (Exception ex) {
            printCnf(ex.getMessage());          
            // Every failure, including missing attributes and bad numbers, is wrapped in
            // IllegalArgumentException, so the constructor fails instead of returning a partly
            // loaded configuration.
            throw new IllegalArgumentException("configuration: can not load " + configFileUrl, ex);
        }
    }
     /**
     * getting mq configuration
     * @param mq_typ tag name: "t" for topic, "q" for queue
     * @param doc dom document
     */
    private void getMQConfiguration(String mq_typ, Document doc){
        NodeList n_lst = doc.getElementsByTagName(mq_typ);
        for(int i=0;i<n_lst.getLength();i++){
            // get Attributes:
            String name = n_lst.item(i).getAttributes().getNamedItem("name").getNodeValue();
            // The node name is t or q, so upper-casing it and taking charAt(0) passes 'T' or 'Q'
            // to setReceiveBy.
            String type = n_lst.item(i).getNodeName().toUpperCase();
            String host = n_lst.item(i).getAttributes().getNamedItem("host").getNodeValue();
            String dst = n_lst.item(i).getAttributes().getNamedItem("destination").getNodeValue();
            // add to list
            MQListener mql = new MQListener();
            // The client id is name, a dash, then the client IP; for example, name mon with IP
            // a.b.c.d gives mon-a.b.c.d.
            mql.setClientID(name+"-"+this.clientIP);
            mql.setHost(host);
            mql.setDestination(dst);
            mql.setReceiveBy(type.charAt(0));
            this.mq.add(mql);

        }
    }

    /**
     * get clients ip address using InetAddress
     */
    private void setClientIP(){
        // init local and ref to this.clientIP
        String l_ip = "127.0.0.1";
        String l_host = "localhost";

        // On UnknownHostException the loopback default is kept, so clientIP is set either way.
        try {
            l_ip = InetAddress.getLocalHost().getHostAddress();
            l_host = InetAddress.getLocalHost().getHostName();
            System.out.println("configuration: client="+l_ip+", "+ l_host );
        } catch (UnknownHostException ex) {
            System.err.println("configuration: error get client ip"+ex.getMessage());
        }

        this.clientIP = l_ip;
    }
    private void printCnf(String s) {
        System.out.println("configuration: " + s);
    }
    
}
