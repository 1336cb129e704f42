package com.syrorio.rt.com;

/**
 * Stand-in for the Win32 kernel32 library calls that SunWin32Toolkit uses on Windows. No
 * library can be loaded on this platform: LoadLibrary gives 0 (not found), the other calls throw
 * UnsupportedOperationException.
 */
public class Kernel32
{
	public static int LoadLibrary(String name)
	{
		return 0;
	}

	public static int GetProcAddress(int library, String procName)
	{
		throw new UnsupportedOperationException("Win32 native calls are not available on this platform");
	}

	public static boolean FreeLibrary(int library)
	{
		throw new UnsupportedOperationException("Win32 native calls are not available on this platform");
	}

	public static int getKernelProc(String procName)
	{
		throw new UnsupportedOperationException("Win32 native calls are not available on this platform");
	}
}
