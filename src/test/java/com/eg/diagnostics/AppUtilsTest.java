/*
 * Pins down AppUtils' helpers with fixed inputs: wildcard matching, stack trace formatting, the
 * static lookup tables, port checks, lenient number parsing and method-name mangling. The tests
 * need no configuration and share no state. The port test holds a real socket on a system-chosen
 * port.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

class AppUtilsTest {

	@Test
	void wildcardMatch() {
		// '*' stands for any run of characters, including none.
		assertTrue(AppUtils.wildcardMatch("com.shop.OrderService", "com.shop.*Service"));
		assertTrue(AppUtils.wildcardMatch("anything", "*"));
		// Matching ignores case.
		assertTrue(AppUtils.wildcardMatch("DoGet", "doget"));
		// anchors: without a leading or trailing star the text must start or end with the token
		assertFalse(AppUtils.wildcardMatch("xabc", "abc*"));
		assertFalse(AppUtils.wildcardMatch("abcx", "*abc"));
		// tokens in order and not overlapping
		assertFalse(AppUtils.wildcardMatch("defabc", "*abc*def*"));
		assertFalse(AppUtils.wildcardMatch("abc", "**"));
	}

	@Test
	void stackTraceText() {
		// The newline and indent inside the message become a single space in the formatted header.
		Throwable t = new IllegalStateException("first\n  second");
		StackTraceElement[] frames = t.getStackTrace();
		// Each part, header and frame alike, ends with STACK_SEPARATOR.
		String header = "java.lang.IllegalStateException: first second " + AppUtils.STACK_SEPARATOR;
		String top = frames[0] + AppUtils.STACK_SEPARATOR;

		assertEquals(header + top, AppUtils.formatThrowable(t, 1));
		assertEquals(header + AppUtils.formatAllStackTraceElements(frames), AppUtils.stackTraceToString(t));
		assertEquals(header + AppUtils.formatStackTraceElements(frames, AppUtils.MAX_STACK_DEPTH), AppUtils.stackTraceTop(t));
		// The regex matches the separator text literally, and split drops the empty trailing
		// piece. So the piece count minus the header is the number of frames kept, which is
		// MAX_STACK_DEPTH.
		assertEquals(AppUtils.MAX_STACK_DEPTH, AppUtils.stackTraceTop(t).split("\\?\\^\\?").length - 1);
		// depth below 1 or beyond the frames means all of them
		String all = AppUtils.formatStackTraceElements(frames, 0);
		assertEquals(frames.length, all.split("\\?\\^\\?").length);
		assertEquals(all, AppUtils.formatStackTraceElements(frames, frames.length + 5));
	}

	@Test
	void lookupTables() {
		assertEquals("COMMAND", AppUtils.TECHNOLOGY_FIELDS.get("RUNTIME"));
		assertEquals("JMS_ENTRY", AppUtils.TECHNOLOGY_FILTERS.get("JMS_ENTRY"));
		assertEquals("POJO", AppUtils.TECHNOLOGY_TYPES.get("POJO"));
		assertEquals("doGet", AppUtils.SERVLET_METHODS.get("doGet"));
		assertEquals(Type.INT_TYPE, AppUtils.TYPE_DESCRIPTORS.get("int"));
		assertEquals("[J", AppUtils.TYPE_DESCRIPTORS.get("long[]"));
		// The descriptor table holds exactly 17 entries. It maps Java type names either to ASM
		// Type objects or to descriptor strings such as "[J".
		assertEquals(17, AppUtils.TYPE_DESCRIPTORS.size());
	}

	@Test
	void checkPortAvailability() throws Exception {
		// Port 0 lets the system pick a free port. That port is then held open, so the check must
		// report it as busy.
		try (ServerSocket held = new ServerSocket(0)) {
			assertEquals("Port " + held.getLocalPort() + " may already be in use.",
					AppUtils.checkPortAvailability(String.valueOf(held.getLocalPort())));
		}
		// Port 0 counts as available. A non-number and a port above 65535 each give their own
		// message.
		assertNull(AppUtils.checkPortAvailability("0"));
		assertEquals("port number abc is not valid", AppUtils.checkPortAvailability("abc"));
		assertEquals("Exception while checking availability of port 70000", AppUtils.checkPortAvailability("70000"));
	}

	@Test
	void valueParsing() {
		assertEquals(2.5, AppUtils.parseDoubleOrDefault("2.5"));
		assertEquals(60L, AppUtils.parseLongOrDefault("60"));
		assertEquals(7, AppUtils.parseIntOrDefault("7"));
		assertEquals(Boolean.TRUE, AppUtils.parseBooleanOrNull("TRUE"));
		// unparsable values give -1, and anything but "true" gives FALSE
		assertEquals(-1.0, AppUtils.parseDoubleOrDefault("x"));
		assertEquals(-1L, AppUtils.parseLongOrDefault(null));
		assertEquals(-1, AppUtils.parseIntOrDefault("1.5"));
		assertEquals(Boolean.FALSE, AppUtils.parseBooleanOrNull("yes"));
	}

	@Test
	void mangleMethodName() {
		// In the expected result, the slashes, the semicolon and the parentheses are gone, the
		// array bracket reads "_sqr_", and an underscore separates the name from the parameter
		// part.
		assertEquals("run_LjavalangStringI_sqr_JV", AppUtils.mangleMethodName("run", "(Ljava/lang/String;I[J)V"));
	}
}
