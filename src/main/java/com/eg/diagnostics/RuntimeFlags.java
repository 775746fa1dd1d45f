/*
 * Two process-wide switches, enabled and paused, both false at start. They are read and written
 * through static accessors, with no locking and no volatile fields.
 */
package com.eg.diagnostics;

/**
 * Holds two global runtime switches.
 */
public final class RuntimeFlags {

    private static boolean enabled = false;

    private static boolean paused = false;

    private RuntimeFlags() {

    }

    public static boolean getEnabled() {
        return RuntimeFlags.enabled;
    }

    public static void setEnabled(boolean enabled) {
        RuntimeFlags.enabled = enabled;
    }

    public static boolean getPaused() {
        return RuntimeFlags.paused;
    }

    public static void setPaused(boolean paused) {
        RuntimeFlags.paused = paused;
    }
}
