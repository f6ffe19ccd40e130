package solnotra.types;

import java.io.Serializable;

/**
 * Null is a variable type that represents a null value
 *
 *
 */
public class Null extends ZPEType implements Serializable {

    private static final long serialVersionUID = 6450350525932836154L;

    /**
     * The "!" prefix sets a Null apart from the text "null" when printed inside containers.
     */
    @Override
    public String toString() {
        return "!null";
    }
}
