package com.eg.diagnostics;

import java.util.Hashtable;

/**
 * The agent's shared metadata, such as the custom pointcut types under "CustomPC".
 */
public final class MetadataHolder {

	private static final Hashtable<String, Object> metadata = new Hashtable<String, Object>();

	private MetadataHolder() {
	}

	public static Hashtable<String, Object> getMetadata() {
		return metadata;
	}
}
