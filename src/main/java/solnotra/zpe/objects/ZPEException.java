/*
 * Holds the message of a script-level error object, set by the _construct command or by the
 * three-argument constructor and read back by get_message. Separately, it supplies static helpers
 * that turn error text into an unchecked RuntimeException.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.util.HashMap;

public class ZPEException extends ZPEStructure {

  private static final long serialVersionUID = 825077236238620239L;
  /**
   * Default text, kept when neither the constructor nor _construct supplies a message.
   */
  String message = "No Exception specified.";

  public ZPEException(YASSRuntimeInterpreter r, ZPEVariableContainer p) {
    super(r, p, "error");
    addNativeMethod("_construct", new _construct_Command());
    addNativeMethod("get_message", new get_message_Command());
  }

  /**
   * Stores the message before registering the same two commands as the other constructor, so
   * get_message returns it without a _construct call.
   */
  public ZPEException(YASSRuntimeInterpreter r, ZPEVariableContainer p, String message) {
    super(r, p, "error");
    this.message = message;
    addNativeMethod("_construct", new _construct_Command());
    addNativeMethod("get_message", new get_message_Command());
  }

  class _construct_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      String[] params = new String[1];
      params[0] = "message";
      return params;
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // Overwrites any earlier message and echoes the new one back to the script.
      message = parameters.get("message").toString();
      return message;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class get_message_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      return message;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  @Override
  public String toString() {
    // Fixed text that does not depend on message.
    return "ZPEExceptionObject";
  }


  public static void ThrowInterpreterError(String s) {
    throw new RuntimeException(s);
  }


  /**
   * For name "max" and count "2" this throws with the text "The function max expected 2
   * arguments."
   */
  public static void ThrowArgumentError(String name, String count) {
    throw new RuntimeException("The function " + name + " expected " + count + " arguments.");
  }

  public static void ThrowPermissionError(String name, String level) {
    throw new RuntimeException(
        "The command " + name + " cannot be executed as it requires permission level " + level
            + ".");
  }


}
