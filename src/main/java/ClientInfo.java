/*
 * Keeps receive counters for each sender, keyed by IP and port in one static table. The server
 * adds every test packet, and getReport formats the rate and then resets.
 */
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Hashtable;

// ============================================================================
// ClientInfo
// ============================================================================
public class ClientInfo {

    private static Hashtable<String, ClientInfo>  g_ht = new Hashtable<String, ClientInfo>();

    public static ClientInfo get(DatagramPacket p, boolean bCreate) {
	InetSocketAddress isa = (InetSocketAddress) p.getSocketAddress();
	String sKey = isa.getAddress().getHostAddress() + "-" + isa.getPort();
	ClientInfo ci = g_ht.get(sKey);
	if (bCreate && null == ci) {
	    ci = new ClientInfo();
	    g_ht.put(sKey, ci);
	}
	return ci;
    }

    public int m_nNumBytes;
    public int m_nNumPackets;
    public long m_tFirst;
    public long m_tLast;

    public ClientInfo() {
	init();
    }

    public void init() {
	m_nNumBytes = 0;
	m_nNumPackets = 0;
	m_tFirst = 0;
	m_tLast = 0;
    }

    public void add(DatagramPacket p) {
	long t = G.tick();
	// After more than 10 s of silence (100000 ticks of 0.1 ms) the counters restart.
	if (t - m_tLast > 100000) {
	    init();
	}
	m_tFirst = 0 == m_tFirst ? t : m_tFirst;
	m_tLast = t;
	m_nNumBytes += p.getLength();
	m_nNumPackets++;
    }

    public String getReport() {
	// The span is in ticks and floored at 1 to avoid dividing by zero, so a single packet reads as
	// 0.1 ms.
	long n = Math.max(1, m_tLast - m_tFirst);
	String sRate = G.d2((long)(m_nNumBytes * 8000.0 / (n/10.0)) / 1000000.0);
	String s = "Recv: " + m_nNumPackets + " packets (" + m_nNumBytes + " bytes) in " + (n / 10.0) + "ms (" + sRate + " Mbps)";
	init();
	return s;
    }

    // END CLASS
}
