package com.syrorio.rt.util;

/**
 * The owner of an undo chain, whose undo and redo menu items follow the chain.
 */
public interface AgiUndoChainOwner {
	void updateUndoMenu();
}
