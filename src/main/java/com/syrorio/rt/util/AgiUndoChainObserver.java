package com.syrorio.rt.util;

/**
 * Hears when an undo chain is cleared.
 */
public interface AgiUndoChainObserver {
	void clearUndo();
}
