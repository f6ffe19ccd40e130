/*
 * Acts as the command-line entry point: it loads the per-user properties file, turns the arguments
 * into a flag map, and dispatches on the first argument (the ZAC). Each ZAC selects a mode:
 * compile, debug, export, properties, network, help, interactive, JSON, run, web parse, web
 * server, package install, configure or update. A first argument not starting with "-" is run as a
 * compiled file, falling back to interpreting it as source. Modes share the public static flags,
 * which other code reads at run time. The order is fixed: properties are read first, the
 * interpreter is built next, and command-line flags are applied last so they override the stored
 * settings.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenJSONParser;
import solnotra.types.PasswordException;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.types.ZPEPair;
import solnotra.zpe.editor.ZPEEditorHelperFunctions;
import solnotra.zpe.editor.ZPEEditorStart;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPECustomModule;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.parser.ZenithParser;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zen.ZENWebServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.ReadableByteChannel;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The main class in ZPE. This is the class that is called when the application starts.
 */
public class Main {

    /**
     * The major numeric version number of this implementation of ZPE.
     */
    public static final double VERSION_NUMBER_MAJOR = 1.8;

    /**
     * The minor numeric version number of this implementation of ZPE.
     */
    public static final double VERSION_NUMBER_MINOR = 2;

    /**
     * The version number of the CLI that comes with this version of ZPE.
     */
    public static final String CLI_VERSION_NUMBER = "1.7.0";

    /**
     * The name of the YASS implementation version
     */
    public static final String YASS_VERSION_NAME = "YASS 1700X";

    /**
     * The year of the YASS implementation
     */
    public static final String YASS_VERSION_YEAR = "2020";

    /**
     * The ZEN version being used
     */
    public static final String ZEN_VERSION = "ZEN 20X";

    /**
     * The name of the ZPE version.
     */
    public static final String VERSION_NAME = "Hunter";

    /**
     * The date this version of ZPE was first released.
     */
    public static final String VERSION_DATE = "January 2020";

    final static String TAB = "  ";

    /**
     * A constant for a new line character.
     */
    public final static String NEW_LINE = System.getProperty("line.separator");

    /**
     * Starts as the path of the code source (the JAR). main cuts it down to its parent directory,
     * and the install, update and daemon paths then append "/zpe.jar" to it.
     */
    static String EXECUTABLE_PATH = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();

    /**
     * Per-user tool directory under the home directory. Every path below is built by plain
     * concatenation, so its trailing slash is what keeps, for example, the properties file inside
     * it as ".zpe_tools/zpe.properties".
     */
    final static String INSTALL_PATH = System.getProperty("user.home") + "/.zpe_tools/";

    final static String CONFIGURATION_PATH = INSTALL_PATH + "zpe.properties";
    /**
     * The library, keyword, plugin and transpiler directories are created by
     * startup_make_configuration_directories when absent; ExportMode names the transpiler
     * directory when no transpiler is found.
     */
    final static String LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "zpe-libraries/";
    final static String KEYWORD_IMPORT_DIRECTORY = Main.INSTALL_PATH + "compiler-keywords/";
    final static String PLUGIN_DIRECTORY = INSTALL_PATH + "plugins/";
    final static String CONVERTER_IMPORT_DIRECTORY = INSTALL_PATH + "transpilers/";

    static Date StartTime;

    /**
     * Whether ZLC takes safety measures so that methods cannot easily crash ZPE.
     */
    public static boolean SAFETY = true;

    /**
     * Whether experimental features are switched on.
     */
    public static boolean EXPERIMENTAL = false;

    /**
     * Whether warnings are sent to the user via the Main::PrintWarning method.
     */
    public static boolean WARNINGS = false;

    /**
     * Whether the application should be run in silent mode.
     */
    public static boolean SILENT = false;

    /**
     * Whether errors (warnings, parse errors, etc are shown).
     */
    public static boolean SHOW_ERRORS = false;

    /**
     * Whether colour codes should be used in the regular executable. This assumes that the console will understand it.
     */
    public static boolean USE_COLOR = false;

    /**
     * Whether the compile mode is strong typed.
     */
    public static boolean TYPED = false;

    /**
     * Whether the compile mode is case insensitive.
     */
    public static boolean CASE_INSENSITIVE = false;

    /**
     * The application's permission level. Used for executing code in the interpreter.
     */
    public static int PERMISSION_LEVEL = 3;

    /**
     * Whether the application's permission level is locked, meaning that it cannot be changed.
     */
    public static boolean PERMISSION_LEVEL_LOCKED = false;

    /**
     * If enabled, then ZLC will use short circuit evaluation when evaluating expressions.
     */
    public static boolean SHORT_CIRCUIT_EVALUATION = true;

    /**
     * Whether index safety is enabled.
     */
    public static boolean INDEX_SAFETY = false;

    /**
     * The list of disabled commands.
     */
    public static String[] DISABLED_COMMANDS = {};

    /**
     * The path to the script that is currently being interpreted.
     */
    public static File SCRIPT_PATH = new File("");

    /**
     * The directory containing the script that is currently being interpreted.
     */
    public static String SCRIPT_DIRECTORY = "";

    /**
     * The current working directory of the application.
     */
    public static String CWD = new File("").getAbsoluteFile().getPath();

    /**
     * The document root for the ZPEWebServer.
     */
    public static String DOCUMENT_ROOT = System.getProperty("user.home") + "/public_html/";

    /**
     * Registries shared across the package. BUILT_IN_COMMANDS and ZPE_CUSTOM_KEYWORDS are
     * dereferenced here without null checks (by get_manual_entry and the -b mode), so they must be
     * filled before those paths run.
     */
    static Map<String, Class<?>> BUILT_IN_STRUCTURES = null;
    static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;
    static Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = null;
    static Map<String, ZPECustomModule> ZPE_CUSTOM_KEYWORDS = null;
    /**
     * Unlike the registries above, this map starts empty rather than null, so callers can add to
     * it without creating it first.
     */
    static Map<String, ZPEObject> IMPORTED_ZPE_LIBRARY_OBJECTS = new HashMap<>();

    /**
     * Determines whether code should be optimised when compiled.
     */
    public static boolean OPTIMISE_COMPILES = false;

    /**
     * Changed only through IsInteractive in this class.
     */
    static boolean INTERACTIVE = false;

    static Map<String, CompilerConstant> INTERACTIVE_COMPILER_CONSTANTS = new HashMap<>();

    static Map<String, Byte> compile_variable_types = new HashMap<String, Byte>();

    /**
     * Creates the install directory and writes a fresh properties file holding default values. The
     * permission_level value "-" means "not locked", as startup_load_settings reads it. Here
     * show_warnings is written as true, whereas startup_load_settings falls back to false only
     * when the key is missing altogether.
     */
    static void startup_write_default_properties() {
        Properties prop = new Properties();

        File f = new File(INSTALL_PATH);

        System.out.println("Creating directory " + INSTALL_PATH + ".");

        f.mkdirs();

        System.out.println("No properties file found. Setting to defaults.");
        prop.setProperty("strong_typed", "false");
        prop.setProperty("show_warnings", "true");
        prop.setProperty("default_permission_level", "3");
        prop.setProperty("permission_level", "-");
        prop.setProperty("case_insensitive_compile", "false");
        prop.setProperty("short_circuit_evaluation", "true");
        prop.setProperty("force_colour", "false");
        prop.setProperty("disabled_methods", "");
        prop.setProperty("show_errors", "false");
        prop.setProperty("index_safety", "false");
        prop.setProperty("document_root", System.getProperty("user.home") + "/public_html/");

        HelperFunctions.SaveProperties(prop, CONFIGURATION_PATH);
    }

    /**
     * Cache for startup_load_properties, so every caller, including PropertiesMode when it sets a
     * key, works on the same Properties object.
     */
    static Properties MAIN_PROPERTIES = null;

    /**
     * Reads the configuration file once and caches the result. A null result is not cached (the
     * field stays null), so a later call retries the read; that lets a file created in the
     * meantime be picked up.
     */
    static Properties startup_load_properties() {
        if (MAIN_PROPERTIES != null) {
            return MAIN_PROPERTIES;
        }

        String filename = CONFIGURATION_PATH;

        MAIN_PROPERTIES = HelperFunctions.ReadProperties(filename);

        return MAIN_PROPERTIES;
    }

    /**
     * Creates the directories first, which also writes a default properties file when none exists.
     * Only then does it load the properties and copy them into the static flags. If loading still
     * yields null, every flag keeps its field initialiser.
     */
    static void startup_load_settings() {
        startup_make_configuration_directories();

        Properties main_properties = startup_load_properties();

        if (main_properties == null) {
            return;
        }

        // A flag is set only when the stored text is exactly "true", so values such as "True" or
        // "yes" turn it off.
        TYPED = main_properties.getProperty("strong_typed", "false").equals("true");
        WARNINGS = main_properties.getProperty("show_warnings", "false").equals("true");
        CASE_INSENSITIVE = main_properties.getProperty("case_insensitive_compile", "").equals("true");
        SHORT_CIRCUIT_EVALUATION = main_properties.getProperty("short_circuit_evaluation", "true").equals("true");
        USE_COLOR = main_properties.getProperty("force_colour", "").equals("true");
        SHOW_ERRORS = main_properties.getProperty("show_errors", "").equals("true");
        // Splits on semicolons: "a;b" gives ["a", "b"]. An empty value gives an array holding one
        // empty string, not an empty array.
        DISABLED_COMMANDS = main_properties.getProperty("disabled_methods", "").split(";");
        INDEX_SAFETY = main_properties.getProperty("index_safety", "false").equals("true");
        DOCUMENT_ROOT = main_properties.getProperty("document_root", System.getProperty("user.home") + "/public_html/");
        PERMISSION_LEVEL = HelperFunctions.StringToInteger(main_properties.getProperty("default_permission_level", "3"));

        // Any permission_level other than "-" replaces the default level and locks it, so a later
        // -level argument in main is refused.
        if (!main_properties.getProperty("permission_level", "-").equals("-")) {
            PERMISSION_LEVEL = HelperFunctions.StringToInteger(main_properties.getProperty("permission_level"));
            PERMISSION_LEVEL_LOCKED = true;
        }
    }

    /**
     * Builds the tool directory tree under INSTALL_PATH; mkdirs also creates missing parents.
     * Files that already exist are never overwritten: default properties are written only when the
     * config file is absent.
     */
    static void startup_make_configuration_directories() {
        File n = new File(INSTALL_PATH);
        n.mkdirs();

        File libs = new File(LIBRARY_IMPORT_DIRECTORY);
        if (!libs.exists()) {
            libs.mkdirs();
        }

        File converters = new File(CONVERTER_IMPORT_DIRECTORY);
        if (!converters.exists()) {
            converters.mkdirs();
        }

        File plugins = new File(PLUGIN_DIRECTORY);
        if (!plugins.exists()) {
            plugins.mkdirs();
        }

        File config = new File(CONFIGURATION_PATH);
        if (!config.exists()) {
            startup_write_default_properties();
        }

        File keywords = new File(KEYWORD_IMPORT_DIRECTORY);
        if (!keywords.exists()) {
            keywords.mkdirs();
        }
    }

    /**
     * Usage screen, shown by main when no arguments are given and a console is attached;
     * PrintIntroduction gets an empty array here, so the introduction is always printed.
     */
    static void startup_print_information() {
        PrintIntroduction(new String[0]);
        PrintZPELogo();
        System.out.println("You must specify a run command.");
        System.out.println();
        System.out.println(HelperFunctions.set_console_effect("The following ZPE Argument Commands (ZACs) are currently supported:", "1"));
        System.out.println();
        System.out.println("-a : Analyse code. Checks if the code is well-formed and valid.");
        System.out.println("-b : Byte code view. Prints a byte code tokenisation of the program.");
        System.out.println("-c : Compile mode. Compiles the code to a file for distribution.");
        System.out.println("-d : Debug code. Allows you to debug the code to a certain number of steps.");
        System.out.println("-e : Export code. Exports code to another language. (underwork).");
        System.out.println("-g : GUI mode. This mode features a basic GUI for editing and running code.");
        System.out.println("-h : Shows the available help commands and provides access to them.");
        System.out.println("-i : Interactive mode. Interactive interpreter for commands from the command line.");
        System.out.println("-j : JSON communication mode. Executes a command or script formatted in JSON.");
        System.out.println("-n : Network remote server. Opens a ZPEServer or ZPEClient.");
        System.out.println("-p : Properties mode. Allows viewing and editing of ZPE properties.");
        System.out.println("-q : Quickfire mode. A GUI single line read mode.");
        System.out.println("-r : Runtime mode. Compiles and runs code using the compiler and runtime.");
        System.out.println("-s : String view. Prints a string tokenisation of the program.");
        System.out.println("-t : Tree mode. Prints the code tree of the code from a file.");
        System.out.println("-v : Version number. Prints the current version number to the console.");
        System.out.println("-w : Web parser. Executes a HTML page with ZPE code.");
        System.out.println("-z : Web server. Starts a HTTP ZPEWebServer instance.");
        System.out.println();
        System.out.println("--configure : Configure mode. Installs ZPE with the default settings.");
        System.out.println("--man       : Manual mode. Searches internal documentation for an " +
                "internal function, much like the Unix man pages.");
        System.out.println("--zule      : ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.");
        System.out.println("--update    : Download the latest version of the ZPE and install it.");
        System.out.println();
        System.out.println("To run a compiled script, type its file path as the ZAC.");
        System.out.println();
        System.out.println("There is more at https://www.zpe-home.example/projects/zpe/");
        System.out.println();
    }

    private static final String indent_text() {
        return "\t";
    }

    /**
     * The menu-bar property takes effect only if it is set before Swing builds its first window,
     * which is why main calls this before any GUI mode starts. Other systems are left untouched.
     */
    private static void initialiseMacOSX() {
        if (System.getProperty("os.name").contains("Mac")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Test");
        }
    }

    /**
     * Turns a return-type byte code into the word shown in manual headers; any code not listed,
     * including unknown ones, is reported as "object".
     */
    private static String translate_return_type_to_string(byte type) {
        switch (type) {
            case YASSByteCodes.INT:
                return "integer";
            case YASSByteCodes.DOUBLE:
                return "real";
            case YASSByteCodes.BOOL:
                return "boolean";
            case YASSByteCodes.STRING:
                return "string";
            case YASSByteCodes.LIST:
                return "list";
            case YASSByteCodes.ASSOCIATION:
                return "associative_array";
            case YASSByteCodes.FUNCTION:
                return "function";
            default:
                return "object";
        }
    }

    /**
     * Looks the name up as an internal function first. Internal and custom functions print a
     * header, the manual text and the minimum permission (0 shows as "none"). If the lookup
     * returns null, the name is tried against the script's global user functions. A non-null
     * result of any other type prints nothing.
     */
    private static void get_manual_entry(YASSRuntimeInterpreter z, String entry) {
        Object f = z.get_internal_function(entry);

        if (f != null) {
            if (f instanceof ZPEInternalFunction) {
                ZPEInternalFunction fn = (ZPEInternalFunction) f;

                // get returns null for a name that is not an alias, so the alias line is printed
                // only after containsKey confirms the key.
                String alias = BUILT_IN_COMMANDS.internalAliases.get(entry);

                if (BUILT_IN_COMMANDS.internalAliases.containsKey(entry)) {
                    System.out.println(HelperFunctions.set_console_effect(entry + " is an internal alias for " + alias + ": ", "1"));
                }

                System.out.println(HelperFunctions.set_console_effect(fn.ManualHeader() + " => " + translate_return_type_to_string(fn.ReturnType()), "33"));
                System.out.println(fn.ManualEntry());
                System.out.println();

                int per = fn.RequiredPermissionLevel();

                // A required level of 0 is printed as "none" instead of the number.
                if (per == 0) {
                    System.out.println(HelperFunctions.set_console_effect("Minimum permission level: none", "35"));
                } else {
                    System.out.println(HelperFunctions.set_console_effect("Minimum permission level: " + per, "35"));
                }

                System.out.println(HelperFunctions.set_console_effect("Function version " + fn.Version(), "35"));
                System.out.println();
            } else if (f instanceof ZPECustomFunction) {
                ZPECustomFunction fn = (ZPECustomFunction) f;

                String alias = BUILT_IN_COMMANDS.internalAliases.get(entry);

                if (BUILT_IN_COMMANDS.internalAliases.containsKey(entry)) {
                    System.out.println(HelperFunctions.set_console_effect(entry + " is an internal aliase for " + alias + ": ", "1"));
                }

                System.out.println(HelperFunctions.set_console_effect(fn.ManualHeader() + " -> " + translate_return_type_to_string(fn.ReturnType()), "1"));
                System.out.println(fn.ManualEntry());

                int per = fn.RequiredPermissionLevel();

                if (per == 0) {
                    System.out.println("Minimum permission level: none");
                } else {
                    System.out.println("Minimum permission level: " + per);
                }
            }
        } else {
            // User-defined function: builds a comma-separated parameter list; parameters a, b, c
            // give "a, b, c", with no separator after the last.
            if (z.globalFunction.functionMap.containsKey(entry)) {
                f = z.globalFunction.functionMap.get(entry);
                ZPEFunction fn = (ZPEFunction) f;
                String params = "";

                for (int i = 0; i < fn.parameterNames.size(); i++) {
                    String param = fn.parameterNames.get(i);

                    if (i == fn.parameterNames.size() - 1) {
                        params += param;
                    } else {
                        params += param + ", ";
                    }
                }

                // Each documentation value is printed raw with an "@" prefix, then once more with
                // surrounding quotes removed, beside the signature. The signature line is
                // therefore printed once per documentation entry.
                if (fn.documentation != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> documentation = (HashMap<String, String>) fn.documentation;

                    for (String s : documentation.keySet()) {
                        String doc = documentation.get(s);
                        System.out.println("@" + doc);

                        // Strip the surrounding quotes
                        if (doc.length() > 1 && doc.startsWith("\"") && doc.endsWith("\"")) {
                            doc = doc.substring(1, doc.length() - 1);
                        }

                        System.out.println(HelperFunctions.set_console_effect(entry + " (" + params + ")", "1"));
                        System.out.println(HelperFunctions.set_console_effect(doc, "1"));
                    }
                }
            } else {
                System.out.println("No manual entry found.");
            }
        }
    }

    /**
     * Handles the -c ZAC: reads the source, compiles it and reports the status code carried in the
     * result pair's name. "0" means success and lists the public functions and structures; "1"
     * means a syntax failure; "2" means there are no functions to compile. The output defaults to
     * out.zen and the name to "Untitled".
     */
    private static void CompileMode(HashMap<String, Object> argv) throws IOException {
        String code;
        if (argv.containsKey("-c")) {
            long startTime = Instant.now().toEpochMilli();
            String f = "out.zen";

            if (argv.containsKey("-o")) {
                f = argv.get("-o").toString();
            }

            File q = new File(argv.get("-c").toString());
            // Set before the existence check. For a bare file name such as "a.yas", getParent
            // returns null, so SCRIPT_DIRECTORY becomes null.
            SCRIPT_DIRECTORY = q.getParent();

            if (!q.exists() || q.isDirectory()) {
                System.err.println("File not found.");
                System.exit(-1);
            }

            code = HelperFunctions.ReadFileAsString(argv.get("-c").toString(), "utf-8");

            String name = "Untitled";
            if (argv.containsKey("-n")) {
                name = argv.get("-n").toString();
            }

            boolean lib = false;
            if (argv.containsKey("-library")) {
                lib = true;
            }

            String passcode = null;

            if (argv.containsKey("-k")) {
                passcode = argv.get("-k").toString();
            }

            // The global optimise flag changes only when -optimise is present; otherwise it keeps
            // its current value.
            if (argv.containsKey("-optimise")) {
                Main.OPTIMISE_COMPILES = HelperFunctions.ToBoolean(argv.get("-optimise"));
            }

            Main.Print("Compiling code from " + argv.get("-c") + " using ZenithParser " + ZenithParser.VERSION + " to " + f + ".");
            // The fourth argument is true unless -library was given, so a library compile passes
            // false.
            ZPEPair result = new YASSCompiler().Compile(code, f, name, !lib, passcode);

            if (result.getName().equals("0")) {
                YASSCompiledExecutable output = (YASSCompiledExecutable) result.getValue();

                Main.Print("Status code: 0x00. Successful compile.");
                Main.Print("Compile output located at " + f + ".");
                Main.Print();
                Main.Print("External methods and structures of " + f + ":");

                // Only members whose scope or access is PUBLIC are listed; private ones are
                // compiled but not shown.
                for (ZPEPair func : output.functions) {
                    FAST val = (FAST) func.getValue();

                    // Only public functions are listed
                    if (val.scope == YASSByteCodes.PUBLIC) {
                        Main.Print("Function  : " + func.getName());
                    }
                }

                for (ZPEPair struct : output.structures) {
                    PrototypeStructure val = (PrototypeStructure) struct.getValue();

                    if (val.access == YASSByteCodes.PUBLIC) {
                        Main.Print("Structure : " + struct.getName());
                    }
                }
            }

            if (result.getName().equals("1")) {
                Main.Print("Status code: 0x01. Unsuccessful compile.");
                Main.Print("Please check syntax.");
            }

            if (result.getName().equals("2")) {
                Main.Print("Status code: 0x02. Unsuccessful compile.");
                Main.Print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
            }

            Main.Print("Compiled in " + (Instant.now().toEpochMilli() - startTime) + "ms");
        } else {
            System.out.println("The -c ZAC has the syntax:");
            System.out.println("-c $file_to_compile [-n $class_name -o $output_file -k $passcode]");
        }
    }

    /**
     * Handles the -d ZAC: steps through the script up to the -t limit (-1 when absent) and reports
     * the -v variable ("" when absent).
     */
    private static void DebugMode(HashMap<String, Object> argv, String[] args) throws IOException {
        String code;
        YASSRuntimeInterpreter z = new YASSRuntimeInterpreter();

        if (argv.containsKey("-d")) {
            File q = new File(argv.get("-d").toString());

            int max = -1;
            if (argv.containsKey("-t")) {
                // Integer.parseInt throws NumberFormatException on a non-numeric -t value, and
                // that exception leaves main uncaught.
                max = Integer.parseInt(argv.get("-t").toString());
            }

            String var = "";
            if (argv.containsKey("-v")) {
                var = argv.get("-v").toString();
            }

            if (!q.exists() || q.isDirectory()) {
                System.err.println("File not found.");
                System.exit(-1);
            }

            // This mode runs only when args[0] is "-d", so args[1] is the token straight after it.
            code = HelperFunctions.ReadFileAsString(args[1], "utf-8");
            z.DebugTo(code, new Object[]{}, max, var);
        } else {
            System.out.println("The -d ZAC has the following syntax:");
            System.out.println("-d $file_to_debug_path [-t $max_number_of_traverses -v $return_variable]");
        }
    }

    /**
     * Handles the -e ZAC: needs both a source file (-e) and a target language (-t). It converts
     * the code through the matching transpiler, prints the result, and also writes it to -o when
     * given.
     */
    private static void ExportMode(HashMap<String, Object> argv) throws IOException {
        String code;
        YASSRuntimeInterpreter z = new YASSRuntimeInterpreter();

        if (argv.containsKey("-e") && argv.containsKey("-t")) {
            File q = new File(argv.get("-e").toString());

            if (!q.exists() || q.isDirectory()) {
                System.err.println("File not found.");
                System.exit(-1);
            }

            String className = "output";

            if (argv.containsKey("-n")) {
                File temp = new File(argv.get("-n").toString());
                className = temp.getName();
                // Removes everything from the first dot onward: "src/My.Class.yas" becomes "My"
                // after getName returns "My.Class.yas".
                className = className.replaceAll("\\..*", "");
            }

            code = HelperFunctions.ReadFileAsString(argv.get("-e").toString(), "utf-8");

            // A null transpiler means none was found for that language, and the process exits with
            // status 1 before ConvertCode can run.
            ZPESyntaxTranspiler c = YASSCompiler.GetTranspiler(argv.get("-t").toString());
            if (c == null) {
                System.err.println("No transpiler for the language " + argv.get("-t") + " was found in " + CONVERTER_IMPORT_DIRECTORY + ".");
                System.exit(1);
            }
            String s = z.ConvertCode(code, className, c);

            System.out.println(s);

            if (argv.containsKey("-o")) {
                PrintWriter out = null;
                try {
                    // The false flag makes FileWriter truncate an existing output file instead of
                    // appending to it. If the constructor throws, out stays null and the close
                    // below is skipped.
                    out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o").toString(), false)));
                    out.print(s);
                } catch (Exception e) {
                    System.out.println("Write failed...");
                }

                if (out != null) {
                    out.close();
                }
            }
        } else {
            System.out.println("The -e ZAC has the following syntax:");
            System.out.println("-e $filename -o $file_out -n $class_name -t $language_type");
        }
    }

    /**
     * Handles the -p ZAC. With neither -k nor -v it lists every property; with -k alone it prints
     * that key's value (printing "null" when the key is unset); with both it stores the new value;
     * -v without -k is an error. Every path ends the process, with 0 unless an error exits
     * earlier.
     */
    private static void PropertiesMode(HashMap<String, Object> argv) {
        String key;
        String value;
        Properties p = Main.startup_load_properties();

        if (p == null) {
            System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
            System.exit(1);
        }

        key = "";
        value = "";


        if (!argv.containsKey("-k") && !argv.containsKey("-v")) {
            System.out.println("All set properties:");
            System.out.println("");

            for (Object prop : p.keySet()) {
                System.out.println(HelperFunctions.set_console_effect(prop.toString(), "1")
                        + " : " + p.get(prop));
            }

            System.out.println("");
        } else {
            if (argv.containsKey("-k")) {
                key = argv.get("-k").toString();
            } else {
                System.err.println("No -k argument given.");
                System.exit(1);
            }

            if (argv.containsKey("-v")) {
                value = argv.get("-v").toString();
                // p is the cached MAIN_PROPERTIES object, so the change is visible to anything
                // that reads the properties later in this run.
                p.setProperty(key, value);

                OutputStream output = null;

                try {
                    output = new FileOutputStream(Main.CONFIGURATION_PATH);

                    // Writes every loaded property back, so the whole file is rewritten rather
                    // than just the one key.
                    p.store(output, null);

                    System.out.println("Value for " + key + " is set to " + value);
                } catch (Exception e) {
                    System.err.println("Failed to write the properties file. Please ensure that " + Main.CONFIGURATION_PATH + " is writeable by ZPE.");
                    System.exit(1);
                }
            } else {
                System.out.println("The value for the property " + '"' + key + '"' + " is " + '"' + p.getProperty(key) + '"');
            }
        }

        System.exit(0);
    }

    /**
     * Handles the -n ZAC. By default it opens a server on the given port; with --client it
     * connects to one instead. A client with -r sends one command and exits with 0 or 1 depending
     * on whether a result came back; without -r it keeps a persistent connection open.
     */
    private static void NetworkMode(HashMap<String, Object> argv, YASSRuntimeInterpreter z) throws UnknownHostException {
        if (argv.containsKey("-n")) {
            String port = argv.get("-n").toString();

            if (port == null) {
                port = "6001";
            }

            boolean server = true;

            if (argv.containsKey("--client")) {
                server = false;
            }

            if (server) {
                String password = null;
                int level = Main.PERMISSION_LEVEL;

                if (argv.containsKey("-level")) {
                    String t = argv.get("-level").toString();

                    if (HelperFunctions.IsNumeric(t)) {
                        // A fractional level is floored: "2.7" gives 2. A non-numeric value prints
                        // a message and keeps the current level.
                        level = (int) Math.floor(HelperFunctions.StringToDouble(t));
                    } else {
                        System.out.println("The $permission_level argument must be numeric.");
                    }
                }

                if (argv.containsKey("-p")) {
                    password = argv.get("-p").toString();
                } else {
                    // PrintWarning prints only when WARNINGS is on, so this notice is silent by
                    // default.
                    Main.PrintWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                }

                boolean showGUI = false;

                if (argv.containsKey("--gui")) {
                    showGUI = true;
                }

                System.out.println("Opening ZPEServer on port " + port + " on " + InetAddress.getLocalHost());

                ZENServer s = new ZENServer(showGUI, z);

                s.Start(HelperFunctions.StringToInteger(port), level, password);
            } else {
                // With no -h argument, the host stays the empty string.
                String host = "";

                if (argv.containsKey("-h")) {
                    host = argv.get("-h").toString();
                }

                ZENClient client = null;

                if (argv.containsKey("-p")) {
                    client = new ZENClient(host, argv.get("-p").toString(), HelperFunctions.StringToInteger(port), new YASSRuntimeInterpreter());
                } else {
                    client = new ZENClient(host, HelperFunctions.StringToInteger(port), new YASSRuntimeInterpreter());
                }

                if (argv.containsKey("-r")) {
                    try {
                        String cmd = argv.get("-r").toString();

                        client.OpenConnection();
                        Object result = client.SendCommand(cmd);

                        if (result != null) {
                            System.out.println(result);
                            // Main.exit closes the editor window instead of ending the process
                            // when a GUI owner frame exists.
                            Main.exit(0);
                        } else {
                            System.out.println("Failure.");
                            Main.exit(1);
                        }

                    } catch (Exception e) {
                        // PrintError throws a RuntimeException, so any failure in the
                        // single-command path leaves main carrying the original message.
                        Main.PrintError(e.getMessage());
                    }
                } else {
                    client.OpenPersistentConnection();
                }
            }
        } else {
            System.err.println("No port number specified.");
            System.out.println("The -n ZAC has the following syntax:");
            System.out.println("-n $port [-h $server_host --executable --gui --client]");
        }
    }

    /**
     * Main method.
     *
     * @param args The array of arguments passed in from the command line.
     * @throws IOException Thrown if an error is encountered when reading from disk.
     */
    public static void main(String[] args) throws IOException {

        try {
            // Cuts the path back to its directory: "/opt/zpe/zpe.jar" becomes "/opt/zpe". If the
            // separator is not found, substring(0, -1) throws and the path stays as it was.
            EXECUTABLE_PATH = EXECUTABLE_PATH.substring(0, EXECUTABLE_PATH.lastIndexOf(File.separator));
        } catch (Exception e) {
        }

        String code;

        // Loads and caches the properties before anything else, so every later mode works on this
        // same object.
        startup_load_properties();

        // Collects the tokens after "-args" as script parameters for the -r mode. "-r a.yas -args
        // x y" gives ["x", "y"]; "-args" itself is skipped because found is set only after the
        // check.
        ArrayList<String> program_arguments = new ArrayList<>();
        boolean found = false;

        for (String arg : args) {
            if (found) {
                program_arguments.add(arg);
            }

            if (arg.equals("-args")) {
                found = true;
            }
        }

        initialiseMacOSX();

        HashMap<String, Object> argv = HelperFunctions.GenerateArgumentMap(args);

        // With no arguments and no console attached, the editor GUI starts with both output
        // streams discarded. stderr is restored only if starting fails, so the failure message can
        // still be printed. With a console, the usage screen is printed instead.
        if (args.length == 0) {
            if (System.console() == null) {
                // I am not running in console mode.
                PrintStream err = System.err;
                System.setOut(new PrintStream(new HelperFunctions.NullOutputStream()));
                System.setErr(new PrintStream(new HelperFunctions.NullOutputStream()));

                try {
                    ZPEEditorStart.Start(args);
                } catch (Exception e) {
                    System.setErr(err);
                    System.err.println("Cannot initalise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }

                return;
            }

            startup_print_information();

            System.exit(0);
        }

        // args is non-empty here, so the ZAC is always the first token; its value is whatever the
        // argument map holds for it, or null.
        String ZAC = args[0];
        Object ZAC_value = null;

        if (argv.containsKey(ZAC)) {
            ZAC_value = argv.get(ZAC);
        }

        // The first runtime loads the settings, so the options below override them.
        YASSRuntimeInterpreter z = new YASSRuntimeInterpreter();

        // Each handled global flag is removed from argv so modes that scan the map do not see it.
        // --experimental must be set before PrintIntroduction, which reads EXPERIMENTAL to add its
        // notice.
        if (argv.containsKey("--experimental")) {
            EXPERIMENTAL = true;
            argv.remove("--experimental");
        }

        if (argv.containsKey("--typed")) {
            TYPED = true;
            argv.remove("--typed");
        }

        if (argv.containsKey("--warnings")) {
            WARNINGS = true;
            argv.remove("--warnings");
        }

        // -v implies silent mode, so the version output is not preceded by the introduction.
        // --color is handled after this step, so it does not affect the introduction.
        if (argv.containsKey("--silent") || ZAC.equals("-v")) {
            SILENT = true;
            argv.remove("--silent");
        } else {
            PrintIntroduction(args);
        }

        if (argv.containsKey("--color")) {
            USE_COLOR = true;
            argv.remove("--color");
        }

        // A locked level ignores -level. Otherwise a numeric value is floored ("4.9" gives 4), and
        // a non-numeric one only prints a message.
        if (argv.containsKey("-level")) {
            if (PERMISSION_LEVEL_LOCKED) {
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level").toString();

                if (HelperFunctions.IsNumeric(t)) {
                    PERMISSION_LEVEL = (int) Math.floor(HelperFunctions.StringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }
        }

        if (ZAC.equals("-a"))
        {
            OtherZPEModes.AnalyticMode(argv);
        } else if (ZAC.equals("-b"))
        {
            // Handles the -b ZAC: prints each byte token of the parsed program. The keyword names
            // are passed to YASSByteCodes so custom keywords can be named; symbol names are
            // printed only with -v.
            if (ZAC_value != null) {
                boolean display_string = true;
                code = "";
                File q = new File(ZAC_value.toString());

                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }

                boolean verbose = false;
                if (argv.containsKey("-v")) {
                    verbose = true;
                }

                code = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");

                YASSByteCodes b = new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet());

                for (byte s : z.ParseToBytes(code)) {
                    System.out.print(s + " ");

                    if (display_string) {
                        String symbol = b.SymbolToString(s);

                        if (verbose) {
                            System.out.print("(" + symbol + ") ");
                        }
                    }
                }
            } else {
                System.out.println("The -b ZAC has the following syntax:");
                System.out.println("-b $file_path");
            }
        } else if (ZAC.equals("-c"))
        {
            CompileMode(argv);
        } else if (ZAC.equals("-d"))
        {
            DebugMode(argv, args);
        } else if (ZAC.equals("-e"))
        {
            ExportMode(argv);
        } else if (ZAC.equals("-g"))
        {
            // Same GUI start as the no-argument path, except that the arguments are passed on and
            // there is no console check.
            PrintStream err = System.err;
            System.setOut(new PrintStream(new HelperFunctions.NullOutputStream()));
            System.setErr(new PrintStream(new HelperFunctions.NullOutputStream()));

            try {
                ZPEEditorStart.Start(args);
            } catch (Exception e) {
                System.setErr(err);
                System.err.println("Cannot initalise graphics device. Check that you have a display output and not just a command line.");
                System.exit(1);
            }
        } else if (ZAC.equals("-h"))
        {
            if (ZAC_value != null) {
                if (ZAC_value.equals("info")) {
                    System.out.println(ZPE_Main_Documentation());
                } else if (ZAC_value.equals("install")) {
                    // With --do, writes a launcher into the current directory that forwards every
                    // argument to the JAR: "%*" in a .bat file on Windows, "$@" in a shell script
                    // elsewhere, which is then made executable through the shell. Without --do,
                    // only the instructions are printed.
                    if (argv.containsKey("--do")) {
                        String out = "";
                        String filename = "";

                        if (HelperFunctions.isWindows()) {
                            out = "java -jar " + EXECUTABLE_PATH + "/zpe.jar %*";
                            filename = "zpe.bat";

                            HelperFunctions.WriteFile(filename, out, false);
                        } else {
                            String cmd = "chmod +x zpe";
                            out = "java -jar " + EXECUTABLE_PATH + "/zpe.jar \"$@\"";
                            filename = "zpe";

                            HelperFunctions.WriteFile(filename, out, false);
                            System.out.println(HelperFunctions.ShellExec(cmd));
                        }

                        System.out.println("Startup file successfully created at " + new File("").getAbsolutePath() + "/" + filename);
                    } else {
                        CreateInstallScript();
                    }
                } else if (ZAC_value.equals("copyright")) {
                    System.out.println(ZPE_Copyright_Info());
                } else if (ZAC_value.equals("commands")) {
                    z.printCommands();
                    System.out.println("You can find more information on all of the built-in commands at:");
                    System.out.println("https://www.zpe-home.example/projects/zpe/");
                } else if (ZAC_value.equals("doc")) {
                    // Opens the compiled file given with -f, then lists each public function with
                    // its documentation lines. Exceptions from opening are ignored, so listing
                    // goes ahead with whatever the interpreter's function map holds.
                    if (argv.containsKey("-f")) {
                        String file = argv.get("-f").toString();
                        try {
                            z.open_compiled_file(file, null);
                        } catch (Exception e) {
                        }

                        System.out.println("All available function names for " + argv.get("-f") + ": ");
                        System.out.println();

                        for (String s : z.globalFunction.functionMap.keySet()) {
                            // Only public functions are listed
                            if (z.globalFunction.functionMap.get(s).scope == YASSByteCodes.PUBLIC) {
                                System.out.println("[+] " + s + ":");

                                for (String doc : GetDocumentation(z.globalFunction.functionMap.get(s))) {
                                    System.out.println(doc);
                                }

                                System.out.println();
                            }
                        }
                    } else {
                        System.out.println("The -h doc command has the syntax:");
                        System.out.println("-h doc -f $filename");
                    }
                } else if (ZAC_value.equals("config")) {
                    System.out.println();
                    System.out.println("The configuration file contains the following properties:");
                    System.out.println();

                    // Pads every key to the longest key's length so the colons line up; for
                    // example, keys of length 11 and 12 give the shorter one a single extra space.
                    // Padding is counted on the raw key before console effects are added, so the
                    // added effect characters do not change the alignment.
                    Properties p = startup_load_properties();

                    int longest = -1;

                    for (Object prop : p.keySet()) {
                        if (prop.toString().length() > longest) {
                            longest = prop.toString().length();
                        }
                    }

                    for (Object prop : p.keySet()) {
                        String output = "  " + HelperFunctions.set_console_effect(prop.toString(), "1");

                        for (int i = prop.toString().length(); i < longest; i++) {
                            output += " ";
                        }

                        output += " : " + p.get(prop);

                        System.out.println(output);
                    }

                    System.out.println();

                    File config = new File(CONFIGURATION_PATH);

                    System.out.println("The configuration file for the application can be found at:");
                    System.out.println(indent_text() + config.getAbsolutePath());

                    File lib = new File(LIBRARY_IMPORT_DIRECTORY);

                    System.out.println("The library directory for the application can be found at:");
                    System.out.println(indent_text() + lib.getAbsolutePath());

                    File plugin = new File(PLUGIN_DIRECTORY);

                    System.out.println("The plugin directory for the application can be found at:");
                    System.out.println(indent_text() + plugin.getAbsolutePath());

                    File keywordDirectory = new File(KEYWORD_IMPORT_DIRECTORY);

                    System.out.println("The compiler custom keyword directory for the application can be found at:");
                    System.out.println(indent_text() + keywordDirectory.getAbsolutePath());
                } else {
                    System.out.println("You may use the following arguments to the -h ZAC:");
                    System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                    System.out.println("\"-h config\"   : command to get a list of all properties set.");
                    System.out.println("\"-h copyright\": command to get ZPE copyright information.");
                    System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                    System.out.println("\"-h info\"     : command to get ZPE documentation.");
                    System.out.println("\"-h install\"  : command to create a ZPE executable script.");
                }
            } else {
                System.out.println("You may use the following arguments to the -h ZAC:");
                System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                System.out.println("\"-h config\"   : command to get a list of all properties set.");
                System.out.println("\"-h copyright\": command to get ZPE copyright information.");
                System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                System.out.println("\"-h info\"     : command to get ZPE documentation.");
                System.out.println("\"-h install\"  : command to create a ZPE executable script.");
            }
        } else if (ZAC.equals("-i")) {
            if (args.length >= 1) {
                startup_load_properties();

                // With no value, the interactive shell starts; with a value, that value is run as
                // code inside a main function.
                if (ZAC_value == null || ZAC_value.equals("")) {
                    System.out.println("ZPE interactive shell");
                    System.out.println();

                    System.out.println("For a command list, type the '-h commands' line.");
                    System.out.println("Type 'exit' or 'exit()' to leave interactive mode YASS interpreter. Permission level " + PERMISSION_LEVEL);

                    z.InteractiveInterpreter();
                } else {
                    if (!SILENT) {
                        System.out.println("Running code: " + ZAC_value);
                    }

                    z.RunCodeInMainFunction(ZAC_value.toString());
                }
            }
        } else if (ZAC.equals("-j"))
        {
            // Handles the -j ZAC: the file must parse to a JSON object. With no "command" key and
            // a "file" key, that script runs with the "params" list as its arguments. A non-null
            // result is written to "output" when that key is present.
            if (ZAC_value != null) {
                String json = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");

                ZenJSONParser parser = new ZenJSONParser();

                ZPEAssociativeArray json_props = null;
                try {
                    json_props = (ZPEAssociativeArray) parser.ParseJSONString(json);
                } catch (IllegalArgumentException e) {
                    // A malformed file ends the mode with its message, as the parser's own main does.
                    System.err.println(e.getMessage());
                    // Exiting here keeps the null json_props from being used below.
                    System.exit(1);
                }

                if (!json_props.containsKey("command")) {
                    if (json_props.containsKey("file")) {
                        String file = json_props.get("file").toString();

                        // String.replace swaps every "~", not only a leading one, for the home
                        // directory.
                        file = file.replace("~", System.getProperty("user.home"));

                        code = HelperFunctions.ReadFileAsString(file, "utf-8");

                        Object[] params = ((ZPEList) json_props.get("params")).toArray();
                        Object r = z.Interpret(code, params);

                        if (r != null && json_props.containsKey("output")) {
                            String output = json_props.get("output").toString();
                            output = output.replace("~", System.getProperty("user.home"));

                            // Plain scalars are written as text, so a result of 42 gives a file
                            // containing "42". Any other object is written as the bytes returned
                            // by toByteArray.
                            if ((r instanceof String) || (r instanceof Double) || (r instanceof Integer) || (r instanceof Long) || (r instanceof Boolean)) {
                                HelperFunctions.WriteFile(output, r.toString(), false);
                            } else {
                                try (FileOutputStream fos = new FileOutputStream(output)) {
                                    fos.write(HelperFunctions.toByteArray(r));

                                    fos.close();
                                }
                            }
                        }
                    }
                }
            } else {
                System.out.println("The -j ZAC has the following syntax:");
                System.out.println("-j $filename");
            }
        } else if (ZAC.equals("--man"))
        {
            if (ZAC_value != null) {
                get_manual_entry(z, ZAC_value.toString());
            } else {
                System.out.println("The --man ZAC has the following syntax:");
                System.out.println("--man $command_name");
            }

        } else if (ZAC.equals("-n"))
        {
            NetworkMode(argv, z);
        } else if (ZAC.equals("-p")) {
            PropertiesMode(argv);

        } else if (ZAC.equals("-q"))
        {
            CommandWindow c = new CommandWindow();
            c.setVisible(true);
        } else if (ZAC.equals("-r"))
        {
            if (ZAC_value != null) {

                code = "";

                // A URL is fetched as source and leaves SCRIPT_PATH unchanged. A local path sets
                // SCRIPT_PATH and SCRIPT_DIRECTORY before its existence check, so scripts can
                // resolve files relative to themselves.
                if (ZAC_value.toString().startsWith("http://") || ZAC_value.toString().startsWith("https://")) {
                    code = HelperFunctions.ReadString(ZAC_value.toString());
                } else {
                    File q = new File(ZAC_value.toString());

                    SCRIPT_PATH = q;
                    SCRIPT_DIRECTORY = q.getParent();

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    code = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");
                }

                // The parameters are only the tokens collected after "-args"; other arguments are
                // not passed to the script.
                Object[] params = program_arguments.toArray();
                Object out = z.Interpret(code, params);

                // Nothing is printed for a null result or one whose text is empty.
                if (out != null && !out.toString().equals("")) {
                    System.out.println("Returned: " + out);
                }
            } else {
                System.out.println("The -r ZAC has the following syntax:");
                System.out.println("-r $file_path");
            }
        } else if (ZAC.equals("-s"))
        {
            if (ZAC_value != null) {
                code = "";
                File q = new File(ZAC_value.toString());

                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }

                code = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");

                // Without -c, prints the string tokens separated by spaces; with -c, prints the
                // cleaned-up source instead.
                if (!argv.containsKey("-c")) {
                    for (String s : OtherZPEModes.ParseToString(code)) {
                        System.out.print(s + " ");
                    }
                } else {
                    System.out.println(OtherZPEModes.CleanUpString(code));
                }
            } else {
                System.out.println("The -s ZAC has the following syntax:");
                System.out.println("-s $file_path [-c $clean_up]");
            }
        } else if (ZAC.equals("-t"))
        {
            if (ZAC_value != null) {
                code = "";
                File q = new File(ZAC_value.toString());

                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File " + args[1] + " not found.");
                    System.exit(-1);
                }

                code = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");
                z.PrintCodeTree(code);
            } else {
                System.out.println("The -t ZAC has the following syntax:");
                System.out.println("-t $file_path");
            }
        } else if (ZAC.equals("-v"))
        {
            // With --json, prints the version fields as one JSON object and falls through to the
            // end of main. The plain form prints one line, adds the component versions with
            // --verbose, then exits with 0.
            if (argv.containsKey("--json")) {
                ZenJSONParser parser = new ZenJSONParser();

                ZPEAssociativeArray props = new ZPEAssociativeArray();
                props.put("name", VersionName());
                props.put("version", VersionNumber());
                props.put("date", VersionDate());
                props.put("major_version", VERSION_NUMBER_MAJOR);
                props.put("minor_version", VERSION_NUMBER_MINOR);
                props.put("zlc_version", CLI_VERSION_NUMBER);
                props.put("yass_version", YASS_VERSION_NAME);

                System.out.println(parser.ParseJSONObject(props));
            } else {
                System.out.print("ZPE Programming Environment version " + VersionNumber() + " \""
                        + HelperFunctions.set_console_effect(VersionName(), "35") + "\" " + VersionDate());

                if (argv.containsKey("--verbose")) {
                    System.out.println();
                    System.out.println();
                    System.out.println("Zenith Language Compiler (ZLC) version : " + CLI_VERSION_NUMBER);
                    System.out.println("YASS syntax version                    : " + YASS_VERSION_NAME + " (" + YASS_VERSION_YEAR + ")");
                    System.out.println("Runtime version major                  : " + VERSION_NUMBER_MAJOR);
                    System.out.println("Runtime version minor                  : " + VERSION_NUMBER_MINOR);
                    System.out.println("YASS syntax version                    : " + YASS_VERSION_NAME);
                    System.out.println("ZEN version                            : " + ZEN_VERSION);
                    System.out.println("ZenithParser version                   : " + ZenithParser.VERSION);
                }

                System.out.println();
                System.out.println();

                System.exit(0);
            }
        } else if (ZAC.equals("-w"))
        {
            // Runs an HTML page containing ZPE code through the web parser with an empty parameter
            // map. The process exits afterwards whether or not a file was given.
            if (ZAC_value != null) {
                code = "";
                File q = new File(ZAC_value.toString());

                SCRIPT_PATH = q;
                SCRIPT_DIRECTORY = q.getParent();

                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }

                code = HelperFunctions.ReadFileAsString(ZAC_value.toString(), "utf-8");

                new ZENWebParser().Parse(code, new HashMap<>());
            } else {
                System.out.println("The -w ZAC has the following syntax:");
                System.out.println("-w $file");
            }

            System.exit(0);
        } else if (ZAC.equals("-z"))
        {
            if (ZAC_value != null) {
                int port_num = HelperFunctions.StringToInteger(ZAC_value.toString());

                String header = null;
                String footer = null;

                if (argv.containsKey("-header")) {
                    header = argv.get("-header").toString();
                }

                if (argv.containsKey("-footer")) {
                    footer = argv.get("-footer").toString();
                }

                // Daemon mode rebuilds the command line without --daemon and starts it detached
                // through nohup. For port 8080 with "-p /srv" and no header or footer, this gives
                // "nohup java -jar <dir>/zpe.jar -z 8080 -p /srv &". Windows is refused, with exit
                // status 0.
                if (argv.containsKey("--daemon")) {
                    if (HelperFunctions.isWindows()) {
                        System.err.println("Windows cannot run daemons. Please try running this in Linux or macOS.");
                        System.exit(0);
                    }

                    String cmd = "java -jar " + EXECUTABLE_PATH + "/zpe.jar";
                    String path = "";

                    if (argv.containsKey("-p")) {
                        path = " -p " + argv.get("-p").toString();
                    }

                    if (header != null) {
                        header = " -header " + header;
                    } else {
                        header = "";
                    }

                    if (footer != null) {
                        footer = " -footer " + footer;
                    } else {
                        footer = "";
                    }

                    cmd = cmd + " -z " + port_num + header + footer + path;
                    cmd = "nohup " + cmd + " &";

                    ZENWebServer.StartServerThread(cmd);
                } else {
                    ZENWebServer server = null;

                    // -p overrides the document root taken from the properties file for this
                    // server only; DOCUMENT_ROOT itself is left unchanged.
                    if (argv.containsKey("-p")) {
                        server = new ZENWebServer(port_num, argv.get("-p").toString(), header, footer);
                    } else {
                        server = new ZENWebServer(port_num, DOCUMENT_ROOT, header, footer);
                    }

                    if (argv.containsKey("-debug")) {
                        server.SetToDebug(true);
                    }

                    try {
                        server.StartServer();
                    } catch (Exception e) {
                        // A BindException from starting the server is reported as the port being
                        // taken; any other failure prints its message. Both exit with status 1.
                        if (e instanceof BindException) {
                            System.err.println("The port " + port_num + " is already in use.");
                        } else {
                            System.err.println(e.getMessage());
                        }

                        System.exit(1);
                    }
                }
            } else {
                System.out.println("The -z ZAC has the following syntax:");
                System.out.println("-z $port_number");
            }
        } else if (ZAC.equals("--zule"))
        {
            if (ZAC_value == null) {
                System.out.println("The --zule ZAC has the following syntax:");
                System.out.println("--zule install $file [-d $zpe_directory]|list");
                System.exit(0);
            }

            String n = ZAC_value.toString();

            // For "--zule install", the package name is the third token, args[2]. A missing token
            // throws inside the try and is reported as an error with exit status 1.
            if (n.equals("install")) {
                try {
                    n = args[2].toString();

                    ZULEPackageManager.install(n);

                    System.exit(0);
                } catch (Exception e) {
                    System.err.println("Error within JGET on vector " + n);
                    System.exit(1);
                }
            } else if (n.equals("list")) {
                ZULEPackageManager.list();
                System.out.println("");
            }
        } else if (ZAC.equals("--configure")) {
            // Downloads the configure script and manual into the install directory, then starts
            // the script with bash. exec returns as soon as the process starts, so "Done." does
            // not wait for the script to finish.
            try {
                ReadableByteChannel rbc = ZULEPackageManager.JGET("zpe_install_configure.txt");
                FileOutputStream fos = new FileOutputStream(INSTALL_PATH + "configure.sh");
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                fos.close();

                rbc = ZULEPackageManager.JGET("zpe_install_manual.txt");
                fos = new FileOutputStream(INSTALL_PATH + "manual.txt");
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                fos.close();

                System.out.println(Runtime.getRuntime().exec("bash " + INSTALL_PATH + "configure.sh"));
                System.out.println("Done.");

            } catch (Exception e) {
                System.err.println("Could not configure ZPE. Please try again later.");
                System.exit(0);
            }
        } else if (ZAC.equals("--update"))
        {
            // CheckForUpdate returns either false or the parsed version object, so the instanceof
            // test chooses between the two cases.
            Object r = CheckForUpdate();

            if (r instanceof Boolean) {
                if (!(boolean) r) {
                    System.out.println("No updates are available at this time.");
                    System.exit(0);
                }
            } else {
                String name = ((ZPEAssociativeArray) r).get("name").toString();
                String number = ((ZPEAssociativeArray) r).get("number").toString();

                // A non-empty release name is shown in quotes inside parentheses after the number;
                // an empty one adds nothing.
                if (!name.equals("")) {
                    name = " (" + '"' + name + '"' + ")";
                }

                System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                System.out.println("Would you like to update? Type y to update or anything else to quit.");

                InputStreamReader converter = new InputStreamReader(System.in);
                BufferedReader in = new BufferedReader(converter);

                // Only an exact "y" updates; "Y" or "yes" quits. Appending "" turns a null from
                // end of input into "null", so the equality test never meets null.
                String answer = (in.readLine()) + "";

                if (answer.equals("y")) {
                    try {
                        Update();
                        System.out.println("Done.");
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("An error occured while trying to update. Please try again later.");
                        System.exit(1);
                    }
                }
            }
        } // Default operation
        else if (!ZAC.startsWith("-")) {
            // Default case: the first token is taken as a file path to run as a compiled
            // application; SCRIPT_PATH and SCRIPT_DIRECTORY are set before the existence check.
            File f = new File(ZAC);

            SCRIPT_PATH = f;
            SCRIPT_DIRECTORY = f.getParent();

            if (f.exists() && !f.isDirectory()) {
                // Script parameters start after the file path. With -k, its flag and value are
                // expected to come straight after the path and are skipped: "app.zen -k pw a b"
                // gives ["a", "b"].
                int params_start = 1;

                String passcode = null;
                if (argv.containsKey("-k")) {
                    params_start += 2;
                    passcode = argv.get("-k").toString();
                }

                String[] params = new String[args.length - params_start];

                for (int i = params_start; i < args.length; i++) {
                    params[i - params_start] = args[i];
                }

                try {
                    Object out = z.RunApplication(ZAC, params, passcode);

                    if (out != null && !out.toString().equals("")) {
                        System.out.println(out);
                    }

                    System.exit(0);
                } catch (IOException e) {
                    Main.Print("File does not exist!");
                    System.exit(1);
                } catch (PasswordException e) {
                    System.err.print("Could not open file. Check that password is correct.");
                    System.exit(1);
                } catch (Exception e) {
                    // This message marks a file that is not compiled, so it is read and
                    // interpreted as source with the same parameters. Any other failure prints the
                    // exception and exits with 1.
                    if ("Non-executable file.".equals(e.getMessage())) {
                        code = HelperFunctions.ReadFileAsString(ZAC, "utf-8");
                        Object out = z.Interpret(code, params);

                        if (out != null && !out.toString().equals("")) {
                            System.out.println("Returned: " + out);
                        }
                    } else {
                        System.err.println(e);
                        System.exit(1);
                    }
                }
            } else {
                System.err.println("File could not be found");
                System.exit(-1);
            }
        }
    }

    /**
     * Gets the full version number of this version of ZPE.
     *
     * @return Returns the full version number of this version of ZPE.
     */
    public static String VersionNumber() {
        // The major double prints as-is, and the minor is cast to int to drop its ".0": 1.8 and 2
        // give "1.8.2".
        return VERSION_NUMBER_MAJOR + "." + (int) VERSION_NUMBER_MINOR;
    }

    /**
     * Gets the version number of the Command Line Interface (CLI) utility that comes with ZPE.
     *
     * @return Returns the version number of the Command Line Interface (CLI) utility that comes with ZPE.
     */
    public static String CLIVersionNumber() {
        return CLI_VERSION_NUMBER;
    }

    /**
     * Gets the version date of this version of ZPE.
     *
     * @return Returns the version date of this version of ZPE.
     */
    public static String VersionDate() {
        return VERSION_DATE;
    }

    /**
     * Returns the version name of this version of ZPE.
     *
     * @return Returns the version name of this version of ZPE.
     */
    public static String VersionName() {
        return VERSION_NAME;
    }

    /**
     * This prints the ZPE logo to the console.
     */
    public static void PrintZPELogo() {
        System.out.println("****************************************");
        System.out.println("* /////////      ////////     //////// *");
        System.out.println("*       //       //    //     //       *");
        System.out.println("*     //         ////////     //////   *");
        System.out.println("*   //           //           //       *");
        System.out.println("* ////////       //           //////// *");
        System.out.println("****************************************");
    }

    /**
     * Prints the ZPE introduction message to the console.
     *
     * @param args The array of parameters passed in from the command line.
     */
    public static void PrintIntroduction(String[] args) {
        // The introduction is suppressed when any argument is "-clear", or when the first argument
        // does not start with "-" (a script path). An empty array skips the loop, so the
        // introduction always prints.
        boolean printIntro = true;
        for (String arg : args) {
            if (arg.equals("-clear") || !args[0].startsWith("-")) {
                printIntro = false;
                break;
            }
        }

        if (printIntro) {
            final long heap = Runtime.getRuntime().maxMemory();

            System.out.println("ZPE Programming Environment (ZPE) " + VersionNumber() + " (" + VersionDate() + ")");
            // maxMemory returns bytes; two integer divisions give whole megabytes, so 268435456
            // shows as 256MB.
            System.out.println("Current maximum memory allocated to ZPE is " + (heap / 1024 / 1024) + "MB.");
            System.out.println();
            System.out.println("ZLC version " + CLI_VERSION_NUMBER + " (" + YASS_VERSION_NAME + ", " + ZEN_VERSION + ")"
                    + ", ZenithParser version " + ZenithParser.VERSION + ", copyright (c) Sam Carter 2011 - 2020");

            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe-home.example/projects/zpe/");

            if (EXPERIMENTAL) {
                System.out.println("Running in experimental mode!");
            }

            System.out.println();
        }
    }

    /**
     * Gets the integrated documentation for this application.
     *
     * @return Returns the documentation for the main ZPE application.
     */
    public static String ZPE_Main_Documentation() {
        // Read from inside the JAR, not from the install directory.
        return HelperFunctions.GetResource("/files/info.txt");
    }

    /**
     * Gets the integrated copyright notice for this application. Not within a documentation file as such.
     *
     * @return Returns the copyright information file from within the JAR file.
     */
    public static String ZPE_Copyright_Info() {
        return HelperFunctions.GetResource("/files/copyright.txt");
    }

    /**
     * Updates the version of ZPE to the latest version.
     *
     * @return Returns true once the update has been written.
     * @throws Exception Thrown if there is a problem downloading the file.
     */
    public static boolean Update() throws Exception {
        // Overwrites zpe.jar in the executable directory with the downloaded build. With a count
        // of Long.MAX_VALUE, transferFrom copies until the source is exhausted.
        String path = EXECUTABLE_PATH + "/zpe.jar";

        ReadableByteChannel rbc = ZULEPackageManager.JGET("zpe_latest.jar");
        FileOutputStream fos = new FileOutputStream(path);
        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        fos.close();

        return true;
    }

    /**
     * Gets the documentation embedded in and associated with the passed in function.
     *
     * @param f The function to search for documentation for.
     * @return A list of documentation lines for the function.
     */
    public static ArrayList<String> GetDocumentation(ZPEFunction f) {
        // Keeps only the author, date and doc keys, each turned into a labelled line; other keys
        // are ignored. Lines follow the map's iteration order. When there is no documentation, the
        // list is empty.
        ArrayList<String> output = new ArrayList<String>();

        if (f.documentation != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> docs = (HashMap<String, String>) f.documentation;

            for (String doc : docs.keySet()) {
                if (doc.equals("author")) {
                    output.add("Author: " + docs.get(doc));
                }

                if (doc.equals("date")) {
                    output.add("Date: " + docs.get(doc));
                }

                if (doc.equals("doc")) {
                    output.add("Documentation: " + docs.get(doc));
                }
            }

            return output;
        }

        return output;
    }

    /**
     * Prints a newline to standard output.
     */
    public static void Print() {
        // Print(String) appends its own separator, so this writes two line separators and leaves a
        // blank line.
        Print(NEW_LINE + "");
    }

    /**
     * Prints some text to standard output.
     *
     * @param s The string to print to standard output.
     */
    public static void Print(String s) {
        System.out.print(s + Main.NEW_LINE);
    }

    /**
     * Prints some text to standard output. This allows for the user specifying whether to print on the same line.
     *
     * @param s             The string to print to standard output.
     * @param same_line_ask Whether the output should be printed on the same line.
     */
    public static void Print(String s, boolean same_line_ask) {
        // True prints the text with no line separator, so the next output continues the same line.
        if (same_line_ask) {
            System.out.print(s);
        } else {
            Print(s);
        }
    }

    /**
     * Reads a line of text from standard input.
     *
     * @return Returns a string consisting of the text input to the line of standard output.
     */
    public static String ReadLine() {
        return ReadLine("");
    }

    /**
     * Prints the specified string to the console window directly after sending a new line character.
     *
     * @param out The string to print as a prompt.
     * @return Returns the text input on the line of input.
     */
    public static String ReadLine(String out) {
        // When the editor window owns the session, input comes from a dialog instead of stdin. On
        // the console the prompt and "> " are printed first. A read error returns "", while end of
        // input returns the null from readLine.
        if (ZPEEditorStart.GetOwnerFrame() != null) {
            return ZPEEditorHelperFunctions.ShowTextInputDialog(out, out, "Value:");
        }

        if (!"".equals(out)) {
            Print(out);
        }

        System.out.print("> ");

        InputStreamReader converter = new InputStreamReader(System.in);
        String line;

        BufferedReader in = new BufferedReader(converter);

        try {
            line = in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            line = "";
        }

        return line;
    }

    /**
     * Prints the string provides as a ZPE WARNING to standard output.
     *
     * @param s The warning to print to standard output.
     */
    public static void PrintWarning(String s) {
        // Nothing is printed unless WARNINGS is on, either from the properties file or from the
        // --warnings flag.
        if (WARNINGS) {
            Print("ZPE WARNING : " + s);
        }
    }

    /**
     * This currently throws a RuntimeException object. Use the try-catch() control structures to capture and handle such errors.
     *
     * @param err The message of the thrown exception.
     */
    public static void PrintError(String err) {
        // Throws instead of printing, so code after a call to this never runs unless the caller
        // catches the exception.
        throw new RuntimeException(err);
    }

    /**
     * Builds an indented text tree, two spaces per level. left, middle and a FAST value go one
     * level deeper, while next is a sibling at the same depth. A node with an empty id prints no
     * line itself, but its children still print.
     */
    static String ASTtoString(FAST node, int depth) {
        YASSByteCodes b = new YASSByteCodes(null);
        String s = b.SymbolToString(node.type);

        String out = "";

        if (!node.id.equals("")) {
            out += tabulate(depth) + s + " : {ID:" + node.id + "}" + "\n";
        }

        if (node.left != null) {
            out += ASTtoString(node.left, depth + 1);
        }
        if (node.middle != null) {
            out += ASTtoString(node.middle, depth + 1);
        }
        if (node.value != null && node.value instanceof FAST) {
            out += ASTtoString((FAST) node.value, depth + 1);
        }
        if (node.next != null) {
            out += ASTtoString(node.next, depth);
        }

        return out;
    }

    /**
     * Two spaces per level: depth 3 gives six spaces, and depth 0 or less gives "".
     */
    static String tabulate(int depth) {
        String out = "";

        for (int i = 0; i < depth; i++) {
            out += "  ";
        }

        return out;
    }

    /**
     * Streams the URL body to a file in 1024-byte chunks until read returns -1. The finally block
     * closes both streams even when the download or write fails.
     */
    static void saveUrl(final String filename, final String urlString)
            throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * Fetches the version JSON and compares versions as integers after removing the dots: "1.8.3"
     * gives 183 against the running 182, which counts as newer. Returns the parsed object only for
     * a newer version, and false for anything else, including any exception or a non-object reply.
     */
    private static Object CheckForUpdate() {
        try {
            URL website = new URL("http://zpe.zpe-home.example/version.php?verbose=true");
            URLConnection ec = website.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(ec.getInputStream(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                builder.append(inputLine);
            }

            in.close();

            String json = builder.toString();

            ZenJSONParser p = new ZenJSONParser();

            Object out = p.ParseJSONString(json);

            String number = "";

            if (out instanceof ZPEAssociativeArray) {
                if (((ZPEAssociativeArray) out).containsKey("number")) {
                    number = ((ZPEAssociativeArray) out).get("number").toString();
                }
            } else {
                return false;
            }

            int newV = HelperFunctions.StringToInteger(number.replace(".", ""));
            int oldV = HelperFunctions.StringToInteger(VersionNumber().replace(".", ""));

            if (newV > oldV) {
                return out;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Exits the application. Exits either the GUI or command line version depending on which instance is currently running.
     *
     * @param status The exit status passed to the exit system call.
     */
    public static void exit(int status) {
        // In GUI mode this closes the editor window instead of ending the process.
        if (ZPEEditorStart.GetOwnerFrame() == null) {
            System.exit(status);
        } else {
            ZPEEditorStart.GetOwnerFrame().close();
        }
    }

    /**
     * Sets the interactive status.
     *
     * @param i Whether the runtime is in interactive mode.
     */
    public static void IsInteractive(boolean i) {
        INTERACTIVE = i;
    }

    /**
     * Creates an install script for the JAR.
     */
    public static void CreateInstallScript() {
        // Prints the same launcher contents that "-h install --do" writes, so the user can create
        // the script by hand.
        Print();
        Print("To create an install script, follow these instructions:");
        Print();

        if (HelperFunctions.isWindows()) {
            Print(" Put the following in a batch file called zpe.bat:");
            Print(" java -jar " + EXECUTABLE_PATH + "/zpe.jar %*");
            Print(" Put the batch file in a folder on the system path. For example, the Windows directory in C:\\Windows");
            Print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        } else {
            Print(" Put the following in a text file called zpe:");
            Print(" java -jar " + EXECUTABLE_PATH + "/zpe.jar " + '"' + "$@" + '"');
            Print(" Add the location of the text file to the PATH system variable.");
            Print(" Use nano to edit the file in ~/.profile and add to the PATH variable.");
            Print(" Use \"chmod +x zpe\" to set the executable permissions on the zpe file.");
            Print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        }

        Print();
        Print("Add --do at the end of the command here to create the install script.");
        Print();
    }

}
