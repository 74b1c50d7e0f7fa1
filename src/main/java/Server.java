import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;

// ============================================================================
// Server
// ============================================================================
public class Server implements Runnable {

    private DatagramSocket  m_ds;
    private InetSocketAddress m_to;

    /**
     * MAIN
     */
    public static void main(String[] args) throws IOException { JavaSleepBugFix.ref();  new Server().go(args); }

    /**
     * MAIN2
     */
    public void go(String[] args) throws IOException {

	if (args.length < 1) {
	    System.out.println("java Server CLIENT[:PORT]");
	} else {
	    System.out.println("Press CTRL-C to exit this program");

	    // Client/Server setup
	    String client = G.parseServerPort(args[0],0); // use default client port
	    m_to = new InetSocketAddress(InetAddress.getByName(client), G.getClientPort());

	    m_ds = new DatagramSocket(G.getServerPort());

	    // Set input buffer sizes
	    int nRecvBufferSize1 = m_ds.getReceiveBufferSize();
	    // A large receive buffer absorbs bursts. The OS may cap it, so the actual size is printed.
	    m_ds.setReceiveBufferSize(10 * 1024 * 1024);
	    int nRecvBufferSize3 = m_ds.getReceiveBufferSize();
	    System.out.println("SERVER: " + getExternalAddress() + ":" + G.getServerPort() +
			       " (buffer:" + nRecvBufferSize1 + "->" + nRecvBufferSize3 + ")");
	    System.out.println("Punch: " + m_to);

	    // Thread to periodically send "punch" messages back
	    Thread t1 = new Thread(this, "Server");
	    t1.start();

	    // Receive packets from client, and send back reports
	    runServer();
	}
    }

    /**
     * Receive packets from client, and send back reports
     */
    private void runServer() throws IOException {
	// Up our priority
	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

	// 65536 holds any UDP datagram, so large test packets are counted at full length.
	byte[] buf = new byte[65536];
	DatagramPacket p = new DatagramPacket(buf, buf.length);
	ClientInfo ci = null;

	while(true) {

	    m_ds.receive(p);

	    // Check key and get packet type
	    if (p.getLength() > G.C_HSIZE && G.C_KEY == G.get4(buf,0)) {
		int t = G.get4(buf,4);
		ci = ClientInfo.get(p, false);
		// Client Start
		if (G.C_START == t && null == ci) {
		    ci = ClientInfo.get(p, true);
		    System.out.println("+" + p.getSocketAddress());
		    ci.init();
		}
		// Handle packet
		if (null != ci) {
		    // Echoes reuse p, which still holds the sender's address and unchanged bytes, so RTT
		    // timestamps come back intact.
		    if (G.C_TEST == t) {
			ci.add(p);
		    } else if (G.C_RTT == t || G.C_START == t) {
			// Send it right back
			m_ds.send(p);
		    } else if (G.C_END == t) {
			sendMessageToClient(ci.getReport(), (InetSocketAddress) p.getSocketAddress());
			ci.init();
		    }
		}
	    }
	}
    }

    // Send a periodic "punch" to client. Used for NAT punch-through.
    public void run() {
	// Every 15 s keeps a NAT mapping open toward the client. The "." is too short for the client
	// to print or for this side to log.
	while(true) {
	    sendMessageToClient(".", m_to);
	    G.sleep(15000);
	}
    }

    /**
     * Server UTIL to look up the approximate public address
     */
    private String getExternalAddress() {
	String sIP = "unknown";
	try {
	    URLConnection conn = new URL(System.getProperty("ip.url", "https://ip.example/cgi-bin/ip.cgi")).openConnection();
	    conn.setRequestProperty(
		"User-Agent", 
		"Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36"
	    );
	    String s;
	    try (DataInputStream in = new DataInputStream(conn.getInputStream())) {
		s = in.readLine();
	    }
	    // The reply is expected as a single line "ip=ADDRESS". Anything else leaves "unknown".
	    if (s != null && s.startsWith("ip=")) {
		sIP = s.substring(3);
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
	return sIP;
    }

    // Util to send String to client
    private void sendMessageToClient(String sMsg, InetSocketAddress to) {
	try {
	    byte[] buf = G.makeBuffer(G.C_MSG, sMsg.length());
	    // This deprecated overload keeps the low byte of each char, so payload size equals
	    // sMsg.length().
	    sMsg.getBytes(0, sMsg.length(), buf, G.C_HSIZE);
	    if (sMsg.length() > 1) {
		String sAddr = to.getAddress().getHostAddress() + ":" + to.getPort();
		System.out.println(sAddr + ": " + sMsg);
	    }
	    m_ds.send(new DatagramPacket(buf, buf.length, to));
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // END CLASS
}
