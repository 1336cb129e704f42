/*
 * Designer for a data source whose columns come from one of two places. When the boolean
 * DataSourceType is false, they come from named expressions stored as "Column<n>"/"ColName<n>"
 * values under an "Expressions" child metadata node. When it is true, they come from a business
 * object result set that a DsoDescriptor loads lazily. Column count, name and type queries for the
 * row set and band descriptors scan those entries in metadata order, and setupNamedVarInfo turns
 * the columns into a cached array of NamedVarUI children. setProperty stores expression edits and
 * clears the cached children, property metadata or descriptor whenever a setting they depend on
 * changes. updateDataSet writes the expressions, distinct, order by and link clause into the data
 * set with this designer's name, and updateMetaData recomputes HasDataSet and the business object
 * column names.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.codegen.AgiScriptable;
import com.syrorio.rt.inspector.PropertyCollectionChange;
import com.syrorio.rt.inspector.PropertyEditor;
import com.syrorio.rt.inspector.PropertyEditorHelper;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiRowSetDescriptor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.Undoable;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.TreeExpression;

import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

//*************************************************************************
//*************************************************************************
//*************************************************************************
/**
 * Special: AgiRowSetDescriptor, AgiScriptable
 */
public abstract class AgoDesData
extends AgoDesigner
implements AgiRowSetDescriptor, AgiBandDescriptor, AgiScriptable
{ 

  /**
   * Cache of column variables built by setupNamedVarInfo. Null means it must be rebuilt;
   * setProperty nulls it when the name, source type, source name or expressions change.
   */
  private NamedVarUI[] m_namedVarChildren;

  /**
   * Lazily created descriptor of the business object data source.
   */
  private DsoDescriptor m_dso;

  /**
   * Name constants
   */
  private static final String EXPR_VAL_PREFIX="Column";
  /**
   * Name entry paired with a value entry: the name of "Column3" is stored under "ColName3".
   */
  private static final String EXPR_NAME_PREFIX="ColName";
  /**
   * Fallback column name used when the ColName entry is empty, giving "Column3" for "ColName3".
   */
  private static final String DEFAULT_NAME_PREFIX="Column";
  /**
   * Prefix of the editor property names that map onto individual expressions; getProperty,
   * setProperty and getCustomUndoEvent recognise them by this prefix.
   */
  private static final String STORAGE_PREFIX="__Storage";
  /**
   * Pseudo property used by the editor to add a new expression; setting it and undoing it go
   * through the collection paths below.
   */
  private static final String ADD_NEW_PROP="__AddNewProperty";

  // ************************************************************************
  /**
   *  Allows our designer to inspect the named variable children.
   */
  public boolean allowsNamedVarChildren(GetNamedVarUIArg arg)
  {
    // Building the cache is a side effect. The result is false when there are no columns, so no
    // children are offered.
    return setupNamedVarInfo();
  }

  // ************************************************************************
  /**
   *  Allows our designer to inspect the column.
   */
  public boolean canQueryColumn(int num)
  {
    return true;
  }

  // ************************************************************************
  /**
   *  A business object source is always valid; a data set needs expressions.
   */
  public boolean checkValid()
  {
    MetaData meta=getMetaData();
    
    // True selects the business object source, which needs no expressions.
    boolean busObj=meta.getBooleanValue("DataSourceType",false);

    if (busObj)
    {
      return true;
    }

    /**
     * If there is not a data set, we're alway valid.
     */
    if (meta.getBooleanValue("HasDataSet",true)==false)
    {
      return true;
    }

    /**
     * Find the expression in this data set.
     */
    MetaData exps=meta.findChild("Expressions",null,null);
    // Only the presence of the Expressions node is checked, so an empty node still counts as
    // valid.
    if (exps==null)
    {
      return false;
    }

    return true;
  }

  // ************************************************************************
  /**
   *  We have accepted as a child of the parent datasource.
   *  @exception AgoException - if the dataSet cannot be created.
   */
  public int createChildDataSet(MetaData dsParent, String defaultEntity)
  throws AgoException
  {
    MetaData meta=getMetaData();

    // A missing HasDataSet reads as false here, so the parent is only asked to update and no data
    // set is added.
    if (meta.getBooleanValue("HasDataSet",false)==false)
    {
      return UPDATE_PARENT_DATASET;
    }

    String myName=meta.getStringValue("Name");
    String table=meta.getStringValue("_Table");

    // Add our new queryNode to the tree
    addDataSet( dsParent,
                table,
                myName,
                false );
    // Both flags are set, value 3.
    return ADDED_CHILD_DATASET|UPDATE_PARENT_DATASET;
  }

  // ************************************************************************
  /**
   *  Create a vector for the enumeration and set self to be the only one.
   */
  public Enumeration getBandDescriptors()
  {
    // This designer is its own single band.
    Vector v=new Vector();
    v.addElement(this);
    return v.elements();
  }

  // ************************************************************************
  /**
   *  Returns this RowSet's band name, but in this case there isnt' one, its
   *  null.
   */
  public String getBandName()
  {
    return null;
  }

  // ************************************************************************
  private MetaData getBusObjResultSet()
  {
    // The descriptor is built once per DataSourceName. setProperty nulls m_dso when that name
    // changes, so the next call rebuilds it.
    if (m_dso==null)
    {
      String dsoName=getMetaData().getStringValue("DataSourceName");
      m_dso=new DsoDescriptor(getWebbaseURL(),dsoName);      
    }
    // May be null. Every caller treats null as no columns: a count of 0, a null name or type 'o'.
    return m_dso.getBusObjResultSet();
  }

  // ************************************************************************
  public int getColumnCount()
  {
    MetaData m=getMetaData();
    boolean busObj=m.getBooleanValue("DataSourceType",false);
    if (busObj==false)
    {
      MetaData childMetaData=getTypedMetaData("Expressions",false);
      String valPrefix=EXPR_VAL_PREFIX;
      String namePrefix=EXPR_NAME_PREFIX;
      if (childMetaData==null)
      {
        return 0;
      }
      // Only value names starting with "Column" are counted, so "ColName<n>" entries are skipped.
      // For example, Column1, ColName1, Column2 gives 2.
      int c=childMetaData.getValueCount();

      int count=0;
      String expValProp=null;
      for (int i=0; i<c; i++)
      {
        expValProp=childMetaData.getName(i);
        if (expValProp.startsWith(valPrefix))
        {
          count++;
        }
      }
      return count;
    }

    MetaData resultSet=getBusObjResultSet();
    if (resultSet==null)
    { /*
       * Presume 0 columns if there is a problem.
       */
      return 0;
    }
    return getDSOColumnCount(resultSet);
  }

  // ************************************************************************
  public String getColumnName(int index)
  {
    MetaData m=getMetaData();
    boolean busObj=m.getBooleanValue("DataSourceType",false);
    if (busObj==false)
    {
      MetaData childMetaData=getTypedMetaData("Expressions",false);
      String valPrefix=EXPR_VAL_PREFIX;
      String namePrefix=EXPR_NAME_PREFIX;
      String defaultNamePrefix=DEFAULT_NAME_PREFIX;

      int c=childMetaData.getValueCount();

      int count=0;
      String expValProp=null;
      for (int i=0; i<c; i++)
      {
        expValProp=childMetaData.getName(i);
        if (expValProp.startsWith(valPrefix))
        {
          // index counts only Column entries in metadata order, so index 1 is the second Column
          // entry wherever it sits among the other values.
          if (count==index)
          {
            // Maps the value entry to its name entry, for example "Column3" to "ColName3".
            String expNameProp = namePrefix+expValProp.substring(valPrefix.length());
            String val=childMetaData.getStringValue(expNameProp);
            if (Misc.emptyString(val))
            {
              // An empty name becomes the default, for example "ColName3" becomes "Column3".
              val = defaultNamePrefix+expNameProp.substring(namePrefix.length());
            }
            return val;
          }
          count++;
        }
      }
      // An index at or beyond the column count gives null.
      return null;
    }

    MetaData resultSet=getBusObjResultSet();
    if (resultSet==null)
    {
      return null;
    }
    return getDSOColumnName(resultSet,index);
  }

  // ************************************************************************
  /**
   * Unknown ('o') is returned if the column type can not be
   * determined or the expression is invalid.
   *
   * Implements AgiRowSetDescriptor interface.
   */
  public char getColumnType(int index)
  {
    MetaData m=getMetaData();
    boolean busObj=m.getBooleanValue("DataSourceType",false);
    if (busObj==false)
    {
      MetaData childMetaData=getTypedMetaData("Expressions",false);
      String valPrefix=EXPR_VAL_PREFIX;

      int c=childMetaData.getValueCount();

      int count=0;
      String expValProp=null;
      for (int i=0; i<c; i++)
      {
        expValProp=childMetaData.getName(i);
          if (expValProp.startsWith(valPrefix))
          {
            if (count==index)
            {
              String exp=childMetaData.getStringValue(expValProp);
              // The expression is parsed with the top-level container as the source of named
              // variables, using an independent-mode argument owned by this designer.
              GetNamedVarUI topLevel=(GetNamedVarUI)getTopLevelContainer();
              GetNamedVarUIArg arg=new GetNamedVarUIArg(GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT,
                                                        this,
                                                        topLevel);
              try
              {
                TreeExpression e = ExpressionParser.fromString(exp,(GetNamedVar)getTopLevelContainer(),0,arg);
                // The type character comes from the parsed expression tree.
                return e.getExpressionType();
              }
              catch(Exception e)
              {
                /*
                 * Make them unknown as to not break GetNamedVarUI.
                 */
                System.out.println("Expression \"" + exp + "\" is invalid."); //$NON-NLS-1$ $NON-NLS-2$
                // A parse failure yields 'o' rather than an exception, so column scans that rely
                // on this keep working.
                return 'o';
              }
            }
            count++;
          }
      }
      // Reached when the index is beyond the number of Column entries.
      return 'o';
    }

    MetaData resultSet=getBusObjResultSet();
    if (resultSet==null)
    {
      return 'o';
    }
    return getDSOColumnType(resultSet,index);
  }

  // ************************************************************************
  /**
   * Adding or deleting an expression is undone as a collection change.
   */
  public Undoable getCustomUndoEvent(String name, Object cookie, Vector properties, PropertyEditorHelper helper)
  {    
    // Adding an expression, or deleting one (a __Storage property with the delete cookie), is
    // recorded as a collection change on the Expressions node. Every other change goes to the
    // super class.
    if ( name.equals(ADD_NEW_PROP) || (name.startsWith(STORAGE_PREFIX) && "__Ag__[Delete]__".equals(cookie)))
    {
      return new PropertyCollectionChange(this,getMetaData(),"Expressions",name,cookie,helper);
    }

    return super.getCustomUndoEvent( name, cookie, properties, helper );
  }  
  
  // ************************************************************************
  protected abstract int getExpressionsPropertyID();

  // ************************************************************************
  protected abstract int getIdentifier();

  // ************************************************************************
  /**
   * Returns the named variables of our columns.
   */
  public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg)
  {
    // Returns null when there are no columns; otherwise returns the cached array itself.
    if(!setupNamedVarInfo()){
      return null;
    }
    return m_namedVarChildren;
  }

  // ************************************************************************
  /**
   *  Get the name to use.
   */
  public String getNamedVarName(GetNamedVarUIArg arg)
  {
    if(!setupNamedVarInfo()){
      return null;
    }
    // This designer's name is also the prefix of every child's "name.column" variable name.
    return getName();
  }

  // ************************************************************************
  protected abstract int getOrderByPropertyID();

  // ************************************************************************
  /**
   *  Get the primary table name of this data; there is none here.
   */
  public String getPrimaryTableName()
  {
    return null;
  }

  // ************************************************************************
  /**
   * Named expressions and the data source type are read from the metadata
   * here; everything else is handled by the super class.
   */
  public Object getProperty(String name)
  {
    if (name.startsWith(STORAGE_PREFIX))
    {
      // __Storage names are resolved against the Expressions node using the name and value
      // prefixes.
      return getPropertyNamedExpression( name,
                                         getMetaData(),
                                         "Expressions",
                                         STORAGE_PREFIX,
                                         EXPR_NAME_PREFIX,
                                         EXPR_VAL_PREFIX);
    }

    if (name.equals("DataSourceType"))
    {
      // A missing value reads as false and is boxed through Misc.getBoolean.
      return Misc.getBoolean(getMetaData().getBooleanValue("DataSourceType",false));
    }

    return super.getProperty(name);
  }

  // ************************************************************************
  /**
   * Setup the local metadata: table properties, expressions and
   * data source visibility.
   */
  public MetaData getPropertyMetaData() throws AgoException
  {
    MetaData pi=super.getPropertyMetaData();

    // Table and order-by properties are set up first, using the web base URL that subclasses
    // supply.
    setupTableProperties( pi,
                          getOrderByPropertyID(),
                          getTablePropertyID(),
                          getWebbaseURL());
      /**
       * Setup expressions
       */
    GetNamedVarUI root = (GetNamedVarUI)getTopLevelContainer();
    // Expression editors get an independent-mode argument rooted at the top-level container.
    GetNamedVarUIArg arg = new GetNamedVarUIArg( GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT,
                                                 this,root);
    MetaData childMetaData=getTypedMetaData("Expressions",false);

    // Adds one editable entry per expression plus the add-new entry, with localized labels for
    // adding an expression and for a column expression.
    addMetaDataPropertiesNamedExpression(pi,
                                         getExpressionsPropertyID(),
                                         childMetaData,
                                         EXPR_VAL_PREFIX,
                                         EXPR_NAME_PREFIX,
                                         STORAGE_PREFIX,
                                         AgoDesigner.getExpressionPropertyArg(root,arg),
                                         ADD_NEW_PROP,
                                         DesImplResources.getString(DesImplResources.STR_ADD_NEW_EXP),
                                         DesImplResources.getString(DesImplResources.STR_COLUMN_EXP));

    // Shows or hides the order-by and expression properties according to the data source settings.
    setDataSourcePropVisibility(pi, getOrderByPropertyID(),getExpressionsPropertyID() );

    return pi;
  }

  // ************************************************************************
  /**
   * Implements AgiRowSetDescriptor interface.
   */
  public Image getRowSetImage()
  {
    return null;
  }

  // ************************************************************************
  /**
   * Implements AgiRowSetDescriptor interface.
   */
  public String getRowSetName()
  {
    return getName();
  }

  // ************************************************************************
  protected abstract int getTablePropertyID();

  // ************************************************************************
  protected abstract URL getWebbaseURL();

  // ************************************************************************
  /**
   * Named expressions are stored here; other properties drop the cached
   * state they affect and go to the super class.
   */
  public boolean setProperty(String name, Object value)
  {
    MetaData meta = getMetaData();

    // ret[0] means the name was an expression property and has been handled; ret[1] means the
    // property list must be rebuilt.
    final boolean[] ret = setPropertyNamedExpression(
      name,value,
      getMetaData(),
      "Expressions",
      STORAGE_PREFIX,
      EXPR_NAME_PREFIX,
      EXPR_VAL_PREFIX,
      ADD_NEW_PROP,
      EXPR_VAL_PREFIX);

    if (ret[0] == true )
    {
      if ( ret[1] == true)
      { /*
         * a rebuild was needed
         */
        m_properties = null;
        // The expressions changed, so the column variables built from them are stale as well.
        m_namedVarChildren = null;
      }
      
      return true;
    }

    // Changing the table asks for confirmation first. A refusal returns false before
    // super.setProperty, so the table is not changed. A non-String value skips the prompt.
    if (name.equals("_Table"))
    {
      if (value instanceof String)
      { /*
         * Confirm destructive 
         */
        if (confirmTableChange((String)value)==false)
        {
          return false;
        }
      }
    }

    if ("DataSourceType".equals(name))
    { /*
       * Refresh the properties and columns.
       */
      super.m_properties = null;
      m_namedVarChildren=null;
    }

    if("DataSourceName".equals(name))
    { /*
       * Cause this to be lazy loaded again.
       */
      m_dso=null;
      m_namedVarChildren=null;
    }

    if ("Name".equals(name))
    {
      // Column variable names start with the designer name, so a rename invalidates them.
      m_namedVarChildren = null;
    }

    return super.setProperty(name,value);
  }

  // ************************************************************************
  /**
   * Builds the named variables of our columns.
   * Used by: getNamedVarName, allowsNamedVarChildren and getNamedVarChildren.
   */
  private boolean setupNamedVarInfo()
  {
    // A built cache is reused until setProperty clears it.
    if(m_namedVarChildren!=null){
      return true;
    }
    int count=getColumnCount();
    // With no columns nothing is cached, so the build is retried on every call.
    if (count==0){
      return false;
    }
    m_namedVarChildren=new NamedVarUI[count];
    int idBase=getIdentifier();
    String nameBase=getName();
    for(int i=0;i<count;i++){
      String cname=getColumnName(i);
      char type=getColumnType(i);
      // Each id is idBase + ((i+1) << 16). For example, with idBase 5 the column at index 1 gets 5
      // + 2*65536 = 131077. The name is "designerName.columnName".
      NamedVariable v= NamedVariable.fromData( nameBase+"."+cname,//$NON-NLS-1$
                                               type,
                                               (idBase + ((i+1)<<16)),
                                               null,
                                               null,0,null);
      NamedVarUI col=new NamedVarUI( v,
                                     this,
                                     DesImplResources.getImage(DesImplResources.ColumnName),
                                     cname);
      m_namedVarChildren[i]=col;
    }      
    return true;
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
    // The super class result is kept; when the data set is not ours, it is returned unchanged.
    boolean b=super.updateDataSet(ds,front);
    /**
     * Only the data set with our name is updated here.
     */
    String dsName=ds.getStringValue("Name");
    MetaData meta=getMetaData();
    String myName=meta.getStringValue("Name");
    // A data set with no name, or a different name, is left alone.
    if (dsName==null || (dsName.equals(myName)==false))
    { /*
       * Can't have anything to (re)do
       */
      return b;
    }

    // The matching data set is marked to skip its initial query.
    ds.setValue("NoInitialQuery",true);

    GetNamedVarUI topLevel=(GetNamedVarUI)getTopLevelContainer();
    GetNamedVarUIArg myArg = new GetNamedVarUIArg( GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT,
                                                   this,
                                                   topLevel);

    MetaData exps=meta.findChild("Expressions",null,null);
    if (exps!=null){
      // The result is true whenever an Expressions node exists, even if it holds no Column
      // entries.
      b=true;
      int c=exps.getValueCount();
      for(int i=0;i<c;i++) {
        String expProp=exps.getName(i);
        if (expProp.startsWith(EXPR_VAL_PREFIX)){
          // The numeric suffix links the value to its name, for example "Column4" gives "4" and
          // then "ColName4".
          String expNum=expProp.substring(EXPR_VAL_PREFIX.length());
          String nameProp=EXPR_NAME_PREFIX+expNum;
          String exp=exps.getStringValue(expProp);
          String name=exps.getStringValue(nameProp);
          // A null or empty name gets the default, e.g. "ColName2" missing gives "Column2".
          if(Misc.emptyString(name)){
            /*
             * a name was not set but should have been.
             */
            name=DEFAULT_NAME_PREFIX+expNum;
          }

          // Each expression is registered under its column name, resolved against the top-level
          // container.
          updateExpression(topLevel,name,exp,myArg);
        }
      }
    }

    // Distinct, order by and link clause are applied after the expressions, each to the same data
    // set.
    updateDistinct(ds);
    
    updateDataSetOrderBy(ds,myArg );
    
    AgoDesignerHelper.updateDataSetLinkClause(this, ds, meta );
    
    return b;
  }

  // ************************************************************************
  /**
   *  Bean behavior may occur that sets local fields...need server copies to
   *  match.
   */
  public void updateMetaData() throws AgoException
  {
    super.updateMetaData();

    MetaData meta=getMetaData();

    boolean busObj=meta.getBooleanValue("DataSourceType",false);
    String table=meta.getStringValue("_Table");
    // There is a data set only for an expression source with a non-empty table. createChildDataSet
    // and checkValid read this flag.
    if(busObj || StringMisc.isEmpty(table)){
      meta.setValue("HasDataSet",Boolean.FALSE);
    } 
    else { 
      meta.setValue("HasDataSet",Boolean.TRUE);
    }

    /*
     * Store the column names of a business object source.
     */
    meta.deleteProperty("ColumnName");
    // ColumnName is deleted first so old names do not remain. Expression sources, and business
    // object sources whose result set cannot be loaded, end up with no ColumnName.
    if (busObj==false || getBusObjResultSet()==null){
      return;
    }
    // m_dso is non-null here because getBusObjResultSet has just created it if needed.
    int count=m_dso.getColumnCount();
    String[] cols=new String[count];
    for(int i=0;i<count;i++){
      cols[i]=m_dso.getColumnName(i);
    }
    meta.setValue("ColumnName",cols);
  }

}
