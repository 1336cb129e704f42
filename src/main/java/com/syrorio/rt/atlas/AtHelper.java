package com.syrorio.rt.atlas;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Window helpers of the GUI.
 */
public class AtHelper {
	/** The component that has the keyboard focus, or null. */
	public static Component getCurrentFocus() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	/** The window that holds the component (the component itself when it is one), or null. */
	public static Window getWindow(Component c) {
		while (c != null && !(c instanceof Window))
			c = c.getParent();
		return (Window) c;
	}
}
