package com.syrorio.rt.rteditor;

/**
 * The HTML editor of the page designer, as its units see it.
 */
public interface AgiHTMLEditor {
	/** Records a change that a unit made, so that the editor can undo it. */
	public void notifyUndoableChange(AgiHTMLUndoable undoable);
}
