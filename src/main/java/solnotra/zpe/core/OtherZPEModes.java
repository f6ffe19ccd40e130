/*
 * Offers extra command-line modes built around the parser and interpreter. AnalyticMode takes the
 * path given with the -a option, reads that file as UTF-8 and prints whether a new
 * YASSRuntimeInterpreter validates it. CleanUpString and ParseToString both run a ZenithParser
 * over code, set up with Main.CASE_INSENSITIVE and the custom keywords. The first joins the
 * parser's words into one string, and the second turns each symbol into its name.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.parser.ZenithParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Other modes for ZPE
 * 
 */
public class OtherZPEModes {

    /**
     * Checks whether the file given with the -a option contains valid code
     *
     * @param argv The command line arguments
     */
    public static void AnalyticMode(HashMap<String, Object> argv) throws IOException {
        String code = "";
        if (argv.containsKey("-a")) {
            File q = new File(argv.get("-a").toString());
            // A missing path or a directory ends the process with status -1 before any read.
            if (!q.exists() || q.isDirectory()) {
                System.err.println("File not found.");
                System.exit(-1);
            }
            code = HelperFunctions.ReadFileAsString(argv.get("-a").toString(), "utf-8");
            YASSRuntimeInterpreter a = new YASSRuntimeInterpreter();
            if (a.Validate(code)) {
                System.out.println("The provided code is valid code and would compile using the ZPE compiler.");
            } else {
                System.out.println("The provided code has errors and is not valid code.");
            }
        } else {
            System.out.println("The -a ZAC has the following syntax:");
            System.out.println("-a $filename");
        }

    }

    /**
     * Rebuilds a string from the words found by the parser, each preceded by a space.
     *
     * @param code The String to parse
     * @return The rebuilt string
     */
    public static String CleanUpString(final String code) {
        ZenithParser parser = new ZenithParser(code, Main.CASE_INSENSITIVE, new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet()));

        String out = "";
        // The parser is advanced once before the loop so that the current symbol is the first one
        // in the input.
        parser.GetNextSymbol();
        while (parser.GetCurrentSymbol() != ZenithParser.END_OF_INPUT) {
            // Each word gets a leading space, so the result starts with a space and stays empty if
            // the first symbol is END_OF_INPUT.
            out += " " + parser.GetCurrentWord();
            parser.GetNextSymbol();

        }
        return out;
    }

    public static String[] ParseToString(final String code) {
        ZenithParser parser = new ZenithParser(code, Main.CASE_INSENSITIVE, new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet()));

        ArrayList<String> out = new ArrayList<>();
        parser.GetNextSymbol();
        int pos = 0;
        while (parser.GetCurrentSymbol() != ZenithParser.END_OF_INPUT) {
            YASSByteCodes byteCodes = new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet());
            out.add(byteCodes.SymbolToString(parser.GetCurrentSymbol()));
            parser.GetNextSymbol();

        }

        // The list is copied into an array of the same size in order, with pos as the write
        // position.
        String[] arr = new String[out.size()];
        for (String s : out) {
            arr[pos++] = s;
        }
        return arr;
    }
}
