/*
 * Objects that hold a runtime they can be asked for or given.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * ZPEParent.
 */
public interface ZPEParent {
	 YASSRuntimeInterpreter getRuntime();
	 void setRuntime(YASSRuntimeInterpreter runtime);
}
