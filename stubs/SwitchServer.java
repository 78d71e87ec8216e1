/*
 * Stand-in for the switch's web server, which is a device: it serves only the counters page that
 * ShowSwitchTrafficGraph polls, with the bytes of a counters XML file that the user writes.
 *
 * java stubs/SwitchServer.java ADDRESS PORT COUNTERS.xml [KEYSTORE.p12 PASSWORD]
 *
 * Listens on ADDRESS:PORT, over HTTPS when a PKCS12 keystore is given, else HTTP. GET
 * /xml/portCounter.xml, whatever its ?port=N, answers with COUNTERS.xml read afresh, so that an
 * edit of the file shows on the next poll. Any other path answers 404.
 */
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SwitchServer {

	public static void main(String[] args) throws Exception {
		if(args.length != 3 && args.length != 5){
			System.err.println("usage: java stubs/SwitchServer.java ADDRESS PORT COUNTERS.xml [KEYSTORE.p12 PASSWORD]");
			System.exit(2);
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
		Path counters = Path.of(args[2]);
		HttpServer server;
		if(args.length == 5){
			char[] password = args[4].toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try(FileInputStream in = new FileInputStream(args[3])){
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}else{
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if(!path.equals("/xml/portCounter.xml")){
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(counters);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()){
				out.write(body);
			}
		});
		server.start();
		System.out.println("serving " + counters + " on " + (args.length == 5 ? "https" : "http") + " " + server.getAddress());
	}
}
