package com.syrorio.shr.page;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiRowCursor;
import com.syrorio.rt.util.AgiRowSetManager;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoData;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTooManyRowsException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * Base HTML control class for the
 * <CODE>AgpList</CODE> and <CODE>AgpDropDownList</CODE> controls.  If
 * your application requires the functionality of the list base class
 * outside the scope of the actual representation of the control,
 * cast your <CODE>AgpList</CODE>/<CODE>AgpDropDownList</CODE>-derived
 * control to this type.  This allows your application to be
 * agnostic to the visual rendering of the list portion of the
 * control.
 */

public abstract class AgpListBase extends AgpControlBase
   implements AgiRowSetManager, AgiPageCleanup, TableDataStoreUser 
{
   static final long serialVersionUID = 5839757649761958427L;

   private static final short CVER_1 = 1;
   private static final short CVER_2 = 2;
   private static final short CVER_CURRENT = CVER_2;

   private transient Object   m_currentvalue;
   private transient int      m_displayExp = -1;
   private transient int      m_valueExp   = -1;
   private transient boolean  m_automaticQuery;
   private transient AgoData  m_dataHelper;
   private transient String   m_tdsQuery;
   private transient String   m_pQuery;
   private transient String   m_orderby; // currently used only with tds
   private transient int      m_selectedindex;
   private transient boolean  m_multiplemode;
   private transient boolean  m_submitonchange;
   private transient boolean  m_valueInOptionTag = false;

   transient boolean          m_generatedHTML;
   transient boolean          m_generatedHTMLPreviously;

   /**
    * Each item in the list is stored internally as an array of objects, as follows:
    * <PRE><CODE>
    * Object[]  item;
    * item[ENTRY_ITEM]         : String item;
    * item[ENTRY_VALUE]        : Object actual value;
    * item[ENTRY_VALUESTRING]  : String representation of actual value, if tag in option value is set
    * item[ENTRY_SELECTED]     : boolean selected
    * </CODE></PRE>
    */

   protected transient Vector   m_entries = new Vector();

   protected final static int ENTRY_ITEM        = 0;
   protected final static int ENTRY_VALUE       = 1;
   protected final static int ENTRY_VALUESTRING = 2;
   protected final static int ENTRY_SELECTED    = 3;

   /**
    * Creates a new, empty <CODE>AgpListBase</CODE> object.
    */
   public AgpListBase ()
   {
      super();
      m_multiplemode = false;
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //
   // PRIVATE METHODS
   //
   ////////////////////////////////////////////////////////////////////////////////////

   /**
    * Returns the value pointed to by option value.
    *
    * @param index index of item
    * @return value of item
    */
   private Object _getItemValue (int index)
   {
      Object v = null;
      Object[] oa = (Object[])(m_entries.elementAt(index));
      v = (oa[ENTRY_VALUE] != null)? oa[ENTRY_VALUE] : oa[ENTRY_ITEM];
      return(v);
   }

   /**
    * Returns the value of the selected item(s).
    *
    * @return value of selected items.
    */
   private Object _getValueOfSelection ()
   {
      Object value = null;

      // if it is a multiple choice list, we may need to return an array
      // of objects
      if(isMultipleMode())
      {
         int selcount     = 0;
         int itemcount    = getItemCount();

         for(int i=0; i<itemcount; i++)
         {
            if(((Boolean)((Object[])(m_entries.elementAt(i)))[ENTRY_SELECTED]).booleanValue())
            {
               selcount++;
            }
         }
         // if there are no selection, then just return a null value
         if(selcount > 0)
         {
            // if there is only one selection, just return this one value
            if(selcount > 1)
            {
               value = new Object[selcount];
            }
            int out = 0;
            for(int i=0; i<itemcount; i++)
            {
               Object[] oa = (Object[])(m_entries.elementAt(i));
               if(((Boolean)(oa[ENTRY_SELECTED])).booleanValue())
               {
                  if(selcount == 1)
                  {
                     value = _getItemValue(i);
                     break;
                  }
                  ((Object[])value)[out++] = _getItemValue(i);
               }
            }
         }
      }
      else
      {
         // get the value of the currently selected option
         value = getItemValue(getSelectedIndex());
      }
      return(value);
   }

   /**
    * This is the internal method to select a specific index of the list.
    * It does not check any properties, but just sets the internal state of
    * the selection.
    *
    * @param index index of item
    */
   private void _select (int index)
   {
      if(m_multiplemode)
      {
         Object[] oa = (Object[])(m_entries.elementAt(index));
         oa[ENTRY_SELECTED] = Boolean.TRUE;
      }
      else
         m_selectedindex = index;
   }

   /**
    * Searches for a value and then selects the first value requested.
    * If we are in multiple mode, then all items of this value will be selected.
    *
    * @param value value to search for
    */
   private void _selectValue (Object value)
   {
      int count = getItemCount();
      int index = -1;
      for(int i=0; i<m_entries.size(); i++) {
	if (AgConvert.equals(value, _getItemValue(i))) {
	   _select(i);
	   if(!m_multiplemode) {
	      break;
	   }
	}
      }
   }

   /**
    * This is the internal method to setMultipleModes.  It is used while the
    * list does not yet belong to a page, when it is OK to allow multiple choices.
    *
    * @param mode boolean indicating if multiple choices are allowed
    */

   private void _setMultipleMode (boolean mode)
   {
      m_multiplemode = mode;
      setBoolProperty("MULTIPLE", mode);
   }

   /**
    * Walks through an object value(s) and selects those entires.
    *
    * @param value object to search and select on
    */
   private void _setSelectionForValue (Object value)
   {
      deselectAll();
      if(value instanceof Object[])
      {
         Object[] array = (Object[])value;
         for(int i=0; i<array.length; i++)
         {
            _selectValue(array[i]);
         }
      }
      else
      {
         _selectValue(value);
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //
   // PUBLIC METHODS
   //
   ////////////////////////////////////////////////////////////////////////////////////

   /**
    * Appends an item to the end of the list.
    *
    * @param item item string
    */
   public void add (String item)
   {
      insert(item, null, m_entries.size());
   }

   /**
    * Appends an item to the end of the list.
    *
    * @param item item string
    * @param value actual data value
    */
   public void add (String item, Object value)
   {
      insert(item, value, m_entries.size());
   }

   /**
    * {@inheritDoc}.
    * <p>
    * For instances of this class, this method closes any database
    * components used by it.
    */
   public void cleanup()
   {
      if(m_dataHelper != null) {
         try {
	         m_dataHelper.close();
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Clears all rows for this list.
    */
   public void clearRows()
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException
   {
      if(m_dataHelper != null)
      {
         m_dataHelper.clearRows();
         reload(2);
      }
   }

   /**
    * Closes this list.
    */
   public void close()
   {
      try
      {
         if(m_dataHelper != null)
         {
            m_dataHelper.close();
         }
      }
      catch (AgoException agoe)
      {
         // ignore it
      }
   }

   /**
    * Deselects the item at the given index.
    *
    * @param index index of item
    */
   public void deselect (int index)
   {
      if(index < 0 || index >= getItemCount())
         return;
      if(m_multiplemode)
      {
         Object[] oa = (Object[])(m_entries.elementAt(index));
         oa[ENTRY_SELECTED] = Boolean.FALSE;
      }
      else
      {
         if(index == m_selectedindex)
         {
            m_selectedindex = -1;
         }
      }
   }

   /**
    * Deselects items in the list.
    */
   protected void deselectAll ()
   {
      if(m_multiplemode)
      {
         int count = m_entries.size();
         for(int i=0; i<count; i++)
         {
            Object[] oa = (Object[])(m_entries.elementAt(i));
            oa[ENTRY_SELECTED] = Boolean.FALSE;
         }
      }
      m_selectedindex = -1;
   }

   /**
    * Dispatches a value change event.
    */
   private void fireValueChange (int changeSource) {
      fireValueChange(_getValueOfSelection(), changeSource);
   }

   private void fireValueChange (Object newvalue, int changeSource)
   {
      if(valueHasChanged(m_currentvalue, newvalue))
      {
         Object oldvalue = m_currentvalue;
         m_currentvalue = newvalue;
         firePropertyChangeEvent("Value", oldvalue, newvalue);
      }
   }

   /**
    * Fixes Table Data Store exceptions, if necessary.
    * <p>
    * When an <CODE>AgoException</CODE>, the Table Data Store exception,
    * is thrown, developers should call this method to fix the exception.
    * <p>
    * If the supplied exception is not a Table Data Store exception,
    * then this method does nothing.
    *
    * @param e the exception that needs to be fixed up
    *
    * @see com.syrorio.shr.page.AgpApplicationRow#fixupTableDataStoreException
    */
   public void fixupTableDataStoreException (Exception e)
   {
      if(m_dataHelper != null)
      {
         m_dataHelper.fixupTableDataStoreException(e);
      }
   }

   /**
    * Generates the HTML for an <code><b>&lt;SELECT&gt;</b></code> tag.
    */
   public void generateHTML (String namespace, PrintWriter writer) 
      throws IOException, ServletException 
   {
       if(!getEnableHTMLGeneration()) return;

       m_generatedHTML = getEnableHTMLGeneration();
       super.generateHTML(namespace, writer);

       writer.println();
       int count = m_entries.size();

       for(int i=0; i<count; i++)
       {
         Object[] oa = (Object[])(m_entries.elementAt(i));
         String item = (String)oa[ENTRY_ITEM];
      
         writer.print("<OPTION VALUE=");

         if (m_valueInOptionTag)
           printAttributeValue(writer, (oa[ENTRY_VALUESTRING] != null)? (String)oa[ENTRY_VALUESTRING] : "");
         else
           writer.print(i);

         if (isSelected(i))
           writer.print(" SELECTED>");
         else
           writer.write('>');

         AgpTag.escapeHTML(writer, item);
         writer.print("</OPTION>\n");

      }
      writer.println("</SELECT>");
   }

   /**
    * Writes a quoted HTML attribute value with markup characters encoded.
    */
   private static void printAttributeValue (PrintWriter writer, String s)
   {
      writer.write('"');
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '&':  writer.print("&amp;");  break;
            case '<':  writer.print("&lt;");   break;
            case '>':  writer.print("&gt;");   break;
            case '"':  writer.print("&quot;"); break;
            case '\'': writer.print("&#39;");  break;
            default:   writer.write(c);
         }
      }
      writer.write('"');
   }

   /**
    * {@inheritDoc}
    * <P>
    * For instances of this class, this method returns the control version number.
    */
   protected short getControlVersion ()
   {
      return(CVER_CURRENT);
   }

   /**
    * Returns the item string at a given index.
    *
    * @param index index of item
    * @return string for item
    */
   public String getItem (int index)
   {
      String retval = null;
      
      if (index >= 0 && index < getItemCount ()) {
         Object[] oa = (Object[])(m_entries.elementAt(index));
         retval = (String)oa[ENTRY_ITEM];
      }
      return (retval);
   }

   /**
    * Returns the number of items in the list.
    *
    * @return number of items
    */
   public int getItemCount ()
   {
      return(m_entries.size());
   }

   /**
    * Returns the value that the user would select if they selected
    * the index provided in the arguments of this method.
    *
    * @param index index of item to get the value for.
    * @return value of this index if it were selected.
    */
   public Object getItemValue (int index)
   {
      Object retval = null;
      
      if (index >= 0 && index < getItemCount()) {
        retval = _getItemValue (index);
      }
      return (retval);
   }

   /**
    * Returns the item values.
    *
    * @return values of all items in the list
    */
   public Object[] getItemValues ()
   {
      int      count  = m_entries.size();
      Object[] values = new Object[count];

      for(int i=0; i<count; i++)
      {
         values[i] = ((Object[])(m_entries.elementAt(i)))[ENTRY_VALUE];
      }
      return(values);
   }

   /**
    * Returns the item strings.
    *
    * @return strings of all items in the list
    */
   public String[] getItems ()
   {
      int       count = m_entries.size();
      String[]  items = new String[count];

      for(int i=0; i<count; i++)
      {
         items[i] = (String)((Object[])(m_entries.elementAt(i)))[ENTRY_ITEM];
      }
      return(items);
   }

   /**
    * Returns the index of the currently selected item.
    * For cases when multiple items are selected, the first selected
    * item is returned.
    *
    * @return index of first selected item
    * @see com.syrorio.shr.page.AgpListBase#isSelected
    */
   public int getSelectedIndex ()
   {
      int retval = -1;

      if(m_multiplemode)
      {
         int count = m_entries.size();
         for(int i=0; retval == -1 && i<count; i++)
         {
            Object[] oa = (Object[])(m_entries.elementAt(i));
            if((Boolean.TRUE).equals(oa[ENTRY_SELECTED]))
            {
               retval = i;
            }
         }
      }
      else
      {
         retval = m_selectedindex;
      }
      return(retval);
   }

   
   
   /**
    * Returns whether an <CODE>onChange</CODE> is default submit is turned on.
    * 
    * @return the current setting of the submit on change.
    * @see com.syrorio.shr.page.AgpListBase#setSubmitOnChange
    */

    public boolean getSubmitOnChange()
    {
        return m_submitonchange;
    }

   /**
    * {@inheritDoc}.
    * <p>
    * For instances of this class, this method returns the table data store
    * of the list's data helper, or <code>null</code> if there is none.
    */
   public TableDataStore getTableDataStore ()
   {
      if(m_dataHelper != null) {
         return(m_dataHelper.getTableDataStore());
      }
      return(null);
   }

   /**
    * {@inheritDoc}.
    * <p>
    * For instances of this class, this method returns
    * <code>null</code>.
    */
   public Vector getTableDataStoreChildren()
   {
      return(null);
   }

   /**
    * {@inheritDoc}.
    * <p>
    * For instances of this class, this method returns
    * the table data store database for the
    * page that contains this list.
    *
    * @see com.syrorio.shr.page.AgpPage#getTableDataStoreDatabase
    */
   public String getTableDataStoreDatabase()
   {
      return(m_Page.getTableDataStoreDatabase());
   }

   /**
    * {@inheritDoc}.
    * <p>
    * For instances of this class, this method returns
    * the name of this control.
    *
    * @return the name of this table data store list.
    */
   public String getTableDataStoreName()
   {
      return(getName());
   }

   /**
    * Returns the object value of
    * the selected row in the list.
    * If there is no selected row, <code>null</code> is returned.
    *
    * @return the actual value of selected list item
    */
   public Object getValue ()
   {
      return(m_currentvalue);
   }

   /**
    * Returns whether the value is stored in the <code>OPTION</code> tag.
    * The default for this is <code>false</code>.
    *
    * @return whether the value is stored in the <code>OPTION</code> tag.
    * @see com.syrorio.shr.page.AgpListBase#setValueInOptionTag
    */
   public boolean getValueInOptionTag()
   {
   	return m_valueInOptionTag;
   }

   /**
    * {@inheritDoc}.
    * <p>
    * This method is not supported by this control.
    */
   public boolean haveRowsChanged ()
   {
      throw(new AgoUnsupportedOperationException());
   }

   /**
    * This method is used internally to initialize this list to use
    * Table Data Store.
    * <p>
    * All users of Table Data Store must initialize all of their Table Data Store
    * objects before querying any of them.  This is especially important if
    * you use transient queries.
    * <p>
    * This method does the following:
    * <ol>
    * <li>Creates an <CODE>AgoData</CODE> object to hold the row set
    * <li>If valueExp was set, it adds this expression as the
    * second column of the row set
    * <li>It adds displayExp as the first column of the row set
    * <li>It passes the actual initialization to the <CODE>
    * AgoData.initTableDataStore</CODE> method
    * </ol>
    *
    * @param template the template data store representing this list's
    *  data store in the template page
    * @param dataSource the data source to use for this list
    * @param rowKeyPrefix if this list belongs to a row set, specifies the row 
    * set prefix for this list
    *
    * @see #setDisplayExpression
    * @see #setValueExpression
    * @see AgpPage#initTableDataStore
    */
   public void initTableDataStore (TableDataStoreUser template, 
       AgiDataSource dataSource, String rowKeyPrefix) throws AgoException 
   {
      if(m_displayExp == -1)
      {
         return;
      }
      // create the data helper that holds our rows
      m_dataHelper = new AgoData();
      m_dataHelper.init(null, m_Page, null);
      if(m_valueExp == -1)
      {
         m_dataHelper.setExpressionCount(1);
      }
      else
      {
         m_dataHelper.setExpressionCount(2);
         m_dataHelper.setExpression(1, m_valueExp, "val", -1);
      }
      m_dataHelper.setExpression(0, m_displayExp, "disp", -1);
      if(m_automaticQuery && m_tdsQuery == null && m_pQuery == null)
      {
         m_dataHelper.setAutomaticQuery(true);
      }
      m_dataHelper.initTableDataStore(template, dataSource, rowKeyPrefix);
      if(m_tdsQuery != null || m_pQuery != null)
      {
         query(2);
      }
      else if(m_automaticQuery)
      {
         reload(2);
      }
   }
   
   /**
    * Inserts an item into the list. 
    *
    * @param item text for item
    * @param index index at which to insert the item
    */
   public void insert (String item, int index)
   {
      insert(item, null, index);
   }

   /**
    * Inserts an item into the list.  The object will
    * be coerced to a string in the display control.
    *
    * @param item text for item
    * @param value value for item
    * @param index index at which to insert the item
    */
   public void insert (String item, Object value, int index)
   {
      String valuestring = (m_valueInOptionTag && value != null)? value.toString() : null;
      Object[] entry = { item, value, valuestring, Boolean.FALSE };
      if(!m_multiplemode)
      {
         if(index <= m_selectedindex)
         {
            m_selectedindex++;
         }
      }
      m_entries.insertElementAt(entry, index);
   }

   /**
    * Returns whether multiple items can be selected in the list.
    *
    * @return <code>true</code> in the case of multiple selection, else <code>false</code>
    * 
    * @see com.syrorio.shr.page.AgpListBase#setMultipleMode
    */
   protected boolean isMultipleMode ()
   {
      return(m_multiplemode);
   }

   /**
    * Returns the selection state of an item.
    *
    * @param index index of interest
    * @return <code>true</code> if item is selected, <code>false</code> otherwise
    */
   public boolean isSelected (int index)
   {      
      if (index < 0 || index >= getItemCount())
         return (false);

      if(m_multiplemode) {
         Object[] oa = (Object[])(m_entries.elementAt(index));
         return (((Boolean)(oa[ENTRY_SELECTED])).booleanValue());
      }

      return (index == m_selectedindex);
   }

   /**
    * Loads the contents of this list from a row cursor.
    * <p>
    * During initialization, this method will remove all existing items
    * in the list and populate the list with items from the row cursor.
    * For each row cursor row, one item is added to the list.
    * <P>
    * The data store can choose to "overflow" with as many rows as it likes.
    * This method ends when there are no more rows.
    *
    * @param rc the row cursor to load from
    * @param displaycol the column number to use for item string
    * @param valuecol the column number to use for value or
    *   <CODE>-1</CODE> to use <code>displaycol</code>
    */
   public void loadFromRowCursor (AgiRowCursor rc, int displaycol, 
      int valuecol) 
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException 
   {
      loadFromRowCursor(rc, displaycol, valuecol, 2);
   }
   
   /**
    * Loads the contents of this list from a row cursor from a specified
    * source.
    *
    * @param source the origin of the change
    *
    * @see #loadFromRowCursor(AgiRowCursor, int, int)
    */
   private void loadFromRowCursor (AgiRowCursor rc, int displaycol, 
         int valuecol, int source) 
         throws AgoSecurityException, AgoTransientSystemException,
         AgoUnrecoverableSystemException 
   {
      removeAll();
      rc = rc.copy();
      // an overflowing row cursor ends the load with AgoTooManyRowsException
      int i=0;
      try {
         if (rc.gotoFirst()) {
            do {
               Object displayValue = rc.getProperty(displaycol);
               Object value     = null;
               if (valuecol != -1)
                   value = rc.getProperty(valuecol);

               String disp = AgConvert.toString(displayValue);            
               if (disp == null)
                  disp = "";

               add(disp, value);
               i++;
            }
            while(rc.gotoNext());
         }
      }
      catch (AgoTooManyRowsException e) {
      }
            
      // reselect the items matching the current value
      _setSelectionForValue(m_currentvalue);
      
   }
   
   public int notifyPageLoaded (AgpPage page, AgiHttpServletRequest req,
       AgiHttpServletResponse resp) throws IOException, ServletException
   {
      int flags = super.notifyPageLoaded(page, req, resp);
      // request the additional page notifications this list handles
      return (flags | 1 | 2 | 4);
   }

   public void notifyPageRequestBegin (AgiHttpServletRequest req,
       AgiHttpServletResponse resp) throws IOException, ServletException
   {
      super.notifyPageRequestBegin(req, resp);
      m_generatedHTML = false;
   }

   public void notifyPageRequestEnd (AgiHttpServletRequest req,
       AgiHttpServletResponse resp) throws IOException, ServletException
   {
      super.notifyPageRequestEnd(req, resp);
      m_generatedHTMLPreviously = m_generatedHTML;
   }

   public AgiPageSubmitProcessor notifyPostValue (String name, String value)
      throws ServletException 
   {
      if(name != null)
      {
         try { 
            int index = -1;
            deselectAll();
            if (m_valueInOptionTag) {
              boolean found = false;
              int count = m_entries.size();
              for (int i = 0; !found && i < count; i++) {
                 Object[] oa = (Object[])(m_entries.elementAt(i));
                 String s = (String) oa[ENTRY_VALUESTRING];

                 if ((s != null && s.equals(value.trim())) || (s == null && Misc.emptyString(value))) {
                   index = i;
                   break;
                 }
              }
            } else {
              index = Integer.valueOf(value).intValue();
            }
            if (index >= 0 && index < m_entries.size()) {
               _select(index);
            }
         }
         catch(NumberFormatException ex)
         {
            throw(new AgoServletException(ex, 
                  "INTERNAL ERROR: AgpList must have Integer Values, got: "
                   + value));
         }
      }
      else // no values sent, means deselect
      {
         // there is no relaly a good way to tell if we have select the NULL entry or 
         // there just are no entries, so we make the assumption that if we generated
         // html previously that deselct all in is really what we are trying to do
         if(m_generatedHTMLPreviously)
            deselectAll();
      }
      fireValueChange(2);
      return(null);
   }

   public AgiPageSubmitProcessor notifyPostValues (String name,
       String[] values) throws ServletException 
   {
      String value = null;
      int index = -1;
      try {
         deselectAll();
         for (int iValue = 0; iValue < values.length; iValue++) {
            value = values[iValue];
            index = -1;
            if (m_valueInOptionTag) {
              boolean found = false;
              int count = m_entries.size();
              for (int i = 0; !found && i < count; i++) {
                 Object[] oa = (Object[])(m_entries.elementAt(i));
                 String s = (String) oa[ENTRY_VALUESTRING];

                 if ((s != null && s.equals(value.trim())) || (s == null && Misc.emptyString(value))) {
                   index = i;
                   break;
                 }
              }
            } else {
              index = Integer.valueOf(value).intValue();
            }
            if (index >= 0 && index < m_entries.size())
               _select(index);
         }
         fireValueChange(2);
         return null;
      } catch(NumberFormatException ex) {
         throw (new AgoServletException(ex, "INTERNAL ERROR: AgpList must have Integer Values, got: " + value));
      }
   }

   /**
    * Queries table data store with the combined table data store and
    * list queries, then reloads the list.
    *
    * @param changeSource the origin of the change
    */
   private void query (int changeSource)
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException
   {
      if(m_displayExp == -1)
      {
         throw(new AgoApplicationException(null, PageRsrc.getIC(), 0));
      }
      if(m_dataHelper != null)
      {
         m_dataHelper.tableDataStoreQuery(AgoData.combineQuery(m_tdsQuery, m_pQuery), m_orderby);
         reload(changeSource);
      }
   }

   /**
    * There are two ways to load a list from a row cursor.
    * The first is to use a query statement that will return your row cursor
    * and pass it to method <code>loadFromRowCursor</code>.  The second
    * is to let the <code><b>AgServer</b></code> do it for you.
    * That is the purpose of this method.
    * <p>
    * For this to work, display expression and value expression must already
    * have been set by calls to <code>setDisplayExpression</code> and
    * <code>setValueExpression</code>.
    * <p>
    * When this is done, the specified query will be passed to the
    * <code><b>AgServer</b></code> as a transient query (see method
    * <code>tableDataStoreQuery</code> in interface
    * <code>TableDataStoreUser</code>).
    * <p>
    * This method allows you to provide a dynamic query for the list.
    * <p>
    * You may optionally provide an order by statement to be used with
    * the query.
    *
    * @param query the query to use to populate the list
    * @param orderby partial order by statement to pass to
    *  the middle server, or <code>null</code> if none
    *
    * @see #setDisplayExpression
    * @see #setValueExpression
    * @see #loadFromRowCursor
    */
   public void query (String query, String orderby)
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException {
      m_pQuery  = query;
      m_orderby = orderby;
      query(2);
   }

   public void query (String query) 
      throws AgoSecurityException, AgoTransientSystemException, 
             AgoUnrecoverableSystemException 
   {
      query(query, null);
   }

   public void readExternal (ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      super.readExternal(in);
      m_multiplemode   = getBoolProperty("MULTIPLE");
      // turning on submit on change will always update the onchange property
      // so we can just set this flag and not the value.
      if ((m_controlversion == CVER_1) || (m_controlversion == CVER_2)) {
        m_submitonchange = in.readBoolean();
      }
      if (m_controlversion == CVER_2) {
        m_valueInOptionTag = in.readBoolean();
      }
   }

   /**
    * Refreshes the current rows from Table Data Store.
    */
   public void refreshRows()
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException
   {
      if(m_dataHelper != null)
      {
         m_dataHelper.refreshRows();
      }
      reload(2);
   }

   /**
    * Reloads the list from its internal row cursor, if necessary.
    * This would typically be called after a table data store update.
    *
    * @param changeSource the origin of the change
    */
   private void reload (int changeSource)
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException 
   {
      int value = -1;

      if(m_valueExp != -1)
      {
         value = 1;
      }
      if(m_dataHelper != null)
      {
         loadFromRowCursor(m_dataHelper, 0, value, changeSource);
      }
   }

   /**
    * Removes the item at the given index.
    *
    * @param index index of item.
    */
   public void remove (int index)
   {
      if (index < 0 || index >= getItemCount())
         return;
      
      deselect(index);
      
      if(!m_multiplemode) {
         if(index <= m_selectedindex) {
            m_selectedindex--;
         }
      }

      m_entries.removeElementAt(index);
   }

   /**
    * Removes all items.
    */
   public void removeAll ()
   {
      deselectAll();
      m_entries.removeAllElements();
   }

   /**
    * Replaces the item string for an item.
    *
    * @param newTitle new item string
    * @param index index of item
    */
   public void replaceItem (String newTitle, int index)
   {
      if (index < 0 || index >= getItemCount())
         return;
      Object[] oa = (Object[])(m_entries.elementAt(index));
      oa[ENTRY_ITEM] = newTitle;
   }

   /**
    * Replaces the item string for an item.
    *
    * @param newTitle new item string
    * @param newValue new value for item
    * @param index index of item
    */
   public void replaceItem (String newTitle, Object newValue, int index)
   {
      if (index < 0 || index >= getItemCount())
         return;

      String valuestring = (newValue != null && m_valueInOptionTag)? newValue.toString() : null;

      Object[] oldentry = (Object[])(m_entries.elementAt(index));
      Object[] newentry = { newTitle, newValue, valuestring, oldentry[ENTRY_SELECTED] };
      m_entries.setElementAt(newentry, index);
   }

   /**
    * Sets the selection state of given item.
   *
    * @param index index of item
    */   
   public void select (int index)
   {
      if (index < 0 || index >= getItemCount())
         return;
         
      _select(index);
      fireValueChange(2);
   }
   
   public void setAutomaticQuery (boolean autoQuery)
   {
      m_automaticQuery = autoQuery;
   }

   public void setDisplayExpression (int expNum)
   {
      m_displayExp = expNum;
   }
   
   

   /**
    * Sets the list to be multiple or single selection.
    * If <var>mode</var> is <code>true</code>, set
    * to multiple selection.  Otherwise, select single
    * choice.
    *
    * @param mode <code>true</code> for multiple selection, <code>false</code> 
    *   for single selection
    * 
    * @see com.syrorio.shr.page.AgpListBase#isMultipleMode
    */
   protected void setMultipleMode (boolean mode)
   {
      if(getPage() == null)
      {
         _setMultipleMode(mode);
         return;
      }
      if(mode == m_multiplemode)
      {
         return;
      }
      if(mode)
      {
         // mode is changing from false to true
         // just set the array to the same values we had
         int oldindex = getSelectedIndex();
         int count = m_entries.size();

         for(int i=0; i<count; i++)
         {
            Object[] oa = (Object[])(m_entries.elementAt(i));
            oa[ENTRY_SELECTED] = Boolean.FALSE;
         }
         if(oldindex != -1)
         {
            Object[] oa = (Object[])(m_entries.elementAt(oldindex));
            oa[ENTRY_SELECTED] = Boolean.TRUE;
         }
      }
      else
      {
         int index = getSelectedIndex();
         deselectAll();
         if(index != -1)
            m_selectedindex = index;
      }
      _setMultipleMode(mode);
   }


   /**
    * Sets submission of this list on change.
    * <p>
    * When the list has its value changed by the end-user, the page on
    * which this control belongs can be submitted to the server.
    * <p>
    * Setting this to <code>true</code> sets the <code>onchange</code>
    * property so that the page is submitted:
    * <code>onchange = document.forms[0].submit()</code>.
    * Setting it to <code>false</code> removes the <code>onchange</code>
    * property.
    * 
    * @param submit_on_change true if we should try to submit this list when 
    * the list is changed.
    * 
    * @see #getSubmitOnChange
    */

    public void setSubmitOnChange(boolean submit_on_change)
    {
        m_submitonchange = submit_on_change;
        if (submit_on_change)
            setProperty("onchange","document.forms[0].submit()");
        else
            removeProperty("onchange");            
    }

   /**
    * Set the value of the currently selected item.
    *
    * @param value value to set - the current selection is
    * changed to this value
    */    
   public void setValue (Object value)
   {
      fireValueChange(value, 2);
      // select the items matching the new value
      _setSelectionForValue(m_currentvalue);
   }

   public void setValueExpression (int expNum)
   {
      m_valueExp = expNum;
   }

   /**
    * Sets whether the string form of each item's value is written
    * in the <CODE>OPTION</CODE> tag.
    * <p>
    * If <code>true</code>, the value string will be written.
    * If <code>false</code>, the index will be written (the default).
    */
   public void setValueInOptionTag(boolean b)
   {
      // Update the cached option values.
      if (b != m_valueInOptionTag) {
         int count = m_entries.size();
         for (int i = 0; i < count; i++) {
            Object[] oa = (Object[]) m_entries.elementAt(i);
            oa[ENTRY_VALUESTRING] = ((b && oa[ENTRY_VALUE] != null)? oa[ENTRY_VALUE].toString() : null);
         }
      }
      m_valueInOptionTag = b;
   }

   /**
    * Submits a transient query against the middle server.
    * <p>
    * Transient queries allow you to specify a <CODE>WHERE</CODE> clause
    * for the query that is issued on your behalf, (as well as an
    * optional <CODE>ORDER BY</CODE> clause).  This version of the method
    * should be used, for example to retrieve only a close relationship
    * containing a subset based on a user's previous choice.
    *
    * @param query query to send to table data store
    * @param orderby order by clause to send to table data store,
    *  or <code>null</code> if none is desired
    */
   public void tableDataStoreQuery (String query, String orderby)
      throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException 
   {
      m_tdsQuery = query;
      if(orderby != null) {
         m_orderby = orderby;
      }
      query(2);
   }

   /**
    * This method is not supported by this control.
    */ 
   public void updateRows ()
       throws AgoSecurityException, AgoTransientSystemException, 
       AgoUnrecoverableSystemException, AgoInvalidDataException, 
       AgoMissingDataException, AgoDataConcurrencyException 
   {
      throw (new AgoUnsupportedOperationException ());
   }

   /**
    * Returns whether this list uses table data store, that is,
    * whether a display expression has been set for it.
    *
    * @return true if this list uses table data store. 
    * @see #setDisplayExpression
    */
   public boolean usingTableDataStore()
    {
        if (this.m_displayExp != -1)
            return true;
        
        return false;
    }

   private boolean valueHasChanged (Object oldvalue, Object newvalue)
   {
      if(oldvalue == newvalue)
      {
         return(false);
      }
      if(oldvalue == null || newvalue == null)
      {
         return(true);
      }
      boolean oldisarray = (oldvalue instanceof Object[]);
      boolean newisarray = (newvalue instanceof Object[]);

      if(oldisarray != newisarray)
      {
         return(true);
      }

      if(oldisarray)
      {
         Object[] oldarray = (Object[])oldvalue;
         Object[] newarray = (Object[])newvalue;

         if(oldarray.length != newarray.length)
         {
            return(true);
         }
         for(int i=0; i<oldarray.length; i++)
         {
            if(!Misc.equals(oldarray[i], newarray[i]))
            {
               return(true);
            }
         }
         return(false);
      }
      return(!Misc.equals(oldvalue, newvalue));
   }

   public void writeExternal (ObjectOutput out)
      throws IOException
   {
      super.writeExternal(out);

      out.writeBoolean(m_submitonchange);
      out.writeBoolean(m_valueInOptionTag);
   }
}
