/*
 * Declares an unchecked exception with no fields, constructors or methods of its own.
 */
package com.eg.diagnostics;

public class ThreadExecutionFailure extends RuntimeException {
}
