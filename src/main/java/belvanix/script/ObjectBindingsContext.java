package belvanix.script;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named objects of the scripts: one map that every thread sees, safe to read while another
 * thread writes.
 */
public class ObjectBindingsContext {

	private final Map<String, Object> objects = new ConcurrentHashMap<>();

	/**
	 * A null object removes the name.
	 */
	public void put(String id, Object obj) {
		if (obj == null) {
			objects.remove(id);
		} else {
			objects.put(id, obj);
		}
	}

	public Object get(String id) {
		return objects.get(id);
	}

	public Object remove(String id) {
		return objects.remove(id);
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return objects.entrySet();
	}

	public Map<String, Object> get() {
		return objects;
	}
}
