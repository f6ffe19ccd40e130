package solnotra.zpe.interfaces;

import solnotra.zpe.core.YASSRuntimeInterpreter;

import java.util.HashMap;

/**
 * ZPECustomFunction.
 */
public interface ZPECustomFunction {
	

	String ManualEntry();

	String ManualHeader();
	String CommandString();

	String[] ParameterNames();

	/**
	 * The main function which is called on.
	 * @param variables a variable list that can be used to access the parameters in a function
	 * @param run the runtime which the function is being called from
	 * @return Object
	 */
	Object MainMethod(HashMap<String, Object> variables, YASSRuntimeInterpreter run);

	int MinimumParameters();

	byte ReturnType();

	/**
	 * Returns an import statement as a string in the particular language,
	 * depending on what is supported by the method.
	 * 
	 * @param language The language to return a import statement for.
	 * @return string: the import statement in the given language.
	 */
	String ImportLines(String language);

	/**
	 * Returns the method as a string in the chosen language.
	 * 
	 * @param command  The command to run a function for
	 * @param language The language to convert the function to
	 * @return string: a string representation of the method.
	 */
	String ConvertToLanguage(String command, String language);

	int RequiredPermissionLevel();

}
