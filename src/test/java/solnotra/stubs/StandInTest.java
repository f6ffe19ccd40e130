/*
 * Runs end-to-end checks of the features that reach the network against a separate StandIn
 * process, launched from stubs/StandIn.java and followed through its log. startStandIn lays out
 * the repository and site folders, starts the process, reads its port from the log, and then
 * points this JVM's proxy properties and default SSL context at it. stopStandIn undoes each of
 * these steps. Command-line tests go through zpe, which launches Main in a child JVM given the
 * same settings as -D options. Editor tests drive ZPEEditorMain's menus and dialogs on the FX
 * thread through menu, answer and fx, and the static fields carry the port, the sample data and
 * the saved settings between these steps.
 */
package solnotra.stubs;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import solnotra.zpe.editor.ZPEEditorMain;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs that reach the network, against stubs/StandIn.java, which this class starts itself (java
 * stubs/StandIn.java, on a free loopback port) and stops at the end. Main's modes run in a JVM of their own with
 * the proxy and trust store settings a user gives them; the editor's jobs run through its menus in this JVM (under
 * Xvfb), where the same proxy settings and a default SSLContext trusting the stand-in's certificate are set for
 * this class only and restored afterwards.
 */
public class StandInTest {

    /**
     * Passed to the process at start and typed into the editor's login dialog, so both sides agree
     * on the account.
     */
    static final String USER = "tester";
    static final String PASSWORD = "s3cret word";
    /**
     * The four properties that startStandIn overrides. Their earlier values are kept in
     * savedProperties and put back by stopStandIn.
     */
    static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    static Path work;
    static Process standIn;
    /**
     * Stays -1 until the log reports a port, and startup asserts that it is positive before any
     * test runs.
     */
    static int port = -1;
    /**
     * The bytes served as Plugin/Sample.jar. The install test compares the file it writes against
     * them.
     */
    static byte[] samplePlugin;
    static String changelog;
    /**
     * A null value records a property that was unset, which stopStandIn turns into clearProperty
     * rather than setting it to "null".
     */
    static final Map<String, String> savedProperties = new HashMap<>();
    static SSLContext savedContext;
    static SSLSocketFactory savedFactory;
    /**
     * Created once by editor() and shared by every editor test, so their menu actions all act on
     * one window.
     */
    static Stage stage;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Falls back to the working directory when no basedir property is set.
        Path base = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();
        work = base.resolve("target/stand-in-test");
        // Clears only these three folders from an earlier run, so listings see just the files
        // written below. The keystore and the log are not removed here.
        for (String d : new String[]{"repo", "site", "online"}) {
            deleteTree(work.resolve(d));
        }
        Files.createDirectories(work.resolve("repo/Plugin"));
        Files.createDirectories(work.resolve("site"));
        // 3000 bytes filled with i * 31 cut to a byte, so the content is not uniform and a shifted
        // or truncated copy fails the comparison. 3000 / 1024 ≈ 2.93, which the list test expects
        // to see as "2.9 KB".
        samplePlugin = new byte[3000];
        for (int i = 0; i < samplePlugin.length; i++) {
            samplePlugin[i] = (byte) (i * 31);
        }
        Files.write(work.resolve("repo/Plugin/Sample.jar"), samplePlugin);
        // A shell script that writes "ran" into configured.txt beside itself. The configure test
        // waits for exactly that file and text.
        Files.writeString(work.resolve("repo/zpe_install_configure.txt"), "echo ran > \"$(dirname \"$0\")/configured.txt\"\n");
        Files.writeString(work.resolve("repo/zpe_install_manual.txt"), "Test manual\n");
        changelog = "Test changelog\n1.0: first line\n";
        Files.writeString(work.resolve("site/changelog.txt"), changelog);
        // main returns 6 * 7 = 42, which the -r test expects to see as "Returned: 42".
        Files.writeString(work.resolve("site/hello.yass"),
                "function main()\n  return 6 * 7\nend function\n");

        // Uses this test's own Java installation. Passing a .java file to the launcher runs it as
        // a single-file source program.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Path log = work.resolve("stand-in.log");
        // "--port 0" lets the process choose a free port. Output and errors go to one log, which
        // serves both to find that port and as the record of requests that later tests search.
        standIn = new ProcessBuilder(java, base.resolve("stubs/StandIn.java").toString(),
                "--repo", work.resolve("repo").toString(),
                "--site", work.resolve("site").toString(),
                "--online", work.resolve("online").toString(),
                "--keystore", work.resolve("keystore.p12").toString(),
                "--port", "0",
                "--version-number", "9.9.9.9", "--version-name", "Next",
                "--user", USER, "--password", PASSWORD,
                "--max-seconds", "900")
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();

        // Polls the log every 200 ms for up to 120 s. Both the port line and the ready marker are
        // needed, so a port printed before startup finishes is not used. If the process exits, the
        // test fails at once and shows the log.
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
        // Sends this JVM's HTTP and HTTPS traffic through the process on loopback, acting as a
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));

        // The test never writes this keystore. It is the file named by --keystore, and it is read
        // only after the ready line has appeared.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("keystore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // Both the default context and HttpsURLConnection's default factory are saved and
        // replaced, because connections may take either one. stopStandIn restores both.
        savedContext = SSLContext.getDefault();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // FX objects may only be touched on the FX thread, so the window is hidden through fx.
        if (stage != null) {
            fx(() -> {
                stage.hide();
                return null;
            });
        }
        if (standIn != null) {
            // Asks the process to end first and forces it only if it is still running after 10 s.
            standIn.destroy();
            if (!standIn.waitFor(10, TimeUnit.SECONDS)) {
                standIn.destroyForcibly();
            }
        }
        // Sets back each property saved at startup, or clears it if it was unset before.
        for (String k : PROXY_KEYS) {
            if (savedProperties.get(k) == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, savedProperties.get(k));
            }
        }
        // Skipped when startup failed before the SSL settings were saved.
        if (savedContext != null) {
            SSLContext.setDefault(savedContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order visits every child before its parent, so each folder is already
                // empty when it is deleted. Files that cannot be deleted are passed over, since
                // File.delete only returns false.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Runs Main in a JVM of its own, as a user runs the jar against the stand-in, with nothing on its input. */
    static String zpe(String... args) throws Exception {
        // The child JVM does not share this JVM's System properties. user.home, the proxy and the
        // trust store are therefore passed as -D options, so Main writes under the same home
        // folder that the tests inspect.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port,
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
                "-Djavax.net.ssl.trustStore=" + work.resolve("keystore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), "solnotra.zpe.core.Main"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives end of input at once, so any prompt in Main reads nothing rather
        // than waiting.
        p.getOutputStream().close();
        // Reads all of the merged output until the child closes it, before waiting. This keeps the
        // child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // The result of waitFor is not checked, because the output has already been read to its
        // end.
        p.waitFor(30, TimeUnit.SECONDS);
        return out;
    }

    /** Runs the task on the FX thread and waits for its result. */
    static <T> T fx(Callable<T> task) throws Exception {
        // get returns the task's result, rethrows its failure wrapped in ExecutionException, or
        // throws TimeoutException after 30 s.
        FutureTask<T> f = new FutureTask<>(task);
        Platform.runLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Opens the editor once (it needs a display: run under xvfb-run). */
    static Stage editor() throws Exception {
        // Without a display, Assume marks the test skipped instead of failed.
        Assume.assumeTrue("needs a display (run under xvfb-run)",
                System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        if (stage == null) {
            // Platform.startup throws IllegalStateException once the toolkit is already running,
            // for example when the editor was opened earlier in this JVM.
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // already running
            }
            // Keeps the FX toolkit running after its last window closes, so dialogs closing
            // between tests do not shut it down.
            Platform.setImplicitExit(false);
            stage = fx(() -> {
                Stage s = new Stage();
                new ZPEEditorMain().start(s);
                return s;
            });
        }
        return stage;
    }

    /** Chooses the editor's menu item with this text; the task ends when its handler returns. */
    static FutureTask<Object> menu(String text) throws Exception {
        Stage editor = editor();
        // Searches the items of every menu in the bar with id "mainmenu" for this text. If none
        // matches, get throws and the test errors.
        MenuItem item = fx(() -> ((MenuBar) editor.getScene().lookup("#mainmenu")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get());
        // The task is returned without waiting. A handler that shows a modal dialog does not
        // return until the dialog is closed, so callers answer the dialogs first and call get
        // after that.
        FutureTask<Object> f = new FutureTask<>(item::fire, null);
        Platform.runLater(f);
        return f;
    }

    /** Waits for the dialog with this header, types into its fields (selector, text, ...) and presses the button. */
    static DialogPane answer(String header, String button, String... fields) throws Exception {
        // Tries 300 times with 100 ms between tries, which is about 30 s before the AssertionError
        // below.
        for (int i = 0; i < 300; i++) {
            DialogPane pane = fx(() -> {
                // Runs on the FX thread and finds the showing window whose root is a DialogPane
                // with this header text.
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                            && header.equals(((DialogPane) w.getScene().getRoot()).getHeaderText())) {
                        DialogPane d = (DialogPane) w.getScene().getRoot();
                        // fields alternates a lookup selector with the text to type into it.
                        for (int k = 0; k < fields.length; k += 2) {
                            ((TextField) d.lookup(fields[k])).setText(fields[k + 1]);
                        }
                        // The button is chosen by its label. get throws if the dialog has no such
                        // button.
                        ButtonType b = d.getButtonTypes().stream().filter(t -> t.getText().equals(button)).findFirst().get();
                        ((Button) d.lookupButton(b)).fire();
                        // Returns the pane so the caller can read its content after the dialog has
                        // closed.
                        return d;
                    }
                }
                return null;
            });
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog \"" + header + "\" was shown");
    }

    @Test
    public void zuleListNamesThePackagesByType() throws Exception {
        String out = zpe("--zule", "list");
        // The list groups packages under their folder name, and the 3000-byte sample is shown as
        // 2.9 KB.
        assertTrue(out, out.contains("Plugin\n  [+] Sample.jar => 2.9 KB"));
    }

    @Test
    public void zuleInstallWritesThePackageIntoThePluginFolder() throws Exception {
        Path jar = Paths.get(System.getProperty("user.home"), ".zpe_tools", "plugins", "Sample.jar");
        // Deleted first so that the assertion can only see a file written by this run.
        Files.deleteIfExists(jar);
        String out = zpe("--zule", "install", "sample.jar");
        assertArrayEquals(out, samplePlugin, Files.readAllBytes(jar));
        // Not a real plug-in: later runtimes would report it on every start.
        Files.delete(jar);
        // The log must record the install request sent through the proxy.
        assertTrue(Files.readString(work.resolve("stand-in.log")).contains("GET https://packages.zule.example/?command=install"));
    }

    @Test
    public void zuleInstallOfAnEmptyReplyWritesNoFile() throws Exception {
        // A zero-byte package in a Library folder, whose installed copy would be placed under
        // zpe-libraries.
        Path empty = Files.createDirectories(work.resolve("repo/Library")).resolve("Empty.jar");
        Path installed = Paths.get(System.getProperty("user.home"), ".zpe_tools", "zpe-libraries", "Empty.jar");
        Files.deleteIfExists(installed);
        Files.write(empty, new byte[0]);
        try {
            String out = zpe("--zule", "install", "Empty.jar");
            // An empty reply must be reported as a missing file, and nothing may be written.
            assertTrue(out, out.contains("No such file found in the ZULE repository.") && !out.contains("Written file to"));
            assertTrue(!Files.exists(installed));
        } finally {
            // Removed even if the test fails, so later list runs do not see it.
            Files.delete(empty);
        }
    }

    @Test
    public void zuleListWithoutTheRepositorySaysSo() throws Exception {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Binds a free port and closes it at once, so nothing is listening there and connecting to
        // that proxy port fails. The real port is set back in finally.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        // list runs in this JVM, so what it prints is captured by swapping System.out.
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            solnotra.zpe.core.ZULEPackageManager.list();
        } finally {
            System.setOut(old);
            System.setProperty("http.proxyPort", Integer.toString(port));
        }
        assertTrue(bytes.toString(), bytes.toString().contains("The ZULE repository could not be reached."));
    }

    @Test
    public void configureWritesTheScriptAndManualAndRunsTheScript() throws Exception {
        Path tools = Paths.get(System.getProperty("user.home"), ".zpe_tools");
        Files.deleteIfExists(tools.resolve("manual.txt"));
        Files.deleteIfExists(tools.resolve("configured.txt"));
        String out = zpe("--configure");
        assertEquals(out, "Test manual\n", Files.readString(tools.resolve("manual.txt")));
        // The script may finish after Main has returned, so the test polls up to 100 times at 100
        // ms.
        for (int i = 0; i < 100 && !Files.exists(tools.resolve("configured.txt")); i++) {
            Thread.sleep(100);
        }
        assertEquals(out, "ran\n", Files.readString(tools.resolve("configured.txt")));
    }

    @Test
    public void updateReportsTheHigherVersionOffered() throws Exception {
        String out = zpe("--update");
        assertTrue(out, out.contains("Version 9.9.9.9 (\"Next\") is now available to download."));
    }

    @Test
    public void scriptByHttpsUrlRuns() throws Exception {
        String out = zpe("-r", "https://www.zpe.example/projects/zpe/hello.yass");
        assertTrue(out, out.contains("Returned: 42"));
    }

    @Test
    public void editorShowsTheChangelog() throws Exception {
        FutureTask<Object> about = menu("About");
        // Pressing "Changelog" in the About dialog opens the changelog dialog. The About handler
        // returns only after both have been closed.
        answer("About YASS Editor", "Changelog");
        DialogPane shown = answer("ZPE/YASS Changelog", "OK");
        about.get(30, TimeUnit.SECONDS);
        // The expandable content's text area must hold exactly the text written to
        // site/changelog.txt.
        assertEquals(changelog, fx(() -> ((TextArea) shown.getExpandableContent().lookup(".text-area")).getText()));
    }

    @Test
    public void editorLogsInSavesOnlineAndOpensTheFileAgain() throws Exception {
        String text = "function main()\n  print(\"a & b = 100%\")\nend function\n";
        Stage editor = editor();
        TextArea code = fx(() -> (TextArea) editor.getScene().lookup("#code_area"));
        FutureTask<Object> login = menu("Login");
        // Fills the #username and #password fields and presses Login.
        answer("Password", "Login", "#username", USER, "#password", PASSWORD);
        answer("Log in successful", "OK");
        answer("Save login details?", "No");
        login.get(30, TimeUnit.SECONDS);

        fx(() -> {
            code.setText(text);
            return null;
        });
        FutureTask<Object> save = menu("Save online...");
        // ".text-field" finds the dialog's first text field. The file name contains a space.
        answer("Save file name", "OK", ".text-field", "round trip.yass");
        answer("File saved successfully", "OK");
        save.get(30, TimeUnit.SECONDS);

        fx(() -> {
            // Clearing the area means the comparison below can only pass if the text comes back
            // from the online open.
            code.setText("");
            return null;
        });
        FutureTask<Object> open = menu("Open online...");
        // Accepts the dialog's default selection, which is expected to be the file saved above.
        answer("Select a file", "OK");
        open.get(30, TimeUnit.SECONDS);
        assertEquals(text, fx(code::getText));
        String log = Files.readString(work.resolve("stand-in.log"));
        // The login must be a POST over HTTPS, and no plain-HTTP request to the online host may
        // appear anywhere in the log.
        assertTrue("the login goes over https: " + log, log.contains("POST https://online.zpe.example/get.php?type=login")
                && !log.contains("http://online.zpe.example"));
    }
}
