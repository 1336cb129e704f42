package com.syrorio.shr.mime;

import java.io.IOException;

/**
 * Makes the holder of a message from its first line (an HTTP status line).
 */
public interface MimeParserFactory
{
	public MimeHeaderHolder createHeaderHolder(String startLine) throws IOException;
}
