package com.syrorio.des.impl.debugger;

/**
 * Stand-in for the designer debugger's breakpoint store (the debugger, which sets breakpoints in
 * the server's classes, is not in this source tree): no breakpoints are ever set, so there are
 * none to clear when a class is deleted.
 */
public class BreakpointManager {
	/** Clears the breakpoints set on the class on the host. */
	public static void clearBreakpoints(String host, String className) {
	}
}
