package solnotra.types;

import java.io.Serializable;

/**
 * ZPEPair is an object that is used to hold variable name and relative values
 * together
 *
 *
 */
public class ZPEPair extends ZPEType implements Serializable {

    private static final long serialVersionUID = 8457939051691234204L;

    /**
     * The name of the variable as registered in the runtime
     */
    String n;
    /**
     * The value of the variable
     */
    Object v;

    /**
     * Creates a new ZPEPair object
     * @param name The name of the variable
     * @param value The value of the variable
     */
    public ZPEPair(String name, Object value) {
        n = name;
        v = value;
    }
    
    /**
     * Integer names are stored as decimal text, e.g. 3 becomes "3".
     */
    public ZPEPair(int name, Object value) {
        n = name + "";
        v = value;
    }

    /**
     * Gets the value stored within
     * @return The Object that is the value of the variable
     */
    public Object getValue() {
        return v;
    }

    /**
     * Get the name of the variable
     * @return The name of the variable
     */
    public String getName() {
        return n;
    }

    @Override
    public String toString() {
        // The value must not be null, or calling toString on it throws.
        return n + " => " + v.toString();
    }
}
