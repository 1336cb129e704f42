/*
 * Carries one design edit's values object and forwards undo or redo to the designer unit that
 * recorded it, which interprets those values.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.rteditor.AgiHTMLUndoable;

public class AgpHTMLUndoable implements AgiHTMLUndoable
{
  AgpControlHTMLUnitBase m_DesignerBase;
  public Object m_Values;

  public AgpHTMLUndoable(AgpControlHTMLUnitBase designer, Object values)
  {
    m_DesignerBase = designer;
    m_Values = values;
  }

  public void redo()
  {
    m_DesignerBase.redo(this);
  }
  
  public void undo()
  {
    m_DesignerBase.undo(this);
  }
}
