/*
 * Elements that return the value found at a given index object.
 */
package solnotra.zpe.interfaces;

/**
 * ZPEIndexableElement.
 */

public interface ZPEIndexableElement {
	Object GetIndex(Object tree);
}
