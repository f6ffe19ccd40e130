/*
 * Refers to a variable by name inside a function. Every read and write goes through that function
 * at the time of the call, so the reference follows later changes to the variable.
 */
package solnotra.zpe.core;

import solnotra.types.ZPEType;

import java.io.Serializable;

public class ZPEVariableReference extends ZPEType implements Serializable {

    /**
     * The serial version UID is required for serialisation.
     */
    private static final long serialVersionUID = 9169417100172117983L;

    ZPEFunction f = null;
    String id = "";
    boolean hasBeenSet = false;

    ZPEVariableReference(ZPEFunction parent, String id){
        this.f = parent;
        this.id = id;
    }

    public Object getValue(){
        return f.getVariable(id);
    }

    public void setValue(Object v){
        // Records that a write happened; nothing here resets it.
        hasBeenSet = true;
        f.setVariable(id,v);
    }
    public String toString(){
        return getValue().toString();
    }
}
