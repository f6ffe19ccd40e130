package solnotra.types;

import java.io.Serializable;

/**
 * The undefined variable type is an undefined value in a variable
 *
 *
 */
public class Undefined implements Serializable {
    private static final long serialVersionUID = -7474590385454347914L;

    /**
     * Unlike Null and UndefinedPath, this has no "!" prefix and does not extend ZPEType.
     */
    @Override
    public String toString() {
        return "undefined";
    }
}
