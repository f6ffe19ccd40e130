package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.types.Null;
import solnotra.types.Undefined;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPENativeMethodContainer;
import solnotra.zpe.interfaces.ZPEVariableContainer;
import solnotra.zpe.objects.ZPEException;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The type which represents a runtime object.
 */
public class ZPEObject extends ZPEStructureContainer implements ZPEVariableContainer, Serializable, ZPENativeMethodContainer {
    /**
     * Serialisation ID
     */
    private static final long serialVersionUID = -6866976117394947674L;

    /**
     * Holds the result of the last accessor or method call. get_inner_value returns this object,
     * and callers read the result through GetReturnValue.
     */
    private Object returnValue = new Null();
    ZPEVariableContainer parent = null;

    private String id = "";
    /**
     * Keys are unique, so setting an existing name replaces its ZPEVariable. HashMap iteration
     * order is not fixed, so toString and get_properties list names in no set order.
     */
    HashMap<String, ZPEVariable> properties = new HashMap<>();

    /**
     * Scratch value rewritten by every two-argument setVariable call. It does not describe the
     * object itself.
     */
    byte scope = 0;
    int type = 0;

    /**
     * Constructs the structure.
     *
     * @param name   The structure name.
     * @param parent The parent (probably the runtime).
     * @param runtime The runtime to which this object belongs.
     */
    public ZPEObject(YASSRuntimeInterpreter runtime, ZPEVariableContainer parent, String name) {
        this.ownerRuntime = runtime;
        id = name;
        this.parent = parent;
    }

    /**
     * Compares the current object with an object for equality.
     * @param other The other object.
     * @return Always false.
     */
    boolean IsEqual(ZPEObject other) {
        if (properties.containsKey("_compare")) {
            Object o = getVariable("_compare");
            boolean isNative = o instanceof ZPENativeMethod;
        }
        return false;
    }

    /**
     * Gets the value of a public property.
     *
     * @param name The property name.
     * @return The value.
     */
    public Object getProperty(String name) {
        // Only PUBLIC entries are readable here. Other scopes and missing names both give Null,
        // where getVariable gives Undefined for a missing name.
        if (properties.containsKey(name)) {
            ZPEVariable prop = properties.get(name);
            if (prop.scope == YASSByteCodes.PUBLIC) {
                return prop.getValue();
            }
        }
        return new Null();
    }

    /**
     * A string representation of the object.
     *
     * @return A representation of this object.
     */
    public String toString() {
        // An _output function runs with this object as its parent, so names in its body resolve
        // against these properties.
        if (properties.containsKey("_output") && properties.get("_output").getValue() instanceof ZPEFunction) {
            ZPEFunction output = (ZPEFunction) properties.get("_output").getValue();
            output.parent = this;
            return output.run().toString();
        } else {
            int pos = 0;
            String values = "";

            for (Map.Entry<String, ZPEVariable> entry : properties.entrySet()) {
                if (entry.getValue().scope == YASSByteCodes.PUBLIC) {
                    values += entry.getKey();
                    if (pos + 1 != properties.keySet().size()) {
                        values += ", ";
                    }
                }
                pos++;
            }
            return id + " => {" + values + "}";
        }
    }

    /**
     * Prints the object beautified.
     *
     * @return A beautified string representation.
     */
    public String printBeautified() {
        int pos = 0;
        String values = "";

        // Only PUBLIC entries are listed, one per line.
        for (Map.Entry<String, ZPEVariable> entry : properties.entrySet()) {
            if (entry.getValue().scope == YASSByteCodes.PUBLIC) {
                values += ("  [" + entry.getKey() + "]");
                if (pos + 1 != properties.keySet().size()) {
                    values += Main.NEW_LINE;
                }
            }
            pos++;
        }
        return id + Main.NEW_LINE + "(" + Main.NEW_LINE + values + Main.NEW_LINE + ")";
    }


    /**
     * Adds a native method to the object.
     *
     * @param name The name of a new native method.
     * @param fun  The function.
     */
    public void addNativeMethod(String name, ZPENativeMethod fun) {
        // Native methods are always added as PUBLIC, replacing any existing entry of that name.
        properties.put(name, new ZPEVariable(name, fun, YASSByteCodes.PUBLIC, 0, this));
    }

    /**
     * Gets the runtime to which this structure belongs.
     *
     * @return The runtime.
     */
    protected YASSRuntimeInterpreter GetRuntime() {
        return ownerRuntime;
    }

    @Override
    public void SetRuntime(YASSRuntimeInterpreter runtime) {
        this.ownerRuntime = runtime;
    }

    /**
     * Gets the ID of this object.
     *
     * @return The name.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the name of this object.
     *
     * @param id The new name.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Removes a property from the object.
     *
     * @param name The name of the property to remove.
     */
    public void removeProperty(String name) {
        // Removal follows the same path as getVariable. It tries the object's own entry first,
        // then the parent, and the runtime's globals only when there is no parent. A name found
        // nowhere is ignored.
        if (properties.containsKey(name)) {
            properties.remove(name);
            properties.keySet().remove(name);
            return;
        } else {
            //pass it up the tree
            if (parent != null) {
                if (parent.hasVariable(name)) {

                }
                parent.removeProperty(name);
                return;
            } else {
                if (ownerRuntime.global_variable_exists(name)) {
                    ownerRuntime.remove_global_variable(name);
                    return;
                }
            }
        }
    }

    /**
     * Adds a property.
     *
     * @param name     The name of the property.
     * @param variable The property itself.
     */
    public void pushProperty(String name, ZPEVariable variable) {
        properties.put(name, variable);
    }

    /**
     * Sets a property of the object by name.
     *
     * @param name  The property name.
     * @param value The value of the property.
     */
    public void setVariable(String name, Object value) {
        // An empty name is ignored. An existing name keeps its scope and a new name gets PROTECTED.
        // Either way the entry is replaced with a new ZPEVariable rather than updated in place.
        if (!name.equals("")) {
            scope = YASSByteCodes.PROTECTED;
            if (hasVariable(name)) {
                scope = properties.get(name).scope;
            }
            pushProperty(name, new ZPEVariable(name, value, scope, 0, this));
        }
    }

    /**
     * Sets a variable within the structure, but with a specific scope.
     *
     * @param name  The name of the variable.
     * @param value The value of the variable.
     * @param scope The scope of the variable.
     */
    public void setVariable(String name, Object value, int scope) {
        // Unlike the two-argument form, this does not skip an empty name and overrides any
        // existing scope.
        pushProperty(name, new ZPEVariable(name, value, scope, 0, this));
    }

    /**
     * Gets a property of the object by name.
     *
     * @param name The name of the property.
     * @return The property.
     */
    public Object getVariable(String name) {
        // Lookup order is own properties, then the parent chain. Runtime globals are consulted
        // directly only by an object with no parent, and a name found nowhere gives Undefined.
        if (properties.containsKey(name)) {
            return properties.get(name).getValue();
        } else {
            //pass it up the tree
            if (parent != null) {
                return parent.getVariable(name);
            } else {
                if (ownerRuntime.global_variable_exists(name)) {
                    return ownerRuntime.get_global_variable(name);
                }
            }
        }
        return new Undefined();
    }

    /**
     * Checks if the structure contains a variable.
     *
     * @param key The variable name.
     * @return True if it does.
     */
    @Override
    public boolean hasVariable(String key) {
        // Checks only this object's own properties, not the parent or globals.
        return properties.containsKey(key);
    }

    /**
     * Construct the object.
     *
     * @param paramsAST The parameters.
     */
    void construct(FAST paramsAST) {
        // Without a _construct property, construction does nothing.
        if (properties.containsKey("_construct")) {
            Object var = properties.get("_construct").getValue();
            if (var instanceof ZPEFunction) {
                ZPEFunction constructor = (ZPEFunction) var;

                ArrayList<Object> params = ownerRuntime.GenerateParameters(paramsAST);
                Object[] parameters = params.toArray();

                // Passing more arguments than declared parameters raises an argument error. With
                // fewer, the later parameters keep whatever parameterMap already held for them.
                if (parameters.length > constructor.parameterNames.size()) {
                    ownerRuntime.ThrowArgumentError("Generate structure", constructor.parameterNames.size() + "");
                }

                for (int i = 0; i < parameters.length; i++) {
                    String name = constructor.parameterNames.get(i);
                    constructor.parameterMap.put(name, parameters[i]);
                }
                // The constructor body runs with this object as parent, so its assignments land on
                // the new object.
                constructor.parent = this;
                constructor.ownerRuntime = ownerRuntime;
                constructor.run();
            } else if (var instanceof ZPENativeMethod) {
                ZPENativeMethod constructor = (ZPENativeMethod) var;
                runNativeMethod(constructor, paramsAST);
            } else {
                ownerRuntime.ThrowInterpreterError("Type not function type found in object constructor.");
            }
        }
    }

    /**
     * Inherits properties from another object.
     *
     * @param id     The name of the object from which to inherit properties.
     * @param caller The calling function
     */
    void inherit(String id, ZPEFunction caller) {
        ZPEObject inherit = getStructure(id, caller);
        if (inherit == null) {
            ownerRuntime.ThrowInterpreterError("Structure \"" + id + "\" not found.");
        }

        // Properties already present win over inherited ones. Inherited entries are the same
        // ZPEVariable instances as in the source object, not copies, until a later set replaces
        // them.
        for (String var : inherit.properties.keySet()) {
            if (!properties.containsKey(var)) {
                pushProperty(var, inherit.properties.get(var));
            }
        }
    }

    /**
     * Serialises the object to a file.
     * @param file The file output.
     * @return True if successful.
     */
    boolean serialise(String file) {
        // Writing a file takes level 4, as the built-in objects' file methods do.
        if (Main.PERMISSION_LEVEL < 4) {
            ZPEException.ThrowPermissionError("serialise", "4");
        }

        try {
            FileOutputStream fout = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fout);

            SerialisableObject serialised = SerialiseObject(this);

            oos.writeObject(serialised);
            oos.close();
            return true;
        } catch (Exception e) {
            // A failed write reports an interpreter error and the method returns false.
            ownerRuntime.ThrowInterpreterError("Problem serialising object.");
        }
        return false;
    }

    /**
     * Gets the definition of the object.
     * @return The name of the object.
     */
    public String get_definition() {
        return id;
    }

    private SerialisableObject SerialiseObject(ZPEObject obj) {
        SerialisableObject serialised = new SerialisableObject();
        serialised.name = obj.id;
        for (String key : obj.properties.keySet()) {
            ZPEVariable var = obj.properties.get(key);
            // Each value is converted by GetValue, and the copied variable has a null parent.
            serialised.pushVariable(key, new ZPEVariable(key, GetValue(var.getValue()), null));
        }
        return serialised;
    }

    /**
     * Functions become a FUNCTION FAST node wrapping their code. Objects, lists and associative
     * arrays are rebuilt recursively, and Integer, Double, Boolean, String and Long pass through
     * unchanged. Any other value, including Null, Undefined and native methods, becomes null.
     */
    private Object GetValue(Object value) {
        Object output = null;

        if (value instanceof ZPEFunction) {
            FAST ast = new FAST();
            ast.left = ((ZPEFunction) value).code;
            ast.type = YASSByteCodes.FUNCTION;
            output = ast;
        }

        if (value instanceof ZPEObject) {
            output = SerialiseObject((ZPEObject) value);
        }

        if (value instanceof ZPEList) {
            ZPEList list = (ZPEList) value;
            ZPEList out = new ZPEList();
            for (Object item : list.toArray()) {
                if (item instanceof ZPEFunction || item instanceof ZPEObject || item instanceof ZPEList || item instanceof ZPEAssociativeArray) {
                    out.add(GetValue(item));
                } else {
                    out.add(item);
                }
            }
            output = out;
        }

        if (value instanceof ZPEAssociativeArray) {
            ZPEAssociativeArray array = (ZPEAssociativeArray) value;
            ZPEAssociativeArray out = new ZPEAssociativeArray();

            for (Object k : array.keySet()) {
                Object key = k;

                if (k instanceof ZPEFunction || k instanceof ZPEObject || k instanceof ZPEList || k instanceof ZPEAssociativeArray) {
                    key = GetValue(k);
                }

                Object v = array.get(k);
                if (v instanceof ZPEFunction || v instanceof ZPEObject || v instanceof ZPEList || v instanceof ZPEAssociativeArray) {
                    v = GetValue(v);
                }

                out.put(key, v);
            }
            output = out;
        }

        if (value instanceof Integer || value instanceof Double || value instanceof Boolean || value instanceof String || value instanceof Long) {
            output = value;
        }
        return output;
    }

    /**
     * Sets a value on a deep variable like obj->prop1->prop2
     *
     * @param node   The node itself.
     * @param v      The value to set.
     * @param caller The calling function
     * @return This, with the value set.
     */
    ZPEObject set_inner_value(FAST node, Object v, ZPEFunction caller) {
        // For a chain such as obj->a->b, the nested object is updated first and then stored back
        // under node.id, keeping that property's scope.
        if (node.next != null) {

            Object current = getVariable(node.id);
            if (current instanceof ZPEObject) {
            } else {
                ownerRuntime.ThrowInterpreterError("Type not structure or Object type found in accessor evaluation.");
            }
            ZPEObject zo = (ZPEObject) current;
            ZPEObject var = zo.set_inner_value(node.next, v, caller);
            setVariable(node.id, var);
        } else {
            Object output = v;
            String name = node.id;
            // INDEX_ACCESSOR is an indexed access
            if (node.type == YASSByteCodes.INDEX_ACCESSOR) {
                // Indexed writes target the container named by node.left. setIndex returns the
                // updated container, which is then stored whole.
                name = node.left.id;
                Object current = getVariable(name);
                Object index = ownerRuntime.get_value((FAST) node.value, this);
                output = HelperFunctions.setIndex(current, index, v);
            } else {
                output = v;
            }

            // Write rules: PUBLIC entries can be written by anyone. PROTECTED ones only when the
            // caller descends from this object, and PRIVATE only when the caller's parent is this
            // object. A refused write prints an error and leaves the value unchanged.
            if (properties.containsKey(name)) {
                int s = properties.get(name).scope;
                boolean set = false;
                if (s == YASSByteCodes.PUBLIC) {
                    set = true;
                } else {
                    if (s == YASSByteCodes.PROTECTED) {
                        if (caller.isDescendantOf(this)) {
                            set = true;
                        }
                    } else {
                        if (s == YASSByteCodes.PRIVATE && caller.parent == this) {
                            set = true;
                        } else {
                            returnValue = new Null();
                            Main.PrintError("The variable " + name + " is private and cannot be accessed.");
                        }
                    }
                }
                if (set) {
                    setVariable(name, output, properties.get(name).scope);
                }
            } else {
                // Assigning a name the object lacks creates it as PUBLIC.
                setVariable(name, output, YASSByteCodes.PUBLIC);
            }
        }
        return this;
    }

    @Override
    public Object GetReturnValue() {
        return returnValue;
    }

    /**
     * Gets the value of a variable, or null if it is private and the caller
     * does not belong to this object.
     *
     * @param name   The name of the variable.
     * @param caller The caller function.
     * @return The value.
     */
    private Object getVariableCheck(String name, ZPEFunction caller) {
        // Returns null when the property is missing, or is PRIVATE and the caller does not belong
        // to this object.
        if (caller.parent == this || properties.get(name) == null) {
        } else {
            if (properties.get(name).scope == YASSByteCodes.PRIVATE) {
                return null;
            }
        }
        return properties.get(name) == null ? null : properties.get(name).getValue();
    }

    /**
     * Checks to see if a function can be accessed by the caller.
     *
     * @param fun    The function being requested.
     * @param caller The caller.
     * @return True if it can be accessed.
     */
    private boolean canAccessFunction(ZPEFunction fun, ZPEFunction caller) {
        if (fun.scope == YASSByteCodes.PRIVATE) {
            if (caller.parent == this) {
                return true;
            } else {
                Main.PrintError("The function " + fun.name + " is private and cannot be accessed.");
                return false;
            }
        } else {
            if (fun.scope == YASSByteCodes.PROTECTED) {
                if (!caller.isDescendantOf(this) && !caller.isDescendantOf(ownerRuntime.globalFunction)) {
                    Main.PrintError("The function " + fun.name + " is protected and cannot be accessed.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether a property, possibly many levels down, can be resolved.
     *
     * @param node   The node itself.
     * @param caller The caller.
     * @return True if it can be resolved.
     */
    public boolean has_inner_value(FAST node, ZPEFunction caller) {
        // Intermediate segments must be ZPEObjects held directly in this object's properties.
        // Parents and globals are not searched.
        if (node.next != null) {
            if (!properties.containsKey(node.id)) {
                return false;
            }
            if (!(properties.get(node.id).getValue() instanceof ZPEObject)) {
                return false;
            }
            return ((ZPEObject) properties.get(node.id).getValue()).has_inner_value(node.next, caller);
        } else {
            // The last segment is resolved in full, so a trailing function call actually runs and
            // changes returnValue. Any exception counts as unresolvable.
            try{
            if (get_inner_value(node, caller) == null) {
                return false;
            } 
            } catch (Exception e) {
            return false;
            }
            return true;
        }
    }

    /**
     * Gets a property, possibly many levels down like obj->prop->prop
     *
     * @param node   The node itself.
     * @param caller The caller.
     * @return The value.
     */
    public ZPENativeMethodContainer get_inner_value(FAST node, ZPEFunction caller) {
        // NAME is a function call, LAMBDA_CALL a call through a further node
        if (node.type == YASSByteCodes.NAME || node.type == YASSByteCodes.LAMBDA_CALL) {
            if (node.type == YASSByteCodes.NAME) {
                // These built-in names are checked before properties, so a property with one of
                // these names cannot be called through this path. The built-ins that take an
                // argument read params.get(0) and need at least one.
                if (node.id.equals("inherit")) {
                    ArrayList<Object> params = ownerRuntime.GenerateParameters((FAST) node.value);

                    inherit(params.get(0).toString(), caller);
                    returnValue = new Undefined();
                    return this;
                } else if (node.id.equals("serialise")) {
                    ArrayList<Object> params = ownerRuntime.GenerateParameters((FAST) node.value);

                    serialise(params.get(0).toString());
                    returnValue = new Undefined();
                    return this;
                } else if (node.id.equals("get_definition")) {
                    returnValue = get_definition();
                    return this;
                } else if (node.id.equals("get_properties")) {
                    // Lists every property name, whatever its scope.
                    ZPEList list = new ZPEList();
                    for (String name : properties.keySet()) {
                        list.add(name);
                    }
                    returnValue = list;
                    return this;
                } else if (node.id.equals("has_function")) {
                    ArrayList<Object> params = ownerRuntime.GenerateParameters((FAST) node.value);
                    if (properties.containsKey(params.get(0).toString())) {
                        ZPEVariable variable = properties.get(params.get(0).toString());
                        if (variable.getValue() instanceof ZPEFunction) {
                            ZPEFunction f = (ZPEFunction) variable.getValue();

                            try {
                                returnValue = canAccessFunction(f, caller);
                            } catch (RuntimeException e) {
                                returnValue = false;
                            }
                            return this;
                        }
                    }

                    // Native methods and inaccessible or missing names all give false.
                    returnValue = false;
                    return this;
                }
            }

            Object v = null;
            if (node.type == YASSByteCodes.LAMBDA_CALL) {
                // For LAMBDA_CALL the function name sits on node.left.
                v = getVariableCheck(node.left.id, caller);
            } else {
                v = getVariableCheck(node.id, caller);
            }

            if (v instanceof ZPEFunction) {
                ZPEFunction fun = (ZPEFunction) v;
                // Binding the function to this object lets its body see these properties.
                fun.parent = this;

                boolean accessible = true;
                // Only direct calls (NAME) go through the access check.
                if (node.type == YASSByteCodes.NAME) {
                    accessible = canAccessFunction(fun, caller);
                }

                if (accessible) {
                    ArrayList<Object> params = ownerRuntime.GenerateParameters((FAST) node.value);
                    // Arguments bind by position into a fresh run. Extra arguments are dropped, and
                    // unfilled parameters take their defaults.
                    Object value = ownerRuntime.run_function(fun, params);
                    // An index after the call, as in obj->f()[i], is applied to the result. The
                    // index is evaluated in the current function, not in this object.
                    if (node.left != null && node.left.type == YASSByteCodes.INDEX_ACCESSOR) {
                        Object index = ownerRuntime.get_value((FAST) node.left.value, ownerRuntime.getCurrentFunction());
                        value = HelperFunctions.getIndex(value, index);
                    }
                    returnValue = value;
                }
            } else {
                if (v instanceof ZPENativeMethod) {
                    ZPENativeMethod fun = (ZPENativeMethod) v;
                    runNativeMethod(fun, (FAST) node.value);
                } else {
                    ownerRuntime.ThrowInterpreterError("Type not ZPEFunction type found in accessor evaluation.");
                }
            }
        } else {
            Object current = null;
            if (node.type == YASSByteCodes.INDEX_ACCESSOR) {
                Object variable = ownerRuntime.get_value(node.left, this);
                Object index = ownerRuntime.get_value((FAST) node.value, this);

                returnValue = HelperFunctions.getIndex(variable, index);

            } else {
                // A name the object lacks is read through getVariable, as a public one.
                int s = properties.containsKey(node.id) ? properties.get(node.id).scope : YASSByteCodes.PUBLIC;

                boolean giveBack = false;
                if (s == YASSByteCodes.PUBLIC) {
                    giveBack = true;
                } else {
                    if (s == YASSByteCodes.PROTECTED) {
                        // Reads of PROTECTED entries are also allowed from anything under the runtime's
                        // global function, which set_inner_value does not allow for writes.
                        if (caller.isDescendantOf(this) || caller.isDescendantOf(ownerRuntime.globalFunction)) {
                            giveBack = true;
                        } else {
                            returnValue = new Null();
                            Main.PrintError("The variable " + node.id + " is protected and cannot be accessed.");
                        }
                    } else {
                        if (s == YASSByteCodes.PRIVATE && caller.parent == this) {
                            giveBack = true;
                        } else {
                            returnValue = new Null();
                            Main.PrintError("The variable " + node.id + " is private and cannot be accessed.");
                        }
                    }
                }

                if (giveBack) {
                    current = getVariable(node.id);
                    if (node.type == YASSByteCodes.INDEX_ACCESSOR) {
                        Object index = ownerRuntime.get_value((FAST) node.value, this);
                        Object output = HelperFunctions.getIndex(current, index);
                        returnValue = output;
                    } else {
                        returnValue = current;
                    }
                }
            }
        }

        // Further segments require the value just produced to be an object. The final result is
        // taken from the innermost object's returnValue.
        if (node.next != null) {
            Object current = returnValue;
            if (current instanceof ZPEObject) {
            } else {
                ownerRuntime.ThrowInterpreterError("Type not structure or Object type found in accessor evaluation.");
            }

            ZPENativeMethodContainer zo = (ZPENativeMethodContainer) current;
            zo = zo.get_inner_value(node.next, caller);
            // Only a property is stored back: a method keeps its function.
            if (node.type != YASSByteCodes.NAME && node.type != YASSByteCodes.LAMBDA_CALL) {
                setVariable(node.id, zo);
            }
            returnValue = zo.GetReturnValue();
            return this;
        }
        return this;
    }

    @Override
    public ZPEVariable getRawVariable(String name) {
        // Looks only at own properties, and returns null rather than Undefined when the name is
        // absent.
        if (hasVariable(name)) {
            return properties.get(name);
        }
        return null;
    }

    /**
     * Gets a function by name from a function object
     *
     * @param id The id of the function.
     * @return The function.
     */
    public ZPEFunction getFunction(String id) {
        // Only ZPEFunction values count here. A native method of that name is passed over and the
        // search continues up the parents, and globals are never searched.
        if (properties.containsKey(id)) {
            Object v = properties.get(id).getValue();
            if (v instanceof ZPEFunction) {
                return (ZPEFunction) v;
            }
        }

        if (parent != null) {
            if (parent instanceof ZPEFunction) {
                ZPEFunction p = (ZPEFunction) parent;
                return p.getFunction(id);
            } else if (parent instanceof ZPEObject) {
                ZPEObject p = (ZPEObject) parent;
                return p.getFunction(id);
            }
        }
        return null;
    }

    @Override
    public ZPEVariableContainer getParent() {
        return parent;
    }

    /**
     * A fresh parameter map is built for each call. Arguments bind by position and extras are
     * dropped.
     */
    private void runNativeMethod(ZPENativeMethod fun, FAST node) {
        ArrayList<Object> params = ownerRuntime.GenerateParameters(node);

        int i = 0;
        HashMap<String, Object> parameterMap = new HashMap<>();

        for (String k : fun.ParameterNames()) {
            if (i < params.size()) {
                parameterMap.put(k, params.get(i));
            } else {
                break;
            }
            i++;
        }

        // Below the required permission level the method is not run. The result is Undefined and
        // no error is raised.
        if (Main.PERMISSION_LEVEL >= fun.RequiredPermissionLevel()) {
            returnValue = fun.MainMethod(parameterMap, this);
        } else {
            returnValue = new Undefined();
        }
    }
}
