package com.syrorio.rt.com;

/**
 * Stand-in for the Win32 native memory and call interface (J/Direct style) that
 * SunWin32Toolkit uses on Windows. There is no Win32 on this platform: every call throws
 * UnsupportedOperationException; the toolkit that runs here is the Unix one.
 */
public class DllLib
{
	private static int unsupported()
	{
		throw new UnsupportedOperationException("Win32 native calls are not available on this platform");
	}

	public static int call(int proc, int... args) { return unsupported(); }

	public static int allocCoTaskMem(int size) { return unsupported(); }

	public static void freeCoTaskMem(int ptr) { unsupported(); }

	public static int stringToPtrAnsi(String s) { return unsupported(); }

	public static int stringToPtrUni(String s) { return unsupported(); }

	public static String ptrToStringAnsi(int ptr) { unsupported(); return null; }

	public static String ptrToStringUni(int ptr) { unsupported(); return null; }

	public static void copy(byte[] src, int srcIndex, int dest, int count) { unsupported(); }

	public static void copy(char[] src, int srcIndex, int dest, int count) { unsupported(); }

	public static int read4(int ptr, int offset) { return unsupported(); }

	public static int readN(int size, int ptr, int offset) { return unsupported(); }

	public static void write2(int ptr, int offset, short value) { unsupported(); }

	public static void write4(int ptr, int offset, int value) { unsupported(); }

	public static void writeN(int size, int ptr, int offset, int value) { unsupported(); }
}
