package solnotra.zpe.interfaces;

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * ZPEChainableMethodContainer.
 */

public interface ZPEChainableMethodContainer {
	/**
	 * Sets the parent runtime for this object.
	 * 
	 * @param runtime the runtime to set as the parent
	 */
	public void SetParent(YASSRuntimeInterpreter runtime);

	public ZPEChainableMethodContainer function_call(FAST param);

	public Object GetReturnValue();
}
