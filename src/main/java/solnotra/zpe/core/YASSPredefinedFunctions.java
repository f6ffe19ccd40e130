package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.interfaces.ZPEInternalFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of built-in commands. Each command is a ZPEInternalFunction kept under its name,
 * and an alias maps another name to one of them.
 */
public class YASSPredefinedFunctions {

	/**
	 * Alias to command name.
	 */
	public HashMap<String, String> internalAliases = new HashMap<>();

	/**
	 * Command name to command, in the order the commands were added.
	 */
	private Map<String, ZPEInternalFunction> internalMethods = new LinkedHashMap<>();

	public YASSPredefinedFunctions() {
		internalMethods.put("print", new print_Command());
		internalMethods.put("run_command", new run_command_Command());
		internalAliases.put("echo", "print");
		internalAliases.put("out", "print");
	}

	public boolean hasInternalMethod(String name) {
		return internalMethods.containsKey(name);
	}

	public ZPEInternalFunction getInternalMethod(String name) {
		return internalMethods.get(name);
	}

	public boolean hasInternalAliase(String name) {
		return internalAliases.containsKey(name);
	}

	public ZPEInternalFunction getInternalMethodFromAlias(String name) {
		return internalMethods.get(internalAliases.get(name));
	}

	/**
	 * The command names, grouped by category in the order each category first appears.
	 */
	ArrayList<String> GetCommandNames() {
		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> categories = new ArrayList<>();
		for (ZPEInternalFunction f : internalMethods.values()) {
			if (!categories.contains(f.Category())) {
				categories.add(f.Category());
			}
		}
		for (String category : categories) {
			for (Map.Entry<String, ZPEInternalFunction> e : internalMethods.entrySet()) {
				if (e.getValue().Category().equals(category)) {
					names.add(e.getKey());
				}
			}
		}
		return names;
	}

	/**
	 * Writes its arguments to standard output, then a line break.
	 */
	class print_Command implements ZPEInternalFunction {
		public int Mode() {
			return 0;
		}

		public String Version() {
			return "1.0";
		}

		public String Category() {
			return "Input and output";
		}

		public String ManualHeader() {
			return "print(mixed value)";
		}

		public String ManualEntry() {
			return "Prints the values given to standard output, followed by a new line.";
		}

		public Object MainMethod(Object[] params, YASSRuntimeInterpreter run) {
			StringBuilder out = new StringBuilder();
			for (Object o : params) {
				out.append(o);
			}
			Main.Print(out.toString());
			return true;
		}

		public int MinimumParameters() {
			return 1;
		}

		public byte ReturnType() {
			return YASSByteCodes.BOOL;
		}

		public int RequiredPermissionLevel() {
			return 0;
		}
	}

	/**
	 * Runs a command through the system shell and returns its output.
	 */
	class run_command_Command implements ZPEInternalFunction {
		public int Mode() {
			return 0;
		}

		public String Version() {
			return "1.0";
		}

		public String Category() {
			return "System";
		}

		public String ManualHeader() {
			return "run_command(string command)";
		}

		public String ManualEntry() {
			return "Runs the command given through the system shell and returns what it printed.";
		}

		public Object MainMethod(Object[] params, YASSRuntimeInterpreter run) {
			return HelperFunctions.ShellExec(params[0].toString());
		}

		public int MinimumParameters() {
			return 1;
		}

		public byte ReturnType() {
			return YASSByteCodes.STRING;
		}

		public int RequiredPermissionLevel() {
			return 3;
		}
	}
}
