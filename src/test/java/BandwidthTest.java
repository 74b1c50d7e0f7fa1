/*
 * Tests the Client and Server programs by launching each as a child JVM on target/classes, with
 * its output in a temp file, and checking the printed text; the last few tests call G, ClientInfo
 * and HighResolutionTimer directly instead. Each launched process is kept in m_procs so the
 * AfterEach hook can kill it, since servers are left running. Server tests wait for the "Punch:"
 * line before starting a client, and UDP ports are picked in pairs because the client listens on
 * the server port plus one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// ============================================================================
// BandwidthTest
// ============================================================================
public class BandwidthTest {

    /**
     * Holds processes in start order; run relies on the last entry being the process it just
     * launched.
     */
    private List<Process> m_procs = new ArrayList<Process>();

    @AfterEach
    public void killAll() {
	for (Process p : m_procs) {
	    p.destroyForcibly();
	}
    }

    // Start "java ARGS..." with its output in a file
    private File start(String... args) throws IOException {
	List<String> cmd = new ArrayList<String>();
	// Uses the JVM running the tests, so a source-file argument such as stubs/IpLookup.java is run
	// directly by the java launcher.
	cmd.add(System.getProperty("java.home") + "/bin/java");
	cmd.addAll(List.of(args));
	File f = File.createTempFile("run", ".out");
	f.deleteOnExit();
	// Merging stderr into the file means exceptions also appear in the text the assertions read.
	m_procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(f).start());
	return f;
    }

    private static String read(File f) throws IOException { return Files.readString(f.toPath()); }

    // Wait for a started program to print sText
    private static String waitFor(File f, String sText) throws Exception {
	// Polls every 50ms up to 200 times, about 10 seconds; on timeout it still returns the output
	// so the caller's assertion shows it.
	for (int i = 0; i < 200 && !read(f).contains(sText); i++) {
	    Thread.sleep(50);
	}
	return read(f);
    }

    // Run a program (Client or Server) to its end and return what it printed
    private String run(String... args) throws Exception {
	List<String> cmd = new ArrayList<String>(List.of("-cp", "target/classes"));
	cmd.addAll(List.of(args));
	File f = start(cmd.toArray(new String[0]));
	// A client still running after 30 seconds fails here rather than hanging the test.
	assertTrue(m_procs.get(m_procs.size() - 1).waitFor(30, TimeUnit.SECONDS));
	return read(f);
    }

    // A free UDP port whose next port is free too
    private static int freePort() throws IOException {
	while (true) {
	    // Binding port+1 proves the pair is free; if it is taken, the exception is swallowed and
	    // another random port is tried. Both sockets close before return, so the pair is only free
	    // at that moment.
	    try (DatagramSocket ds = new DatagramSocket(0); DatagramSocket ds2 = new DatagramSocket(ds.getLocalPort() + 1)) {
		return ds.getLocalPort();
	    } catch (IOException e) { }
	}
    }

    private static int freeTcpPort() throws IOException {
	// The port is released on return; callers either start the stub on it or use it as a port
	// where nothing listens.
	try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
    }

    // Start a server on loopback, looking its address up at nHttpPort; returns its output
    private File server(int nPort, int nHttpPort) throws Exception {
	// The ip.url property points the server's address lookup at the local stub instead of a public
	// service.
	File f = start("-Dip.url=http://127.0.0.1:" + nHttpPort + "/cgi-bin/ip.cgi", "-cp", "target/classes",
		       "Server", "127.0.0.1:" + nPort);
	waitFor(f, "Punch:");
	return f;
    }

    @Test
    public void serverStartsAndLooksUpItsAddress() throws Exception {
	int nHttp = freeTcpPort();
	start("stubs/IpLookup.java", "" + nHttp);
	for (int i = 0; i < 200; i++) {
	    // Retries connecting until the stub accepts, so the server is not started before the
	    // lookup can answer.
	    try (Socket s = new Socket("127.0.0.1", nHttp)) { break; } catch (IOException e) { Thread.sleep(50); }
	}
	int nPort = freePort();
	String s = read(server(nPort, nHttp));
	assertTrue(s.startsWith("Press CTRL-C to exit this program"), s);
	assertTrue(s.contains("SERVER: 127.0.0.1:" + nPort + " (buffer:"), s);
	// The punch goes to the client port, nPort+1.
	assertTrue(s.contains("Punch: /127.0.0.1:" + (nPort + 1)), s);
	// No service listening: the address is unknown
	nPort = freePort();
	s = read(server(nPort, freeTcpPort()));
	assertTrue(s.contains("SERVER: unknown:" + nPort + " (buffer:"), s);
    }

    @Test
    public void serverPunchesTheClientPort() throws Exception {
	int nPort = freePort();
	try (DatagramSocket ds = new DatagramSocket(nPort + 1, InetAddress.getLoopbackAddress())) {
	    ds.setSoTimeout(20000);
	    server(nPort, freeTcpPort());
	    byte[] buf = new byte[100];
	    DatagramPacket p = new DatagramPacket(buf, buf.length);
	    ds.receive(p);
	    // A punch is a C_HSIZE-byte header, key at offset 0 and message type at 4, followed by one
	    // '.' byte.
	    assertEquals(G.C_HSIZE + 1, p.getLength());
	    assertEquals(G.C_KEY, G.get4(buf, 0));
	    assertEquals(G.C_MSG, G.get4(buf, 4));
	    assertEquals('.', buf[G.C_HSIZE]);
	}
    }

    @Test
    public void clientRunIsCountedAndReported() throws Exception {
	int nPort = freePort();
	File fServer = server(nPort, freeTcpPort());
	// (100 + 50) packets times 3 repeats gives 450 packets; at 500 bytes each (-l:500) that is
	// 225000 bytes.
	String s = run("Client", "-l:500", "127.0.0.1:" + nPort, "100", "2.5", "50", "5", "3");
	assertTrue(s.contains("Listening on local port: " + (nPort + 1)), s);
	assertTrue(s.contains("Sending: 100 packets over 2.5ms, and 50 packets over 5.0ms [3 times]"), s);
	assertTrue(s.contains("Sent: 450 packets (225000 bytes) in "), s);
	assertTrue(s.contains("\nRecv: 450 packets (225000 bytes) in "), s);
	assertTrue(s.matches("(?s).*\nRTT: [0-9.]+, [0-9.]+ -> [0-9.]+\n.*"), s);
	String sServer = waitFor(fServer, "Recv:");
	assertTrue(sServer.contains("+/127.0.0.1:" + (nPort + 1)), sServer);
	assertTrue(sServer.contains("127.0.0.1:" + (nPort + 1) + ": Recv: 450 packets (225000 bytes)"), sServer);
    }

    @Test
    public void clientOptions() throws Exception {
	int nPort = freePort();
	server(nPort, freeTcpPort());
	// -port:1 replaces the default client port, so the nPort+1 line must be absent; -align makes
	// the time land on a 5-second boundary.
	String s = run("Client", "-align", "-1ms", "-l:16", "-port:1", "-zz", "127.0.0.1:" + nPort, "20", "10");
	assertTrue(s.contains("UNKNOWN ARG: -zz"), s);
	assertFalse(s.contains("Listening on local port: " + (nPort + 1)), s);
	assertTrue(s.matches("(?s).*Time: .*:[0-9][05]\\.[0-9]{3} \\(align=5000ms\\).*"), s);
	// -l:16 leaves no payload, so packets are 1000 bytes
	assertTrue(s.contains("\nRecv: 20 packets (20000 bytes) in "), s);
    }

    @Test
    public void usageAndMissingServer() throws Exception {
	assertTrue(run("Client", "localhost").startsWith("USAGE: java Client [-align] [-l:#] [-1ms] [-port:#] SERVER[:PORT]"));
	assertEquals("java Server CLIENT[:PORT]\n", run("Server"));
	String s = run("Client", "localhost:" + freePort(), "10", "10");
	assertTrue(s.contains("ERROR: Missing startup handshake (is server running?)"), s);
    }

    @Test
    public void bytesAndPorts() {
	byte[] buf = new byte[8];
	// The high byte 0x80 lands at offset 2, so put4 stores high byte first, and get4 restores the
	// negative int exactly.
	G.put4(buf, 2, 0x80FF0102);
	assertEquals((byte) 0x80, buf[2]);
	assertEquals(0x80FF0102, G.get4(buf, 2));
	// Besides returning the host, parseServerPort sets the server port and a client port one above
	// it.
	assertEquals("h", G.parseServerPort("h:4000", 0));
	assertEquals(4001, G.getClientPort());
	assertEquals("h", G.parseServerPort("h", 0));
	assertEquals(":5000", G.parseServerPort(":5000", 0));
	assertEquals(4000, G.getServerPort());
	G.parseServerPort("h:6000", 7);
	assertEquals(6000, G.getServerPort());
	assertEquals(0, G.getClientPort());
    }

    @Test
    public void clientInfoCounts() {
	DatagramPacket p = new DatagramPacket(new byte[100], 100, new InetSocketAddress("127.0.0.1", 9));
	ClientInfo ci = ClientInfo.get(p, true);
	assertSame(ci, ClientInfo.get(p, false));
	ci.add(p);
	ci.add(p);
	// Backdating m_tLast by just over 0.1ms closes an interval on the next add: 100 bytes is 800
	// bits in 0.0001s, or 8 Mbps, and getReport then resets the count.
	ci.m_tLast -= 100001;
	ci.add(p);
	assertEquals("Recv: 1 packets (100 bytes) in 0.1ms (8.00 Mbps)", ci.getReport());
	assertEquals(0, ci.m_nNumPackets);
	p.setData(new byte[30000]);
	ci.add(p);
	// 30000 bytes is 240000 bits in 0.1ms, giving 2400 Mbps.
	assertEquals("Recv: 1 packets (30000 bytes) in 0.1ms (2400.00 Mbps)", ci.getReport());
    }

    @Test
    public void timerSpinsOrSleeps() {
	HighResolutionTimer tmr = new HighResolutionTimer();
	tmr.spinUntil(2000000);
	assertTrue(tmr.ns() >= 2000000);
	// Clearing g_bHRT sends spinUntil down its other path; it is set back before the assertion so
	// a failure cannot leave it off.
	G.g_bHRT = false;
	tmr.reset();
	tmr.spinUntil(2500000);
	G.g_bHRT = true;
	assertTrue(tmr.ns() >= 2500000);
    }

    // END CLASS
}
