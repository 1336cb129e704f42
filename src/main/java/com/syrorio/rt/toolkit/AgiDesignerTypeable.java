package com.syrorio.rt.toolkit;

import java.awt.Frame;

/**
 * A designer window that tells which kind of designer it shows, so the toolkit can give it the
 * matching icon.
 */
public interface AgiDesignerTypeable
{
	Frame getFrame();

	/** One of the AgToolkit *_ICO values. */
	int getCurrentDesignerType();
}
