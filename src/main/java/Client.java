/*
 * Drives a UDP throughput test against the server. go parses options and positional arguments,
 * opens the socket, and starts run on a second thread that reads every reply: echoed RTT probes go
 * into m_rtt, longer server messages are printed, and an echoed start packet sets m_bCanStart. The
 * main thread sends two start packets and checks that flag. It then sends paced bursts of test
 * packets, probes RTT before and after, and asks the server for its report. m_ds and m_to must be
 * set before the receiver thread starts.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// ============================================================================
// Client
// ============================================================================
public class Client implements Runnable {
    public static void main(String[] args) throws IOException {
	JavaSleepBugFix.ref(); new Client().go(args);
    }

    /**
     * Total datagram length including the header, not just the payload.
     */
    private int         m_nLen = 1000;
    private DatagramSocket  m_ds;
    private InetSocketAddress m_to;
    /**
     * Filled by the receiver thread in arrival order: two probes before the test and one after.
     */
    private long[]	    m_rtt = new long[3];
    private int		    m_nNumRTT = 0;
    private int		    m_nNumMessages = 0;
    /**
     * Written by the receiver thread and read by the main thread after the handshake sleeps.
     */
    private boolean	    m_bCanStart = false;

    // CTOR
    public Client() { }

    // THREAD - Receive messages from server
    public void run() {
	while(true) {
	    try {
		// DatagramSocket.receive truncates longer datagrams to these 200 bytes.
		byte[] buf = new byte[200];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		m_ds.receive(p);
		// Anything not longer than the header, or not starting with the key, is ignored.
		if (p.getLength() > G.C_HSIZE &&
		    G.C_KEY == G.get4(buf,0))
		{
		    int t = G.get4(buf,4);
		    if (G.C_RTT == t) {
			// The server echoes the RTT packet unchanged, so this is now minus the send tick, in
			// 0.1 ms units. That is why the RTT line divides by 10.0.
			m_rtt[m_nNumRTT++] = (int)G.tick() - G.get4(buf, G.C_HSIZE);
		    } else if (G.C_MSG == t) {
			String s = new String(p.getData(),G.C_HSIZE,p.getLength()-G.C_HSIZE);
			// Messages of ten characters or fewer, such as the server's "." punch, are neither
			// printed nor counted.
			if (s.length() > 10) {
			    m_nNumMessages++;
			    System.out.println(s);
			}
		    } else if (G.C_START == t) {
			m_bCanStart = true;
		    }
		}
	    } catch (IOException e) {
		// The loop never ends, so the process is ended by System.exit in go.
		System.out.println(""+e);
		G.sleep(100);
	    }
	}
    }

    // MAIN
    private void go(String[] args) throws IOException {

	// Options must come first; the first argument without "-" ends option parsing.
	int argi = 0;
	int nPort = 0;
	boolean bAlign = false;
	while(argi < args.length && args[argi].startsWith("-")) {
	    if ("-align".equals(args[argi])) {
		bAlign = true;
	    } else if ("-1ms".equals(args[argi])) {
		G.g_bHRT = false;
	    } else if (args[argi].startsWith("-l:")) {
		int n = Integer.parseInt(args[argi].substring(3));
		// m_nLen is the whole datagram, including the 16-byte header. Values that leave no payload,
		// which the server would not count, or above 10000 fall back to 1000.
		m_nLen = (n <= G.C_HSIZE || n > 10000) ? 1000 : n;
	    } else if (args[argi].startsWith("-port:")) {
		// Used only when SERVER carries :PORT, and then any nonzero value makes G pick an
		// auto-assigned local port rather than this number.
		nPort = Integer.parseInt(args[argi].substring(6));
	    } else {
		System.out.println("UNKNOWN ARG: " + args[argi]);
	    }
	    argi++;
	}

	String server = null;
	int nPacketsBurst1 = 0;
	long nNSBurst1 = 0;
	int nPacketsBurst2 = 0;
	long nNSBurst2 = 0;
	int nReps = 1;

	// Positional groups are read in order, each only if enough arguments remain; "host 100 10"
	// gives 100 packets over 10,000,000 ns.
	if (argi+1<=args.length) {
	    server = G.parseServerPort(args[argi+0], nPort);
	    argi += 1;
	}
	if (argi+2<=args.length) {
	    nPacketsBurst1 = Integer.parseInt(args[argi+0]);
	    nNSBurst1 = (long) (Double.parseDouble(args[argi+1]) * 1000 * 1000);
	    argi += 2;
	}
	if (argi+2<=args.length) {
	    nPacketsBurst2 = Integer.parseInt(args[argi+0]);
	    nNSBurst2 = (long) (Double.parseDouble(args[argi+1]) * 1000 * 1000);
	    argi += 2;
	}
	if (argi+1<=args.length) {
	    nReps = Integer.parseInt(args[argi+0]);
	    argi += 1;
	}
	if (null == server || nPacketsBurst1<=0) {
	    // usage
	    System.out.println("USAGE: java Client [-align] [-l:#] [-1ms] [-port:#] SERVER[:PORT] num-packets over-ms [num-packets over-ms [repeat#]]");
	} else {
	    // client/server setup/init
	    m_ds = new DatagramSocket(G.getClientPort());
	    // Set output buffer sizes
	    m_ds.setSendBufferSize(10 * 1024 * 1024);
	    System.out.println("Listening on local port: " + m_ds.getLocalPort());
	    m_to = new InetSocketAddress(InetAddress.getByName(server), G.getServerPort());
	    System.out.println("Server: " + m_to);

	    // Monitor server communications
	    Thread t1 = new Thread(this, "Client");
	    // Started before sendStart so the echoed start packet is caught.
	    t1.start();

	    // Handshake (just in case)
	    G.sleep(100);
	    // The server echoes C_START, and any one echo is enough to set m_bCanStart.
	    sendStart();
	    // Extra (in case packet loss)
	    G.sleep(100);
	    sendStart();
	    G.sleep(100);
		
	    // Run the client
	    if (m_bCanStart) {
		runClient(bAlign, nPacketsBurst1, nNSBurst1, nPacketsBurst2, nNSBurst2, nReps);
	    } else {
		System.out.println("ERROR: Missing startup handshake (is server running?)");
	    }
	}
	// Needed because the receiver thread loops forever.
	System.exit(0);
    }

    /**
     * Header plus a repeating a..z payload, m_nLen bytes in total.
     */
    private byte[] makePacketBuffer() {
	// The payload is m_nLen minus the header, so -l:100 gives 84 payload bytes and a 100-byte
	// datagram.
	byte[] buf = G.makeBuffer(G.C_TEST, m_nLen-G.C_HSIZE);
	for(int jj=G.C_HSIZE; jj<buf.length; jj++) {
	    int n = jj - G.C_HSIZE;
	    // Byte 16 is 'a', byte 41 is 'z', and byte 42 wraps back to 'a'.
	    buf[jj] = (byte) ('a'+(n%26));
	}
	return buf;
    }

    /**
     * Run the test
     */
    private void runClient(boolean bAlign, int nPacketsBurst1, long nNSBurst1, int nPacketsBurst2, long nNSBurst2, int nReps) throws IOException {
	byte[] buf = makePacketBuffer();
	DatagramPacket p = new DatagramPacket(buf, buf.length, m_to);
	HighResolutionTimer tmr = new HighResolutionTimer();
	
	// Round-trip time probes
	sendRTT();
	G.sleep(100);
	sendRTT();
	G.sleep(100);

	System.out.println("Sending: " + nPacketsBurst1 + " packets over " + G.d1(nNSBurst1/1000000.0) + "ms, " +
			   "and " + nPacketsBurst2 + " packets over " + G.d1(nNSBurst2/1000000.0) + "ms [" + nReps + " times]");
	    
	// With -align, sending waits for the next 5000 ms wall-clock boundary so that several clients
	// can start together.
	int nMS = bAlign ? 5000 : 0;
	long nStartTime = G.alignWait(nMS);
	System.out.println("Time: " + G.formatTime(nStartTime) + (nMS > 0 ? (" (align=" + nMS + "ms)") : ""));
	G.sleep(1);
	long nNS = tmr.ns();
	long nNSStart = nNS;
	int nSent = 0;
	for(int r=0; r<nReps; r++) {
	    for(int jj=0; jj<nPacketsBurst1; jj++) {
		m_ds.send(p);
		nSent++;
		// Deadlines are absolute from the burst start, so a late send does not push later ones
		// back; 100 packets over 10 ms puts packet jj's deadline at start + (jj+1)*100,000 ns.
		tmr.spinUntil(nNSStart + (jj+1) * nNSBurst1 / nPacketsBurst1);
	    }
	    // Waiting out the whole burst keeps the next burst on schedule.
	    nNSStart += nNSBurst1;
	    tmr.spinUntil(nNSStart);
	    // A zero duration skips the second burst, and a zero count only waits.
	    if (nNSBurst2 > 0) {
		for(int jj=0; jj<nPacketsBurst2; jj++) {
		    m_ds.send(p);
		    nSent++;
		    tmr.spinUntil(nNSStart + (jj+1) * nNSBurst2 / nPacketsBurst2);
		}
		nNSStart += nNSBurst2;
		tmr.spinUntil(nNSStart);
	    }
	}
	long nNS2 = tmr.ns();
	sendRTT();
	double flMS = (nNS2- nNS) / 1000000.0;
	int nBytes = nSent * buf.length;
	// Bytes*8000/ms is bits per second; 100 packets of 1000 bytes in 10 ms gives 80,000,000,
	// printed as 80.00 Mbps.
	String sRate = G.d2((long)(nBytes * 8000.0 / flMS) / 1000000.0);
	System.out.println("Sent: " + nSent + " packets (" + nBytes + " bytes) in " + G.d1(flMS) + "ms (" + sRate + " Mbps)");
	// This gives queued test packets time to arrive before C_END; the report is printed by the
	// receiver thread.
	G.sleep(200);
	askForReport();
	G.sleep(500);
	// Ticks are 0.1 ms, so dividing by 10 gives ms; an entry stays 0 if its echo never arrived.
	System.out.println("RTT: " + (m_rtt[0]/10.0) + ", " + (m_rtt[1]/10.0) + " -> " + (m_rtt[2]/10.0));
    }

    // UTIL
    private void sendStart() throws IOException {
	byte[] buf = G.makeBuffer(G.C_START, G.C_HSIZE);
	DatagramPacket p = new DatagramPacket(buf, buf.length, m_to);
	m_ds.send(p);
    }

    private void sendRTT() throws IOException {
	byte[] buf = G.makeBuffer(G.C_RTT, G.C_HSIZE);
	// The send tick is cut to an int so the echo can be subtracted from it.
	G.put4(buf, G.C_HSIZE, (int) G.tick());
	DatagramPacket p = new DatagramPacket(buf, buf.length, m_to);
	m_ds.send(p);
    }

    private void askForReport() throws IOException {
	byte[] buf = G.makeBuffer(G.C_END, G.C_HSIZE);
	DatagramPacket p = new DatagramPacket(buf, buf.length, m_to);
	m_ds.send(p);
    }

    // END CLASS
}
