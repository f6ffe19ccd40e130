package solnotra.zpe.core;

import solnotra.types.Undefined;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.io.Serializable;

/**
 This class is used to represent a variable in ZPE and YASS.

 The class contains the string representation of the variable name, the container that it belongs to and its value.
 */
public class ZPEVariable implements Serializable {


    /**
     The serial version UID, used for serialisation.
     */
    private static final long serialVersionUID = -7526524098580761221L;

    /**
     The container which is the parent
     */
    public ZPEVariableContainer parent;

    /**
     The string ID used by the variable
     */
    public String id = "";

    /**
     True if this is an import from a module
     */
    boolean imported = false;

    /**
     The scope of this variable.
     */
    byte scope = 0;

    /**
     The module if this is an import of that sort.
     */
    int module = 0;


    /**
     The value that the variable holds.
     */
    private Object value = null;


    /**
     Creates a new ZPE variable, using an ID, a container and a value.
     @param id The ID of the variable to use
     @param value The value of the variable to use
     @param container The parent container that contains this variable.
     */
    public ZPEVariable(String id, Object value, ZPEVariableContainer container) {
        this.value = value;
        this.parent = container;
        this.id = id;
    }

    /**
     Creates a new ZPE variable, using an ID, a container and a value.
     @param id The ID of the variable to use.
     @param value The value of the variable to use.
     @param scope The scope of the variable.
     @param module The module belonging to this variable.
     @param container The container in which it belongs.
     */
    public ZPEVariable(String id, Object value, int scope, int module, ZPEVariableContainer container) {
        this.value = value;
        this.scope = (byte) scope;
        this.module = module;
        this.parent = container;
        this.id = id;
    }

    /**
     Sets the value of the variable and the variable in the parent.
     @param v The value to set the variable to.
     */
    public void setValue(Object v) {
        this.value = v;
        parent.setVariable(id, v);
    }

    /**
     Gets the value from the variable.
     @return The value that the variable holds.
     */
    public Object getValue() {
        return this.value;
    }

    /**
     Gets the string value of the variable.
     @return The string representation of this object, and its current value.
     */
    public String toString() {
        return value.toString();
    }


    /**
     Gets the data type of the variable.
     @return The data type of the variable that is passed in, using the {@link YASSRuntimeInterpreter#getDataType(Object)} command.
     */
    public int get_type() {
        return YASSRuntimeInterpreter.getDataType(value);
    }

    /**
     Returns true if the value of this variable is undefined.
     @return True is this variable has an undefined value, or false otherwise.
     */
    public boolean is_undefined(){
        return this.value instanceof Undefined;
    }
}
