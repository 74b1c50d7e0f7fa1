/*
 * Shared protocol constants and helpers. Packets start with a 16-byte header holding the key at
 * byte 0 and the type at byte 4, both big-endian ints. Port settings are kept in statics that
 * parseServerPort changes, and the timing helpers use 0.1 ms ticks.
 */
import java.util.Date;

// ============================================================================
// G
// ============================================================================
public class G {

    // Protocol
    public static final int C_KEY   = 0x55445032; // key
    public static final int C_START = 100;  // client ask for start test
    public static final int C_MSG   = 101;  // msg from server
    public static final int C_TEST  = 102;  // packet from client
    public static final int C_RTT   = 103;  // packet from client
    public static final int C_END   = 199;  // client ask for report
    /**
     * makeBuffer writes only bytes 0-7, so bytes 8-15 stay zero.
     */
    public static final int C_HSIZE = 16;

    // Globals
    private static int	g_nServerPort = 3000;
    private static int	g_nClientPort = g_nServerPort+1;
    public  static boolean g_bHRT     = true; // High Resolution Timer

    // UTIL
    public static String parseServerPort(String s, int nPort) {
	int i = s.indexOf(":");
	// i > 0 means a leading colon is not parsed as a port.
	if (i > 0) {
	    setPorts(Integer.parseInt(s.substring(i+1)), nPort);
	    s = s.substring(0,i);
	}
	return s;
    }

    private static void setPorts(int nServerPort, int nPort) {
	g_nServerPort = nServerPort;
	// A nonzero nPort sets the client port to 0, so the system assigns one.
	g_nClientPort = (0 == nPort) ? (nServerPort + 1) : 0; // 0=auto assign
    }

    public static int getServerPort() { return g_nServerPort; }
    public static int getClientPort() { return g_nClientPort; }

    public static long nanoTime() {
	return System.nanoTime();
    }

    public static long tick() { return nanoTime() / 100000; } // 0.1ms

    public static long alignWait(int nAlignMS) {

	if (nAlignMS > 0) {
	    long t = System.currentTimeMillis();
	    // Rounds up to the next multiple: 12345 with a 5000 step gives 15000, and an exact
	    // multiple stays as it is.
	    long t2 = ((t + nAlignMS - 1) / nAlignMS) * nAlignMS; // round up
	    while(System.currentTimeMillis() < t2) {
		sleep(1);
	    }
	}

	return System.currentTimeMillis();
    }

    public static void sleep(long ms) {
	try {
	    if (ms > 0) {
		Thread.sleep(ms);
	    }
	} catch (InterruptedException e) {}
    }

    public static void put4(byte[] buf, int i, int n) {
	// Big-endian, so 0x01020304 is stored as 01 02 03 04.
	for(int jj=3; jj>=0; jj--) {
	    buf[i+jj] = (byte) n;
	    n = n >>> 8;
	}
    }

    public static int get4(byte[] buf, int i) {
	int n = 0;
	for(int jj=0; jj<4; jj++) {
	    // The mask undoes sign extension of negative bytes.
	    n = (n << 8) | (0xff & buf[i+jj]);
	}
	return n;
    }

    public static String formatTime(long ms) {
	Date d = new Date(ms);
	return (d.getYear()+1900) + "/" + n2(1+d.getMonth()) + "/" + n2(d.getDate()) + " " +
	    n2(d.getHours()) + ":" + n2(d.getMinutes()) + ":" + n2(d.getSeconds()) + "." +
	    n3((int)(ms % 1000));
    }

    /**
     * Keeps the last two digits with zero padding, so 7 becomes "07".
     */
    public static String n2(int n) { return "" + (n/10)%10 + (n/1)%10; }
    public static String n3(int n) { return "" + (n/100)%10 + (n/10)%10 + (n/1)%10; }

    /**
     * nLen here is the payload length only. The buffer is C_HSIZE + nLen.
     */
    public static byte[] makeBuffer(int nT, int nLen)
    {
	byte[] buf = new byte[C_HSIZE + nLen];
	put4(buf, 0, C_KEY);
	put4(buf, 4, nT);
	return buf;
    }

    public static String d2(double d)
    {
	return String.format("%.2f",d);
    }

    public static String d1(double d)
    {
	return String.format("%.1f",d);
    }

    // END CLASS
}
