/*
 * Abstract per-platform services: getToolkit picks a concrete subclass from operating-system
 * flags, creates it by reflection and caches it for all later calls. Subclasses must supply
 * registry access through AgiRegKey and may override the defaults given here for window control,
 * environment variables, process launching and file dialogs. showFileDialog asks the overridable
 * native dialog first and falls back to an AWT dialog whenever that throws, which the default
 * always does.
 */
package com.syrorio.rt.toolkit;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class AgToolkit
{
	/**
	 * Cached instance; it stays null when creation fails, so the next getToolkit call tries again.
	 */
	private static AgToolkit m_toolkit = null;

	//Icon Files
	public static final  int FORM_ICO  = 2;
	public static final  int JAR_ICO   = 3;
	public static final  int OBJECT_ICO = 4;
	public static final  int PAGE_ICO = 5;
	public static final  int RELATIONSHIP_ICO = 6;
	/**
	 * Shares the value 7 with EXPLORER_ICO.
	 */
	public static final  int SSDESIGNER_ICO = 7;
	public static final  int EXPLORER_ICO = 7;
	public static final  int TABLE_ICO = 8;
	public static final  int VIEW_ICO = 9;
	public static final  int SCRIPTEDITOR_ICO = 10;
	public static final  int DEBUGGER_ICO = 11;

	public static AgToolkit getToolkit()
	{
	    String classname = null;

		// If no OS flag matches, classname stays null, Class.forName throws, the trace is printed
		// and null is returned.
		if (null==m_toolkit)
		{
			if (AGC.isOS_AnyWindows)
			{
				classname = "com.syrorio.rt.toolkit.SunWin32Toolkit";
		    }
			else if (AGC.isOS_SunSolaris)
			{
				classname = "com.syrorio.rt.toolkit.SunSolarisToolkit";
		    }
			else if (AGC.isHPVM)
			{
				classname = "com.syrorio.rt.toolkit.HPUXToolkit";
		    }
			else if (AGC.isAIX)
			{
				classname = "com.syrorio.rt.toolkit.AIXToolkit";
		    }
			else if (AGC.isOS_Linux)
			{
				classname = "com.syrorio.rt.toolkit.LinuxToolkit";
			}

			try
			{
				m_toolkit = (AgToolkit)Class.forName(classname).newInstance();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return m_toolkit;
	}

	public abstract AgiRegKey getRootKey(int keyId);
	public abstract AgiRegKey openRegKey(String subKey, int keyId, int accessMode) throws Exception;
	public abstract AgiRegKey openRegKey(AgiRegKey regKey, String subKey, int accessMode) throws Exception;

	/**
	 * The result of delete is not checked, so a file that cannot be deleted is left in place
	 * silently.
	 */
	public void deleteAnyFile(File file) throws AgoException
	{
		if (file.exists())
			file.delete();
	}

	/**
	 * Window defaults are no-ops or plain AWT: the normal bounds are the current bounds, and a
	 * window is activated with toFront.
	 */
	public void restoreWindow(Frame frame) throws AgoException {}
	public void maximizeWindow(Frame frame) throws AgoException {}
	public boolean isWindowMaximized(Frame frame) throws AgoException {return false;}
	public Rectangle getNormalWindowBounds(Frame frame) throws AgoException {return frame.getBounds();}
	public void activateWindow(Window window) throws AgoException {window.toFront();}
	public void activateWindow(String windowTitle) throws AgoException {}
	/**
	 * By default closing a window by title always fails; subclasses must override to support it.
	 */
	public void closeWindow(String windowTitle) throws AgoException
	{
		throw new AgoException("Unable to close window");
	}

	/**
	 * Creates the loader by class name at run time, gives it the helper, and returns its class
	 * loader, or null if creation or the cast fails.
	 */
	public static ClassLoader getClassLoader(AgClassLoaderHelper helper)
	{
		AgiClassLoader loader = null;

		try
		{
			loader = (AgiClassLoader)Class.forName("com.syrorio.rt.toolkit.AgClassLoader").newInstance();
			if (null != loader)
				loader.setHelper(helper);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return (null == loader) ? null : loader.getClassLoader();
	}

	/**
	 *	Get System environment variable
	 */
	public boolean getEnvironmentVariable(String key, StringBuffer value, int maxValueLength)
	{
		// Default reports the variable as not found and leaves the buffer untouched.
		return false;
	}

	/**
	 *	Set System environment variable
	 */
	public void setEnvironmentVariable(String key, String value)
	{
	 }

	public void setIconForWindow(AgiDesignerTypeable fd)
	{
	}

	/**
	 * nativeOptions is joined to command with no separator, so it must end with a space: "nice "
	 * plus "ls" runs "nice ls". The single-string exec splits the result on whitespace.
	 */
	public Process execCommand(String nativeOptions, String command) throws Exception
	{
		if(nativeOptions != null)
			return(Runtime.getRuntime().exec(new StringBuffer().append(nativeOptions).append(command).toString()));
		else
			return(Runtime.getRuntime().exec(command));
	}

	/**
	 * The runner path and class name are passed as separate arguments. nativeOptions is not used.
	 */
	public Process lauchSilverClient(String nativeOptions, String classname) throws Exception
	{
		// The array form keeps the class name as one argument even if it holds spaces.
		return(Runtime.getRuntime().exec(new String[] {new StringBuffer().append(AGC.getApplicationRoot()).append(File.separator).append("bin").append(File.separator).append("SilverJRunner").toString(), classname}));
	}

	/**
	 * getClassPathDelimeter
	 * May differ from separator
	 */
	public char getClassPathDelimeter()
	{
		// Default for non-Windows platforms; a subclass may return another delimiter.
		return ':';
	}

	public Process launchExternalEditor(String editor, String filename) throws IOException
	{
		// Array form, so an editor path or file name containing spaces is passed whole.
		return(Runtime.getRuntime().exec(new String[] {editor, filename}));
	}

	public String getDefaultLocalhost()
	{
		// Falls back to port 8080 when the port cannot be read.
		String port = getHttpPort();
		if(port == null)
			return("localhost:8080");
		return(new StringBuffer().append("localhost:").append(port).toString());
	}

	/**
	 * Reads the server properties file under the application root and returns its port entry. Any
	 * failure, including a missing file or missing key, gives null; the stream is closed in every
	 * case.
	 */
	protected String getHttpPort()
	{
		try
		{
			FileInputStream fis = new FileInputStream(new StringBuffer().append(AGC.getApplicationRoot()).append(File.separator).append("Resources").append(File.separator).append("httpd.props").toString());
			try
			{
				Properties props = new Properties();
				props.load(fis);
				return(props.getProperty("http-server.com.sssw.srv.port", null));
			}
			finally
			{
				try { fis.close(); } catch(IOException ioe) {}
			}
		}
		catch(Exception e)
		{
		}
		return(null);
	}

	/** fileTypes is an array of strings holding pairs of a description and
	 *  the corresponding file name patterns, for example:
	 *
	 *  String[] fileTypes = new String[]
	 *  {
	 *      "Text Files (*.txt)",
	 *      "*.txt",
	 *      "Images (*.gif;*.jpg)",
	 *      "*.gif;*.jpg;*.jpeg",
	 *      "All Files (*.*)",
	 *      "*.*"
	 *  };
	 *
	 *  Falls back to the AWT file dialog if the native dialog is not available.
	 */
	public File[] showFileDialog(String title, String[] fileTypes, Frame parent, boolean openclose, String filenameOrDefaultExtension, boolean singleSelect) throws Exception
	{
		File[] result = null;

		try
		{
			// Native result format: null means no result, an empty vector means cancelled, one
			// element is a full path, and a larger vector holds the directory first and then file
			// names.
			Vector vec = showNativeFileDialog(title, fileTypes, parent, openclose, filenameOrDefaultExtension, singleSelect);
			if (vec != null)
			{
				if (vec.size() == 0)
					return null;
				int count = vec.size();
				// The directory entry is not a file: ["/tmp","a.txt","b.txt"] gives count 2 and
				// the files /tmp/a.txt and /tmp/b.txt.
				if (count>1)
					count--;
				result = new File[count];
				if (count == 1)		// single file: element 0 is the full path
					result[0] = new File((String)vec.elementAt(0));
				else				// multi-selected files in return vector[0] = dir, rest are files
				{
					String dirName = (String)vec.elementAt(0);
					for(int i=0;i<count;++i)
					{
						result[i] = new File(dirName, (String)vec.elementAt(i+1));
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure of the native dialog, including the default AgoException, ends here; the
			// AWT dialog ignores fileTypes and singleSelect.
			result = showOldFileDialog(title, parent, openclose, filenameOrDefaultExtension);
		}

		return result;
	}

	protected Vector showNativeFileDialog(String windowName, String[] fileTypes, Frame parent, boolean openclose, String filenameOrDefaultExtension, boolean singleSelect) throws AgoException
	{
		throw new AgoException();
	}

	private static File[] showOldFileDialog(String title, Frame parent, boolean openclose, String filename)
	{
		// openclose true means a save dialog. The suggested name is preset only for saving, and
		// cancel returns null.
		int type = (openclose ? FileDialog.SAVE : FileDialog.LOAD);
		FileDialog dialog = new FileDialog(parent, title, type);
		if (type == FileDialog.SAVE && filename != null)
			dialog.setFile(filename);

		dialog.setVisible(true);

		if (dialog.getFile() == null)
			return null;
		File file = new File(dialog.getDirectory(), dialog.getFile());
		return new File[]{file};
	}

	/**
	 * Manual check that shows four dialogs with different options and prints the chosen files.
	 * System.exit is needed because the open frame would otherwise keep the AWT thread and the JVM
	 * running.
	 */
	public static void main(String[] args)
	{
		try
		{
			JFrame frame = new JFrame("hi");
			frame.setBounds(100,100,100,100);
			frame.show();
			JPanel panel = new JPanel();
			frame.getContentPane().add(panel);
			String[] fileTypes = new String[] {
					"Text Files (*.txt)",
					"*.txt",
					"Images (*.gif;*.jpg)",
					"*.gif;*.jpg;*.jpeg"
					, "All Files (*.*)", "*.*"
			};

			File[] retFiles = getToolkit().showFileDialog("open!", fileTypes, frame, false, "xxx.jpg", true);
			for (int i=0;i<retFiles.length;++i)
				System.out.println(retFiles[i]);
			retFiles = getToolkit().showFileDialog("save please", fileTypes, frame, true, "yyy.txt", false);
			for (int i=0;i<retFiles.length;++i)
				System.out.println(retFiles[i]);

			retFiles = getToolkit().showFileDialog(null, fileTypes, frame, false, "xxx.jpg", false);
			for (int i=0;i<retFiles.length;++i)
				System.out.println(retFiles[i]);
			retFiles = getToolkit().showFileDialog(null, null, frame, true, "yyy.txt", false);
			for (int i=0;i<retFiles.length;++i)
				System.out.println(retFiles[i]);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		System.exit(0);
	}
}
