/*
 * Wraps the oswego ConcurrentHashMap so that null keys and values can be stored. Each null is
 * swapped for the shared NULL_KEY sentinel on the way in and turned back into null on the way out.
 */
package ecp.runtime.collection;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class PgConcurrentHashMap extends ConcurrentHashMap {
	private static final long serialVersionUID = -9020547575023099060L;
	// Stands in for null keys and values, which the underlying map rejects
	static final Object NULL_KEY = new Object();

	public PgConcurrentHashMap() {
	}

	public PgConcurrentHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public PgConcurrentHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public PgConcurrentHashMap(Map<?, ?> t) {
		super(t);
	}

	static Object maskNull(Object key) {
		return (key != null ? key : NULL_KEY);
	}

	static Object unmaskNull(Object key) {
		return (key != NULL_KEY ? key : null);
	}

	public boolean contains(Object value) {
		value = maskNull(value);
		return super.contains(value);
	}

	public boolean containsKey(Object key) {
		key = maskNull(key);
		// A key mapped to null still holds the sentinel, so a non-null get result means the key is
		// present.
		return super.get(key) != null;
	}

	public boolean containsValue(Object value) {
		value = maskNull(value);
		return super.containsValue(value);
	}

	public Object get(Object key) {
		key = maskNull(key);
		// Returns null both when the key is absent and when null was stored under it.
		return unmaskNull(super.get(key));
	}

	public Object put(Object key, Object value) {
		key = maskNull(key);
		value = maskNull(value);
		return unmaskNull(super.put(key, value));
	}

	protected Object remove(Object key, Object value) {
		key = maskNull(key);
		return super.remove(key, value);
	}

	public Object remove(Object key) {
		key = maskNull(key);
		return unmaskNull(super.remove(key));
	}

}
