package com.syrorio.shr.page;

/**
 * Told when a file arrives through a page's file upload control.
 */
public interface AgiFileUploadListener {
	public void fileUploaded(AgpFileUploadEvent event);
}
