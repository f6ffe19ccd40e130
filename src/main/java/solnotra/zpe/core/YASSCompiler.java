/*
 * Turns source text into a tree of FAST nodes by recursive descent over ZenithParser symbols, and
 * can serialise the functions, structures and module variables of that tree into a compiled
 * executable file. Compile(String) builds a parser and hands over to compile_to_AST, which loops
 * statements through compiler_to_node; that dispatches on the current symbol to one compiler_*
 * method per construct, and expressions run through compiler_expression, compiler_expression_join
 * and compiler_single_value. Every method reads and advances the shared parser field through
 * nextSymb, so each method's contract is the symbol it leaves current, normally the last symbol of
 * its construct. The constants and declared-type maps live as long as the instance, and in
 * interactive mode they are mirrored into Main so later compilers see them.
 */
package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.HelperFunctions;
import solnotra.types.Undefined;
import solnotra.types.ZPEPair;
import solnotra.zpe.interfaces.ZPECustomModule;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.parser.ZenithParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 *
 * This class compiles the program to an AST and deals with the syntax
 * error checking.
 *
 */
public class YASSCompiler {

	/**
	 * Replaced by every Compile(String) call; all compile methods read the current symbol from it
	 * and move it forward, so none of them may run before Compile(String) has set it.
	 */
	ZenithParser parser;

	/**
	 * Declared types keyed by "$"-prefixed variable id, for example "$n" to NUMBER_TYPE;
	 * compiler_assign fills it from "as TYPE" clauses and checks later assignments against it when
	 * Main.TYPED is set.
	 */
	private Map<String, Byte> compile_variable_types = new HashMap<>();
	/**
	 * Compile-time constants by name, each holding source text and the literal symbol it parses
	 * as; nextSymb swaps a matching NAME for them, and a DEFINE of an existing name replaces the
	 * earlier entry.
	 */
	private Map<String, CompilerConstant> constants_list = new HashMap<>();

	public YASSCompiler() {
		// Built-in constants are kept as source text plus a literal symbol, so after substitution
		// they go down the same literal path as a number typed into the program.
		constants_list.put("PI", new CompilerConstant("3.141592653589793", YASSByteCodes.DOUBLE));
		constants_list.put("PLANCK", new CompilerConstant("6.62606957E-34", YASSByteCodes.DOUBLE));
		constants_list.put("LIGHT_SPEED", new CompilerConstant("2.99792458E8", YASSByteCodes.DOUBLE));
		constants_list.put("COULOMB_CONSTANT", new CompilerConstant("8.987551787E9", YASSByteCodes.DOUBLE));
		constants_list.put("EULER_NUMBER", new CompilerConstant("2.7182818285", YASSByteCodes.DOUBLE));
		constants_list.put("GRAVITATIONAL_CONSTANT", new CompilerConstant("6.67408E-11", YASSByteCodes.DOUBLE));
		constants_list.put("ATOMIC_MASS", new CompilerConstant("1.66E-27", YASSByteCodes.DOUBLE));
		constants_list.put("GOLDEN_RATIO", new CompilerConstant("1.618033988749895", YASSByteCodes.DOUBLE));
		constants_list.put("ZPE_VERSION_MAJOR", new CompilerConstant("1.8", YASSByteCodes.DOUBLE));
		constants_list.put("ZPE_VERSION_MINOR", new CompilerConstant("2.0", YASSByteCodes.DOUBLE));
		constants_list.put("ZPE_CLI_VERSION", new CompilerConstant("1.7.0", YASSByteCodes.STRING));

		// In interactive mode the constants and declared types from earlier inputs are copied in,
		// so a fresh compiler instance still knows them; compile_var and compiler_assign write new
		// entries back to Main.
		if (Main.INTERACTIVE) {
			for (String c : Main.INTERACTIVE_COMPILER_CONSTANTS.keySet()) {
				constants_list.put(c, Main.INTERACTIVE_COMPILER_CONSTANTS.get(c));
			}
			for(String c: Main.compile_variable_types.keySet()){
				compile_variable_types.put(c, Main.compile_variable_types.get(c));
			}

		}
	}

	/**
	 * Walks only the top-level next chain after the root and stops at the first node typed
	 * FUNCTION; functions nested inside other nodes are not seen. For root -> ASSIGN -> FUNCTION
	 * it returns true, and for a root with no next it returns false.
	 */
	static boolean ASTContainsFunction(FAST rootNode) {
		boolean has_function = false;
		FAST cur = rootNode;
		while (cur.next != null) {
			cur = cur.next;
			if (cur.type == YASSByteCodes.FUNCTION) {
				has_function = true;
				break;
			}
		}
		return has_function;
	}
	
	/**
	 * Delegates with case sensitivity off and no passcode, so the written executable has no stored
	 * passcode hash.
	 */
	public ZPEPair Compile(String code, String file, String name, boolean include_main_function) throws IOException {
		return Compile(code, file, name, false, include_main_function, null);
	}

	/**
	 * Same as above but a non-null passcode is hashed into the executable.
	 */
	public ZPEPair Compile(String code, String file, String name, boolean include_main_function, String passcode)
			throws IOException {
		return Compile(code, file, name, false, include_main_function, passcode);
	}

	/**
	 * Result codes as the code sets them: 1 when no tree comes back or its root value is not above
	 * -2, 2 when the top-level chain holds no function, and 0 paired with the executable once it
	 * has been written.
	 */
	public ZPEPair Compile(String code, String file, String name, boolean case_insensitive, boolean include_main_function, String passcode) throws IOException {
		// The flag is global and stays set after this call, so the parser built in Compile(String)
		// and the case handling in nextSymb both see it, and so do later compiles that do not set
		// it.
		Main.CASE_INSENSITIVE = case_insensitive;
		FAST rootNode = null;
		// Any exception while building the tree prints its message through set_console_effect and
		// ends the whole process with status 1, so callers never see the exception.
		try {
			rootNode = Compile(code);
		} catch (Exception e) {
			System.err.println(HelperFunctions.set_console_effect(e.getMessage(), "31"));
			System.exit(1);
		}

		//a failed compile produces no tree
		if (rootNode == null) {
			return new ZPEPair(1, null);
		}

		if (!ASTContainsFunction(rootNode)) {
			return new ZPEPair(2, null);
		}

		// Only the suffix is added: "app" becomes "app.zen", while "app.zen" is left as it is.
		if (!file.endsWith(".zen")) {
			file += ".zen";
		}

		// compile_to_AST stores Integer 0 in the root value on success, so the cast reads 0 here
		// and the executable is written.
		if ((int) rootNode.value > -2) {
                    YASSCompiledExecutable output = compile_program_to_file(file, name, rootNode, include_main_function, passcode);
                    return new ZPEPair(0, output);
		}
		return new ZPEPair(1, null);
	}

	/**
	 * An optimiser applied to compiled code. It drops assertions that follow a
	 * node.
	 *
	 * @param ast the AST to optimise
	 * @return The optimised AST
	 */
	private FAST CompilerOptimise(FAST ast) {
		//drop an assertion that follows this node
		if (ast.next != null && ast.next.type == YASSByteCodes.ASSERTS) {
			// The following assertion is unlinked in place, so the caller's tree is changed as
			// well as the returned one.
			ast.next = ast.next.next;
		}

		//optimise left
		if (ast.left != null) {
			// Children are optimised before next, and each reachable node is visited once through
			// left, middle, next or value.
			ast.left = CompilerOptimise(ast.left);
		}

		//optimise the middle section
		if (ast.middle != null) {
			ast.middle = CompilerOptimise(ast.middle);
		}

		if (ast.next != null) {
			ast.next = CompilerOptimise(ast.next);
		}

		//optimise the value section
		if (ast.value != null && ast.value instanceof FAST) {
			ast.value = CompilerOptimise((FAST) ast.value);
		}

		return ast;
	}

	/**
	 * Runs the tree's global pass in a fresh interpreter to collect its functions, structures and
	 * variables, copies them into a YASSCompiledExecutable and writes that object to file with
	 * Java serialisation. The same object is returned.
	 */
	private YASSCompiledExecutable compile_program_to_file(String file, String name, FAST ast, boolean include_main, String passcode)
                throws IOException {
		// Opening the stream creates the file or truncates an existing one before any of the
		// program is processed.
		FileOutputStream fout = new FileOutputStream(file);
		ObjectOutputStream oos = new ObjectOutputStream(fout);

		YASSCompiledExecutable k = new YASSCompiledExecutable();

		YASSRuntimeInterpreter zx = new YASSRuntimeInterpreter();

		//do the preload
		zx.global_traverse(ast.next);

		ArrayList<ZPEPair> funcs = new ArrayList<>();
		for (String f : zx.globalFunction.functionMap.keySet()) {
			ZPEFunction func;
			func = zx.globalFunction.functionMap.get(f);

			//only add the main and start function if the programmer has requested for it
			if (f.toLowerCase().equals("main") || f.toLowerCase().equals("start")) {
				if (include_main == false) {
					continue;
				}
			}

			// Each function is wrapped in a new node carrying its name and scope, with the body on
			// next, as the runtime reads it back.
			FAST function = new FAST();
			function.id = func.name;
			function.scope = (byte) func.scope;
			if (Main.OPTIMISE_COMPILES) {
				// Optimising changes func.code itself, not a copy, because CompilerOptimise edits
				// nodes in place.
				function.next = CompilerOptimise(func.code);
			} else {
				function.next = func.code;
			}

			funcs.add(new ZPEPair(func.name, function));
		}

		// The arrays keep the order in which the map's keys were iterated.
		int j = 0;
		k.functions = new ZPEPair[funcs.size()];
		for (ZPEPair m : funcs) {
			k.functions[j] = m;
			j++;
		}

		ArrayList<ZPEPair> structs = new ArrayList<>();
		for (String v : zx.globalFunction.prototypeStructureMap.keySet()) {
			PrototypeStructure struct;
			struct = zx.globalFunction.prototypeStructureMap.get(v);
			// Imported structures are written too, as imported functions are, so the program has
			// the whole library when it runs. So are imported variables below.
			struct.code = CompilerOptimise(struct.code);

			structs.add(new ZPEPair(v, struct));
		}

		j = 0;
		k.structures = new ZPEPair[structs.size()];
		for (ZPEPair m : structs) {
			k.structures[j] = m;
			j++;
		}

		ArrayList<ZPEPair> vars = new ArrayList<>();
		for (String v : zx.globalFunction.variableMap.keySet()) {
			ZPEVariable var;
			var = zx.globalFunction.variableMap.get(v);
			// Only variables with a non-zero module field are written; the rest are left out of
			// the executable.
			if (var.module != 0) {
				// The variable's current value is stored, not the code that set it.
				vars.add(new ZPEPair(v, var.getValue()));
			}
		}

		j = 0;
		k.variables = new ZPEPair[vars.size()];
		for (ZPEPair m : vars) {
			k.variables[j] = m;
			j++;
		}

		k.experimental = Main.EXPERIMENTAL;

		k.name = name;

		// BCrypt.gensalt makes a new random salt on each call, so the same passcode compiled twice
		// gives different stored strings; only the hash is kept, and BCrypt.checkpw can test a
		// passcode against it.
		if (passcode != null) {
			String salt = BCrypt.gensalt();
			String hashed = BCrypt.hashpw(passcode, salt);
			k.passcode = hashed;
		}

		// Closing the object stream also closes the underlying file stream.
		oos.writeObject(k);
		oos.close();

		return k;
	}

	//<editor-fold defaultstate="collapsed" desc="symbol checks">
	private static boolean is_maths_operator(int symbol) {
		// Takes an int so that PeekAhead results can be passed straight in; CIRCUMFLEX counts as
		// arithmetic here.
		if (symbol == YASSByteCodes.PLUS
				|| symbol == YASSByteCodes.MINUS
				|| symbol == YASSByteCodes.MULT
				|| symbol == YASSByteCodes.DIVIDE
				|| symbol == YASSByteCodes.MODULO
				|| symbol == YASSByteCodes.CIRCUMFLEX) {
			return true;
		}

		return false;
	}

	private static boolean is_comparison(int symbol) {
		// The seven comparison symbols; compiler_expression_join builds a two-sided node from any
		// of them.
		if (symbol == YASSByteCodes.EQUAL
				|| symbol == YASSByteCodes.EXACTLY_EQUAL
				|| symbol == YASSByteCodes.NEQUAL
				|| symbol == YASSByteCodes.LT
				|| symbol == YASSByteCodes.GT
				|| symbol == YASSByteCodes.LTE
				|| symbol == YASSByteCodes.GTE) {
			return true;
		}
		return false;
	}

	private static boolean is_logical_join(int symbol) {
		// Only the two join symbols; compiler_expression_join nests a chain of them to the right.
		if (symbol == YASSByteCodes.LAND
				|| symbol == YASSByteCodes.LOR) {
			return true;
		}
		return false;
	}

	private static boolean is_type(byte symbol) {
		// Lists the symbols accepted after "as" and after a function's return-type colon; FUNCTION
		// appears here as the keyword and compiler_assign changes it to FUNCTION_TYPE.
		if (symbol == YASSByteCodes.STRING_TYPE
				|| symbol == YASSByteCodes.NUMBER_TYPE
				|| symbol == YASSByteCodes.BOOLEAN_TYPE
				|| symbol == YASSByteCodes.LIST_TYPE
				|| symbol == YASSByteCodes.FUNCTION
				|| symbol == YASSByteCodes.OBJECT_TYPE
				|| symbol == YASSByteCodes.MIXED_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a literal's symbol to the type code used in declarations, so INT and DOUBLE both check
	 * as NUMBER_TYPE. A symbol with no mapping comes back unchanged. FUNCTION maps to
	 * FUNCTION_TYPE, matching the FUNCTION-to-FUNCTION_TYPE change compiler_assign makes to
	 * declared types.
	 */
	private byte keyword_to_type(byte symbol) {
		if (symbol == YASSByteCodes.STRING) {
			return YASSByteCodes.STRING_TYPE;
		}

		if (symbol == YASSByteCodes.BOOL) {
			return YASSByteCodes.BOOLEAN_TYPE;
		}

		if (symbol == YASSByteCodes.INT || symbol == YASSByteCodes.DOUBLE) {
			return YASSByteCodes.NUMBER_TYPE;
		}

		if (symbol == YASSByteCodes.FUNCTION) {
			return YASSByteCodes.FUNCTION_TYPE;
		}

		// Opening brackets map too, because an assignment's value starts with them: "[1, 2]"
		// checks as LIST_TYPE and an object literal opening with a brace as OBJECT_TYPE.
		if (symbol == YASSByteCodes.LSQBR || symbol == YASSByteCodes.LIST || symbol == YASSByteCodes.ASSOCIATION) {
			return YASSByteCodes.LIST_TYPE;
		}

		if (symbol == YASSByteCodes.LBRACE || symbol == YASSByteCodes.OBJECT) {
			return YASSByteCodes.OBJECT_TYPE;
		}

		return symbol;

	}
	//</editor-fold>

	/**
	 * Moves to the next symbol, replacing compiler constants with their values
	 * and inserting the contents of included files.
	 *
	 */
	void nextSymb() {
		// Every compile method steps through here, so constants and includes are handled wherever
		// the parser moves, including inside error reporting.
		parser.GetNextSymbol();

		// Substitution replaces both the word and the symbol, so PI is parsed exactly as if the
		// literal 3.141592653589793 of symbol DOUBLE had been written.
		if (parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
			// A case-insensitive parser lower-cases every word, so built-in constant and structure
			// names are given back their case.
			if (Main.CASE_INSENSITIVE) {
				// The first name that matches ignoring case wins, so "pi" is turned into "PI" and
				// then replaced by the constant below.
				Stream.concat(constants_list.keySet().stream(), Main.BUILT_IN_STRUCTURES.keySet().stream())
						.filter(parser.GetCurrentWord()::equalsIgnoreCase).findFirst().ifPresent(parser::SetCurrentWord);
			}
			if (constants_list.containsKey(parser.GetCurrentWord())) {
				CompilerConstant v = constants_list.get(parser.GetCurrentWord());
				// After this the current symbol is the constant's literal symbol, not NAME, so the
				// callers' literal branches pick it up.
				parser.SetCurrentWord(v.value);
				parser.SetCurrentSymbol(v.type);
			}
		}

		// An include must be followed by a STRING word, the path. The path is tried as given,
		// then relative to SCRIPT_DIRECTORY. The text is padded with spaces so it cannot fuse with
		// neighbouring words. A missing file only warns, and compiling goes on.
		if (parser.GetCurrentSymbol() == YASSByteCodes.INCLUDES) {
			// Raw parser calls are used inside this branch, so the path word itself is not passed
			// through constant handling.
			parser.GetNextSymbol();
			if (parser.GetCurrentSymbol() != YASSByteCodes.STRING) {
				compiler_throw_syntax_error("STRING", "INCLUDES");
			}

			String p = "";
			try {
				String f = parser.GetCurrentWord();
				if (new File(f).exists()) {
					p = HelperFunctions.ReadFileAsString(f, "utf-8");
					parser.InsertProgram(" " + p + " ");
				} else if (new File(Main.SCRIPT_DIRECTORY + "/" + f).exists()) {
					p = HelperFunctions.ReadFileAsString(Main.SCRIPT_DIRECTORY + "/" + f, "utf-8");
					parser.InsertProgram(" " + p + " ");
				} else {
					Main.PrintWarning("ZPE INCLUDES: File not found " + f + " for inclusion.");
				}
			} catch (IOException e) {
				// A read error only prints "FAIL" and compiling goes on without the file's text.
				System.out.println("FAIL");
			}

			// Steps past the path with the raw parser call, so the symbol now current has not been
			// through the constant and include checks above.
			parser.GetNextSymbol();

		}

	}

	public static ZPESyntaxTranspiler GetTranspiler(String language_name) {
                // Scans CONVERTER_IMPORT_DIRECTORY for .jar files, loads a class named
                // "Transpiler" from each through its own class loader and returns the first
                // instance whose LanguageName equals the argument exactly. It returns null when
                // the directory is missing or unreadable, or when no jar matches.
                File dir = new File(Main.CONVERTER_IMPORT_DIRECTORY);
                if (dir.exists()) {
                    // listFiles gives no guaranteed order, so when two jars report the same
                    // language the one returned depends on the file system.
                    File[] directoryListing = dir.listFiles();
                    if (directoryListing != null) {
                        for (File child : directoryListing) {
                            if (child.toString().endsWith(".jar")) {
                                try {
                                    URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{
                                        child.toURI().toURL()});

                                    Class<?> plug;
                                    plug = classLoader.loadClass("Transpiler");

                                    // Class.newInstance needs an accessible no-argument
                                    // constructor; a jar without one lands in the catch below.
                                    ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.newInstance();

                                    if (lib.LanguageName().equals(language_name)) {
                                        return lib;
                                    }
                                } catch (Exception e) {
                                    System.out.println("The converter found at " + child + " could not be added.");
                                    continue;
                                }

                            }
                        }
                    }
                }
                return null;
	}

	public FAST Compile(String code) {
		// A new parser is built for each call, so the symbol position starts fresh, while the
		// constants and declared types in this instance's maps carry over. The custom keyword
		// names are handed to the symbol table.
		parser = new ZenithParser(code, Main.CASE_INSENSITIVE, new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet()));
		return compile_to_AST();
	}

////******** AST NODE COMPILER
	private FAST compile_to_AST() {
		// Makes the first symbol current; the loop below expects a symbol to be waiting on entry.
		nextSymb();

		boolean failed = false;

		FAST rootNode = new FAST();
		rootNode.id = "Program";
		// Compile checks this value and writes the executable only while it is above -2.
		rootNode.value = 0;//compiler program is 0

		FAST currentNode = rootNode;

		// Each statement method leaves the parser on its statement's last symbol, and the nextSymb
		// at the bottom of the loop moves onto the next statement's first symbol.
		while (parser.GetCurrentSymbol() != ZenithParser.END_OF_INPUT) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.RESERVED) {
				String remainder = parser.GetProgram().substring(0, parser.GetProgramCounter());

				//get the UTF character value
				String charStr = "[";
				// Lists the UTF-16 code of each character of the unexpected word, so a word "é"
				// gives "[233;]".
				for (char c : parser.GetCurrentWord().toCharArray()) {
					charStr = charStr + ((int) c) + ";";
				}
				charStr = charStr + "]";

				// Outside experimental mode the message also carries the program text up to the
				// program counter, after which the loop stops.
				if (Main.EXPERIMENTAL == false) {
					Main.PrintError("Error in syntax at character " + parser.GetProgramCounter() + ". ZEN found an unexpected symbol: \"" + parser.GetCurrentWord() + "\" " + charStr + ". Full program: " + remainder);
					break;
				}

				Main.PrintError("Error in syntax at character " + parser.GetProgramCounter() + ". ZEN found an unexpected symbol: \"" + parser.GetCurrentWord() + "\".");
				break;

			}

			// A DEFINE statement yields null here, which leaves the chain as it was.
			currentNode.next = compiler_to_node();

			// A returned node may already carry its own next links, so the walk reaches the real
			// tail before the next statement is attached.
			while (currentNode.next != null) {
				currentNode = currentNode.next;
			}

			// Statements end on their last symbol, so END_OF_INPUT here means a statement ran past
			// the input; this is the path that sets failed.
			if (parser.GetCurrentSymbol() == ZenithParser.END_OF_INPUT) {//test the current line
				Main.PrintError("Invalid symbol or word: " + parser.GetCurrentWord() + " at character " + parser.GetProgramCounter() + ".");
				failed = true;
				break;
			}

			nextSymb();

		}

		if (failed) {
			// The root is dropped after this, so callers get null, which Compile turns into code
			// 1.
			rootNode.value = (byte) -2;//value is 0, failed is -2
			return null;
		}

		return rootNode;
	}

	private FAST compiler_to_node() {
		// Both peeks are taken before any symbol is consumed, so they describe the symbols after
		// the one that starts the statement.
		int peek1 = parser.PeekAhead(1);
		int peek2 = parser.PeekAhead(2);

		// Keyword-led statements return at once, without the dot handling applied to the
		// expression-like forms at the end.
		if (parser.GetCurrentSymbol() == YASSByteCodes.AT) {
			return compile_at_documentation();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.COUNT) {
			return compiler_count();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.RETURN) {
			return compiler_return();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.BREAK) {
			return compiler_break();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
			return compiler_function();
		} else if ((parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC || parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE)
				&& peek1 == YASSByteCodes.FUNCTION) {
			return compiler_function();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.STRUCTURE) {
			return compiler_structure();
		} else if ((parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC || parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE)
				&& peek1 == YASSByteCodes.STRUCTURE) {
			return compiler_structure();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.TRY) {
			return compiler_try();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.IF) {
			return compiler_if();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.WHEN || parser.GetCurrentSymbol() == YASSByteCodes.SWITCH) {
			return compiler_when();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.WHILE) {
			return compiler_while();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.DO) {
			return compiler_do_while();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.LOOP && parser.PeekAhead() == YASSByteCodes.UNTIL) {
			return compiler_loop_until();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.FOR && peek1 == YASSByteCodes.EACH) {
			return compiler_foreach();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.FOR) {
			return compiler_for();
		} else {

			//pre-increment
			FAST out = new FAST();
			// With "$" as VAR and x as NAME, "$x++" reads VAR, NAME, INCREMENT, so peek2 finds the
			// operator; "++$x" reads INCREMENT, VAR.
			if (parser.GetCurrentSymbol() == YASSByteCodes.INCREMENT && peek1 == YASSByteCodes.VAR) {
				out = compile_pre_increment();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.DECREMENT && peek1 == YASSByteCodes.VAR) {
				out = compile_pre_decrement();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR && peek2 == YASSByteCodes.INCREMENT) {
				out = compile_post_increment();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR && peek2 == YASSByteCodes.DECREMENT) {
				out = compile_post_decrement();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR || parser.GetCurrentSymbol() == YASSByteCodes.THIS || parser.GetCurrentSymbol() == YASSByteCodes.VAR_BY_REF) {
				out = compile_var();
			} else if ((parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC || parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE)
					&& peek1 == YASSByteCodes.VAR) {
				out = compile_var();
			} else if (parser.GetPreviousSymbol() == YASSByteCodes.OBJECT_POINTER && parser.GetCurrentSymbol() == YASSByteCodes.NAME && peek1 != YASSByteCodes.LBRA) {
				//If the previous symbol is not a dot then it will go another route
				out = compile_var();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
				out = compiler_function();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.DEFINE) {
				out = compile_var();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.ASSERTS) {
				out = compiler_asserts();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.IMPORT) {
				out = compiler_import();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.NEGATION) {
				out = compiler_negation();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.NAME && (peek1 == YASSByteCodes.LBRA || parser.GetCurrentWord().equals("echo"))) {
				out = compiler_name();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.LSQBR) {//square array list
				out = compiler_list();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {//curly brace
				out = compiler_object();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.NEW) {
				out = compiler_new();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.CUSTOM_MODULE) {
				out = compiler_custom_keyword();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.MINUS) {
				out = compiler_negative();
			} else if (parser.GetCurrentSymbol() == ZenithParser.END_OF_INPUT) {
				// Running out of input inside a block is reported as a missing END, and out stays
				// empty.
				compiler_throw_syntax_error("END", "BLOCK");
			} else {
				// Any other symbol becomes a node holding the symbol as type and the word as
				// value, which is how a bare string or number appears as a statement.
				out.type = parser.GetCurrentSymbol();
				out.value = parser.GetCurrentWord();
			}

			// Applies a trailing dot chain, so a call followed by ".name(...)" becomes a DOT node
			// over it.
			return dot_expression(out);
		}

	}

	/**
	 * Compiles one operand, stepping onto it first when jump is true, then applies dot chains, a
	 * following CONCAT and at most one arithmetic operator whose right side is compiled
	 * recursively. The tree nests to the right: a * b + c is held as a with MULT and next holding
	 * b + c.
	 */
	private FAST compiler_single_value(boolean jump) {
		FAST expr = new FAST();
		if (jump) {
			nextSymb();
		}

		FAST n = new FAST();

		int peek1 = parser.PeekAhead(1);
		int peek2 = parser.PeekAhead(2);

		if (parser.GetCurrentSymbol() == YASSByteCodes.INCREMENT && peek1 == YASSByteCodes.VAR) {
			n = compile_pre_increment();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.COUNT) {
			n = compiler_count();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.DECREMENT && peek1 == YASSByteCodes.VAR) {
			n = compile_pre_decrement();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR && peek2 == YASSByteCodes.INCREMENT) {
			n = compile_post_increment();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR && peek2 == YASSByteCodes.DECREMENT) {
			n = compile_post_decrement();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR || parser.GetCurrentSymbol() == YASSByteCodes.THIS) {
			n = compile_var();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR_BY_REF) {
			n = compile_var();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
			n = compiler_function();
		} else if ((parser.GetCurrentSymbol() == YASSByteCodes.LBRA && parser.PeekAhead() == YASSByteCodes.VAR
				&& parser.PeekAhead(2) == YASSByteCodes.NAME
				&& (parser.PeekAhead(3) == YASSByteCodes.COMMA || (parser.PeekAhead(3) == YASSByteCodes.RBRA && parser.PeekAhead(4) == YASSByteCodes.ASSOCIATION)))) {
			n = compiler_anonymous_function();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA && parser.PeekAhead() == YASSByteCodes.RBRA
				&& parser.PeekAhead(2) == YASSByteCodes.ASSOCIATION) {
			n = compiler_anonymous_function();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.DEFINE) {
			n = compile_var();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.NEGATION) {
			n = compiler_negation();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.NAME || (parser.GetCurrentSymbol() == YASSByteCodes.VAR && peek2 == YASSByteCodes.LBRA)) {
			n = compiler_name();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.LSQBR) {//square array list
			n = compiler_list();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {//curly brace
			n = compiler_object();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.NEW) {
			n = compiler_new();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.HEXADECIMAL) {
			// The first two characters are dropped and the rest parsed in base 16, so digits 1F
			// give 31; a word whose first character is not '0' is negated.
			n.type = YASSByteCodes.INT;
			if (parser.GetCurrentWord().charAt(0) == '0') {
				n.value = Long.parseLong(parser.GetCurrentWord().substring(2), 16);
			} else {
				n.value = 0L - Long.parseLong(parser.GetCurrentWord().substring(2), 16);
			}
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.OCTAL) {
			// Same scheme in base 8: digits 17 after the two dropped characters give 15.
			n.type = YASSByteCodes.INT;
			if (parser.GetCurrentWord().charAt(0) == '0') {
				n.value = Long.parseLong(parser.GetCurrentWord().substring(2), 8);
			} else {
				n.value = 0L - Long.parseLong(parser.GetCurrentWord().substring(2), 8);
			}
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.BINARY) {
			// Same scheme in base 2: digits 101 after the two dropped characters give 5.
			n.type = YASSByteCodes.INT;
			if (parser.GetCurrentWord().charAt(0) == '0') {
				n.value = Long.parseLong(parser.GetCurrentWord().substring(2), 2);
			} else {
				n.value = 0L - Long.parseLong(parser.GetCurrentWord().substring(2), 2);
			}
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
			// A bracket group keeps type LBRA and stores the inner expression's top node without
			// its wrapper; the nextSymb after it moves onto the ")" so the operand ends there.
			n.type = parser.GetCurrentSymbol();
			n.value = compiler_expression(true).value;
			nextSymb();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.MINUS) {
			// A variable after the minus is compiled whole; any other word is read as a long when
			// it matches the integer pattern with an optional E exponent, otherwise as a double,
			// so "5" gives 5 and "2.5" gives 2.5.
			n.type = YASSByteCodes.NEGATIVE;
			nextSymb();
			if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				n.value = compile_var();
			} else {
				FAST val = new FAST();
				val.type = parser.GetCurrentSymbol();
				String cur = parser.GetCurrentWord();
				if (cur.matches("(((-?[1-9]+)|[0-9][0-9]*)(E[0-9]+)?)")) {
					val.value = HelperFunctions.StringToLong(cur);
				} else {
					val.value = HelperFunctions.StringToDouble(cur);
				}
				n.value = val;
			}

		} else if (parser.GetCurrentSymbol() == YASSByteCodes.NULL) {
			n.type = YASSByteCodes.NULL;
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.BOOL) {
			// Any BOOL word other than exactly "true" gives false.
			n.type = YASSByteCodes.BOOL;
			n.value = false;
			String cur = parser.GetCurrentWord();
			if (cur.equals("true")) {
				n.value = true;
			}
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.INT) {
			n.type = parser.GetCurrentSymbol();
			n.value = HelperFunctions.StringToLong(parser.GetCurrentWord());
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.DOUBLE) {
			n.type = parser.GetCurrentSymbol();
			n.value = HelperFunctions.StringToDouble(parser.GetCurrentWord());
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.UNDEFINED) {
			n.type = parser.GetCurrentSymbol();
			n.value = new Undefined();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.RESERVED) {
			compiler_throw_syntax_error("EXPRESSION", "EXPRESSION");
		} else {
			n.type = parser.GetCurrentSymbol();
			n.value = parser.GetCurrentWord();
		}

		// The peek is read again after dot_expression because that call can move the parser.
		int peek = parser.PeekAhead();
		n = dot_expression(n); //if dot
		peek = parser.PeekAhead();

		// The CONCAT may already be current, left there by dot_expression, or be the next symbol;
		// its right side is a whole expression, so in a & b + c the next holds b + c.
		if (peek == YASSByteCodes.CONCAT || parser.GetCurrentSymbol() == YASSByteCodes.CONCAT) {
			if (peek == YASSByteCodes.CONCAT) {
				nextSymb();
			}
			FAST temp = new FAST();
			temp.type = YASSByteCodes.CONCAT;
			temp.left = n;
			temp.next = compiler_expression(true);

			n = temp;
		}

		// Only one operator is handled here; further operators are picked up by the recursive call
		// on the right side.
		if (is_maths_operator(peek) || peek == YASSByteCodes.DECREMENT) {
			expr.left = n;
			nextSymb();

			// For DECREMENT the node is typed MINUS, and parsing restarts on the DECREMENT symbol
			// itself rather than after it.
			if (peek != YASSByteCodes.DECREMENT) {
				expr.type = parser.GetCurrentSymbol();
				expr.next = compiler_single_value(true);
			} else {
				expr.type = YASSByteCodes.MINUS;
				expr.next = compiler_single_value(false);
			}
			// Arithmetic binds tighter than concatenation: a * b & c is (a * b) & c.
			if (expr.next.type == YASSByteCodes.CONCAT) {
				// Rebuilds the shape: the CONCAT's old left b becomes the arithmetic node's right
				// side, and that node wrapped in an LBRA node becomes the CONCAT's left, giving (a
				// * b) & c.
				FAST concat = expr.next;
				expr.next = concat.left;
				concat.left = new FAST();
				concat.left.type = YASSByteCodes.LBRA;
				concat.left.value = expr;
				return concat;
			}
			return expr;
		}

		return n;
	}

	/**
	 * Statement-level unary minus with the same integer or double split as the MINUS branch of
	 * compiler_single_value; unlike that branch it applies no operator after the operand.
	 */
	private FAST compiler_negative() {
		FAST out = new FAST();
		out.type = YASSByteCodes.NEGATIVE;
		nextSymb();

		if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
			out.value = compile_var();
		} else {
			FAST val = new FAST();
			val.type = parser.GetCurrentSymbol();
			String cur = parser.GetCurrentWord();
			if (cur.matches("(((-?[1-9]+)|[0-9][0-9]*)(E[0-9]+)?)")) {
				val.value = HelperFunctions.StringToLong(cur);
			} else {
				val.value = HelperFunctions.StringToDouble(cur);
			}
			out.value = val;
		}

		return out;
	}

	/**
	 * Builds left-nested DOT nodes, so a.b().c() becomes DOT(left DOT(left a, value b()), value
	 * c()). The dot is accepted as either the current or the next symbol because callers finish on
	 * different symbols, and each member goes through compiler_name, so it must be a call.
	 */
	private FAST dot_expression(FAST tree) {

		if (parser.PeekAhead() != YASSByteCodes.DOT && parser.GetCurrentSymbol() != YASSByteCodes.DOT) {
			//if the next node is not a dot, return the current node
			return tree;
		}

		if (parser.PeekAhead() == YASSByteCodes.DOT) {
			nextSymb();
		}

		nextSymb();

		FAST out = new FAST();
		out.type = YASSByteCodes.DOT;
		out.left = tree;

		out.value = compiler_name();

		//parse recursively
		return dot_expression(out);

	}

	private FAST compile_at_documentation() {
		HashMap<String, String> docs = new HashMap<>();
		while (parser.GetCurrentSymbol() == YASSByteCodes.AT) {

			nextSymb();
			String type = parser.GetCurrentWord();
			if (parser.GetCurrentWord().equals("doc")
					|| parser.GetCurrentWord().equals("author")
					|| parser.GetCurrentWord().equals("date")) {
				//pass
			} else {
				compiler_throw_syntax_error("DOC", "DOCUMENTATION");
			}

			nextSymb();
			docs.put(type, parser.GetCurrentWord());
			nextSymb();
		}

		// The documented statement is compiled here, so the tags are attached to whatever
		// construct follows them.
		FAST node = compiler_to_node();
		node.documentation = docs;

		return node;
	}

	/**
	 * Pre forms start on the operator and end on the name, so "++$x" yields a node with id "$x"
	 * and the parser on x.
	 */
	private FAST compile_pre_increment() {
		if (parser.GetCurrentSymbol() != YASSByteCodes.INCREMENT) {
			compiler_throw_syntax_error("INCREMENT", "PRE_INCREMENT");
		}
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
			compiler_throw_syntax_error("VAR", "PRE_INCREMENT");
		}

		nextSymb();

		// Variable ids are the word after VAR with a "$" prefix: "x" becomes "$x". The pre
		// forms end on the name, the post forms on the operator.
		String name = "$" + parser.GetCurrentWord();
		FAST output = new FAST();
		output.id = name;
		output.type = YASSByteCodes.PRE_INCREMENT;

		return output;
	}

	/**
	 * Starts on VAR and ends on the operator: "$x++" leaves the parser on the INCREMENT symbol.
	 */
	private FAST compile_post_increment() {
		if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
			compiler_throw_syntax_error("VAR", "POST_INCREMENT");
		}
		nextSymb();
		String name = "$" + parser.GetCurrentWord();
		FAST output = new FAST();
		output.id = name;
		output.type = YASSByteCodes.POST_INCREMENT;
		nextSymb();

		return output;
	}

	/**
	 * Mirror of compile_pre_increment for the decrement symbol, ending on the name.
	 */
	private FAST compile_pre_decrement() {
		if (parser.GetCurrentSymbol() != YASSByteCodes.DECREMENT) {
			compiler_throw_syntax_error("DECREMENT", "PRE_DECREMENT");
		}
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
			compiler_throw_syntax_error("VAR", "PRE_DECREMENT");
		}

		nextSymb();
		String name = "$" + parser.GetCurrentWord();
		FAST output = new FAST();
		output.id = name;
		output.type = YASSByteCodes.PRE_DECREMENT;

		return output;
	}

	/**
	 * Mirror of compile_post_increment, ending on the DECREMENT symbol.
	 */
	private FAST compile_post_decrement() {
		if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
			compiler_throw_syntax_error("VAR", "POST_DECREMENT");
		}

		nextSymb();
		String name = "$" + parser.GetCurrentWord();

		FAST output = new FAST();
		output.id = name;
		output.type = YASSByteCodes.POST_DECREMENT;
		nextSymb();

		return output;
	}

	/**
	 * Compiles a variable, object or array.
	 *
	 *
	 * @return A compiled node describing a variable
	 */
	private FAST compile_var() {

		// The scope is 1 or 2 when the variable is preceded by a scope keyword,
		// otherwise it is 0.

		boolean ACCESSOR = false;

		// Handles, in order, an optional leading object pointer, a scope keyword, the variable
		// kind, index brackets, a call, a member chain, assignment and compound plus or minus
		// assignment; each stage looks one symbol ahead and returns as soon as its form is found.
		FAST n = new FAST();

		// In accessor mode the member is returned before the chain and assignment checks, so the
		// member-chain loop below, which calls this method, owns the rest of the chain.
		if (parser.GetCurrentSymbol() == YASSByteCodes.OBJECT_POINTER) {
			ACCESSOR = true;
			nextSymb();
		}

		//scoping
		n.scope = YASSByteCodes.PROTECTED;

		// The scope keyword is checked as the previous symbol, for callers that stepped past it,
		// and as the current one, for the statement dispatcher, which leaves it current.
		if (parser.GetPreviousSymbol() == YASSByteCodes.PRIVATE) {
			n.scope = YASSByteCodes.PRIVATE;
		} else if (parser.GetPreviousSymbol() == YASSByteCodes.PUBLIC) {
			n.scope = YASSByteCodes.PUBLIC;
		} else {

			if (parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE) {
				n.scope = YASSByteCodes.PRIVATE;
				nextSymb();

			} else if (parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC) {
				n.scope = YASSByteCodes.PUBLIC;
				nextSymb();
			}
		}

		//set the type and name
		if (parser.GetCurrentSymbol() == YASSByteCodes.VAR_BY_REF) {
			nextSymb();
			n.type = YASSByteCodes.VAR_BY_REF;
			n.id = "$" + parser.GetCurrentWord();//now a variable

		} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
			nextSymb();
			n.type = YASSByteCodes.VAR;
			n.id = "$" + parser.GetCurrentWord();//now a variable
		} else if (parser.GetPreviousSymbol() == YASSByteCodes.OBJECT_POINTER && parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
			if (parser.PeekAhead() == YASSByteCodes.LBRA) { //peek ahead is function
				return compiler_name();
			}
			n.type = YASSByteCodes.VAR;
			n.id = parser.GetCurrentWord();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.DEFINE) {//constant declaration
			nextSymb();
			String name = parser.GetCurrentWord();

			// Accepts either ASSIGN or AS after the constant name.
			if (parser.PeekAhead() == YASSByteCodes.ASSIGN || parser.PeekAhead() == YASSByteCodes.AS) {
				//pass
			} else {
				compiler_throw_syntax_error("ASSIGN", "CONSTANT");
			}

			// Two steps: over the ASSIGN or AS onto the value word.
			nextSymb();
			nextSymb();

			CompilerConstant value = new CompilerConstant(parser.GetCurrentWord(), parser.GetCurrentSymbol());

			if (parser.GetCurrentSymbol() == YASSByteCodes.INT || parser.GetCurrentSymbol() == YASSByteCodes.DOUBLE
					|| parser.GetCurrentSymbol() == YASSByteCodes.STRING || parser.GetCurrentSymbol() == YASSByteCodes.BOOL
					|| parser.GetCurrentSymbol() == YASSByteCodes.HEXADECIMAL || parser.GetCurrentSymbol() == YASSByteCodes.OCTAL
					|| parser.GetCurrentSymbol() == YASSByteCodes.BINARY) {
				//pass
			} else {
				compiler_throw_syntax_error("TYPE", "CONSTANT");
			}

			constants_list.put(name, value);

			if (Main.INTERACTIVE) {
				Main.INTERACTIVE_COMPILER_CONSTANTS.put(name, value);
			}

			int peek = parser.PeekAhead();

			if (is_maths_operator(peek) || is_logical_join(peek) || is_comparison(peek)) {
				compiler_throw_syntax_error("TYPE", "CONSTANT");
			}

			return null;
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.THIS) {
			n.type = YASSByteCodes.THIS;
			n.id = parser.GetCurrentWord();
		}

		//if the next symbol is an array
		if (parser.PeekAhead() == YASSByteCodes.LSQBR) {
			FAST outer = new FAST();

			nextSymb();//this will be the square bracket;
			nextSymb();//this will be the expression or function

			outer.value = compiler_expression(false);
			outer.type = YASSByteCodes.INDEX_ACCESSOR;
			outer.left = n;

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
				compiler_throw_syntax_error("RSQBRACKET", "VARIABLE");
			}

			n = outer;

			//recurse multidimensional arrays
			if (parser.PeekAhead() == YASSByteCodes.LSQBR) {
				FAST cur = outer;
				while (parser.PeekAhead() == YASSByteCodes.LSQBR) {
					FAST m = new FAST();

					nextSymb();//this will be the square bracket;
					nextSymb();//this will be the expression or function

					m.value = compiler_expression(false);
					m.type = YASSByteCodes.INDEX_ACCESSOR;

					nextSymb();
					if (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
						compiler_throw_syntax_error("RSQBRACKET", "VARIABLE");
					}

					m.left = cur;
					cur = m;
				}
				n = cur;
			}

		}

		//if the next symbol is a (, then we are probably doing a function
		if (parser.PeekAhead() == YASSByteCodes.LBRA) {
			// A "(" after the variable or its indexes makes a LAMBDA_CALL whose arguments come
			// from compiler_parameters; the parser ends on the ")" and nothing after it is handled
			// here.
			FAST out = new FAST();

			out.type = YASSByteCodes.LAMBDA_CALL;
			out.left = n;

			nextSymb();//the bracket
			out.value = compiler_parameters();

			if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
				compiler_throw_syntax_error("RBRACKET", "VARIABLE");
			}

			return out;
		}

		if (ACCESSOR) {
			return n;
		}

		//member access chain
		if (parser.PeekAhead() == YASSByteCodes.OBJECT_POINTER) {
			// A member chain becomes one OBJECT_POINTER node with the base variable in middle and
			// the members linked through next in value; for $o with members a then b, value holds
			// a whose next is b.
			FAST out = new FAST();
			out.type = YASSByteCodes.OBJECT_POINTER;
			out.middle = n;

			FAST top = new FAST();
			FAST cur = top;

			while (parser.PeekAhead() == YASSByteCodes.OBJECT_POINTER) {
				nextSymb();
				cur.next = compile_var();
				cur = cur.next;
			}

			out.value = top.next;

			//if assign, return early
			if (parser.PeekAhead() == YASSByteCodes.ASSIGN) {
				// An assignment after a member chain targets the whole chain node, not its last
				// member.
				return compiler_assign(out);
			}

			return out;
		}

		//assignment
		if (parser.PeekAhead() == YASSByteCodes.ASSIGN
				|| (parser.PeekAhead() == YASSByteCodes.AS && parser.PeekAhead(3) == YASSByteCodes.ASSIGN)) {
			return compiler_assign(n);
		}

		//plus equals
		//minus equals
		if (parser.PeekAhead() == YASSByteCodes.PLUS || parser.PeekAhead() == YASSByteCodes.MINUS) {

			// Compound assignment arrives as two symbols, an operator then ASSIGN; the variable
			// node itself is retyped INCREMENT or DECREMENT and its value holds the amount, so "$x
			// += 2" gives id "$x", type INCREMENT, value INT 2.
			if (parser.PeekAhead(2) == YASSByteCodes.ASSIGN) {

				nextSymb();

				if (parser.GetCurrentSymbol() == YASSByteCodes.PLUS) {
					n.type = YASSByteCodes.INCREMENT;
				} else {
					n.type = YASSByteCodes.DECREMENT;
				}

				nextSymb();

				if (parser.GetCurrentSymbol() != YASSByteCodes.ASSIGN) {
					compiler_throw_syntax_error("ASSIGN", "VARIABLE");
				}

				nextSymb();

				FAST val = new FAST();
				// A bare INT or DOUBLE is stored directly; anything else is compiled as a full
				// expression.
				if (parser.GetCurrentSymbol() == YASSByteCodes.INT) {
					val.type = parser.GetCurrentSymbol();
					val.value = HelperFunctions.StringToLong(parser.GetCurrentWord());
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.DOUBLE) {
					val.type = parser.GetCurrentSymbol();
					val.value = HelperFunctions.StringToDouble(parser.GetCurrentWord());
				} else {
					val = compiler_expression(false);
				}

				n.value = val;
			}
		}

		return n;
	}

	private FAST compiler_asserts() {
		// "asserts true|false ( expr [, expr] )": value holds the boolean word, left the first
		// expression and middle the optional second; the parser ends on ")".
		nextSymb();

		boolean assertion = false;

		if (parser.GetCurrentSymbol() != YASSByteCodes.BOOL) {
			compiler_throw_syntax_error("EXPECTED ASSERTION BOOLEAN", "ASSERTS");
		}

		if (parser.GetCurrentWord().equals("true")) {
			assertion = true;
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("EXPECTED LBRACKET", "ASSERTS");
		}

		nextSymb();

		FAST output = new FAST();
		output.type = YASSByteCodes.ASSERTS;
		output.value = assertion;

		output.left = compiler_expression(false);

		nextSymb();
		if (parser.GetCurrentSymbol() == YASSByteCodes.COMMA) {
			nextSymb();
			output.middle = compiler_expression(false);
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("EXPECTED RBRACKET", "ASSERTS");
		}

		return output;
	}

	private FAST compiler_import() {
		// The imported name comes from a NAME or STRING word after the keyword; with neither,
		// value stays null.
		nextSymb();

		FAST output = new FAST();
		output.type = YASSByteCodes.IMPORT;

		boolean brackets = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
			brackets = true;
			nextSymb();
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
			output.value = parser.GetCurrentWord();
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.STRING) {
			output.value = parser.GetCurrentWord();
		}

		if (brackets && parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("EXPECTED RBRACKET", "IMPORT");
		}

		return output;
	}

	/**
	 * Entered with the parser on the variable's last symbol and steps onto "=" or "as". With
	 * Main.TYPED, an "as TYPE" clause records the type, and a variable with no recorded type is
	 * reported; the value's first symbol is then checked against the recorded type before the
	 * value is compiled.
	 */
	private FAST compiler_assign(FAST var) {
		// The scope read by compile_var is moved onto the ASSIGN node, which is where it is kept
		// in the tree.
		byte scope = var.scope;
		nextSymb();

		if(Main.TYPED) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.AS) {

				nextSymb();

				if (is_type(parser.GetCurrentSymbol())) {
					byte type = parser.GetCurrentSymbol();
					if (type == YASSByteCodes.FUNCTION) {
						type = YASSByteCodes.FUNCTION_TYPE;
					}

					// Keyed by the variable id such as "$n", so every later assignment to $n in
					// this compiler is checked against this type.
					compile_variable_types.put(var.id, type);

					if (Main.INTERACTIVE) {
						Main.compile_variable_types.put(var.id, type);
					}

				} else {
					compiler_throw_syntax_error("ASSIGN", "ASSIGNMENT_TYPE");
				}
				nextSymb();

			} else if (!compile_variable_types.containsKey(var.id)) {
				compiler_throw_syntax_error("ASSIGN", "Undefined variable " + var.id);
			}
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.ASSIGN) {
			compiler_throw_syntax_error("ASSIGN", "ASSIGN");
		}

		nextSymb();

		FAST node = new FAST();
		node.scope = scope;
		node.type = YASSByteCodes.ASSIGN;
		node.middle = var;

		if (Main.TYPED) {
			byte checkType = 0;
			byte initialType = compile_variable_types.get(var.id);

			// Maps the value's first symbol, so a value starting with INT maps to NUMBER_TYPE,
			// while a NAME or VAR symbol has no mapping and comes back unchanged.
			checkType = keyword_to_type(parser.GetCurrentSymbol());

			// The literal check is skipped for MIXED_TYPE variables and for values whose first
			// symbol has no mapping, such as a variable or a call. Otherwise the mapped type must
			// equal the declared one: "$n = 5" passes for a NUMBER_TYPE variable and a STRING
			// value fails.
			if (initialType == YASSByteCodes.MIXED_TYPE || checkType == parser.GetCurrentSymbol()) {
				//check the return type of a built-in function call
				if (parser.GetCurrentSymbol() == YASSByteCodes.NAME && parser.PeekAhead() == YASSByteCodes.LBRA)
				{
					ZPEInternalFunction f = null;

					if (Main.BUILT_IN_COMMANDS.hasInternalMethod(parser.GetCurrentWord())) {
						f = Main.BUILT_IN_COMMANDS.getInternalMethod(parser.GetCurrentWord());
					}

					if (Main.BUILT_IN_COMMANDS.hasInternalAliase(parser.GetCurrentWord())) {
						f = Main.BUILT_IN_COMMANDS.getInternalMethodFromAlias(parser.GetCurrentWord());
					}

					// A built-in whose return type is MIXED_TYPE is not checked.
					if (f != null && f.ReturnType() != YASSByteCodes.MIXED_TYPE) {
						checkType = keyword_to_type(f.ReturnType());
						if (f != null) {
							if (checkType != initialType) {
								// A type error prints its message and ends the process with status
								// 1.
								compiler_throw_type_error();
							}
						}
					}

				}
			} else {
				if (initialType != checkType) {
					compiler_throw_type_error();
				}
			}
		}

		// The value is compiled from the current symbol, the first of the right-hand side.
		node.value = compiler_expression(false);

		return node;
	}

	//<editor-fold defaultstate="collapsed" desc="Commands">
	private FAST compiler_count() {
		// "count(expr)" becomes a COUNT node with the expression on left, and the parser ends on
		// ")".
		FAST output = new FAST();
		output.type = YASSByteCodes.COUNT;

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "COUNT");
		}

		nextSymb();
		output.left = compiler_expression(false);

		//the length of a string literal is worked out at compile time
		if (output.left.value != null) {
			// left is the expression's wrapper node; its value is the top node of the expression.
			FAST node = (FAST) output.left.value;
			if (node.type == YASSByteCodes.STRING) {
				output.type = YASSByteCodes.INT;
				// A string literal's length is folded in at compile time, so count("abc") becomes
				// an INT node with value 3 and no left.
				output.value = ((FAST) output.left.value).value.toString().length();
				output.left = null;
			}
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "COUNT");
		}

		return output;
	}

	private FAST compiler_return() {
		FAST output = new FAST();
		output.type = YASSByteCodes.RETURN;

		nextSymb();

		// "return this" on its own becomes a THIS node; "this" followed by a member pointer is
		// compiled as an expression instead.
		if (parser.GetCurrentSymbol() == YASSByteCodes.THIS && parser.PeekAhead() != YASSByteCodes.OBJECT_POINTER) {
			//returning the current object
			FAST ast = new FAST();
			ast.id = "this";
			ast.type = YASSByteCodes.THIS;
			output.left = ast;
		} else {
			output.left = compiler_expression(false);
		}

		return output;
	}

	private FAST compiler_break() {
		// Consumes no symbol: the BREAK keyword is already the statement's last symbol.
		FAST output = new FAST();
		output.type = YASSByteCodes.BREAK;

		return output;
	}

	private FAST compiler_new() {
		// "new Name(args)" becomes a STRUCTURE node with the name as id and the arguments from
		// compiler_parameters as value; the parser ends on ")", and a missing "(" is reported.
		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.NAME) {
			compiler_throw_syntax_error("STRUCTURE", "NEW");
		}

		FAST node = new FAST();
		node.type = YASSByteCodes.STRUCTURE;
		node.id = parser.GetCurrentWord();

		if (parser.PeekAhead() == YASSByteCodes.LBRA) {
			nextSymb();
			node.value = compiler_parameters();
		} else {
			compiler_throw_syntax_error("LBRACKET", "NEW");
		}

		return node;
	}
	//</editor-fold>

	private FAST compiler_expression(boolean jump) {
		// Wraps compiler_expression_join and attaches an optional ternary or alternative-value
		// tail to the wrapper's left.
		FAST node = compiler_expression_join(jump);

		// A ternary result hangs off node.left: left is the true branch, middle the false one.
		// Either COLON or OTHERWISE is accepted between them.
		if (parser.PeekAhead() == YASSByteCodes.TERNARY_MARK) {

			// A ternary straight after an arithmetic node, such as a + b ? x : y, is reported; a
			// comparison before "?" is allowed.
			if (is_maths_operator(((FAST) node.value).type)) {
				compiler_throw_syntax_error("?", "EXPRESSION");
			}

			FAST results = new FAST();

			// Two steps: onto the "?" mark and then onto the first symbol of the true branch.
			nextSymb();
			nextSymb();
			// For $a > 1 ? "y" : "n" the wrapper keeps the comparison in value and gains a
			// TERNARY_MARK on left with "y" on left and "n" on middle.
			results.type = YASSByteCodes.TERNARY_MARK;
			results.left = compiler_to_node();

			nextSymb();

			if (parser.GetCurrentSymbol() != YASSByteCodes.COLON
					&& parser.GetCurrentSymbol() != YASSByteCodes.OTHERWISE) {
				compiler_throw_syntax_error("COLON", "EXPRESSION");
			}
			nextSymb();

			results.middle = compiler_to_node();

			node.left = results;

		} else if (parser.PeekAhead() == YASSByteCodes.ALT_VALUE) {
			// The alternative-value form takes one branch after the marker, stored on the result's
			// left.
			FAST results = new FAST();

			nextSymb();
			results.type = YASSByteCodes.ALT_VALUE;
			nextSymb();

			results.left = compiler_to_node();

			node.left = results;

		}

		return node;
	}

	private FAST compiler_expression_join(boolean jump) {
		// Builds a wrapper whose value is the expression's top node and whose type marks it as
		// logical or mathematical. Each round compiles one operand, an optional comparison, and a
		// join whose right side is compiled recursively.
		FAST node = new FAST();
		FAST expr;
		FAST l;

		node.type = YASSByteCodes.LOGICAL_EXPRESSION;

		int peek;

		do {
			FAST value = compiler_single_value(jump);
			expr = value;

			//peek ahead
			peek = parser.PeekAhead();
			// A comparison becomes a node of the comparison's type with the two operands on left
			// and middle: $a < 3 gives LT(left $a, middle 3).
			if (is_comparison(peek)) {
				nextSymb();

				expr = new FAST();
				expr.type = parser.GetCurrentSymbol();
				expr.left = value;//left
				expr.middle = compiler_single_value(true);

			}

			node.value = expr;

			peek = parser.PeekAhead();

			// When the next symbol is VAR, the symbol two ahead is tested for a join instead.
			if (peek == YASSByteCodes.VAR) {
				peek = parser.PeekAhead(2);
			}

			// No join is taken after an arithmetic node; the join symbol is then left for the
			// caller.
			if (is_logical_join(peek) && !is_maths_operator(expr.type)) {
				nextSymb();

				l = new FAST();
				l.type = parser.GetCurrentSymbol();
				l.left = expr;

				// The right side is compiled recursively and taken out of its
				// LOGICAL_EXPRESSION/MATHEMATICAL_EXPRESSION wrapper, so a chain of joins nests to
				// the right.
				l.next = (FAST) compiler_expression_join(true).value;

				node.value = l;

				peek = parser.PeekAhead();
			} else {
				break;
			}

		} while (is_logical_join(peek));

		//look inside bracketed groups
		FAST temp = null;
		// temp stays null unless the top node is a bracket group. So an unbracketed comparison
		// such as $a < 3 is typed MATHEMATICAL_EXPRESSION as well. Only a bracketed group whose
		// innermost node is a comparison or logical join gets LOGICAL_EXPRESSION.
		if (((FAST) node.value).type == YASSByteCodes.LBRA) {
			// Descends through nested bracket nodes to the innermost expression; its type decides
			// the wrapper's type below.
			temp = (FAST) node.value;
			while (temp != null && temp.type == YASSByteCodes.LBRA) {
				temp = (FAST) temp.value;
			}
		}

		if (temp == null || (!is_logical_join(temp.type) && !is_comparison(temp.type))) {
			node.type = YASSByteCodes.MATHEMATICAL_EXPRESSION;
		} else {
			node.type = YASSByteCodes.LOGICAL_EXPRESSION;
		}

		return node;
	}
	
	private FAST compiler_custom_keyword() {
		// The module named by the current word builds its own node through CompileToAST, so where
		// the parser ends after this call depends on that module.
		FAST node = new FAST();
		ZPECustomModule module = Main.ZPE_CUSTOM_KEYWORDS.get(parser.GetCurrentWord());
		node.id = parser.GetCurrentWord();
		node.value = module.CompileToAST();
		node.type = YASSByteCodes.CUSTOM_MODULE;
		return node;
	}

	private FAST compiler_list() {
		// "[a, b]" becomes a LIST whose value chains a then b through next, while "[k => v, ...]"
		// becomes an ASSOCIATION chaining keys and values alternately, so [1 => 2] chains 1 then
		// 2. Once one "=>" has been seen, every later entry needs one. "[]" gives a LIST with a
		// null value.
		boolean is_associative = false;
		FAST items = new FAST();
		FAST currentNode = items;

		nextSymb();

		//if the use sets the array to [=>], it's still associative
		if (parser.GetCurrentSymbol() == YASSByteCodes.ASSOCIATION) {
			is_associative = true;
			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
				compiler_throw_syntax_error("RSQBRACKET", "ASSOCIATIVE_ARRAY");
			}
		}

		while (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
			currentNode.next = compiler_expression(false);
			currentNode = currentNode.next;

			nextSymb();

			if (is_associative && parser.GetCurrentSymbol() != YASSByteCodes.ASSOCIATION) {
				compiler_throw_syntax_error("ASSOCIATION", "ASSOCIATIVE_ARRAY");
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.ASSOCIATION) {
				is_associative = true;
			}

			if (is_associative) {
				nextSymb();
				currentNode.next = compiler_expression(false);
				currentNode = currentNode.next;
				nextSymb();
			}

			// The list always ends with "]" current, which is the symbol callers expect.
			if (parser.GetCurrentSymbol() == YASSByteCodes.RSQBR) {
				break;
			}
			if (parser.GetCurrentSymbol() == YASSByteCodes.COMMA) {
				nextSymb();
			}

		}

		FAST out = new FAST();

		//optional multiplier after the list
		if (parser.PeekAhead() == YASSByteCodes.MULT) {
			if (is_associative) {
				compiler_throw_syntax_error("UNEXPECTED MULT", "ASSOCIATIVE_ARRAY");
			}

			nextSymb();

			nextSymb();
			//if int or variable
			if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				out.left = compile_var();
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.INT) {
				out.left = new FAST();
				out.left.type = YASSByteCodes.INT;
				out.left.value = HelperFunctions.StringToLong(parser.GetCurrentWord());
			}

		}

		out.value = items.next;

		if (is_associative) {
			out.type = YASSByteCodes.ASSOCIATION;
		} else {
			out.type = YASSByteCodes.LIST;
		}

		return out;

	}

	private FAST compiler_object() {
		// "{ key: expr, ... }" becomes an OBJECT node whose value chains one element per entry,
		// with the key as id and the compiled expression as value; the parser ends on "}".
		FAST node = new FAST();
		FAST currentNode = node;

		nextSymb();

		while (parser.GetCurrentSymbol() != YASSByteCodes.RBRACE) {

			FAST element = new FAST();

			if (parser.GetCurrentSymbol() != YASSByteCodes.NAME
					&& parser.GetCurrentSymbol() != YASSByteCodes.VAR
					&& parser.GetCurrentSymbol() != YASSByteCodes.STRING) {
				compiler_throw_syntax_error("NAME|VAR", "OBJECT");
			}

			// A NAME or STRING key is taken as written, while a variable key becomes "$" plus the
			// name, so {a: 1, $b: 2} gives ids "a" and "$b".
			element.id = parser.GetCurrentWord();

			if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				nextSymb();
				if (parser.GetCurrentSymbol() != YASSByteCodes.NAME
						&& parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
					compiler_throw_syntax_error("NAME", "OBJECT");
				}

				element.id = "$" + parser.GetCurrentWord();
			}

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.COLON) {
				compiler_throw_syntax_error("COLON", "OBJECT");
			}
			nextSymb();

			element.value = compiler_expression(false);

			currentNode.next = element;
			currentNode = currentNode.next;

			nextSymb();

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				break;
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.COMMA) {
				nextSymb();
			}

		}

		FAST out = new FAST();

		out.value = node.next;
		out.type = YASSByteCodes.OBJECT;
		out.id = "anonymous object";

		return out;
	}

	private FAST compiler_structure() {
		// "[public|private] structure Name [inherits Base]" followed by a body in braces or ending
		// in "end structure". The body statements chain through value, an INHERITS node naming the
		// parent sits on middle, and left is an empty node.
		byte scope = YASSByteCodes.PROTECTED;

		if (parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE) {
			scope = YASSByteCodes.PRIVATE;
			nextSymb();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC) {
			scope = YASSByteCodes.PUBLIC;
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.STRUCTURE) {
			compiler_throw_syntax_error("STRUCTURE", "STRUCTURE");
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.NAME) {
			compiler_throw_syntax_error("NAME", "STRUCTURE");
		}

		FAST struc = new FAST();
		struc.id = parser.GetCurrentWord();

		nextSymb();

		//if extends
		if (parser.GetCurrentSymbol() == YASSByteCodes.INHERITS) {
			nextSymb();

			FAST inheritance = new FAST();
			inheritance.type = YASSByteCodes.INHERITS;
			inheritance.id = parser.GetCurrentWord();

			struc.middle = inheritance;

			nextSymb();
		}

		//if braces or if not
		boolean braces = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		struc.left = new FAST();
		struc.scope = scope;

		//structure body
		FAST body = new FAST();
		FAST current = body;

		// The body stops at END or "}", whichever comes first, and the parser is left on that
		// symbol for the checks below.
		while (parser.GetCurrentSymbol() != YASSByteCodes.END && parser.GetCurrentSymbol() != YASSByteCodes.RBRACE) {
			current.next = compiler_to_node();
			current = compiler_next(current);

			nextSymb();

		}

		struc.value = body.next;
		struc.type = YASSByteCodes.STRUCTURE;

		// Braces, if opened, must end with RBRACE. The word form must end with END followed by
		// STRUCTURE.
		if (parser.GetCurrentSymbol() != YASSByteCodes.END && parser.GetCurrentSymbol() != YASSByteCodes.RBRACE) {
			if (braces) {
				compiler_throw_syntax_error("END", "STRUCTURE");
			}
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.END) {//structure
			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.STRUCTURE) {
				compiler_throw_syntax_error("STRUCTURE", "STRUCTURE");
			}
		}

		return struc;

	}

	private FAST compiler_anonymous_function() {
		// "(params) => body", with the body in braces or closed by "end function"; params go on
		// value, the statements on left and the id is "anon".
		FAST node = new FAST();
		node.type = YASSByteCodes.FUNCTION;
		node.scope = YASSByteCodes.PROTECTED;

		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
			node.value = compiler_parameters();
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.ASSOCIATION) {
			compiler_throw_syntax_error("FUNCTION", "FAT ARROW");
		}

		nextSymb();

		boolean braces = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE
				|| (parser.GetCurrentSymbol() == YASSByteCodes.END && parser.PeekAhead() == YASSByteCodes.FUNCTION)) {
			Main.PrintWarning("Empty function.");
		}

		//function body
		FAST conjoin = new FAST();
		FAST current = conjoin;

		while (true) {
			// An END not followed by FUNCTION is stepped over and compiling resumes at the symbol
			// after it.
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
					break;
				}
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && braces) {
				break;
			}

			current.next = compiler_to_node();
			current = compiler_next(current);

			nextSymb();

		}

		node.left = conjoin.next;

		node.id = "anon";

		return node;
	}

	private FAST compiler_function() {
		// "[public|private] function [name](params) [: TYPE] body", with the body in braces or
		// closed by "end function". Params go on value, the body chain on left and the optional
		// return type on return_type; without a NAME the id is "anon".
		boolean anon = false;
		byte scope = YASSByteCodes.PROTECTED;
		FAST node = new FAST();
		node.type = YASSByteCodes.FUNCTION;

		if (parser.GetCurrentSymbol() == YASSByteCodes.PRIVATE) {
			scope = YASSByteCodes.PRIVATE;
			nextSymb();
		} else if (parser.GetCurrentSymbol() == YASSByteCodes.PUBLIC) {
			scope = YASSByteCodes.PUBLIC;
			nextSymb();
		} else {
			scope = YASSByteCodes.PROTECTED;
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.FUNCTION) {
			compiler_throw_syntax_error("FUNCTION", "FUNCTION");
		}
		nextSymb();

		//a function without a name is anonymous
		if (parser.GetCurrentSymbol() != YASSByteCodes.NAME) {
			anon = true;
		}

		String name = "anon";

		if (anon == false) {
			name = parser.GetCurrentWord();
			nextSymb();
		}

		// The "function name aliases runtime" form gets type ALIASES and no body.
		if (parser.GetCurrentSymbol() == YASSByteCodes.ALIASES) {//function myname aliases myruntime;
			if (name.equals("")) {
				compiler_throw_syntax_error("NAME", "FUNCTION");
			}

			nextSymb();

			node.id = name;

			if (parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
				node.value = parser.GetCurrentWord();
			}

			// An alias node carries the target name in value and has no body or parameters; the
			// parser ends just after that name.
			node.type = YASSByteCodes.ALIASES;

			nextSymb();

			return node;
		}

		// compiler_parameters needs "(" current and ends on ")".
		FAST params = compiler_parameters();

		//function body
		FAST conjoin = new FAST();
		FAST current = conjoin;

		nextSymb();

		//return type
		if (parser.GetCurrentSymbol() == YASSByteCodes.COLON) {
			nextSymb();
			if (is_type(parser.GetCurrentSymbol())) {
				node.return_type = parser.GetCurrentSymbol();
				nextSymb();
			}
		}

		boolean braces = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE
				|| (parser.GetCurrentSymbol() == YASSByteCodes.END && parser.PeekAhead() == YASSByteCodes.FUNCTION)) {
			Main.PrintWarning("Empty function.");
		}

		while (true) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
					break;
				}
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && braces) {
				break;
			}

			current.next = compiler_to_node();
			current = compiler_next(current);

			nextSymb();

		}

		node.left = conjoin.next;
		node.value = params;
		node.id = name;
		node.scope = scope;

		// An unnamed function followed directly by "(" is called where it is defined: the call's
		// arguments go on middle. A named function followed by "(" is reported.
		if (parser.PeekAhead() == YASSByteCodes.LBRA) {
			if (anon == false) {
				compiler_throw_syntax_error("LBRACKET", "FUNCTION");
			}
			nextSymb();
			node.middle = compiler_parameters();
		}

		return node;

	}

	/**
	 * A helper function that can jump to the last node in the conjoin
	 * object.
	 *
	 * @param c The node to look at.
	 *
	 * @return The last node in the chain.
	 */
	private FAST compiler_next(FAST c) {
		FAST current = c;
		// Callers use this after each appended statement, because one statement may come back as a
		// chain and the next one must be attached at its tail.
		while (current.next != null) {
			current = current.next;
		}

		return current;
	}

	private FAST compiler_try() {
		// "try { ... } catch ($e) { ... }" or the word form closed by "end try". The protected
		// statements go on left, the catch body on middle and the catch variable id such as "$e"
		// on value, which stays null without one.
		nextSymb();

		boolean braces = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		FAST good_path = new FAST();
		FAST current = good_path;
		while (true) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				if (braces) {
					compiler_throw_syntax_error("END", "TRY");
				} else {
					nextSymb();
					if (parser.GetCurrentSymbol() == YASSByteCodes.TRY) {
						break;
					}
				}
				// An END followed by anything but TRY is passed over and the following symbol is
				// examined afresh.
				continue;
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				// A try opened with braces must close with RBRACE. One opened without braces must
				// close with END followed by TRY. The catch follows the same style.
				if (!braces) {
					compiler_throw_syntax_error("RBRACE", "TRY");
					continue;
				} else {
					//jump one
					if (parser.PeekAhead() == YASSByteCodes.CATCH) {
						nextSymb();
					}

					break;
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.CATCH && !braces) {
				break;
			}

			current.next = compiler_to_node();
			current = compiler_next(current);

			nextSymb();
		}

		Object exception_name = null;

		FAST bad_path = new FAST();
		current = bad_path;

		if (parser.GetCurrentSymbol() == YASSByteCodes.CATCH) {

			//catch ($x)
			//catch
			nextSymb();
			if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
				nextSymb();
				if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
					compiler_throw_syntax_error("VAR", "TRY");
				}

				nextSymb();
				if (parser.GetCurrentSymbol() != YASSByteCodes.NAME) {
					compiler_throw_syntax_error("VAR", "TRY");
				}

				// The catch variable is stored with the "$" prefix, like every other variable id.
				exception_name = "$" + parser.GetCurrentWord();

				nextSymb();

				if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
					compiler_throw_syntax_error("RBRACKET", "TRY");
				}

				nextSymb();
			}

			// In the braced form the catch body must open with "{" after the catch clause.
			if (braces) {
				if (parser.GetCurrentSymbol() != YASSByteCodes.LBRACE) {
					compiler_throw_syntax_error("LBRACE", "TRY");
				} else {
					nextSymb();
				}
			}

			while (true) {

				if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
					if (braces) {
						compiler_throw_syntax_error("END", "TRY");

					} else {
						nextSymb();
						if (parser.GetCurrentSymbol() == YASSByteCodes.TRY) {
							break;
						}
					}
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
					if (braces) {
						break;
					} else {
						compiler_throw_syntax_error("RBRACE", "TRY");
					}
				} else {
					current.next = compiler_to_node();
					current = compiler_next(current);

					nextSymb();
				}
			}

		}

		// A try always ends on TRY, after END, or on "}"; anything else is reported.
		if (parser.GetCurrentSymbol() != YASSByteCodes.TRY && parser.GetCurrentSymbol() != YASSByteCodes.RBRACE) {
			compiler_throw_syntax_error("END", "TRY");
		}

		FAST output = new FAST();
		output.type = YASSByteCodes.TRY;
		output.left = good_path.next;
		output.middle = bad_path.next;
		output.value = exception_name;

		return output;

	}

	private FAST compiler_if() {

		// Four forms: "if (cond) { ... }" with optional elseif, "else if" and else branches; the
		// same closed with "end if"; "if (cond);" with no body; and "if cond then statement [else
		// statement]". The then-body goes on left, the condition on value, and middle chains the
		// ELSEIF nodes followed by the else statements.
		boolean then = false;
		nextSymb();
		//the brackets are now grouping

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			// Without "(" the if uses the THEN form and the condition starts on the current
			// symbol.
			then = true;
		} else {
			nextSymb();
		}

		FAST condition = null;

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("ARGUMENTS", "IF");
		}

		if (parser.CheckProgramCounter()) {
			condition = compiler_expression(false);
			nextSymb();
		}

		if (!then && parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "IF");
		}

		if (then && parser.GetCurrentSymbol() != YASSByteCodes.THEN) {
			compiler_throw_syntax_error("THEN", "IF");
		}

		// Moves past ")" or THEN onto the first symbol of the body.
		nextSymb();

		FAST middle = new FAST();
		FAST mainIf = new FAST();

		if (!then) {

			// A SEMI_COLON straight after the bracketed condition gives an if node with no body.
			if (parser.GetCurrentSymbol() == YASSByteCodes.SEMI_COLON) {
				FAST node = new FAST();
				node.value = condition;
				node.type = YASSByteCodes.IF;
				return node;
			}

			boolean braces = false;
			if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
				braces = true;
				nextSymb();
			}

			boolean if_else = false;

			FAST current = mainIf;
			FAST midCurrent = middle;
			while (true) {

				if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
					if (braces) {
						compiler_throw_syntax_error("END", "IF");
					} else {
						nextSymb();
						if (parser.GetCurrentSymbol() == YASSByteCodes.IF) {
							break;
						}
					}
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.SEMI_COLON) {
					// A semicolon inside the body ends the if at that point.
					if_else = false;
					break;
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.ELSEIF
						|| (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && parser.PeekAhead() == YASSByteCodes.ELSEIF)
						|| (parser.GetCurrentSymbol() == YASSByteCodes.ELSE && parser.PeekAhead() == YASSByteCodes.IF)
						|| (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && parser.PeekAhead() == YASSByteCodes.ELSE && parser.PeekAhead(2) == YASSByteCodes.IF)) {
					//end if new else if

					if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE || parser.GetCurrentSymbol() == YASSByteCodes.ELSE) {
						// Leaves the current symbol on ELSEIF, or on the IF of the two-symbol ELSE
						// IF form, because compiler_elseif steps once before it expects the
						// bracket.
						nextSymb();
					}

					// Each ELSEIF node is appended to the middle chain, and the tail pointer moves
					// past any chain it brings.
					midCurrent.next = compiler_elseif(braces);
					midCurrent = compiler_next(midCurrent);
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.ELSE
						|| (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && parser.PeekAhead() == YASSByteCodes.ELSE)) {
					//end if
					//new else
					if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
						nextSymb();
					}
					if_else = true;
					break;
				} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
					if (braces) {
						break;
					} else {
						compiler_throw_syntax_error("RBRACE", "IF");
					}
				} else {
					current.next = compiler_to_node();
					current = compiler_next(current);
					nextSymb();
				}
			}

			if (if_else) {
				if_else = false;
				// The else statements are appended after the ELSEIF nodes on the same middle
				// chain, so a reader of middle sees ELSEIF-typed nodes first and then the plain
				// statements.
				midCurrent.next = compiler_else(braces);
			}

		} else {
			// The THEN form takes exactly one statement; an "end if" after it is reported, and an
			// ELSE takes one more statement for middle.
			mainIf.next = compiler_to_node();

			if (parser.PeekAhead() == YASSByteCodes.END && parser.PeekAhead(2) == YASSByteCodes.IF) {
				compiler_throw_syntax_error("NEXT STATEMENT", "IF THEN", "END IF");
			}

			if (parser.PeekAhead() == YASSByteCodes.ELSE) {
				nextSymb();
				nextSymb();

				middle.next = compiler_to_node();
			}
		}

		FAST node = new FAST();
		node.left = mainIf.next;
		if (middle.next != null) {
			node.middle = middle.next;
		}
		node.type = YASSByteCodes.IF;
		node.value = condition;

		return node;
	}

	private FAST compiler_else(boolean braces) {

		// Entered with ELSE current. The first pass compiles the ELSE keyword itself as a plain
		// node, and in the braced form the next pass steps over "{".
		FAST elseNode = new FAST();
		FAST current = elseNode;
		while (true) {

			if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE && braces) {
				nextSymb();
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				if (!braces) {
					nextSymb();
					if (parser.GetCurrentSymbol() == YASSByteCodes.IF) {
						break;
					}
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "IF");
				}
			}

			current.next = compiler_to_node();
			current = compiler_next(current);

			// The terminator is checked straight after each statement, before stepping, so "}" or
			// "end if" is left current for compiler_if.
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if (parser.GetCurrentSymbol() == YASSByteCodes.IF) {
					break;
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && braces) {
				break;
			} else {
				nextSymb();
			}
		}

		//the first node is the else keyword itself
		return elseNode.next.next;
	}

	private FAST compiler_elseif(boolean braces) {
		// Entered on ELSEIF or on the IF of "else if" and steps onto "(". The body stops without
		// consuming "}", END IF, ELSE or ELSEIF, so the loop in compiler_if sees the next branch
		// or the close.
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "ELSEIF");
		}

		nextSymb();

		FAST comparison = null;

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("ARGUMENTS", "ELSEIF");
		}

		if (parser.CheckProgramCounter()) {
			comparison = compiler_expression(false);
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {

			compiler_throw_syntax_error("RBRACKET", "ELSEIF");
		}

		//check if the next symbol is a braces
		nextSymb();
		// A "{" after the condition is only accepted when the enclosing if opened with braces.
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			if (braces) {
				nextSymb();
			} else {
				compiler_throw_syntax_error("LBRACE", "ELSEIF");
			}
		}

		FAST mainIf = new FAST();
		FAST current = mainIf;

		while (true) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.END

					&& parser.PeekAhead() == YASSByteCodes.IF) {
				break;
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE && braces) {
				break;
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "ELSEIF");
				}

			}

			// Stops on ELSE or ELSEIF without consuming it, so the enclosing compiler_if loop sees
			// the next branch.
			if (parser.GetCurrentSymbol() == YASSByteCodes.ELSE
					|| parser.GetCurrentSymbol() == YASSByteCodes.ELSEIF) {
				break;
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		FAST node = new FAST();
		node.left = mainIf.next;

		node.type = YASSByteCodes.ELSEIF;
		node.value = comparison;

		return node;
	}

	private FAST compiler_when() {
		// "when ($x) { is v do ... otherwise do ... }" or "switch ($x) { case v: ... default: ...
		// }", each also closable with "end when" or "end switch". value maps each case word to its
		// body, middle holds the otherwise or default body and id holds "$x".
		boolean switchmode = false;
		boolean braces = false;

		Map<Object, FAST> map = new HashMap<>();

		if (parser.GetCurrentSymbol() == YASSByteCodes.SWITCH) {
			switchmode = true;
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "WHEN");
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
			compiler_throw_syntax_error("VAR", "WHEN");
		}

		nextSymb();

		// The subject must be a plain variable; its id is stored with the "$" prefix.
		String id = "$" + parser.GetCurrentWord();

		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "WHEN");
		}

		nextSymb();

		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		while (true) {
			// In the word form an END not followed by the matching keyword is stepped over and the
			// loop looks again.
			if (braces == false && parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if ((switchmode && parser.GetCurrentSymbol() == YASSByteCodes.SWITCH) || (switchmode == false && parser.GetCurrentSymbol() == YASSByteCodes.WHEN)) {
					break;
				}
				continue;
			} else if (braces && parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				break;
			}

			if (!switchmode && parser.GetCurrentSymbol() == YASSByteCodes.IS || switchmode && parser.GetCurrentSymbol() == YASSByteCodes.CASE) {
				nextSymb();

				//this is where is statements become before
				Object value = null;
				if (parser.GetCurrentSymbol() == YASSByteCodes.MINUS) {
					//Special case
					nextSymb();
					// A leading minus is folded into the key as text, so "is -1" stores "-1".
					value = "-" + parser.GetCurrentWord();
				} else {
					value = parser.GetCurrentWord();
				}

				// Keys are the case words as written, so "1" and "1.0" are different keys, and a
				// repeated word replaces the earlier body. Each body is compiler_is's header node,
				// with the statements on its next.
				map.put(value, compiler_is(switchmode, braces));
			} else if (!switchmode && parser.GetCurrentSymbol() == YASSByteCodes.OTHERWISE || switchmode && parser.GetCurrentSymbol() == YASSByteCodes.DEFAULT) {
				break;
			} else {
				compiler_throw_syntax_error("IS|END_WHEN", "WHEN");
			}

		}

		FAST node = new FAST();

		if (!switchmode && parser.GetCurrentSymbol() == YASSByteCodes.OTHERWISE || switchmode && parser.GetCurrentSymbol() == YASSByteCodes.DEFAULT) {
			FAST otherwise = new FAST();
			FAST current = otherwise;

			nextSymb();

			// In when mode an optional DO follows otherwise; in switch mode default must be
			// followed by ":".
			if (!switchmode && parser.GetCurrentSymbol() == YASSByteCodes.DO) {
				nextSymb();
			}

			if (switchmode && parser.GetCurrentSymbol() != YASSByteCodes.COLON) {
				compiler_throw_syntax_error("COLON", "WHEN");
			}

			while (true) {
				if (braces == false && parser.GetCurrentSymbol() == YASSByteCodes.END && (!switchmode && parser.PeekAhead() == YASSByteCodes.WHEN || (switchmode && parser.PeekAhead() == YASSByteCodes.SWITCH))) {
					break;
				} else if (braces && parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
					break;
				}

				current.next = compiler_to_node();
				current = compiler_next(current);
				nextSymb();

			}

			node.middle = otherwise.next;

			// The word form steps onto WHEN or SWITCH so the statement ends on its last symbol.
			if (braces == false && parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
			}

		}

		node.value = map;
		node.type = YASSByteCodes.WHEN;
		node.id = id;

		return node;
	}

	private FAST compiler_is(boolean switchmode, boolean braces) {
		// Entered on the case word and steps past it. The body stops, without consuming them, at
		// the next IS or OTHERWISE, CASE or DEFAULT, at the closing END, or at "}", so
		// compiler_when's loop decides what follows.
		nextSymb();

		//do the main when here
		//conjoin
		FAST mainWhen = new FAST();

		FAST current = mainWhen;

		if (!switchmode && parser.GetCurrentSymbol() == YASSByteCodes.DO) {
			nextSymb();
		}

		// In switch mode a case needs ":" after its value; in when mode an optional DO is skipped
		// instead.
		if (switchmode && parser.GetCurrentSymbol() != YASSByteCodes.COLON) {
			compiler_throw_syntax_error("COLON", "WHEN");
		}

		while (true) {
			if (braces == false && parser.GetCurrentSymbol() == YASSByteCodes.END && (!switchmode && parser.PeekAhead() == YASSByteCodes.WHEN || (switchmode && parser.PeekAhead() == YASSByteCodes.SWITCH))) {
				break;
			} else if (braces && parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				break;
			}

			if (!switchmode && (parser.GetCurrentSymbol() == YASSByteCodes.IS
					|| parser.GetCurrentSymbol() == YASSByteCodes.OTHERWISE)
					|| switchmode && (parser.GetCurrentSymbol() == YASSByteCodes.CASE
					|| parser.GetCurrentSymbol() == YASSByteCodes.DEFAULT)) {
				break;
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		return mainWhen;
	}

	private FAST compiler_while() {
		// "while (cond) { ... }" or the word form closed by "end while" or "end loop"; the
		// condition goes on value and the body on left.
		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "WHILE");
		}

		nextSymb();

		FAST comparison = null;

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("ARGUMENTS", "WHILE");
		}

		if (parser.CheckProgramCounter()) {
			comparison = compiler_expression(false);

			// The condition may already end on ")", so the step is only taken when it has not.
			if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
				nextSymb();
			}
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "WHILE");
		}

		boolean braces = false;
		// The "{" is peeked because the parser is still on ")".
		if (parser.PeekAhead() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		//conjoin
		FAST whilebody = new FAST();

		FAST current = whilebody;

		nextSymb();

		while (true) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				if (braces) {
					compiler_throw_syntax_error("END", "WHILE");
				} else {
					nextSymb();
					if ((parser.GetCurrentSymbol() == YASSByteCodes.WHILE) || (parser.GetCurrentSymbol() == YASSByteCodes.LOOP)) {
						break;
					}
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "WHILE");
				}
			}
			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		FAST node = new FAST();
		node.left = whilebody.next;
		node.type = YASSByteCodes.WHILE;
		node.value = comparison;
		return node;
	}

	private FAST compiler_do_while() {
		// "do { ... } while (cond)" or "do ... loop while (cond)"; the node is typed DO with the
		// body on left, the condition on value and the parser ending on ")".
		nextSymb();

		boolean braces = false;
		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		//conjoin
		FAST whilebody = new FAST();
		FAST current = whilebody;

		while (true) {

			// Without braces the body ends at LOOP followed by WHILE. The bracketed condition comes
			// after the body.
			if (parser.GetCurrentSymbol() == YASSByteCodes.LOOP
					&& parser.PeekAhead() == YASSByteCodes.WHILE) {
				if (braces) {
					compiler_throw_syntax_error("END", "DO_WHILE");
				} else {
					nextSymb();
					break;
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces == true) {
					// In the braced form the parser moves from "}" onto WHILE, which is stepped
					// over below before the "(" is checked.
					nextSymb();
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "DO_WHILE");
				}
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.WHILE) {
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "DO_WHILE");
		}

		nextSymb();

		FAST comparison = null;

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("ARGUMENTS", "DO_WHILE");
		}

		if (parser.CheckProgramCounter()) {
			comparison = compiler_expression(false);
			if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
				nextSymb();
			}
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "DO_WHILE");
		}

		FAST node = new FAST();
		node.left = whilebody.next;
		node.type = YASSByteCodes.DO;
		node.value = comparison;
		return node;
	}

	private FAST compiler_loop_until() {
		// "loop until (cond) { ... }" or the word form closed by "end loop"; the node is typed
		// UNTIL with the condition on value and the body on left.
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.UNTIL) {
			compiler_throw_syntax_error("UNTIL", "LOOP_UNTIL");
		}

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "LOOP_UNTIL");
		}

		nextSymb();

		FAST comparison = null;

		if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("ARGUMENTS", "LOOP_UNTIL");
		}

		if (parser.CheckProgramCounter()) {
			comparison = compiler_expression(false);
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "LOOP_UNTIL");
		}

		boolean braces = false;
		if (parser.PeekAhead() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		//conjoin
		FAST loopbody = new FAST();

		FAST current = loopbody;

		nextSymb();

		while (true) {

			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				if (braces) {
					compiler_throw_syntax_error("END", "LOOP_UNTIL");
				} else {
					nextSymb();
					if ((parser.GetCurrentSymbol() == YASSByteCodes.LOOP)) {
						break;
					}
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "LOOP_UNTIL");
				}
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		FAST node = new FAST();
		node.left = loopbody.next;
		node.type = YASSByteCodes.UNTIL;
		node.value = comparison;
		return node;
	}

	private FAST compiler_for() {
		// Forms: "for ($i, cond, step)" on an existing variable, "for ($i = start, cond, step)",
		// "for ($f = function ..., cond, step)" and "for ($i = start to end)"; semicolons may
		// replace the commas. middle holds the step in value and the start in left, value holds
		// the condition or a TO node, and left holds the body's header node, whose next is the
		// first statement.
		FAST assign = new FAST();

		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "FOR");
		}

		nextSymb();

		// From VAR the symbols are VAR, NAME, separator, so for "$i," the comma sits two ahead.
		int peek2 = parser.PeekAhead(2);

		//if for($i, ...)

		if (peek2 == YASSByteCodes.COMMA || peek2 == YASSByteCodes.SEMI_COLON) {
			if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
				compiler_throw_syntax_error("VAR", "FOR");
			}

			nextSymb();
			assign.id = "$" + parser.GetCurrentWord();
			assign.type = YASSByteCodes.VAR;

		} else if (parser.PeekAhead(3) == YASSByteCodes.FUNCTION) {
			//if the peek ahead is function then it must be a function assignment

			if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
				compiler_throw_syntax_error("VAR", "FOR");
			}

			nextSymb();

			String cId = "$" + parser.GetCurrentWord();

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.ASSIGN) {
				compiler_throw_syntax_error("ASSIGN", "FOR");
			}

			nextSymb();

			assign = compiler_function();

			assign.id = cId;
			assign.type = YASSByteCodes.FUNCTION;
		} else if (peek2 == YASSByteCodes.ASSIGN) {
			// compile_var runs the assignment through compiler_assign and ends on the start
			// value's last symbol.
			assign = compile_var();
		}

		// Moves onto the separator or TO that must follow the start.
		nextSymb();

		boolean to_mode = false;

		if (parser.GetCurrentSymbol() != YASSByteCodes.COMMA && parser.GetCurrentSymbol() != YASSByteCodes.SEMI_COLON) {

			// Symbol TO switches to the "to" form, which always steps by 1.
			if (parser.GetCurrentSymbol() != YASSByteCodes.TO) {
				compiler_throw_syntax_error("COMMA or TO", "FOR");
			} else {
				to_mode = true;
			}
		}

		FAST forNode = new FAST();

		FAST mid = new FAST();

		if (to_mode == false) {
			nextSymb();

			FAST comparison = null;

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA
					|| parser.GetCurrentSymbol() == YASSByteCodes.COMMA
					|| parser.GetCurrentSymbol() == YASSByteCodes.SEMI_COLON) {
				compiler_throw_syntax_error("ARGUMENTS", "FOR");
			}

			if (parser.CheckProgramCounter()) {
				comparison = compiler_expression(false);
				nextSymb();
			}

			if (parser.GetCurrentSymbol() != YASSByteCodes.COMMA && parser.GetCurrentSymbol() != YASSByteCodes.SEMI_COLON) {
				compiler_throw_syntax_error("COMMA", "FOR");
			}

			nextSymb();

			Object inc;

			// A numeric step is kept as its source word, with a leading minus joined on, so "-1"
			// is stored as the string "-1"; any other step is compiled as a node.
			if (parser.GetCurrentSymbol() == YASSByteCodes.MINUS && (parser.PeekAhead() == YASSByteCodes.INT || parser.PeekAhead() == YASSByteCodes.DOUBLE)
					|| parser.GetCurrentSymbol() == YASSByteCodes.INT || parser.GetCurrentSymbol() == YASSByteCodes.DOUBLE) {
				inc = parser.GetCurrentWord();
				if (parser.GetCurrentSymbol() == YASSByteCodes.MINUS) {
					nextSymb();
					inc = "-" + parser.GetCurrentWord();
				}

				nextSymb();
			} else {
				//if the value is not a float or int, it may be an expression
				inc = compiler_to_node();
				nextSymb();
			}

			mid.value = inc;
			forNode.value = comparison;

		} else {
			nextSymb();

			// The TO form steps by Integer 1, and for "$i = 0 to 10" the TO node holds the word
			// "10".
			mid.value = 1;
			FAST to = new FAST();
			to.type = YASSByteCodes.TO;

			if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				to.value = compile_var();
			} else {
				// A literal bound is kept as the source word, a String.
				to.value = parser.GetCurrentWord();
			}

			forNode.value = to;
			nextSymb();
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "FOR");
		}

		boolean braces = false;
		if (parser.PeekAhead() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		FAST forbody = new FAST();
		FAST current = forbody;
		nextSymb();

		while (true) {
			// The body closes on END followed by FOR or LOOP, or on "}" when braces were opened.
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if ((parser.GetCurrentSymbol() == YASSByteCodes.FOR) || (parser.GetCurrentSymbol() == YASSByteCodes.LOOP)) {
					break;
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "FOR");
				}
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		FAST node = new FAST();
		node.left = forbody.next;
		mid.left = assign;
		forNode.left = forbody;
		forNode.middle = mid;
		forNode.type = YASSByteCodes.FOR;

		return forNode;
	}

	private FAST compiler_foreach() {

		if (parser.GetCurrentSymbol() != YASSByteCodes.FOR) {
			compiler_throw_syntax_error("FOR", "FOR_EACH");
		}

		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.EACH) {
			compiler_throw_syntax_error("EACH", "FOR_EACH");
		}
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "FOR_EACH");
		}
		nextSymb();

		if (parser.GetCurrentSymbol() != YASSByteCodes.LSQBR
				&& parser.GetCurrentSymbol() != YASSByteCodes.VAR
				&& parser.GetCurrentSymbol() != YASSByteCodes.THIS
				&& parser.GetCurrentSymbol() != YASSByteCodes.NAME
				&& parser.GetCurrentSymbol() != YASSByteCodes.FUNCTION) {
			compiler_throw_syntax_error("VALUE|ITERABLE", "FOR_EACH");
		}

		FAST left = new FAST();
		FAST right = new FAST();

		// The "in" form is recognised by VAR, NAME, IN at the start of the brackets.
		if (parser.GetCurrentSymbol() == YASSByteCodes.VAR
				&& parser.PeekAhead(2) == YASSByteCodes.IN) {
			nextSymb();
			right.value = "$" + parser.GetCurrentWord();
			right.type = YASSByteCodes.VAR;

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.IN) {
				compiler_throw_syntax_error("IN", "FOR_EACH");
			}

			nextSymb();

			// The iterable may be a call by name, a member chain, a plain variable, a list literal
			// or a function; each kind sets a different type on left.
			if (parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
				left.id = parser.GetCurrentWord();
				left.type = YASSByteCodes.NAME;
				left.value = compiler_name();
			} else if ((parser.GetCurrentSymbol() == YASSByteCodes.VAR
					&& parser.PeekAhead(2) == YASSByteCodes.OBJECT_POINTER)
					|| (parser.GetCurrentSymbol() == YASSByteCodes.THIS
					&& parser.PeekAhead() == YASSByteCodes.OBJECT_POINTER)) {
				left.type = YASSByteCodes.OBJECT_POINTER;

				left.value = compile_var();

			} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				nextSymb();
				left.id = "$" + parser.GetCurrentWord();
				left.type = YASSByteCodes.VAR;
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.LSQBR) {
				left.value = compiler_list();
				left.type = ((FAST) left.value).type;
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
				left.value = compiler_function();
				left.type = YASSByteCodes.FUNCTION;
			}
		} else {
			if (parser.GetCurrentSymbol() == YASSByteCodes.NAME) {
				left.id = parser.GetCurrentWord();
				left.type = YASSByteCodes.NAME;
				left.value = compiler_name();
			} else if ((parser.GetCurrentSymbol() == YASSByteCodes.VAR
					&& parser.PeekAhead(2) == YASSByteCodes.OBJECT_POINTER)
					|| (parser.GetCurrentSymbol() == YASSByteCodes.THIS
					&& parser.PeekAhead() == YASSByteCodes.OBJECT_POINTER)) {
				left.type = YASSByteCodes.OBJECT_POINTER;

				left.value = compile_var();

			} else if (parser.GetCurrentSymbol() == YASSByteCodes.VAR) {
				nextSymb();
				left.id = "$" + parser.GetCurrentWord();
				left.type = YASSByteCodes.VAR;
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.LSQBR) {
				left.value = compiler_list();
				left.type = ((FAST) left.value).type;

			} else if (parser.GetCurrentSymbol() == YASSByteCodes.FUNCTION) {
				left.value = compiler_function();
				left.type = YASSByteCodes.FUNCTION;
			}

			//is it an iterable object?
			if (parser.PeekAhead() == YASSByteCodes.AS) {
				nextSymb();

				nextSymb();
				if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
					compiler_throw_syntax_error("VAR", "FOR_EACH");
				}

				nextSymb();
				right.value = "$" + parser.GetCurrentWord();
				right.type = YASSByteCodes.VAR;

			} else if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
				parser.GetCurrentSymbol();
			}
		}

		FAST assignment = new FAST();
		assignment.left = left;
		assignment.middle = right;

		FAST fornode = new FAST();
		fornode.type = YASSByteCodes.EACH;
		fornode.left = assignment;

		// Moves onto ")" or onto the BREAK that starts the break-when clause.
		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA
				&& parser.GetCurrentSymbol() != YASSByteCodes.BREAK) {
			compiler_throw_syntax_error("RBRACKET|BREAK", "FOR_EACH");
		}

		if (parser.GetCurrentSymbol() == YASSByteCodes.BREAK) {
			nextSymb();

			if (parser.GetCurrentSymbol() != YASSByteCodes.WHEN) {
				compiler_throw_syntax_error("WHEN", "FOR_EACH BREAK WHEN");
			}

			nextSymb();

			if (parser.GetCurrentSymbol() != YASSByteCodes.VAR) {
				compiler_throw_syntax_error("VAR", "FOR_EACH BREAK WHEN");
			}

			nextSymb();

			FAST when = new FAST();
			// The break-when node holds the watched variable id on id and the compared expression
			// on value.
			when.id = "$" + parser.GetCurrentWord();

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.IS) {
				compiler_throw_syntax_error("IS", "FOR_EACH BREAK WHEN");
			}

			nextSymb();

			when.value = compiler_expression(false);

			nextSymb();

			fornode.value = when;
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "FOR_EACH");
		}

		// The "{" is peeked because the parser is still on ")".
		boolean braces = false;
		if (parser.PeekAhead() == YASSByteCodes.LBRACE) {
			braces = true;
			nextSymb();
		}

		FAST forbody = new FAST();
		FAST current = forbody;
		nextSymb();

		while (true) {
			if (parser.GetCurrentSymbol() == YASSByteCodes.END) {
				nextSymb();
				if ((parser.GetCurrentSymbol() == YASSByteCodes.FOR) || (parser.GetCurrentSymbol() == YASSByteCodes.LOOP)) {
					break;
				}
			} else if (parser.GetCurrentSymbol() == YASSByteCodes.RBRACE) {
				if (braces) {
					break;
				} else {
					compiler_throw_syntax_error("RBRACE", "FOR_EACH");
				}
			}

			current.next = compiler_to_node();
			current = compiler_next(current);
			nextSymb();
		}

		fornode.middle = forbody.next;

		return fornode;
	}

	private FAST compiler_negation() {
		// "!expr" or "!(expr)" becomes a NEGATION node whose value is a PARAMETERS node with the
		// operand on next; without brackets the operand is one statement-level node.
		FAST output = new FAST();
		output.id = parser.GetCurrentWord();
		output.type = YASSByteCodes.NEGATION;

		boolean bracketed = false;

		nextSymb();

		if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
			bracketed = true;
			nextSymb();

		}

		FAST out = new FAST();
		out.type = YASSByteCodes.PARAMETERS;

		if (bracketed) {
			out.next = compiler_expression(false);
		} else {
			out.next = compiler_to_node();
		}

		output.value = out;

		// Moves onto the closing bracket, so that the caller continues after it.
		if (parser.PeekAhead() == YASSByteCodes.RBRA && bracketed) {
			nextSymb();
		}

		return output;
	}

	private FAST compiler_name() {
		// Compiles a call: "return", "echo" and "!" take one expression with optional brackets,
		// held on a PARAMETERS node's next, while any other name takes a bracketed argument list.
		// Index brackets after the call are then applied as in compile_var, so f()[0] becomes
		// INDEX_ACCESSOR(value 0, left the call).
		FAST output = new FAST();
		output.id = parser.GetCurrentWord();
		output.type = YASSByteCodes.NAME;

		if (output.id.equals("return") || output.id.equals("echo") || output.id.equals("!")) {
			boolean bracketed = false;

			nextSymb();

			if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
				bracketed = true;
				nextSymb();

			}

			FAST out = new FAST();
			out.type = YASSByteCodes.PARAMETERS;
			out.next = compiler_expression(false);
			output.value = out;

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA && bracketed) {
				nextSymb();
			}
		} else {
			// Steps from the name onto "(", which compiler_parameters requires.
			nextSymb();
			output.value = compiler_parameters();
		}

		if (parser.PeekAhead() == YASSByteCodes.LSQBR) {
			FAST index = new FAST();

			nextSymb();//this will be the square bracket;
			nextSymb();//this will be the expression or function

			index.value = compiler_expression(false);
			index.type = YASSByteCodes.INDEX_ACCESSOR;

			nextSymb();
			if (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
				compiler_throw_syntax_error("RSQBRACKET", "FUNCTION");
			}

			index.left = output;

			output = index;

			//recurse multidimensional arrays
			if (parser.PeekAhead() == YASSByteCodes.LSQBR) {
				FAST cur = output;
				while (parser.PeekAhead() == YASSByteCodes.LSQBR) {
					FAST m = new FAST();

					nextSymb();//this will be the square bracket;
					nextSymb();//this will be the expression or function

					m.value = compiler_expression(false);
					m.type = YASSByteCodes.INDEX_ACCESSOR;

					nextSymb();
					if (parser.GetCurrentSymbol() != YASSByteCodes.RSQBR) {
						compiler_throw_syntax_error("RSQBRACKET", "VARIABLE");
					}

					m.left = cur;
					cur = m;
				}
				output = cur;
			}

		}

		return output;
	}

	/**
	 * Returns the bare PARAMETERS node when the list is empty. Otherwise it returns the first
	 * argument node, with the rest chained through next. Callers must handle both shapes. It ends
	 * on the closing bracket.
	 */
	private FAST compiler_parameters() {
		FAST out = new FAST();
		out.type = YASSByteCodes.PARAMETERS;
		FAST current = out;

		if (parser.GetCurrentSymbol() != YASSByteCodes.LBRA) {
			compiler_throw_syntax_error("LBRACKET", "GET_PARAMETERS");
		}

		nextSymb();
		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			// Each argument is a by-reference variable or a full expression; the parser ends on
			// that argument's last symbol before the nextSymb below.
			while (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
				FAST node = new FAST();
				if (parser.GetCurrentSymbol() == YASSByteCodes.VAR_BY_REF) {
					node = compile_var();
				} else {
					node = compiler_expression(false);
					// A parameter is named after the variable it holds, directly or through its default.
					FAST inner = node.value instanceof FAST ? (FAST) node.value : null;
					if (inner != null && inner.type == YASSByteCodes.ASSIGN) {
						inner = inner.middle;
					}
					if (inner != null && inner.type == YASSByteCodes.VAR) {
						node.id = inner.id;
					}
				}

				current.next = node;
				current = current.next;

				nextSymb();
				// An ASSIGN after an argument replaces its value with the expression that follows.
				if (parser.GetCurrentSymbol() == YASSByteCodes.ASSIGN) {
					nextSymb();
					node.value = compiler_expression(false);
					nextSymb();

				}

				// After each argument the current symbol must be "," or ")"; a comma is stepped
				// over and anything else is reported.
				if (parser.GetCurrentSymbol() == YASSByteCodes.COMMA
						|| parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
					if (parser.GetCurrentSymbol() != YASSByteCodes.COMMA) {
						compiler_throw_syntax_error("COMMA", "GET_PARAMETERS");
					}

					nextSymb();
				} else {
					break;
				}
			}
		}

		if (parser.GetCurrentSymbol() != YASSByteCodes.RBRA) {
			compiler_throw_syntax_error("RBRACKET", "GET_PARAMETERS");
		}

		if (out.next != null) {
			return out.next;
		}

		return out;

	}

	private void compiler_throw_type_error() {
		// Prints the message and ends the process with status 1, so the caller's code after this
		// call does not run.
		Main.PrintError("TYPE ERROR: There was a type mismatch somewhere in the code when compiling.");

		Main.PrintError("The error was somewhere near " + compiler_generate_error_string());
		System.exit(1);
	}

	private void compiler_throw_syntax_error(String expected, String assess) {
		// Prints one message built from the line, program counter, expected symbol and the word
		// found, plus the surrounding text; the method neither throws nor exits.
		Main.PrintError("Compile error at " + assess + " on line " + parser.GetCurrentLine() + ". "
				+ "Error in syntax at program counter " + parser.GetProgramCounter() + ". ZPE expected a different" + " symbol " + expected + " when it got \"" + parser.GetCurrentWord() + "\". "
				+ "The error was somewhere near " + compiler_generate_error_string() + "");
	}

	private void compiler_throw_syntax_error(String expected, String assess, String specific) {
		// Same as the two-argument form but reports the given text in place of the current word.
		Main.PrintError("Compile error at " + assess + " on line " + parser.GetCurrentLine() + ". "
				+ "Error in syntax at program counter " + parser.GetProgramCounter() + ". ZPE expected a different" + " symbol " + expected + " when it got \"" + specific + "\". "
				+ "The error was somewhere near " + compiler_generate_error_string() + "");
	}

	/**
	 * Building this text moves the parser forward. It reads up to 25 further symbols, or more
	 * while brackets opened after the error are still open, and stops at the end of input (END_OF_INPUT).
	 * Parsing after a syntax error therefore resumes past those symbols.
	 */
	private String compiler_generate_error_string() {
		// Stack element 3 is normally the compile method that reported the error, since elements 0
		// to 2 are getStackTrace, this method and the error printer; its name ends the message.
		Object trace = Thread.currentThread().getStackTrace()[3].getMethodName();

		String words = parser.GetCurrentWord();

		//additional
		if (!parser.GetCurrentWord().equals("$") && !parser.GetCurrentWord().equals("#")) {
			words = words + " ";
		}

		int i = 0;

		//adds text infront
		int bracket_count = 0;
		// Earlier words come from the tail of the word list: index runs from 25 down to 2, so with
		// 30 words it takes entries 5 through 28.
		int trace_count = 25;
		for (i = 0; i < trace_count - 1; i++) {
			String word = "";

			int index = trace_count - i;
			if ((parser.GetWordList().size() - 1 - index) <= 0) {
				break;
			}
			word = parser.GetWordList().get(parser.GetWordList().size() - index);

			words += word;
			//gets rid of spaces after a $
			if (!word.equals("$")) {
				words += " ";
			}

		}

		// The current word is marked with tildes, for example "~foo~".
		words += "~" + parser.GetCurrentWord() + "~";

		// At least 25 more symbols are read, and reading goes on while more "(" than ")" have been
		// seen, stopping early at END_OF_INPUT.
		for (i = 0; i < trace_count || bracket_count > 0; i++) {

			// nextSymb is used, so constants and includes ahead are handled here and the parser
			// stays moved on once the text is built.
			nextSymb();
			if (parser.GetCurrentSymbol() == ZenithParser.END_OF_INPUT) {
				break;
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.LBRA) {
				bracket_count++;
			}

			if (parser.GetCurrentSymbol() == YASSByteCodes.RBRA) {
				bracket_count--;
			}

			words += parser.GetCurrentWord();
			//gets rid of spaces after a $
			if (!parser.GetCurrentWord().equals("$")) {
				words += " ";
			}
		}

		words += ".\nThe error occured within " + trace.toString().replace("compiler_", "compiler::") + ".";

		return words;
	}

}
