/*
 * Wraps a HashMap as an interpreter value: it serves as a Java Map, iterates over its keys,
 * answers indexing through GetIndex and runs method calls through function_call. function_call
 * stores its result in returnValue, which the caller then reads with GetReturnValue, and its get,
 * put and remove branches need SetParent to have set zx first, because they build their parameters
 * through it. Key order follows the HashMap and is not fixed.
 */
package solnotra.types;

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.interfaces.ZPEChainableMethodContainer;
import solnotra.zpe.interfaces.ZPEIndexableElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The ZPEAssociativeArray stores an unordered list of keys and values
 * <code>
 * $x = []
 * $x["String"] = "Other string"
 * out($x["String"])
 * </code>
 *
 *
 */
public class ZPEAssociativeArray extends ZPEType implements Iterable<Object>, Serializable, Map, ZPEChainableMethodContainer, ZPEIndexableElement {

    private static final long serialVersionUID = 332479554659616391L;

    private HashMap<Object, Object> values = new HashMap<>();
    /**
     * Starts as a Null object, so GetReturnValue gives Null before any call, and a call with an
     * unhandled name leaves the previous result in place.
     */
    private Object returnValue = new Null();

    //Main parent
    YASSRuntimeInterpreter zx;

    @Override
    public void SetParent(YASSRuntimeInterpreter parent) {
        zx = parent;
    }

    @Override
    public Set<Object> keySet() {
        return values.keySet();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return values.entrySet();
    }

    /**
     * Copies every entry of the other array into this one, overwriting the value of any key both
     * arrays hold.
     */
    public void putAll(ZPEAssociativeArray other) {
        values.putAll(other.values);
    }

    @Override
    public boolean containsKey(final Object key) {
        return values.containsKey(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Object get(Object key) {
        return values.get(key);
    }

    /**
     * Adopts the given map as the backing store without copying it, so later changes made through
     * either one are shared.
     */
    public void fromMap(HashMap<Object, Object> map) {
        values = map;
    }

    /**
     * Joins entries as key=>value separated by ", ", so a and b mapped to 1 and 2 give "[a=>1,
     * b=>2]" in HashMap order, and an empty array gives "[=>]".
     */
    @Override
    public String toString() {
        String out = "[";
        int i = 0;
        final int count = values.keySet().size();
        if (count > 0) {
            for (Map.Entry<Object, Object> e : values.entrySet()) {
                if (i == (count - 1)) {
                    out += e.getKey() + "=>" + e.getValue();
                } else {
                    out += e.getKey() + "=>" + e.getValue() + ", ";
                }

                i++;
            }
        } else {
            out += "=>";
        }

        out += "]";

        return out;
    }

    @Override
    public Iterator<Object> iterator() {
        // Iteration yields keys only; values are reached through get.
        return values.keySet().iterator();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        return values.containsValue(value);
    }

    @Override
    public Object put(Object key, Object value) {
        return values.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return values.remove(key);
    }

    @Override
    public void putAll(Map m) {
        values.putAll(m);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public Collection values() {
        return values.values();
    }

    @Override
    public Object GetReturnValue() {
        return returnValue;
    }

    /**
     * Only node type NAME is handled. put and remove set the return value to this array so calls can
     * chain. get on a missing key gives null, unlike GetIndex. to_string uses HashMap's "{k=v}"
     * form, not toString above.
     */
    @Override
    public ZPEChainableMethodContainer function_call(FAST node) {
        //Node type NAME is a function call
        if (node.type == YASSByteCodes.NAME) {
            if (node.id.equals("length")) {
                returnValue = values.size();
                return this;
            } else if (node.id.equals("get")) {
                // put reads two arguments, key then value, while get and remove read only the
                // first.
                ArrayList<Object> params = zx.GenerateParameters((FAST) node.value);
                returnValue = values.get(params.get(0));
                return this;
            } else if (node.id.equals("put")) {
                ArrayList<Object> params = zx.GenerateParameters((FAST) node.value);
                put(params.get(0), params.get(1));
                returnValue = this;
                return this;
            } else if (node.id.equals("remove")) {
                ArrayList<Object> params = zx.GenerateParameters((FAST) node.value);
                remove(params.get(0));
                returnValue = this;
                return this;
            } else if (node.id.equals("to_string")) {
                returnValue = values.toString();
                return this;
            }
        }
        // Unrecognised names and nodes that are not NAME leave returnValue unchanged.
        return this;
    }

    @Override
    public Object GetIndex(final Object index) {
        // containsKey is checked instead of testing get for null, so a key stored with a null
        // value returns null here, while an absent key returns a new Null object.
        if (values.containsKey(index)) {
            return values.get(index);
        }
        return new Null();
    }

    public Map<?, ?> toMap() {
        // Returns the backing HashMap itself, so changes made through it change this array.
        return values;
    }
}
