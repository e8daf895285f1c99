/*
 * Stand-in for the recording system's event publisher: sends the XML text of a file, or of
 * standard input, as one text message to a topic or a queue on the broker.
 */
package recorder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Queue;
import com.sun.messaging.Topic;

public class EventPublisher {

    /**
     * Arguments: broker address (127.0.0.1:7676), t or q, destination name, and a file (else
     * standard input).
     */
    public static void main(String[] args) throws Exception {
        InputStream in = args.length > 3 ? new FileInputStream(args[3]) : System.in;
        publish(args[0], args[1].charAt(0), args[2], new String(readAll(in), "UTF-8"));
        System.out.println("publisher: sent to " + args[1] + " " + args[2]);
    }

    public static void publish(String host, char kind, String dst, String text) throws JMSException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setProperty("imqAddressList", host);
        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination destination = kind == 'q' ? new Queue(dst) : new Topic(dst);
            session.createProducer(destination).send(session.createTextMessage(text));
        } finally {
            connection.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
