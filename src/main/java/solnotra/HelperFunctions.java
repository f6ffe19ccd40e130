package solnotra;

import solnotra.types.Null;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.core.Main;
import solnotra.zpe.interfaces.ZPEIndexableElement;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared across ZPE: number and truth conversion, indexing into lists and
 * associative arrays, files, properties, console, processes, the network and the remote shell's
 * encryption.
 *
 *
 */
public class HelperFunctions {

    /**
     * Plain decimal text: an optional sign, digits with an optional fraction (or a fraction alone)
     * and an optional exponent, e.g. "5", "-2.5", ".5", "5E3".
     */
    private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * A decimal number with a fraction part and no exponent, e.g. "5.0" or "-2.50".
     */
    private static final Pattern DECIMAL = Pattern.compile("-?\\d+\\.\\d+");

    /**
     * Converts text to a double. Surrounding white space is ignored.
     *
     * @param s The text to convert, e.g. "2.5", "-3" or "5E3".
     * @return The value of the text.
     * @throws NumberFormatException If the text is not a number.
     */
    public static double StringToDouble(String s) {
        return Double.parseDouble(s.trim());
    }

    /**
     * Converts text to an int. Text with a fraction or an exponent is accepted, so "5.0" gives 5,
     * "5E3" gives 5000 and "2.7" gives 2 (the fraction is dropped).
     *
     * @param s The text to convert.
     * @return The integer value of the text.
     * @throws NumberFormatException If the text is not a number.
     */
    public static int StringToInteger(String s) {
        final String t = s.trim();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return ParseWithFraction(t).intValue();
        }
    }

    /**
     * Converts text to a long. Text with a fraction or an exponent is accepted, so "5.0" gives 5 and
     * "5E3" (the exponent form of integer literals) gives 5000; a fraction is dropped.
     *
     * @param s The text to convert.
     * @return The long value of the text.
     * @throws NumberFormatException If the text is not a number.
     */
    public static long StringToLong(String s) {
        final String t = s.trim();
        try {
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            return ParseWithFraction(t).longValue();
        }
    }

    /**
     * Parses decimal or exponent text exactly, falling back to double parsing for forms such as
     * "Infinity".
     */
    private static BigDecimal ParseWithFraction(String t) {
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            final double d = Double.parseDouble(t);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new NumberFormatException("For input string: \"" + t + "\"");
            }
            return BigDecimal.valueOf(d);
        }
    }

    /**
     * Tells whether the text is a plain decimal number such as "5", "-2.5" or "5E3".
     *
     * @param s The text to test.
     * @return True if the text is numeric, false otherwise (including for null).
     */
    public static boolean IsNumeric(String s) {
        if (s == null) {
            return false;
        }
        return NUMERIC.matcher(s.trim()).matches();
    }

    /**
     * Converts a value to a boolean. A Boolean is returned as it is, a number is true when it is
     * not zero and text is true when it reads "true" (in any case). Anything else is false.
     *
     * @param o The value to convert.
     * @return The truth of the value.
     */
    public static boolean ToBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0.0;
        }
        if (o instanceof String) {
            return ((String) o).trim().equalsIgnoreCase("true");
        }
        return false;
    }

    /**
     * The logical negation of a value, as the ! operator applies it.
     *
     * @param o The value to negate.
     * @return A Boolean that is the opposite of ToBoolean(o).
     */
    public static Object NegateValue(Object o) {
        return !ToBoolean(o);
    }

    /**
     * Removes needless trailing zeros from a decimal number, and the point itself when nothing is
     * left after it, so "5.0" becomes "5" and "2.50" becomes "2.5". Any other text is returned
     * unchanged.
     *
     * @param s The text to tidy.
     * @return The text without excess decimal places.
     */
    public static String RemoveExcessDecimalPoints(String s) {
        if (s == null || !DECIMAL.matcher(s).matches()) {
            return s;
        }
        int end = s.length();
        while (s.charAt(end - 1) == '0') {
            end--;
        }
        if (s.charAt(end - 1) == '.') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Tells whether a value can be used as a list index: a Long, Integer or Double, or numeric
     * text.
     */
    private static boolean IsNumericIndex(Object index) {
        if (index instanceof Long || index instanceof Integer || index instanceof Double) {
            return true;
        }
        return index instanceof String && IsNumeric((String) index);
    }

    /**
     * Converts a numeric index (Long, Integer, Double or numeric text) to an int. A Double is
     * truncated.
     */
    private static int ToListIndex(Object index) {
        if (index instanceof Number) {
            return ((Number) index).intValue();
        }
        return (int) StringToDouble(index.toString());
    }

    /**
     * Reads an element from a collection.
     * <p>
     * Lists take numeric indexes (Long, Integer, Double or numeric text) counted from 0.
     * Associative arrays, and any other ZPEIndexableElement, are read through GetIndex, so a
     * missing key gives a Null. When Main.INDEX_SAFETY is on, a list index out of range, an index
     * a list cannot use or a value that cannot be indexed gives a new Null; otherwise each is an
     * error.
     * </p>
     *
     * @param collection The list or associative array to read.
     * @param index      The index or key.
     * @return The element found.
     */
    public static Object getIndex(Object collection, Object index) {
        if (collection instanceof ZPEList) {
            final ZPEList list = (ZPEList) collection;
            if (!IsNumericIndex(index)) {
                return IndexFailure("The index " + index + " is not a valid list index.");
            }
            final int i = ToListIndex(index);
            if (i < 0 || i >= list.size()) {
                return IndexFailure("The index " + i + " is out of range for a list of size " + list.size() + ".");
            }
            return list.get(i);
        }

        if (collection instanceof ZPEIndexableElement) {
            return ((ZPEIndexableElement) collection).GetIndex(index);
        }

        return IndexFailure("The value " + collection + " cannot be indexed.");
    }

    /**
     * A read that failed: a new Null with Main.INDEX_SAFETY on, an error otherwise.
     */
    private static Object IndexFailure(String message) {
        if (!Main.INDEX_SAFETY) {
            Main.PrintError(message);
        }
        return new Null();
    }

    /**
     * Writes an element into a collection and returns the updated collection, which the caller
     * stores back in the variable.
     * <p>
     * Lists take numeric indexes: an index inside the list replaces that element and an index
     * equal to the size appends. An empty list given a non-numeric key, such as text, becomes a new
     * ZPEAssociativeArray holding that one entry. Associative arrays store the value with put.
     * Anything else is an error.
     * </p>
     *
     * @param collection The list or associative array to change.
     * @param index      The index or key.
     * @param value      The value to store.
     * @return The updated collection (a new associative array when an empty list was converted).
     */
    public static Object setIndex(Object collection, Object index, Object value) {
        if (collection instanceof ZPEList) {
            final ZPEList list = (ZPEList) collection;
            if (!IsNumericIndex(index)) {
                if (list.isEmpty()) {
                    final ZPEAssociativeArray array = new ZPEAssociativeArray();
                    array.put(index, value);
                    return array;
                }
                Main.PrintError("The index " + index + " is not a valid list index.");
                return list;
            }
            final int i = ToListIndex(index);
            if (i >= 0 && i < list.size()) {
                list.set(i, value);
            } else if (i == list.size()) {
                list.add(value);
            } else {
                Main.PrintError("The index " + i + " is out of range for a list of size " + list.size() + ".");
            }
            return list;
        }

        if (collection instanceof ZPEAssociativeArray) {
            ((ZPEAssociativeArray) collection).put(index, value);
            return collection;
        }

        Main.PrintError("The value " + collection + " cannot be indexed.");
        return collection;
    }

    /**
     * Reads a whole file as text.
     *
     * @param path     The path to the file.
     * @param encoding The name of the character set, e.g. "utf-8".
     * @return The file's content.
     * @throws IOException If the file cannot be read.
     */
    public static String ReadFileAsString(String path, String encoding) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), encoding);
    }

    /**
     * Writes text to a file in UTF-8, creating it if needed.
     *
     * @param path   The path to the file.
     * @param text   The text to write.
     * @param append True to add to the end of the file, false to replace its content.
     * @return True if the file was written, false if it could not be.
     */
    public static boolean WriteFile(String path, String text, boolean append) {
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads a resource from the class path as UTF-8 text.
     *
     * @param path The absolute resource path, e.g. "/files/info.txt".
     * @return The resource's content, or an empty string if it does not exist or cannot be read.
     */
    public static String GetResource(String path) {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
            if (in == null) {
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Loads a properties file.
     *
     * @param path The path to the file.
     * @return The properties, or null if the file does not exist or cannot be read.
     */
    public static Properties ReadProperties(String path) {
        final File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            final Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves properties to a file, replacing its content. A failure to write is ignored.
     *
     * @param properties The properties to save.
     * @param path       The path to the file.
     */
    public static void SaveProperties(Properties properties, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, null);
        } catch (IOException e) {
        }
    }

    /**
     * Serialises an object with Java serialization.
     *
     * @param o The object, which must be Serializable.
     * @return The serialised bytes.
     * @throws IOException If the object cannot be serialised.
     */
    public static byte[] toByteArray(Object o) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    /**
     * Parses a date.
     *
     * @param text   The date as text, e.g. "2020-01-31".
     * @param format The SimpleDateFormat pattern, e.g. "yyyy-MM-dd".
     * @return The date.
     * @throws ParseException If the text does not match the format.
     */
    public static Date StringToDate(String text, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(text);
    }

    /**
     * Wraps text in an ANSI console effect when Main.USE_COLOR is on.
     *
     * @param text The text.
     * @param code The ANSI SGR code, e.g. "1" for bold or "31" for red.
     * @return The text with the effect, or the bare text when colour is off.
     */
    public static String set_console_effect(String text, String code) {
        if (Main.USE_COLOR) {
            return "\u001B[" + code + "m" + text + "\u001B[0m";
        }
        return text;
    }

    /**
     * Builds a map of the command line arguments. Every argument that starts with "-" is a key;
     * its value is the next argument when that one does not start with "-", and null otherwise.
     * For example "-n 6001 --client -h localhost" gives -n=6001, --client=null, -h=localhost.
     *
     * @param args The command line arguments.
     * @return The map of keys to values.
     */
    public static HashMap<String, Object> GenerateArgumentMap(String[] args) {
        final HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                Object value = null;
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    value = args[i + 1];
                }
                map.put(args[i], value);
            }
        }
        return map;
    }

    /**
     * Runs a command through the system shell (/bin/sh -c, or cmd /c on Windows), waits for the
     * shell to finish and returns what it wrote to standard output and standard error, without
     * trailing line breaks. Output goes through a temporary file rather than a pipe, so a command
     * that leaves a background process ("nohup ... &") returns at once.
     *
     * @param command The command line.
     * @return The command's output, or the error message if it could not be run.
     */
    public static String ShellExec(String command) {
        File output = null;
        try {
            output = File.createTempFile("zpe_shell", ".txt");
            final ProcessBuilder pb;
            if (isWindows()) {
                pb = new ProcessBuilder("cmd", "/c", command);
            } else {
                pb = new ProcessBuilder("/bin/sh", "-c", command);
            }
            pb.redirectErrorStream(true);
            pb.redirectOutput(output);
            final Process p = pb.start();
            // Nothing is sent to the command, so it sees the end of its input at once.
            p.getOutputStream().close();
            p.waitFor();
            String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            int end = text.length();
            while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
                end--;
            }
            return text.substring(0, end);
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return e.getMessage();
        } finally {
            if (output != null && !output.delete()) {
                output.deleteOnExit();
            }
        }
    }

    /**
     * An OutputStream that discards everything written to it.
     */
    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    }

    /**
     * Sends System.out and System.err to a text area. The text is appended on the Swing event
     * thread.
     *
     * @param area The text area to write to.
     */
    public static void RedirectSystemOutput(JTextArea area) {
        final OutputStream stream = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                final String text = new String(b, off, len, StandardCharsets.UTF_8);
                SwingUtilities.invokeLater(() -> area.append(text));
            }
        };
        final PrintStream print = new PrintStream(stream, true, StandardCharsets.UTF_8);
        System.setOut(print);
        System.setErr(print);
    }

    /**
     * @return True when running on Windows.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * @return True when running on macOS.
     */
    public static boolean isMac() {
        final String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }

    /**
     * Tells whether the desktop uses a dark appearance. Only macOS and Windows are asked; other
     * systems give false.
     *
     * @return True if the system is in dark mode.
     */
    public static boolean IsDarkMode() {
        if (isMac()) {
            return ShellExec("defaults read -g AppleInterfaceStyle").trim().equalsIgnoreCase("Dark");
        }
        if (isWindows()) {
            final String out = ShellExec("reg query HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize /v AppsUseLightTheme");
            return out.contains("AppsUseLightTheme") && out.trim().endsWith("0x0");
        }
        return false;
    }

    /**
     * Opens a web page in the desktop browser. Does nothing when there is no desktop (headless or
     * unsupported) or the page cannot be opened.
     *
     * @param url The address of the page.
     */
    public static void OpenWebsite(String url) {
        try {
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
                return;
            }
            final Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(new URI(url));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole body of a connection's response as UTF-8 text.
     */
    private static String ReadBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fetches a URL with a GET request.
     *
     * @param url The address to fetch.
     * @return The body of the response, or an empty string if it could not be fetched.
     */
    public static String ReadString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            return ReadBody(connection);
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a form POST request (application/x-www-form-urlencoded, UTF-8).
     *
     * @param url        The address to post to.
     * @param parameters The form fields and their values.
     * @return The body of the response.
     * @throws IOException If the request fails.
     */
    public static String MakePOSTRequest(String url, Map<String, String> parameters) throws IOException {
        final StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
            body.append('=');
            body.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        final byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            return ReadBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return This machine's IP address, or "127.0.0.1" if it cannot be found.
     */
    public static String GetIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * Pads or cuts text to a fixed length, exactly as ZENClient pads its password. Null stays
     * null, longer text is cut to the length, and shorter text gets the number i % (its length)
     * appended for each missing position i. Empty text cannot be padded (division by zero);
     * ZENClient's own copy leaves it empty.
     *
     * @param s      The text to pad.
     * @param length The length wanted, 16 for the remote shell.
     * @return The padded text.
     */
    public static String Pad(String s, int length) {
        if (s == null) {
            return s;
        }
        final int initial_len = s.length();
        if (initial_len == length) {
            return s;
        }
        if (initial_len > length) {
            return s.substring(0, length);
        }
        final StringBuilder out = new StringBuilder(s);
        for (int i = initial_len; i < length; i++) {
            out.append(i % initial_len);
        }
        return out.toString();
    }

    /**
     * Builds the AES/CBC/PKCS5Padding cipher for a key and initialisation vector given as text;
     * each is used as its UTF-8 bytes, so 16 ASCII characters give AES-128.
     */
    private static Cipher CreateCipher(int mode, String key, String initVector) throws GeneralSecurityException {
        final IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
        final SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, spec, iv);
        return cipher;
    }

    /**
     * Encrypts text with AES/CBC/PKCS5Padding.
     *
     * @param key        The key, 16 characters (the padded password).
     * @param initVector The initialisation vector, 16 characters.
     * @param value      The text to encrypt.
     * @return The encrypted bytes in Base64, on one line.
     * @throws GeneralSecurityException If the key or vector is not valid.
     */
    public static String encrypt(String key, String initVector, String value) throws GeneralSecurityException {
        final Cipher cipher = CreateCipher(Cipher.ENCRYPT_MODE, key, initVector);
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts text made by encrypt with the same key and vector.
     *
     * @param key        The key, 16 characters (the padded password).
     * @param initVector The initialisation vector, 16 characters.
     * @param encrypted  The Base64 text from encrypt.
     * @return The original text.
     * @throws GeneralSecurityException If the key, vector or data is not valid.
     */
    public static String decrypt(String key, String initVector, String encrypted) throws GeneralSecurityException {
        final Cipher cipher = CreateCipher(Cipher.DECRYPT_MODE, key, initVector);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
