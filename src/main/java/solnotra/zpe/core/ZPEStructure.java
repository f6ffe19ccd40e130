package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEVariableContainer;

/**
 * The type which represents a structure.
 */
public class ZPEStructure extends ZPEObject {

    private static final long serialVersionUID = -3219119018967043310L;

    protected ZPEStructure(YASSRuntimeInterpreter runtime, ZPEVariableContainer parent, String name) {
        super(runtime, parent, name);
    }


    /**
     * Constructs the structure.
     * @param name The structure name.
     * @param parent The parent.
     * @param module The module ID
     */
    protected ZPEStructure(YASSRuntimeInterpreter runtime, ZPEVariableContainer parent, String name, int module) {
        super(runtime, parent, name);
    }

    /**
     * Pushes a property to the structure. Only properties that already exist can be set.
     * @param name The name of the property.
     * @param variable The value of the property.
     */
    public void pushProperty(String name, ZPEVariable variable) {
        // Only names already present can be replaced. setVariable on a new name, set_inner_value
        // creating a field, and inherit, which only adds missing names, therefore just print a
        // warning here.
        if (hasVariable(name)) {
            properties.put(name, variable);
        } else {
        	Main.PrintWarning("Attempted to access undefined property of object " + name);
        }
    }
}
