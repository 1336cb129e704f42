/*
 * Renders an outline of items and nested lists, where each item shows a clickable image that marks
 * it collapsed or expanded. A render pass starts with generateContainerBeginHTML resetting the
 * block cursor, then alternates nextBlock and generateBlockBeginHTML. The expanded flag recorded
 * for an item decides whether the nested lists after it are emitted. A posted image click toggles
 * that item and invalidates the HTML so it is rendered again.
 */
package com.syrorio.shr.page;

import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;

/**
 * A container for other blocks, with outline guts....
 */
public class AgpSummaryList extends AgpContainer {

  public AgpSummaryList() {

    setTabIconGifs();
  }

  public void addBlock(AgpBlock block) {
    super.addBlock(block);
  }

  public String generateBlockBeginHTML(AgpBlock block,
                                       String master_namespace,
                                       String container_namespace,
                                       Writer writer) throws IOException {
    String urlset[] = {m_TabIcon1, m_TabIcon2};
    if (block instanceof AgpSummaryList) {
      writer.write("<BLOCKQUOTE>");
    }
    else {
      AgpSummaryListItem item = (AgpSummaryListItem) block;
      writer.write("<P>");
      writer.write("<INPUT");
      writer.write(" NAME=");
      // The field name is the container namespace plus the item's index, which notifyPostValue
      // later parses back into an index.
      writer.write(container_namespace + m_CurrentBlock);
      writer.write(" TYPE=IMAGE");
      writer.write(" SRC=");
      // Remembers this item's state so nextBlock can skip the nested lists that follow it when it
      // is collapsed.
      if (item.m_Expanded) {
        m_CurrentExpanded = true;
        writer.write("\"" + urlset[1] + "\">");
      }
      else {
        m_CurrentExpanded = false;
        writer.write("\"" + urlset[0] + "\">");
      }
    }
    return master_namespace;
  }

  public void generateBlockEndHTML(AgpBlock block, String block_namespace,
      Writer writer) throws IOException {
  	if (block instanceof AgpSummaryList) {
  	  writer.write("</BLOCKQUOTE>");		
  	}
  }

  public void generateContainerBeginHTML(String container_namespace,
                                         Writer writer) throws IOException {
    // Starts at -1 because nextBlock increments before reading, so the first block fetched is
    // index 0.
    m_CurrentBlock = -1;
  }

  public void generateContainerEndHTML(String namespace, Writer writer) throws
      IOException {
  }

  public AgpBlock nextBlock() {

    AgpBlock block;
    // skip nested lists whose preceding item is collapsed
    while (true) {
      m_CurrentBlock++;
      block = getBlock(0, m_CurrentBlock);
      if (block==null) return null;
      // m_CurrentExpanded is not changed by a skip, so every nested list directly after a
      // collapsed item is skipped, up to the next item.
      if (block instanceof AgpSummaryList&&!m_CurrentExpanded){
      	continue;	
      }
      break;	
    }
    return block;
  }

  /**
   * Notify this AgpSummaryList that the specified name/value pair was set by the
   * servlet response stream. A name ending in "x" or "X" is taken as the index
   * of the item whose twistie was clicked, followed by a two-character suffix.
   */
  public AgiPageSubmitProcessor notifyPostValue(String name, String value) throws
      ServletException {
    if (name!=null){
      try {
      if (name.endsWith("x")||name.endsWith("X")){
      	// Drops the two-character suffix, so "3.x" gives "3" and item 3 toggles; the matching ".y"
      	// name does not end in x and is ignored, so one click toggles once.
      	String itemname=name.substring(0,name.length()-2);
		int index = Integer.valueOf(itemname).intValue();
		AgpSummaryListItem item= (AgpSummaryListItem)getBlock(0,index);
		item.toggleTwistie();
		invalidateHTML();
      }
      } catch (NumberFormatException ex) {
      	// A prefix that is not an integer aborts the request with a servlet exception.
      	throw new AgoServletException(ex, "INTERNAL ERROR: AgpSummaryList has bad Integer Value, got: " + value);
      }
    }  
    return null;
  }

  private void setTabIconGifs() {
    // collapsed twistie
    m_TabIcon1 = "/SilverStream/Resources/Resources/System/tabicon1.gif";

    // expanded twistie
    m_TabIcon2 = "/SilverStream/Resources/Resources/System/tabicon2.gif";

    return;
  }

  ////////////////////////////////////////////////////////////
  // Private Members
  ////////////////////////////////////////////////////////////
  transient private boolean m_CurrentExpanded=false;
  transient private int m_CurrentBlock;
  private String m_TabIcon1;
  private String m_TabIcon2;
  static final long serialVersionUID = -2413976231340232830L;

}
