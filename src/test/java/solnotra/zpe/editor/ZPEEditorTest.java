/*
 * Drives one editor window, made once for the class, through its controller on the FX thread.
 * Tests run in name order, a_ to l_, and share the same stage, code area and temp folder. Actions
 * that block on dialogs are started with async; the test thread then finds each dialog by header,
 * fills and presses it through fx, and waits on the returned future. Runs that print into the
 * console are polled with waitFor, and System.out and System.err are restored afterwards. The
 * Swing quickfire window is driven separately on the event dispatch thread.
 */
package solnotra.zpe.editor;

import static javafx.scene.input.KeyCombination.ModifierValue.DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Stage;
import javafx.stage.Window;
import solnotra.HelperFunctions;
import solnotra.zpe.gui.CommandWindow;

/**
 * The editor's main jobs, done through its controller on the FX thread (run under Xvfb), and the
 * quickfire window. Dialogs are answered the way a user would: the JavaFX ones through their
 * buttons, the native file choosers by typing a path into them with xdotool.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZPEEditorTest {

    /**
     * Upper bound for every FX call, dialog search, wait loop and xdotool call, in seconds.
     */
    private static final long WAIT_SECONDS = 30;
    /**
     * Used by the open, save, run, analyse and compile tests. Its printed text is what the console
     * checks look for.
     */
    private static final String PROGRAM = "function main()\n  print(\"hello from the editor\")\nend function\n";

    private static Stage stage;
    /**
     * Made once in openEditor and used by every test. Later tests rely on the state earlier ones
     * leave, such as runtime arguments and last_open.
     */
    private static ZPEEditorController controller;
    private static TextArea code;
    private static File dir;
    /**
     * Kept so tests that run a program can put the streams back in finally, whatever the console
     * did with them.
     */
    private static PrintStream originalOut;
    private static PrintStream originalErr;

    @BeforeClass
    public static void openEditor() throws Exception {
        // Skips the whole class, not just fails it, when there is no display.
        Assume.assumeTrue("needs a display (run under xvfb-run)",
                System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        originalOut = System.out;
        originalErr = System.err;
        dir = Files.createTempDirectory("zpeeditortest").toFile();

        CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException if the FX toolkit is already running
            // in this JVM. The latch is then released by hand.
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // Without this, hiding the last window would end the FX runtime, which the later tests
        // still need.
        Platform.setImplicitExit(false);

        controller = fx(() -> {
            stage = new Stage();
            ZPEEditorController c = ZPEEditorMain.CreateEditor(stage);
            stage.show();
            return c;
        });
        // The code area is found by id, and all tests write and read the program through it.
        code = fx(() -> (TextArea) stage.getScene().lookup("#code_area"));
        assertNotNull(code);
    }

    @AfterClass
    public static void closeEditor() throws Exception {
        // Both guards cover the case where the assumption skipped openEditor before these fields
        // were set.
        if (originalOut != null) {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
        if (stage != null) {
            fx(() -> {
                // Copied first, because hiding windows changes the live window list during the
                // loop.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    w.hide();
                }
                return null;
            });
        }
    }

    @Test
    public void a_startupFillsTheMenus() throws Exception {
        // At least eight menus, and a Commands menu holding at least one item.
        int menus = fx(() -> ((javafx.scene.control.MenuBar) stage.getScene().lookup("#mainmenu")).getMenus().size());
        assertTrue(menus >= 8);
        int commands = fx(() -> ((javafx.scene.control.MenuBar) stage.getScene().lookup("#mainmenu")).getMenus()
                .stream().filter(m -> "Commands".equals(m.getText())).findFirst().get().getItems().size());
        assertTrue("the Commands menu is filled from the built-in commands", commands > 0);
    }

    @Test
    public void b_openFile() throws Exception {
        assumeXdotool();
        File f = new File(dir, "open.yas");
        Files.write(f.toPath(), PROGRAM.getBytes(StandardCharsets.UTF_8));

        // open blocks on the native chooser, so it runs through async. This thread types the path,
        // then waits for open to finish.
        CompletableFuture<Void> done = async(controller::open);
        answerFileChooser(f.getAbsolutePath());
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);

        assertEquals(PROGRAM, fx(code::getText));
        assertEquals(f.getAbsolutePath(), controller.last_open);
    }

    @Test
    public void c_save() throws Exception {
        File f = new File(dir, "save.yas");
        fx(() -> {
            code.setText(PROGRAM);
            // last_open is set before save, and the test expects the file written there without
            // any chooser.
            controller.last_open = f.getAbsolutePath();
            controller.save();
            return null;
        });
        assertEquals(PROGRAM, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void d_runShowsOutputInTheConsole() throws Exception {
        try {
            fx(() -> {
                code.setText(PROGRAM);
                controller.run();
                return null;
            });
            // run creates the console window's controller and stage. The output arrives later, so
            // it is polled, not read once.
            assertNotNull(controller.consoleWindowController);
            TextArea console = fx(() -> (TextArea) controller.consoleStage.getScene().lookup("#console_out"));
            waitFor("the program's output in the console", () -> console.getText().contains("hello from the editor"));

            fx(() -> {
                // clearconsole must leave the console empty before rerun, so the second waitFor
                // proves the program ran again.
                controller.consoleWindowController.clearconsole();
                return null;
            });
            assertEquals("", fx(console::getText));
            fx(() -> {
                controller.consoleWindowController.rerun();
                return null;
            });
            waitFor("the output again after rerun", () -> console.getText().contains("hello from the editor"));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
    }

    @Test
    public void e_analyse() throws Exception {
        fx(() -> {
            code.setText(PROGRAM);
            return null;
        });
        CompletableFuture<Void> done = async(controller::analyse);
        // The content text is read before pressing OK, while the dialog is still open.
        DialogPane result = dialog("Code validation result");
        String text = fx(result::getContentText);
        press(result, true);
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        assertEquals("Code is valid.", text);
    }

    @Test
    public void f_compileWritesAZen() throws Exception {
        assumeXdotool();
        File out = new File(dir, "compiled.zen");
        fx(() -> {
            code.setText(PROGRAM);
            return null;
        });

        CompletableFuture<Void> done = async(controller::compile);
        answerFileChooser(out.getAbsolutePath());
        // The chooser comes first, then the name dialog. The success alert is looked for only
        // after compile's action has returned.
        DialogPane name = dialog("Insert a name for the compiled script. This will be used if it is imported or translated.");
        type(name, "compiled");
        press(name, true);
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);

        DialogPane alert = dialog("ZEN compile success");
        press(alert, true);
        assertTrue(out + " was written", out.isFile() && out.length() > 0);
    }

    @Test
    public void g_searchAndReplace() throws Exception {
        fx(() -> {
            code.setText("one two one");
            return null;
        });
        // Two dialogs in order, search term then replacement. Both occurrences of "one" must be
        // replaced.
        CompletableFuture<Void> done = async(controller::searchandreplace);
        DialogPane search = dialog("Search term");
        type(search, "one");
        press(search, true);
        DialogPane replace = dialog("Replace with");
        type(replace, "three");
        press(replace, true);
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        assertEquals("three two three", fx(code::getText));
    }

    @Test
    public void h_exitWritesGuiProperties() throws Exception {
        File props = new File(System.getProperty("user.home"), ".zpe_tools/gui.properties");
        // Deleted first, so its presence at the question proves doExit wrote it before asking.
        props.delete();

        CompletableFuture<Void> done = async(controller::doExit);
        DialogPane quit = dialog("Quit ZPE?");
        assertTrue("gui.properties is written before the question", props.isFile());
        // Answering No keeps the editor open for the tests that follow.
        press(quit, false); // "No": the editor stays open
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);

        String saved = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("width=") && saved.contains("clear_console_auto="));
        assertTrue(fx(stage::isShowing));
    }

    @Test
    public void i_quickfireWindowRunsACommand() throws Exception {
        // One-element arrays let the event-thread lambda hand the window and output area back to
        // this thread.
        CommandWindow[] window = new CommandWindow[1];
        JTextArea[] output = new JTextArea[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                window[0] = new CommandWindow();
                window[0].setVisible(true);
                JTextField field = find(window[0].getContentPane(), JTextField.class);
                output[0] = find(window[0].getContentPane(), JTextArea.class);
                field.setText("echo \"quickfire works\"");
                // The field is sent a key release of Enter, not a press, and that must submit the
                // command.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_ENTER, '\n'));
            });
            long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
            String[] text = {""};
            // The output area is read on the event thread every 100 ms until the echo shows up or
            // WAIT_SECONDS pass.
            while (System.currentTimeMillis() < end) {
                SwingUtilities.invokeAndWait(() -> text[0] = output[0].getText());
                if (text[0].contains("quickfire works")) {
                    break;
                }
                Thread.sleep(100);
            }
            assertTrue("output shown: " + text[0], text[0].contains("quickfire works"));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
            if (window[0] != null) {
                SwingUtilities.invokeAndWait(window[0]::dispose);
            }
        }
    }

    @Test
    public void j_replaceShortcutRuntimeArgumentsAndProperties() throws Exception {
        // the shortcut of Search and replace, pressed in the code area; the term occurs in the marker
        fx(() -> {
            code.setText("$l = [1, 2]");
            return null;
        });
        // The accelerator is taken from the item in the second menu. A KEY_PRESSED with the same
        // modifiers is built, and Shortcut is sent as Control.
        KeyCodeCombination keys = fx(() -> (KeyCodeCombination) ((MenuBar) stage.getScene().lookup("#mainmenu")).getMenus()
                .get(1).getItems().stream().filter(i -> "Search and replace...".equals(i.getText())).findFirst().get().getAccelerator());
        CompletableFuture<Void> done = async(() -> code.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED,
                "", "", keys.getCode(), keys.getShift() == DOWN, keys.getControl() == DOWN || keys.getShortcut() == DOWN,
                keys.getAlt() == DOWN, keys.getMeta() == DOWN)));
        DialogPane search = dialog("Search term");
        type(search, "[");
        press(search, true);
        DialogPane replace = dialog("Replace with");
        type(replace, "(");
        press(replace, true);
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        // Only the "[" is replaced and the "]" is left alone, so the term is matched as plain
        // text.
        assertEquals("$l = (1, 2]", fx(code::getText));

        // runtime arguments set, then the dialog opened again and accepted as it shows them
        try {
            done = async(controller::set_runtime_arguments);
            DialogPane args = dialog("Runtime arguments");
            type(args, "Ann 12");
            press(args, true);
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
            done = async(controller::set_runtime_arguments);
            // The second dialog is accepted without typing, so it must show the earlier "Ann 12".
            // Those two words then reach main as $who and $n.
            press(dialog("Runtime arguments"), true);
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
            fx(() -> {
                code.setText("function main($who, $n)\n  print($who & \"/\" & $n)\nend function\n");
                controller.run();
                return null;
            });
            TextArea console = fx(() -> (TextArea) controller.consoleStage.getScene().lookup("#console_out"));
            waitFor("main's arguments in the console", () -> console.getText().contains("Ann/12"));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }

        // the properties window shows each setting of zpe.properties as key = value
        Set<String> expected = new HashSet<>();
        // Each expected entry is "key = value" from zpe.properties. Both sides are sets, so row
        // order is ignored.
        HelperFunctions.ReadProperties(System.getProperty("user.home") + "/.zpe_tools/zpe.properties")
                .forEach((k, v) -> expected.add(k + " = " + v));
        Set<Object> shown = fx(() -> {
            controller.showpropswindow();
            // The properties window is found among open windows by its title, and its table by id.
            TableView<?> table = (TableView<?>) Window.getWindows().stream().filter(w -> w instanceof Stage
                    && "ZPE properties editor".equals(((Stage) w).getTitle())).findFirst().get().getScene().lookup("#maintable");
            Set<Object> cells = new HashSet<>();
            for (int row = 0; row < table.getItems().size(); row++) {
                cells.add(table.getColumns().get(0).getCellData(row));
            }
            return cells;
        });
        assertEquals(expected, shown);
    }

    // ---- helpers

    /** Runs the task on the FX thread and waits for its result. */
    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        // The task is queued on the FX thread. get throws TimeoutException if that thread is
        // blocked and ExecutionException if the task threw. Calling fx from the FX thread itself
        // would wait until the timeout.
        Platform.runLater(f);
        return f.get(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /** Starts an action that opens dialogs on the FX thread without waiting for it. */
    private static CompletableFuture<Void> async(Runnable action) {
        // Unlike fx, this returns at once. Any Throwable from the action completes the future
        // exceptionally, so the later get rethrows it.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked on the FX thread every 100 ms.
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for a JavaFX dialog with this header to be on screen. */
    private static DialogPane dialog(String header) throws Exception {
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (System.currentTimeMillis() < end) {
            DialogPane found = fx(() -> {
                // Each showing window is searched for a .dialog-pane whose header equals the given
                // text exactly. The first match wins.
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene() != null) {
                        Object pane = w.getScene().getRoot().lookup(".dialog-pane");
                        if (pane instanceof DialogPane && header.equals(((DialogPane) pane).getHeaderText())) {
                            return (DialogPane) pane;
                        }
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog \"" + header + "\" was shown");
    }

    private static void type(DialogPane pane, String text) throws Exception {
        fx(() -> {
            ((TextField) pane.lookup(".text-field")).setText(text);
            return null;
        });
    }

    /** Presses the dialog's OK/Yes button (ok) or its No/Cancel button. */
    private static void press(DialogPane pane, boolean ok) throws Exception {
        fx(() -> {
            for (ButtonType b : pane.getButtonTypes()) {
                ButtonData d = b.getButtonData();
                // OK_DONE or YES count as OK, and NO or CANCEL_CLOSE as No. The first matching
                // button in the pane's order is fired. Without one, the AssertionError comes back
                // through fx as an ExecutionException.
                boolean isOk = d == ButtonData.OK_DONE || d == ButtonData.YES;
                boolean isNo = d == ButtonData.NO || d == ButtonData.CANCEL_CLOSE;
                if ((ok && isOk) || (!ok && isNo)) {
                    ((Button) pane.lookupButton(b)).fire();
                    return null;
                }
            }
            throw new AssertionError("no such button in " + pane.getHeaderText());
        });
    }

    private static void assumeXdotool() {
        boolean found = false;
        // Each PATH entry is checked for an executable xdotool. Tests that need the chooser are
        // skipped when none is found.
        for (String p : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            found |= new File(p, "xdotool").canExecute();
        }
        Assume.assumeTrue("xdotool answers the native file chooser", found);
    }

    /** Types a path into the native file chooser (its title is "Compile YASS file") and presses Enter. */
    private static void answerFileChooser(String path) throws Exception {
        // search --sync waits until a window with that title exists, then focuses it. The sleeps
        // give the chooser time to take the typed keys.
        xdotool("search", "--sync", "--name", "Compile YASS file", "windowfocus", "--sync");
        Thread.sleep(1000);
        xdotool("type", "--delay", "40", path);
        Thread.sleep(500);
        xdotool("key", "Return");
    }

    private static void xdotool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("xdotool");
        for (String a : args) {
            cmd.add(a);
        }
        // inheritIO puts xdotool's messages in the test log. A call taking longer than
        // WAIT_SECONDS is killed and fails the test.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (!p.waitFor(WAIT_SECONDS, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("xdotool timed out: " + cmd);
        }
    }

    /**
     * Depth-first search in component order. Returns the first component of the type, or null if
     * none is found.
     */
    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void k_rerunOfAFailingProgramRunsItAndGivesTheOwnerBack() throws Exception {
        try {
            fx(() -> {
                code.setText("function main()\n  print(\"before the fault\")\n  $x = nofunc(1)\nend function\n");
                controller.run();
                return null;
            });
            TextArea console = fx(() -> (TextArea) controller.consoleStage.getScene().lookup("#console_out"));
            waitFor("the output before the fault", () -> console.getText().contains("before the fault"));
            // Clearing right before rerun means the second waitFor only passes if the failing
            // program printed again. GetOwnerFrame must then be the editor stage.
            fx(() -> {
                controller.consoleWindowController.clearconsole();
                controller.consoleWindowController.rerun();
                return null;
            });
            waitFor("the same output after rerun", () -> console.getText().contains("before the fault"));
            assertEquals(stage, fx(ZPEEditorStart::GetOwnerFrame));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
    }

    @Test
    public void l_exitClosesGuiPropertiesAndSaysWhenItCannotWriteThem() throws Exception {
        File props = new File(System.getProperty("user.home"), ".zpe_tools/gui.properties");
        CompletableFuture<Void> done = async(controller::doExit);
        press(dialog("Quit ZPE?"), false);
        done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        // /proc/self/fd lists this JVM's open descriptors (Linux). Each link's canonical path is
        // compared with gui.properties after doExit.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("gui.properties is left open", props.getCanonicalPath(), fd.getCanonicalPath());
        }

        props.delete();
        // With a folder at that path the write fails, so a Settings not saved alert must come
        // before the quit question. The folder is empty, so delete removes it.
        assertTrue(props.mkdir()); // a folder in its place: the file cannot be written
        try {
            done = async(controller::doExit);
            press(dialog("Settings not saved"), true);
            press(dialog("Quit ZPE?"), false);
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } finally {
            props.delete();
        }
    }
}
