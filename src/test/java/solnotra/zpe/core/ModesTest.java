/*
 * Checks each command-line mode of Main by running it and comparing what it prints or writes. Two
 * runners do the work. main swaps System.out for a buffer and calls Main.main in this JVM, while
 * exec starts a fresh JVM on the same class path for modes that end with System.exit. Test sources
 * are written into one temp folder made once for the class. Several tests compile them to .zen
 * files there, then run, import or document those files. Main keeps static flags across in-process
 * runs, so start and reset put the ones these tests touch back.
 */
package solnotra.zpe.core;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import solnotra.types.PasswordException;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The command modes, run through Main as the command line starts them.
 */
public class ModesTest {

	/**
	 * Shared by every test: sources, compiled .zen files and JSON outputs all go here, so a script
	 * and a library compiled beside it sit in the same folder.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// An interpreter is built before any Main call, so whatever its constructor sets up is in
		// place for the in-process runs.
		new YASSRuntimeInterpreter();
		// Another test (the editor's) may have left a case-insensitive compile on.
		Main.CASE_INSENSITIVE = false;
		dir = Files.createTempDirectory("modes").toFile();
	}

	@After
	public void reset() {
		// Both flags are static on Main and outlive a run: --typed and -optimise set them, and a
		// later in-process run would otherwise inherit them.
		Main.TYPED = false;
		Main.OPTIMISE_COMPILES = false;
	}

	/**
	 * Overwrites any earlier file of that name and returns the path as a string, ready to pass as
	 * a command argument.
	 */
	static String file(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/**
	 * Runs Main.main in this process and returns what it printed.
	 */
	static String main(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// --silent is appended last, so every in-process run gets it even when the caller
			// passes none.
			String[] all = new String[args.length + 1];
			System.arraycopy(args, 0, all, 0, args.length);
			all[args.length] = "--silent";
			Main.main(all);
		} finally {
			// Restored in finally so an exception out of Main.main cannot leave System.out
			// captured for the tests that follow.
			System.setOut(old);
		}
		// Main's line separator is turned into "\n" so the expected strings hold on any platform.
		return bytes.toString().replace(Main.NEW_LINE, "\n");
	}

	/**
	 * Runs Main in a new process, for the modes that end with System.exit.
	 */
	static String exec(String... args) throws Exception {
		// Five fixed slots (java binary, user.home, -cp, class path, main class) come before the
		// arguments. Passing user.home lets consecutive child processes read and write the same
		// settings folder, which the properties test depends on.
		String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-Duser.home=" + System.getProperty("user.home");
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = "solnotra.zpe.core.Main";
		System.arraycopy(args, 0, command, 5, args.length);
		// stderr is merged into the captured text so error messages printed there can be asserted
		// too.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full output pipe while
		// this process waits.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(30, TimeUnit.SECONDS);
		return out;
	}

	/**
	 * A documented public function, a public structure, a global and a main that joins add's
	 * result with the global. For example, argument "41" gives add = 42, and the run returns "42
	 * hi".
	 */
	static final String APP = "@doc \"Adds one\"\n@author \"Sam\"\npublic function add($a)\n return $a + 1\nend function\n"
			+ "public structure Point\n $x = 0\nend structure\n$greeting = \"hi\"\n"
			+ "function main($p)\n return add($p) & \" \" & $greeting\nend function\n";

	@Test
	public void analyseSaysWhetherCodeIsValid() throws Exception {
		assertTrue(main("-a", file("ok.yass", APP)).contains("is valid code"));
		assertTrue(main("-a", file("bad.yass", "function main(\n")).contains("has errors"));
	}

	@Test
	public void byteCodesAndStringView() throws Exception {
		String f = file("s.yass", "$x = 1 + 2.5\n");
		// -b prints the byte codes with a trailing space, and -v adds each name in parentheses. -s
		// prints only the names. -s -c rebuilds the source with a space before every token, which
		// is why "$x" comes back as "$ x".
		assertEquals("4 3 16 5 55 6 ", main("-b", f));
		assertEquals("4 (VAR) 3 (NAME) 16 (ASSIGN) 5 (INT) 55 (PLUS) 6 (DOUBLE) ", main("-b", f, "-v"));
		assertEquals("VAR NAME ASSIGN INT PLUS DOUBLE ", main("-s", f));
		assertEquals(" $ x = 1 + 2.5\n", main("-s", f, "-c"));
	}

	@Test
	public void codeTreePrintsTheNodes() throws Exception {
		assertTrue(main("-t", file("t.yass", "function main()\n print(1)\nend function\n")).contains("FUNCTION : {ID:main}\n  NAME : {ID:print}\n"));
	}

	@Test
	public void debugStopsAfterTheStepsAndShowsTheVariable() throws Exception {
		String f = file("d.yass", "function main()\n $x = 0\n $x = $x + 1\n $x = $x + 1\n $x = $x + 1\nend function\n");
		// With -t 2 the run stops after $x = 0 and the first increment, so $x is 1 at the next
		// ASSIGN. Without a limit, all four assignments run, giving 4 steps.
		assertEquals("Stopped after 2 steps in FUNCTION: {main} at ASSIGN.\n$x = 1\n", main("-d", f, "-t", "2", "-v", "x"));
		assertEquals("The program finished after 4 steps.\n", main("-d", f));
	}

	@Test
	public void debugCountsTopLevelStepsAndInstallHelpGivesLinuxInstructions() throws Exception {
		String f = file("top.yass", "$a = 1\n$a = $a + 4\n$a = 20\n");
		// Top-level code is counted in a function named global. With -t 0 it stops before the
		// first assignment, so $a is still undefined.
		assertEquals("Stopped after 1 steps in FUNCTION: {global} at ASSIGN.\n$a = 1\n", main("-d", f, "-t", "1", "-v", "a"));
		assertEquals("Stopped after 0 steps in FUNCTION: {global} at ASSIGN.\n$a = undefined\n", main("-d", f, "-t", "0", "-v", "a"));
		assertTrue(main("-h", "install").contains("Use \"chmod +x zpe\" to set the executable permissions"));
	}

	@Test
	public void compiledApplicationsRunAndKeepTheirPasscode() throws Exception {
		String src = file("app.yass", APP);
		String out = new File(dir, "app.zen").getPath();
		// -n names the application. The listing reports status 0x00 and lists the public function
		// and structure.
		String listing = main("-c", src, "-o", out, "-n", "App");
		assertTrue(listing.contains("Status code: 0x00") && listing.contains("Function  : add") && listing.contains("Structure : Point"));
		assertEquals("42 hi", new YASSRuntimeInterpreter().RunApplication(out, new String[]{"41"}, null));

		String locked = new File(dir, "locked.zen").getPath();
		// -k locks the file with a passcode, which RunApplication takes as its third argument. A
		// wrong passcode raises PasswordException, and null is passed for unlocked files.
		main("-c", src, "-o", locked, "-k", "secret");
		assertEquals("2 hi", new YASSRuntimeInterpreter().RunApplication(locked, new String[]{"1"}, "secret"));
		try {
			new YASSRuntimeInterpreter().RunApplication(locked, new String[]{"1"}, "wrong");
			fail("a wrong passcode was accepted");
		} catch (PasswordException e) {
			// refused
		}
		try {
			// A source path handed to RunApplication is refused with exactly this message.
			new YASSRuntimeInterpreter().RunApplication(src, new String[0], null);
			fail("source was opened as an executable");
		} catch (Exception e) {
			assertEquals("Non-executable file.", e.getMessage());
		}
		// A source with only a top-level assignment compiles with status 0x02 instead of 0x00.
		assertTrue(main("-c", file("none.yass", "$x = 1\n"), "-o", new File(dir, "none.zen").getPath()).contains("Status code: 0x02"));
	}

	@Test
	public void unclosedBlocksAreErrorsAndCompiledProgramsPrintWhatTheirSourcePrints() throws Exception {
		assertTrue(main("-a", file("open.yass", "function f($x)\n")).contains("has errors"));
		java.io.InputStream old = System.in;
		// An unclosed function header is followed by a print. The output must end with that
		// print's 2 and a fresh prompt, so the open block does not swallow the next line.
		System.setIn(new java.io.ByteArrayInputStream("function f($x)\nprint(2)\n".getBytes()));
		try {
			assertTrue(main("-i").endsWith("> 2\n> "));
		} finally {
			System.setIn(old);
			// -i leaves Main in interactive mode, and later in-process runs would see it unless it
			// is switched off here.
			Main.IsInteractive(false);
		}
		String src = file("loops.yass", "structure S\n function go()\n  for ($i = 1, $i <= 3, $i++)\n   print($i)\n  end for\n end function\nend structure\n"
				+ "function main()\n $s = new S()\n $s->go()\n for ($j = 2, $j < 5, $j++)\n  print($j)\n end for\nend function\n");
		String zen = new File(dir, "loops.zen").getPath();
		main("-c", src, "-o", zen);
		// A loop inside a structure method and one in main must print the same sequence from the
		// compiled file, both plain and after a -optimise true compile.
		assertEquals("1\n2\n3\n2\n3\n4\n", exec(zen, "--silent"));
		main("-c", src, "-o", zen, "-optimise", "true");
		assertEquals("1\n2\n3\n2\n3\n4\n", exec(zen, "--silent"));
	}

	@Test
	public void librariesAreImportedFromTheScriptFolder() throws Exception {
		// -library compiles a library into the temp folder. The script imports it by bare name
		// from that same folder and uses both its function and its global.
		main("-c", file("mylib.yass", "public function triple($x)\n return $x * 3\nend function\n$libvar = \"from lib\"\n"),
				"-o", new File(dir, "mylib.zen").getPath(), "-library");
		String script = file("use.yass", "import \"mylib\"\nfunction main()\n print(triple(5))\n print($libvar)\nend function\n");
		assertEquals("15\nfrom lib\n", main("-r", script));
	}

	@Test
	public void builtInsInCaseInsensitivePagesAndLibrariesInCompiledPrograms() throws Exception {
		// -w runs a .ywp page in its own process, with code between the <?ywp and ywp?> tags. The
		// built-in date object and PI must resolve there, and comparing the current date with
		// 2000-01-01 prints 1.
		assertTrue(exec("-w", file("p.ywp", "<?ywp $d = new ZPEDateObject() $e = new ZPEDateObject() $e->set_date(\"2000-01-01\")"
				+ " print($d->compare_date($e) & \" \" & PI) ywp?>")).contains("1 3.141592653589793"));
		main("-c", file("shapes.yass", "public function twice($n)\n return $n * 2\nend function\npublic structure Point\n $x = 0\n"
				+ " function _construct($a)\n  $x = $a\n end function\nend structure\n$libversion = \"1.0\"\n"),
				"-o", new File(dir, "shapes.zen").getPath(), "-library");
		String app = new File(dir, "drawing.zen").getPath();
		// This import names the .zen file with its extension. Point's _construct sets $x to 3, so
		// the run returns "4 3 1.0".
		main("-c", file("drawing.yass", "import \"shapes.zen\"\nfunction main()\n $p = new Point(3)\n"
				+ " return twice(2) & \" \" & $p->$x & \" \" & $libversion\nend function\n"), "-o", app);
		assertEquals("4 3 1.0", new YASSRuntimeInterpreter().RunApplication(app, new String[0], null));
	}

	@Test
	public void exportHandsTheFunctionsToTheTranspiler() throws Exception {
		// A stub transpiler that returns the class name followed by each function's name and
		// parameter list. The expected text shows $b listed without its default value.
		ZPESyntaxTranspiler names = new ZPESyntaxTranspiler() {
			public String Transpile(YASSRuntimeInterpreter.CovertibleFunction[] functions, String className) {
				String out = className + ":";
				for (YASSRuntimeInterpreter.CovertibleFunction f : functions) {
					out += " " + f.name + f.parameters;
				}
				return out;
			}

			public String LanguageName() {
				return "names";
			}
		};
		assertEquals("Out: add[$a, $b]", new YASSRuntimeInterpreter().ConvertCode("function add($a, $b = 2)\n return $a + $b\nend function\n", "Out", names));
		// -e pointed at a path that does not exist reports File not found.
		assertTrue(exec("-e", new File(dir, "x").getPath(), "-t", "Nowhere").contains("File not found"));
	}

	@Test
	public void helpTexts() throws Exception {
		assertTrue(main("-h", "info").contains("ZPE Programming Environment"));
		assertTrue(main("-h", "copyright").contains("Copyright"));
		assertTrue(main("-h", "commands").contains("run_command(string command)"));
		assertTrue(main("-h", "config").contains("default_permission_level"));
		String zen = new File(dir, "doc.zen").getPath();
		main("-c", file("doc.yass", APP), "-o", zen);
		// Doc help on a compiled file shows each public function's @author and @doc annotations.
		assertTrue(main("-h", "doc", "-f", zen).contains("[+] add:\nAuthor: Sam\nDocumentation: Adds one\n"));
		assertTrue(main("--man", "out").startsWith("out is an internal alias for print: \nprint(mixed value) => boolean\n"));
	}

	@Test
	public void jsonModeRunsTheFileWithItsParams() throws Exception {
		// Backslashes become slashes so Windows paths can sit inside a JSON string without
		// escaping. main's return value, here "x-y", is written to the output file.
		String out = new File(dir, "j.out").getPath().replace("\\", "/");
		String script = file("j.yass", "function main($a, $b)\n return $a & \"-\" & $b\nend function\n").replace("\\", "/");
		main("-j", file("j.json", "{\"file\": \"" + script + "\", \"params\": [\"x\", \"y\"], \"output\": \"" + out + "\"}"));
		assertEquals("x-y", Files.readString(new File(out).toPath()));
		// JSON with a missing colon must print the parser's message and no exception trace.
		String bad = exec("-j", file("bad.json", "{\"file\" \"x\"}"));
		assertTrue(bad, bad.contains("No COLON found.") && !bad.contains("Exception"));
	}

	@Test
	public void propertiesAndVersion() throws Exception {
		// Each -p call runs in its own process. The value set by the first must be read back by
		// the next two through the properties file under the shared user.home.
		assertTrue(exec("-p", "-k", "index_safety", "-v", "false").contains("Value for index_safety is set to false"));
		assertTrue(exec("-p", "-k", "index_safety").contains("\"index_safety\" is \"false\""));
		assertTrue(exec("-p").contains("index_safety : false"));
		assertTrue(exec("-v").contains("ZPE Programming Environment version 1.8.2 "));
		assertTrue(exec("-v", "--json").contains("\"version\" : \"1.8.2\""));
		assertTrue(exec("-v", "--verbose").contains("ZenithParser version"));
	}

	@Test
	public void typedAndLevelOptionsReachTheRun() throws Exception {
		String typed = file("typed.yass", "function main()\n $x as number = 1\n print($x)\nend function\n");
		assertEquals("1\n", main("-r", typed, "--typed"));
		String command = file("cmd.yass", "print(run_command(\"echo hi\"))\n");
		// -level 2 caps the run below the level 3 that run_command needs, so the call is refused
		// with that message.
		assertTrue(exec("-r", command, "-level", "2", "--silent").contains("requires permission level 3"));
	}

	@Test
	public void interactiveShellKeepsStateBetweenLines() throws Exception {
		java.io.InputStream old = System.in;
		// The lines are an assignment, a function definition, a print of f($a) = 6, an invalid
		// member access, exit, and a print that must never run.
		System.setIn(new java.io.ByteArrayInputStream("$a = 5\nfunction f($x) return $x + 1 end function\nprint(f($a))\n$b->c\nexit\nprint(1)\n".getBytes()));
		try {
			String out = main("-i");
			// Prompts come before each line, and the first two lines print nothing, so three
			// prompts come before the 6.
			assertTrue(out.contains("> > > 6\n> "));
			assertTrue(out.contains("Type not structure"));
			assertTrue(!out.contains("1\n> "));
		} finally {
			System.setIn(old);
			Main.IsInteractive(false);
		}
		// Given an argument, -i runs that text alone and prints 7 with no prompts.
		assertEquals("7\n", main("-i", "print(3 + 4)"));
	}

	@Test
	public void byteCodesForNegativeIntsHexOrSignAndOddCharacters() throws Exception {
		// A leading minus still classifies as INT. A 0x prefix with a non-hex digit and a lone
		// backslash both give RESERVED, while 0xff is HEXADECIMAL.
		YASSByteCodes codes = new YASSByteCodes(null);
		assertEquals(YASSByteCodes.INT, codes.StringToByteCode("-10"));
		assertEquals(YASSByteCodes.RESERVED, codes.StringToByteCode("0x1G"));
		assertEquals(YASSByteCodes.HEXADECIMAL, codes.StringToByteCode("0xff"));
		assertEquals(YASSByteCodes.RESERVED, codes.StringToByteCode("\\"));
		assertEquals("4 3 16 4 3 42 4 3 ", main("-b", file("or.yass", "$x = $a\u2228$b\n")));
	}

	@Test
	public void runningAFileReportsItsErrorsAndTakesOnlyItsParams() throws Exception {
		String zen = new File(dir, "fails.zen").getPath();
		main("-c", file("fails.yass", "function main()\n print(\"start\")\n $b->c\nend function\n"), "-o", zen);
		assertTrue(exec(zen).contains("Type not structure or Object type found"));
		// -k k is taken as an option, so only x reaches main. $a is "x" and $b keeps its default
		// "none".
		assertEquals("x-none\n", exec(file("def.yass", "function main($a, $b = \"none\")\n print($a & \"-\" & $b)\nend function\n"), "-k", "k", "x"));
		// Reloading settings after changing show_errors must update SHOW_ERRORS. The value is set
		// back to false and reloaded, so later tests see errors hidden again.
		Main.MAIN_PROPERTIES.setProperty("show_errors", "true");
		Main.startup_load_settings();
		assertTrue(Main.SHOW_ERRORS);
		Main.MAIN_PROPERTIES.setProperty("show_errors", "false");
		Main.startup_load_settings();
	}
}
