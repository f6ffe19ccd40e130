package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPEObject;

import java.util.HashMap;

/**
 * ZPENativeMethod.
 * <p>
 * Native methods for when it is an instance method for an object.
 * </p>
 */

public interface ZPENativeMethod {

	int RequiredPermissionLevel();

	String[] ParameterNames();

	Object MainMethod(HashMap<String, Object> variables, ZPEObject object);
}
