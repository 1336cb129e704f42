package com.syrorio.rt.event;

/**
 * Receives a row cursor's moves: before it leaves its row, and once it stands on the new one.
 */
public interface AgiRowCursorListener
{
	void cursorPreChange(AgoPropertyChangeEvent evt);

	void cursorChanged(AgoPropertyChangeEvent evt);
}
