package solnotra.types;

/**
 * The undefined path is a variable type that represents a path that doesn't exist
 *
 *
 */
public class UndefinedPath extends ZPEType {

    /**
     * Not Serializable, unlike Null.
     */
    @Override
    public String toString() {
        return "!undefined_path";
    }
}
