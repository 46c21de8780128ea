package android.support.v4.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The int-keyed map l, and its lazy compaction. */
public class IntMapTest {

	@Test
	@SuppressWarnings("unchecked")
	public void putGetRemoveIndexClearCloneAndPrint() throws Exception {
		l<String> map = new l<>();
		map.a(9, "nine");
		map.a(1, "one");
		map.a(5, "five");
		map.a(5, "FIVE");
		assertEquals("FIVE", map.a(5));
		assertNull(map.a(2));

		map.b(5);
		map.b(5);
		assertNull(map.a(5));
		assertEquals(2, map.a());
		assertEquals(9, map.c(1));
		assertEquals("nine", map.d(1));
		assertEquals("{1=one, 9=nine}", map.toString());

		l<String> copy = (l<String>) map.clone();
		copy.a(3, "three");
		map.b(1);
		assertEquals("{1=one, 3=three, 9=nine}", copy.toString());
		assertEquals("{9=nine}", map.toString());

		map.b();
		assertEquals(0, map.a());
		assertNull(map.a(9));
		assertEquals("{}", map.toString());
	}

	@Test
	public void removedSlotsAreReusedOrCompactedBeforeGrowing() {
		l<Object> map = new l<>(0);
		map.a(7, "x");
		assertEquals("x", map.a(7));

		map = new l<>(4);
		for (int key = 10; key <= 40; key += 10) {
			map.a(key, key);
		}
		// a key that lands on its removed neighbour's slot takes it
		map.b(20);
		map.a(15, 15);
		assertEquals("{10=10, 15=15, 30=30, 40=40}", map.toString());

		// a full map with a removed slot compacts instead of growing, and the new key still sorts
		map.b(10);
		map.a(35, 35);
		assertEquals(4, map.a());
		assertEquals("{15=15, 30=30, 35=35, 40=40}", map.toString());
		map.a(50, 50);
		assertEquals(50, map.c(4));
		assertEquals(35, map.a(35));

		map.a(60, map);
		assertEquals("{15=15, 30=30, 35=35, 40=40, 50=50, 60=(this Map)}", map.toString());
	}
}
