package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.HelperFunctions;
import solnotra.types.Null;
import solnotra.types.PasswordException;
import solnotra.types.Undefined;
import solnotra.types.ZPEArray;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.types.ZPEPair;
import solnotra.zpe.interfaces.ZPEChainableMethodContainer;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPECustomModule;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPELibrary;
import solnotra.zpe.interfaces.ZPENativeMethodContainer;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.interfaces.ZPEVariableContainer;
import solnotra.zpe.objects.ZPEDateObject;
import solnotra.zpe.objects.ZPEException;
import solnotra.zpe.objects.ZPEHTMLBuilder;
import solnotra.zpe.objects.ZPEImageObject;
import solnotra.zpe.objects.ZPESequentialFileObject;
import solnotra.zpe.objects.ZenithParserObject;
import solnotra.zpe.parser.ZenithParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The YASS runtime. It compiles code with YASSCompiler, keeps the global variables, functions and
 * structures in its global function, and walks the tree with ZPEFunction and LAME2.
 */
public class YASSRuntimeInterpreter {

	/**
	 * Holds the globals in variableMap, the global functions in functionMap and the structures in
	 * prototypeStructureMap.
	 */
	public ZPEFunction globalFunction;

	/**
	 * The expression evaluator of this runtime.
	 */
	LAME2 LAME;

	/**
	 * The functions running now, the innermost on top.
	 */
	Stack<ZPEFunction> callStack = new Stack<>();

	private static boolean started = false;

	/**
	 * The statement limit of DebugTo (-1: none) and the statements counted so far.
	 */
	private boolean debugging = false;
	private int debug_max = -1;
	private int debug_steps = 0;
	private FAST debug_node = null;

	/**
	 * Thrown when DebugTo reaches its limit. An Error, so a script's try/catch does not stop it.
	 */
	private static class DebugStop extends Error {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A global function handed to a transpiler: its name, parameter names and body.
	 */
	public static class CovertibleFunction {
		public String name;
		public ArrayList<String> parameters;
		public FAST code;

		CovertibleFunction(String name, ArrayList<String> parameters, FAST code) {
			this.name = name;
			this.parameters = parameters;
			this.code = code;
		}
	}

	public YASSRuntimeInterpreter() {
		startup();
		globalFunction = new ZPEFunction(this, "global", null, false);
		LAME = new LAME2(this);
	}

	/**
	 * Runs once, for the first runtime: loads the settings and registers the built-in commands and
	 * objects and the plug-ins.
	 */
	private static synchronized void startup() {
		if (started) {
			return;
		}
		started = true;
		Main.startup_load_settings();
		Main.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
		Main.BUILT_IN_STRUCTURES = new HashMap<>();
		Main.BUILT_IN_STRUCTURES.put("error", ZPEException.class);
		Main.BUILT_IN_STRUCTURES.put("ZPEDateObject", ZPEDateObject.class);
		Main.BUILT_IN_STRUCTURES.put("SequentialFile", ZPESequentialFileObject.class);
		Main.BUILT_IN_STRUCTURES.put("ZenithParserObject", ZenithParserObject.class);
		Main.BUILT_IN_STRUCTURES.put("ZPEImageObject", ZPEImageObject.class);
		Main.BUILT_IN_STRUCTURES.put("ZPEHTMLBuilderObject", ZPEHTMLBuilder.class);
		Main.IMPORTED_CUSTOM_COMMANDS = new HashMap<>();
		Main.ZPE_CUSTOM_KEYWORDS = new HashMap<>();

		for (Object o : load_plugins(Main.PLUGIN_DIRECTORY, "Plugin")) {
			ZPELibrary lib = (ZPELibrary) o;
			for (ZPECustomFunction f : lib.functions()) {
				Main.IMPORTED_CUSTOM_COMMANDS.put(f.CommandString(), f);
			}
			if (lib.objects() != null) {
				Main.BUILT_IN_STRUCTURES.putAll(lib.objects());
			}
		}
		for (Object o : load_plugins(Main.KEYWORD_IMPORT_DIRECTORY, "Keyword")) {
			ZPECustomModule m = (ZPECustomModule) o;
			Main.ZPE_CUSTOM_KEYWORDS.put(m.GetName(), m);
		}
	}

	/**
	 * Creates the class of the given name in the default package of each jar in the directory with
	 * its no-argument constructor. A jar that fails is reported and skipped.
	 */
	private static ArrayList<Object> load_plugins(String directory, String className) {
		ArrayList<Object> out = new ArrayList<>();
		File[] files = new File(directory).listFiles();
		if (files == null) {
			return out;
		}
		for (File child : files) {
			if (child.toString().endsWith(".jar")) {
				try {
					URLClassLoader loader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()}, YASSRuntimeInterpreter.class.getClassLoader());
					Object o = loader.loadClass(className).getDeclaredConstructor().newInstance();
					if (o instanceof ZPELibrary || o instanceof ZPECustomModule) {
						out.add(o);
						continue;
					}
				} catch (Exception | LinkageError e) {
					// reported below
				}
				System.out.println("The plugin found at " + child + " could not be added.");
			}
		}
		return out;
	}

	//<editor-fold defaultstate="collapsed" desc="types">

	/**
	 * The byte code of a value's type, in YASSByteCodes' numbering.
	 */
	public static byte getDataType(Object o) {
		if (o == null || o instanceof Null) {
			return YASSByteCodes.NULL;
		} else if (o instanceof Undefined) {
			return YASSByteCodes.UNDEFINED;
		} else if (o instanceof Long || o instanceof Integer) {
			return YASSByteCodes.INT;
		} else if (o instanceof Double || o instanceof Float) {
			return YASSByteCodes.DOUBLE;
		} else if (o instanceof Boolean) {
			return YASSByteCodes.BOOL;
		} else if (o instanceof String) {
			return YASSByteCodes.STRING;
		} else if (o instanceof ZPEFunction) {
			return YASSByteCodes.FUNCTION;
		} else if (o instanceof ZPEList) {
			return YASSByteCodes.LIST;
		} else if (o instanceof ZPEAssociativeArray) {
			return YASSByteCodes.ASSOCIATION;
		}
		return YASSByteCodes.OBJECT;
	}

	public static boolean IsUndefined(Object o) {
		return o instanceof Undefined;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="variables">
	public boolean global_variable_exists(String name) {
		return globalFunction.variableMap.containsKey(name);
	}

	public Object get_global_variable(String name) {
		return globalFunction.variableMap.get(name).getValue();
	}

	/**
	 * Sets a global. An existing global keeps its module and import mark.
	 */
	public void add_global_variable(String name, Object value, int scope) {
		ZPEVariable old = globalFunction.variableMap.get(name);
		ZPEVariable v = new ZPEVariable(name, value, scope, old == null ? 0 : old.module, globalFunction);
		v.imported = old != null && old.imported;
		globalFunction.variableMap.put(name, v);
	}

	public void remove_global_variable(String name) {
		globalFunction.variableMap.remove(name);
	}

	public Set<String> get_global_variable_keyset() {
		return globalFunction.variableMap.keySet();
	}

	/**
	 * The globals, name to value.
	 */
	public Map<String, Object> GetGlobalVariables() {
		Map<String, Object> out = new HashMap<>();
		for (String key : globalFunction.variableMap.keySet()) {
			out.put(key, get_global_variable(key));
		}
		return out;
	}

	/**
	 * The value of a name as the current function sees it.
	 */
	public Object substitute(String name) {
		return getCurrentFunction().getVariable(name);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="calls">
	public ZPEFunction getCurrentFunction() {
		if (callStack.empty()) {
			return globalFunction;
		}
		return callStack.peek();
	}

	public void PushCallStack(ZPEFunction f) {
		callStack.push(f);
	}

	public void PopCallStack() {
		callStack.pop();
	}

	public void ThrowInterpreterError(String s) {
		ZPEException.ThrowInterpreterError(s);
	}

	public void ThrowArgumentError(String name, String count) {
		ZPEException.ThrowArgumentError(name, count);
	}

	/**
	 * The values of the arguments of a call: a bare PARAMETERS node has none or, for echo, its expression
	 * in next; otherwise the first argument, with the rest chained through next.
	 */
	public ArrayList<Object> GenerateParameters(FAST node) {
		ArrayList<Object> out = new ArrayList<>();
		FAST current = node;
		if (current != null && current.type == YASSByteCodes.PARAMETERS) {
			current = current.next;
		}
		while (current != null) {
			out.add(get_value(current));
			current = current.next;
		}
		return out;
	}

	/**
	 * Reads the parameters of a function declaration into f: their names in order and the values
	 * of their defaults.
	 */
	private void set_parameters(ZPEFunction f, FAST params) {
		for (FAST p = params; p != null; p = p.next) {
			if (p.type == YASSByteCodes.PARAMETERS) {
				continue;
			}
			f.parameterNames.add(p.id);
			if (p.value instanceof FAST && ((FAST) p.value).type == YASSByteCodes.ASSIGN) {
				f.parameterMap.put(p.id, get_value((FAST) ((FAST) p.value).value, globalFunction));
			}
		}
	}

	public Object evaluate_function(FAST node) {
		if (node.type != YASSByteCodes.NAME) {
			return get_value(node);
		}
		return evaluate_function(node.id, node);
	}

	/**
	 * Calls the function id: a function visible from the current function, a global function, a
	 * built-in command, then a plug-in command.
	 */
	public Object evaluate_function(String id, FAST node) {
		ZPEFunction f = getCurrentFunction().getFunction(id);
		if (f == null) {
			f = globalFunction.functionMap.get(id);
		}
		if (f != null) {
			return run_function(f, GenerateParameters((FAST) node.value));
		}

		Object command = get_internal_function(id);
		if (command instanceof ZPEInternalFunction) {
			ZPEInternalFunction internal = (ZPEInternalFunction) command;
			for (String disabled : Main.DISABLED_COMMANDS) {
				if (disabled.equals(id)) {
					ThrowInterpreterError("The command " + id + " has been disabled.");
				}
			}
			ArrayList<Object> params = command_parameters(id, node, internal.MinimumParameters(), internal.RequiredPermissionLevel());
			return internal.MainMethod(params.toArray(), this);
		}
		if (command instanceof ZPECustomFunction) {
			ZPECustomFunction custom = (ZPECustomFunction) command;
			ArrayList<Object> params = command_parameters(id, node, custom.MinimumParameters(), custom.RequiredPermissionLevel());
			HashMap<String, Object> variables = new HashMap<>();
			String[] names = custom.ParameterNames();
			for (int i = 0; i < names.length && i < params.size(); i++) {
				variables.put(names[i], params.get(i));
			}
			return custom.MainMethod(variables, this);
		}

		ThrowInterpreterError("The function " + id + " does not exist.");
		return null;
	}

	/**
	 * The arguments of a call to a command, after checking their number and the permission level
	 * the command needs.
	 */
	private ArrayList<Object> command_parameters(String id, FAST node, int minimum, int level) {
		ArrayList<Object> params = GenerateParameters((FAST) node.value);
		if (params.size() < minimum) {
			ZPEException.ThrowArgumentError(id, "" + minimum);
		}
		if (level > Main.PERMISSION_LEVEL) {
			ZPEException.ThrowPermissionError(id, "" + level);
		}
		return params;
	}

	/**
	 * Runs a fresh instance of f, so that recursion keeps its own locals, with the arguments bound
	 * by position and the defaults for those not given.
	 */
	public Object run_function(ZPEFunction f, ArrayList<Object> params) {
		ZPEFunction instance = f.getInstanceOfMe();
		for (int i = 0; i < f.parameterNames.size(); i++) {
			String name = f.parameterNames.get(i);
			if (i < params.size()) {
				instance.parameterMap.put(name, params.get(i));
			} else if (f.parameterMap.containsKey(name)) {
				instance.parameterMap.put(name, f.parameterMap.get(name));
			}
		}
		return instance.run();
	}

	/**
	 * Evaluates $o->x, $o->f() and this->x.
	 */
	public Object accessor_evaluate(FAST node) {
		Object o;
		if (node.middle.type == YASSByteCodes.THIS) {
			o = getCurrentFunction().getParentObject();
		} else {
			o = get_value(node.middle);
		}
		return call_member(o, (FAST) node.value);
	}

	/**
	 * Resolves the member chain on o: an object's properties and methods, or an associative
	 * array's methods.
	 */
	private Object call_member(Object o, FAST member) {
		if (o instanceof ZPENativeMethodContainer) {
			return ((ZPENativeMethodContainer) o).get_inner_value(member, getCurrentFunction()).GetReturnValue();
		}
		if (o instanceof ZPEChainableMethodContainer) {
			Object result = o;
			for (FAST m = member; m != null; m = m.next) {
				if (!(result instanceof ZPEChainableMethodContainer)) {
					ThrowInterpreterError("Type not structure or Object type found in accessor evaluation.");
				}
				ZPEChainableMethodContainer c = (ZPEChainableMethodContainer) result;
				c.SetParent(this);
				result = c.function_call(m).GetReturnValue();
			}
			return result;
		}
		ThrowInterpreterError("Type not structure or Object type found in accessor evaluation.");
		return null;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="values">
	public Object get_value(FAST node) {
		return get_value(node, getCurrentFunction());
	}

	/**
	 * The value of a node, reading variables from the container.
	 */
	public Object get_value(FAST node, ZPEVariableContainer container) {
		switch (node.type) {
			case -1:
			case YASSByteCodes.INT:
			case YASSByteCodes.DOUBLE:
			case YASSByteCodes.BOOL:
			case YASSByteCodes.STRING:
				return node.value;
			case YASSByteCodes.NULL:
				return new Null();
			case YASSByteCodes.UNDEFINED:
				return new Undefined();
			case YASSByteCodes.VAR:
				return container.getVariable(node.id);
			case YASSByteCodes.VAR_BY_REF:
				return new ZPEVariableReference(container instanceof ZPEFunction ? (ZPEFunction) container : getCurrentFunction(), node.id);
			case YASSByteCodes.MATHEMATICAL_EXPRESSION:
			case YASSByteCodes.LOGICAL_EXPRESSION:
			case YASSByteCodes.LBRA:
				return LAME.EvaluateExpressions(node);
			case YASSByteCodes.CONCAT:
				return LAME.EvaluateConcatenation(node);
			case YASSByteCodes.NEGATION:
				return HelperFunctions.NegateValue(get_value(((FAST) node.value).next, container));
			case YASSByteCodes.NEGATIVE:
				return negative(get_value((FAST) node.value, container));
			case YASSByteCodes.INDEX_ACCESSOR:
				return HelperFunctions.getIndex(get_value(node.left, container), get_value((FAST) node.value, container));
			case YASSByteCodes.COUNT:
				return count(get_value(node.left, container));
			case YASSByteCodes.POST_INCREMENT:
			case YASSByteCodes.PRE_INCREMENT:
			case YASSByteCodes.POST_DECREMENT:
			case YASSByteCodes.PRE_DECREMENT:
				return crement(node, container);
			case YASSByteCodes.NAME:
				return evaluate_function(node);
			case YASSByteCodes.LAMBDA_CALL: {
				Object f = get_value(node.left, container);
				if (!(f instanceof ZPEFunction)) {
					ThrowInterpreterError("Variable not of type FUNCTION in LAMBDA_CALL");
				}
				return run_function((ZPEFunction) f, GenerateParameters((FAST) node.value));
			}
			case YASSByteCodes.FUNCTION: {
				ZPEFunction f = new ZPEFunction(this, "", node.left, true);
				f.parent = getCurrentFunction();
				set_parameters(f, (FAST) node.value);
				if (node.middle != null) {
					return run_function(f, GenerateParameters(node.middle));
				}
				return f;
			}
			case YASSByteCodes.LIST: {
				ZPEList list = new ZPEList();
				for (FAST item = (FAST) node.value; item != null; item = item.next) {
					list.add(get_value(item, container));
				}
				if (node.left != null) {
					long size = HelperFunctions.StringToLong(get_value(node.left, container).toString());
					return new ZPEArray(list.size() > 0 ? list.get(0) : new Null(), size);
				}
				return list;
			}
			case YASSByteCodes.ASSOCIATION: {
				ZPEAssociativeArray array = new ZPEAssociativeArray();
				for (FAST item = (FAST) node.value; item != null && item.next != null; item = item.next.next) {
					array.put(get_value(item, container), get_value(item.next, container));
				}
				return array;
			}
			case YASSByteCodes.OBJECT: {
				ZPEObject object = new ZPEObject(this, getCurrentFunction(), node.id);
				for (FAST element = (FAST) node.value; element != null; element = element.next) {
					object.setVariable(element.id, get_value((FAST) element.value, container), YASSByteCodes.PUBLIC);
				}
				return object;
			}
			case YASSByteCodes.STRUCTURE:
				return getCurrentFunction().generateStructure(node, getCurrentFunction());
			case YASSByteCodes.OBJECT_POINTER:
				return accessor_evaluate(node);
			case YASSByteCodes.DOT:
				return call_member(get_value(node.left, container), (FAST) node.value);
			case YASSByteCodes.THIS:
				return getCurrentFunction().getParentObject();
			default:
				if (node.value instanceof FAST) {
					return get_value((FAST) node.value, container);
				}
				return node.value;
		}
	}

	private static Object negative(Object v) {
		if (v instanceof Long) {
			return -(Long) v;
		} else if (v instanceof Integer) {
			return -(Integer) v;
		} else if (v instanceof Double) {
			return -(Double) v;
		}
		return -HelperFunctions.StringToDouble(v.toString());
	}

	private static Object count(Object v) {
		if (v instanceof ZPEList) {
			return (long) ((ZPEList) v).size();
		} else if (v instanceof ZPEAssociativeArray) {
			return (long) ((ZPEAssociativeArray) v).size();
		}
		return (long) v.toString().length();
	}

	/**
	 * ++ and -- on a variable: the pre forms give the new value, the post forms the old one.
	 */
	private Object crement(FAST node, ZPEVariableContainer container) {
		Object old = container.getVariable(node.id);
		Object changed;
		int step = (node.type == YASSByteCodes.PRE_INCREMENT || node.type == YASSByteCodes.POST_INCREMENT) ? 1 : -1;
		if (old instanceof Long || old instanceof Integer) {
			changed = ((Number) old).longValue() + step;
		} else {
			changed = HelperFunctions.StringToDouble(old.toString()) + step;
		}
		container.setVariable(node.id, changed);
		if (node.type == YASSByteCodes.PRE_INCREMENT || node.type == YASSByteCodes.PRE_DECREMENT) {
			return changed;
		}
		return old;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="running">

	/**
	 * Walks a chain of top-level nodes: functions and structures are declared, assignments make
	 * globals of the program's own, and any other statement runs in the global function.
	 *
	 * @return the value of the last top-level return run, or ""
	 */
	public Object global_traverse(FAST node) {
		Object result = "";
		for (FAST current = node; current != null; current = current.next) {
			if (current.type == YASSByteCodes.FUNCTION && current.middle == null) {
				ZPEFunction f = new ZPEFunction(this, current.id, current, false);
				f.scope = current.scope;
				f.documentation = current.documentation;
				f.parent = globalFunction;
				set_parameters(f, (FAST) current.value);
				globalFunction.functionMap.put(current.id, f);
			} else if (current.type == YASSByteCodes.STRUCTURE && current.left != null) {
				String inherits = current.middle != null ? current.middle.id : "";
				globalFunction.prototypeStructureMap.put(current.id, new PrototypeStructure(current.id, (FAST) current.value, current.scope, inherits));
			} else if (current.type == YASSByteCodes.ASSIGN && current.middle.type == YASSByteCodes.VAR) {
				debug_step(current);
				Object value = current.value;
				if (value instanceof FAST) {
					value = get_value((FAST) value, globalFunction);
				}
				globalFunction.variableMap.put(current.middle.id, new ZPEVariable(current.middle.id, value, current.scope, -1, globalFunction));
			} else {
				FAST next = current.next;
				current.next = null;
				try {
					Object r = globalFunction.traverse(current);
					if (current.type == YASSByteCodes.RETURN) {
						result = r;
					}
				} finally {
					current.next = next;
				}
			}
		}
		return result;
	}

	public Object Interpret(String code, Object[] params) {
		return Interpret(code, params, Main.CASE_INSENSITIVE, false, null);
	}

	public Object Interpret(String code, Object[] params, boolean caseInsensitive, boolean experimental) {
		return Interpret(code, params, caseInsensitive, experimental, null);
	}

	/**
	 * Compiles and runs the code, then its main function when it declares one, with the params.
	 *
	 * @param caseInsensitive whether words are compiled case-insensitively
	 * @param experimental    true switches experimental mode on for this run and the ones after
	 * @param variables       globals for the run, such as $_SERVER (may be null)
	 * @return the result of main, or of a top-level return
	 */
	public Object Interpret(String code, Object[] params, boolean caseInsensitive, boolean experimental, Map<String, Object> variables) {
		Main.CASE_INSENSITIVE = caseInsensitive;
		if (experimental) {
			Main.EXPERIMENTAL = true;
		}
		callStack.clear();
		if (variables != null) {
			for (Map.Entry<String, Object> e : variables.entrySet()) {
				String name = caseInsensitive ? e.getKey().toLowerCase() : e.getKey();
				globalFunction.variableMap.put(name, new ZPEVariable(name, e.getValue(), globalFunction));
			}
		}
		FAST root = new YASSCompiler().Compile(code);
		if (root == null) {
			return null;
		}
		Object result = global_traverse(root.next);
		ZPEFunction main = globalFunction.functionMap.get("main");
		if (main != null) {
			result = run_function(main, new ArrayList<>(Arrays.asList(params)));
		}
		return result;
	}

	/**
	 * Runs the code as the body of a main function and returns its result.
	 */
	public Object RunCodeInMainFunction(String code) {
		return Interpret("function main()" + Main.NEW_LINE + code + Main.NEW_LINE + "end function", new Object[0]);
	}

	/**
	 * A prompt loop on standard input. Each line runs in this runtime, so what it declares stays.
	 */
	public void InteractiveInterpreter() {
		Main.IsInteractive(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print("> ");
			String line;
			try {
				line = in.readLine();
			} catch (IOException e) {
				line = null;
			}
			if (line == null || line.trim().equals("exit") || line.trim().equals("exit()")) {
				break;
			}
			if (line.trim().equals("-h commands")) {
				printCommands();
				continue;
			}
			try {
				callStack.clear();
				FAST root = new YASSCompiler().Compile(line);
				if (root != null) {
					global_traverse(root.next);
				}
			} catch (RuntimeException e) {
				System.out.println(HelperFunctions.set_console_effect(e.getMessage(), "31"));
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="other modes">

	/**
	 * True when the code compiles. Nothing is run.
	 */
	public boolean Validate(String code) {
		try {
			return new YASSCompiler().Compile(code) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The symbol codes of the code's words, in order.
	 */
	public byte[] ParseToBytes(String code) {
		ZenithParser parser = new ZenithParser(code, Main.CASE_INSENSITIVE, new YASSByteCodes(Main.ZPE_CUSTOM_KEYWORDS.keySet()));
		ArrayList<Byte> symbols = new ArrayList<>();
		while (parser.GetNextSymbol() != ZenithParser.END_OF_INPUT) {
			symbols.add(parser.GetCurrentSymbol());
		}
		byte[] out = new byte[symbols.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = symbols.get(i);
		}
		return out;
	}

	public void PrintCodeTree(String code) {
		FAST root = new YASSCompiler().Compile(code);
		if (root != null) {
			System.out.println(Main.ASTtoString(root, 0));
		}
	}

	/**
	 * Counts a statement for DebugTo, and stops the run once the limit is passed.
	 */
	void debug_step(FAST node) {
		if (!debugging) {
			return;
		}
		debug_node = node;
		if (debug_max >= 0 && debug_steps >= debug_max) {
			throw new DebugStop();
		}
		debug_steps++;
	}

	/**
	 * Runs the code as Interpret does, but stops after max statements (-1: no limit), then prints
	 * where it stopped and the value of the variable when one is given.
	 */
	public void DebugTo(String code, Object[] params, int max, String variable) {
		debugging = true;
		debug_max = max;
		debug_steps = 0;
		try {
			Interpret(code, params);
			System.out.println("The program finished after " + debug_steps + " steps.");
		} catch (DebugStop e) {
			System.out.println("Stopped after " + debug_steps + " steps in " + getCurrentFunction() + " at "
					+ new YASSByteCodes(null).SymbolToString(debug_node.type) + ".");
		} finally {
			debugging = false;
		}
		if (variable != null && !variable.equals("")) {
			if (!variable.startsWith("$")) {
				variable = "$" + variable;
			}
			System.out.println(variable + " = " + getCurrentFunction().getVariable(variable));
		}
	}

	/**
	 * Hands each global function's name, parameter names and body to the transpiler.
	 */
	public String ConvertCode(String code, String className, ZPESyntaxTranspiler transpiler) {
		FAST root = new YASSCompiler().Compile(code);
		ArrayList<CovertibleFunction> functions = new ArrayList<>();
		for (FAST node = root == null ? null : root.next; node != null; node = node.next) {
			if (node.type == YASSByteCodes.FUNCTION) {
				ArrayList<String> parameters = new ArrayList<>();
				for (FAST p = (FAST) node.value; p != null; p = p.next) {
					if (p.type != YASSByteCodes.PARAMETERS) {
						parameters.add(p.id);
					}
				}
				functions.add(new CovertibleFunction(node.id, parameters, node.left));
			}
		}
		return transpiler.Transpile(functions.toArray(new CovertibleFunction[0]), className);
	}

	/**
	 * Prints the built-in commands by category.
	 */
	public void printCommands() {
		String category = "";
		for (String name : GetAllCommands()) {
			ZPEInternalFunction f = getInternalMethod(name);
			if (!category.equals(f.Category())) {
				category = f.Category();
				System.out.println(HelperFunctions.set_console_effect(category, "1"));
			}
			System.out.println("  " + f.ManualHeader());
		}
		for (String alias : Main.BUILT_IN_COMMANDS.internalAliases.keySet()) {
			System.out.println("  " + alias + " => " + Main.BUILT_IN_COMMANDS.internalAliases.get(alias));
		}
		System.out.println();
	}

	/**
	 * The names of the built-in commands in category order.
	 */
	public ArrayList<String> GetAllCommands() {
		return Main.BUILT_IN_COMMANDS.GetCommandNames();
	}

	public ZPEInternalFunction getInternalMethod(String name) {
		return Main.BUILT_IN_COMMANDS.getInternalMethod(name);
	}

	/**
	 * A built-in by name or alias, or a plug-in command, else null.
	 */
	public Object get_internal_function(String name) {
		if (Main.BUILT_IN_COMMANDS.hasInternalMethod(name)) {
			return Main.BUILT_IN_COMMANDS.getInternalMethod(name);
		}
		if (Main.BUILT_IN_COMMANDS.hasInternalAliase(name)) {
			return Main.BUILT_IN_COMMANDS.getInternalMethodFromAlias(name);
		}
		return Main.IMPORTED_CUSTOM_COMMANDS.get(name);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="compiled files">

	/**
	 * Loads the functions, structures and variables of a file written by -c into the global
	 * function.
	 *
	 * @throws IOException       when the file cannot be read
	 * @throws PasswordException when the passcode does not match
	 * @throws Exception         "Non-executable file." when it is not a compiled executable
	 */
	public void open_compiled_file(String file, String passcode) throws Exception {
		load_executable(file, passcode, false);
	}

	private void load_executable(String file, String passcode, boolean imported) throws Exception {
		YASSCompiledExecutable exe;
		try (FileInputStream in = new FileInputStream(file)) {
			try {
				exe = (YASSCompiledExecutable) new ObjectInputStream(in).readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new Exception("Non-executable file.");
			}
		}
		if (exe.passcode != null && !exe.passcode.equals("")) {
			if (passcode == null || !BCrypt.checkpw(passcode, exe.passcode)) {
				throw new PasswordException();
			}
		}
		int module = imported ? 1 : -1;
		for (ZPEPair pair : exe.functions) {
			FAST function = (FAST) pair.getValue();
			ZPEFunction f = new ZPEFunction(this, pair.getName(), function.next, false);
			f.scope = function.scope;
			f.documentation = function.next.documentation;
			f.parent = globalFunction;
			set_parameters(f, (FAST) function.next.value);
			globalFunction.functionMap.put(pair.getName(), f);
		}
		for (ZPEPair pair : exe.structures) {
			PrototypeStructure structure = (PrototypeStructure) pair.getValue();
			structure.module = module;
			globalFunction.prototypeStructureMap.put(pair.getName(), structure);
		}
		for (ZPEPair pair : exe.variables) {
			ZPEVariable v = new ZPEVariable(pair.getName(), pair.getValue(), 0, module, globalFunction);
			v.imported = imported;
			globalFunction.variableMap.put(pair.getName(), v);
		}
	}

	/**
	 * Opens a compiled file and runs its main function with the params.
	 */
	public Object RunApplication(String file, String[] params, String passcode) throws Exception {
		open_compiled_file(file, passcode);
		ZPEFunction main = globalFunction.functionMap.get("main");
		if (main == null) {
			main = globalFunction.functionMap.get("start");
		}
		if (main == null) {
			return null;
		}
		ArrayList<Object> args = new ArrayList<>();
		for (String p : params) {
			if (p != null) {
				args.add(p);
			}
		}
		return run_function(main, args);
	}

	/**
	 * Loads a library compiled with -library from the script's folder or the library folder.
	 */
	public void importLib(String name) {
		for (String folder : new String[]{Main.SCRIPT_DIRECTORY, Main.LIBRARY_IMPORT_DIRECTORY}) {
			for (String file : new String[]{name, name + ".zen"}) {
				File f = new File(folder == null || folder.equals("") ? "." : folder, file);
				if (f.isFile()) {
					try {
						load_executable(f.getPath(), null, true);
					} catch (Exception e) {
						ThrowInterpreterError("The library " + name + " could not be imported.");
					}
					return;
				}
			}
		}
		ThrowInterpreterError("The library " + name + " could not be found.");
	}
	//</editor-fold>
}
