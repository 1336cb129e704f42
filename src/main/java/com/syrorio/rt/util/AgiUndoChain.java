/*
 * Only signatures are given; doIt, undo and redo are the calls declared to throw AgoException.
 */
package com.syrorio.rt.util;

/**
 * The undo history of an editor.
 */
public interface AgiUndoChain {
	boolean canRedo();

	boolean canUndo();

	void clear();

	void doIt(Undoable u) throws AgoException;

	boolean hasChangedSinceMarked();

	void mark();

	void redo() throws AgoException;

	void setUndoObserver(AgiUndoChainObserver observer);

	void undo() throws AgoException;
}
