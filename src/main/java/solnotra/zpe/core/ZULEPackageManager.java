/*
 * Talks to the ZULE package repository. list prints the catalogue grouped by type. install finds a
 * package by name and downloads it into the directory for its type. JGET opens a raw channel to
 * the same download. list and install each fetch and parse the catalogue again, and nothing is
 * cached.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenJSONParser;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class ZULEPackageManager {

    public static void list() {
        System.out.println("Searching the main repository");
        String list = HelperFunctions.ReadString("http://packages.zule.example/?command=list");
        ZenJSONParser parser = new ZenJSONParser();
        ZPEList data = (ZPEList) parser.ParseJSONString(list);
        // When parsing gives null, the repository is treated as unreachable and nothing more is
        // printed.
        if (data == null) {
            System.out.println("The ZULE repository could not be reached.");
            return;
        }

        System.out.println("");
        String currentType = "";
        for (Object item : data) {
            ZPEAssociativeArray entry = (ZPEAssociativeArray) item;
            // A heading prints only when the type differs from the previous entry's, so one type
            // gets a single heading only if the catalogue keeps its entries together.
            if (!currentType.equals(entry.get("type").toString())) {
                currentType = entry.get("type").toString();
                System.out.println(currentType);
            }
            System.out.println("  [+] " + entry.get("name").toString() + " => " + entry.get("size").toString());

        }
    }

    public static boolean install(String n) throws Exception {
        String type = "";
        System.out.println("Searching the main repository...");
        String list = HelperFunctions.ReadString("http://packages.zule.example/?command=list");
        ZenJSONParser parser = new ZenJSONParser();
        ZPEList data = (ZPEList) parser.ParseJSONString(list);

        for (Object item : data) {
            ZPEAssociativeArray entry = (ZPEAssociativeArray) item;
            // Matching ignores case. On a hit, the catalogue's spelling replaces the argument (for
            // example 'mylib' becomes 'MyLib'), and the first match wins.
            if (entry.get("name").toString().toLowerCase().equals(n.toLowerCase())) {
                n = entry.get("name").toString();
                type = entry.get("type").toString();
                break;
            }
        }
        // Only the file name, so that the file stays in its folder.
        n = new File(n).getName();

        // If nothing matched, or the type is none of these four, no directory is prefixed and the
        // file is written relative to the working directory.
        if (type.equals("Plugin")) {
            n = Main.PLUGIN_DIRECTORY + n;
        } else if (type.equals("Library")) {
            n = Main.LIBRARY_IMPORT_DIRECTORY + n;
        } else if (type.equals("Keyword")) {
            n = Main.KEYWORD_IMPORT_DIRECTORY + n;
        } else if (type.equals("Converter")) {
            n = Main.CONVERTER_IMPORT_DIRECTORY + n;
        }

        String urlString = "https://packages.zule.example/?command=install&vector=" + n;
        int chunkCount = 0;
        URL url = new URL(urlString);
        try (BufferedInputStream input = new BufferedInputStream(url.openStream());
             //output stream
             FileOutputStream output = new FileOutputStream(n)) {
            byte buffer[] = new byte[1024];
            int count = 0;
            while ((count = input.read(buffer, 0, 1024)) != -1) {
                chunkCount++;
                output.write(buffer, 0, count);
            }
        }
        // A response with no bytes counts as a missing package: the empty file just created is
        // deleted and false is returned.
        if (chunkCount == 0) {
            System.out.println("No such file found in the ZULE repository.");
            new File(n).delete();
            return false;
        }
        System.out.println("Written file to " + n);
        return true;
    }

    /**
     * Returns an open channel over the install download for the given name; the caller must close
     * it.
     */
    static ReadableByteChannel JGET(String n) throws Exception {

        URL website = new URL("https://packages.zule.example/?command=install&vector=" + n);
        return Channels.newChannel(website.openStream());

    }
}
