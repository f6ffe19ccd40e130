package solnotra.zpe.interfaces;

import java.util.Map;

/**
 * ZPELibrary.
 * <p>
 * A library of object classes and functions.
 * </p>
 */
public interface ZPELibrary {
	Map<String,Class<?>> objects();
	ZPECustomFunction[] functions();
	String name();
}
