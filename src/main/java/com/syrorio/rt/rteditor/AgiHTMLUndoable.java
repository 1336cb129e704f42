package com.syrorio.rt.rteditor;

/**
 * A change in the HTML editor that can be undone and done again.
 */
public interface AgiHTMLUndoable {
	public void undo();

	public void redo();
}
