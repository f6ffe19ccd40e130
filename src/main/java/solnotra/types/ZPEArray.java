package solnotra.types;

import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;

/**
 * The ZPEArray class is use for ZPL arrays
 * <code>
 * int x = [1];
 * int x = ['A'];
 * </code>
 *
 *
 */
public class ZPEArray extends ZPEList {

    private static final long serialVersionUID = -2557413559037569547L;

    private byte dataType = -1;

    /**
     * Copies the given list's items in order into this array.
     */
    public ZPEArray(final ZPEList list) {
        //Straight update to the list
        for (Object o : list.items) {
            add(o);
        }
    }

    /**
     * dataType comes from default_value. With size 0 it stays -1, so the first set decides it.
     */
    public ZPEArray(final Object default_value, long size) {
        //Straight update to the list
        for (long i = 0; i < size; i++) {
            dataType = YASSRuntimeInterpreter.getDataType(default_value);
            items.add(default_value);
        }
    }

    /**
     * The first element set fixes dataType. A later element of another type prints an error,
     * leaves the slot unchanged and returns the backing list instead of the old element.
     */
    @Override
    public Object set(final int index, final Object element) {

        final byte type = YASSRuntimeInterpreter.getDataType(element);
        if (dataType == -1) {
            dataType = type;
        } else if (dataType != type) {
            Main.PrintError("Data type in array not valid.");
            return items;
        }
        return items.set(index, element);
    }

    /**
     * The new list holds the same element references but does not keep the type rule.
     */
    public ZPEList toList() {
        final ZPEList l = new ZPEList();
        l.items.addAll(items);
        return l;
    }

    public byte getDataType() {
        return dataType;
    }

}
