/*
 * Adds insertion order to the associative array by keeping a keys list beside the inherited
 * HashMap; put, putAll, remove and clear update both, while keySet and toString walk the list
 * instead of the map.
 */
package solnotra.types;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ZPE array that is in a specific order
 * <code>
 * $x = (>)
 * $x["String"] = "Other string"
 * $x["Here"] = "Here string"
 * out($x)
 * </code>
 *
 *
 */
public class ZPEOrderedAssociativeArray extends ZPEAssociativeArray {
    private static final long serialVersionUID = 9107496415773122898L;
    private ArrayList<Object> keys = new ArrayList<>();

    @Override
    public Object put(Object key, Object value) {
        // A key put again keeps its first position and only its value changes: putting a, b, then
        // a again leaves the order a, b.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(ZPEAssociativeArray other) {
        for (Object key : other.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
            // super.put is called directly because the key has already been recorded just above.
            super.put(key, other.get(key));
        }
    }

    public Object[] keys() {
        // Returns a new array copy of the key list, in insertion order.
        return keys.toArray();
    }

    /**
     * Returns a fresh LinkedHashSet in insertion order; changes to it do not reach the array.
     */
    @Override
    public Set<Object> keySet() {
        Set<Object> hSet = new LinkedHashSet<>();
        for (Object k : keys) {
            hSet.add(k);
        }
        return hSet;
    }

    @Override
    public String toString() {
        String out = "[";
        int i = 0;
        // The count comes from the backing map, so the last entry, written without a trailing ",
        // ", is found by its position in keys.
        final int count = super.keySet().size();
        if (count > 0) {
            for (Object x : keys) {
                if (i == (count - 1)) {
                    out += x + "=>" + super.get(x);
                } else {
                    out += x + "=>" + super.get(x) + ", ";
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
    public Object remove(Object key) {
        keys.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }
}
