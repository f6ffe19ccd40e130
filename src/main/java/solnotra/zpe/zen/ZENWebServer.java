package solnotra.zpe.zen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import solnotra.HelperFunctions;
import solnotra.types.ZPEAssociativeArray;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.ZPEObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a web like server instance that is designed for the following types
 * of files: * ywp (zpe website file)
 *
 */
public class ZENWebServer {

    private static String path = "/";

    public static PrintStream oldout = System.out;
    public static ZENWebParser wp = new ZENWebParser();

    static ByteArrayOutputStream baos = new ByteArrayOutputStream();
    static PrintStream ps;

    private static String header = null;
    private static String footer = null;
    private static boolean show_headers = false;
    private static boolean debug = false;

    /**
     * Sets the debug value of the web server.
     *
     * @param value
     */
    public void SetToDebug(boolean value) {
        debug = value;
    }

    private static int portNum = 0;

    public ZENWebServer(int portNumber) {
        path = Main.DOCUMENT_ROOT;
        portNum = portNumber;
    }

    /**
     * Creates a new instance of the ZEN Web Server.
     *
     * @param portNumber The port number on which the server is to run.
     * @param rootpath The path to the root folder from which the server is to
     * run.
     */
    public ZENWebServer(int portNumber, String rootpath) {
        path = rootpath;
        portNum = portNumber;
    }

    /**
     * Creates a new instance of the ZEN Web Server.
     *
     * @param portNumber
     * @param rootpath The path to the root folder from which the server is to
     * run.
     * @param header The header file that should be parsed before the page is
     * rendered.
     */
    public ZENWebServer(int portNumber, String rootpath, String header) {
        path = rootpath;
        ZENWebServer.header = header;
        portNum = portNumber;
    }

    /**
     * Creates a new instance of the ZEN Web Server.
     *
     * @param rootpath The path to the root folder from which the server is to
     * run.
     * @param portNumber The port number on which the server is to run.
     * @param header The header file that should be parsed before the page is
     * rendered.
     * @param footer The footer file that should be parsed after the page is
     * rendered.
     */
    public ZENWebServer(int portNumber, String rootpath, String header, String footer) {
        path = rootpath;
        ZENWebServer.header = header;
        ZENWebServer.footer = footer;
        portNum = portNumber;
    }

    HttpsServer s;

    private static String web_css = "";
    private static String web_homepage = "";
    private static String web_error_404 = "";

    /**
     * Tells the ZEN Web Server to start listening on the configured port with
     * the configured root directory as the location for the server.
     *
     * @throws Exception
     */
    public void StartServer() throws Exception {

        try {
            web_css = HelperFunctions.GetResource("/files/web_style.css");
            web_homepage = HelperFunctions.GetResource("/files/web_home.html");
            web_homepage = web_homepage.replace("<{CSS}>", web_css);

            web_error_404 = HelperFunctions.GetResource("/files/web_404_error.html");

            web_error_404 = web_error_404.replace("<{CSS}>", web_css).replace("<{ZPE_VERSION}>", "1.82.0 (Hunter, January 2020)");

        } catch (Exception e) {
        }
        ps = new PrintStream(baos, true, "UTF-8");
        CURRENT_SERVER = HttpServer.create(new InetSocketAddress(portNum), 0);
        CURRENT_SERVER.createContext("/", new ThreadHandler());
        CURRENT_SERVER.setExecutor(null); // creates a default executor
        CURRENT_SERVER.start();
        System.out.println("ZEN Web Server started on port " + portNum + " with the root directory " + path + ". To stop the server, press Ctrl + C.");

        try {
            System.out.println("Public IP address: " + HelperFunctions.GetIP());
        } catch (Exception e) {
        }
    }

    /**
     * Stops the listening ZEN Web Server.
     */
    public void StopServer() {
        if (CURRENT_SERVER != null) {
            CURRENT_SERVER.stop(0);
            CURRENT_SERVER = null;
        }
    }

    static void WriteToServer() {
        System.setOut(oldout);
    }

    static void WriteToClient() {
        System.setOut(ps);
    }

    HttpServer CURRENT_SERVER = null;

    static class ThreadHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {

            WriteToServer();

            if (debug || show_headers) {
                for (String s : t.getRequestHeaders().keySet()) {
                    System.out.println(s);
                }
            }

            byte[] output = null;
            int status = 200;

            try {
                String new_path = path + t.getRequestURI().getPath();

                // Only paths inside the document root are served.
                boolean inside = Paths.get(new_path).toAbsolutePath().normalize().startsWith(Paths.get(path).toAbsolutePath().normalize());
                output = inside ? Respond(new_path, t) : web_error_404.getBytes();

            } catch (Exception e) {

                status = 500;
                output = "<!doctype html><html><head><title>Page not found</title></head><body><h1>ZEN Web Server error 500: Internal server error.</h1><p>The ZEN Web Server cannot serve this file.</p></body></html>".getBytes();

            }

            t.sendResponseHeaders(Arrays.equals(output, web_error_404.getBytes()) ? 404 : status, output.length);
            OutputStream os = t.getResponseBody();
            os.write(output);
            os.close();

            ps.flush();

        }
    }

    private static byte[] Write(String file, HttpExchange t) throws IOException {
        WriteToClient();
        baos.reset();

        ZPEObject zpeweb = new ZPEObject(wp.zx, null, "ZPEWebHeaders");

        ZPEAssociativeArray arr = new ZPEAssociativeArray();
        arr.putAll(t.getRequestHeaders());
        zpeweb.setVariable("headers", arr);
        zpeweb.setVariable("remote_host", t.getRemoteAddress());
        zpeweb.setVariable("script", file);
        
        Map<String, Object> variables = new HashMap<String, Object>();
        
        variables.put("$_SERVER", zpeweb);
        
        if (header != null) {

            wp.Parse(HelperFunctions.ReadFileAsString(header, "utf-8"), variables);
        }

        
        wp.Parse(HelperFunctions.ReadFileAsString(file, "utf-8"), variables);

        if (footer != null) {

            wp.Parse(HelperFunctions.ReadFileAsString(footer, "utf-8"), variables);
            
        }
        

        return baos.toByteArray();

    }

    private static byte[] Respond(String f, HttpExchange t) throws IOException {

        File file = new File(f);
        boolean is_dir = file.isDirectory();
        boolean exists = file.exists();

        if (exists && f.endsWith(".ywp") && !is_dir) {

            return Write(f, t);
        }

        if (exists && !is_dir) {

            if (!exists || is_dir) {

            } else
            {
                byte[] bytes = new byte[(int) file.length()];

                InputStream is = new FileInputStream(file);
                is.read(bytes);
                is.close();
                
                return bytes;
                
            }
        }

        else {
            file = new File(f + "/index.ywp");
            if (file.exists()) {
                return Write(file.getAbsolutePath(), t);
            } else {
                file = new File(f + "/index.html");
                if (file.exists()) {
                    return HelperFunctions.ReadFileAsString(file.getAbsolutePath(), "utf-8").getBytes();
                } else {
                    file = new File(f + "/index.htm");
                    if (file.exists()) {
                        return HelperFunctions.ReadFileAsString(file.getAbsolutePath(), "utf-8").getBytes();
                    }
                }
            }
        }

        if (is_dir && f.equals(path + "/")) {
            return web_homepage.getBytes();
        }

        return web_error_404.getBytes();
    }
    

    public static void StartServerThread(String cmd) {
        new serverThread(cmd).start();

    }
}
