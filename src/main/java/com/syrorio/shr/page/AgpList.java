package com.syrorio.shr.page;

public class AgpList extends AgpListBase
{
   static final int DEFAULT_VISIBLE_ROWS		= 4;
   static final long serialVersionUID	= 3103532707314080546L;

   /**
    * Creates a new, empty <CODE>AgpList</CODE> object. The control is
    * initalized with a default tag name of <code>SELECT</code>, and
    * the number of visible rows is set to <code>4</code>.
    *
    * @see com.syrorio.shr.page.AgpControlBase#setTagName(String)
    */
   public AgpList ()
   {
      super();
      setTagName("SELECT");
      setVisibleRowCount(DEFAULT_VISIBLE_ROWS);
   }

   /**
    * Deselects all items in the list.
    */
   public void deselectAll()
   {
      super.deselectAll();
   }

   /**
    * Returns whether multiple items can be selected in the list.
    *
    * @see com.syrorio.shr.page.AgpListBase#isMultipleMode
    */
   public boolean getMultipleMode()
   {
      return isMultipleMode();
   }

   /**
    * {@inheritDoc}
    * <P>
    * For instances of this class, this method returns the prefix
    * <code>List</code>. 
    */
   public String getPrefix()
   {
      return ("List");
   }

   /**
    * Returns the number of visible rows in the list.
    *
    * @see com.syrorio.shr.page.AgpList#setVisibleRowCount
    */
   public int getVisibleRowCount()
   {
      return (getIntProperty("SIZE"));
   }

   /**
    * Returns whether multiple items can be selected in the list.
    *
    * @see com.syrorio.shr.page.AgpList#setMultipleMode
    * @see com.syrorio.shr.page.AgpList#getMultipleMode
    */
   public boolean isMultipleMode()
   {
      return (super.isMultipleMode());
   }

   /**
    * Sets the list to be multiple or single selection.
    * If <var>multi_select</var> is <code>true</code>, set
    * the list to be multiple selection. Otherwise, set
    * the list to be single selection.
    *
    * @param multi_select <code>true</code> to set multiple selection mode
    *     <code>false</code> to set single selection mode
    * 
    * @see com.syrorio.shr.page.AgpList#isMultipleMode
    */
   public void setMultipleMode(boolean multi_select)
   {
      super.setMultipleMode(multi_select);
   }

   /**
    * Sets the number of visible rows in the list.
    * Specifies the number of visible rows in the list.
    * If <var>size</var> is less than <code>2</code>,
    * the minimum value for <var>size</var> is changed to <code>2</code>.
    * 
    * @param size the number of visible rows in the list
    * 
    * @see com.syrorio.shr.page.AgpList#getVisibleRowCount
    */
   public void setVisibleRowCount(int size)
   {
      if(size < 2) {
         size = 2;
      }
      setIntProperty("SIZE", size);
   }
}
