package com.syrorio.rt.application;

import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;

import java.util.Vector;

/**
 * The application that runs subprograms (AgsSubprogram): one per JVM, reached through app().
 * Each subprogram gets its arguments, an AWT frame unless the JVM is headless, and runs until
 * it quits.
 */
public class AgaApplication
{
	private static AgaApplication g_app;

	private Vector m_running = new Vector();

	/**
	 * Returns the application, creating it on first use.
	 */
	public static synchronized AgaApplication app()
	{
		if (g_app == null)
			g_app = new AgaApplication();
		return g_app;
	}

	/**
	 * Starts the application: the runtime (AGC from the -SS switches of the arguments, the URL
	 * handlers), then the subprogram of the given class, if any, with the same arguments.
	 */
	public static void main(String subprogramClass, String[] args)
	{
		AgRuntime.init(null, args, null);
		AgaApplication app = app();
		if (subprogramClass != null) {
			try {
				app.startInitialSubprogram(null, subprogramClass, args);
			} catch (Exception ex) {
				displayError(null, null, ex);
			}
		}
	}

	/**
	 * Creates a subprogram of the class, hands it the arguments, shows its frame and starts it.
	 * @param parent the subprogram that starts this one, or null
	 */
	public AgsSubprogram startInitialSubprogram(AgsSubprogram parent, String subprogramClass, String[] args)
		throws Exception
	{
		AgsSubprogram sub = (AgsSubprogram)Class.forName(subprogramClass).getDeclaredConstructor().newInstance();
		sub.processArguments(args);
		m_running.addElement(sub);
		sub.createFrame();
		sub.startSubprogram();
		return sub;
	}

	/**
	 * True while a subprogram has not quit.
	 */
	public boolean hasRunningSubprograms()
	{
		return !m_running.isEmpty();
	}

	void subprogramQuit(AgsSubprogram sub)
	{
		m_running.removeElement(sub);
	}

	/**
	 * Shows an error: an alert over the subprogram's frame, or the console when there is no frame.
	 */
	public static void displayError(AgsSubprogram sub, String title, Exception ex)
	{
		AgfAlert.showException((sub == null) ? null : sub.getFrame(), title, AgoException.getExceptionMessage(ex), ex);
	}
}
