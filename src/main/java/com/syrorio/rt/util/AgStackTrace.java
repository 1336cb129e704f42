/*
 * Loads a native stack-trace library when the class loads; init calls the native initializer only
 * if that load succeeded.
 */
package com.syrorio.rt.util;

public class AgStackTrace
{
private static boolean goNative;

static
{
	try
	{
		if (AGC.isMSVM)
		{
			System.loadLibrary("agstacktrace_rni");
		}
		else
		{
			System.loadLibrary("agstacktrace_jni");
		}
		goNative = true;
	}
	catch (UnsatisfiedLinkError ex)
	{
		// goNative stays false here, so init does nothing.
		System.out.println("agstacktrace.dll not found; stack trace printing disabled");
	}
}

public static void init()
{
	if (goNative)
	{
		initialize();
	}
}

public static native void initialize();

}
