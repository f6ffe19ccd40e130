package solnotra.stubs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenJSONParser;
import solnotra.types.ZPEAssociativeArray;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZULEPackageManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One short test per network job, through the project's own classes, against stubs/StandIn.java, which this
 * class starts itself (java stubs/StandIn.java, on a free loopback port) and stops at the end. The program's
 * fixed host names reach it through the JVM's proxy settings, set here at run time for this class only
 * (loopback stays unproxied by the JVM's default http.nonProxyHosts), and its self-signed certificate is
 * trusted through a default SSLContext set here and restored afterwards. So no surefire argLine is needed.
 */
public class StandInTest {

    static final String USER = "tester";
    static final String PASSWORD = "s3cret word";
    static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    static Path work;
    static Process standIn;
    static byte[] samplePlugin;
    static String changelog;
    static String configure;
    static final Map<String, String> savedProperties = new HashMap<>();
    static SSLContext savedContext;
    static SSLSocketFactory savedFactory;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Path base = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();
        work = base.resolve("target/stand-in-test");
        for (String d : new String[]{"repo", "site", "online"}) {
            deleteTree(work.resolve(d));
        }
        Files.createDirectories(work.resolve("repo/Plugin"));
        Files.createDirectories(work.resolve("site"));
        samplePlugin = new byte[3000];
        for (int i = 0; i < samplePlugin.length; i++) {
            samplePlugin[i] = (byte) (i * 31);
        }
        Files.write(work.resolve("repo/Plugin/Sample.jar"), samplePlugin);
        configure = "#!/bin/bash\necho configured by the test\n";
        Files.writeString(work.resolve("repo/zpe_install_configure.txt"), configure);
        changelog = "Test changelog\n1.0: first line\n";
        Files.writeString(work.resolve("site/changelog.txt"), changelog);
        Files.writeString(work.resolve("site/hello.yass"),
                "function main()\n  return 6 * 7\nend function\n");

        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Path log = work.resolve("stand-in.log");
        standIn = new ProcessBuilder(java, base.resolve("stubs/StandIn.java").toString(),
                "--repo", work.resolve("repo").toString(),
                "--site", work.resolve("site").toString(),
                "--online", work.resolve("online").toString(),
                "--keystore", work.resolve("keystore.p12").toString(),
                "--port", "0",
                "--version-number", Main.VersionNumber(),
                "--user", USER, "--password", PASSWORD,
                "--max-seconds", "900")
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();

        int port = -1;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (System.nanoTime() < deadline) {
            String text = Files.exists(log) ? Files.readString(log) : "";
            Matcher m = Pattern.compile("http\\+proxy on \\S+ port=(\\d+)").matcher(text);
            if (m.find() && text.contains("StandIn ready")) {
                port = Integer.parseInt(m.group(1));
                break;
            }
            if (!standIn.isAlive()) {
                fail("the stand-in stopped: " + text);
            }
            Thread.sleep(200);
        }
        assertTrue("the stand-in did not start in time: " + Files.readString(log), port > 0);

        for (String k : PROXY_KEYS) {
            savedProperties.put(k, System.getProperty(k));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("keystore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        savedContext = SSLContext.getDefault();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            if (!standIn.waitFor(10, TimeUnit.SECONDS)) {
                standIn.destroyForcibly();
            }
        }
        for (String k : PROXY_KEYS) {
            if (savedProperties.get(k) == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, savedProperties.get(k));
            }
        }
        if (savedContext != null) {
            SSLContext.setDefault(savedContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static Object mainField(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static ZPEAssociativeArray post(String url, Map<String, String> form) throws IOException {
        return (ZPEAssociativeArray) new ZenJSONParser().ParseJSONString(HelperFunctions.MakePOSTRequest(url, form));
    }

    static Map<String, String> account(String password) {
        Map<String, String> form = new HashMap<>();
        form.put("username", USER);
        form.put("password", password);
        return form;
    }

    @Test
    public void zuleListNamesThePackagesByType() {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ZULEPackageManager.list();
        } finally {
            System.setOut(old);
        }
        String out = buffer.toString();
        assertTrue(out, out.contains("Plugin"));
        assertTrue(out, out.contains("[+] Sample.jar => 2.9 KB"));
    }

    @Test
    public void zuleInstallWritesThePackageIntoThePluginFolder() throws Exception {
        Path dir = Paths.get((String) mainField("PLUGIN_DIRECTORY"));
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve("Sample.jar"));
        assertTrue(ZULEPackageManager.install("sample.jar"));
        assertArrayEquals(samplePlugin, Files.readAllBytes(dir.resolve("Sample.jar")));
        // Not a real plug-in: later runtimes would report it on every start.
        Files.delete(dir.resolve("Sample.jar"));
    }

    @Test
    public void configureFetchesTheConfigureScriptThroughJGET() throws Exception {
        Method jget = ZULEPackageManager.class.getDeclaredMethod("JGET", String.class);
        jget.setAccessible(true);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (ReadableByteChannel channel = (ReadableByteChannel) jget.invoke(null, "zpe_install_configure.txt")) {
            ByteBuffer b = ByteBuffer.allocate(4096);
            while (channel.read(b) != -1) {
                b.flip();
                got.write(b.array(), 0, b.limit());
                b.clear();
            }
        }
        assertEquals(configure, got.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void updateCheckSaysNoUpdateForTheSameVersion() throws Exception {
        Method check = Main.class.getDeclaredMethod("CheckForUpdate");
        check.setAccessible(true);
        assertEquals(Boolean.FALSE, check.invoke(null));
    }

    @Test
    public void changelogIsReadOverHttps() {
        assertEquals(changelog, HelperFunctions.ReadString("https://www.zpe.example/projects/zpe/changelog.txt"));
    }

    @Test
    public void scriptByUrlRunsAsMainRunsIt() {
        String code = HelperFunctions.ReadString("http://www.zpe.example/projects/zpe/hello.yass");
        assertTrue(code, code.startsWith("function main()"));
        Object out = new YASSRuntimeInterpreter().Interpret(code, new Object[0]);
        assertEquals("42", String.valueOf(out));
    }

    @Test
    public void onlineLoginAcceptsTheAccountOnly() throws Exception {
        ZPEAssociativeArray ok = post("http://online.zpe.example/get.php?type=login", account(PASSWORD));
        assertEquals(1, HelperFunctions.StringToInteger(ok.get("result").toString()));
        assertNotNull(ok.get("login_token"));
        assertFalse(ok.get("login_token").toString().isEmpty());

        ZPEAssociativeArray bad = post("http://online.zpe.example/get.php?type=login", account("wrong"));
        assertEquals(0, HelperFunctions.StringToInteger(bad.get("result").toString()));
    }

    @Test
    public void onlineSaveThenOpenGivesTheTextBack() throws Exception {
        String token = post("http://online.zpe.example/get.php?type=login", account(PASSWORD)).get("login_token").toString();
        String text = "function main()\n  print(\"a & b = 100%\")\nend function\n";
        Map<String, String> save = account(PASSWORD);
        save.put("content", text);
        save.put("content_name", "round trip.yass");
        assertFalse(HelperFunctions.MakePOSTRequest("http://online.zpe.example/save.php", save).isEmpty());

        // The editor keeps the token as its password after "save login details"; the stand-in takes both.
        ZPEAssociativeArray list = post("http://online.zpe.example/get.php?type=list", account(token));
        assertEquals(1, HelperFunctions.StringToInteger(list.get("result").toString()));
        ZPEAssociativeArray files = (ZPEAssociativeArray) list.get("list");
        String id = null;
        for (Object k : files.keySet()) {
            if (((ZPEAssociativeArray) files.get(k)).get("name").toString().equals("round trip.yass")) {
                id = k.toString();
            }
        }
        assertNotNull(files.toString(), id);

        Map<String, String> open = account(token);
        open.put("id", id);
        ZPEAssociativeArray file = post("http://online.zpe.example/get.php?type=file", open);
        assertEquals(text, URLDecoder.decode(file.get("string").toString(), "UTF-8"));
    }
}
