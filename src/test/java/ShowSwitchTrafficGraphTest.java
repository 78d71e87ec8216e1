/*
 * Runs each test against a switch played by an in-process HttpServer, which answers every poll
 * with whatever the xml field holds at that moment. A test sets xml, starts a server with serve(),
 * builds parameters with page() and hosts the applet with host(); the applet then polls on its own
 * thread. sample() and awaitBars() wait for those polls and read the result, either from private
 * fields by reflection or from the pixels of a painted image. The applets, frames and servers
 * lists record what each test created, so that tearDown() can end it all afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Hosts the applet as a browser does, against a switch played by an HttpServer that serves the
 * counter XML each test writes, and checks what the applet computed: its samples or its painting.
 */
class ShowSwitchTrafficGraphTest {

	// A 450x300 applet puts the plot at x 50..450 and y 35..280.
	static final int WIDTH = 450, HEIGHT = 300, START_X = 50, STOP_X = 450, START_Y = 35, STOP_Y = 280;
	/**
	 * Pixels are matched against these exact RGB values, both for bar heights and for the label
	 * text under the plot, so a series drawn in any other shade counts as absent.
	 */
	static final Color[] SERIES = {new Color(40,148,255), Color.red, new Color(255,153,0)};
	/**
	 * The background the nomad test expects when IS_NOMAD_BACKGROUND_COLOR is 0; a flag of 1
	 * expects white.
	 */
	static final Color TEAL = new Color(204,230,230);
	/**
	 * port() assigns values to these attributes by position, so a Port element gets only as many
	 * counters as values are passed.
	 */
	static final String[] COUNTERS = {"TXUnicast", "RXUnicast", "TXMulticast", "RXMulticast",
			"TXBroadcast", "RXBroadcast", "RXCrcErrors", "RXOtherErrors", "TXErrors"};

	final List<ShowSwitchTrafficGraph> applets = new ArrayList<>();
	final List<Frame> frames = new ArrayList<>();
	final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Counts requests over all servers of a test; the stop/start test uses it to tell when polls
	 * happen.
	 */
	final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's handler threads read it while the test thread may replace it,
	 * as the stop/start test does between polls.
	 */
	volatile String xml;
	/**
	 * The query string of the most recent request, such as "port=4"; it stays null until a request
	 * arrives.
	 */
	volatile String lastQuery;

	@AfterEach
	void tearDown() {
		// Stopping the applets ends their polling; stop(0) then closes each server without waiting
		// for open exchanges.
		applets.forEach(ShowSwitchTrafficGraph::stop);
		frames.forEach(Frame::dispose);
		servers.forEach(s -> s.stop(0));
	}

	/** A counter file: the active-port mask, then Port elements built by port(). */
	static String counters(int activeLow, String... ports) {
		// The tests treat bit n-1 of activeLow as port n, so 0b11101 leaves port 2 inactive;
		// PortActiveHigh is always 0 here.
		return "<?xml version=\"1.0\"?><PortCounters><Info PortActiveLow=\"" + activeLow
				+ "\" PortActiveHigh=\"0\"/>" + String.join("", ports) + "</PortCounters>";
	}

	/** One Port element, Index first, then the counters in the order of COUNTERS. */
	static String port(int index, long... values) {
		// For example, port(2, 100, 200) yields <Port Index="2" TXUnicast="100" RXUnicast="200"/>.
		StringBuilder sb = new StringBuilder("<Port Index=\"" + index + "\"");
		for (int i = 0; i < values.length; i++) {
			sb.append(' ').append(COUNTERS[i]).append("=\"").append(values[i]).append('"');
		}
		return sb.append("/>").toString();
	}

	/**
	 * Port 0 binds a free port, and callers read the real one from getAddress(); a null ssl gives
	 * plain HTTP, and anything else gives HTTPS with that context.
	 */
	HttpServer serve(InetAddress address, int port, SSLContext ssl) throws Exception {
		InetSocketAddress at = new InetSocketAddress(address, port);
		HttpServer server = ssl == null ? HttpServer.create(at, 0) : HttpsServer.create(at, 0);
		if (ssl != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		// Only this path is handled, and the request's query is recorded. The handler reads xml on
		// every request, so each test sets xml before the applet starts polling.
		server.createContext("/xml/portCounter.xml", exchange -> {
			requests.incrementAndGet();
			lastQuery = exchange.getRequestURI().getQuery();
			byte[] body = xml.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		return server;
	}

	HttpServer serve() throws Exception {
		return serve(InetAddress.getLoopbackAddress(), 0, null);
	}

	/** The page's parameters for one view; PROTOCOL http at the given port. */
	static Map<String, String> page(int mega, int giga, int trunk, int port, int style, int serverPort) {
		Map<String, String> p = new HashMap<>();
		p.put("Style", "" + style);
		p.put("PacketCategory", "0");
		p.put("Port", "" + port);
		p.put("AllMegaPortNums", "" + mega);
		p.put("AllGigaPortNums", "" + giga);
		p.put("AllTrunkPortNums", "" + trunk);
		p.put("IS_NOMAD_BACKGROUND_COLOR", "0");
		p.put("PROTOCOL", "http");
		p.put("SERVERPORT", "" + serverPort);
		for (String label : new String[] {"Title", "Axis_X", "Axis_X_Port", "Axis_X_Unicast",
				"Axis_X_Multicast", "Axis_X_Broadcast", "Axis_X_TxError", "Axis_X_RxError", "Axis_Y"}) {
			p.put(label, label);
		}
		for (int i = 0; i < mega + giga + trunk; i++) {
			p.put("PortName" + i, "" + (i + 1));
		}
		return p;
	}

	/** Does a browser's part: stub, sized and displayable frame, init() and start(). */
	ShowSwitchTrafficGraph host(String codeBase, Map<String, String> params) throws Exception {
		URL base = new URL(codeBase);
		ShowSwitchTrafficGraph applet = new ShowSwitchTrafficGraph();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// setLayout(null) and setBounds() make the applet exactly WIDTH by HEIGHT, which the pixel
		// constants rely on. addNotify() makes the frame displayable without ever showing it.
		Frame frame = new Frame();
		frames.add(frame);
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, WIDTH, HEIGHT);
		frame.addNotify();
		applet.setVisible(false);	//as browsers did: hidden until init() is done
		applet.init();
		applet.setVisible(true);
		applet.start();
		applets.add(applet);
		return applet;
	}

	ShowSwitchTrafficGraph host(Map<String, String> params) throws Exception {
		// The code base is always the IPv4 loopback at SERVERPORT; the IPv6 test calls the other
		// host() with its own code base.
		return host("http://127.0.0.1:" + params.get("SERVERPORT") + "/", params);
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Gives up after 20 s and checks every 50 ms; fail() throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static int field(ShowSwitchTrafficGraph applet, String name) {
		return (Integer) read(applet, name);
	}

	static Object read(ShowSwitchTrafficGraph applet, String name) {
		try {
			// getDeclaredField finds only fields declared in ShowSwitchTrafficGraph itself, and
			// setAccessible lets private ones be read. A missing field fails the test as an
			// AssertionError.
			Field f = ShowSwitchTrafficGraph.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(applet);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The line views' second history sample, once taken: the three series. */
	static int[] sample(ShowSwitchTrafficGraph applet) throws InterruptedException {
		// StopIndex reaching 2 marks the second poll. Index 1 of row 0 in data1, data2 and data3
		// then holds that poll's three series.
		await(() -> field(applet, "StopIndex") >= 2, "two polls");
		int[] s = new int[3];
		for (int i = 0; i < 3; i++) {
			s[i] = ((int[][]) read(applet, "data" + (i + 1)))[0][1];
		}
		return s;
	}

	/** Paints the applet into an image on the AWT thread, as the host's repaint would. */
	static BufferedImage paint(ShowSwitchTrafficGraph applet) {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		try {
			// invokeAndWait runs paint on the AWT event thread and blocks until it returns. An
			// exception thrown by paint arrives wrapped and is rethrown as an AssertionError.
			EventQueue.invokeAndWait(() -> applet.paint(img.getGraphics()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return img;
	}

	/** Bar heights in px, [slot][series], each slot an interval-wide part of the plot. */
	static int[][] bars(BufferedImage img, int slots) {
		// Integer division: 2 slots give 200 px each, and 3 give 133 px.
		int interval = (STOP_X - START_X) / slots;
		int[][] heights = new int[slots][3];
		for (int i = 0; i < slots; i++) {
			for (int c = 0; c < 3; c++) {
				int rgb = SERIES[c].getRGB();
				// Scans the slot's columns left to right and stops at the first column whose pixel
				// at STOP_Y-1 has the series colour. From there it counts matching pixels upward,
				// to START_Y at most. A series with no bar in the slot stays 0.
				for (int x = START_X + i * interval; x < START_X + (i + 1) * interval && heights[i][c] == 0; x++) {
					for (int y = STOP_Y - 1; y >= START_Y && img.getRGB(x, y) == rgb; y--) {
						heights[i][c]++;
					}
				}
			}
		}
		return heights;
	}

	/**
	 * Waits for the bar chart to show the given series per slot, with heights in proportion to
	 * them. The largest value is a multiple of 5, so it fills the plot.
	 */
	static void awaitBars(ShowSwitchTrafficGraph applet, long[]... slots) throws InterruptedException {
		long max = 0;
		for (long[] slot : slots) {
			for (long v : slot) {
				max = Math.max(max, v);
			}
		}
		int[][] want = new int[slots.length][3];
		for (int i = 0; i < slots.length; i++) {
			for (int c = 0; c < 3; c++) {
				// Scales each value against the largest one with long arithmetic, rounding down.
				// For example, a max of 60 and a value of 40 give 245*40/60 = 163.
				want[i][c] = (int) ((STOP_Y - START_Y) * slots[i][c] / max);
			}
		}
		long end = System.currentTimeMillis() + 20000;
		// The applet polls on its own thread, so the image is repainted every 50 ms for up to 20 s
		// before the final assertion reports both sets of heights.
		int[][] got = bars(paint(applet), slots.length);
		while (!near(got, want) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			got = bars(paint(applet), slots.length);
		}
		assertTrue(near(got, want), "bar heights " + Arrays.deepToString(got) + ", want " + Arrays.deepToString(want));
	}

	/** Heights within a pixel of the wanted ones, which are rounded down. */
	static boolean near(int[][] got, int[][] want) {
		for (int i = 0; i < want.length; i++) {
			for (int c = 0; c < 3; c++) {
				if (Math.abs(got[i][c] - want[i][c]) > 1) {
					return false;
				}
			}
		}
		return true;
	}

	static boolean errorShown(ShowSwitchTrafficGraph applet) {
		BufferedImage img = paint(applet);
		// A black pixel near the top middle of the plot is taken as the graph screen. This is
		// checked first because series 2 is painted in the same pure red as the error text.
		if (img.getRGB(WIDTH / 2, START_Y + 5) == Color.black.getRGB()) {
			return false;	// the plot is drawn: graph screen
		}
		// Searches only the band of rows 110 to 159, around the middle of the applet.
		for (int y = HEIGHT / 2 - 40; y < HEIGHT / 2 + 10; y++) {
			for (int x = 0; x < WIDTH; x++) {
				if (img.getRGB(x, y) == Color.red.getRGB()) {
					return true;	// the red error text
				}
			}
		}
		return false;
	}

	@Test
	void allPortsAreSummedIntoOneSample() throws Exception {
		xml = counters(7, port(1, 10, 20, 1, 2, 3, 4), port(2, 100, 200, 10, 20, 30, 40),
				port(3, 1000, 2000, 100, 200, 300, 400));
		HttpServer server = serve();
		ShowSwitchTrafficGraph applet = host(page(2, 1, 0, 0, 0, server.getAddress().getPort()));
		// Every port is summed: unicast is 30+300+3000 = 3330, multicast 3+30+300 = 333, and
		// broadcast 7+70+700 = 777.
		assertArrayEquals(new int[] {3330, 333, 777}, sample(applet));
	}

	@Test
	void onePortShowsItsOwnHistory() throws Exception {
		xml = counters(3, port(1, 10, 20, 1, 2, 3, 4), port(2, 100, 200, 10, 20, 30, 40));
		HttpServer server = serve();
		ShowSwitchTrafficGraph applet = host(page(1, 1, 0, 2, 0, server.getAddress().getPort()));
		// Only port 2 counts: 100+200 = 300, 10+20 = 30 and 30+40 = 70.
		assertArrayEquals(new int[] {300, 30, 70}, sample(applet));
	}

	@Test
	void oneTrunkSumsThePortsTheSwitchReturnsForIt() throws Exception {
		xml = counters(15, port(1, 10, 20, 1, 2, 3, 4), port(2, 100, 200, 10, 20, 30, 40));
		HttpServer server = serve();
		ShowSwitchTrafficGraph applet = host(page(2, 1, 1, 4, 0, server.getAddress().getPort()));
		// Both served ports are summed, as 10+20+100+200 = 330 shows, and the query shows that the
		// applet asked the switch for port 4.
		assertArrayEquals(new int[] {330, 33, 77}, sample(applet));
		assertEquals("port=4", lastQuery);
	}

	@Test
	void packetCategoriesPickTxRxOrErrors() throws Exception {
		xml = counters(1, port(1, 1, 2, 3, 4, 5, 6, 7, 8, 9));
		HttpServer server = serve();
		// Category 1 wants the TX counters, category 2 the RX counters, and category 3
		// RXCrcErrors, RXOtherErrors and TXErrors, by their positions in COUNTERS.
		int[][] want = {{1, 3, 5}, {2, 4, 6}, {7, 8, 9}};
		for (int category = 1; category <= 3; category++) {
			Map<String, String> params = page(1, 0, 0, 0, 0, server.getAddress().getPort());
			params.put("PacketCategory", "" + category);
			ShowSwitchTrafficGraph applet = host(params);
			assertArrayEquals(want[category - 1], sample(applet), "category " + category);
			if (category == 3) {
				// Under the plot: series 1 and 2 (rx errors) both read Axis_X_RxError, series 3 Axis_X_TxError.
				BufferedImage img = paint(applet);
				// Counts the pixels of each series colour from three rows below the plot down to
				// the bottom edge. Two labels with the same text give equal counts.
				int[] labelPixels = new int[3];
				for (int y = STOP_Y + 3; y < HEIGHT; y++) {
					for (int x = 0; x < WIDTH; x++) {
						for (int c = 0; c < 3; c++) {
							labelPixels[c] += img.getRGB(x, y) == SERIES[c].getRGB() ? 1 : 0;
						}
					}
				}
				assertEquals(labelPixels[1], labelPixels[0], "series 1 and 2 labels");
				assertTrue(labelPixels[2] > 0, "series 3 label");
			}
		}
	}

	@Test
	void megaAndGigaBarsShowOnlyActivePorts() throws Exception {
		// Mega ports 1..3 with port 2 inactive, giga ports 4 and 5, all of them served.
		xml = counters(0b11101, port(1, 20, 20, 5, 5, 10, 0), port(2, 10, 0, 0, 0, 0, 0),
				port(3, 25, 25, 30, 30, 5, 5), port(4, 100, 0, 0, 40, 20, 0), port(5, 25, 25, 60, 0, 0, 80));
		HttpServer server = serve();
		int serverPort = server.getAddress().getPort();
		// Each slot sums TX and RX per series; for port 1 that is 20+20, 5+5 and 10+0. With Port 7
		// the wanted slots are the active mega ports 1 and 3, and with Port 8 the giga ports 4 and
		// 5.
		awaitBars(host(page(3, 2, 0, 7, 1, serverPort)), new long[] {40, 10, 10}, new long[] {50, 60, 10});
		awaitBars(host(page(3, 2, 0, 8, 1, serverPort)), new long[] {100, 40, 20}, new long[] {50, 60, 80});
	}

	@Test
	void aPortMissingFromTheCountersIsDrawnAsZero() throws Exception {
		xml = counters(7, port(1, 20, 20, 5, 5, 10, 0), port(3, 25, 25, 30, 30, 5, 5));
		HttpServer server = serve();
		ShowSwitchTrafficGraph applet = host(page(3, 0, 0, 5, 1, server.getAddress().getPort()));
		// All three ports are active, but port 2 has no Port element, so the middle slot wants all
		// zeros.
		awaitBars(applet, new long[] {40, 10, 10}, new long[] {0, 0, 0}, new long[] {50, 60, 10});
	}

	@Test
	void trunkBarsShowTheTrunkCounters() throws Exception {
		// Ports 1, 2 mega, 3 giga, 4 the trunk; only the trunk is active.
		xml = counters(0b1000, port(1, 10, 10, 30, 30, 5, 5), port(2, 1, 1, 1, 1, 1, 1),
				port(3, 2, 2, 2, 2, 2, 2), port(4, 40, 60, 20, 20, 10, 10));
		HttpServer server = serve();
		// A single slot: the trunk's 40+60, 20+20 and 10+10.
		awaitBars(host(page(2, 1, 1, 8, 1, server.getAddress().getPort())), new long[] {100, 40, 20});
	}

	@Test
	void httpsPollsASwitchWhoseKeyTheHostTrusts(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("switch.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "switch", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store.toFile())) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext serverSsl = SSLContext.getInstance("TLS");
		serverSsl.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext hostSsl = SSLContext.getInstance("TLS");
		hostSsl.init(null, tmf.getTrustManagers(), null);

		// The default socket factory is JVM-wide, so the previous one is put back in finally even
		// if the test fails.
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(hostSsl.getSocketFactory());
		try {
			xml = counters(1, port(1, 10, 20, 1, 2, 3, 4));
			HttpServer server = serve(InetAddress.getLoopbackAddress(), 0, serverSsl);
			Map<String, String> params = page(1, 0, 0, 0, 0, server.getAddress().getPort());
			params.put("PROTOCOL", "https");
			assertArrayEquals(new int[] {30, 3, 7}, sample(host(params)));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
		}
	}

	@Test
	void failedPollsShowTheErrorScreenUntilTheSwitchAnswers() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port with nothing listening when
		// the applet first polls; the server is started on it only later.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		xml = counters(1, port(1, 20, 20, 5, 5, 10, 0));
		ShowSwitchTrafficGraph applet = host(page(1, 0, 0, 3, 1, port));
		await(() -> errorShown(applet), "the error screen with nothing listening");
		serve(InetAddress.getLoopbackAddress(), port, null);
		awaitBars(applet, new long[] {40, 10, 10});

		// By now a server answers on the port, so the error screens below come only from the
		// PROTOCOL parameter.
		Map<String, String> noProtocol = page(1, 0, 0, 3, 1, port);
		noProtocol.remove("PROTOCOL");
		ShowSwitchTrafficGraph missing = host(noProtocol);
		await(() -> errorShown(missing), "the error screen without PROTOCOL");
		Map<String, String> ftp = page(1, 0, 0, 3, 1, port);
		ftp.put("PROTOCOL", "ftp");
		ShowSwitchTrafficGraph other = host(ftp);
		await(() -> errorShown(other), "the error screen with PROTOCOL=ftp");
	}

	@Test
	void aSwitchOnIpv6IsPolledWithAndWithoutAPortInTheCodeBase() throws Exception {
		xml = counters(1, port(1, 10, 20, 1, 2, 3, 4));
		// Both code bases must give the same sample, since SERVERPORT and not the code base
		// supplies the port.
		HttpServer server = serve(InetAddress.getByName("::1"), 0, null);
		int serverPort = server.getAddress().getPort();
		for (String codeBase : new String[] {"http://[::1]:" + serverPort + "/", "http://[::1]/"}) {
			assertArrayEquals(new int[] {30, 3, 7}, sample(host(codeBase, page(1, 0, 0, 0, 0, serverPort))), codeBase);
		}
	}

	@Test
	void stopEndsThePollsAndStartResumesThemOnOneThread() throws Exception {
		xml = counters(1, port(1, 20, 20, 5, 5, 10, 0));
		HttpServer server = serve();
		ShowSwitchTrafficGraph applet = host(page(1, 0, 0, 3, 1, server.getAddress().getPort()));
		awaitBars(applet, new long[] {40, 10, 10});
		await(() -> requests.get() >= 2, "the quick first polls");

		long began = System.currentTimeMillis();
		applet.stop();
		// A stop() that did not wait for the poll thread to end could let a later poll be counted
		// below.
		assertTrue(System.currentTimeMillis() - began < 2500, "stop() returns when the poll thread ends");
		int stopped = requests.get();
		Thread.sleep(1000);
		assertEquals(stopped, requests.get(), "no poll after stop()");

		xml = counters(1, port(1, 5, 5, 40, 40, 0, 20));
		applet.start();
		// The new counters give 5+5, 40+40 and 0+20.
		awaitBars(applet, new long[] {10, 80, 20});
		await(() -> requests.get() >= stopped + 2, "the quick first polls again");
		// The next poll comes 5 s after the second; a second thread would poll sooner.
		Thread.sleep(3500);
		assertEquals(stopped + 2, requests.get(), "one poll thread");
	}

	@Test
	void backgroundFollowsTheNomadFlag() throws Exception {
		xml = counters(1, port(1, 20, 20, 5, 5, 10, 0));
		HttpServer server = serve();
		for (int flag = 0; flag <= 1; flag++) {
			Map<String, String> params = page(1, 0, 0, 3, 1, server.getAddress().getPort());
			params.put("IS_NOMAD_BACKGROUND_COLOR", "" + flag);
			ShowSwitchTrafficGraph applet = host(params);
			Color want = flag == 1 ? Color.white : TEAL;
			assertEquals(want, applet.getBackground(), "applet background, flag " + flag);
			// Pixel (5,5) lies in the margin outside the plot, so it shows the painted background.
			assertEquals(want.getRGB(), paint(applet).getRGB(5, 5), "painted margin, flag " + flag);
		}
	}
}
