/*
 * Checks that PgConcurrentHashMap accepts a null key and null values. get returns null both for a
 * missing key and for a key mapped to null, so containsKey is what tells them apart.
 */
package ecp.runtime.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PgConcurrentHashMapTest {

	@Test
	public void takesNullKeysAndValues() {
		PgConcurrentHashMap map = new PgConcurrentHashMap();
		assertNull(map.put(null, "a"));
		assertNull(map.put("k", null));
		assertEquals("a", map.get(null));
		assertNull(map.get("k"));
		assertTrue(map.containsKey("k"));
		assertTrue(map.containsValue(null));
		assertTrue(map.contains("a"));
		// put returns the old value, which is null here because k was mapped to null.
		assertNull(map.put("k", "b"));
		assertEquals("a", map.remove(null));
		assertFalse(map.containsKey(null));
		assertEquals(1, map.size());
	}
}
