package solnotra.types;

/**
 * The ZPEType class is the base class for all YASSRuntime 'fancy' types such as classes and arrays
 *
 *
 */
public class ZPEType {

    /**
     * Creates a new ZPEType object
     */
    public ZPEType() {

    }
}
