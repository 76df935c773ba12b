/*
 * Tests Params over a map from names to value arrays, built by the helper from alternating name
 * and array arguments. It covers the typed getters, case-insensitive lookup, fallbacks for absent
 * names, blank checks that include file items, and the editing operations.
 */
package com.galdetia.slrad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

public class ParamsTest {

	private static Params params(Object... pairs) {
		Map<String, Object[]> map = new HashMap<String, Object[]>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], (Object[]) pairs[i + 1]);
		}
		return new Params(map);
	}

	@Test
	public void readsTypedValuesWhateverTheNamesCase() {
		Params p = params("Num", new String[] { "12", "7" }, "big", new String[] { "9000000000" }, "price", new String[] { "2.5" },
				"day", new String[] { "2024-01-02" }, "at", new String[] { "10:20:30" }, "stamp", new String[] { "2024-01-02 10:20:30" });
		// "Num" is stored but found as "num" and "NUM", and with two values getInt returns the
		// first.
		assertEquals(12, p.getInt("num"));
		assertArrayEquals(new int[] { 12, 7 }, p.getIntValues("NUM"));
		assertEquals(9000000000L, p.getLong("big"));
		assertArrayEquals(new long[] { 12, 7 }, p.getLongValues("num"));
		assertEquals(2.5, p.getDouble("price"), 0);
		assertEquals(Date.valueOf("2024-01-02"), p.getDate("day"));
		assertEquals(Time.valueOf("10:20:30"), p.getTime("at"));
		assertEquals(Timestamp.valueOf("2024-01-02 10:20:30"), p.getTimestamp("stamp"));
		assertArrayEquals(new String[] { "12", "7" }, p.getStringValues("num"));
		// An absent name gives Integer.MIN_VALUE and Double.MIN_VALUE, the smallest positive
		// double, rather than 0; getDate gives null.
		assertEquals(Integer.MIN_VALUE, p.getInt("none"));
		assertEquals(Double.MIN_VALUE, p.getDouble("none"), 0);
		assertNull(p.getDate("none"));
	}

	@Test
	public void checksBlanksAndEditsValues() throws Exception {
		FileItem empty = new DiskFileItemFactory().createItem("f", "text/plain", false, "a.txt");
		empty.getOutputStream().close();
		// The values "" and null together count as blank, as does an absent name, but a single
		// space does not.
		Params p = params("empty", new String[] { "", null }, "space", new String[] { " " }, "f", new FileItem[] { empty });
		assertTrue(p.isBlankOrNull("empty"));
		assertTrue(p.isBlankOrNull("none"));
		assertFalse(p.isBlankOrNull("space"));
		p.add("space", 1);
		assertEquals(1, p.getValues("space")[1]);
		// A file item with no content counts as blank.
		assertTrue(p.isBlankOrNull("f"));
		assertSame(empty, p.getFile("f"));
		assertSame(empty, p.getFileValues("f")[0]);

		p.set("a", "1");
		p.add("a", "2");
		assertEquals(2, p.length("a"));
		// b receives "1" and "2" before a is renamed to c; typeCast then makes b's value the
		// Integer 1.
		p.copy("a", "b");
		p.rename("a", "c");
		assertFalse(p.hasParameter("a"));
		assertArrayEquals(new Object[] { "1", "2" }, p.getValues("c"));
		p.typeCast("b", Integer.class);
		assertEquals(Integer.valueOf(1), p.get("b"));
		p.remove("b");
		assertFalse(p.hasParameter("b"));
	}
}
