package solnotra.zpe.core;

import java.io.Serializable;
import java.util.HashMap;

class SerialisableObject implements Serializable {

    private static final long serialVersionUID = 1194033694894330541L;
    String name = "";
    HashMap<String, ZPEVariable> variables = new HashMap<String, ZPEVariable>();

    /**
     * Stores a variable, lower-casing its name when case insensitivity is on
     *
     * @param n The variable name
     * @param v The variable
     */
    public void pushVariable(String n, ZPEVariable v) {
        if (Main.CASE_INSENSITIVE) {
            n = n.toLowerCase();
        }
        // With case insensitivity on, names differing only by case share one key. A later put
        // replaces the earlier variable.
        variables.put(n, v);
    }
}
