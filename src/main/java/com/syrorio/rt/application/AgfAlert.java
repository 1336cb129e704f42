package com.syrorio.rt.application;

import com.syrorio.rt.util.AGC;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;

/**
 * Modal alerts over a window. A headless JVM, or a null window, writes them to the console;
 * a question is then answered no.
 */
public class AgfAlert
{
	/**
	 * Asks a yes/no question and returns true for yes.
	 */
	public static boolean showYesNoAlert(Window owner, String title, String message)
	{
		if (owner == null || GraphicsEnvironment.isHeadless()) {
			System.out.println(title + ": " + message);
			return false;
		}
		final boolean[] answer = new boolean[1];
		final Dialog dlg = new Dialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		Button yes = new Button("Yes");
		Button no = new Button("No");
		yes.addActionListener(e -> { answer[0] = true; dlg.dispose(); });
		no.addActionListener(e -> dlg.dispose());
		show(dlg, message, new Button[] { yes, no });
		return answer[0];
	}

	/**
	 * Shows an error message; the exception's trace goes to the console when AGC diagnostics ask for it.
	 */
	public static void showException(Frame owner, String title, String message, Throwable ex)
	{
		if (ex != null)
			AGC.printStackTrace(ex);
		if (owner == null || GraphicsEnvironment.isHeadless()) {
			if (title != null)
				System.out.println(title);
			System.out.println(message);
			return;
		}
		final Dialog dlg = new Dialog(owner, title, true);
		Button ok = new Button("OK");
		ok.addActionListener(e -> dlg.dispose());
		show(dlg, message, new Button[] { ok });
	}

	private static void show(Dialog dlg, String message, Button[] buttons)
	{
		dlg.setLayout(new BorderLayout());
		dlg.add(new Label(message), BorderLayout.CENTER);
		Panel p = new Panel();
		for (int i = 0; i < buttons.length; i++)
			p.add(buttons[i]);
		dlg.add(p, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(dlg.getOwner());
		dlg.setVisible(true);
	}
}
