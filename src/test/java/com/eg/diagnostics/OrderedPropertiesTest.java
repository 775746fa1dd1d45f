/*
 * Checks OrderedProperties against exact stored text. An overwritten key keeps its first position,
 * new keys and comments go at the end, and escapes survive a store and a reload. The store helper
 * normalises line endings so the expectations can use '\n'.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class OrderedPropertiesTest {

	@Test
	void keepsOrderAndCommentsThroughLoadChangesAndStore() throws Exception {
		OrderedProperties props = load("# head\nb = 2\n\n! bang\na:1\nb=3\n");
		props.putOrdered("z", "26");
		props.setProperty("y", "25");
		props.addComment("# tail");
		props.putAll(Collections.singletonMap("a", "0"));

		// The duplicate b keeps its first slot with the later value 3, and "a:1" is written back
		// with '=' and its new value.
		assertEquals("# head\nb=3\n\n! bang\na=0\nz=26\ny=25\n# tail\n", store(props));
	}

	@Test
	void escapesAndContinuationLines() throws Exception {
		// Covers an escaped space in a key, a tab escape, a continuation line whose leading spaces
		// are dropped, and a unicode escape followed by a trailing backslash.
		OrderedProperties props = load("key\\ one=tab\\tend\nlong=first \\\n    second\nuni=\\u0041\\\n");
		assertEquals("tab\tend", props.getProperty("key one"));
		assertEquals("first second", props.getProperty("long"));
		// a backslash at the end of the file is dropped
		assertEquals("A", props.getProperty("uni"));

		props.setProperty("sep", " a=b:c#\u00e9");
		// On store, the leading space, '=', ':' and '#' in the value are escaped, and the
		// non-ASCII letter becomes a unicode escape. Loading that text back gives the original
		// value.
		assertEquals("key\\ one=tab\\tend\nlong=first second\nuni=A\nsep=\\ a\\=b\\:c\\#\\u00e9\n", store(props));
		assertEquals(" a=b:c#\u00e9", load(store(props)).getProperty("sep"));
	}

	private static OrderedProperties load(String text) throws Exception {
		OrderedProperties props = new OrderedProperties();
		props.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return props;
	}

	private static String store(OrderedProperties props) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}
}
