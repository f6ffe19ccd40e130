/*
 * Runs one function of the interpreted language by walking its FAST syntax tree statement by
 * statement, and holds that function's locals, parameters and nested function declarations.
 * Variable reads go through locals, then parameters, then the parent chain, and reach the engine's
 * globals only from a function with no parent. run() pushes the function on the engine's call
 * stack, walks the body, pops it and hands back the value of the last RETURN. Control flow rests
 * on two fields shared by every loop and traversal: mustReturn with lastReturn, set by RETURN, and
 * break_bubbles, set by BREAK and consumed by loops through mustBreak(). Nested functions,
 * for-each lambdas and copies from getInstanceOfMe get their parent from the creating code, which
 * is what gives them access to enclosing variables and functions.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.types.Undefined;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.interfaces.ZPEVariableContainer;
import solnotra.zpe.objects.ZPEException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZPEFunction extends ZPEStructureContainer implements ZPEVariableContainer, Serializable {

  /**
   * Returns the container set by the creating code; when it is null, reads and removals fall
   * through to the engine's globals.
   */
  @Override
  public ZPEVariableContainer getParent() {
    return (parent);
  }

  /**
   * Returns the runtime given to the constructor, through which every evaluation, global lookup
   * and call-stack change goes.
   */
  public YASSRuntimeInterpreter getZenithEngine() {
    return (ownerRuntime);
  }

  /**
   * PrintZPEStack prints call-stack entries with this text; lambdas built by for-each have an
   * empty name and show as Anonymous.
   */
  @Override
  public String toString() {
    if (name.equals("")) {
      return ("FUNCTION: {Anonymous}");
    }
    return "FUNCTION: {" + name + "}";
  }

  private static final long serialVersionUID = -850016119239300066L;
  /**
   * The constructor leaves this null; a FUNCTION declaration, a for-each lambda and
   * getInstanceOfMe each set it afterwards.
   */
  ZPEVariableContainer parent = null;
  int scope = 0;
  String name = "";
  /**
   * Locals of this function, including for-loop and for-each variables and the exception variable
   * of a try block.
   */
  Map <String, ZPEVariable> variableMap = new HashMap<>();
  /**
   * Parameter values; declaration fills in defaults, and setVariable removes a key here once it is
   * assigned, so the value then lives in variableMap.
   */
  Map <String, Object> parameterMap = new HashMap<>();
  /**
   * Declaration order of the parameters, kept apart from parameterMap because a HashMap keeps no
   * order.
   */
  ArrayList <String> parameterNames = new ArrayList<>();
  /**
   * Functions declared in this body; getFunction looks here before it asks the parent.
   */
  Map <String, ZPEFunction> functionMap = new HashMap<>();
  Object documentation = null;
  /**
   * For a named function the body is code.left; for an anonymous one the node itself is the body
   * (see run).
   */
  FAST code;
  /**
   * Reset to "" at the start of each run, so a body that never reaches RETURN yields "".
   */
  private Object lastReturn = "";
  /**
   * Once true, traverse stops before the next statement, inner_traverse returns at once and every
   * loop condition fails, until the next run resets it.
   */
  private boolean mustReturn = false;
  /**
   * Set to 1 by BREAK; traverse stops while it is above 0, and loops clear it through mustBreak
   * or, for for-each, directly.
   */
  int break_bubbles = 0;
  boolean is_anon = false;

  /**
   * The constructor does not set parent; is_anon decides whether run walks code itself or
   * code.left.
   */
  ZPEFunction(YASSRuntimeInterpreter owner, String name, FAST code, boolean is_anon) {
    this.name = name;
    this.code = code;
    this.is_anon = is_anon;
    this.ownerRuntime = owner;
  }

  /**
   * Checks only this function's locals, not its parameters, parents or globals; setVariable and
   * removeProperty rely on this when they ask the parent.
   */
  @Override
  public boolean hasVariable(String key) {

    return variableMap.containsKey(key);
  }

  /**
   * Removes the nearest binding: a local first, then a variable the parent holds, and a global
   * only when there is no parent.
   */
  @Override
  public void removeProperty(String key) {

    if (variableMap.containsKey(key)) {
      variableMap.remove(key);
      variableMap.keySet().remove(key);
    }
    else if (parent != null) {
      if (parent.hasVariable(key)) {
        parent.removeProperty(key);
      }
    }
    else {
      if (getZenithEngine().global_variable_exists(key)) {
        getZenithEngine().remove_global_variable(key);
      }
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Assigns to the nearest existing binding. Assigning to a parameter name moves it from
   * parameterMap into variableMap. A global is updated only when it already exists, and a name
   * found nowhere becomes a new local of this function.
   */
  @Override
  public void setVariable(String key, Object value) {
    if (variableMap.containsKey(key)) {

      pushProperty(key, new ZPEVariable(key, value, 0, 0, this));
    }
    else if (parameterMap.containsKey(key)) {
      parameterMap.remove(key);
      pushProperty(key, new ZPEVariable(key, value, 0, 0, this));
    }
    else if (parent != null && parent.hasVariable(key)) {
      // The replacement keeps the parent entry's scope and module, so only the value changes.
      ZPEVariable var = getParent().getRawVariable(key);
      parent.pushProperty(key, new ZPEVariable(key, value, var.scope, var.module, this));
    }
    else if (getZenithEngine().global_variable_exists(key)) {
      getZenithEngine().add_global_variable(key, value, 0);
    }
    else {
      pushProperty(key, new ZPEVariable(key, value, 0, 0, this)); // local
    }
  }

  /**
   * Looks only at locals and gives null for anything else; setVariable calls it on the parent
   * after hasVariable has confirmed the key.
   */
  @Override
  public ZPEVariable getRawVariable(String key) {
    if (hasVariable(key)) {
      return variableMap.get(key);
    }
    return null;
  }

  /**
   * Replaces any entry with the same key.
   */
  @Override
  public void pushProperty(String key, ZPEVariable variable) {
    variableMap.put(key, variable);
  }

  /**
   * Lookup order is locals, parameters, the parent chain, then globals, with globals consulted
   * only when parent is null. A name found nowhere gives a new Undefined, which the TRY case tests
   * with IsUndefined.
   */
  @Override
  public Object getVariable(String key) {
    if (variableMap.containsKey(key)) {
      return variableMap.get(key).getValue();
    }
    else if (parameterMap.containsKey(key)) {
      return parameterMap.get(key);
    }
    else if (parent != null) {
      return parent.getVariable(key);
    }
    else {
      if (getZenithEngine().global_variable_exists(key)) {
        return getZenithEngine().get_global_variable(key);
      }
    }
    return new Undefined();
  }

  /**
   * Resetting the return state first keeps a RETURN from an earlier run of this same object from
   * stopping the body at once.
   */
  Object run() {

    try {
      mustReturn = false;
      lastReturn = "";

      // The pop below happens only on normal completion; on an error PrintZPEStack empties the
      // whole stack before the process exits.
      getZenithEngine().PushCallStack(this);
      if (is_anon) {
        traverse(code);
      }
      else {
        if (code.left != null) {
          traverse(code.left);
        }
      }

      getZenithEngine().PopCallStack();
      return (lastReturn);
    }
    catch (java.lang.ClassCastException e) {
      String msg = "Casting error";
      // A message that mentions Java names is replaced by the generic text; any other message is
      // appended to it.
      if (!e.getMessage().contains("java")) {
        msg = "Casting error: " + e.getMessage();
      }
      Main.PrintError("Runtime exception occured in '" + this.name + "' => \"" + msg + "\"");
      PrintZPEStack();

      System.exit(-1);
    }
    catch (java.lang.IndexOutOfBoundsException e) {
      String msg = "Index out of range";
      if (!e.getMessage().contains("java")) {
        msg = "Index out of range: " + e.getMessage();
      }
      Main.PrintError("Runtime exception occured in '" + this.name + "' => \"" + msg + "\"");
      PrintZPEStack();

      System.exit(-1);
    }
    catch (Exception e) {
      String msg = e.getMessage();
      Main.PrintError("Runtime exception occured in \"" + this.name + "\" => \"" + msg + "\"");
      PrintZPEStack();

      if (Main.SHOW_ERRORS) {
        Main.PrintError("Stack trace as follows:");
      }
      System.exit(-1);
    }
    return null;
  }

  /**
   * A String node value is assigned as it stands and a FAST value is evaluated in this function;
   * any other value leaves null to assign.
   */
  void do_assign(FAST node) {
    Object value = null;

    FAST var = node.middle; // the variable
    if (node.value instanceof String) {// short string
      value = node.value; // the thing to assign
    }
    else {
      if (node.value instanceof FAST) {
        value = getZenithEngine().get_value((FAST) node.value, this);
      }
    }

    // Reads the base value, evaluates the index, lets setIndex produce the updated container and
    // stores it back under the base name, so for a[2] = 5 the result goes back into a.
    if (var.type == YASSByteCodes.INDEX_ACCESSOR) { // indexed assignment

      Object current = getZenithEngine().get_value(var.left, this);
      Object index = getZenithEngine().get_value((FAST) var.value, this);
      Object output = HelperFunctions.setIndex(current, index, value);
      setVariable(var.left.id, output);

    }
    else if (var.type == YASSByteCodes.OBJECT_POINTER) { // object property assignment
      // set_inner_value returns the object, which is stored back under the name on the left of the
      // accessor.
      Object current;
      // THIS on the left means the property belongs to the enclosing object.
      if (var.middle.type == YASSByteCodes.THIS) {
        current = getParentObject();
      }
      else {
        current = getVariable(var.middle.id);
      }
      if (!(current instanceof ZPEObject)) {
        getZenithEngine().ThrowInterpreterError("Type not structure or Object type found in accessor evaluation.");
      }
      ZPEObject obj = (ZPEObject) current;
      FAST access = (FAST) var.value;
      obj = obj.set_inner_value(access, value, this);
      setVariable(var.middle.id, obj);
    }
    else if (var.type == YASSByteCodes.VAR_BY_REF) { // assignment through a variable reference
      // Writes through the reference object itself; the variable keeps the same reference, and a
      // null value leaves everything unchanged.
      Object v = getVariable(var.id);
      if (v != null) {
        ZPEVariableReference ref = (ZPEVariableReference) v;
        ref.setValue(value);
      }
    }
    else {
      // Plain names follow setVariable's search order, so an unknown name becomes a local.
      setVariable(var.id, value);
    }
  }

  /**
   * Prints the Java thread's method names, not the interpreted call stack.
   */
  void PrintStack() {
    for (StackTraceElement o : Thread.currentThread().getStackTrace()) {
      Main.Print(o.getMethodName());
    }
  }

  /**
   * Pops as it prints, so the innermost call comes first and the call stack is empty afterwards.
   */
  void PrintZPEStack() {
    Main.PrintError("Stack trace as follows:");
    while (!getZenithEngine().callStack.empty()) {
      Main.PrintError(getZenithEngine().callStack.pop().toString());
    }
  }

  /**
   * Follows the next chain of sibling statements and stops before the next one once a return or a
   * break has been recorded. The result is that of the last statement run.
   */
  Object traverse(FAST code) {
    FAST current = code;
    Object last = null;
    while (current != null) {
      // The check comes before each statement, so a RETURN or BREAK deep in a nested body also
      // skips the rest of this chain; break_bubbles is left for the loop to clear.
      if (mustReturn || break_bubbles > 0) {
        return (last);
      }
      last = inner_traverse(current);
      current = current.next;
    }
    return (last);
  }

  /**
   * Reading the flag also clears it, so each pending break ends exactly one loop.
   */
  private boolean mustBreak() {
    if (break_bubbles > 0) {
      break_bubbles = 0;
      return (true);
    }
    return false;
  }

  /**
   * Returns lastReturn when a return is pending, the value for RETURN, null for BREAK and false
   * for every other statement, so traverse usually ends with false.
   */
  private Object inner_traverse(FAST node) {
    if (mustReturn) {
      return (lastReturn);
    }
    // The engine sees each statement just before it runs.
    getZenithEngine().debug_step(node);
    // Only FOR uses this step size; it stays 0 until the counted form sets it.
    long inc = 0;
    switch (node.type) {

      case YASSByteCodes.ASSIGN: // assignment
        do_assign(node);
        break;

      case YASSByteCodes.NEGATION:
        Object callResult = getZenithEngine().evaluate_function(node);
        callResult = HelperFunctions.NegateValue(callResult);
        break;

      case YASSByteCodes.NAME: // function call
        getZenithEngine().evaluate_function(node);
        break;

      case YASSByteCodes.OBJECT_POINTER:
        getZenithEngine().accessor_evaluate(node);
        break;

      case YASSByteCodes.DOT:
        // node.value holds the call node, which is evaluated by its id.
        FAST thiscall = (FAST) node.value;
        getZenithEngine().evaluate_function(thiscall.id, thiscall);
        break;

      case YASSByteCodes.FUNCTION: // function declaration
        // is_anon is false, so run executes node.left as the body; parent = this lets the body
        // read this function's variables and functions.
        ZPEFunction f = new ZPEFunction(getZenithEngine(), node.id, node, false);
        f.parent = this;

        // Parameters start with their default, or "" without one. parameterNames keeps declaration
        // order for positional binding. Redeclaring a name replaces the earlier function.
        FAST cnode = (FAST) node.value;
        boolean working = true;
        while (working) {
          if (cnode != null) {
            String id = cnode.id;
            f.parameterMap.put(id, "");
            if (cnode.value instanceof FAST && ((FAST) cnode.value).type == YASSByteCodes.ASSIGN) {
              // A default is evaluated once, at declaration and in this function's scope, not
              // again on each call.
              f.parameterMap.put(id, getZenithEngine().get_value((FAST) ((FAST) cnode.value).value, this));
            }
            f.parameterNames.add(id);
          }
          if (cnode == null || cnode.next == null) {
            working = false;
            break;
          }
          cnode = cnode.next;
        }
        functionMap.put(node.id, f);
        break;

      case YASSByteCodes.IF: // if / else if / else

        // The middle chain holds ELSEIF branches, each with its own condition. The first
        // node of any other type is the else body and ends the chain.
        FAST condition = (FAST) node.value;
        // Any later true ELSEIF is skipped once an earlier branch runs, because the loop breaks
        // after running it.
        boolean eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));
        if (eval && node.left != null) {
          traverse(node.left);
        }
        else {
          if (node.middle != null) {
            FAST cur = node.middle;

            while (cur != null) {
              if (cur.type != YASSByteCodes.ELSEIF) {
                traverse(cur);
                break;
              }
              FAST v = (FAST) cur.value;

              if (HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(v)) && cur.left != null) {
                traverse(cur.left);
                break;
              }
              cur = cur.next;
            }
          }
        }
        break;

      case YASSByteCodes.WHEN: // when / switch
        String switchName = node.id;
        Map <Object, FAST> map = (Map <Object, FAST>) node.value;
        // The key is the named variable's value as a string, passed through
        // RemoveExcessDecimalPoints before the map lookup; with no match, node.middle runs as the
        // default branch.
        String key = getZenithEngine().substitute(switchName).toString();
        key = HelperFunctions.RemoveExcessDecimalPoints(key);
        if (map.containsKey(key)) {
          traverse(map.get(key));
        }
        else {
          if (node.middle != null) {
            traverse(node.middle);
          }
        }
        break;

      case YASSByteCodes.WHILE: // while loop
        condition = (FAST) node.value;
        // The condition is evaluated here and again at the top of each pass, so it runs twice
        // before the first body pass; a BREAK in the body is consumed by mustBreak in the loop
        // header.
        eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));
        while (eval && !mustReturn && !mustBreak()) {
          eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));

          if (!eval) {
            break;
          }
          if (node.left != null) {
            traverse(node.left);
          }

        }
        break;

      case YASSByteCodes.DO: // body runs before the condition is checked
        condition = (FAST) node.value;
        eval = true;
        while (eval && !mustReturn && !mustBreak()) {
          if (node.left != null) {
            traverse(node.left);
          }
          // A BREAK in the body is consumed here, and the condition is then not evaluated because
          // of the short-circuit.
          eval = !mustBreak() && HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));
        }
        break;

      case YASSByteCodes.UNTIL: // until loop
        condition = (FAST) node.value;
        // Mirrors WHILE with the test inverted: the body repeats while the condition is false, and
        // the condition is likewise evaluated twice before the first pass.
        eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));
        while (!eval && !mustReturn && !mustBreak()) {
          eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condition));

          if (eval) {
            break;
          }
          if (node.left != null) {
            traverse(node.left);
          }
        }
        break;

      case YASSByteCodes.FOR: // for loop
        // The loop variable comes from the init node, or from its target when the init is an
        // assignment such as i = 0.
        String id = node.middle.left.id;
        if (node.middle.left.type == YASSByteCodes.ASSIGN && node.middle.left.middle != null) {
          id = node.middle.left.middle.id;
        }
        // The variable is deleted after the loop only if it was not already a local here, so for i
        // = 0 with no earlier i leaves no i behind.
        boolean deleteAfter = true;
        if (variableMap.containsKey(id)) {
          deleteAfter = false;
        }

        if (node.middle.left.type == YASSByteCodes.ASSIGN) {
          traverse(node.middle.left);
        }
        else {

          // A non-assignment init is evaluated in the engine's current function and then bound
          // through setVariable.
          Object v = getZenithEngine().get_value(node.middle.left, getZenithEngine().getCurrentFunction());

          setVariable(id, v);

        }

        boolean single_number_increment = false;
        boolean assess_before = false;

        // Range form counts the variable from its start up to max, excluding max. From 0 with max 3
        // the body sees 0, 1 and 2, and the variable ends at 3.
        if (node.value != null && node.value instanceof FAST && ((FAST) node.value).type == YASSByteCodes.TO) {

          long value = HelperFunctions.StringToLong(getVariable(id).toString());

          FAST to = (FAST) node.value;
          // inc is still 0 on this path, so the start value is unchanged.
          value += inc;
          setVariable(id, value);
          long max = 0;
          // The bound is evaluated once before the loop, so changes to it in the body do not
          // change the number of passes.
          if (to.value instanceof FAST) {
            max = HelperFunctions.StringToLong(getZenithEngine().get_value((FAST) to.value).toString());
          }
          else {
            max = HelperFunctions.StringToLong(to.value.toString());
          }
          while (value < max && !mustReturn) {

            // The body statements are the ones chained after node.left.
            if (node.left.next != null) {
              traverse(node.left.next);
            }

            if (mustBreak()) {
              break;
            }

            value = value + 1;
            setVariable(id, value);
          }

        }
        else {

          if (node.middle.value instanceof String) {
            //its a number
            single_number_increment = true;
            // A numeric step such as 2 is added to the variable after each body pass, so from 0
            // with i < 5 the body sees 0, 2 and 4.
            inc = HelperFunctions.StringToLong(node.middle.value.toString());
          }
          else {
            if (node.middle.value instanceof FAST) {
              FAST mid = (FAST) node.middle.value;
              // For PRE_INCREMENT and PRE_DECREMENT, the step runs before each
              // condition check, including the first. Starting at 0 with i < 3 and an increment
              // step, the body sees 1 and 2.
              if (mid.type == YASSByteCodes.PRE_DECREMENT || mid.type == YASSByteCodes.PRE_INCREMENT) {
                assess_before = true;
              }
            }
            else if (node.middle.value instanceof Integer) {
              inc = Long.valueOf(((Integer) node.middle.value));
            }
          }
          FAST condexp = (FAST) node.value;
          // As with WHILE, the condition is evaluated here and again at the start of each pass.
          eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condexp));
          while (eval && !mustReturn) {
            if (assess_before) {
              traverse((FAST) node.middle.value);
            }
            eval = HelperFunctions.ToBoolean(getZenithEngine().LAME.EvaluateExpressions(condexp));
            if (!eval) {
              break;
            }

            if (node.left.next != null) {
              traverse(node.left.next);
            }

            if (mustBreak()) {
              break;
            }

            if (single_number_increment) {
              long value = HelperFunctions.StringToLong(getVariable(id).toString());
              value += inc;
              setVariable(id, value);
            }
            else {
              // The post-form step runs after the body; the pre-form step already ran at the top
              // of the pass.
              if (!assess_before) {
                traverse((FAST) node.middle.value);
              }
            }
          }
        }
        // Only a local is removed; a variable that setVariable wrote into a parent or the globals
        // stays.
        if (variableMap.containsKey(id) && deleteAfter) {
          variableMap.remove(id);
        }
        break;

      case YASSByteCodes.POST_INCREMENT:
        // The pre and post forms all run as separate statements here, and each parses the current
        // value through its string form and stores plus or minus 1, so "4" becomes 5.
        String varName = node.id;
        Object iValue = getVariable(varName);
        iValue = HelperFunctions.StringToInteger(iValue.toString()) + 1;
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.POST_DECREMENT:
        varName = node.id;
        iValue = getVariable(varName);
        iValue = HelperFunctions.StringToInteger(iValue.toString()) - 1;
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.PRE_INCREMENT:
        varName = node.id;
        iValue = getVariable(varName);
        iValue = HelperFunctions.StringToInteger(iValue.toString()) + 1;
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.PRE_DECREMENT:
        varName = node.id;
        iValue = getVariable(varName);
        iValue = HelperFunctions.StringToInteger(iValue.toString()) - 1;
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.INCREMENT: // add and assign
        varName = node.id;
        iValue = getVariable(varName);
        FAST val = (FAST) node.value;
        // INT adds as integers and DOUBLE as doubles. Any other operand is evaluated first and
        // added as doubles, and a whole-number sum is turned into a long.
        if (val.type == YASSByteCodes.INT) {
          iValue = HelperFunctions.StringToInteger(iValue.toString()) + HelperFunctions.StringToInteger(val.value.toString());
        }
        else if (val.type == YASSByteCodes.DOUBLE) {
          iValue = HelperFunctions.StringToDouble(iValue.toString()) + HelperFunctions.StringToDouble(val.value.toString());
        }
        else {
          iValue = HelperFunctions.StringToDouble(iValue.toString()) + HelperFunctions.StringToDouble(getZenithEngine().get_value(val, this).toString());
          // Whole-number sums become longs: 2.5 + 1.5 = 4.0 prints as "4.0" and is stored as 4,
          // while 1.25 + 1 stays 2.25.
          iValue = iValue.toString().endsWith(".0") ? (Object) Math.round((Double) iValue) : iValue;
        }
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.DECREMENT: // subtract and assign
        varName = node.id;
        iValue = getVariable(varName);
        val = (FAST) node.value;
        if (val.type == YASSByteCodes.INT) {
          iValue = HelperFunctions.StringToInteger(iValue.toString()) - HelperFunctions.StringToInteger(val.value.toString());
        }
        else if (val.type == YASSByteCodes.DOUBLE) {
          iValue = HelperFunctions.StringToDouble(iValue.toString()) - HelperFunctions.StringToDouble(val.value.toString());
        }
        else {
          iValue = HelperFunctions.StringToDouble(iValue.toString()) - HelperFunctions.StringToDouble(getZenithEngine().get_value(val, this).toString());
          // Same rounding as INCREMENT: 5.5 - 1.5 = 4.0 is stored as the long 4, while 5 - 1.5
          // stays 3.5.
          iValue = iValue.toString().endsWith(".0") ? (Object) Math.round((Double) iValue) : iValue;
        }
        setVariable(varName, iValue);
        break;

      case YASSByteCodes.EACH: // for each

        // The loop variable's name comes from assign.middle.value; with none, elements are walked
        // without being bound.
        FAST assign = node.left;
        id = null;
        if (assign.middle.value != null) {
          id = assign.middle.value.toString();
        }
        Object stop = null;
        String stopid = null;

        // The optional stop clause names a variable and a value; the loop ends once that variable
        // equals the value. Because the test follows binding, if it names the loop variable, items
        // 1, 2, 3, 4 with stop 3 run the body for 1 and 2 only.
        if (node.value != null && node.value instanceof FAST) {
          FAST nvalue = (FAST) node.value;
          stopid = nvalue.id;
          stop = getZenithEngine().get_value((FAST) nvalue.value, this);
        }
        if (assign.left.type == YASSByteCodes.VAR) {
          String s = assign.left.id;
          Object o = getZenithEngine().substitute(s);

          // A value that is not Iterable runs no passes and leaves the name untouched.
          if (o instanceof Iterable) {
            Iterable arr = (Iterable) o;

            for (Object ob : arr) {
              if (mustBreak()) {
                break;
              }
              if (id != null) {
                setVariable(id, ob);
              }

              if (stop != null && stopid != null) {
                if (stop.equals(this.getVariable(stopid))) {
                  break;
                }
              }

              if (node.middle != null) {
                traverse(node.middle);
              }
            }
            // Unlike FOR, the name is removed after the loop even if it existed before, and
            // removeProperty can reach a parent's or global binding of that name.
            removeProperty(id);
          }
        }
        else if (assign.left.type == YASSByteCodes.LIST) {
          ZPEList value = new ZPEList();
          // The list literal's elements are built as call parameters and then iterated in order.
          value.fromArrayList(getZenithEngine().GenerateParameters((FAST) ((FAST) assign.left.value).value));
          for (Object ob : value) {
            if (mustBreak()) {
              break;
            }
            if (id != null) {
              setVariable(id, ob);
            }

            if (stop != null && stopid != null) {
              if (stop.equals(this.getVariable(stopid))) {
                break;
              }
            }
            if (node.middle != null) {
              traverse(node.middle);
            }
          }
          removeProperty(id);
        }
        else if (assign.left.type == YASSByteCodes.ASSOCIATION) {
          ZPEAssociativeArray value = (ZPEAssociativeArray) getZenithEngine().get_value((FAST) assign.left.value, this);

          for (Object ob : value) {
            if (mustBreak()) {
              break;
            }
            if (id != null) {
              setVariable(id, ob);
            }

            if (stop != null && stopid != null) {
              if (stop.equals(this.getVariable(stopid))) {
                break;
              }
            }
            if (node.middle != null) {
              traverse(node.middle);
            }
          }
          removeProperty(id);
        }
        else if (assign.left.type == YASSByteCodes.OBJECT_POINTER) {

          // The accessor and function-call sources are iterated only when they yield a ZPEList;
          // any other result runs no passes.
          Object o = getZenithEngine().accessor_evaluate((FAST) assign.left.value);
          if (o instanceof ZPEList) {
            ZPEList arr = (ZPEList) o;

            for (Object ob : arr) {
              if (mustBreak()) {
                break;
              }

              if (id != null) {
                setVariable(id, ob);
              }

              if (stop != null && stopid != null) {
                if (stop.equals(this.getVariable(stopid))) {
                  break;
                }
              }

              if (node.middle != null) {
                traverse(node.middle);
              }
            }
            removeProperty(id);
          }
        }
        else if (assign.left.type == YASSByteCodes.NAME) {

          Object o = getZenithEngine().evaluate_function((FAST) assign.left.value);
          if (o instanceof ZPEList) {
            ZPEList arr = (ZPEList) o;

            for (Object ob : arr) {
              if (mustBreak()) {
                break;
              }
              if (id != null) {
                setVariable(id, ob);
              }

              if (stop != null && stopid != null) {
                if (stop.equals(this.getVariable(stopid))) {
                  break;
                }
              }

              if (node.middle != null) {
                traverse(node.middle);
              }
            }
            removeProperty(id);
          }
        }
        else if (assign.left.type == YASSByteCodes.FUNCTION) {
          FAST lambdaNode = (FAST) assign.left.value;
          // Builds an anonymous function whose body is lambdaNode.left, with parameters taken from
          // lambdaNode.value and arguments from lambdaNode.middle, paired in order.
          f = new ZPEFunction(getZenithEngine(), "", lambdaNode.left, true);

          FAST midNode;
          cnode = (FAST) lambdaNode.value;
          midNode = lambdaNode.middle;

          while (true) {
            // A parameter without a matching argument receives the string "null".
            Object value = "null";
            if (midNode != null) {
              FAST m = new FAST();
              m.value = midNode;
              value = getZenithEngine().get_value(m, getZenithEngine().getCurrentFunction());

              // When evaluation gives back a syntax node, the argument node's raw value is used
              // instead.
              if (value instanceof FAST) {
                value = midNode.value;
              }

              midNode = midNode.next;
            }

            if (cnode != null) {
              f.parameterMap.put(cnode.id, value);
              f.parameterNames.add(cnode.id);
            }

            if (cnode.next == null) {
              break;
            }
            cnode = cnode.next;
          }
          f.parent = this;

          // The lambda runs at once and its result is iterated only when it is a ZPEList.
          Object o = (f.run());
          if (o instanceof ZPEList) {
            ZPEList arr = (ZPEList) o;

            for (Object ob : arr) {
              if (mustBreak()) {
                break;
              }
              if (id != null) {
                setVariable(id, ob);
              }

              if (stop != null && stopid != null) {
                if (stop.equals(this.getVariable(stopid))) {
                  break;
                }
              }

              if (node.middle != null) {
                traverse(node.middle);
              }
            }
            removeProperty(id);
          }
        }
        // A BREAK in the body for the last element leaves the flag set, since no later mustBreak
        // call consumes it; clearing it here keeps it from stopping the statements after the loop.
        break_bubbles = 0;
        break;

      case YASSByteCodes.RETURN: // return
        /**
         * Stores the evaluated value as this function's return value and sets
         * mustReturn so that every enclosing loop and traversal stops and
         * control flows back out of the function.
         */
        Object value1 = getZenithEngine().LAME.EvaluateExpressions(node.left);

        lastReturn = value1;
        mustReturn = true;
        return (value1);

      case YASSByteCodes.BREAK: // break
        /**
         * Picked up by the enclosing loop through mustBreak()
         */
        break_bubbles = 1;
        return null;

      case YASSByteCodes.LAMBDA_CALL: // lambda call
        // The called value must be a ZPEFunction stored in a variable; its arguments are built
        // from node.value and its result is discarded.
        String id1 = node.left.id;
        Object v = getVariable(id1);
        if ((v instanceof ZPEFunction) == false) {
          getZenithEngine().ThrowInterpreterError("Variable not of type FUNCTION in LAMBDA_CALL");
        }
        ZPEFunction f1 = (ZPEFunction) v;
        FAST params = (FAST) node.value;
        ArrayList <Object> q = getZenithEngine().GenerateParameters(params);
        getZenithEngine().run_function(f1, q);
        break;

      case YASSByteCodes.TRY: // try / catch

        FAST good_path = node.left;
        FAST bad_path = node.middle;

        // node.value names the variable that receives the exception; an existing value is saved
        // and put back after the catch block, otherwise the name is removed.
        String id2 = "";
        if (node.value != null) {
          id2 = node.value.toString();
        }
        Object temp_value = null;

        boolean reset_after = false;
        if (!YASSRuntimeInterpreter.IsUndefined(getVariable(id2))) {
          temp_value = getVariable(id2);
          reset_after = true;
        }

        // The call-stack size is recorded before the guarded block so the catch path can cut the
        // stack back to it.
        int depth = getZenithEngine().callStack.size();
        try {
          if (good_path != null) {
            traverse(good_path);
          }
        }
        catch (Exception e) {
          // Functions that failed inside the try are taken off the call stack.
          getZenithEngine().callStack.setSize(depth);
          setVariable(id2, new ZPEException(getZenithEngine(), this, e.getMessage()));

          if (bad_path != null) {
            traverse(bad_path);
          }
          // The restore or removal runs only on the catch path; a try block that completes
          // normally changes nothing.
          if (reset_after) {
            setVariable(id2, temp_value);
          }
          else {
            removeProperty(id2);
          }
        }

        break;

      case YASSByteCodes.ASSERTS: // assert
        boolean assertion = false;
        // The value "true" means the two sides must be equal; any other value means they must
        // differ.
        if (node.value.toString().equals("true")) {
          assertion = true;
        }
        Object v1 = getZenithEngine().LAME.EvaluateExpressions(node.left);
        // With no second expression, v1 is compared with Boolean true; Objects.equals also accepts
        // nulls.
        Object v2 = true;
        if (node.middle != null) {
          v2 = getZenithEngine().LAME.EvaluateExpressions(node.middle);
        }

        boolean out = java.util.Objects.equals(v1, v2);

        if (assertion != out) {
          if (assertion == false) {
            Main.PrintError("ASSERTION FAILED: " + v1 + " == " + v2);
          }
          else {
            Main.PrintError("ASSERTION FAILED: " + v1 + " != " + v2);
          }
          // A failed assertion ends the process with status 1; a passed one prints a line and
          // continues.
          System.exit(1);
        }
        else {
          Main.Print("ASSERTION SUCCEEDED");
        }
        break;

      case YASSByteCodes.CUSTOM_MODULE:
        /**
         * Keywords registered as custom language extensions
         */
        Main.ZPE_CUSTOM_KEYWORDS.get(node.id).Traverse((FAST) node.value);
        break;
      case YASSByteCodes.IMPORT: // library import
        getZenithEngine().importLib(node.value.toString());
        break;
      // Statement types without a case are skipped.
      default:
        break;
    }
    return (false);
  }

  /**
   * Searches this function's declarations, then the parent's chain through whichever getFunction
   * the parent type provides; another parent type or no parent ends in null.
   */
  public ZPEFunction getFunction(String id) {

    if (functionMap.containsKey(id)) {
      return functionMap.get(id);
    }
    else if (parent != null) {
      if (parent instanceof ZPEFunction) {
        ZPEFunction p = (ZPEFunction) parent;
        return p.getFunction(id);
      }
      else if (parent instanceof ZPEStructure) {
        ZPEStructure p = (ZPEStructure) parent;
        return p.getFunction(id);
      }
      else if (parent instanceof ZPEObject) {
        ZPEObject p = (ZPEObject) parent;
        return p.getFunction(id);
      }
    }
    return null;
  }

  @Override
  public boolean isDescendantOf(ZPEVariableContainer o) {
    // Compares by identity along getParent links, starting at this object, so a container counts
    // as its own descendant.
    ZPEVariableContainer cur = this;

    while (cur != null) {
      if (cur == o) {
        return true;
      }
      cur = cur.getParent();
    }
    return false;
  }

  /**
   * The copy shares code, parent and the same parameterNames list, and takes its anonymity from an
   * empty name. It starts with empty locals, parameter values and nested functions, so declared
   * defaults are not carried over.
   */
  public ZPEFunction getInstanceOfMe() {
    ZPEFunction fq = new ZPEFunction(this.getZenithEngine(), name, code, name.equals(""));
    fq.parent = parent;
    fq.parameterNames = parameterNames;
    return fq;
  }
}
