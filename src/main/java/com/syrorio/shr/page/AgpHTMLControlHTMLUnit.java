/*
 * Draws and sizes a control as a gray box of its stored width and height in a design view. A
 * resize is made undoable by recording the old and new size in one AgpHTMLUndoable, whose undo and
 * redo hand it back here to restore either pair.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

public class AgpHTMLControlHTMLUnit extends AgpControlHTMLUnitBase
{
  public void draw(Graphics g)
  {
    AgpHTMLControl control = (AgpHTMLControl) getControl() ;

    int w = control.getWidth();
    int h = control.getHeight();
    g.setColor(Color.gray);
    // Graphics.drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline
    // inside the w by h box.
    g.drawRect(0,0,w-1,h-1); 
  }
  public void layout(int width, int height)
  {
    AgpHTMLControl control = (AgpHTMLControl) getControl() ;
    m_Width = control.getWidth();
    m_Ascent = control.getHeight();
    m_Descent = 0 ;
  }
  public void redo(AgpHTMLUndoable undoable)
  {
    int[] values = (int[]) undoable.m_Values;
    AgpHTMLControl control = (AgpHTMLControl) getControl() ;
    control.setWidth(values[2]);
    control.setHeight(values[3]);
  }
  public void resize(int width, int height, int full_width, int full_height)
  {
    AgpHTMLControl control = (AgpHTMLControl) getControl() ;
    
    // old width, old height, new width, new height
    int[] values = new int[4];
    values[0] = control.getWidth();
    values[1] = control.getHeight();
    values[2] = width;
    values[3] = height;

    control.setWidth(width);
    control.setHeight(height);

    // A resize from 300x14 to 200x40 stores {300,14,200,40}; undo applies indices 0 and 1 and redo
    // applies indices 2 and 3.
    AgpHTMLUndoable undoable = new AgpHTMLUndoable (this, values);
    m_Editor.notifyUndoableChange(undoable);
  }
  public void undo(AgpHTMLUndoable undoable)
  {
    int[] values = (int[]) undoable.m_Values;
    AgpHTMLControl control = (AgpHTMLControl) getControl() ;
    control.setWidth(values[0]);
    control.setHeight(values[1]);
  }
}
