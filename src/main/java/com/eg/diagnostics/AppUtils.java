/*
 * Static helpers for the diagnostics code: a wildcard matcher, formatters that flatten a throwable
 * or its stack frames into one string joined by STACK_SEPARATOR, name-keyed lookup tables, a port
 * probe, lenient number parsers that fall back to -1, and a method-name mangler that folds a JVM
 * descriptor into a name suffix. The class holds no instance state. The only shared state is the
 * public tables, which the static initializer fills when the class loads, before any caller can
 * read them.
 */
package com.eg.diagnostics;

import org.objectweb.asm.Type;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AppUtils {

	public static final String LINE_STARS = "*******************************************************************************************";
	public static final String LINE_DASHES = "---------------------------------------------";
	/**
	 * Written after the message and after every kept frame by the format methods, so any non-empty
	 * result ends with it.
	 */
	public static final String STACK_SEPARATOR = "?^?";
	public static final int MAX_STACK_DEPTH = 10;
	private static final char SPACE = ' ';

	/**
	 * Given an input <code>text</code> and a match-string <code>match</code>,
	 * checks if <code>text</code> matches <code>match</code>. The <code>match</code>
	 * parameter can include wild-card (*) characters.
	 */
	public static boolean wildcardMatch(String text, String match) {
		// A lone star matches any text, including the empty string.
		if (match.equals("*"))
			return true;
		// This branch ignores case, but the wildcard path below uses startsWith, endsWith and
		// indexOf, which are case-sensitive.
		if (match.indexOf("*") < 0)
			return text.equalsIgnoreCase(match); // wildcard search is not indicated
		boolean anyMatch = false;
		int anchorEndLeft = 0, anchorEndRight = 0;

		// The anchors record whether the first token must open the text and the last token must
		// close it.
		if (!match.startsWith("*"))
			anchorEndLeft = 1;
		if (!match.endsWith("*"))
			anchorEndRight = 1;
		// StringTokenizer drops empty tokens, so "a**b" yields the same tokens as "a*b".
		StringTokenizer st = new StringTokenizer(match, "*");
		int nTokens = st.countTokens();
		// A pattern made only of stars, such as "**", yields no tokens and ends here with false.
		if (nTokens <= 0)
			return false;
		String textLeft = text;
		String token = null;
		String[] tokens = new String[nTokens];
		for (int i = 0; i < nTokens; i++)
			tokens[i] = st.nextToken();
		int index = 0;
		// Anchored ends are checked against the whole text first; for example, "ab*yz" requires
		// the text to start with "ab" and end with "yz".
		if (anchorEndLeft == 1 && !textLeft.startsWith(tokens[0]))
			return false;
		if (anchorEndRight == 1 && !textLeft.endsWith(tokens[nTokens - 1]))
			return false;
		token = null;
		// Each token must occur after the end of the previous one. Tracing "ab*yz" on "abXyz":
		// "ab" is found at 0, leaving "Xyz"; "yz" is found at 1, leaving "", so the result is
		// true.
		for (int i = 0; i < nTokens; i++) {
			token = tokens[i];
			if ((index = textLeft.indexOf(token)) == -1)
				return false;
			anyMatch = true;
			index += token.length();
			textLeft = textLeft.substring(index);
		}
		// Reaching here means every token was found in order, and nTokens is at least one, so this
		// is true.
		return anyMatch;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * A depth of -1 makes formatThrowable keep every frame; a SafeRuntimeException becomes null.
	 */
	public static String stackTraceToString(Throwable throwable) {

		try {
			return formatThrowable(throwable, -1);
		} catch (SafeRuntimeException t) {
			return null;
		}
	}

	// Captures the top stack frames of an exception
	public static String stackTraceTop(Throwable throwable) {

		try {
			// This keeps at most 10 frames, or fewer when the trace is shorter.
			return formatThrowable(throwable, MAX_STACK_DEPTH);
		} catch (SafeRuntimeException t) {
			return null;
		}
	}

	/**
	 * The result has the form message, separator, then each frame followed by the separator. The
	 * message is throwable.toString() with its lines trimmed and joined by single spaces.
	 */
	public static String formatThrowable(Throwable throwable, int maxStackDepth) {

		StringBuffer tracedRead = new StringBuffer();
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();
		// Trim the message, remove \n & add it to stack trace
		String msgStr = throwable.toString().trim();
		// Rejoining the lines puts a multi-line message on one line with a trailing space. For
		// example, "java.io.IOException: a\n b" becomes "java.io.IOException: a b " before the
		// separator.
		StringTokenizer tokenizer = new StringTokenizer(msgStr, "\n");
		StringBuffer sb = new StringBuffer();
		while (tokenizer.hasMoreTokens()) {

			String tokenizedStr = tokenizer.nextToken();
			if (tokenizedStr != null && tokenizedStr.length() > 0) {
				sb.append(tokenizedStr.trim());
				sb.append(SPACE);
			}
		}
		tracedRead.append(sb).append(STACK_SEPARATOR);
		int depth = stackTraceElements.length;
		// This clamps the depth: a 25-frame trace with depth 10 keeps 10 frames, and with -1 or 40
		// it keeps all 25.
		if (maxStackDepth < 1 || maxStackDepth > depth) {
			maxStackDepth = depth;
		}

		for (int stackIndex = 0; stackIndex < maxStackDepth; stackIndex++) {
			StackTraceElement perElement = stackTraceElements[stackIndex];
			String strElement = perElement.toString().trim();

			// Frames whose text is empty after trimming are skipped but still count toward
			// maxStackDepth.
			if (strElement == null || strElement.length() <= 0 || strElement.equals("\n")) {
				continue;
			}

			tracedRead.append(strElement).append(STACK_SEPARATOR);
		}
		return tracedRead.toString();
	}

	/**
	 * This uses the same clamping and skipping as formatThrowable but has no message prefix, so
	 * the result starts with the first frame. An empty array gives "".
	 */
	public static String formatStackTraceElements(StackTraceElement[] arr, int maxStackDepth) {

		StringBuffer tracedElements = new StringBuffer();
		int depth = arr.length;
		if (maxStackDepth < 1 || maxStackDepth > depth) {
			maxStackDepth = depth;
		}
		for (int stackIndex = 0; stackIndex < maxStackDepth; stackIndex++) {
			StackTraceElement perElement = arr[stackIndex];
			String strElement = perElement.toString().trim();
			if (strElement == null || strElement.length() <= 0 || strElement.equals("\n")) {
				continue;
			}
			tracedElements.append(strElement).append(STACK_SEPARATOR);
		}
		return tracedElements.toString();
	}

	/**
	 * Returns every frame of arr, or null when formatting throws SafeRuntimeException.
	 */
	public static String formatAllStackTraceElements(StackTraceElement[] arr) {
		try {
			return formatStackTraceElements(arr, -1);
		} catch (SafeRuntimeException t) {
			return null;
		}
	}

	/**
	 * The filter, type and servlet-method maps map each key to itself, so a lookup only tests
	 * membership. TECHNOLOGY_FIELDS maps a technology name to a comma-separated list of field
	 * names.
	 */
	static final HashMap<String, String> TECHNOLOGY_FIELDS = new HashMap<String, String>();
	static final HashMap<String, String> TECHNOLOGY_FILTERS = new HashMap<String, String>();
	public static final HashMap<String, String> SERVLET_METHODS = new HashMap<String, String>();
	public static final HashMap<String, String> TECHNOLOGY_TYPES = new HashMap<String, String>();
	/**
	 * Primitive names map to ASM Type objects, while primitive array names map to descriptor
	 * Strings, so readers must handle both value classes.
	 */
	public static final Hashtable<Object, Object> TYPE_DESCRIPTORS = new Hashtable<Object, Object>();

	static {

		// A SafeRuntimeException here stops the remaining puts, so tables filled later in the
		// block may be partly or wholly empty.
		try {
			TECHNOLOGY_FILTERS.put("FILTER", "FILTER");
			TECHNOLOGY_FILTERS.put("HTTPSERVLET", "HTTPSERVLET");
			TECHNOLOGY_FILTERS.put("JSP", "JSP");
			TECHNOLOGY_FILTERS.put("STRUTS", "STRUTS");
			TECHNOLOGY_FILTERS.put("THREAD", "THREAD");
			TECHNOLOGY_FILTERS.put("SpringDispatcher", "SpringDispatcher");
			TECHNOLOGY_FILTERS.put("GENERICSERVLET", "GENERICSERVLET");
			TECHNOLOGY_FILTERS.put("JSF", "JSF");
			TECHNOLOGY_FILTERS.put("MULE", "MULE");
			TECHNOLOGY_FILTERS.put("JMS_ENTRY", "JMS_ENTRY");
			TECHNOLOGY_TYPES.put("FILTER", "FILTER");
			TECHNOLOGY_TYPES.put("HTTPSERVLET", "HTTPSERVLET");
			TECHNOLOGY_TYPES.put("JSP", "JSP");
			TECHNOLOGY_TYPES.put("STRUTS", "STRUTS");
			TECHNOLOGY_TYPES.put("THREAD", "THREAD");
			TECHNOLOGY_TYPES.put("SpringDispatcher", "SpringDispatcher");
			TECHNOLOGY_TYPES.put("GENERICSERVLET", "GENERICSERVLET");
			TECHNOLOGY_TYPES.put("JSF", "JSF");
			TECHNOLOGY_TYPES.put("POJO", "POJO");
			TECHNOLOGY_TYPES.put("HTTP", "HTTP");
			TECHNOLOGY_TYPES.put("HttpConn", "HttpConn");
			TECHNOLOGY_TYPES.put("HTTPStream", "HTTPStream");

			TECHNOLOGY_FIELDS.put("SQL", "jdbcUrl,sqlStmt,sqlError,stackTrace");
			TECHNOLOGY_FIELDS.put("HTTP", "EXTURL,METHOD,NODE_ORDER,SC,RM");
			TECHNOLOGY_FIELDS.put("WEBSERVICE", "TargetUrl,OperationName");
			TECHNOLOGY_FIELDS.put("JMS", "JMS-PROVIDER,JMS-QUEUE,TYPE,NODE_ORDER");
			TECHNOLOGY_FIELDS.put("JMS_ENTRY", "JMS-PROVIDER,JMS-QUEUE,TYPE");
			TECHNOLOGY_FIELDS.put("SAP JCO", "ASHost,SystemNo,systemID,User,CLIENT,JCOFunction,Group,URL,TPName,"
					+ "GWHost,GWServ,MSHost");
			TECHNOLOGY_FIELDS.put("RMI", "host,protocol");
			TECHNOLOGY_FIELDS.put("LDAP", "method,endPoint");
			TECHNOLOGY_FIELDS.put("EMAIL", "method,endPoint");
			TECHNOLOGY_FIELDS.put("EJB_HIDE", "ejbhost,method,NODE_ORDER");
			TECHNOLOGY_FIELDS.put("RUNTIME", "COMMAND");
			TECHNOLOGY_FIELDS.put("REDIS", "redisIP,redisPort,redisDetails");
			TECHNOLOGY_FIELDS.put("MONGODB", "mongoServerDetails,mongoDBName,mongoTableName,"
					+ "mongoMethodName,mongoQuery");

			SERVLET_METHODS.put("doPost", "doPost");
			SERVLET_METHODS.put("doGet", "doGet");
			SERVLET_METHODS.put("service", "service");
			SERVLET_METHODS.put("_jspService", "_jspService");
			// map primitive type and its descriptor value
			TYPE_DESCRIPTORS.put("void", Type.VOID_TYPE);
			TYPE_DESCRIPTORS.put("boolean", Type.BOOLEAN_TYPE);
			TYPE_DESCRIPTORS.put("char", Type.CHAR_TYPE);
			TYPE_DESCRIPTORS.put("byte", Type.BYTE_TYPE);
			TYPE_DESCRIPTORS.put("short", Type.SHORT_TYPE);
			TYPE_DESCRIPTORS.put("int", Type.INT_TYPE);
			TYPE_DESCRIPTORS.put("float", Type.FLOAT_TYPE);
			TYPE_DESCRIPTORS.put("long", Type.LONG_TYPE);
			TYPE_DESCRIPTORS.put("double", Type.DOUBLE_TYPE);
			// Map all primitive type array and their corresponding descriptor value
			TYPE_DESCRIPTORS.put("boolean[]", Type.getDescriptor(boolean[].class));
			TYPE_DESCRIPTORS.put("char[]", Type.getDescriptor(char[].class));
			TYPE_DESCRIPTORS.put("byte[]", Type.getDescriptor(byte[].class));
			TYPE_DESCRIPTORS.put("short[]", Type.getDescriptor(short[].class));
			TYPE_DESCRIPTORS.put("int[]", Type.getDescriptor(int[].class));
			TYPE_DESCRIPTORS.put("float[]", Type.getDescriptor(float[].class));
			TYPE_DESCRIPTORS.put("long[]", Type.getDescriptor(long[].class));
			TYPE_DESCRIPTORS.put("double[]", Type.getDescriptor(double[].class));
		} catch (SafeRuntimeException re) {
			// initialization failures are ignored
		}
	}


	/**
	 * Returns null when a ServerSocket binds the port and closes again. Otherwise it returns a
	 * message for a non-numeric port, a BindException, any other failure to open, or a failed
	 * close.
	 */
	public static String checkPortAvailability(String port) {

		int portNum = -1;

		try {
			portNum = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return "port number " + port + " is not valid";
		}

		ServerSocket tsocket = null;

		try {
			tsocket = new ServerSocket(portNum);

		} catch (Exception e) {
			if (e instanceof java.net.BindException) {
				AppLogger.LOGGER.warn("BindException from checkPortAvailability for {} {}", portNum, e);
				return "Port " + portNum + " may already be in use.";
			} else {
				AppLogger.LOGGER.warn("Exception while checking PortAvailability for {} {} ", portNum, e);
				return "Exception while checking availability of port " + portNum;
			}
		} finally {
			// The probe socket is closed so that the port is free again. A return inside this
			// finally block replaces the null result.
			if (tsocket != null) {
				try {
					AppLogger.LOGGER.info("Closing temporary server socket");
					tsocket.close();

				} catch (IOException e) {
					AppLogger.LOGGER.error("Exception while closing temporary server socket {} ", e);
					return "Could not close server socket created for testing connection properties! : " + e.toString();
				}
			}
		}

		return null;
	}

	/**
	 * A literal "-1" gives the same result as bad input. A null value makes Double.parseDouble
	 * throw NullPointerException, which is not caught here.
	 */
	public static double parseDoubleOrDefault(String value) {
		double parsedValue = -1.0; // default not allowed value
		try {
			parsedValue = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			AppLogger.LOGGER.warn("Obtained invalid double value {} {}", value, e);
		}
		return parsedValue;
	}

	/**
	 * Long.parseLong rejects null with NumberFormatException, so null input also gives -1.
	 */
	public static long parseLongOrDefault(String value) {
		long parsedValue = -1;
		try {
			parsedValue = Long.parseLong(value);
		} catch (NumberFormatException e) {
			AppLogger.LOGGER.warn("Obtained invalid long value {} {} ", value, e);
		}
		return parsedValue;
	}

	/**
	 * Integer.parseInt rejects null with NumberFormatException, so null input gives -1.
	 */
	public static int parseIntOrDefault(String value) {
		int parsedValue = -1;
		try {
			parsedValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			AppLogger.LOGGER.warn("Obtained invalid int value {} {}", value, e);
		}
		return parsedValue;
	}

	/**
	 * "TRUE" or "True" gives TRUE, and any other non-null string, such as "yes" or "1", gives
	 * FALSE. Null is returned only when SafeRuntimeException is caught.
	 */
	public static Boolean parseBooleanOrNull(String bValue) {
		try {
			return bValue.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE;
		} catch (SafeRuntimeException t) {
			return null;
		}
	}

	/* Appends the descriptor to the method name, dropping '(', ')', '/' and ';' and writing '[' as _sqr_ */
	public static String mangleMethodName(String mName, String desc) {

		// For mName "run" and desc "(Ljava/lang/String;[I)V", the result is
		// "run_LjavalangString_sqr_IV".
		try {
			char[] methodSignature = desc.toCharArray();
			StringBuffer mangledMethodName = new StringBuffer(mName);
			mangledMethodName.append("_");
			for (int i = 0; i < methodSignature.length; i++) {
				char ch = methodSignature[i];
				switch (ch) {
				case '(':
				case ')':
				case '/':
				case ';':
					break;
				case '[':
					mangledMethodName.append("_sqr_");
					break;
				default:
					mangledMethodName.append(ch);
				}
			}

			return mangledMethodName.toString();
		} catch (SafeRuntimeException re) {
			return null;
		}
	}

}
