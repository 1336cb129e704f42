package com.syrorio.rt.util;

/**
 * An edit that an UndoChain can do, undo and redo.
 */
public interface Undoable {
	void doIt() throws AgoException;

	void undo() throws AgoException;

	void redo() throws AgoException;

	/**
	 * Absorbs the next edit into this one, so that one undo takes back both.
	 * @return true when the edit was absorbed
	 */
	boolean combine(Undoable next);

	/** Frees what the edit holds once it leaves the chain. */
	void recycle();
}
