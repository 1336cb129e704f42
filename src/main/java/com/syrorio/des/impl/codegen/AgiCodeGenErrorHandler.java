package com.syrorio.des.impl.codegen;

/**
 * Shows a compile error of generated code to the user, in place of the error that
 * AgoClassGenerator would throw.
 */
public interface AgiCodeGenErrorHandler {
	/**
	 * @return true when the error was shown, so that the compile ends without an exception
	 */
	public boolean displayCompilerError(AgoCompilerError error, int compileFlags, Object sourceInfo);
}
