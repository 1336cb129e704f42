package com.syrorio.shr.page;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
	This class is used to model a container laid out as an HTML table.
*/
public class AgpTable
    extends AgpContainer
{
	static final long serialVersionUID = -2964032398184190467L;

	//
	// instance variables
	//
    transient int m_CurrentRow;
    transient int m_CurrentColumn;
    

    /**
        begin a block, opening a new row when needed.
    */
    public String generateBlockBeginHTML(
	AgpBlock block,String master_namespace,String container_namespace,PrintWriter writer)
        throws IOException, ServletException
    {	
	// A row is opened only at column 0. The block's own HTML follows directly.
	if (m_CurrentColumn == 0)
	{
		// this is the begin of a new row
		writer.write("<TR>");
	}

		block.generateHTML(container_namespace,writer);
	return master_namespace;
    }


    /**
        end a block by writing </TD> and advancing to the next cell or row.
    */
    public  void generateBlockEndHTML(
		AgpBlock block,String block_namespace,PrintWriter writer) 
		throws IOException, ServletException
	{
		writer.write("</TD>");

		// A missing block at the next column ends the row, and the next row starts at column 0.
		m_CurrentColumn++;
		AgpBlock nextblock = this.getBlock(m_CurrentRow,m_CurrentColumn);
		if (nextblock == null)
		{
			writer.write("</TR>");
			m_CurrentColumn = 0;
			m_CurrentRow++;
		}
	}


    /**
        generate beginning of container output.
    */
    public void generateContainerBeginHTML(String namespace, PrintWriter writer)
	throws IOException, ServletException
    {
        // The container's own tag goes out before the counters are reset for the walk.
        this.generateHTML(namespace,writer);

	m_CurrentRow = 0;
	m_CurrentColumn = 0;
    }


    /**
        generate end of HTML output
    */
    public void generateContainerEndHTML(String namespace, PrintWriter writer)
	throws IOException
    {
        writer.write("</TABLE>");
    }


    /**
        get the next block to output HTML for.
    */
    public AgpBlock nextBlock()
	{
		// Returns null once past the last row, which ends the walk.
		return this.getBlock(m_CurrentRow,m_CurrentColumn);
	}

}
