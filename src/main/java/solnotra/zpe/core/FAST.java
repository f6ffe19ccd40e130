package solnotra.zpe.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A node of the syntax tree that YASSCompiler builds and the runtime walks. The meaning of each
 * field depends on the node's type: left, middle and value hold the parts of the node and next the
 * following node in a chain.
 */
public class FAST implements Serializable {

	private static final long serialVersionUID = 3318021962640373164L;
	public byte type;
	public String id = "";
	public Object value;
	public FAST left, middle, next;
	public byte scope;
	public byte return_type;
	public Object documentation;

	/**
	 * A deep copy of this node and every node under it, so that the copy can be rewritten without
	 * touching the original.
	 */
	public FAST copy() {
		FAST c = new FAST();
		c.type = type;
		c.id = id;
		c.scope = scope;
		c.return_type = return_type;
		c.documentation = documentation;
		c.value = copyValue(value);
		c.left = left == null ? null : left.copy();
		c.middle = middle == null ? null : middle.copy();
		c.next = next == null ? null : next.copy();
		return c;
	}

	private static Object copyValue(Object v) {
		if (v instanceof FAST) {
			return ((FAST) v).copy();
		}
		if (v instanceof Map) {
			Map<Object, Object> m = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				m.put(e.getKey(), copyValue(e.getValue()));
			}
			return m;
		}
		return v;
	}
}
