/*
 * Designer for a list control whose choices are either fixed (Choices/DataValues) or, when
 * ChoicesSource is true, drawn from a data source defined by a table, a display Expression and a
 * ValueExpression. setupListChoicesProperties shows the property group for the active mode and
 * hides the other. setProperty drops the cached property metadata when the mode changes, and drops
 * the cached value type when ValueExpression changes. getValueType parses the value expression
 * lazily and caches the type character. AutomaticQuery defaults to true and Distinct to false, set
 * in init or filled in by initFromMetaData when missing. updateDataSet and updateMetaData hand
 * data set work to AgoDesignerHelper.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.inspector.PropertyEditor;
import com.syrorio.rt.util.AgoDescFile;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;

import java.net.URL;
import java.util.Enumeration;

//*************************************************************************
//*************************************************************************
//*************************************************************************
/**
 * <p>
 * Uses the following helper class:
 * <ul>
 * <li>com.syrorio.des.impl.designer.AgoDesignerHelper
 * </ul>
 * </p>
 */
public abstract class AgoDesList extends AgoDesigner
{
  /**
   * Cached value type. -1 means not yet computed; it can never clash with a char, because every
   * char widens to a value from 0 to 65535.
   */
  private int m_valueType=-1;

  // ************************************************************************
  public int createChildDataSet(MetaData dsParent, 
  								String defaultEntity)
  throws AgoException
  {
    MetaData meta=getMetaData();

    // A missing HasDataSet reads as false, so the parent is only asked to update.
    if (meta.getBooleanValue("HasDataSet",false)==false)
    {
      return UPDATE_PARENT_DATASET;
    }

    /*
     * Use the table as default definition.
     */
    String myName=meta.getStringValue("Name");
    String table=meta.getStringValue("_Table");

    addDataSet( dsParent,
                table,
                myName,
                false );
    // Both flags are set, value 3.
    return ADDED_CHILD_DATASET|UPDATE_PARENT_DATASET;
  }
  
  // ************************************************************************
  protected abstract int getAutoQueryID();  
  
  // ************************************************************************
  /**
   *
   * @param ePropStorage The metadata storage for the expression
   * @param altPropStorage An alternate metadata storage for the expression
   * @param nvType The mode of the GetNamedVarUIArg supplied to ExpressionParser.fromString
   *
   * @return The expression type, or 'o' if it can not be determined.
   *
   */
  protected char getExpressionType(String ePropStorage,
                                   String altPropStorage,
                                   int nvType)
  {
    // Both lookups go through getProperty, so subclass overrides of that method apply here.
    String exp=(String)getProperty(ePropStorage);
    
    // A null or blank primary expression falls back to the alternate storage.
    if(exp==null||exp.trim().length()==0){
      exp=(String)getProperty(altPropStorage);
    }
    
    // With neither expression set the type is unknown.
    if(exp==null||exp.trim().length()==0){
      return 'o';
    }
 
    // Null when the top-level container is not a GetNamedVarUI. It is passed as both the variable
    // source and the argument's root.
    GetNamedVarUI d=getGetNamedVarUI();
    
    GetNamedVarUIArg myArg = new GetNamedVarUIArg( nvType,
                                                   this,
                                                   d);
    
    try
      {
        TreeExpression e = ExpressionParser.fromString(exp,d,0,myArg);
        return e.getExpressionType();
      }
      catch(Exception e)
      {
        // Any parse failure gives 'o'.
        return 'o';
      }
  }
  
  // ************************************************************************
  protected abstract int getExpressionsPropertyID();

  // ************************************************************************
  /**
   * Returns the top level container if it is a GetNamedVarUI, else null.
   */
  private GetNamedVarUI getGetNamedVarUI()
  {
    AgiDesignerContainer tlc=getTopLevelContainer();

    if (tlc instanceof GetNamedVarUI)
    {
      return (GetNamedVarUI)tlc;
    }

    return null;
  }

  // ************************************************************************
  protected abstract int getOrderByPropertyID();

  // ************************************************************************
  /**
   * A missing choicesSource is reported as zero.
   */
  public Object getProperty(String name)
  {
    Object result=super.getProperty(name);
    
    // Callers get Misc.ZERO rather than null when ChoicesSource has never been set.
    if("ChoicesSource".equals(name)&&result==null){
      result=Misc.ZERO;
    }
    return result;
  }

  // ************************************************************************
  public MetaData getPropertyMetaData() throws AgoException
  {
    MetaData pi=super.getPropertyMetaData();

    setupListChoicesProperties( pi,
                                getOrderByPropertyID(),
                                getAutoQueryID(),
                                getTablePropertyID(),
                                getWebbaseURL());

    return pi;
  }

  // ************************************************************************
  protected abstract int getTablePropertyID();

  // ************************************************************************
  /**
   * The value type is computed lazily from the value expression, so we
   * remember it here until the value expression changes.
   */
  public char getValueType()
  {
    boolean dataSource=getMetaData().getBooleanValue("ChoicesSource",false);

    // Fixed choices always report 'S', and nothing is cached for that case.
    if(dataSource==false) {
      return 'S';
    }

    // A cached value, including 'o', is reused until setProperty on ValueExpression resets it to
    // -1.
    if(m_valueType!=-1)
      return (char)m_valueType;

    // Uses ValueExpression, or Expression when that is blank, in mode 7.
    m_valueType=getExpressionType("ValueExpression",
                                  "Expression",
                                  7);
    return (char)m_valueType;
  }

  // ************************************************************************
  protected abstract URL getWebbaseURL();

  // ************************************************************************
  /**
   *  Set the default value for list
   */
  public void init(Object ref) throws Exception
  {
    super.init(ref);

    MetaData meta=getMetaData();
    // A new list starts with automatic querying on and Distinct off.
    meta.setValue("AutomaticQuery",true);
    meta.setValue("Distinct",false);
  }

  // ************************************************************************
  /**
   * Initializes from stored metadata and fills in the defaults
   * for missing list values.
   */
  public void initFromMetaData( MetaData meta,
                                Object srvRef ) throws Exception
  {
    /*
     * Call before as we may want to overwrite any of the values we create.
     */
    super.initFromMetaData(meta,srvRef);

    // Only missing values are filled in, so stored true or false settings survive. Running after
    // super means these defaults win over anything the super class left unset.
    if(meta.getObjectValue("AutomaticQuery")==null){
      meta.setValue("AutomaticQuery",true);
    }
    if(meta.getObjectValue("Distinct")==null){
      meta.setValue("Distinct",false);
    }

  }
  
  // ************************************************************************
  public boolean setProperty(String id, Object value)
  {
    if( "ChoicesSource".equals(id)){
      // The mode decides which properties are visible, so the property metadata must be rebuilt.
      m_properties=null;
    }
    else if("ValueExpression".equals(id)){
      // Forces getValueType to parse the expression again.
      m_valueType=-1;
    }
    
    return super.setProperty(id,value);
  }
  
  // ************************************************************************
  /**
   * Shows either the fixed choices or the data source properties.
   */
  protected void setupListChoicesProperties( MetaData pi,
                                             int orderByID,
                                             int autoQueryID,
                                             int tableID,
                                             URL htmlSrc)
  {
    MetaData m=getMetaData();
    boolean dataSource=m.getBooleanValue("ChoicesSource",false);

    // Walks every nested property entry, not just the top level.
    Enumeration e=pi.depthFirstElements();
    while(e.hasMoreElements()){
      MetaData p=(MetaData)e.nextElement();
      String storage=p.getStringValue("Storage");
      // Entries without a Storage key are group or layout nodes and are skipped.
      if(storage==null) {
        continue;
      }
      // The fixed-choice editors are visible only when not using a data source.
      if( storage.equals("Choices") || storage.equals("DataValues") ) {
        if(dataSource) {
          p.setValue("Visibility",Boolean.FALSE);
        } else {
          p.setValue("Visibility",Boolean.TRUE);
        }
      }
      else if ( storage.equals("_Table")            || 
               storage.equals("Expression")         ||
               storage.equals("ValueExpression")    ||
               storage.equals("WhereClause")        ||
               storage.equals("Distinct")           ||               
               storage.equals("LimitReturnedRows")  ||
               storage.equals("MaxClientRows") )
      {
        MetaData par=p.getParentMetaData();
        // When the property sits inside a BAND group, the group's visibility is toggled instead,
        // so the whole group shows or hides.
        if("BAND".equals(par.getType())){
          p=par;
        }
        if( dataSource ) {
          p.setValue("Visibility",Boolean.TRUE);
        } else {
          p.setValue("Visibility",Boolean.FALSE);
        }
      }
    }

    // The order-by and auto-query properties are found by id; if either is absent it is skipped.
    MetaData epi=AgoDescFile.findMetaData(pi,orderByID);
    if(epi!=null) {
      if( dataSource ) {
        epi.setValue("Visibility",Boolean.TRUE);
      } else {
        epi.setValue("Visibility",Boolean.FALSE);
      }
    }

    epi=AgoDescFile.findMetaData(pi,autoQueryID);
    if(epi!=null)  {
      if( dataSource ) {
        epi.setValue("Visibility",Boolean.TRUE);
      } else {
        epi.setValue("Visibility",Boolean.FALSE);
      }
    }
    
    /* 
     * Setup runtime builder stuff.
     */
    GetNamedVarUI gnvUI=getGetNamedVarUI();
    GetNamedVarUIArg arg = new GetNamedVarUIArg( GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT,
                                                 this,gnvUI );
    // Both expression editors get an independent-mode argument rooted at the top-level container,
    // which may be null.
    AgoDesigner.setExpressionPropertyArg(pi,"Expression",gnvUI, arg );
    AgoDesigner.setExpressionPropertyArg(pi,"ValueExpression",gnvUI, arg );

    // Table properties are set up after the visibility pass, using the same order-by and table
    // ids.
    setupTableProperties(pi,orderByID,tableID,htmlSrc);
  }

  // ************************************************************************
  public void updateControlState(PropertyEditor dialog, Object cookie)
  {
    super.updateControlState(dialog, cookie);

    MetaData meta=getMetaData();
    // MaxClientRows can only be edited while LimitReturnedRows is true.
    dialog.enableControl(cookie, "MaxClientRows", meta.getBooleanValue("LimitReturnedRows",false));
  }

  // ************************************************************************
  /**
   *  Update self when data set has changed.
   */
  public boolean updateDataSet(MetaData ds, String front)
  throws AgoException
  {
    boolean b=super.updateDataSet(ds,front);

    MetaData meta=getMetaData();
    String myName=meta.getStringValue("Name");

    /**
     * Only the data set with our name is updated here.
     */
    String dsName=ds.getStringValue("Name");
    // A data set with no name, or a different name, keeps the super class result.
    if(dsName==null||(dsName.equals(myName)==false)){
      return b;
    }

    // The helper writes this list's settings into the matching data set.
    AgoDesignerHelper.updateControlDataSet(this,ds,meta);

    // A matching data set always reports an update, whatever the super class returned.
    return true;
  }

  // ************************************************************************
  /**
   *  Update server copy of meta data.
   */
  public void updateMetaData() throws AgoException
  {
    super.updateMetaData();

    MetaData meta=getMetaData();
    // After the super class update, the helper marks the list metadata for the data set.
    AgoDesignerHelper.markListForDataSet(meta);
  }
}
