package com.syrorio.des.impl.codegen;

/**
 * What a compiler run gave: its exit status (0 for success) and the compile information
 * (the output parser, the output, the arguments ...) that AgoClassGenerator collects.
 */
class CompilationResult {
	final int statusCode;
	final Object[] compileInfo;

	CompilationResult(int statusCode, Object[] compileInfo) {
		this.statusCode = statusCode;
		this.compileInfo = compileInfo;
	}
}
