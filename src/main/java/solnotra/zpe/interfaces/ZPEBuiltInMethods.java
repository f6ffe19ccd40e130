/*
 * Runs a named built-in function on FAST parameters within a given runtime.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * ZPEBuiltInMethods.
 */

public interface ZPEBuiltInMethods {
	Object RunFunction(String functionName, FAST parameters, YASSRuntimeInterpreter run);
}
