/*
 * Scopes that read and write named values, hold raw ZPEVariable properties and expose a parent
 * container and parent object.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPEVariable;

/**
 * ZPEVariableContainer.
 */

public interface ZPEVariableContainer {
	Object getVariable(String name);
	void setVariable(String name, Object data);
	
	void pushProperty(String name, ZPEVariable property);
	void removeProperty(String name);

	boolean hasVariable(String name);
	ZPEVariable getRawVariable(String name);
	ZPEVariableContainer getParent();
	Object getParentObject();
}
