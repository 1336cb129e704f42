package com.syrorio.rt.html;

import com.syrorio.rt.util.AgoApiException;

/**
 * Receives what an HTMLScanner finds, in source order: each character of text (an entity such as
 * &amp;amp; as the one character it stands for) and each tag, with its span in the source
 * (endpos exclusive).
 */
public interface HTMLScannerListener {
	public void onChar(HTMLScanner scanner, int beginpos, int endpos, char c);

	public void onTag(HTMLScanner scanner, int beginpos, int endpos, int tagcode) throws AgoApiException;
}
