/*
 * Browser applet that lets page JavaScript set up and control live listening to a logged call over
 * SIP, and passes MQ call events back to the page. init builds a Configuration from the configurl
 * parameter and stores the page window in it. start fills in the client SIP and RTP settings and
 * opens every configured MQ listener with this applet; stop closes those listeners and destroy
 * ends listening. The page adds a SIP target with addSipConfig or addSipSetting, then calls
 * startListening, which creates a SipUAC and sends an INVITE; stopListening sends BYE and drops
 * it. The on* methods forward MQ call data to page functions of the same name, and
 * getCurrentCallAttr reads the last current-call table.
 */
package com.peldato.callmonitor;

import com.belrorel.qlogger.monitor.mq.MQListener;
import com.belrorel.qlogger.monitor.sip.SipUAC;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * CallMonitor - this is main applet that receive input from javascript
 */
public class CallMonitor extends JApplet {

    /**
     * Built once in init and shared with SipUAC, the MQ listeners and every JavaScript-callable
     * method, so those methods assume init has already run.
     */
    private Configuration config; // configurations
    /**
     * Null whenever no listening session exists; startListening replaces it, and stopListening
     * stops it and sets it back to null.
     */
    private SipUAC sipUAC = null; // sip, rtp and audio playback data
    /**
     * Key into config.sipConfiguration for the target used by setSipConfig, startListening and
     * stopListening; it holds the system id from the most recent addSipConfig call.
     */
    private int loggerSystemId = 0; // logger system-id this client want to listen to
    private String userId = "0";   // current login user id
    /**
     * Starts from the operator_id applet parameter in initConfig and can be replaced from the
     * page; it is only logged here.
     */
    private String operatorId = "0"; // current operator id
    /**
     * Set true by startListening and false by the one-argument stopListening, so it records
     * whether the page last asked to listen.
     */
    public Boolean autoConnectSip = false;
    /**
     * Holds the text true once start has completed, so the page can check it; nothing here clears
     * it.
     */
    public String isAppletStarted = ""; // flag that indicate 'applet already started'
    public String currentCallId = "";
    /**
     * Latest MQ table for the current call, replaced by the current-call status and transfer
     * callbacks and read by getCurrentCallAttr.
     */
    private Hashtable<String, String> callinf = new Hashtable<String, String>();

    // ----- applet lifecycle
    @Override
    public void init() {
        // Configuration loads its XML over the network in its constructor and throws
        // IllegalArgumentException on failure, which leaves init before the window object is
        // stored.
        initConfig();

        // set browser window for javascript comunication
        config.jsObj = JSObject.getWindow(this);
    }

    @Override
    public void start() {
        System.out.println("callmonitor: applet starting");
        System.out.println("Build: 20160118-1330");
        // Client info must be stored before the MQ listeners open. The system name and SIP address
        // both become the client IP, and the SIP and RTP ports are parsed from the loaded sip
        // attributes.
        setClientInfo();
        // Every MQ listener parsed from the configuration is opened with this applet as argument;
        // a later start reopens the same listener objects that stop closed.
        openMqConnection();
        isAppletStarted = "true";
    }

    @Override
    public void stop() {
        System.out.println("callmonitor: applet stopping");
        // Only the MQ connections close here; an active SIP session keeps running until destroy or
        // a page call to stopListening.
        closeMqConnection();

    }

    @Override
    public void destroy() {
        // Uses the no-argument form, so autoConnectSip is left as it was.
        stopListening();
    }
    // ---- end of applet lifecycle

    // ---- javascript callable methods
    /**
     * set current user id
     */
    public void setCurrentUserId(String usrId) {
        userId = usrId;
        System.out.println("callmonitor: set user-id=" + usrId);
    }

    /**
     * get current user id
     */
    public String getCurrentUserId() {
        return userId;
    }

    /**
     * set current operator id
     * 
     * @param usrId operator id
     */
    public void setOperatorId(String usrId) {
        operatorId = usrId;
        System.out.println("callmonitor: set operator-id=" + usrId);
    }

    /**
     * get current operator id
     */
    public String getOperatorId() {
        return operatorId;
    }

    /**
     * add sip configuration (called by javascript)
     * 
     */
    public void addSipConfig(int sysId, int devId, int chnId, String extNo) {
        // An entry for the same system id replaces the previous one; entries for other system ids
        // stay in the table.
        config.AddSipConfiguration(sysId, devId, chnId, extNo);
        // Setting this after storing the entry makes later setSipConfig and startListening use the
        // target just added.
        loggerSystemId = sysId;
        System.out.println("callmonitor: add sip-config=" + sysId + "-" + devId + "-" + chnId + "-" + extNo);
    }

    /**
     * add sip configuration (called by javascript)
     * 
     */
    public void addSipConfig(int sysId, int devId, int chnId) {
        // Delegates with an empty extension string.
        addSipConfig(sysId, devId, chnId, "");
    }

    /**
     * clear sip configuration (called by javascript)
     */
    public void clearSipConfig() {
        config.clearSipConfiguration();
        System.out.println("callmonitor: clear sip-config");
    }

    /**
     * set main sip connection
     * 
     */
    public void setSipConfig(String mainSipIP, int mainSipPort) {
        // Precondition: addSipConfig must have stored an entry for loggerSystemId; otherwise get
        // returns null and the next line throws NullPointerException to the caller.
        Configuration.SipConfiguration sipconfig = config.sipConfiguration.get(loggerSystemId);
        sipconfig.mainSipIP = mainSipIP;
        sipconfig.mainSipPort = mainSipPort;

        System.out.println("callmonitor: set main-sip-ip=" + sipconfig.mainSipIP);
        System.out.println("callmonitor: set main-sip-port=" + sipconfig.mainSipPort);
    }
    /**
     * set sip connection using the sip server and port from the loaded configuration
     * 
     * @param sysId Logger System Id
     * @param devId device id
     * @param chnId channel id
     * @param extNo extension number
     * @return empty string on success, error message otherwise
     */
    public String addSipSetting(int sysId, int devId, int chnId, String extNo) {
        System.out.println("callmonitor: set sip config using manual");
        System.out.println("callmonitor: s/d/c="+sysId+"/"+devId+"/"+chnId+"/"+extNo);
        // The server table is keyed by the system id as text, so sysId 2 looks up "2". The port
        // comes from the mainsipport attribute, and parseInt throws if that is absent or not
        // numeric.
        String host = config.sip_server.get(Integer.toString(sysId));
        Integer port = Integer.parseInt(config.sip.get("mainsipport"));
        // The target is rebuilt only when a server exists: clear, then add, which sets
        // loggerSystemId, then setSipConfig, which needs that id. Calling setSipConfig before the
        // add would find no entry after the clear.
        if (host != null && port > 0) {
          clearSipConfig();
          addSipConfig(sysId, devId, chnId,extNo);
          setSipConfig(host, port);
          return "";
        } else {
          System.out.println("callmonitor: sip configuration not found. h=" + host + ",port=" + port);
          return "Sip configuration not found.";
        }
      }

    /**
     * start listenning
     */
    public void startListening() {
        // The flag is raised even when no target exists and nothing starts.
        autoConnectSip=true;
        System.out.println("callmonitor: start listening call");
        // This checks only that some entry exists; the entry for loggerSystemId, the one added
        // last, is what gets used.
        if (config.alreadySetSipConfig()) {
            // run with applet privileges
            AccessController.doPrivileged(new PrivilegedAction() {

                @Override
                public Object run() {
                    System.out.println("callmonitor: perform start listenning");
                    // An existing session is ended with BYE first, so repeated calls leave only
                    // one SipUAC.
                    if (sipUAC != null) stopListening();
                    sipUAC = new SipUAC();
                    Configuration.SipConfiguration sipconfig = config.sipConfiguration.get(loggerSystemId);
                    try {
                        // Start receives the whole configuration (ports, buffer, client IP). The
                        // INVITE then carries the target's system, device, channel and extension,
                        // plus the current time in milliseconds.
                        sipUAC.Start(config);
                        sipUAC.sendInvite(config.systemName,
                                sipconfig.systemId, sipconfig.deviceId,
                                sipconfig.channelId, sipconfig.extension,
                                System.currentTimeMillis());

                    } catch (Exception ex) {
                        // Failures are only logged. sipUAC stays assigned, so a later
                        // stopListening still sends BYE and stops it.
                        System.out.println("callmonitor: failed to start listenning"+ ex.getMessage() );

                        // The stack trace is rendered into a string so it appears in the same
                        // console output as the message.
                        StringWriter stacktrace = new StringWriter();
                        PrintWriter writer = new PrintWriter(stacktrace);
                        ex.printStackTrace(writer);
                        writer.close();
                        System.out.println(ex.getMessage() + "\n" + stacktrace.toString());
                    }
                    return null;
                }
            });

        } else {
            // no sip configuration set
            System.err.println("callmonitor: error no sip configuration found");
        }
    }

    /**
     * stop listenning
     */
    public void stopListening() {
        System.out.println("callmonitor: stopListenning()");
        // Runs privileged for the same reason as startListening.
        AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                System.out.println("callmonitor: perform stop listenning");
                try {
                    // With no active session only a message is logged, so calling it again after a
                    // stop does nothing further.
                    if (sipUAC != null) {
                        try {
                            // The BYE uses the entry stored for loggerSystemId at the time of the
                            // call, not values captured when the INVITE went out.
                            Configuration.SipConfiguration sipconfig = config.sipConfiguration.get(loggerSystemId);
                            sipUAC.sendBye(config.systemName,
                                    sipconfig.systemId, sipconfig.deviceId,
                                    sipconfig.channelId, sipconfig.extension,
                                    System.currentTimeMillis());
                        } finally {
                            sipUAC.Stop();
                            sipUAC = null;
                        }
                    } else {
                        System.out.println("callmonitor: no sipUAC object (null)");
                    }
                } catch (Exception ex) { 
                     System.out.println("callmonitor: stop listenning failed " + ex.getMessage());
                     
                     StringWriter stacktrace = new StringWriter();
                     PrintWriter writer = new PrintWriter(stacktrace);
                     ex.printStackTrace(writer);
                     writer.close();
                     System.out.println(ex.getMessage() + "\n" + stacktrace.toString()); 
                }
                return null;
            }
        });

    }
    /**
     * stop listenning and disable auto connect
     */
    public void stopListening(Boolean fromWeb) {
        // Clears the flag before stopping, which marks the stop as asked for by the page, unlike
        // destroy, which calls the plain form.
        autoConnectSip=false;
        stopListening();
    }

    /**
     * calling javascript when current call listenning change status 
     * @param mq_info MQ table
     */
    public void onCurrentCallChangeStatus(Hashtable<String, String> mq_info) {
        try {

            System.out.println("callmonitor: call javascript method -> onCurrentCallChangeStatus()");
            System.out.println("callmonitor: status agent_id=" + operatorId  + ", status=" + mq_info.get("sts"));
            // Stored before the JavaScript call, so getCurrentCallAttr sees the new table even if
            // the call fails.
            callinf = mq_info;
            // The page function receives six positional arguments in this order; keys missing from
            // the table arrive as null.
            Object[] params = {
                    mq_info.get("st_time"),
                    mq_info.get("call_dir"),
                    mq_info.get("ani"),
                    mq_info.get("dnis"),
                    mq_info.get("sts"),
                    mq_info.get("call_id")
            };
            // Any failure, such as a page function that does not exist, is caught and logged, so
            // the caller never sees an exception.
            config.jsObj.call(
                    "onCurrentCallChangeStatus",
                    params);
            

        } catch (Exception e) {
            // catch error
            System.err.println("callmonitor: error at onCurrentCallChangeStatus()" + e.getMessage());
        }
    }

    /**
     * calling javascript when current call listenning is transferred
     *
     * @param mq_info MQ table
     */
    public void onCurrentCallXferStatus(Hashtable<String, String> mq_info) {
        try {

            System.out.println("callmonitor: call javascript method -> onCurrentCallXferStatus()");
            System.out.println("callmonitor: status agent_id=" + operatorId + ", status=" + mq_info.get("sts"));

            // Same table replacement and argument order as the status callback; only the page
            // function name differs.
            callinf = mq_info;
            Object[] params = {
                    mq_info.get("st_time"),
                    mq_info.get("call_dir"),
                    mq_info.get("ani"),
                    mq_info.get("dnis"),
                    mq_info.get("sts"),
                    mq_info.get("call_id")
            };
            config.jsObj.call(
                    "onCurrentCallXferStatus",
                    params);
            
        } catch (Exception e) {
            // catch error
            System.err.println("callmonitor: error at onCurrentCallXferStatus()" + e.getMessage());
        }
    }
    /**
     * calling javascript method when listenning call status change
     *
     * @param type status type
     * @param agent_id Agent Id
     * @param mq_info MQ table
     */
    public void onCallChangeStatus(String type, String agent_id, Hashtable<String, String> mq_info) {

         try {
            System.out.println("callmonitor: call javascript method -> onCallChangeStatus()");
            System.out.println("callmonitor: status agent_id=" + agent_id + ", type=" + type );
            // Ten arguments, ordered differently from the current-call callbacks: type and agent
            // come first and call_dir last. callinf is not updated here.
            Object[] params = {
                    type,
                    agent_id,
                    mq_info.get("st_time"),
                    mq_info.get("ani"),
                    mq_info.get("dnis"),
                    mq_info.get("sys"),
                    mq_info.get("dev"),
                    mq_info.get("chn"),
                    mq_info.get("call_id"),
                    mq_info.get("call_dir")
            };
            config.jsObj.call("onCallChangeStatus", params);
         }catch (Exception e) {
            // catch error
            System.err.println("callmonitor: error at onCallChangeStatus()"+e.getMessage());
        }
    }
    public void onDisplayInfoChanged(Hashtable<String, String> mq_info) {
        try {
         
                 // Five arguments starting with call_dir; this path neither logs on entry nor
                 // touches callinf.
                 Object[] params = {
                         mq_info.get("call_dir"),
                         mq_info.get("ani"),
                         mq_info.get("dnis"),
                         mq_info.get("st_time"),
                         mq_info.get("call_id")
                 };
                 config.jsObj.call("onDisplayInfoChanged", params);
        } catch (Exception e) {
             // catch error
            System.err.println("callmonitor: error at onDisplayInfoChanged()"+e.getMessage());
        }
    }
    /**
     * calling javascript method when listenning is stopped
     */
    public void onListeningStopped() {
        System.out.println("callmonitor: onlisteningstopped()");
        try {
            // An empty array calls the page function with no arguments.
            Object[] params = {  };
            config.jsObj.call("onListeningStopped", params);
         } catch (Exception e) {
            // catch error
            System.err.println("callmonitor: error at onListeningStopped()"+e.getMessage());
        }
    }

     /**
     * calling javascript method when new keyword is occur
     * 
     * @param agent_id Agent Id
     * @param k_type keyword type
     */
    public void onKeywordNotification(String agent_id, String k_type) {
        System.out.println("callmonitor: onKeywordNotification()");
        try {
            Object[] params = { agent_id, k_type };
            config.jsObj.call("onKeywordNotification", params);
         } catch (Exception e) {
            // catch error
            System.err.println("callmonitor: error at onKeywordNotification()"+e.getMessage());
        }
    }
    public String getCurrentCallAttr(String attr){
        String val = "";
        try{
            // An absent key returns null. A null attr makes Hashtable throw, and the catch then
            // leaves the result as the empty string.
            val = callinf.get(attr);
        }catch(Exception e){
            System.err.println("callmonitor: unknown name for "+attr);
        }
        return val;
    }
    // ---- end of javascript callable methods

    // ---- private methods
    /*
     * initialize the initial configuration
     */
    private void initConfig() {
        // get configuration url
        getParameter("rooturl");
        // getParameter returns null for a missing parameter; Configuration then fails to build a
        // URL from it and reports an IllegalArgumentException.
        String config_url = getParameter("configurl");
        // A missing operator_id leaves operatorId null rather than the initial "0".
        operatorId = getParameter("operator_id");
        // create configuration holder
        config = new Configuration(config_url);
    }

    private void setClientInfo() {
        // system info
        String clientIpAdr = config.clientIP;
        setSystemName(clientIpAdr);
        // sip info
        setSipIP(clientIpAdr);
        // parseInt throws NumberFormatException if the sip table lacks sipport or rtpport, which
        // ends start before the MQ listeners open.
        setSipPort(Integer.parseInt(config.sip.get("sipport")));
        setRtpPort(Integer.parseInt(config.sip.get("rtpport")));
    }

    private void setSystemName(String ipadr) {
        config.systemName = ipadr;
        System.out.println("callmonitor: sys-name="+config.systemName);
    }

    private void setSipIP(String sip_ip) {
        config.sipIP = sip_ip;
        System.out.println("callmonitor: sip-ip="+config.sipIP);
    }

    private void setSipPort(int sip_port) {
        config.sipPort = sip_port;
        System.out.println("callmonitor: sip-port="+config.sipPort);
    }

    private void setRtpPort(int rtp_port) {
        config.rtpPort = rtp_port;
        System.out.println("callmonitor: sip-rtp-port="+config.rtpPort);
    }
    /**
     * open mq connection
     */
    private void openMqConnection() {
        // The listeners are opened in the order Configuration added them: all topic tags before
        // all queue tags.
        for (MQListener m : this.config.mq) {
            m.openConnection(this);
        }
    }
    /**
     * close mq connection
     */
    private void closeMqConnection() {
        for (MQListener m : this.config.mq) {
            m.closeConnection();
        }
    }
 
    // ---- end of private methods

    /**
     * set current RTP span
     * @param s span value
     */
    public void setSpan(float s) {
        // Stored in config first, so getSpan returns the value whether or not a session exists;
        // the receiver is updated only when one does.
        config.xAudioSpan=s;
        try {
            if (this.sipUAC != null) {
                this.sipUAC.rtpReceiver.setRtpSpan(s);
            }
        } catch (Exception e) {
            System.err.println("callmonitor: set span error - "+e.getMessage());
        }
    }

    /**
     * set current RTP volume
     * @param v linear volume, converted to dB
     */
    public void setVolume(float v) {
        // Stored in linear form in config, so getVolume returns it even with no session.
        config.xAudioVol=v;
        try {
            if (this.sipUAC != null) {
                // Converts linear gain to decibels as 20·log10(v): v=1 gives 0 dB, v=0.1 gives −20
                // dB, v=0.5 about −6.02 dB, and v=0 gives negative infinity.
                float dB = (float) (Math.log(v) / Math.log(10.0) * 20.0);
                this.sipUAC.rtpReceiver.setRtpVol(dB);
            }
        }catch (Exception e) {
            System.err.println("callmonitor: set volume error - "+e.getMessage());
        }
    }
    /**
     * get current RTP volume
     * @return volume
     */
    public float getVolume() {
        // Returns the linear value last set, not the dB value sent to the receiver.
        return config.xAudioVol;
    }
    /**
     * get current RTP span
     * @return span
     */
    public float getSpan() {
        return config.xAudioSpan;
    }

}
