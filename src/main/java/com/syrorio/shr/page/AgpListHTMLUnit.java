/*
 * Renders a list control as a bordered box of text rows. layout sizes the box from the widest item
 * and the visible row count. draw paints up to that many rows, plus a scroll bar when items are
 * hidden. resize turns a height into a new row count and reports it to the editor as an undoable
 * change that undo and redo replay.
 */
package com.syrorio.shr.page;

public class AgpListHTMLUnit extends AgpControlHTMLUnitBase
{
  private int m_RowHeight;

  public void draw(java.awt.Graphics g)
  {
  	int width = super.m_Width;
  	int height = super.m_Ascent+super.m_Descent;
  	AgpList list = (AgpList)getControl();
  	int rowcount = list.getVisibleRowCount();
    AgpHTMLUnitHelper.drawBorder(g,width,height);
    int n = list.getItemCount();
    int i;
    // i ends as the number of rows drawn, so 5 items with 3 visible rows leaves items hidden and
    // adds the scroll bar.
    for (i=0;i<n;i++)
    {
    	if (i == rowcount)
    		break;
  	  Object item = list.getItem(i);
  	  String value;
  	  if (item == null)
  	    value = "";
  	  else if (item instanceof String)
  	    value = (String)item;
  	  else
  	    value = item.toString();
  	  super.m_FontStyle.drawText(g,value,2,(i+1)*m_RowHeight-super.m_Descent);
    }
    if (n > i)
      AgpHTMLUnitHelper.drawVScrollBar(g,width,height,n,rowcount);
  }
  
  private static String[] m_DOMEvents = {"onFocus","onBlur","onChange"};
  public String [] getDOMEvents()
  {
  	return m_DOMEvents;
  }
  
  public void layout(int container_width, int container_height)
  {
  	m_RowHeight = super.m_FontStyle.getFont().getHeight();
  	AgpList list = (AgpList)getControl();
  	super.m_Width = 0;
  	int n = list.getItemCount();
    for (int i=0;i<n;i++)
    {
    	Object item = list.getItem(i);
  	  String value;
  	  if (item == null)
  	    value = "";
  	  else if (item instanceof String)
  	    value = (String)item;
  	  else
  	    value = item.toString();
  	  int w = super.m_FontStyle.getTextWidth(value);
  	  if (w > super.m_Width)
  	  	super.m_Width = w;
    }
    if (super.m_Width == 0)	
    	super.m_Width = 40;
    // Adds 16 pixels for the scroll bar, then 4 for the 2-pixel inset on each side: a widest item
    // of 50 with hidden items gives 70.
    if (n > list.getVisibleRowCount())
    	super.m_Width += 16;
    super.m_Width += 4;
  	super.m_Descent = super.m_FontStyle.getMaxDescent();
  	// Ascent plus descent must equal row height times visible rows, e.g. 12 times 3 minus a
  	// descent of 3 gives 33.
  	super.m_Ascent = m_RowHeight*list.getVisibleRowCount()-super.m_Descent;
  }

  public void redo(AgpHTMLUndoable op)
  {
    // Index 0 holds the row count before the resize and index 1 the count after it.
    int[] values = (int[])op.m_Values;
    AgpList list = (AgpList)getControl();
    list.setVisibleRowCount(values[1]);
  }
  
  public void resize(int container_width, int container_height, int full_width, int full_height)
  {
  	m_RowHeight = super.m_FontStyle.getFont().getHeight();
  	// Integer division drops partial rows: 50 pixels at 12 per row gives 4.
  	int numrows = container_height/m_RowHeight;
  	AgpList list = (AgpList)getControl();
    int values[] = new int[2]; 
    values[0] = list.getVisibleRowCount();
    values[1] = numrows;
    list.setVisibleRowCount(numrows);
    AgpHTMLUndoable u = new AgpHTMLUndoable(this,values);
    super.m_Editor.notifyUndoableChange(u);
  }
  
  public void undo(AgpHTMLUndoable op)
  {
    int[] values = (int[])op.m_Values;
    AgpList list = (AgpList)getControl();
    list.setVisibleRowCount(values[0]);
  }
}
