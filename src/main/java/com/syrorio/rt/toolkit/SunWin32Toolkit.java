/*
 * Provides Windows versions of toolkit services by calling Win32 functions through DllLib:
 * environment variables, process launching, registry access, native open/save dialogs, and window
 * icon, activation, maximize and placement. Handles and native pointers are held as Java ints, and
 * the structures are laid out at fixed 32-bit offsets. Each method that loads user32, kernel32 or
 * comdlg32 frees that library, and the native buffers it allocates, in a finally block. An AWT
 * window's native handle is found by giving it a briefly changed title and searching for that
 * title with FindWindowA.
 */
package com.syrorio.rt.toolkit;

import com.syrorio.rt.com.DllLib;
import com.syrorio.rt.com.Kernel32;
import com.syrorio.rt.util.AgoException;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;
import java.util.Vector;

class SunWin32Toolkit extends  AgToolkit {
  	
	/**
	 * Windows separates class path entries with ';', not ':'.
	 */
	public char getClassPathDelimeter(){ return ';';}

	public boolean getEnvironmentVariable ( // Returns false if not found
			 String name, StringBuffer b, int initialBufferSize  ) {
        // Both buffers are ANSI because the A variant is called below; both are freed at the end
        // of the method.
        int bName        = DllLib.stringToPtrAnsi ( name );
        int bBuffer      = DllLib.allocCoTaskMem ( initialBufferSize );
        int pp_getenv    = Kernel32.getKernelProc("GetEnvironmentVariableA");
        if ( pp_getenv == 0 ) return false;
        int ans          = DllLib.call ( pp_getenv, bName, bBuffer, initialBufferSize );
        // When the buffer is too small, GetEnvironmentVariableA returns the size it needs,
        // counting the terminating null, so a value longer than initialBufferSize-1 characters
        // makes ans exceed the buffer size. Example: a 20-character value with a 16-byte buffer
        // returns 21, and the retry uses a 21-byte buffer.
        if ( ans > initialBufferSize ) {
                DllLib.freeCoTaskMem ( bBuffer );
                int needed = ans;
                bBuffer = DllLib.allocCoTaskMem ( needed );
                ans = DllLib.call ( pp_getenv, bName, bBuffer, needed );
                // A second result still not below the buffer size means the value did not fit, so
                // it is treated like a missing variable.
                if ( ans >= needed ) ans = 0;
        }
        // A result of 0 means the variable was not found, and b is then left unchanged.
        if ( ans  != 0 ) {
                b.replace(0,b.length(),DllLib.ptrToStringAnsi ( bBuffer ));
        }
       DllLib.freeCoTaskMem ( bBuffer);
        DllLib.freeCoTaskMem ( bName );
        return ans != 0;
}
	
	public void setEnvironmentVariable ( String name, String value ) {
		// A null value returns at once, so the variable keeps its current value.
		if ( value == null ) return;
		int nameBuff =  DllLib.stringToPtrAnsi(name);
		int valueBuff =  DllLib.stringToPtrAnsi(value);
		int pp_setenv = Kernel32.getKernelProc("SetEnvironmentVariableA");
		DllLib.call(pp_setenv,nameBuff,valueBuff);
		DllLib.freeCoTaskMem(valueBuff);
		DllLib.freeCoTaskMem(nameBuff);
	}

	public String  getDefaultLocalhost(){ 
		String port = getHttpPort();
		if ( port == null ) return "localhost";
		// Example: a port of "8080" gives "localhost:8080".
		return "localhost:" + port;
	}
	
	/**
	 * Runtime.exec(String) splits the command on whitespace, so a root or argument containing
	 * spaces becomes several tokens. repositoryRoot is joined with no separator, so it must
	 * already end with one.
	 */
	public Process execCommand ( String repositoryRoot, String cmdLine ) throws Exception {
		if  ( repositoryRoot != null ) {
			return Runtime.getRuntime().exec(repositoryRoot + "SilverLaunch.exe " + cmdLine);
		} else {
			return Runtime.getRuntime().exec("SilverLaunch.exe " + cmdLine);
		}
	}

	public Process lauchSilverClient ( String repositoryRoot, String cmdLine ) throws Exception {
			// repositoryRoot is joined as given, with no separator added.
			return Runtime.getRuntime().exec(	repositoryRoot + "SilverJRunner " + cmdLine);
	}
	public Process launchExternalEditor( String editor, String fileName) throws IOException{
		// The array form passes editor and fileName as single arguments even when they contain
		// spaces.
		return Runtime.getRuntime().exec( new String[] { editor, fileName } );
	}

	public AgiRegKey openRegKey ( String subKey, int rootKey, int accessMode ) throws  Exception {
		return AgRegKey.openRegKey(subKey, rootKey, accessMode);
	}

	public AgiRegKey getRootKey ( int key ) {
		return AgRegKey.getRootKey ( key );
	};

	public AgiRegKey openRegKey( AgiRegKey keyToBeOpen, String subkeyname, int sam) {
		// Only AgRegKey parents are accepted; the cast rejects any other AgiRegKey implementation.
		return new AgRegKey((AgRegKey)keyToBeOpen,subkeyname,sam);
	}

	/**
	 * Replaces the frame's icon with an icon resource from the running executable, chosen by
	 * designer type. Every failure is printed to the console and does not reach the caller.
	 */
	public void setIconForWindow(AgiDesignerTypeable designTypeHolder) {
		int hUser32 = 0;
		int hKernel32 = 0;
		try {
			hUser32 = Kernel32.LoadLibrary("user32.dll");
			hKernel32 = Kernel32.LoadLibrary("kernel32.dll");
			if ( hUser32 == 0 ) {
				throw new AgoException(
					"Unable to find the file user32.dll in " + this.getClass().getName());
			}
			if ( hKernel32 == 0 ) {
				throw new AgoException(
					"Unable to find the file Kernel32.dll in " + this.getClass().getName());
			}
			System.out.println("Overriding the .GIF icon to a .ICO icon for " +
				designTypeHolder.getFrame().getTitle() +
				" in method setIconForWindow in class " + this.getClass().getName());
			// The handle is found before any procedure lookup, so a frame that cannot be found
			// ends the method before LoadIcon is resolved.
			int frameHandle = getWindowHandle(hUser32, designTypeHolder.getFrame());

			int p_LoadIcon = Kernel32.GetProcAddress(hUser32, "LoadIconA");
			if ( p_LoadIcon == 0 ) {
				throw new AgoException("Unable to get address of LoadIcon in " + this.getClass().getName());
			}

			int p_SendMessage = Kernel32.GetProcAddress(hUser32, "SendMessageA");
			if ( p_SendMessage == 0 ) {
				throw new AgoException("Unable to get address of SendMessage in " + this.getClass().getName());
			}

			int p_GetModuleHandle = Kernel32.GetProcAddress(hKernel32, "GetModuleHandleA");
			if ( p_GetModuleHandle == 0 ) {
				throw new AgoException("Unable to get address of GetModuleHandle in " + this.getClass().getName());
			}

			int[] desTypes = getDesTypes();

			// GetModuleHandleA(NULL) returns the module of the running executable, which is where
			// the icon resources are looked up.
			int pLogicalExe =
				DllLib.call(p_GetModuleHandle,0);

			if (pLogicalExe == 0) {
				throwWindowsException("GetModuleHandle");
			}
			// The designer type indexes the id table. An index above 17 throws, and that is caught
			// below. Indexes with no entry hold 0.
			int pLoadedIcon = DllLib.call( p_LoadIcon, pLogicalExe, desTypes[designTypeHolder.getCurrentDesignerType() ] );

			if (pLoadedIcon == 0) {
				throwWindowsException("LoadIcon");
			}

			/* Overwrite both icons (big and little)*/
				final int WM_SETICON = 0x0080; /* Windows constant */
				boolean iconBig   = true;
				boolean iconSmall = false;

				// WM_SETICON takes wParam 1 for the big icon and 0 for the small one, so the same
				// icon is sent twice to cover both sizes.
				if (DllLib.call(p_SendMessage, frameHandle, WM_SETICON,  (iconBig)? 1:0, pLoadedIcon) == 0) {
				throwWindowsException("SendMessage ICON_BIG");
			}

			if (DllLib.call(p_SendMessage, frameHandle, WM_SETICON, (iconSmall)? 1:0, pLoadedIcon) == 0) {
				throwWindowsException("SendMessage ICON_SMALL");
			}
		} catch (Exception e ) {
			System.out.println(this.getClass().getName() + ":");
			System.out.println(e.getMessage());
			e.printStackTrace();
		} finally {
			// Each library is freed only if it loaded, so a failed LoadLibrary is never passed to
			// FreeLibrary.
			if ( hUser32 != NULL ) {
				Kernel32.FreeLibrary(hUser32);
			}
			if ( hKernel32 != NULL ) {
				Kernel32.FreeLibrary(hKernel32);
			}
		}
	}

	/**
	 * Built on the first call and then shared by all instances.
	 */
	private static int[] iDesTypes = null;
	// Maps designer types to icon resource ids.
	private int[] getDesTypes() {
		if (iDesTypes == null) {
			iDesTypes = new int[18];
			iDesTypes[0]  = 7;
			iDesTypes[1]  = 2;
			iDesTypes[2]  = 9;
			iDesTypes[3]  = 4;
			iDesTypes[4]  = 5;
			iDesTypes[8]  = 7;  // same icon as index 0
			iDesTypes[10] = 3;
			iDesTypes[11] = 8;
			iDesTypes[15] = 6;
			iDesTypes[16] = 10;
			iDesTypes[17] = 11;
		}
		return iDesTypes;
	}

	protected Vector showNativeFileDialog(String title,  String[] filters,	Frame frame, boolean isSave,
														  	String dirPath, boolean multiSelect) throws  AgoException {
		int commDlgDll = 0;
		int hUser32 = 0;
		int pOpenFileName = 0;
		int prevDir = 0;
		try {
			hUser32 = Kernel32.LoadLibrary("user32.dll");
			commDlgDll  = Kernel32.LoadLibrary("comdlg32.dll");
			// The owner handle makes the dialog modal to this frame.
			int hwnd =  getWindowHandle(hUser32, frame);
			int getFileName;
			if (isSave) {
				getFileName = getProcAddress(commDlgDll, "GetSaveFileNameW");
			} else {
				getFileName = getProcAddress(commDlgDll, "GetOpenFileNameW");
			}
			pOpenFileName = setupOpenFileNameStruct(title, filters, hwnd, isSave, dirPath, multiSelect);
			// The dialog can change the process working directory, so it is saved here and
			// restored right after the call returns.
			prevDir = getCurrentDirectory();
			int ans = DllLib.call(getFileName, pOpenFileName);
			setCurrentDirectory(prevDir);
			if (ans != 0) {
				Vector fileNames = new Vector();
				// Reads back the file buffer pointer from the structure, where the dialog wrote
				// its result.
				int filePathBuf = DllLib.read4(pOpenFileName, OFN_FILE_OFFSET);
				// In explorer multiselect mode the buffer holds the directory and then each file
				// name, each null-terminated, with an empty string at the end. Example:
				// "C:\dir\0a.txt\0b.txt\0\0" gives ["C:\dir", "a.txt", "b.txt"]. A single
				// selection gives one full path.
				while (true) {
					String fileName = DllLib.ptrToStringUni(filePathBuf);
					int len = fileName.length();
					if (len > 0) {
						fileNames.addElement(fileName);
						// Characters are UTF-16, so the pointer moves 2 bytes per character plus 2
						// for the terminator.
						filePathBuf += (len+1)*2;
					}
					if (len <= 0 || !multiSelect || isSave) {
						break;
					}
				}
				return fileNames;
			} else {
				// A zero extended error means the user cancelled, which returns null. Any other
				// value is a real failure.
				int commDlgExtError = getProcAddress(commDlgDll, "CommDlgExtendedError");
				int errNum = DllLib.call(commDlgExtError);
				if (errNum != 0) {
					throw new AgoException("File Dialog returned error: " + errNum);
				} else return null;
			}
		} finally {
			// The saved directory buffer is freed even when the dialog or the restore throws.
			if (prevDir != 0) {
				DllLib.freeCoTaskMem(prevDir);
			}
			if (pOpenFileName != 0) {
				freeOpenFileNameStruct(pOpenFileName);
			}
			if (hUser32 != 0) {
				Kernel32.FreeLibrary(hUser32);
			}
			if (commDlgDll != 0) {
				Kernel32.FreeLibrary(commDlgDll);
			}
		}
	}

	private void freeOpenFileNameStruct(int pStruct) {
		// The file buffer is always allocated. The title and filter slots are still zero from the
		// zero-filled structure unless a buffer was set, so testing them for 0 frees only what
		// exists.
		DllLib.freeCoTaskMem(DllLib.read4(pStruct, OFN_FILE_OFFSET));
		if (DllLib.read4(pStruct, OFN_TITLE_OFFSET) != 0) {
			// Free the title buffer if we allocated it.
			DllLib.freeCoTaskMem (DllLib.read4(pStruct, OFN_TITLE_OFFSET));
		}
		if (DllLib.read4(pStruct, OFN_FILTER_OFFSET) != 0) {
			// Free the filter buffer if we allocated it.
			DllLib.freeCoTaskMem (DllLib.read4(pStruct, OFN_FILTER_OFFSET));
		}
		DllLib.freeCoTaskMem(pStruct);

	}

	private int getProcAddress(int library, String procName) throws AgoException {
		int addr = Kernel32.GetProcAddress(library, procName);
		if (addr == 0) {
			throw new AgoException("Unable to get address of " + procName);
		}
		return addr;
	}

	/**
	 * Returns a zero-filled 76-byte OPENFILENAMEW structure in native memory that the caller must
	 * free with freeOpenFileNameStruct. Example flags: an open with multiselect gives
	 * 0x80000|0x800|0x4|0x200|0x1000 = 0x81A04, and a single save gives 0x80806.
	 */
	private int setupOpenFileNameStruct(String title, String[] filters, int hWnd, boolean isSave,
										String dirPath, boolean multiSelect) {
		final int OFN_SIZE = 76;

		/*  Offsets of structure pointers and fields */
		final int OFN_STRUCTSIZE_OFFSET 	= 0;
		final int OFN_HWNDOWNER_OFFSET  	= 4;
		final int OFN_FILTER_OFFSET			= 12;
		final int OFN_FILTERINDEX_OFFSET	= 24;
		final int OFN_FILE_OFFSET			= 28;
		final int OFN_MAXFILE_OFFSET		= 32;
		final int OFN_TITLE_OFFSET			= 48;
		final int OFN_FLAGS_OFFSET			= 52;

		/* Flags */
		final int OFN_PATHMUSTEXIST			= 0x00000800;
		final int OFN_FILEMUSTEXIST			= 0x00001000;
		final int OFN_HIDEREADONLY			= 0x00000004;
		final int OFN_OVERWRITEPROMPT 		= 0x00000002;
		final int OFN_ALLOWMULTISELECT		= 0x00000200;
		final int OFN_EXPLORER				= 0x00080000;

		// Constants
		final int OFN_FILENAME_BUFSIZE = 10000;
		final int OFN_FILTER_BUFSIZE = 512;

		int pOpenFileNameStruct = DllLib.allocCoTaskMem(OFN_SIZE);
		// Copying a new zero array clears every field not set below, such as lpstrInitialDir and
		// the custom filter pointers.
		DllLib.copy(new byte[OFN_SIZE], 0, pOpenFileNameStruct, OFN_SIZE);
		DllLib.write4(pOpenFileNameStruct, OFN_STRUCTSIZE_OFFSET, OFN_SIZE);
		DllLib.write4(pOpenFileNameStruct, OFN_HWNDOWNER_OFFSET, hWnd);

		int flags = OFN_EXPLORER;
		flags |= OFN_PATHMUSTEXIST| OFN_HIDEREADONLY;
		if (multiSelect) {
			flags |= OFN_ALLOWMULTISELECT;
		}
		if (isSave){
			flags |= OFN_OVERWRITEPROMPT;
		} else {
			flags|= OFN_FILEMUSTEXIST;
		}
		DllLib.write4(pOpenFileNameStruct, OFN_FLAGS_OFFSET, flags);

		int pFileNameBuffer = DllLib.allocCoTaskMem(OFN_FILENAME_BUFSIZE);

		if (dirPath != null) {
				// dirPath is placed in the file name buffer, which the dialog shows as its
				// starting path or name.
				copyCharsInto(dirPath, pFileNameBuffer);
		}	else {
			DllLib.write2(pFileNameBuffer, 0, (short)0);
		}
		DllLib.write4(pOpenFileNameStruct, OFN_FILE_OFFSET, pFileNameBuffer);
		// The buffer size is given in UTF-16 characters, so 10000 bytes is 5000 characters.
		DllLib.write4(pOpenFileNameStruct, OFN_MAXFILE_OFFSET, OFN_FILENAME_BUFSIZE / 2);


		if (title != null) {
			// The title string is UTF-16 to match the W dialog functions.
			int pTitleBuffer = DllLib.stringToPtrUni(title);
			DllLib.write4(pOpenFileNameStruct, OFN_TITLE_OFFSET, pTitleBuffer);
		}

		// Have to fill filter buffer
		if (filters != null) {
			// Allocate the buffer
			int pFilterBuffer = DllLib.allocCoTaskMem(OFN_FILTER_BUFSIZE);

			int pCurrentChar = 0;
			for (int i = 0; i < filters.length; i++) {
				String filter = filters[i];

				// Put the filter in the buffer
				int len = filter.length();
				// Each entry needs 2*(len+1) bytes, and 2 more are kept for the final terminator.
				// Example: "Text (*.txt)" has 12 characters and needs 26 bytes.
				if (pCurrentChar + 2*(len+1) > (OFN_FILTER_BUFSIZE-2)) {
					// Not enough room left, so terminate the list and stop
					DllLib.write2(pFilterBuffer, pCurrentChar, (short)0);
					break;
				}
				// Windows reads this list as description and pattern pairs, so filters must
				// alternate in that order.
				copyCharsInto(filter, pFilterBuffer + pCurrentChar);
				pCurrentChar +=  2*(len+1);
			}
			//Make sure double null at end
			DllLib.write2(pFilterBuffer, pCurrentChar, (short)0);
			//Tie filter buffer to the structure
			DllLib.write4(pOpenFileNameStruct, OFN_FILTER_OFFSET, pFilterBuffer);
			// Default to the first filter.
			DllLib.write4(pOpenFileNameStruct, OFN_FILTERINDEX_OFFSET, 1);
		}
		return pOpenFileNameStruct;
	}

	private int getCurrentDirectory() throws AgoException {
		final int BUFSIZE = 261;
		// Holds 261 wide characters, but 260 is passed as the size, so one character is always
		// spare. The caller owns and frees the returned buffer.
		int currentDirBuf = DllLib.allocCoTaskMem(BUFSIZE * 2);
		int pp = Kernel32.getKernelProc("GetCurrentDirectoryW");
		int success = DllLib.call(pp, BUFSIZE-1, currentDirBuf);
		if (success == 0) {
			// Get error num
			int pp2 = Kernel32.getKernelProc("GetLastError");
			int error = DllLib.call(pp2);
			throw new AgoException("GetCurrentDirectory returned error: " + error);
		}
		return currentDirBuf;
	}

	private void setCurrentDirectory(int newCDirBuf) throws AgoException {
		int pp = Kernel32.getKernelProc("SetCurrentDirectoryW");
		// Expects a null-terminated UTF-16 path such as one from getCurrentDirectory. The buffer
		// is not freed here.
		int success = DllLib.call(pp, newCDirBuf);
		if (success == 0) {
			// Get error number for use in exception.
			int pp2 = Kernel32.getKernelProc("GetLastError");
			int error = DllLib.call(pp2);
			throw new AgoException("SetCurrentDirectory returned error: " + error);
		}

	}

	/**
	 * The destination must hold 2*(len+1) bytes. Example: "abc" writes 6 bytes of characters and a
	 * 2-byte null at offset 6.
	 */
	private void copyCharsInto (String s, int dst) {
		int len = s.length();
		char[] chars = new char[len];
		s.getChars(0, len, chars, 0);
		DllLib.copy(chars, 0, dst, len);
		DllLib.write2(dst, len*2, (short)0);
	}

	final private static int NULL = 0;
	final private static int SW_SHOWMAXIMIZED = 3;
	/**
	 * Size and offsets of the WINDOWPLACEMENT structure: length at 0, showCmd at 8, and the
	 * restored rectangle's left, top, right and bottom at 28 to 40.
	 */
	final private static int WINDOWREPLACEMENT_SIZE = 44;

	final private static int WINDOWREPLACEMENT_LENGTH_OFFSET = 0;
	final private static int WINDOWREPLACEMENT_LENGTH_SIZE = 4;
	final private static int WINDOWREPLACEMENT_SHOW_CMD_OFFSET = 8;
	final private static int WINDOWREPLACEMENT_SHOW_CMD_SIZE = 4;

	final private static int WINDOWREPLACEMENT_NORMAL_POS_LEFT_OFFSET = 28;
	final private static int WINDOWREPLACEMENT_NORMAL_POS_TOP_OFFSET = 32;
	final private static int WINDOWREPLACEMENT_NORMAL_POS_RIGHT_OFFSET = 36;
	final private static int WINDOWREPLACEMENT_NORMAL_POS_BOTTOM_OFFSET = 40;
	final private static int WINDOWREPLACEMENT_NORMAL_POS_SIZE = 4;

	public void activateWindow(String title) throws AgoException {
		// The title must match the target window's whole title exactly, as FindWindowA compares
		// full titles.
		internalActivateWindow(null, title);
	}

	private void internalActivateWindow(Window win, String title) throws AgoException {
		int hUser32 = NULL;
		try {
			// Get handle to user32.
			hUser32 = Kernel32.LoadLibrary("user32.dll");

			int pp_sfw =	Kernel32.GetProcAddress(hUser32,"SetForegroundWindow");
				if ( pp_sfw == 0 ) {
					throw new AgoException("Unable to get address of SetForegroundWindow");
				}

			int hwnd;
			// Dialog is tested before Frame. The title is used only when win is neither; with no
			// window and no title the call is rejected.
			if (win instanceof Dialog) {
				hwnd = getWindowHandle(hUser32, (Dialog)win);
			} else if (win instanceof Frame) {
				hwnd = getWindowHandle(hUser32, (Frame)win);
			} else if (title != null) {
				hwnd = getWindowHandle(hUser32, title);
			} else {
				throw new IllegalArgumentException("activateWindow currently only supports Frames and Dialogs.");
			}


			int ret = DllLib.call(pp_sfw,hwnd  );
			if ( ret == 0) {
				throwWindowsException("SetForegroundWindow");
			}
		} finally {
			if (hUser32 != NULL) {
				Kernel32.FreeLibrary(hUser32);
			}
		}
	}
	public void maximizeWindow(Frame frame) throws AgoException {
		int hUser32 = NULL;
		try {
			// Get handle to user32.
			hUser32 = Kernel32.LoadLibrary("user32.dll");

			int hwnd = getWindowHandle(hUser32, frame);

			int pp_sw =	Kernel32.GetProcAddress(hUser32,"ShowWindow");
			if ( pp_sw == 0 ) {
				throw new AgoException("Unable to get address of ShowWindow");
			}

			// ShowWindow's result reports whether the window was visible before, not success, so
			// it is not checked.
			DllLib.call(pp_sw, hwnd, SW_SHOWMAXIMIZED);
		} finally {
			if (hUser32 != NULL) {
				Kernel32.FreeLibrary(hUser32);
			}
		}
	}

	public boolean isWindowMaximized(Frame frame) throws AgoException {
		int wpBuf = NULL;
		try {
			wpBuf = getWindowPlacement(frame);
			int showCmd = DllLib.readN(WINDOWREPLACEMENT_SHOW_CMD_SIZE, wpBuf, WINDOWREPLACEMENT_SHOW_CMD_OFFSET);
			// Only the maximized state matches. A minimized window reports another showCmd even if
			// it will be restored maximized.
			return showCmd == SW_SHOWMAXIMIZED;
		} finally {
			if (wpBuf != NULL) {
				DllLib.freeCoTaskMem(wpBuf);
			}
		}
	}

	public Rectangle getNormalWindowBounds(Frame frame) throws AgoException {
		int wpBuf = NULL;
		try {
			wpBuf = getWindowPlacement(frame);
			int left  = DllLib.readN(WINDOWREPLACEMENT_NORMAL_POS_SIZE, wpBuf, WINDOWREPLACEMENT_NORMAL_POS_LEFT_OFFSET);
			int top   = DllLib.readN(WINDOWREPLACEMENT_NORMAL_POS_SIZE, wpBuf, WINDOWREPLACEMENT_NORMAL_POS_TOP_OFFSET);
			int right = DllLib.readN(WINDOWREPLACEMENT_NORMAL_POS_SIZE, wpBuf, WINDOWREPLACEMENT_NORMAL_POS_RIGHT_OFFSET);
			int bottom = DllLib.readN(WINDOWREPLACEMENT_NORMAL_POS_SIZE, wpBuf, WINDOWREPLACEMENT_NORMAL_POS_BOTTOM_OFFSET);
			// The RECT edges become x, y, width and height. Example: left 100, top 50, right 900,
			// bottom 650 gives Rectangle(100, 50, 800, 600).
			return new Rectangle(left, top, right - left, bottom - top);
		} finally {
			if (wpBuf != NULL) {
				DllLib.freeCoTaskMem(wpBuf);
			}
		}
	}

	/**
	 * Returns a WINDOWPLACEMENT buffer that the caller must free. user32 is released before
	 * return, but the buffer is not.
	 */
	private int getWindowPlacement(Frame frame) throws AgoException {
		int hUser32 = NULL;
		try {
			// Get handle to user32.
			hUser32 = Kernel32.LoadLibrary("user32.dll");

	        int hwnd = getWindowHandle(hUser32, frame);
			int pp_gwp =	getProcAddress(hUser32,"GetWindowPlacement");
			int wpBuf = DllLib.allocCoTaskMem(WINDOWREPLACEMENT_SIZE);
			// GetWindowPlacement needs the length field set to the structure size before the call.
			DllLib.writeN(WINDOWREPLACEMENT_LENGTH_SIZE, wpBuf, WINDOWREPLACEMENT_LENGTH_OFFSET, WINDOWREPLACEMENT_SIZE);
			DllLib.call(pp_gwp, hwnd, wpBuf);
			return wpBuf;
		} finally {
			if ( hUser32 != NULL ) {
				Kernel32.FreeLibrary(hUser32);
			}
		}
	 }

	 /**
	  * addNotify creates the native peer so that there is a window for FindWindow to find.
	  */
	 private int getWindowHandle(int hUser32, Frame frame) throws AgoException {
		// To get the popup window, we have to set the frame title to something
		// unique to the whole desktop.
		if (!frame.isDisplayable()) {
			frame.addNotify();
		}
		String existingTitle = frame.getTitle();
		String title = getNewTitle(existingTitle);
		frame.setTitle(title);
		try {
			// Now find the window handle.
			return getWindowHandle(hUser32, title);
		} finally {
			// The original title is restored even when the lookup throws.
			frame.setTitle(existingTitle);
		}
	}

	private int getWindowHandle(int hUser32, Dialog dlg) throws AgoException {
		// To get the popup window, we have to set the frame title to something
		// unique to the whole desktop.
		if (!dlg.isDisplayable()) {
			dlg.addNotify();
		}
		String existingTitle = dlg.getTitle();
		String title = getNewTitle(existingTitle);
		dlg.setTitle(title);
		int newWindowHandle = 0;
		try {
			// Now find the window handle.
			newWindowHandle = getWindowHandle(hUser32, title);
		} finally {
			dlg.setTitle(existingTitle);
		}

		return newWindowHandle;
	}
	 /**
	  * The class-name argument is 0, so the search matches on window title only.
	  */
	 private int getWindowHandle(int hUser32, String title) throws AgoException {
		int ptitle = DllLib.stringToPtrAnsi(title);
		try {
			int pp_fw =	Kernel32.GetProcAddress(hUser32,"FindWindowA");
			if (pp_fw == 0) {
				throw new AgoException("Unable to get address of FindWindowA");
			}
			int hwnd = DllLib.call(pp_fw,0,ptitle);
			if ( hwnd == 0 ) {
				throwWindowsException("FindWindow");
			}
			return hwnd;
		} finally {
			DllLib.freeCoTaskMem(ptitle);
		}
	}

	/**
	 * Returns the title with extra trailing spaces so that two lookups in a row use different
	 * titles. The counter rises from 3 to 10, and after 10 it wraps to 2.
	 */
	private String getNewTitle(String currentTitle) {
		m_numSpaces++;
		if (m_numSpaces > 10) {
			m_numSpaces = 2;
		}
		// SPACES has 13 characters, so any count up to 10 can be taken from it.
		return currentTitle + SPACES.substring(0, m_numSpaces);
	}

	// Number of trailing spaces appended to a temporary title; cycles between 3 and 10.
	private static int m_numSpaces = 2;
	private static final String SPACES = "             ";

	/**
	 * Static copies of the OPENFILENAME size, offsets and flags, used by showNativeFileDialog and
	 * freeOpenFileNameStruct to read and free the structure's buffers.
	 */
	final private static int OFN_SIZE = 76;

	/*  Offsets of structure pointers and fields */
	final private static int OFN_STRUCTSIZE_OFFSET    = 0;
	final private static int OFN_HWNDOWNER_OFFSET     = 4;
	final private static int OFN_FILTER_OFFSET		  = 12;
	final private static int OFN_FILTERINDEX_OFFSET   = 24;
	final private static int OFN_FILE_OFFSET		  = 28;
	final private static int OFN_MAXFILE_OFFSET       = 32;
	final private static int OFN_TITLE_OFFSET		  = 48;
	final private static int OFN_FLAGS_OFFSET		  = 52;

	/* Flags */
	final private static int OFN_OVERWRITEPROMPT 	  = 0x00000002;
	final private static int OFN_HIDEREADONLY		  = 0x00000004;
	final private static int OFN_ALLOWMULTISELECT	  = 0x00000200;
	final private static int OFN_PATHMUSTEXIST		  = 0x00000800;
	final private static int OFN_FILEMUSTEXIST		  = 0x00001000;
	final private static int OFN_EXPLORER			  = 0x00080000;

	// Constants
	final private static int OFN_FILENAME_BUFSIZE     = 10000;
	final private static int OFN_FILTER_BUFSIZE       = 512;
	final private static int OFN_TITLE_BUFSIZE        = 128;

	final static private int MAX_PATH = 260;

	/**
	 * Always throws. GetLastError is read first, as nothing else has run since the failed call and
	 * the error code would otherwise be lost.
	 */
	static void throwWindowsException(String methodFailed) throws AgoException {
		int pp_gle = Kernel32.getKernelProc("GetLastError");
		int errno = DllLib.call(pp_gle);
		throw new AgoException("Function '" + methodFailed + "' returned error number " + errno + ".");
	}

}
