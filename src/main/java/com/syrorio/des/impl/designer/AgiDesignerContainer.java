package com.syrorio.des.impl.designer;

import java.util.Vector;

//*************************************************************************
//*************************************************************************
//*************************************************************************
public interface AgiDesignerContainer extends AgiDesigner {
  // ************************************************************************
  public void getAllDesigners( Vector all, boolean includeSelf );
  
  // ************************************************************************
  public int getDesignerCount( boolean includeSelf );
}
