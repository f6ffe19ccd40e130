package solnotra.zpe.interfaces;

import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * ZPESyntaxTranspiler.
 * <p>
 * A syntax transpiler converts code to another language.
 * </p>
 */
public interface ZPESyntaxTranspiler {
	/**
	 * The main transpile function. Converts the string function to a language
	 * using the language name.
	 * 
	 * @param functions : an array of the functions and their names.
	 * @param className : the name of the output, from -n (default "output")
	 * @return String: the transpiled string.
	 */
	String Transpile(YASSRuntimeInterpreter.CovertibleFunction[] functions, String className);

	/**
	 * The name of the language to transpile to.
	 * 
	 * @return String: the language name.
	 */
	String LanguageName();
}
