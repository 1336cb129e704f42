/*
 * A container whose begin and end hooks write nothing, so its blocks render with no wrapping
 * markup. Each block reuses the master namespace, and nextBlock always reports no further block.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.Writer;

public class AgpToolPanel extends AgpContainer
{
	static final long serialVersionUID = 7193741960942537978L;

	public void addBlock(AgpBlock block)
	{
		super.addBlock(block);
	}

	public String generateBlockBeginHTML(AgpBlock block, String master_namespace, String namespace, Writer writer) throws IOException
	{
		return master_namespace;
	}

	public void generateBlockEndHTML(AgpBlock block, String block_namespace, Writer writer) throws IOException
	{
	}

	public void generateContainerBeginHTML(String container_namespace, Writer writer) throws IOException
	{
	}

	public void generateContainerEndHTML(String container_namespace, Writer writer) throws IOException
	{
	}

	public AgpBlock nextBlock()
	{
		return null;
	}

}
