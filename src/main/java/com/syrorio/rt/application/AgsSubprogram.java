package com.syrorio.rt.application;

import com.syrorio.rt.util.AgiMessageDisplay;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A program that AgaApplication runs: it takes its arguments, gets a frame titled getTitle()
 * (none when the JVM is headless), starts, and ends with quit().
 */
public abstract class AgsSubprogram
{
	private Frame m_frame;
	private AgiMessageDisplay m_display;

	/**
	 * Takes the command-line arguments, before the frame exists.
	 */
	public void processArguments(String[] args)
	{
	}

	/**
	 * Runs the subprogram, once its frame is shown.
	 */
	public abstract void startSubprogram() throws Exception;

	public String getTitle()
	{
		return getClass().getName();
	}

	public Frame getFrame()
	{
		return m_frame;
	}

	public AgiMessageDisplay getMessageDisplay()
	{
		return m_display;
	}

	public void setMessageDisplay(AgiMessageDisplay display)
	{
		m_display = display;
	}

	void createFrame()
	{
		if (GraphicsEnvironment.isHeadless())
			return;
		m_frame = new Frame(getTitle());
		m_frame.setSize(400, 300);
		m_frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		showSubprogramFrame(m_frame);
	}

	/**
	 * Shows the frame; a subprogram without a window overrides this with nothing.
	 */
	protected void showSubprogramFrame(Frame fm)
	{
		fm.setVisible(true);
	}

	/**
	 * Ends the subprogram: its frame goes away and the application no longer counts it.
	 */
	public void quit()
	{
		if (m_frame != null)
			m_frame.dispose();
		m_frame = null;
		AgaApplication.app().subprogramQuit(this);
	}
}
