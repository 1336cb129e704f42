package com.syrorio.shr.page;

import java.awt.event.ActionEvent;

/**
 * Told when a page button is pressed.
 */
public interface AgiPageActionListener {
	public void pageActionPerformed(ActionEvent event) throws Exception;
}
