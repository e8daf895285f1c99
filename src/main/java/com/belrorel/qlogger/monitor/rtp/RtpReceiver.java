package com.belrorel.qlogger.monitor.rtp;

import com.peldato.callmonitor.Configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import jlibrtp.DataFrame;
import jlibrtp.Participant;
import jlibrtp.RTPAppIntf;
import jlibrtp.RTPSession;

import netscape.javascript.JSObject;

/**
 * Receives RTP audio through jlibrtp and decodes A-law to signed PCM for playback. It can
 * optionally report L/R levels to a page script.
 */
public class RtpReceiver implements RTPAppIntf{
    /**
     * Replaced by config.rtpRxBuffer in Start.
     */
    public int BufferSize = 16000; // define buffer size for play back

    private RTPSession rtpSession = null;
    private int rtpPort = 0;
    private int rtcpPort = 0;
    private SourceDataLine auline=null; // Mixer for play back

    private byte playBuffer[] = new byte[BufferSize]; // RTP RX buffer
    private ByteBuffer audioBuffer = ByteBuffer.allocate(BufferSize);
    private AudioFormat inputFormat = null;
    private AudioInputStream inputStream = null;
    private AudioInputStream outputStream = null;

    private FloatControl panControl = null; // Mixer balance control
    private FloatControl gainControl = null; // Mixer volume control

    private JSObject jsObj; // Jscript object for draw audio meter
    private boolean drawMeter; // Option value for draw audio meter

    private int receivedSize = 0; // for statistics display
    private int totalFrames = 1; // for statistics display
    private long stimeRecv = 0L; // for statistics display

    DatagramSocket rtpSocket = null;
    DatagramSocket rtcpSocket = null;

    /**
     * 
     * Initialize UDP Sockets, RTP session and Audio Mixer
     * this function does initializations for RTP session
     * including MIXER ini 
     * and return resules for success or not.
     */
    public boolean Start(Configuration config){
        rtpSocket = null;
        rtcpSocket = null;
        stimeRecv = System.currentTimeMillis();
        jsObj = config.jsObj;
        drawMeter = config.drawMeter;
        receivedSize = 0;
        totalFrames = 1;

        // Init Datagram Socket
        try {
            rtpPort = config.rtpPort;
            // RTCP always uses the port after the RTP port. If either bind fails, Start closes
            // what it has bound and returns false.
            rtcpPort = config.rtpPort+1;
            rtpSocket = new DatagramSocket(rtpPort);
            rtcpSocket = new DatagramSocket(rtcpPort);
            BufferSize = config.rtpRxBuffer;
            // Both buffers are reallocated before the audio streams wrap them below, so the
            // streams see the new size.
            playBuffer = new byte[BufferSize];
            audioBuffer = ByteBuffer.allocate(BufferSize);
            System.out.println("rtpreceiver: optain port" + rtpPort + " and " + rtcpPort);
            System.out.println("rtpreceiver: set RTP buffer size to " + BufferSize);

        } catch (Exception e) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();
            System.out.println("rtpreceiver: RTP session failed to obtain port " + rtpPort + " and " + rtcpPort);
            System.out.println("rtpreceiver: RTP session " + e.getMessage() + "\n" + stacktrace.toString());
            if (rtpSocket != null) rtpSocket.close();
            return false;
        }

        // Get Target Encodings Type
        try {
            System.out.print("rtpreceiver: system encodings supported are");
            for (AudioFormat.Encoding enc : AudioSystem.getTargetEncodings(AudioFormat.Encoding.PCM_SIGNED))
                System.out.print(" " + enc.toString());
            System.out.println("");
        } catch (Exception e) {
            System.err.println("rtpreceiver: can not get target encodings.");
        }

        // Create RTP Session
        rtpSession = new RTPSession(rtpSocket, rtcpSocket);
        rtpSession.naivePktReception(true);
        rtpSession.RTPSessionRegister(this,null,null);

        // Init Audio-Mixer and DataLine 
        inputFormat = new AudioFormat(AudioFormat.Encoding.ALAW, 8000, 8, 2, 2, 16000, true);
        // The stream reads the backing array of audioBuffer directly, so bytes put into
        // audioBuffer become readable through outputStream. Its length is BufferSize / 2 frames:
        // 16000 bytes gives 8000 frames.
        ByteArrayInputStream bais = new ByteArrayInputStream(audioBuffer.array());
        inputStream = new AudioInputStream(bais, inputFormat, BufferSize / inputFormat.getFrameSize());
        outputStream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, inputStream);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, outputStream.getFormat());
        
        System.out.println("rtpreceiver: inputInfo " + inputStream.getFormat().toString());
        System.out.println("rtpreceiver: outputInfo " + outputStream.getFormat().toString());

        try{
            if(!AudioSystem.isLineSupported(info)) {
                System.out.println("rtpreceiver: line not supported " + outputStream.getFormat().toString());
            }

            // The first mixer that both supports and supplies the line is used. Errors from
            // individual mixers are swallowed, and the next mixer is tried.
            for(Mixer.Info minfo : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mixer = AudioSystem.getMixer(minfo);
                    System.out.println("mixer: mixer info " + mixer.getMixerInfo().toString());

                    if(!mixer.isLineSupported(info)) {
                        System.out.println("mixer: line not supported");
                        continue;
                    }

                    try{
                    auline = (SourceDataLine)mixer.getLine(info);
                    } catch (LineUnavailableException e){
                        System.out.println("rtpreceiver: line is not available");
                        StringWriter stacktrace = new StringWriter();
                        PrintWriter writer = new PrintWriter(stacktrace);
                        e.printStackTrace(writer);
                        writer.close();
                        System.out.println(e.getMessage() + "\n" + stacktrace.toString());
                    }
                    if(auline != null) break;
                    
                } catch(Exception e) {
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter writer = new PrintWriter(stacktrace);
                    e.printStackTrace(writer);
                    writer.close();
                    
                }
            }
            if(auline == null) {
                System.out.println("rtpreceiver: mixer dataline not support");
                rtpSession.endSession();
                return false;
            }
            auline.open(outputStream.getFormat());
            auline.start();
            
            // Set control
            panControl = (FloatControl)auline.getControl(FloatControl.Type.PAN);
            gainControl = (FloatControl)auline.getControl(FloatControl.Type.MASTER_GAIN);
            
            stimeRecv = System.currentTimeMillis(); //update after initializing
            return true;

        }catch (Exception e){
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();    
            System.out.println(e.getMessage() + "\n" + stacktrace.toString());
            return false;
        }
    }

    /** 
     * Stop RTP session
     * drain and close the play back line and release it,
     * end and release RTP session,
     * then print statistics
     */
    public void Stop() {
        // Close Audio Line
        auline.drain();
        auline.close();
        auline = null;
        
        // Close RTP session
        rtpSession.endSession();
        rtpSession = null;
        
        // for statistics 
        System.out.println("rtpreceiver: RTP ReceivedByte is " + Integer.toString(receivedSize));
        // totalFrames starts at 1, so this never divides by zero. The printed count is one more
        // than the frames received.
        System.out.println("rtpreceiver: RTP AvgFrameSize is " + Integer.toString(receivedSize/totalFrames));
        System.out.println("rtpreceiver: RTP FrameCount is " + Integer.toString(totalFrames));
        System.out.println("rtpreceiver: RTP TotalTime is " + (System.currentTimeMillis()-stimeRecv) + " msec");
        System.out.println("rtpreceiver: RTP Session closed");

    }

    
    /** 
     * @param frame RTP data frame, defined in jlibrtp
     * @param participant jlibrtp origin, never used
     * 
     * Store received RTP packet into internal RX buffer
     * when buffer is filled,
     * this function pushes received packet into input stream 
     * and call play back mixer writer.
     * then if draw meter is set, starts a thread
     * to draw the L/R audio meter on audio play
     */
    @Override
    public void receiveData(DataFrame frame, Participant participant) {
        
        // Refreshed on every frame, so TotalTime in Stop is measured from the last frame received.
        stimeRecv = System.currentTimeMillis(); //update here receiving
        byte[] data = frame.getConcatenatedData();
        receivedSize += data.length;
        totalFrames++;

        // A frame may straddle a fill. With BufferSize 16000, 15900 bytes filled and a 320-byte
        // frame, 100 bytes complete this fill and are played, and 220 start the next one.
        int offset = 0;
        while(offset < data.length) {
        int chunk = Math.min(audioBuffer.remaining(), data.length - offset);
        audioBuffer.put(data, offset, chunk);
        offset += chunk;

        // audioBuffer's capacity is BufferSize, so both tests mark the same full state.
        if(audioBuffer.position() >= BufferSize || !audioBuffer.hasRemaining()) {

            int nByteRead = 0;
            // With no line, the filled bytes are discarded by clear().
            if(auline != null) {
                try {
                    // Reads until the stream reports end (-1). Each chunk is written to the line
                    // before the next is read.
                    while(nByteRead >= 0) {
                        nByteRead = outputStream.read(playBuffer, 0, BufferSize);
                        if (nByteRead > 0) {
                            auline.write(playBuffer, 0, nByteRead);

                            // draw audio meter by L/R each
                            if(drawMeter) {
                                try {
                                    // Metering runs on its own thread per chunk, so the script
                                    // calls do not hold up playback. It gets a copy, because the
                                    // next read reuses playBuffer.
                                    Runnable md = new MeterDrawer(playBuffer.clone(), nByteRead, jsObj);
                                    Thread tmd = new Thread(md);
                                    tmd.start();
                                }catch (Exception e) {
                                    StringWriter stacktrace = new StringWriter();
                                    PrintWriter writer = new PrintWriter(stacktrace);
                                    e.printStackTrace(writer);
                                    writer.close();
                                    System.out.println("rtpreceiver: output stream error 1");
                                    System.out.println(e.getMessage() + "\n" + stacktrace.toString());
                                }
                            }
                        }
                    }
                    
                    outputStream.reset();

                }catch (IOException e) {
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter writer = new PrintWriter(stacktrace);
                    e.printStackTrace(writer);
                    writer.close();
                    System.out.println("rtpreceiver: output stream error 2");
                    System.out.println(e.getMessage() + "\n" + stacktrace.toString());
                }
            }
            audioBuffer.clear();
        }
        }
    }

    /**
     * Set speaker balance (pan)
     * in Java valid values are range -1.0f to 1.0f
     */
    public void setRtpSpan(float s) {
        // Needs a successful Start. Values outside the control's minimum and maximum make setValue
        // throw IllegalArgumentException.
        panControl.setValue(s);
    }
    
    /**
     * Set speaker volume (master gain, in decibels)
     */
    public void setRtpVol(float v) {
        // Needs a successful Start. Values outside the control's range make setValue throw
        // IllegalArgumentException.
        gainControl.setValue(v);
    }
    
    /**
     * There are TWO port allocated for RTP session,
     * port designated in config and 'port + 1'.
     * Get a first port of them.
     */
    public int getRtpPort() {
        return this.rtpPort;
    }

    /**
     * There are TWO port allocated for RTP session,
     * port designated in config and 'port + 1'.
     * Get second port of them.
     */
    public int getRtcpPort() {
        return this.rtcpPort;
    }

    /**
     * One packet per frame, so each RTP packet reaches receiveData on its own.
     */
    @Override
    public int frameSize(int payloadType) { return 1; }

    /**
     * Not used.
     */
    @Override
    public void userEvent(int type, Participant[] participant) {}
}
