package solnotra.zpe.zen;

import org.junit.BeforeClass;
import org.junit.Test;

import org.mindrot.jbcrypt.BCrypt;
import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The remote shell, the web page parser and the web server, on loopback, as Main starts them.
 */
public class ZenTest {

	@BeforeClass
	public static void start() {
		new YASSRuntimeInterpreter();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void remoteShellWithAPasswordRunsCommandsAndRefusesAWrongOne() throws Exception {
		int port = freePort();
		Thread server = new Thread(() -> new ZENServer(false, new YASSRuntimeInterpreter()).Start(port, 3, "pw"));
		server.setDaemon(true);
		server.start();
		Thread.sleep(500);
		try {
			ZENClient client = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
			client.OpenConnection();
			assertEquals("42", client.SendCommand("return 6 * 7"));
			// The server opens its socket anew for each client.
			Thread.sleep(300);

			client = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
			client.OpenConnection();
			assertTrue(client.SendCommand("return $x->y").toString().contains("Type not structure"));
			Thread.sleep(300);

			client = new ZENClient("localhost", "wrong", port, new YASSRuntimeInterpreter());
			try {
				client.OpenConnection();
				fail("a wrong password was accepted");
			} catch (UnknownHostException e) {
				assertEquals("Connection refused.", e.getMessage());
			}
		} finally {
			Main.PERMISSION_LEVEL = 3;
		}
	}

	@Test
	public void pageParserRunsEachBlockInPlaceAndSharesTheGlobals() {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			new ZENWebParser().Parse("<p>a</p>\n<?ywp\n$n = 2\nprint(\"<b>\" & $n & \"</b>\")\nywp?>\n<i>x</i> <?ywp print($n + 1) ywp?>\n</html>", new HashMap<>());
		} finally {
			System.setOut(old);
		}
		String out = bytes.toString().replace(Main.NEW_LINE, "\n");
		assertTrue(out, out.startsWith("<p>a</p>\n<b>2</b>\n\n<i>x</i>\n3\n\n</html><!--Parse Time:"));
	}

	@Test
	public void webServerServesFilesPagesIndexesHomeAnd404() throws Exception {
		File root = Files.createTempDirectory("www").toFile();
		Files.writeString(new File(root, "s.html").toPath(), "<p>static</p>");
		Files.writeString(new File(root, "p.ywp").toPath(), "<?ywp print(\"script=\" & $_SERVER->script) ywp?>");
		new File(root, "sub").mkdir();
		Files.writeString(new File(root, "sub/index.html").toPath(), "sub index");
		int port = freePort();
		ZENWebServer server = new ZENWebServer(port, root.getPath());
		server.StartServer();
		try {
			String base = "http://localhost:" + port;
			assertEquals("<p>static</p>", read(base + "/s.html"));
			assertTrue(read(base + "/p.ywp").contains("script=" + root.getPath() + "/p.ywp"));
			assertEquals("sub index", read(base + "/sub"));
			assertTrue(read(base + "/").contains("The ZEN Web Server is running."));
			assertTrue(error(base + "/missing", 404).contains("error 404"));
		} finally {
			server.StopServer();
		}
	}

	@Test(timeout = 20000)
	public void droppedClientLeavesTheServerToTheNextAndPagesKeepHeaderFooterAndOtherBlocks() throws Exception {
		int port = freePort();
		Thread server = new Thread(() -> new ZENServer(false, new YASSRuntimeInterpreter()).Start(port, 3, "pw"));
		server.setDaemon(true);
		server.start();
		Thread.sleep(500);
		// A client that drops without close_connection leaves the server to the next one.
		ZENClient dropped = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
		dropped.OpenConnection();
		dropped.socket.close();
		Thread.sleep(300);
		ZENClient client = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
		client.OpenConnection();
		assertEquals("1", client.SendCommand("return 1"));

		// -z without -p serves the document root with the header and footer; <?xml stays as written.
		File root = Files.createTempDirectory("www").toFile();
		Files.writeString(new File(root, "p.ywp").toPath(), "<?ywp print(\"page\") ywp?>");
		Files.writeString(new File(root, "h.txt").toPath(), "<?xml version=\"1.0\"?>");
		Files.writeString(new File(root, "f.txt").toPath(), "<footer/>");
		Main.DOCUMENT_ROOT = root.getPath();
		int web = freePort();
		Main.main(new String[]{"-z", "" + web, "-header", root + "/h.txt", "-footer", root + "/f.txt", "--silent"});
		String page = read("http://localhost:" + web + "/p.ywp");
		assertTrue(page, page.contains("page") && page.contains("<footer/>"));
		assertTrue(page, page.startsWith("<?xml version=\"1.0\"?><!--Parse Time:"));
	}

	static String read(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes());
	}

	static String error(String url, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(status, c.getResponseCode());
		return new String(c.getErrorStream().readAllBytes());
	}

	@Test
	public void webServerLeavesTheQueryOutOfTheFileName() throws Exception {
		File root = Files.createTempDirectory("www").toFile();
		Files.writeString(new File(root, "s.html").toPath(), "<p>static</p>");
		int port = freePort();
		ZENWebServer server = new ZENWebServer(port, root.getPath());
		server.StartServer();
		try {
			assertEquals("<p>static</p>", read("http://localhost:" + port + "/s.html?page=2"));
		} finally {
			server.StopServer();
		}
	}

	@Test(timeout = 30000)
	public void serverReadsShortLinesAndClosesAClientThatLeavesBeforeLogin() throws Exception {
		int port = freePort();
		Thread server = new Thread(() -> new ZENServer(false, new YASSRuntimeInterpreter()).Start(port, 3, "pw"));
		server.setDaemon(true);
		server.start();
		Thread.sleep(500);
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			BufferedReader in = login(s);
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("ok");
			out.println("pwd:" + BCrypt.hashpw(HelperFunctions.Pad("pw", 16), BCrypt.gensalt()));
			assertEquals("svr:ready", in.readLine());
			out.println(HelperFunctions.encrypt(HelperFunctions.Pad("pw", 16), HelperFunctions.Pad("pw", 16), "clt:close_connection"));
		}
		Thread.sleep(300);
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			BufferedReader in = login(s);
			s.shutdownOutput();
			assertEquals(null, in.readLine());
		}
	}

	static BufferedReader login(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		new PrintWriter(s.getOutputStream(), true).println("clt:open_connection");
		while (!"svr:password".equals(in.readLine())) {
		}
		return in;
	}

	@Test(timeout = 30000)
	public void clientClosesItsSocketEndsWhenTheServerDoesAndRefusesAnEmptyPassword() throws Exception {
		int port = freePort();
		Thread server = new Thread(() -> new ZENServer(false, new YASSRuntimeInterpreter()).Start(port, 3, "pw"));
		server.setDaemon(true);
		server.start();
		Thread.sleep(500);
		InputStream stdin = System.in;
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ZENClient client = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
			client.OpenConnection();
			assertEquals("1", client.SendCommand("return 1"));
			assertTrue(client.socket.isClosed());
			Thread.sleep(300);

			client = new ZENClient("localhost", "", port, new YASSRuntimeInterpreter());
			try {
				client.OpenConnection();
				fail("an empty password was accepted");
			} catch (UnknownHostException e) {
				assertTrue(client.socket.isClosed());
			}
			Thread.sleep(300);

			// The prompt reads "return 2", then the end of its input; the server then closes the connection.
			System.setIn(new ByteArrayInputStream("return 2\n".getBytes()));
			System.setOut(new PrintStream(bytes, true));
			client = new ZENClient("localhost", "pw", port, new YASSRuntimeInterpreter());
			client.OpenPersistentConnection();
			assertTrue(client.socket.isClosed());
		} finally {
			System.setIn(stdin);
			System.setOut(old);
		}
		assertTrue(bytes.toString(), bytes.toString().contains("Connection has been terminated."));
	}

	@Test(timeout = 20000)
	public void serverOnAPortInUseReturns() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			new ZENServer(false, new YASSRuntimeInterpreter()).Start(taken.getLocalPort(), 3, "pw");
		}
	}
}
