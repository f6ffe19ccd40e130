package solnotra.zpe.core;

import java.io.Serializable;

class PrototypeStructure implements Serializable {

    /**
     * Changing this value stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = 4408064178506526528L;
    String name = "";
    FAST code = null;
    int access = 0;
    /**
     * module is not set by the constructor and stays -1 unless it is assigned later.
     */
    int module  = -1;

    /**
     * The name of the inherited prototype or class
     */
    String inherits = "";

    /**
     * The constructor
     *
     * @param name    The name of the the prototype or class
     * @param code    The FAST code that builds the pototype or class
     * @param access   The access level
     * @param inherits The name of the inherited prototype or class
     */
    public PrototypeStructure(String name, FAST code, int access, String inherits) {
        this.name = name;
        this.code = code;
        this.access = access;
        this.inherits = inherits;
    }
}
