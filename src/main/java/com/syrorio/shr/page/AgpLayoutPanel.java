package com.syrorio.shr.page;

import com.syrorio.rt.rteditor.RTStyle;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * The Layout Panel component class, used by the Page Designer.
 */
public class AgpLayoutPanel extends AgpContainer {
	static final long serialVersionUID = -421253524619466004L;
	/** Current block for detail */
	private transient int m_CurrentBlock;

	/** Chunks of HTML for each inner grid */
	private transient Vector m_Chunks;
	/** Current chunk */
	private transient int m_CurrentChunk;

	/** true==Does panel have background color or gif? */
	private transient boolean m_HasOwnBackground;

	/** gif to use for block markers for panels with backgrounds */
	private String m_blockMarkerGif;

	/** Last bounds read from each block's POS property */
	private transient IdentityHashMap m_Bounds;
	
	/**
	 * Turns the blocks' absolute POS bounds into a table grid. Each distinct left or top edge
	 * becomes a column or row boundary. Output goes into m_Chunks, alternating HTML text and
	 * blocks, and ends with text.
	 */
	private void buildLayoutPlainHTML() {
		int i;

		// Construct an array from the absolute positions of the blocks
		int xmax = 0;
		int ymax = 0;
		int n = getBlockCount(0);
		// Each list gets at most n + 2 entries: 0, one edge per block, and the maximum. The 2 * (n
		// + 2) size covers that, plus the unused slot read past the last boundary.
		int[] xposlist = new int[2 * (n + 2)];
		int[] yposlist = new int[2 * (n + 2)];
		int xposcount = 0;
		int yposcount = 0;

		xposcount = insertPos(xposlist, xposcount, 0);
		yposcount = insertPos(yposlist, yposcount, 0);
		for (i = 0; i < n; i++) {
			AgpBlock block = getBlock(0, i);
			RTStyle bounds = getBounds(block);
			// This same zero-width test for the first block appears in the second loop and in
			// generateContainerBeginDHTML. Keep all three in step.
			if (i != 0 || bounds.m_Width != 0) { // Skip the first block
				// when it has no width
				// Compute the max x and y dimension
				if (bounds.m_Left + bounds.m_Width > xmax)
					xmax = bounds.m_Left + bounds.m_Width;
				if (bounds.m_Top + bounds.m_Height > ymax)
					ymax = bounds.m_Top + bounds.m_Height;
				// Add this relative position to the proper list
				xposcount = insertPos(xposlist, xposcount, bounds.m_Left);
				yposcount = insertPos(yposlist, yposcount, bounds.m_Top);
			}
		}
		// The maximum closes the last column. Blocks [0,100) and [100,250) give the list
		// {0,100,250}, and each block spans one column.
		xposcount = insertPos(xposlist, xposcount, xmax);
		yposcount = insertPos(yposlist, yposcount, ymax);

		// Allocate a table with the appropriate size
		LayoutMatrix matrix = new LayoutMatrix(yposcount, xposcount);

		// Now add all of the objects to the table
		for (i = 0; i < n; i++) {
			AgpBlock block = getBlock(0, i);
			RTStyle bounds = getBounds(block);
			if (i != 0 || bounds.m_Width != 0) { // Skip the first block
				// when it has no width
				// Translate coordinates to table coordinates
				int beginrow = lookupPos(yposlist, yposcount, bounds.m_Top);
				int endrow = lookupPos(yposlist, yposcount, bounds.m_Top + bounds.m_Height);
				// Edges that fall between boundaries round up to the next boundary, because
				// lookupPos returns the first boundary that is not smaller.
				int rowspan = endrow - beginrow;
				int begincolumn = lookupPos(xposlist, xposcount, bounds.m_Left);
				int endcolumn = lookupPos(xposlist, xposcount, bounds.m_Left + bounds.m_Width);
				int columnspan = endcolumn - begincolumn;

				// Assign this cell
				matrix.spanCells(i, beginrow, begincolumn, rowspan, columnspan);
			}
		}

		// Optimize matrix to be as small as possible
		matrix.optimizeCells();

		// Construct the actual HTML
		StringBuffer buf = new StringBuffer();
		m_Chunks = new Vector();

		// Start off with the outer table
		setIntProperty("CELLSPACING", 0);
		setIntProperty("CELLPADDING", 0);
		removeProperty("WIDTH");
		removeProperty("HEIGHT");
		setIntProperty("BORDER", 0);

		// If the panel has its own bg color or image, set a block marker which
		// will be one-per-panel
		if (getProperty("BGCOLOR") == null
			&& getProperty("BACKGROUND") == null) {
			m_HasOwnBackground = false;
		} else {
			m_HasOwnBackground = true;
		}

		StringWriter bufwriter = new StringWriter();
		try {
			// The panel's own opening markup becomes the start of the first chunk.
			generateHTML(null, new PrintWriter(bufwriter));
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
		buf.append(bufwriter.toString());

		// Build first row with empty columns of appropriate width
		buf.append("<TR><TD WIDTH=0></TD>");
		for (i = 0; i < xposcount; i++) {
			// Boundaries 0 and 100 give a width of 99. For the last boundary, the next slot is
			// still 0, so the width clamps to 0.
			int w = getColumnWidth(xposlist, i) - 1;
			if (w < 0)
				w = 0;
			buf.append("<TD");
			// Compute cell width
			buf.append(" WIDTH=" + w + ">");
			buf.append("</TD>");
		}
		buf.append("</TR>");
		setBlockMarkerGif();
		// Build each row
		for (i = 0; i < yposcount; i++) {
			buf.append("\n<TR>");
			// Emit left-most column
			int h = getRowHeight(yposlist, i) - 1;
			if (h < 0)
				h = 0;
			buf.append("<TD HEIGHT=" + h + "></TD>");
			// Emit the contents of each column
			for (int j = 0; j < xposcount; j++) {
				int id = matrix.lookupCellID(i, j);
				// -2: cell is covered by a spanning block
				if (id == -2) {
					continue;
				}
				buf.append("<TD");

				// Compute cell size
				int rowspan = matrix.lookupRowSpan(i, j);
				int columnspan = matrix.lookupColSpan(i, j);
				if (rowspan > 1)
					buf.append(" ROWSPAN=" + rowspan);
				if (columnspan > 1)
					buf.append(" COLSPAN=" + columnspan);
				// -1: spacer cell without a block
				if (id != -1)
					buf.append(" VALIGN=TOP");
				buf.append(">");

				if (id != -1) {
					boolean generate_inner_table = true;

					// Draw this cell
					AgpBlock block = getBlock(0, id);
					Vector blockcontrols = block.getControls();
					// Does this block only contain a drop zone?
					if (blockcontrols.size() == 1) {
						Object middle_obj = blockcontrols.elementAt(0);
						if (middle_obj instanceof AgpTag) {
							AgpTag tag = (AgpTag) middle_obj;
							int tagcode = tag.getTagCode();
							// Don't generate an inner table if it is an empty
							// drop zone
							if (tagcode == 5009) {
								generate_inner_table = false;
							}
						} // If block contains only a drop zone, don't
						// generate a table
					} // If this contains only one control
					if (generate_inner_table) {
						buf.append("<TABLE><TR>");
						// Generate block data
						bufwriter = new StringWriter();
						RTStyle bounds = getBounds(block);
						// The block is sized to its bounds and its positioning properties are
						// removed, so the table cell places it rather than absolute positioning.
						// These are lasting property changes on the block.
						block.setIntProperty("WIDTH", bounds.m_Width);
						block.setIntProperty("HEIGHT", bounds.m_Height);
						block.removeProperty("POS"); // No precision positioning
						// within the cell
						block.removeProperty("MINWIDTH");
						block.removeProperty("MINHEIGHT");
						try {
							block.generateHTML(null, new PrintWriter(bufwriter));
						} catch (Exception exception) {
							exception.printStackTrace();
							return;
						}
						buf.append(bufwriter.toString());
					}

					// Collect this chunk
					m_Chunks.addElement(buf.toString());
					m_Chunks.addElement(getBlock(0, id));
					buf.setLength(0);
					if (generate_inner_table) {
						buf.append("</TD></TR></TABLE>");
					}
				} else {
					// If this has its own background, then write out the block
					// marker gif
					// For some reason, the non-breaking space doesn't render,
					// even if you set width & height properties. The work
					// around is to do the same thing, but with an empty IMG
					// tag.
					if (m_HasOwnBackground == true) {
						buf.append("<P><IMG SRC=" + m_blockMarkerGif + ">");
					}
				}
				buf.append("</TD>");
			}
			buf.append("</TR>");
		}
		buf.append("</TABLE>");
		// The closing HTML is always the last chunk, which nextBlockPlainHTML and
		// generateContainerEndPlainHTML rely on.
		m_Chunks.addElement(buf.toString());
		buf.setLength(0);
	}

	public String generateBlockBeginDHTML(AgpBlock block, String master_namespace, String container_namespace, PrintWriter writer) throws IOException, ServletException {
		// Generate absolute positioning block
		RTStyle bounds = getBounds(block);
		// Absolute placement comes from the left and top in POS. Width and height are passed to
		// the block instead.
		writer.write("<DIV STYLE=\"position:absolute;left:" + bounds.m_Left + ";top:" + bounds.m_Top + ";\">");
		// Generate block data
		writer.write("<TABLE CELLSPACING=0 BORDER=0 CELLPADDING=0><TR>");
		StringWriter bufwriter = new StringWriter();
		block.setIntProperty("WIDTH", bounds.m_Width);
		block.setIntProperty("HEIGHT", bounds.m_Height);
		block.generateHTML(container_namespace, writer);
		return master_namespace;
	}

	public String generateBlockBeginHTML(AgpBlock block, String master_namespace, String container_namespace, PrintWriter writer) throws IOException, ServletException {
		if (useCSSP()) {
			return generateBlockBeginDHTML(block, master_namespace, container_namespace, writer);
		}
		return generateBlockBeginPlainHTML(block, master_namespace, container_namespace, writer);
	}

	/**
	 * Generate an inner chunk of HTML for the block at the appropriate table
	 * row & column.
	 */
	private String generateBlockBeginPlainHTML(AgpBlock block, String master_namespace, String container_namespace, Writer writer) throws IOException {
		// Print this chunk
		String chunk = (String) m_Chunks.elementAt(m_CurrentChunk);
		writer.write(chunk);
		return master_namespace;
	}

	public void generateBlockEndDHTML(AgpBlock block, String block_namespace, PrintWriter writer) throws IOException, ServletException {
		writer.write("</TD></TR></TABLE>"); // Inner table
		writer.write("</DIV>"); // Absolute positioning
		m_CurrentBlock++;
	}

	public void generateBlockEndHTML(AgpBlock block, String block_namespace, PrintWriter writer) throws IOException, ServletException {
		if (useCSSP()) {
			generateBlockEndDHTML(block, block_namespace, writer);
		} else {
			generateBlockEndPlainHTML(block, block_namespace, writer);
		}
	}

	/**
	 * Nothing to write at the end of a block in plain HTML mode; the closing
	 * tags are part of the next chunk.
	 */
	private void generateBlockEndPlainHTML(AgpBlock block, String block_namespace, Writer writer) throws IOException {
	}

	/**
	 * Generate a chunk of HTML for this container.
	 */
	public void generateContainerBeginDHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
		int height = getIntProperty("HEIGHT");
		generateHTML(container_namespace, writer);
		// Fill the panel
		writer.write("<TR><TD VALIGN=TOP>");
		// Generate blocks on a per-block basis
		writer.write("<DIV STYLE=\"position:relative;width=100%;height=" + height + "\">");
		m_CurrentBlock = 0;
		AgpBlock block = getBlock(0, m_CurrentBlock);
		RTStyle bounds = getBounds(block);
		// Skips a zero-width first block, the same as the plain-HTML layout does.
		if (bounds.m_Width == 0) {
			m_CurrentBlock++;
		}
	}

	/**
	 * Generate a chunk of HTML for this container.
	 */
	public void generateContainerBeginHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
		if (useCSSP()) {
			generateContainerBeginDHTML(container_namespace, writer);
		} else {
			generateContainerBeginPlainHTML(container_namespace, writer);
		}
	}

	/**
	 * Generate a chunk of HTML for this container.
	 */
	private void generateContainerBeginPlainHTML(String container_namespace, Writer write) throws IOException {
		// Force increment to first chunk
		m_CurrentChunk = -2;
	}

	public void generateContainerEndDHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
		writer.write("</DIV>"); // Panel positioning
		writer.write("</TD></TR></TABLE>"); // Final table
	}

	public void generateContainerEndHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
		if (useCSSP()) {
			generateContainerEndDHTML(container_namespace, writer);
		} else {
			generateContainerEndPlainHTML(container_namespace, writer);
		}
	}

	/**
	 * Generate a chunk of HTML for this container.
	 */
	private void generateContainerEndPlainHTML(String container_namespace, Writer writer) throws IOException {
		String chunk = (String) m_Chunks.elementAt(m_CurrentChunk);
		writer.write(chunk);
	}

	/**
	 * Extracts the absolute positioning information from the block information.
	 */
	private RTStyle getBounds(AgpBlock block) {
		String posstring = block.getStringProperty("POS");
		if (posstring == null && m_Bounds != null && m_Bounds.containsKey(block))
			return (RTStyle) m_Bounds.get(block);
		RTStyle pos = new RTStyle();
		pos.parse(posstring);
		if (posstring != null) {
			if (m_Bounds == null)
				m_Bounds = new IdentityHashMap();
			m_Bounds.put(block, pos);
		}
		return pos;
	}

	/**
	 * Determines the width of a column from the position information in the
	 * blocks.
	 */
	private int getColumnWidth(int[] xposlist, int column) {
		// The column width is the gap to the next boundary, never negative.
		int width = xposlist[column + 1] - xposlist[column];
		if (width > 0)
			return width;
		else
			return 0;
	}

	/**
	 * Determines the height of a row from the position information in the
	 * blocks.
	 */
	private int getRowHeight(int[] yposlist, int row) {
		int height = yposlist[row + 1] - yposlist[row];
		if (height > 0)
			return height;
		else
			return 0;
	}

	/**
	 * Inserts a position coordinate into a position list and keeps the list
	 * ordered.
	 */
	private int insertPos(int[] poslist, int poscount, int pos) {
		// An insertion sort that drops duplicates and returns the new count. The array must have
		// room for poscount + 1 entries.
		for (int i = 0; i < poscount; i++) {
			// Is this position already in the list?
			if (pos == poslist[i])
				return poscount; // Return without adding items
			if (pos < poslist[i]) {
				// Move array
				for (int j = poscount - 1; j >= i; j--) {
					poslist[j + 1] = poslist[j];
				}
				poslist[i] = pos;
				return poscount + 1;
			}
		}
		// Place it at the end
		poslist[poscount] = pos;
		return poscount + 1;
	}

	/**
	 * Looks up a position value and returns the appropriate table column / row
	 * index based on the position info.
	 */
	private int lookupPos(int[] poslist, int poscount, int pos) {
		for (int i = 0; i < poscount; i++) {
			// Returns the index of the first boundary at or above pos. Positions that were
			// inserted always match exactly.
			if (pos <= poslist[i])
				return i;
		}
		// This should never occur
		System.out.println("Internal error at AgpLayoutPanel.lookupPos");
		return -1;
	}

	public AgpBlock nextBlock() {
		if (useCSSP()) {
			return nextBlockDHTML();
		}
		return nextBlockPlainHTML();
	}

	public AgpBlock nextBlockDHTML() {
		return getBlock(0, m_CurrentBlock);
	}

	/**
	 * Iterate through the blocks on a per-row/column basis.
	 */
	private AgpBlock nextBlockPlainHTML() {
		// Chunks alternate between HTML text and blocks; the last one is the
		// closing HTML
		m_CurrentChunk += 2;
		// Reaching the last index means only the closing HTML is left, so there are no more
		// blocks.
		if (m_CurrentChunk == m_Chunks.size() - 1)
			return null;
		return (AgpBlock) m_Chunks.elementAt(m_CurrentChunk + 1);
	}

	public int notifyPageLoaded(AgpPage page, AgiHttpServletRequest req, AgiHttpServletResponse resp) throws IOException, ServletException {
		int flags = super.notifyPageLoaded(page, req, resp);
		// Build layout at run-time if not using CSSP positioning
		if (!useCSSP()) {
			// Rebuilt on every page load, so the chunks reflect the blocks' current properties.
			buildLayoutPlainHTML();
		}
		return flags;
	}

	/**
	 * For whatever reason, the non-breaking space doesn't render, even if you
	 * set width & height properties. Cache the URL here.
	 */
	private void setBlockMarkerGif() {
		m_blockMarkerGif = "/SilverStream/Objectstore/Images/dot_clear.gif";
	}
	
	/**
	 * Determines if the generated HTML should contain absolute positioning.
	 * Currently always false.
	 */
	private boolean useCSSP() {
		return false;
	}

} // AgpLayoutPanel
