package solnotra.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The ZPEList class is used for YASS lists
 * <code>
 * $x = [1, 2, 3]
 * out($x[0])
 * </code>
 *
 *
 */
public class ZPEList extends ZPEType implements List<Object>, Serializable {

    private static final long serialVersionUID = 4188931625472357326L;

    /**
     * The backing store. ZPEArray reaches it directly to bypass its own type rule.
     */
    protected ArrayList<Object> items = new ArrayList<>();

    /**
     * Creates a new empty ZPEList
     */
    public ZPEList() {

    }

    /**
     * Replaces the contents of this list with a copy of the given list's items, in order.
     *
     * @param list The items to copy in.
     */
    public void fromArrayList(ArrayList<Object> list) {
        items.clear();
        items.addAll(list);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return items.toArray(a);
    }

    @Override
    public boolean add(Object e) {
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Object> c) {
        return items.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Object> c) {
        return items.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return items.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return items.retainAll(c);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    /**
     * Replaces the element at index and returns the element that was there.
     */
    @Override
    public Object set(int index, Object element) {
        return items.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        items.add(index, element);
    }

    @Override
    public Object remove(int index) {
        return items.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return items.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return items.lastIndexOf(o);
    }

    @Override
    public ListIterator<Object> listIterator() {
        return items.listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        return items.listIterator(index);
    }

    /**
     * Returns a live view of the backing list, as ArrayList.subList does.
     */
    @Override
    public List<Object> subList(int fromIndex, int toIndex) {
        return items.subList(fromIndex, toIndex);
    }

    /**
     * Equal to any List holding equal elements in the same order, as the List contract asks.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        return items.equals(o);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * The format is "[v1, v2, v3]", and an empty list prints "[]". Each item prints with its own
     * toString, so text shows without quotes, matching ZPEAssociativeArray.
     */
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("[");
        int i = 0;
        for (Object o : items) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(o);
            i++;
        }

        out.append("]");

        return out.toString();
    }
}
