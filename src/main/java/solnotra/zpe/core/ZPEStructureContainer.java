package solnotra.zpe.core;

import solnotra.types.ZPEType;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A container for structures in ZPE and YASS.
 */
public abstract class ZPEStructureContainer extends ZPEType implements ZPEVariableContainer {

    /**
     * The map storing the structures in this container
     */
    Map<String,ZPEStructure> structureMap = new HashMap<>();
    /**
     * The map storing the prototype structures in this container
     */
    Map<String,PrototypeStructure> prototypeStructureMap=new HashMap<>();

    /**
     * The owner runtime
     */
    protected YASSRuntimeInterpreter ownerRuntime;

    /**
     * Gets a structure (and parse as necessary if this is the first time) from the name of the structure passed in.
     *
     * @param id     The name of the structure to get
     * @param caller The calling function to check scope for non-built-in structures
     * @return The structure that is required
     */
    public ZPEObject getStructure(String id, ZPEFunction caller) {

        if (!hasStructure(id)) {
            //check scope
            ZPEStructureContainer current = this;
            while (true) {
                if(current.hasStructure(id)){
                    break;
                }

                if (current.getParent() != null) {
                    current = (ZPEStructureContainer) current.getParent();
                } else {
                    if (Main.BUILT_IN_STRUCTURES.containsKey(id)) {
                        return getBuiltInStructure(id);
                    }
                    return null;
                }
            }

            if(current.hasStructure(id)){
                return current.getStructure(id, caller);
            }

        }

        if (!id.equals("object") && prototypeStructureMap.containsKey(id)) {

            //copy the global function and then run it as a YASS script to get a list of results. These results are then stored in the properties map
            ZPEStructure structure = new ZPEStructure(ownerRuntime, this, id);
            YASSRuntimeInterpreter temp = new YASSRuntimeInterpreter();
            PrototypeStructure struct = prototypeStructureMap.get(id);
            structure.scope = (byte) struct.access;
            //check scope (PUBLIC is accessible from anywhere)
            if (structure.scope != YASSByteCodes.PUBLIC) {
                if (structure.scope == YASSByteCodes.PRIVATE) {
                    if (!caller.isDescendantOf(this)) {
                        Main.PrintError("The structure " + id + " is private and cannot be accessed.");
                        return null;
                    }
                }else if (structure.scope == YASSByteCodes.PROTECTED) {
                    if (!caller.isDescendantOf(this) && !caller.isDescendantOf(ownerRuntime.globalFunction)) {
                        Main.PrintError("The structure " + id + " is private and cannot be accessed.");
                        return null;
                    }
                }
            }
            if (struct.code != null) {
                temp.global_traverse(struct.code.copy());
            } else {
                ownerRuntime.ThrowInterpreterError("Empty structure was created.");
            }
            //copy the functions, variables and structs into the structure
            for (String key : temp.globalFunction.functionMap.keySet()) {
                ZPEFunction func = temp.globalFunction.functionMap.get(key);
                func.parent = structure;
                func.ownerRuntime = structure.GetRuntime();
                structure.properties.put(key, new ZPEVariable(key, func, structure));
            }
            for (String key : temp.get_global_variable_keyset()) {
                ZPEVariable variable = temp.globalFunction.variableMap.get(key);
                structure.properties.put(key, new ZPEVariable(key, variable.getValue(), variable.scope, variable.module, structure));
            }
            for (String key : temp.globalFunction.prototypeStructureMap.keySet()) {
                PrototypeStructure prototype = temp.globalFunction.prototypeStructureMap.get(key);
                structure.prototypeStructureMap.put(key, prototype);
            }

            if (!struct.inherits.equals("")) {
                ZPEObject inherit = getStructure(struct.inherits, caller);
                if (inherit == null) {
                    ownerRuntime.ThrowInterpreterError("Structure \"" + struct.inherits + "\" not found.");
                }
                for (String propertyName : inherit.properties.keySet()) {
                    if (!structure.properties.containsKey(propertyName)) {
                        structure.properties.put(propertyName, inherit.properties.get(propertyName));
                    }
                }
            }

            return structure;

        }
        else {
            if (Main.BUILT_IN_STRUCTURES.containsKey(id)) {
                try {
                    return getBuiltInStructure(id);
                } catch (Exception e) {
                    System.err.println("No such object \"" + id + "\" found.");
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Get whether the structure named exists in the container.
     *
     * @param key The name to pass in
     * @return True if the structure is present, or false otherwise
     */
    public boolean hasStructure(String key) {
        return prototypeStructureMap.containsKey(key);
    }

    @Override
    public Object getParentObject() {
        if (getParent() != null) {
            if (getParent() instanceof ZPEObject) {
                return getParent();
            }
            return getParent().getParentObject();
        }
        return false;
    }

    /**
     * Generates a structure from syntax
     *
     * @param structure_tree The structure tree to use
     * @param caller         The calling function
     * @return The structure
     */
    public ZPEObject generateStructure(FAST structure_tree, ZPEFunction caller) {
        ZPEObject out = getStructure(structure_tree.id, caller);
        if (out == null) {
            ownerRuntime.ThrowInterpreterError("Structure \"" + structure_tree.id + "\" not found.");
        }
        out.construct((FAST) structure_tree.value);
        return out;
    }

    /**
     * Gets whether this node is a descendant of an element.
     *
     * @param container The container in question
     * @return True if this node is a descendant of that element
     */
    public boolean isDescendantOf(ZPEVariableContainer container) {
        ZPEVariableContainer cur = this;

        while (cur != null) {
            if (cur == container) {
                return true;
            }
            cur = cur.getParent();
        }
        return false;
    }

    /**
     * Creates a new instance of a built-in structure and returns a reference
     *
     * @param id The name of the instance to get
     * @return The built in structure that is required
     */
    private ZPEObject getBuiltInStructure(String id) {
        try {
            Class<?> structureClass = Main.BUILT_IN_STRUCTURES.get(id);
            Constructor constructor = structureClass.getConstructor(YASSRuntimeInterpreter.class, ZPEVariableContainer.class);
            return (ZPEObject) constructor.newInstance(ownerRuntime, this);
        } catch (Exception e) {
            System.err.println("No such object \"" + id + "\" found.");
        }
        return null;
    }

    /*VARIABLE CONTAINER COMPLIANCE*/
    @Override
    public abstract Object getVariable(String name);

    @Override
    public abstract void setVariable(String name, Object value);

    @Override
    public abstract void pushProperty(String name, ZPEVariable value);

    @Override
    public abstract void removeProperty(String name);

    @Override
    public abstract boolean hasVariable(String key);

    @Override
    public abstract ZPEVariable getRawVariable(String name);

    @Override
    public abstract ZPEVariableContainer getParent();
}
