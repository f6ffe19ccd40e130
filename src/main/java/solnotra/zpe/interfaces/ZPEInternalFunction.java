/*
 * Describes a function's manual text and call requirements and runs it on a plain parameter array
 * within a runtime.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * ZPEInternalFunction.
 */

public interface ZPEInternalFunction {
	int Mode();
	String Version();
	String Category();
	String ManualHeader();
	String ManualEntry();
	Object MainMethod(Object[] params, YASSRuntimeInterpreter run);
	int MinimumParameters();
	byte ReturnType();
	int RequiredPermissionLevel();
}
