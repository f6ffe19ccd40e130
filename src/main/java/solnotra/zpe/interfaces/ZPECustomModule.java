/*
 * Contract for a named module that builds a FAST and traverses one.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.FAST;

/**
 * ZPECustomModule.
 */

public interface ZPECustomModule {
	FAST CompileToAST();
	void Traverse(FAST tree);
	String GetName();
}
