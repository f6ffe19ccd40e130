/*
 * Runs YASS programs given as strings through YASSRuntimeInterpreter and compares what they print.
 * The tests cover operators, control flow, functions, structures, built-in objects, permissions
 * and error messages. run captures System.out around Interpret, main wraps a body in a main
 * function, and error returns the message of the RuntimeException that a program throws. The
 * settings on Main are static and shared by all tests: reset puts back the flags the tests change,
 * and a test that needs another level or mode sets it just before running.
 */
package solnotra.zpe.core;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import solnotra.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.formats.ZPEMapFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The language, run through Interpret as Main's -r mode runs a file.
 */
public class LanguageTest {

	/**
	 * Runs the code as -r does and returns what it printed, with "Returned: X" for a result.
	 */
	static String run(String code, Object... params) {
		// Swaps System.out for a buffer and puts the old stream back in finally, so a failing
		// program cannot leave output redirected.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Object out = new YASSRuntimeInterpreter().Interpret(code, params);
			// A null result or one that prints as empty adds no line, so only a real result shows
			// up as "Returned: X".
			if (out != null && !out.toString().equals("")) {
				System.out.println("Returned: " + out);
			}
		} finally {
			System.setOut(old);
		}
		// Maps Main.NEW_LINE to "\n", so expected texts can use "\n" on any platform.
		return bytes.toString().replace(Main.NEW_LINE, "\n");
	}

	static String main(String body) {
		return run("function main()\n" + body + "\nend function");
	}

	/**
	 * Returns the message of the first RuntimeException. A program that runs without one fails the
	 * test.
	 */
	static String error(String code) {
		try {
			run(code);
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	@BeforeClass
	public static void start() {
		new YASSRuntimeInterpreter();
		// Another test (the editor's) may have left a case-insensitive compile on.
		Main.CASE_INSENSITIVE = false;
	}

	@After
	public void reset() {
		// TYPED off, INDEX_SAFETY off, permission level 3 and no disabled names. The serialise
		// test relies on level 3 to be refused.
		Main.TYPED = false;
		Main.INDEX_SAFETY = false;
		Main.PERMISSION_LEVEL = 3;
		Main.DISABLED_COMMANDS = new String[0];
	}

	@Test
	public void arithmeticFollowsPrecedenceAndPowers() {
		// 2 ^ 3 ^ 2 gives 512 = 2 ^ 9, so powers group from the right. 7 / 2 gives 3.5, not 3.
		// 0x1F is read as 31.
		assertEquals("14\n20\n512\n3.5\n7\n31\n2\n-5\n", main("print(2 + 3 * 4)\nprint((2 + 3) * 4)\nprint(2 ^ 3 ^ 2)\n"
				+ "print(7 / 2)\nprint(10 - 4 + 1)\nprint(0x1F)\nprint(5 % 3)\n$n = 5\nprint(-$n)"));
	}

	@Test
	public void comparisonsLogicTernaryAndFallback() {
		// $c stays 0 because && stops after false and never runs $c++.
		assertEquals("true\nfalse\nyes\nfallback\nfalse\n0\n", main("print(3 >= 3 && 2 != 3)\nprint(1 > 2 || false)\n"
				+ "print(5 > 3 ? \"yes\" : \"no\")\n$u = null\nprint($u ?? \"fallback\")\nprint(!true)\n"
				+ "$c = 0\nif (false && $c++ > 0)\nend if\nprint($c)"));
	}

	@Test
	public void textConcatenationAndCount() {
		// & joins text, and count of a string gives its length: "abc" is 3.
		assertEquals("abc 3\n5\n", main("$t = \"a\" & \"b\" & \"c\"\nprint($t & \" \" & count($t))\nprint(count(\"hello\"))"));
	}

	@Test
	public void crementsAndCompoundAssignment() {
		// 5 after ++ is 6, after += 2 is 8, and after -= 1 is 7.
		assertEquals("6\n8\n7\n", main("$x = 5\n$x++\nprint($x)\n$x += 2\nprint($x)\n$x -= 1\nprint($x)"));
	}

	@Test
	public void constantsAndIncludes() throws Exception {
		File dir = Files.createTempDirectory("yass").toFile();
		Files.writeString(new File(dir, "lib.yass").toPath(), "function helper($x)\n return \"helped \" & $x\nend function\n");
		// Included files are looked up in Main.SCRIPT_DIRECTORY, so it is set before running.
		Main.SCRIPT_DIRECTORY = dir.getPath();
		assertEquals("helped 3\n3.141592653589793\n", run("includes \"lib.yass\"\ndefine LIMIT = 3\n"
				+ "function main()\n print(helper(LIMIT))\n print(PI)\nend function"));
	}

	@Test
	public void functionsDefaultsRecursionNestingAndLambdas() {
		// Expected lines: add(5) uses default $b = 10 for 15, fact(5) is 120, the nested function
		// gives 4 * 3 = 12, the lambda 42, the inline anonymous function 6, and inc through &$v
		// changes the caller's $v to 2.
		assertEquals("15\n11\n120\n12\n42\n6\nv 2\n", run("function add($a, $b = 10)\n return $a + $b\nend function\n"
				+ "function fact($n)\n if ($n <= 1)\n  return 1\n end if\n return $n * fact($n - 1)\nend function\n"
				+ "function inc(&$r)\n &$r = $r + 1\nend function\n"
				+ "function main()\n print(add(5))\n print(add(5, 6))\n print(fact(5))\n"
				+ " function inner($q)\n  return $q * 3\n end function\n print(inner(4))\n"
				+ " $double = ($x) => { return $x * 2 }\n print($double(21))\n"
				+ " print(function($z) return $z + 1 end function(5))\n"
				+ " $v = 1\n inc(&$v)\n print(\"v \" & $v)\nend function"));
	}

	@Test
	public void mainReceivesTheParametersAndItsResultIsReturned() {
		// "Bob" is bound to main's $name, and main's return value is printed as "Returned: 42".
		assertEquals("hello Bob\nReturned: 42\n", run("function main($name)\n print(\"hello \" & $name)\n return 42\nend function", "Bob"));
	}

	@Test
	public void ifElseifElseAndThenForms() {
		// Covers the elseif chain, a braced body, and the one-line then/else form.
		assertEquals("elseif\nbraces\nthen-else\n", main("if (1 == 2)\n print(\"if\")\nelseif (1 == 1)\n print(\"elseif\")\n"
				+ "else\n print(\"else\")\nend if\nif (true) {\n print(\"braces\")\n}\n"
				+ "if false then print(\"no\") else print(\"then-else\")"));
	}

	@Test
	public void whenAndSwitch() {
		// The last switch checks that a negative case label -5 matches.
		assertEquals("five\ndefault\n-5\n", main("$n = 5\nwhen($n)\n is 5 do\n  print(\"five\")\n otherwise do\n  print(\"other\")\nend when\n"
				+ "switch($n)\n case 4:\n  print(\"four\")\n default:\n  print(\"default\")\nend switch\n"
				+ "$m = -5\nswitch($m)\n case -5:\n  print(\"-5\")\nend switch"));
	}

	@Test
	public void loops() {
		// Traced: while leaves $i at 3 (w3), do/loop while counts down to 0 (d0), loop until
		// counts up to 3 (u3), the step-2 for gives 0 2 4, "to 3" stops before 3 (t0 t1 t2), and
		// break after k = 1 gives b0 b1. trim plus a space evens out the trailing newline.
		assertEquals("w3 d0 u3 0 2 4 t0 t1 t2 b0 b1 ", main("$o = \"\"\n$i = 0\nwhile($i < 3)\n $i++\nend while\n$o = $o & \"w\" & $i & \" \"\n"
				+ "do\n $i--\nloop while($i > 0)\n$o = $o & \"d\" & $i & \" \"\n"
				+ "loop until($i == 3)\n $i++\nend loop\n$o = $o & \"u\" & $i & \" \"\n"
				+ "for ($j = 0, $j < 5, 2)\n $o = $o & $j & \" \"\nend for\n"
				+ "for ($k = 0 to 3)\n $o = $o & \"t\" & $k & \" \"\nend for\n"
				+ "for ($k = 0, $k < 9, $k++)\n $o = $o & \"b\" & $k & \" \"\n if ($k == 1)\n  break\n end if\nend for\n"
				+ "print($o)").trim() + " ");
	}

	@Test
	public void toStartsAtItsStartBreakEndsOnlyItsLoopAndDoTakesBraces() {
		// "2 to 5" starts at 2 and stops before 5 (k2 k3 k4). Breaking at j = 2 comes before the
		// append (j0 j1). break when stops before the matching element (n100, sa). The braced do
		// loop ends with $i at 3.
		assertEquals("k2 k3 k4 j0 j1 v1 v2 w0 w1 n100 sa d3\n", main("$o = \"\"\nfor ($k = 2 to 5)\n $o = $o & \"k\" & $k & \" \"\nend for\n"
				+ "for ($j = 0, $j < 5, $j++)\n if ($j == 2)\n  break\n end if\n $o = $o & \"j\" & $j & \" \"\nend for\n"
				+ "$l = [1, 2, 3]\nfor each ($l as $v)\n $o = $o & \"v\" & $v & \" \"\n if ($v == 2)\n  break\n end if\nend for\n"
				+ "for each ([1, 2] as $v)\n if ($v == 2)\n  break\n end if\nend for\n"
				+ "$w = 0\nwhile ($w < 2)\n $o = $o & \"w\" & $w & \" \"\n $w++\nend while\n"
				+ "for each ([100, 200, 300] as $n break when $n is 200)\n $o = $o & \"n\" & $n & \" \"\nend for\n"
				+ "for each ([\"a\", \"b\"] as $s break when $s is \"b\")\n $o = $o & \"s\" & $s & \" \"\nend for\n"
				+ "$i = 0\ndo {\n $i++\n} while ($i < 3)\nprint($o & \"d\" & $i)"));
	}

	@Test
	public void forEachOverEverySource() {
		// Sources in order: a variable (1 2), a call (7 8), an inline function (9 9), a structure
		// member (4 5). Then 1 + 2 = 3, because break when stops before adding 3.
		assertEquals("1 2 7 8 9 9 4 5 3 ", run("function getlist()\n return [7, 8]\nend function\n"
				+ "structure Box\n $items = [4, 5]\nend structure\n"
				+ "function main()\n $o = \"\"\n $l = [1, 2]\n for each ($l as $v)\n  $o = $o & $v & \" \"\n end for\n"
				+ " for each (getlist() as $v)\n  $o = $o & $v & \" \"\n end for\n"
				+ " for each (function($a) return [$a, $a] end function(9) as $v)\n  $o = $o & $v & \" \"\n end for\n"
				+ " $b = new Box()\n for each ($b->$items as $v)\n  $o = $o & $v & \" \"\n end for\n"
				+ " $s = 0\n for each ([1, 2, 3, 4] as $e break when $e is 3)\n  $s = $s + $e\n end for\n"
				+ " print($o & $s & \" \")\nend function").trim() + " ");
	}

	@Test
	public void structuresWithConstructorOutputPrivacyAndInheritance() {
		String out = run("structure Animal\n $name = \"none\"\n private $secret = 7\n"
				+ " function _construct($n)\n  $name = $n\n end function\n"
				+ " function speak()\n  return \"I am \" & $name & \" \" & $secret\n end function\nend structure\n"
				+ "structure Dog inherits Animal\n function _output()\n  return \"Dog(\" & $name & \")\"\n end function\nend structure\n"
				+ "function main()\n $a = new Animal(\"cat\")\n print($a->speak())\n print($a->$name)\n"
				+ " $d = new Dog(\"rex\")\n print($d)\n print($d->speak())\n print($d->get_definition())\n"
				+ " print($d->has_function(\"speak\"))\n print(count($d->get_properties()))\n"
				+ " try\n  print($a->$secret)\n catch ($e)\n  print(\"private\")\n end try\nend function");
		// Dog inherits Animal's constructor, fields and speak. _output gives print($d). Reading
		// the private $secret from outside lands in catch.
		assertEquals("I am cat 7\ncat\nDog(rex)\nI am rex 7\nDog\ntrue\n5\nprivate\n", out);
	}

	@Test
	public void objectMembersKeepTheirScopesAndMissingNamesDoNotCrash() {
		// Each make() returns a new S with $n = 1. A missing member prints "undefined". hidden can
		// be called from inside through this but not from outside, and has_function is false for
		// it.
		assertEquals("f\n1\n1\nundefined\nh\nfalse\nprivate\n", run("structure S\n $n = 1\n private function hidden()\n  return \"h\"\n end function\n"
				+ " function shown()\n  return this->hidden()\n end function\n function make()\n  return new S()\n end function\nend structure\n"
				+ "function main()\n $o = {f: function() return \"f\" end function}\n print($o->f())\n $s = new S()\n"
				+ " print($s->make()->$n)\n print($s->make()->$n)\n print($s->$missing)\n print($s->shown())\n print($s->has_function(\"hidden\"))\n"
				+ " try\n  print($s->hidden())\n catch ($e)\n  print(\"private\")\n end try\nend function"));
		assertTrue(error("function main()\n $o = {a: 1}\n $o->nothing()\nend function").contains("Type not ZPEFunction"));
		assertTrue(error("structure D inherits Missing\n $n = 1\nend structure\nfunction main()\n $d = new D()\nend function")
				.contains("Structure \"Missing\" not found"));
		assertTrue(error("function main()\n $o = {a: 1}\n $o->inherit(\"Nope\")\nend function").contains("Structure \"Nope\" not found"));
	}

	@Test
	public void objectsRefuseLowLevelsAndOutsideCallers() throws Exception {
		File file = new File(Files.createTempDirectory("yass").toFile(), "p.ser");
		String code = "structure P\n $x = 3\nend structure\nfunction main()\n $p = new P()\n $p->serialise(\""
				+ file.getPath().replace("\\", "/") + "\")\nend function";
		// At the default level 3, serialise is refused with a permission-level-4 error and writes
		// no file.
		assertTrue(error(code).contains("permission level 4") && !file.exists());
		Main.PERMISSION_LEVEL = 4;
		run(code);
		assertTrue(file.length() > 0);
		YASSRuntimeInterpreter zx = new YASSRuntimeInterpreter();
		ZPEObject o = new ZPEObject(zx, zx.globalFunction, "o");
		// Reading $q through get_inner_value with a function that does not own the object must
		// throw a "protected" error.
		o.setVariable("$q", 2, 0);
		FAST q = new FAST();
		q.id = "$q";
		try {
			o.get_inner_value(q, new ZPEFunction(zx, "f", null, false));
			fail("read");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("protected"));
		}
	}

	@Test
	public void anonymousObjectsListsAndAssociativeArrays() {
		// Assigning $l[3] on a three-element list appends it. [0] * 3 repeats the element. put on
		// an associative array raises its length to 3.
		assertEquals("two\n[1, 20, 3, 4]\n[0, 0, 0]\n2\n3\nOther string\n", main("$o = {a: 1, $b: \"two\"}\nprint($o->$b)\n"
				+ "$l = [1, 2, 3]\n$l[1] = 20\n$l[3] = 4\nprint($l)\nprint([0] * 3)\n"
				+ "$a = [\"a\" => 1, \"b\" => 2]\nprint($a->get(\"b\"))\n$a->put(\"c\", 3)\nprint($a->length())\n"
				+ "$x = []\n$x[\"String\"] = \"Other string\"\nout($x[\"String\"])"));
	}

	@Test
	public void indexSafetyGivesNullInsteadOfAnError() {
		assertTrue(error("function main()\n $l = [1]\n print($l[5])\nend function").contains("out of range"));
		Main.INDEX_SAFETY = true;
		// With INDEX_SAFETY on, reading past the end prints "!null" instead of throwing "out of
		// range".
		assertEquals("!null\n", main("$l = [1]\nprint($l[5])"));
	}

	@Test
	public void tryCatchGivesTheErrorObjectAndRestoresTheCaller() {
		// The error in fail() is caught in main, and main's own $v is still 1 afterwards.
		assertEquals("caught\nok 1\n", run("function fail()\n $x = 1\n return $x->y\nend function\n"
				+ "function main()\n $v = 1\n try\n  fail()\n catch ($e)\n  print(\"caught\")\n end try\n print(\"ok \" & $v)\nend function"));
		// Creating an error object throws nothing by itself. Only the later $x->y fails.
		assertTrue(error("function main()\n $e = new error(\"boom\")\n print($e->get_message())\n $x = 1\n $x->y\nend function")
				.contains("Type not structure or Object"));
	}

	@Test
	public void assertsCompareTheirSides() {
		assertEquals("ASSERTION SUCCEEDED\n", main("$g = 11\nasserts true ($g == 11)"));
	}

	@Test
	public void typedCompilesCheckDeclaredTypes() {
		Main.TYPED = true;
		// With TYPED on, a variable declared "as number" accepts numbers, a string is a TYPE
		// ERROR, and assigning an undeclared name fails.
		assertEquals("5\n", main("$x as number = 1\n$x = 5\nprint($x)"));
		assertTrue(error("function main()\n $x as number = \"text\"\nend function").contains("TYPE ERROR"));
		assertTrue(error("function main()\n $y = 1\nend function").contains("Undefined variable $y"));
	}

	@Test
	public void arithmeticCallsNegationDefaultsAndTypedExpressionsGiveTheirValues() {
		// print joins several arguments with no separator ("atrueb"). * binds tighter than &,
		// giving x20y. Omitted parameters take their defaults (100, 1).
		assertEquals("true\nfalse\n7\n5\n4\n8\natrueb\nx20y\n100\n5\n1\n", run("function dbl($x)\n return $x * 2\nend function\n"
				+ "structure S\n function walk($n = 1)\n  return $n\n end function\nend structure\n"
				+ "function main()\n $a = 2\n print($a + 1 == 3)\n print($a * 2 != 4)\n $c = 5\n $c += $a\n print($c)\n $c -= $a\n print($c)\n"
				+ " print($a > 1 ? dbl($a) : 0)\n print(null ?? dbl(4))\n print(\"a\", !($a > 3), \"b\")\n print(\"x\" & 2 * 10 & \"y\")\n"
				+ " function inner($w, $d = 100)\n  return $d\n end function\n print(inner(1))\n"
				+ " $s = new S()\n print($s->walk(5))\n print($s->walk())\nend function"));
		Main.TYPED = true;
		// Typed declarations also accept an arithmetic expression, another typed variable and a
		// hex literal (0x1F = 31).
		assertEquals("2\n31\n", main("$x as number = 1\n$x = $x + 1\n$v as number = $x\nprint($v)\n$z as number = 0x1F\nprint($z)"));
	}

	@Test
	public void builtInObjects() throws Exception {
		File dir = Files.createTempDirectory("yass").toFile();
		File data = new File(dir, "data.txt");
		Files.writeString(data.toPath(), "line one\nline two\n");
		String file = data.getPath().replace("\\", "/");
		Main.PERMISSION_LEVEL = 4;
		// Inverting [10, 20, 30] gives 255 minus each channel: 245, 235, 225, with alpha 255.
		// Resizing 4x2 to 8x4 and then rotating by 90 makes the height 8.
		assertEquals("2020-12-25\nline one\nline two\n[red=>245, green=>235, blue=>225, alpha=>255]\n8\n"
				+ "<ul><li>1</li><li><ul><li>2</li></ul></li></ul>\nboom\n", main(
				"$d = new ZPEDateObject()\n$d->set_date(\"25/12/2020\", \"dd/MM/yyyy\")\nprint($d->convert_to_string(\"yyyy-MM-dd\"))\n"
						+ "$f = new SequentialFile()\n$f->open(\"" + file + "\")\nwhile ($f->has_next())\n print($f->read_line())\nend while\n"
						+ "$i = new ZPEImageObject()\n$i->new_image(4, 2)\n$i->set_pixel(0, 0, [10, 20, 30])\n$i->transform_invert_color()\n"
						+ "print($i->get_pixel(0, 0, false))\n$i->transform_greyscale()\n$i->transform_sepia()\n$i->transform_resize(8, 4)\n"
						+ "$i->transform_rotate(90)\nprint($i->get_height())\n$i->save(\"" + new File(dir, "o.png").getPath().replace("\\", "/") + "\")\n"
						+ "$h = new ZPEHTMLBuilderObject()\nprint($h->list_to_html_list([1, [2]], false))\n"
						+ "$e = new error(\"boom\")\nprint($e->get_message())"));
		assertTrue(new File(dir, "o.png").length() > 0);
	}

	@Test
	public void builtInObjectsGiveTheHourRangeCheckPixelsSaveJpegAndNeedLevel4ToLoad() throws Exception {
		File dir = Files.createTempDirectory("yass").toFile();
		String jpg = new File(dir, "o.jpg").getPath().replace("\\", "/");
		Main.PERMISSION_LEVEL = 4;
		// With the pattern "HH", 15:05 gives hour 15. Saving as .jpg is expected to return true.
		assertEquals("15\ntrue\n", main("$d = new ZPEDateObject()\n$d->set_date(\"2020-12-25 15:05\", \"yyyy-MM-dd HH:mm\")\n"
				+ "print($d->hour())\n$i = new ZPEImageObject()\n$i->new_image(4, 2)\nprint($i->save(\"" + jpg + "\"))"));
		// Pixel x 100 is outside a 4-pixel-wide image.
		assertTrue(error("function main()\n $i = new ZPEImageObject()\n $i->get_pixel(100, 0)\nend function").endsWith("\"Out of range\""));
		Main.PERMISSION_LEVEL = 3;
		// At level 3, load must not yield true.
		assertEquals("false\n", main("$p = new ZenithParserObject()\nprint($p->load(\"" + jpg + "\") == true)"));
	}

	@Test
	public void orderedArraysKeepOrderThroughPutAllAndMapFilesReportAFailedSave() throws Exception {
		ZPEOrderedAssociativeArray from = new ZPEOrderedAssociativeArray(), to = new ZPEOrderedAssociativeArray();
		from.put("z", 1);
		from.put("a", 2);
		from.put("m", 3);
		to.putAll(from);
		// putAll keeps the source's insertion order z, a, m rather than sorting the keys.
		assertEquals("[z=>1, a=>2, m=>3]", to.toString());
		ZPEMapFile map = new ZPEMapFile();
		map.Put("x", new Object());
		// A map holding a plain Object is expected to make SaveMap return false rather than throw.
		assertFalse(ZPEMapFile.SaveMap(Files.createTempDirectory("yass") + "/m.map", map));
	}

	@Test
	public void callsPreferScriptFunctionsThenBuiltInsThenAliases() {
		// A script function named print is preferred over the built-in, out still reaches the
		// built-in, and echo works as a statement.
		assertEquals("mine x\nx\necho\n", run("function main()\n function print($v)\n  echo \"mine \" & $v\n end function\n"
				+ " print(\"x\")\n out(\"x\")\n echo \"echo\"\nend function"));
		assertTrue(error("function main()\n nothing_here()\nend function").contains("nothing_here"));
	}

	@Test
	public void builtInsCheckArgumentsPermissionAndDisabledNames() {
		assertTrue(error("function main()\n print()\nend function").contains("expected 1 arguments"));
		Main.PERMISSION_LEVEL = 2;
		// run_command needs permission level 3, so at level 2 it is refused. At level 3 its output
		// "hi" is returned.
		assertTrue(error("function main()\n run_command(\"echo x\")\nend function").contains("permission level 3"));
		Main.PERMISSION_LEVEL = 3;
		assertTrue(main("print(run_command(\"echo hi\"))").startsWith("hi"));
		Main.DISABLED_COMMANDS = new String[]{"print"};
		// A name listed in DISABLED_COMMANDS is refused even for print.
		assertTrue(error("function main()\n print(1)\nend function").contains("disabled"));
	}

	@Test
	public void parametersBindByNameWithDefaultsEverywhere() {
		// Defaults fill missing arguments for constructors and for function values alike: P(1)
		// gives "1 2", while P(1, 9) overrides the default.
		assertEquals("1 2\n1 9\n3 4\n", run("structure P\n $s = \"\"\n function _construct($a, $b = 2)\n  $s = $a & \" \" & $b\n end function\n"
				+ " function show()\n  return $s\n end function\nend structure\n"
				+ "function main()\n $p = new P(1)\n print($p->show())\n $q = new P(1, 9)\n print($q->show())\n"
				+ " $f = function($x, $y = 4) return $x & \" \" & $y end function\n print($f(3))\nend function"));
	}

	@Test
	public void errorsLeaveInterpretAndProgramsWithoutMainRunTheirStatements() {
		// A program with no main runs its top-level statements.
		assertEquals("top\n", run("print(\"top\")"));
		assertTrue(error("function main()\n $x = 1\n $x->y()\nend function").startsWith("Runtime exception occured in \"main\""));
		// An unclosed parameter list is reported as a compile error rather than a runtime one.
		assertTrue(error("function main(\n").contains("Compile error"));
	}

	@Test
	public void callsInExpressionsAndStatementsRunOnce() {
		// Each "hit" or "walk" line appears once per call, so no call is run twice. $l[hit(1)] + 1
		// is 20 + 1 = 21, and !hit(true) as a statement still runs the call.
		assertEquals("walk\n6\nhit\n21\nhit\nhit\nab\n8\nin 3\n6\n", run("function hit($r)\n print(\"hit\")\n return $r\nend function\n"
				+ "structure S\n function walk($k)\n  print(\"walk\")\n  return $k\n end function\nend structure\n"
				+ "function main()\n $s = new S()\n print($s->walk(5) + 1)\n $l = [10, 20]\n print($l[hit(1)] + 1)\n !hit(true)\n"
				+ " $o = {$t: \"\"}\n $o->$t = hit(\"ab\")\n print($o->$t)\n $g = function($q) return $q end function\n print($g(4) * 2)\n"
				+ " print(function($z) print(\"in \" & $z) return $z end function(3) * 2)\nend function"));
	}

	@Test
	public void nullComparesLoopVariablesAndConstants() {
		// main's $v is bound to "p", and the loop assigns to $v as well, yet shown() still returns
		// the global "global". A missing key gives null, which is not === 1, and asserts false
		// accepts null.
		assertEquals("false\nz null\nASSERTION SUCCEEDED\nglobal\n6.62606957E-34\n", run("$v = \"global\"\nfunction shown()\n return $v\nend function\n"
				+ "structure Box\n $items = [4, 5]\nend structure\n"
				+ "function main($v)\n $a = [\"a\" => 1]\n print($a->get(\"z\") === 1)\n print(\"z \" & $a->get(\"z\"))\n asserts false ($a->get(\"z\"))\n"
				+ " $b = new Box()\n for each ($b->$items as $v)\n end for\n print(shown())\n print(PLANCK)\nend function", "p"));
	}
}
