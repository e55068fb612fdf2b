/*
 * Drives the program end to end against an HttpServer on a free loopback port that serves files
 * from stubs/site and records each request URI. Each job test starts the program through main()
 * with command-line options, fills the fields, presses buttons through dispatched ActionEvents,
 * then joins the search thread before checking rows, status text and the recorded requests. The
 * static server, requests and delay are shared by every test, so requests is cleared before each
 * test and every frame is disposed after it. The last tests call SearchPages members directly.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of ../shared/JOBS.md, driven through main() and the window, against stubs/site
// served from 127.0.0.1; then the rules of SearchPages that they rest on

public class HomePageSearchTest {
	static HttpServer server;
	/**
	 * A Vector, whose methods are synchronized, because requests are added on server threads and
	 * read on the test thread.
	 */
	static Vector requests = new Vector(); // Every request line's URI, in order
	/**
	 * Volatile so the server's handler threads see the value the test thread sets.
	 */
	static volatile int delay = 0; // Milliseconds before each answer

	@BeforeClass
	public static void serveSite() throws Exception {
		// Port 0 lets the system pick a free port; site() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HomePageSearchTest::answer);
		server.start();
	}

	static void answer(HttpExchange exchange) throws java.io.IOException {
		requests.addElement(exchange.getRequestURI().toString());
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		File file = new File("stubs/site", exchange.getRequestURI().getPath());
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		// A missing file gets 404, and an empty body is sent with length -1, which HttpServer
		// takes as no body.
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@AfterClass
	public static void stopSite() {
		server.stop(0);
	}

	@Before
	public void clearRequests() {
		requests.removeAllElements();
	}

	@After
	public void closeWindows() {
		// Leaves no frames behind, so the next open() finds the one it creates as the last frame.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	static String site() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static String closedPort() throws Exception {
		// Binds a free port and closes it at once, so the URL refuses connections; this gives the
		// connect failure and forces reading through -ip.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	// Start the program as a user does and return its window
	static HomePageSearch open(String... args) {
		HomePageSearch.main(args);
		Frame[] frames = Frame.getFrames();
		// Takes the newest frame, the one main() just showed.
		return (HomePageSearch) frames[frames.length - 1];
	}

	static void press(Button button) {
		// dispatchEvent runs the listener on the calling thread, so startSearch has run before
		// press returns.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	// Type the text, press Search and wait for the search to end; return the rows
	static java.util.List<String> search(HomePageSearch app, String text) throws Exception {
		app.textToFind.setText(text);
		press(app.search);
		// searchPages is still null when the first search fails its checks; after a failed later
		// search, join waits on the earlier thread, which has already ended.
		if (app.searchPages != null)
			app.searchPages.join(10000);
		return Arrays.asList(app.results.getItems());
	}

	@Test
	public void job1OpensTheWindow() {
		HomePageSearch app = open();
		assertTrue(app.isShowing());
		assertTrue(app.search.isEnabled());
		assertFalse(app.abort.isEnabled());
		assertNull(app.server);
	}

	@Test
	public void job2ListsThePagesWithMatches() throws Exception {
		HomePageSearch app = open("-server", site());
		// Six rows whose counts add to 1+2+1+1+1+1 = 7, the status below; only the index page row
		// carries the full site URL.
		assertEquals(Arrays.asList("Acme Home Page | " + site() + "index.html | 1", "Products | products.html | 2",
			"About Acme | about.htm | 1", "Extras | extra.html | 1", "Prices | prices.html | 1", "Latest News | main.html | 1"),
			search(app, "widget"));
		assertEquals("7 matches found", app.statusArea.getText());
		search(app, "blue");
		// One match uses the singular form; none gives an empty list and its own message.
		assertEquals("1 match found", app.statusArea.getText());
		assertEquals(Arrays.asList(), search(app, "zebra"));
		assertEquals("No matches found", app.statusArea.getText());
		// A page that ends inside its title is still searched, and each page's stream is closed
		boolean[] closed = { false };
		java.io.InputStream page = new java.io.ByteArrayInputStream("<HTML><TITLE>Acme\n".getBytes()) {
			public void close() {
				closed[0] = true;
			}
		};
		// Called on the test thread, so closed[0] is set by the time searchPage returns.
		new SearchPages(app, "acme", "widget", 50).searchPage(new java.io.DataInputStream(page), "open.html");
		assertTrue(closed[0]);
	}

	@Test
	public void job3VerboseListsTheLines() throws Exception {
		HomePageSearch app = open("-server", site());
		app.verboseBox.setState(true);
		java.util.List<String> rows = search(app, "widget");
		// Verbose gives a row for each matching line, so the 7 matches of job2 give 7 rows.
		assertEquals(7, rows.size());
		assertTrue(rows.contains("Prices | prices.html | A widget costs five pounds"));
	}

	@Test
	public void job4MatchCaseAndWholeWord() throws Exception {
		HomePageSearch app = open("-server", site());
		app.matchCaseBox.setState(true);
		search(app, "widget");
		// Trace: match case gives 5, adding whole word gives 4, whole word alone gives 5.
		assertEquals("5 matches found", app.statusArea.getText());
		app.matchWordBox.setState(true);
		search(app, "widget");
		assertEquals("4 matches found", app.statusArea.getText());
		app.matchCaseBox.setState(false);
		search(app, "widget");
		assertEquals("5 matches found", app.statusArea.getText());
	}

	@Test
	public void job5StopsAtThePageLimit() throws Exception {
		HomePageSearch app = open("-server", site());
		app.maxPages.setText("2");
		search(app, "widget");
		// With a limit of 2 only two pages are counted, and the index page is not among them.
		assertEquals(Arrays.asList("products.html", "about.htm"), app.pages);
		// The page being read when the limit is reached still lists its matches
		app.maxPages.setText("1");
		assertTrue(search(app, "widget").contains("Products | products.html | 2"));
	}

	@Test
	public void job6ReadsTheChosenServerAndIndexPage() throws Exception {
		HomePageSearch app = open("-server", site(), "-index", "menu.html");
		assertTrue(search(app, "widget").contains("Products | products.html | 2"));
		// The chosen index page is the first request and index.html is never asked for.
		assertEquals("/menu.html", requests.firstElement());
		assertFalse(requests.contains("/index.html"));
		// Without -server the site is www.NAME.demon.co.uk, reached here through a proxy on 127.0.0.1
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			app = open();
			app.siteName.setText("acme");
			search(app, "widget");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertTrue(requests.contains("http://www.acme.demon.co.uk/index.html"));
		assertTrue(requests.contains("http://www.acme.demon.co.uk/main.html"));
		assertEquals("7 matches found", app.statusArea.getText());
	}

	@Test
	public void job7ReadsFromTheProxyAddress() throws Exception {
		// The -server port is closed, so 7 matches shows every page was read through the -ip
		// address.
		HomePageSearch app = open("-server", closedPort(), "-ip", "127.0.0.1:" + server.getAddress().getPort());
		search(app, "widget");
		assertEquals("7 matches found", app.statusArea.getText());
	}

	@Test
	public void job8AbortEndsTheSearch() throws Exception {
		HomePageSearch app = open("-server", site());
		// Each answer waits 300 ms so the abort lands mid-search; reset in finally so later tests
		// run at full speed.
		delay = 300;
		try {
			app.textToFind.setText("widget");
			press(app.search);
			assertTrue(app.abort.isEnabled());
			// Waits for a counted page, so abort is not pressed before the thread has begun.
			while (app.getTotalPages() == 0)
				Thread.sleep(10);
			press(app.abort);
			app.searchPages.join(10000);
		} finally {
			delay = 0;
		}
		// Fewer than 3 counted pages shows the search was cut short.
		assertTrue(app.getTotalPages() < 3);
		assertTrue(app.search.isEnabled());
		assertFalse(app.abort.isEnabled());
	}

	@Test
	public void job9DebugPrintsEachLink() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the debug printing; System.out is restored in finally even if the search fails.
		System.setOut(new PrintStream(printed, true));
		try {
			search(open("-server", site(), "-debug"), "widget");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Found link products.html"));
		assertTrue(printed.toString().contains("Found link main.html"));
	}

	// Also the test of run() keeping "Cannot connect to server"
	@Test
	public void job10Mistakes() throws Exception {
		HomePageSearch app = open("-server", closedPort());
		search(app, "widget");
		assertEquals("Cannot connect to server", app.statusArea.getText());
		app = open("-server", site());
		search(app, "");
		assertEquals("Enter the text to find", app.statusArea.getText());
		app.maxPages.setText("many");
		search(app, "widget");
		assertEquals("Max pages must be a whole number", app.statusArea.getText());
		// No thread was started by either rejected search, and the closed port took no request
		// from the test server.
		assertNull(app.searchPages);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void linksComeFromQuotedHrefAndFrameTags() {
		SearchPages pages = new SearchPages(new HomePageSearch(), "acme", "widget", 50);
		String[] lines = { "<A HREF=\"a.html\">A</A>", "<a href='b.htm'>B</a>", "<FRAME SRC=\"c.html\">",
			"<FRAME NAME='main' SRC='d.html'>", "<P>No link</P>" };
		String[] links = { "a.html", "b.htm", "c.html", "d.html", null };
		for (int i = 0; i < lines.length; i++)
			assertEquals(links[i], pages.parseForLink(lines[i].toUpperCase(), lines[i]));
	}

	@Test
	public void checkLinkSkipsAnchorsOtherProtocolsTheIndexOtherServersAndOtherFiles() {
		HomePageSearch app = new HomePageSearch();
		app.server = site();
		SearchPages pages = new SearchPages(app, "acme", "widget", 50);
		app.incrementPages("products.html");
		String[] skipped = { "#top", "products.html#top", "mailto:sales@acme.html", "ftp:files.html", "news:acme.html",
			"index.html", "INDEX.HTM", "http://www.example.com/other.html", "logo.gif" };
		for (int i = 0; i < skipped.length; i++)
			pages.checkLink(skipped[i]);
		// products.html was counted by hand, so a count still of 1 and no requests show none of
		// the nine links was followed.
		assertEquals(1, app.getTotalPages());
		assertTrue(requests.isEmpty());
	}

	// Behind a proxy a full http link to the proxy address is read as it stands
	@Test
	public void proxyAddressReplacesOnlyRelativeLinks() throws Exception {
		HomePageSearch app = new HomePageSearch();
		app.server = closedPort();
		app.IPAddress = "127.0.0.1:" + server.getAddress().getPort();
		SearchPages pages = new SearchPages(app, "acme", "widget", 50);
		pages.proxyDetected = true;
		// Sets the state a search reaches after the index page, with a proxy in use.
		pages.topLevelSearch = pages.SEARCH_OTHER_PAGES;
		pages.checkLink(site() + "prices.html");
		// prices.html was read through the proxy address and then extra.html, a link found inside
		// it, was followed.
		assertEquals(Arrays.asList("/prices.html", "/extra.html"), requests);
	}
}
