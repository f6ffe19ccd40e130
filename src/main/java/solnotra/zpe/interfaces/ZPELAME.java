/*
 * A single method that turns a FAST into an evaluated result.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.FAST;

/**
 * ZPELAME.
 */
public interface ZPELAME {
	Object EvaluateExpressions(FAST tree);
}
