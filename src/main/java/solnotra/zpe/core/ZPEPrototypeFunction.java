/*
 * Plain holder for a function definition's fields, with no behaviour of its own; each field starts
 * empty, zero, false or null.
 */
package solnotra.zpe.core;

import java.util.ArrayList;

/**
 * A prototype of a function definition.
 */
class ZPEPrototypeFunction {
    public boolean isAnonymous = false;
    public String name = "";
    public FAST code = null;
    public int scope = 0;
    public int module = 0;
    public boolean threaded = false;
    /**
     * Package-private unlike the other fields, and starts as an empty list rather than null.
     */
    ArrayList<String> parameterNames = new ArrayList<String>();
}
