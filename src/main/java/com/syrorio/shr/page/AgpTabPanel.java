package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * This class is used to model the dynamic collection of visible panels
 * in a tabfolder.
 *
 */
public class AgpTabPanel extends AgpContainer
{
	static final long serialVersionUID = -4279784280462327721L;
	
	//
	// constants
	//
	private static final int SHOWTABS = 1;	// Show tabs/Hide panel
	private static final int DEFAULT  = 0;	// Show panel only
	private static final int HIDETABS = 0;	// Hide tabs, show panel

	//
	// instance variables
	//
	transient private int m_Mode;		// tabsizing mode
	transient private int m_CurrentRow;
	transient private int m_CurrentColumn;
	transient private int m_SelectedTab;
    
    /**
     * create a new panel during build
     */
    public void addBlock(AgpBlock newblock)
    {
        super.addBlock(newblock);
        int groupcount = getGroupCount();
        if (groupcount == 1)
        {
            newblock.setProperty("WIDTH", "30");
        }
        else if (groupcount == 2)
        {
            // need to span the tabs over the top if the panel
            // has the tabs...attention: this will not work if there is no
            // toplevel block for tab generation	
            newblock.setProperty("COLSPAN", String.valueOf(this.getBlockCount(0) + 1));
        }
    }
    
	/**
	 *	generate the HTML for the block and anything inside++
	 *@custom
	 */
	public String generateBlockBeginHTML(
		AgpBlock block,
		String master_namespace,
		String container_namespace,
		PrintWriter writer)
		throws IOException, ServletException
	{
		// In hide-tabs mode nothing is written here, not even the block. nextBlock already limits
		// output to the selected panel, and the namespace comes back unchanged.
		if (m_Mode == HIDETABS)
			return master_namespace;
		String bgcolor = getStringProperty("BGCOLOR");
		String bgimage = getStringProperty("BGIMAGE");

		String iabgcolor = getStringProperty("$IABGCOLOR");
		String iabgimage = getStringProperty("$IABGIMAGE");

		// is this the first block?
		if (m_CurrentRow == 0 && m_CurrentColumn == 0)
			writer.write("<TR><TD><TABLE BORDER=0 CELLSPACING=1 CELLPADDING=0>");

		// is this the begin of a new row?
		if (m_CurrentColumn == 0)
			writer.write("<TR>");

		// set tab's attribute from the model 		
		if (m_CurrentRow == 0)
		{
			// In the tab row the selected tab takes BGCOLOR/BGIMAGE and every other tab takes
			// $IABGCOLOR/$IABGIMAGE. A colour wins over an image.
			if (m_CurrentColumn == m_SelectedTab)
			{
				// is this the active tab?
					if (bgcolor != null)
						block.setProperty(	"BGCOLOR",bgcolor);
					else if (bgimage != null)
						block.setProperty(	"BACKGROUND",bgimage);
					else
					{
						// Both are cleared because properties set here stay on the block. Without
						// this, a colour or image from an earlier render would remain.
						block.removeProperty("BGCOLOR");
						block.removeProperty("BACKGROUND");
					}
			}
			else
			{
				// normal tab
			if (iabgcolor != null)
					block.setProperty("BGCOLOR",iabgcolor);
				else if (iabgimage != null)
					block.setProperty("BACKGROUND",iabgimage);
				else
				{
					block.removeProperty("BGCOLOR");
					block.removeProperty("BACKGROUND");
				}
			}
			// if tabs, no width
			block.removeProperty("WIDTH");

			// notifyPostValue drops the last two characters of the posted name and parses the rest
			// as the tab index. The "_z" suffix is exactly two characters for that reason.
			if(this.getPage().isIE4CSSCompatible())
				block.setProperty("ONCLICK","Page.submit('"+container_namespace+m_CurrentColumn+"_z');");
		}
		else
		{
			// not a tab, clean up
			block.removeProperty("COLSPAN");
			// Panels drop the tab-row WIDTH and COLSPAN. HEIGHT below is the container's HEIGHT
			// minus 20: 300 gives 280, and an unset HEIGHT gives -20.
			block.removeProperty("WIDTH");

			// need to reduce the pane height to accomodate the height of the tab row
			// no need for size tracking (Y) -- would invest another int property and the 
			// painting code is doing it anyway
			block.setIntProperty(	"HEIGHT",
			getIntProperty("HEIGHT") - 20);
		}

		// Written only after the properties above are set, so they take effect in this output.
		block.generateHTML(container_namespace, writer);
		return master_namespace;
	}

	/**
	 * end of the block - closes the cell and advances to the next block.
	 *@custom
	 */
	public void generateBlockEndHTML(AgpBlock block,String block_namespace,PrintWriter writer)
		throws IOException
	{
		if (m_Mode == HIDETABS)
		{
			// -1 makes nextBlock return null unless m_SelectedTab is itself -1, so only one panel
			// is produced.
			m_CurrentColumn = -1;
			return;
		}
		writer.write("</TD>");
		if (m_CurrentRow == 0)
		{
			// Walk along the tab row. A missing block at the next column closes the tab strip.
			m_CurrentColumn++;

			AgpBlock nextblock = getBlock(m_CurrentRow, m_CurrentColumn);
			if (nextblock == null)
			{
				writer.write("</TR>");

				// back to begin of pane (if not tabtop-multiple), or next row (tabside-multiple)
				writer.write("</TABLE></TD></TR>");

					// Jump to the selected tab's column in row 1, so nextBlock yields the panel
					// paired with that tab. This relies on panel i sitting in column i.
					m_CurrentColumn = m_SelectedTab;
					m_CurrentRow++;
			}
		}
		else
		{
			// After a panel, iteration moves to column 0 of the next row. nextBlock then returns
			// whatever getBlock gives there, or null.
			m_CurrentColumn = 0;
			m_CurrentRow++;
		}
	}

	/**
	 *	generate beginning of container output.
	 *@custom
	 */
	public void generateContainerBeginHTML(
		String container_namespace,
		PrintWriter writer)
		throws IOException, ServletException
	{
		if (m_Mode == HIDETABS)
		{
			// this is a stripped-down mode: display selected tab's panel only
			// act as if we are already on the first panel
			m_CurrentRow = 1;
			// Skips the tab row entirely and lands directly on the selected panel.
			m_CurrentColumn = m_SelectedTab;
			return;
		}
		// The container's own tag is written before the counters are reset.
		generateHTML(container_namespace, writer); 
		m_CurrentRow = 0;
		m_CurrentColumn = 0;

		// Setup the current ImageButton states.
		// Set the ImageButton Name to the combination of Namespace+Column.
		// Also set the current state to enabled if it is the current tab.
		Vector tabgroup = getGroup(0);	// this is the tab "level"
		// Each tab label's image buttons are renamed on every generation, so names and states
		// follow the current selection.
		int n = tabgroup.size();
		for (int i = 0; i < n; i++)
		{
			AgpBlock tablabel = (AgpBlock) tabgroup.elementAt(i);
			setImageButtonInfo(container_namespace, tablabel, i);
		}
	}

	/**
	 *	generate end of HTML output
	 *@custom
	 */
	public void generateContainerEndHTML(String container_namespace,PrintWriter writer)
		throws IOException
	{
		if (m_Mode == HIDETABS)
			return;
		writer.write("</TABLE>");
	}
    
    /**
     * get the current pane 
     */
    public int getCurrentPane()
    {
        return m_SelectedTab;
    }

	/**
	 *	get the next block to output HTML for.
	 *@custom
	 */
	public AgpBlock nextBlock()
	{
		// in hide-tabs mode only the selected panel is produced
		if ((m_Mode == HIDETABS) && (m_CurrentColumn != m_SelectedTab))
			return null;
		return getBlock(m_CurrentRow, m_CurrentColumn);
	}

    /**
     * initialize the control 
     */
	public int notifyPageLoaded(AgpPage page, AgiHttpServletRequest req, AgiHttpServletResponse res)
		throws IOException, ServletException
	{
        // super runs first so the page and properties are in place before they are read.
        int flags = super.notifyPageLoaded(page, req, res);
			
        // get the data we need
		m_Mode = getIntProperty("$TABMODE");
		// Re-read on every load. getIntProperty gives 0 when unset or not numeric, so the first
		// tab is the default.
		m_SelectedTab = getIntProperty("$TABSELECTED");
        
        return flags;
	}
	
	/**
	 *	set a selected tab to the one clicked on.
	 */
	public AgiPageSubmitProcessor notifyPostValue(String full_fieldname, String field_value)
		throws ServletException
	{
		try
		{
			// strip the two character image button suffix to get the tab index
			String tabname = full_fieldname.
                substring(0, full_fieldname.length() - 2);
        
			// E.g. "3_z" becomes "3", then 3. A name under two characters throws
			// StringIndexOutOfBoundsException, which is not caught here. Non-numeric text is
			// wrapped below.
			int newtab = Integer.valueOf(tabname).intValue();
            
			if (newtab != m_SelectedTab)
			{
				m_SelectedTab = newtab;
				// Repaint is requested only when the selection actually changes.
				this.invalidateHTML();
			}
			return null;
		}
		catch (NumberFormatException e)
		{
			throw new AgoServletException(
				e,
				"INTERNAL ERROR: AgpTabPanel has bad Integer Value, got: " + field_value);
		}
	}
    
    /**
     * set the current pane
     */
    public void setCurrentPane(int tab)
    {
        // ignore panes beyond the available tabs
        if (tab >= (this.getBlockCount(0)))
        {
             // Only the upper bound against the tab row size is checked; negative values are
             // accepted.
             return;
        }
        
        // Set the Current Tab
        m_SelectedTab = tab;

    }

	private void setImageButtonInfo(String namespace, AgpBlock block,int column)
	{
		int n = block.m_Controls.size(); 
		for (int i = 0; i < n; i++)
		{
			AgiPageControl control = (AgiPageControl) block.m_Controls.elementAt(i);
			if (control instanceof AgpButtonImage)
			{	// reset ImageButton's name and state.
				AgpButtonImage imgbutton = (AgpButtonImage) control;
				// Name is namespace plus column, the same prefix the ONCLICK handler submits.
				imgbutton.setName(namespace + column);
				imgbutton.setState(column == m_SelectedTab ? true:false);
					imgbutton.setBorder(0);
			}
		}
	}
}
