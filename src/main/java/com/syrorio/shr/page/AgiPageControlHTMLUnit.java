package com.syrorio.shr.page;

import com.syrorio.rt.rteditor.AgiHTMLUnit;

/**
 * The unit that stands for a page control in the page designer's HTML editor.
 */
public interface AgiPageControlHTMLUnit extends AgiHTMLUnit {
	public AgiPageControl getControl();

	public void setControl(AgiPageControl control);

	/** The names of the control's events, methods and properties in the browser's DOM, or null. */
	public String[] getDOMEvents();

	public String[] getDOMMethods();

	public String[] getDOMProperties();
}
