/*
 * Containers that are given a runtime, produce another container from a FAST and function, and
 * expose a return value.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEFunction;

/**
 * ZPENativeMethodContainer.
 */

public interface ZPENativeMethodContainer {

	public ZPENativeMethodContainer get_inner_value(FAST param, ZPEFunction func);

	Object GetReturnValue();

	void SetRuntime(YASSRuntimeInterpreter run);


}
