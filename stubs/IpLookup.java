import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

// ============================================================================
// IpLookup
// Stand-in for the public-address web service that Server.getExternalAddress asks. Run without a
// build as "java stubs/IpLookup.java PORT"; it answers GET /cgi-bin/ip.cgi on 127.0.0.1:PORT with
// the line "ip=" and the address the request came from.
// ============================================================================
public class IpLookup {

    public static void main(String[] args) throws IOException {
	HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
	hs.createContext("/cgi-bin/ip.cgi", ex -> {
	    byte[] buf = ("ip=" + ex.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes();
	    ex.sendResponseHeaders(200, buf.length);
	    OutputStream os = ex.getResponseBody();
	    os.write(buf);
	    os.close();
	});
	hs.start();
    }

    // END CLASS
}
