package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.SubMetaDataEnumeration;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.fulltextsearch.FullTextSearchColumn;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sqlgen.Entity;
import com.syrorio.srv.sqlgen.SqlGen;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AmbryDataSet supports an "attributed view" over the tables and views in
 * a web base <p>
 * It can be queried by using the prepareQuery() method which will return an
 * AmbryResult
 *
 * @see AmbryWebbase
 * @see AmbryResult
 */

public class AmbryDataSet implements GetNamedVar, AgiBandDescriptor
{
    /**
     * Key under which each dataset stores itself in its own meta data node. validate() reads it
     * back to reach the sub datasets.
     */
    protected static final String META_AMBRY_DS = "/AmbryDataSet";

    private AmbryWebbase           m_webbase;
    private MetaData               m_metaData;
    private AmbryRowInfo           m_clientRowInfo;
    private AmbryRowInfo           m_selectRowInfo;
    private AmbryWebbaseRowInfo    m_modifyRowInfo;
    private AmbryWebbaseRowInfo    m_versionRowInfo;
    private AmbryWebbaseRowInfo    m_baseRowInfo;
    int[]                          m_modifyToClientColumnMap;

    // all the tables referenced by this DataSet
    private Vector                 m_tables;
    private Vector                 m_fullTextTables; // AmbryFTRowInfo objs

    // The DataSet is aligned around this table
    // If it doesn't exist, then this is a pure query dataset
    private AmbryWebbaseRowInfo    m_primaryTable;
    String                         m_primaryTableName;
    private boolean                m_readOnly;
    private int                    m_versioned;

    /**
     * Construct a new AmbryDataSet
     *
     * @param webbase the webbase
     * @param metaData root parsed meta data tree for the dataset.
     */

    public AmbryDataSet(AmbryWebbase webbase, MetaData metaData)
        throws AmbryException
    {
        m_webbase = webbase;
        m_metaData = metaData;
        m_fullTextTables = null;

        // ReadOnly is read before the rows are built. initPrimaryTableRow may then force it to
        // true, and initModifyRow and initVersionAndBaseRows test it. Reading it afterwards would
        // undo that forced value.
        m_readOnly = m_metaData.getBooleanValue("ReadOnly", false);

        initRowandColumnInfo();  // throws lots of exceptions

        // Set the dataset as the value in the metadata object.
        metaData.setValue(META_AMBRY_DS, this);

        // now create each sub dataset stored in the meta data.
        Enumeration children = subDataSetMeta();
        while ( children.hasMoreElements() )
        {
            MetaData childMeta = (MetaData) children.nextElement();
            // The new child is not kept in a variable. Its own constructor stores it under
            // META_AMBRY_DS in childMeta, which is how validate() finds it again. Each child
            // builds its own sub datasets in turn.
            AmbryDataSet child = new AmbryDataSet(webbase, childMeta);
	}
    }


      /**
       *  Ensure that expression dependencies exist in the update row info
       *
       *  @param updateRowInfo  Update row info to update
       *  @param exprNode       The expression meta data
       */

    private void addExprColumnDependencies (
	AmbryWebbaseRowInfo updateRowInfo,
	MetaData exprNode)
        throws AmbryInvalidDataSet
    {
	// Each dependency must be "alias.column", split at the last dot. A name with no dot raises
	// error 39, and an alias that does not name the update table raises error 40. A missing array
	// adds nothing.
	String[] exprCols = exprNode.getStringArrayValue("ExpressionDependencies");

	if (exprCols != null)
	{
	    for (int i=0; i<exprCols.length; i++)
            {
		int idx = exprCols[i].lastIndexOf('.');
		if(idx == -1)
		    throw new
			AmbryInvalidDataSet (null,AmbryRsrc.getIC(),
					     AmbryRsrc.DataSetUnqualifiedFieldValidation,
					     exprCols[i],
					     updateRowInfo.getTableName());

		String columnName = exprCols[i].substring(idx+1);
		String aliasName = exprCols[i].substring(0,idx);
		if (!updateRowInfo.tableNameMatch(updateRowInfo.getDataSrcName(),
						  aliasName) )
		    throw new
			AmbryInvalidDataSet (null,AmbryRsrc.getIC(),
					     AmbryRsrc.DataSetUnknownTableValidation,
					     exprCols[i],
					     updateRowInfo.getTableName());

		// The column ID is the current size, so each dependency is appended at the end of the row.
		updateRowInfo.addColumn(aliasName, columnName,
                                        updateRowInfo.size(), true);
	    }
	}
    }


      /**
       * When the dataset is created, this call will create an enumeration
       * over all the aliases in the metadata.
       */

    private Enumeration allAliases()
    {
	return new SubMetaDataEnumeration(m_metaData, "ALIAS");
    }


      /**
       * When the dataset is created, this call will create an enumeration
       * over all the columns in the metadata
       */

    private Enumeration allFields()
    {
	return new SubMetaDataEnumeration(m_metaData, "COLUMN");
    }


      /**
       * Return true if queries can be formed on the column.
       */

    public boolean canQueryColumn(int index)
    { 
	return m_clientRowInfo.canQueryColumn(index); 
    }


    private void dumpQueries( ArrayList allQueries )
    {
        // Debug output only. Null bind, ID, where and order lists are skipped.
        System.out.println( "AmbryDataSet prepareQuery: " +
                                allQueries.size() + " units in this query");
        for ( int i=0; i<allQueries.size(); i++ )
        {
            SqlUnit sql = (SqlUnit) allQueries.get(i);
            System.out.println("\nUnit " + i + ":");
            System.out.println("  sql: " + sql.getSql());
            int[] binds = sql.getColBinds();
            if ( binds != null )
            {
                System.out.print( "binds:" );
                for ( int j=0; j<binds.length; j++ )
                {
                    System.out.print(" " + binds[j]);
                }
                System.out.println( " " );
            }
            int[] Ids = sql.getColIds();
            if ( Ids != null )
            {
                System.out.print( "  Ids:" );
                for ( int j=0; j<Ids.length; j++ )
                {
                    System.out.print(" " + Ids[j]);
                }
                System.out.println( " " );
            }

            ArrayList wheres = sql.getWhere();
            if ( wheres != null )
            {
                System.out.println( "  There are " + wheres.size() +
                                        " where exprs:");
                for( int j=0; j<wheres.size(); j++ )
                {
                    TreeExpression where = (TreeExpression) wheres.get(j);
                    System.out.println( "  " +
                                            where.expressionToSyntax());
                }
            }
            ArrayList orders = sql.getOrder();
            if ( orders != null )
            {
                System.out.println( "  There are " + orders.size() +
                                        " order-by exprs:");
                for( int j=0; j<orders.size(); j++ )
                {
                    TreeExpression order = (TreeExpression) orders.get(j);
                    System.out.println( "  " +
                                            order.expressionToSyntax());
                }
            }

            AmbryTableRowInfo rowinfo = (AmbryTableRowInfo) sql.getObject();
            if ( rowinfo != null )
            {
                System.out.println( "  Row info at " + rowinfo );
            }
        }
    }


      /**
       * Check the expression for any full-text calls, parse them into a
       * full-text table name and arguments.
       * Return null if there are none.
       */
    
    private String[][] extractFullTextTerms (String whereClause)
        throws AmbryInvalidDataSet
    {
        // Returns null when the dataset has no full-text tables or there is no where clause.
        // prepareQuery then skips the rewrite and the full-text entities.
        if ( (m_fullTextTables == null) || (whereClause == null) )
        {
            return null;
        }

        // try to find the expressions that specify full text searching
        try
        {
            // The parser resolves names through this dataset's getNamedVar. A null parse result is
            // reported with the same error 32 as a parse exception.
            TreeExpression expr =
                ExpressionParser.fromString(whereClause, this,
                                            16,
                                            null);

            if ( expr == null )
            {
                throw new
                    AmbryInvalidDataSet (null,AmbryRsrc.getIC(),
                                         AmbryRsrc.DataSetParseQuery, 
                                         whereClause, (String) null);
            }

            // Each entry is a pair: [0] is the full-text table name and [1] is the query string,
            // as getFullTextEntity reads them.
            return expr.getExpressionFullText();
        }
        catch ( IOException ex )
        {
            throw new AmbryInvalidDataSet (ex, AmbryRsrc.getIC(),
                                           AmbryRsrc.DataSetParseQuery,
                                           whereClause, (String) null);
        }
        catch ( AgoException ex )
        {
            throw new AmbryInvalidDataSet (ex, AmbryRsrc.getIC(),
                                           AmbryRsrc.DataSetParseQuery,
                                           whereClause, (String) null);
        }
    }

    private AmbryTableRowInfo findTableinTableInfo(
        Vector     vec,
        String     tableName)
    {
        String webbaseName = m_webbase.getDBName();
        // A name with a dot carries its database before the last dot. Otherwise the webbase's own
        // database is used. Example: "sales.orders" is looked up as database "sales", table
        // "orders", and "a.b.c" as "a.b" and "c". The first match wins, and null is returned when
        // nothing matches.
        int idx = tableName.lastIndexOf(".");

        if (idx != -1)    // there is a database name prefix
        {
            webbaseName = tableName.substring(0, idx);
            tableName = tableName.substring(idx+1);
        }

        for (int i=0; i<vec.size(); i++)
        {
	    AmbryTableRowInfo info = (AmbryTableRowInfo) vec.elementAt(i);
            if ( info.tableNameMatch(webbaseName, tableName) )
            {
                return info;
            }
        }
        return null;
    }


      /**
       * Get the bandname for the current table row.
       */

    public String getBandName()
    {
        return m_clientRowInfo.getBandName();
    }

    public AmbryWebbaseRowInfo getBaseRowInfo()
    {
	return m_baseRowInfo;
    }


      /**
       * Get the AmbryRowInfo object
       * @see AmbryRowInfo
       */

    public AmbryRowInfo getClientRowInfo()
    {
	return m_clientRowInfo;
    }


    /**
     * Returns the number of columns on a row
     */

    public int getColumnCount()
    { 
	return m_clientRowInfo.getColumnCount();
    }


    /**
     * Get the "data source" column name for an index into the row
     */

    public String getColumnName(int index)
    { 
	return m_clientRowInfo.getColumnName(index);
    }

    /**
     * Returns the column type for an index into the row
     *
     * @param index the column position between 0 and getColumnCount() - 1
     */

    public char getColumnType(int index)
    { 
	return m_clientRowInfo.getColumnType(index);
    }

    /**
     * Return true if rows will provide only unique results.
     */

    public boolean getDistinct()
    {
        return m_metaData.getBooleanValue("Distinct", false);
    }

      /**
      * Given an array containing a table name and a full text query expression,
      * locate and return a full text sql entity.
      */

    private Entity getFullTextEntity( String[] fullTextInfo,
                                      boolean separateQuery)
        throws AmbryInvalidDataSet
    {
        Debug.startFunc("AmbryDataSet::getFullTextEntity");

        // fullTextInfo[0] is the table name and [1] the query. A table not in the dataset raises
        // error 33, and a table without full-text indexing raises error 34.
        String  tableName = fullTextInfo[0];
        String  queryString = fullTextInfo[1];

        AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
            findTableinTableInfo( m_tables, tableName );

        if ( tableInfo == null )
	{
	    throw new AmbryInvalidDataSet (null,AmbryRsrc.getIC(),
				           AmbryRsrc.DataSetUnknownTable,
				           tableName, (String) null);
	}
        AmbryFTRowInfo ftAmbryRowInfo =
            (AmbryFTRowInfo) tableInfo.getOtherTable();
        if ( ftAmbryRowInfo == null )
	{
	    throw new AmbryInvalidDataSet (null,AmbryRsrc.getIC(),
				           AmbryRsrc.DataSetNotFullText,
				           tableName, (String) null);
	}

        Debug.endFunc("AmbryDataSet::getFullTextEntity");
        return ftAmbryRowInfo.getSqlEntity(separateQuery, queryString);
    }


      /**
       * Return the value set for the maximum number of client rows for this
       * dataset.  If it has not been set here in the dataset, return the value
       * set in the webbase itself.
       */
    
    public int getMaxClientRows()
    {
        // Falls back to the webbase-wide default when the dataset does not set MaxClientRows.
        return m_metaData.getIntValue("MaxClientRows",
                                      AmbryWebbase.getResultMaxRows());
    }


    public AmbryWebbaseRowInfo getModifyRowInfo()
    {
	return m_modifyRowInfo;
    }


      /**
       *  Return the map between modify columns and client columns
       */
      
    public int[] getModifytoClientColumnMap()
    {
	return m_modifyToClientColumnMap;
    }


    /**
       * Return the "Name" of this DataSet.
       */

    public String getName()
    {
        return m_metaData.getStringValue("Name");
    }


      /**
       * Given a variable name, find the named variable from the tables of
       * this dataset.
       */

    public NamedVariable getNamedVar(String name,Object ob)
    {
        // Names without a dot never resolve. Regular tables are searched before full-text tables,
        // so a name that matches both resolves to the regular table.
        int idx = name.lastIndexOf(".");
        if (idx == -1)
            return null;

        String column = name.substring(idx+1);
        String tbl = name.substring(0,idx);

        AmbryRowInfo rowInfo =
            findTableinTableInfo(m_tables,tbl);

        if (rowInfo == null && m_fullTextTables != null) 
        {
	    rowInfo =
                findTableinTableInfo(m_fullTextTables,tbl);
        }

        if (rowInfo == null)
            return null;

        NamedVariable res = rowInfo.getNamedVar(name,ob);
        if (res == null)
            return null;
        return res;
    }


      /**
       * The ordinal position for a NamedVariable; always -1.
       */

    public int getOrdinal(NamedVariable nv)
    {
        // Positions are not exposed through named variables, so this is always -1.
        return -1;
    }

    public String getPrimaryTable()
    {
	// Returns null for a pure query dataset, even when m_primaryTableName is set.
	if(m_primaryTable == null)
	{
	    return null;
	}
	return m_primaryTableName;
    }


    /**
       Get the table name for the Primary table for the Dataset
    */

    public String getPrimaryTableName()
    {
	// Taken from the client row info, unlike getPrimaryTable.
	return m_clientRowInfo.getPrimaryTableName();
    }


    /**
      Identify the mode of versioning in use by the primary table.
    */

    public int getPrimaryTableVersioning()
    {
	return m_versioned;
    }


    private ArrayList getQueries(ArrayList sqlEntities,
                                 String whereClause,
                                 String orderClause,
                                 boolean distinct,
                                 AgiSession ap)
        throws AmbryInvalidDataSet
    {
        Debug.startFunc("AmbryDataSet::getQueries");
        ArrayList allQueries = null;
        
        try
        {
            if ( AmbryWebbase.getSQLDebug() > 2 )
            {
                System.out.println( "AmbryDataSet: Calling sql Generator");
                System.out.println( "  whereClause is: "
                                    + whereClause );
                System.out.println( "  orderClause is: "
                                    + orderClause );
                System.out.println( "  distinct is: " + distinct );
                for ( int i=0; i<sqlEntities.size(); i++ )
                {
                    Entity e = (Entity) sqlEntities.get(i);
                    e.dump();
                }
            }
            // The session principal is cast to AgUser, so a principal of any other type fails
            // here.
            AmbryAccessChecker aac =
                new AmbryAccessChecker(m_webbase, (AgUser)ap.getPrincipal());

            // SqlGen resolves names through this dataset. Its IOException is reported as error 30
            // and its AgoException as error 31.
            allQueries = SqlGen.init( sqlEntities, whereClause,
                                      orderClause, this, aac, 
                                      m_webbase. getDataDBEnv(), 
                                      distinct );
        }
        catch( IOException ioX )
        {
            throw new AmbryInvalidDataSet(ioX, AmbryRsrc.getIC(),
                                          AmbryRsrc.DataSetSQLGenEx,null, null);
        }
        catch( AgoException agX )
        {
            throw new AmbryInvalidDataSet(agX, AmbryRsrc.getIC(),
                                          AmbryRsrc.DataSetSQLGenErr,null, null);
        }
        Debug.endFunc("AmbryDataSet::getQueries");
        return allQueries;
    }
    

    
    /**
       * Return true if the rows returned will be read-only.
       */

    public boolean getReadOnly()
    {
        return m_readOnly;
    }


      /**
       * Build the sql entities for the query.  The first full-text term,
       * if any, comes first, followed by an entity for each regular table;
       * a table from a different webbase starts a separate query.  The
       * remaining full-text terms each start a separate query.
       */

    private ArrayList getSqlEntities( String[][] fullTextTerms )
        throws AmbryInvalidDataSet
    {
        Debug.startFunc("AmbryDataSet::getEntities");
        String str = null;

        // flag for SqlGen
        boolean separateQuery = false;

        int numEntities = m_tables.size();
        if ( fullTextTerms != null )
        {
            // The capacity covers one entity per table plus one per full-text term.
            numEntities += fullTextTerms.length;
        }

        ArrayList sqlEntities = new ArrayList(numEntities);
        String curWebbaseName = null;


        if ( fullTextTerms != null )
        {
            // This full text query is the start
            // of a new set of queries
            Entity  sqlEntity =
                getFullTextEntity( fullTextTerms[0], separateQuery );

            sqlEntities.add(sqlEntity);  // keep even if not a separate query
            separateQuery = true;        // subsequent ones are!
        }
        // A change of data source between consecutive entries of m_tables starts a new query.
        // Tables of the same source share a query only when they sit next to each other in the
        // sorted vector.
        for ( int i=0; i<m_tables.size(); i++ )
        {
            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
                m_tables.elementAt(i);

            // On the first table this branch leaves separateQuery unchanged. It therefore stays
            // true when a full-text entity came first and false otherwise. Example: one full-text
            // term and tables A and B in source db1, then C in db2, gives the flags FT0 false, A
            // true, B false, C true.
            if ( curWebbaseName == null )
            {
                curWebbaseName = tableInfo.getDataSrcName();
            }
            else if ( curWebbaseName.equals(tableInfo.getDataSrcName()) ==
                      false )
            {
                // New webbase, first entity!
                separateQuery = true;
                curWebbaseName = tableInfo.getDataSrcName();
            }
            else
            {
                separateQuery = false;
            }

            Entity  sqlEntity = tableInfo.getSqlEntity(separateQuery, null);
            sqlEntities.add(sqlEntity);
        }
        if ( fullTextTerms != null )
        {
            // The rest of the fullTextTerms, if any, start a new query!
            separateQuery = true;      

            for ( int i=1; i<fullTextTerms.length; i++ )
            {
                Entity  sqlEntity =
                    getFullTextEntity( fullTextTerms[i], separateQuery);

                sqlEntities.add(sqlEntity);
            }
            return sqlEntities;
        }
        return sqlEntities;
    }


    public AmbryWebbaseRowInfo getVersionRowInfo()
    {
	return m_versionRowInfo;
    }


      /**
       * A DataSet fronts for a Webbase
       */

    public AmbryWebbase getWebbase()
    {
	return m_webbase;
    }


      /**
       * Merge two where clauses, if there is more than one
       */

    private static String getWhereClause(String clause1, String clause2)
    {
        // A null or empty clause counts as absent. Both clauses are wrapped in parentheses so an
        // "or" inside either keeps its meaning. Example: "a=1 or b=2" and "c=3" give "( a=1 or b=2
        // ) and ( c=3 )". Two absent clauses return the second one unchanged.
        if ( (clause1 == null) || (clause1.equals("")) )
        { 
            return clause2;
        }
        if ( (clause2 == null) || (clause2.equals("")) )
        { 
            return clause1;
        }
        return "( " + clause1 + " ) and ( " + clause2 + " )";
    }


    private void initClientRow()
    {
	m_clientRowInfo = new AmbryRowInfo();

	Enumeration selectRows = m_selectRowInfo.allColumns();
	while(selectRows.hasMoreElements())
	{
	    AmbryColumnInfo ci = (AmbryColumnInfo) selectRows.nextElement();
	    // Only columns whose isFinal() is true reach the client row. The client row is therefore a
	    // subset of the select row, kept in select order.
	    if(ci.isFinal())
	    {
		m_clientRowInfo.addColumn(ci);
            }
	}
    }


      /**
       * For each table with full-text indexing, add its full-text key
       * columns to the select row and record its full-text row info.
       */

    private void initFullTextRows()
        throws AmbryInvalidDataSet
    {
	for(int i=0; i<m_tables.size(); i++)
	{
	    AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo) m_tables.elementAt(i);

	    AmbryFTRowInfo ftRowInfo = tableInfo.createFTRowInfo();
	    if(ftRowInfo == null)
	    {
                // no full-text indexing for this table
		continue;
	    }
            String tableName = ftRowInfo.getTableName();

	    FullTextSearchColumn[] keyCols =  ftRowInfo.getFullTextKeyColumns();
	    for(int k=0; k<keyCols.length; k++)
	    {
                String columnName = keyCols[k].getName();
                int columnType = keyCols[k].getType();
		int width = keyCols[k].getWidth() != null ?
                    keyCols[k].getWidth().intValue() : 0;

                // Each full-text key column takes the next select-row ID, so it is appended after
                // the regular and primary key columns. This relies on running after
                // initTablePrimaryKeys.
                ftRowInfo.addColumn(
                    ftRowInfo.getDataSrcName(),
                    tableName,
                    columnName,
                    null,
                    tableName + "." + columnName,   // full col name
                    null,
                    m_selectRowInfo.size(),     // column id
                    columnType,
                    width,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    null,
                    null);


                m_selectRowInfo.addColumn(
                    ftRowInfo.findColumnByName( tableName, columnName ) );

            }
            // The vector is created only when a table has full-text indexing. It stays null
            // otherwise, and extractFullTextTerms and getNamedVar use that null as the "no
            // full-text" case.
            if ( m_fullTextTables == null )
            {
                m_fullTextTables = new Vector(5);
            }
            m_fullTextTables.addElement(ftRowInfo);
        }
    }


      /**
       * Creates the modify AmbryWebbaseRowInfo corresponding to the
       * writeable primary table specified in the dataSet meta data.
       *
       *<ul>
       * <li> Contains all client row columns of the primary table</li>
       * <li> Contains all primary keys for the modify table</li>
       * <li> Contains all columns with expressions, or all columns when
       *      the table is versioned, and the expression dependencies</li>
       * <li> Contains the columns used in row level expressions</li>
       *</ul>
       */

    private void initModifyRow()
	throws AmbryInvalidDataSet
    {
        // m_modifyRowInfo stays null for query-only and read-only datasets.
        if ( (m_primaryTable == null) || m_readOnly )
        {
	    return;
        }

	m_modifyRowInfo = new AmbryWebbaseRowInfo(m_webbase,
						  m_primaryTableName);
	String tableName = m_modifyRowInfo.getTableName();

	////////////////////////////////////////////////////////
	//  Add columns from client row
	////////////////////////////////////////////////////////

	Enumeration primaryCols =
	    m_clientRowInfo.allColumnsForTable(m_modifyRowInfo.getDataSrcName(),
					       m_modifyRowInfo.getTableName());

	//  Note,  all of the columns are included from primary table including
	//  read-only!


	while(primaryCols.hasMoreElements())
	{
	    AmbryColumnInfo ci = (AmbryColumnInfo) primaryCols.nextElement();
	    // The copy takes the next modify ID (0, 1, 2, ...). The client columns of the primary
	    // table are added first, so they fill the leading slots of the map built below.
	    m_modifyRowInfo.addColumn(new AmbryColumnInfo(ci,
							  m_modifyRowInfo.size()));
	}

	////////////////////////////////////////////////////////
	//  Add additional columns from primary table
	////////////////////////////////////////////////////////

	// Primary Keys

	primaryCols = new PrimaryKeyEnumeration(m_modifyRowInfo.getTableSchema());
	while(primaryCols.hasMoreElements())
	{
	    MetaData primaryKeyColumn = (MetaData)primaryCols.nextElement();
	    String columnName = primaryKeyColumn.getStringValue("Name");
            m_modifyRowInfo.addColumn(tableName, columnName,
                                      m_modifyRowInfo.size(),
                                      true, true);
	}
        // Add columns that have expressions, or all columns when the
        // table is versioned or has a version base table

        MetaData metaTable = m_modifyRowInfo.getTableSchema();
        int    versioned = (metaTable.getIntValue("^Versioned", 0));
        String  baseVersionName = (metaTable.getStringValue("^VersionBaseName", null));

	Enumeration allCols = new SubMetaDataEnumeration(m_modifyRowInfo.getTableSchema(),
							 "COLUMN");
	while (allCols.hasMoreElements())
        {
	    MetaData colNode = (MetaData)allCols.nextElement();
	    MetaData exprNode = colNode.findChild("EXPRESSION", null, null);
	    // A versioned table, or one with a version base, gets every column in the modify row. The
	    // version and base rows are built from the modify row, so they then cover the whole table.
	    if ( (exprNode != null) || (versioned != 0) || (baseVersionName != null) )
	    {
		// Add "local reference"
		m_modifyRowInfo.addColumn(tableName,
					  colNode.getStringValue("Name"),
                                          m_modifyRowInfo.size(),
                                          true);

		// Ensure columns used in expressions are present
		if (exprNode != null)
		    addExprColumnDependencies(m_modifyRowInfo, exprNode);
	    }
        }


	// Row level Expressions
	//  Identify "Expressions" node with an "Expression" attribute.

	Enumeration enumeration =
	    new SubMetaDataEnumeration(m_modifyRowInfo.getTableSchema(),
				       "EXPRESSION");
	while (enumeration.hasMoreElements())
        {
	    MetaData exprNode = (MetaData) enumeration.nextElement();
	    String exprString = exprNode.getStringValue("Expression", null);

	    // Only EXPRESSION nodes with an Expression attribute are row-level expressions. The others
	    // are skipped.
	    if (exprString != null)
            {
		String exprMsg = exprNode.getStringValue("Msg", null);
		m_modifyRowInfo.addExpression(exprString, exprMsg);

		// Ensure columns used in expressions are present
		addExprColumnDependencies(m_modifyRowInfo, exprNode);
	    }
	}


	/////////////////////////////////////////////////////////////////
	//  Create Modify to Client Row mapping
	/////////////////////////////////////////////////////////////////

	//  The Modify Row and Client Row are both arrays of columns.
	//  The first columns of the Modify Row are the client columns of
	//  the primary table.
	//  m_modifyToClientColumnMap[ind] where ind is the Modify column "ID"
	//  and value is the Client column "ID".  (-1 when no value)

	m_modifyToClientColumnMap = new int [m_modifyRowInfo.size()];

	// First portion of map is identical

	primaryCols = m_clientRowInfo.allColumnsForTable(m_modifyRowInfo.getDataSrcName(),
							 m_modifyRowInfo.getTableName());

	// This enumeration must yield the same client columns in the same order as the first pass.
	// That way map position i matches the modify column added at position i.
	int modifyColumnID = 0;
	while(primaryCols.hasMoreElements())
	{
	    AmbryColumnInfo ci = (AmbryColumnInfo) primaryCols.nextElement();
	    m_modifyToClientColumnMap[modifyColumnID++] = ci.getColumnID();
	}


	// Second portion has no client column
	while(modifyColumnID < m_modifyToClientColumnMap.length)
	    m_modifyToClientColumnMap[modifyColumnID++] = -1;
    }


    private void initPrimaryTableRow()
	throws AmbryInvalidDataSet
    {
        // An empty or missing _Table leaves m_primaryTable null. That makes this a pure query
        // dataset with no modify, version or base rows.
        m_primaryTableName = m_metaData.getStringValue("_Table");
        if (m_primaryTableName != null && !m_primaryTableName.equals(""))
        {
            // When called from initRowandColumnInfo, m_tables has just been emptied, so this
            // lookup finds nothing. The primary table is then created and recorded whenever _Table
            // is non-empty.
            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
                findTableinTableInfo(m_tables, m_primaryTableName);
            if (tableInfo == null)
            {
                tableInfo = new AmbryWebbaseRowInfo(m_webbase,
                                                    m_primaryTableName);

                // record this as our primary table
                m_primaryTable = tableInfo;
                m_tables.addElement(tableInfo);
                // A read-only primary table makes the whole dataset read-only.
                if(tableInfo.isReadOnly())
                    m_readOnly = true;
            }
        }
    }


    /**
     * The order of these steps matters. The client row is taken from the select row, the modify
     * row copies the client columns of the primary table, and the version and base rows copy the
     * modify row.
     */
    private void initRowandColumnInfo()
        throws AmbryException
    {
        m_tables = new Vector(5);

        initPrimaryTableRow();
        initTableAliasRows();

        // now initialize and check the select row. This will add any new or
        // modified names to the rowInfo
        initSelectRow();

        initClientRow();
        initModifyRow();
        initVersionAndBaseRows();

	// order info in the table here to speed it up later
	AgSort.sort(m_tables,false);

        if ( AmbryWebbase.getSQLDebug() > 2 )
        {
            System.out.println( "AmbryDataSet init: " + m_tables.size()
                                + " tables referenced in the data set:");
            for ( int i=0; i<m_tables.size(); i++ )
            {
                AmbryTableRowInfo ti = (AmbryTableRowInfo) m_tables.elementAt(i);
                ti.dump( System.out );
            }

            if ( m_fullTextTables != null )
            {
                System.out.println( "There were " + m_fullTextTables.size()
                               + " full-text tables referenced in the data set:");
                for ( int i=0; i<m_fullTextTables.size(); i++ )
                {
                    AmbryTableRowInfo ti =
                        (AmbryTableRowInfo) m_fullTextTables.elementAt(i);
                    ti.dump( System.out );
                }
            }
            System.out.println( "The client row info is:" );
            m_clientRowInfo.dump( System.out );

            if ( m_modifyRowInfo != null )
            {
                System.out.println( "The modify row info is:" );
                m_modifyRowInfo.dump( System.out );
            }
            if ( m_versionRowInfo != null )
            {
                System.out.println( "The version row info is:" );
                m_versionRowInfo.dump( System.out );
            }

            if ( m_baseRowInfo != null )
            {
                System.out.println( "The base row info is:" );
                m_baseRowInfo.dump( System.out );
            }
            System.out.println();
        }
    }


    private void initSelectRow()
        throws AmbryInvalidDataSet
    {
	m_selectRowInfo = new AmbryRowInfo();

        Enumeration enumeration = allFields();
        int        finalResultCount = 0;
        String oldTableName = "";
        while (enumeration.hasMoreElements())
        {
	    MetaData fieldNode = (MetaData) enumeration.nextElement();
	    // Name is used when present, otherwise Ref. The value must have the form "table.column"; a
	    // missing value raises error 37 and a missing dot raises error 38.
	    String fieldName = fieldNode.getStringValue("Name", null);
	    if (fieldName == null || fieldName.length() == 0)
            {
		fieldName = fieldNode.getStringValue("Ref", null);
	    }
	    if (fieldName == null || fieldName.length() == 0)
            {
		throw new
		    AmbryInvalidDataSet (null, AmbryRsrc.getIC(),
					 AmbryRsrc.DataSetUnnamedField,
					 null, (String) null);
	    }

	    int idx = fieldName.lastIndexOf('.');
	    if (idx == -1)
            {
		throw new
		    AmbryInvalidDataSet (null, AmbryRsrc.getIC(),
					 AmbryRsrc.DataSetUnqualifiedField,
					 fieldName, (String) null);
	    }

	    String columnName = fieldName.substring(idx+1);
	    String tableName = fieldName.substring(0,idx);

            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
                findTableinTableInfo(m_tables, tableName);
            // Tables that are not declared as primary or alias are created here on first
            // reference.
            if (tableInfo == null)
            {
                tableInfo = new AmbryWebbaseRowInfo(m_webbase,
                                                    tableName);
                m_tables.addElement(tableInfo);
	    }

	    boolean intermediateResult = (fieldNode.getBooleanValue("IntermediateResult",
                                                                    false));
	    String displayName       = fieldNode.getStringValue("ColumnName", null);

	    // addColumn returns true only when the column is new. A field listed twice therefore
	    // enters the select row once, and select IDs stay dense positions 0..n-1.
	    if (tableInfo.addColumn(tableName,
				    columnName,
				    displayName,
				    m_selectRowInfo.size(),
				    false,
				    intermediateResult))
            {
		m_selectRowInfo.addColumn(tableInfo.findColumnByName(tableName,
								     columnName));
	    }
	}

	// Now that the tables are known, initialize the security
	// expressions of each table

	for ( int i=0; i<m_tables.size(); i++ )
        {
	    AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo) m_tables.elementAt(i);
	    tableInfo.initSecurityExpressions(m_webbase,
			                         tableInfo.getTableName(),
			                         tableInfo,
			                         m_selectRowInfo);
	}
        // Initialize table primary key columns
        // Primary Key Columns (unless they're already in Select Row)
        initTablePrimaryKeys();

        // Must be done after regular initSelectRow, sequence will be:
        // 1. Initialize select row with regular columns
        // 2. Initialize primary key columns and add to the selectRow
        // 3. Initialize full text key columns, add to select row

        initFullTextRows();

    }


      /**
       * Add the names to the TableInfos of the current user-defined
       * aliases for this database table.
       */

    private void initTableAliasRows()
	throws AmbryInvalidDataSet
    {
	Enumeration enumeration = allAliases();
	while (enumeration.hasMoreElements())
        {
	    MetaData aliasNode = (MetaData)enumeration.nextElement();
	    String alias = aliasNode.getStringValue("Alias");
	    String tableName = aliasNode.getStringValue("_Table");

	    // Both Alias and _Table must be non-empty, otherwise error 36 is raised. Several aliases
	    // may attach to the same table info.
	    if (alias.equals("") || tableName.equals(""))
            {
		throw new
		    AmbryInvalidDataSet (null, AmbryRsrc.getIC(),
					 AmbryRsrc.DataSetUnnamedAlias,
					 alias, tableName);
	    }

            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
                findTableinTableInfo(m_tables, tableName);
            if (tableInfo == null)
            {
                tableInfo = new AmbryWebbaseRowInfo(m_webbase,
                                                     tableName);
                m_tables.addElement(tableInfo);
            }
            tableInfo.addAlias(alias);
	}
    }


      /**
       * Initialize table primary key columns: add them to the select row,
       * or mark them as primary keys if they are already present.
       */

    private void initTablePrimaryKeys()
        throws AmbryInvalidDataSet
    {
	for (int i=0; i<m_tables.size(); i++)
        {
            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo) m_tables.elementAt(i);
            String tableName = tableInfo.getTableName();

	    Enumeration enumeration =
                new PrimaryKeyEnumeration(tableInfo.getTableSchema());
	    while (enumeration.hasMoreElements())
            {
		MetaData primaryKeyColumn = (MetaData)enumeration.nextElement();
		String columnName = primaryKeyColumn.getStringValue("Name");
		// A key column already in the select row is not added again; it is only marked as a
		// primary key.
		if (tableInfo.addColumn(tableName,
					columnName,
					m_selectRowInfo.size(),
					true,
                                        true ))
                {
		    m_selectRowInfo.addColumn(tableInfo.findColumnByName(tableName,
									 columnName));
		}
                else
                {
                    AmbryColumnInfo ci =
                        tableInfo.findColumnByName(tableName, columnName);
		    ci.setPrimaryKey(true);
                }
	    }
	}
    }


    /**
       Populate the fields in the table to store versioning information
     */


    private void initVersionAndBaseRows()
	throws AmbryInvalidDataSet
    {
	String verTable = null, baseTable = null;

	if (m_primaryTable == null)
	{
	    m_versioned = 0;
	    return;
	}

	MetaData tableMeta =
	    m_webbase.getTableMeta(m_primaryTableName);

	m_versioned = tableMeta.getIntValue("^Versioned", 0);
	verTable = (String)tableMeta.getObjectValue("^VersionedName");
        baseTable = tableMeta.getStringValue("^VersionBaseName");

	////////////////////////////////////////////////////////
	//  Versioning Row
	//	All of the columns of the "modify" row plus the
	//	version tracking columns.
	////////////////////////////////////////////////////////

        if ( (m_readOnly == false) &&
             ((m_versioned != 0) &&
              (verTable != null) && (verTable.length() != 0)) )
        {
            // build a new rowinfo from the Modify row, regardless
            // of whether column changed or not.
            AmbryWebbaseRowInfo verRowInfo =
                new AmbryWebbaseRowInfo(m_webbase, verTable);
            // Add modify columns to the version row info
            AmbryColumnInfo newCi = null;
            // The version row repeats the modify columns in modify order, keeping their primary
            // key flags.
            for (int i = 0; i < m_modifyRowInfo.size(); i++)
            {
                AmbryColumnInfo ci = m_modifyRowInfo.elementAt(i);

                verRowInfo.addColumn(verTable, ci.getColumnName(),
                                 verRowInfo.size(), false);

                // If modify column is PK, set new column as PK
                newCi =
                    verRowInfo.elementAt(verRowInfo.size()-1);
                if(ci.isPrimaryKey())
                    newCi.setPrimaryKey(true);
                
            }

            // Add version tracking columns
            verRowInfo.addColumn(verTable,
                                 SQLInfo.getVersionUserName(),
                                 verRowInfo.size(), false);
            verRowInfo.addColumn(verTable,
                                 SQLInfo.getVersionDateName(),
                                     verRowInfo.size(), false);
            verRowInfo.addColumn(verTable,
                                 SQLInfo.getVersionVersionName(),
                                 verRowInfo.size(), false);
            
            // The version column is also part of the PK
            newCi = verRowInfo.elementAt(verRowInfo.size()-1);
            newCi.setPrimaryKey(true);

            m_versionRowInfo = verRowInfo;
        }

	////////////////////////////////////////////////////////
	//  Base Row
	//	All of the columns in the "modify" row except the
	//	version columns.
	////////////////////////////////////////////////////////

        if ( (m_readOnly == false) &&
             (baseTable != null) && (baseTable.length() != 0))
        {
            // build a new WebbaseRowInfo from the Modify row,
            // leaving out the version columns
            AmbryWebbaseRowInfo baseRowInfo =
                new AmbryWebbaseRowInfo(m_webbase, baseTable);

            String[] verKeys =  m_modifyRowInfo.getPrimaryKeyColumns();

            for (int pos=0; pos < m_modifyRowInfo.size(); pos++)
            {
                AmbryColumnInfo ci =
                    m_modifyRowInfo.elementAt(pos);

                String colname = ci.getColumnName();
                
                // Version columns are left out of the base row. Key flags are copied by
                // case-insensitive name match against the modify row's key names.
                if (!SQLInfo.isVersionColumn(colname))
                {
                    baseRowInfo.addColumn(baseTable, colname,
                                     baseRowInfo.size(), false);
                    // If modify column is PK, set new column as PK
                    for (int i=0;i<verKeys.length;i++)
                    {
                        if (verKeys[i].equalsIgnoreCase(colname))
                        {
                            AmbryColumnInfo newCi =
                                baseRowInfo.elementAt(baseRowInfo.size()-1);
                            newCi.setPrimaryKey(true);
                            break;
                        }
                    }
                }
            }
            m_baseRowInfo = baseRowInfo;
	}
    }


      /**
       * See if the table name matches the table of one of the full-text
       * row infos of this dataset.
       */

    public boolean isFullTextSearchTable(String tableName)
    {
        if ( m_fullTextTables != null )
        {
            for ( int i=0; i<m_fullTextTables.size(); i++ )
            {
                AmbryTableRowInfo RI =
                    (((AmbryFTRowInfo)(m_fullTextTables.elementAt(i))).
                     getOtherTable());
                // The match is against the table each full-text row info points back to, not
                // against the full-text table itself.
                if ( RI.tableNameMatch(RI.m_dataSrcName, tableName) )
                {
                    return true;
                }
            }
        }
        return false;
    }


      /**
       * Ensure that all the cached table information is valid.
       */
    
    private boolean isValid()
    {
        // A single table with stale cached info makes the whole dataset invalid.
        for ( int i=0; i<m_tables.size(); i++ )
        {
            AmbryTableRowInfo ti = (AmbryTableRowInfo) m_tables.elementAt(i);
            if ( ti.isCachedInfoValid() == false )
            {
                return false;
            }
        }
        return true;
    }


      /**
       * Merge two dataset definitions to create one new one.
       *
       * @param base the first DataSet
       * @param extension a second definition to merge with
       */

    public static AmbryDataSet mergeDataSets(AmbryDataSet base,
                                             AmbryDataSet extension)
        throws AmbryException
    {
        // Copy the base tree first so the merge doesn't change the
        // base dataset's meta data.

        MetaData resultMeta = (MetaData) (base.m_metaData.clone());
        resultMeta = MetaData.mergeMeta( extension.m_metaData, resultMeta );

        // The where clauses are ANDed together, if they both have one
        String baseWhereClause = (String)
            base.m_metaData.getProperty("Expression");
        String extensionWhereClause = (String)
            extension.m_metaData.getProperty("Expression");

        // The where clauses come from the original trees, not the merged one. Setting Expression
        // explicitly makes the ANDed clause the one the new dataset sees.
        String whereClause = getWhereClause(baseWhereClause,
                                                  extensionWhereClause);

        if ( whereClause != null )
        {
            resultMeta.setProperty("Expression", whereClause );
        }
        // The merged dataset is built from scratch, including its own sub datasets.
        return new AmbryDataSet( base.m_webbase, resultMeta );
    }


      /**
       * Return true if no initial query should be made for this dataset:
       * there is no primary table, or "NoInitialQuery" is set.
       */

    public boolean noInitialQuery()
    {
        if (m_primaryTable == null)
        return true;
	// Any value of 1 or more means no initial query.
	int noquery = m_metaData.getIntValue("NoInitialQuery", 0);
	return (noquery >= 1)?true:false;
    }


    /**
     * This call will create a buffer query and return an AmbryResult which
     * can be used to access the data.
     * <p>
     * A new select statement is generated for each call.  The where clause
     * is taken from the queryTerms parameter and the where clause specified
     * by the DataSet parameters.
     * <p>
     * @param fetchAheadCount number of rows to fetch in advance of user request
     * @param queryTerms to create the where clause
     * @param orderByTerms to create the order clause
     * @return the AmbryResult for this query
     * @see AmbryResult
     */

    public AmbryResult prepareQuery(AgiSession ap, String queryTerms,
                                    String orderByTerms, int fetchAheadCount,
                                    boolean distinct, int maxClientRows)
        throws AmbryException
    {
        Debug.startFunc("AmbryDataSet::prepareQuery");

        AmbryResult  result = null;

        // The where clauses are ANDed. An explicit orderByTerms replaces the dataset OrderBy
        // entirely instead of being combined with it.
        String dsWhereClause = ((String)
            m_metaData.getProperty("Expression"));
        String whereClause = getWhereClause( dsWhereClause, queryTerms );

        String dsOrderByClause = orderByTerms;
        if ( dsOrderByClause == null )
        {
            dsOrderByClause = (String)m_metaData.getProperty("OrderBy");
        }
        // If the where clause specifies full-text searching, add the
        // full-text where clauses of the full-text tables.
        String[][] fullTextTerms = extractFullTextTerms( whereClause );

        if ( fullTextTerms != null )
        {
            whereClause = rewriteFullTextWhere(whereClause, fullTextTerms);
        }

        // First, gather all of the Entity information.
        ArrayList sqlEntities = getSqlEntities( fullTextTerms );

        // Now generate the SqlUnits (i.e. 'queries')

        ArrayList allQueries = getQueries( sqlEntities,
                                           whereClause,
                                           dsOrderByClause, distinct, ap );

        if ( (allQueries == null) || (allQueries.size() < 1) )
        {
            throw new AmbryInvalidDataSet(null,AmbryRsrc.getIC(),
                                          AmbryRsrc.DataSetNoQuery,
                                          (String) null, (String) null);
        }

        // if debug is on, dump the query info before creating the result
        // since we may get an exception which would prevent us from seeing
        // the queries at all
        if ( AmbryWebbase.getSQLDebug() > 1 )
        {
            dumpQueries(allQueries);
        }

        // Create an AmbryResult object for each Unit
        // returned from SqlGen, and chain them together by having
        // each new result object point at the old one.

        for ( int i=0; i<allQueries.size(); i++ )
        {
            SqlUnit sql = (SqlUnit) allQueries.get(i);
            AmbryTableRowInfo  rowinfo = (AmbryTableRowInfo) sql.getObject();

            // the rowinfo decides what kind of result
            // we should create.
            if ( rowinfo == null )
            {
                if ( sql.getOrder() == null && (sql.isDistinct() == false) )
                {
                    // No sorting or distinct, just a normal result!
                    result = new AmbryResult( result, ap, sql,
                                              m_selectRowInfo, m_clientRowInfo,
                                              0 );
                }
                else
                {
                    // sorting comes before distinct
                    if ( sql.getOrder() != null )
                    {
                        result = new AmbrySortingResult( result, ap, sql,
                                                         m_selectRowInfo,
                                                         m_clientRowInfo, 0 );
                    }
                        
                    if ( sql.isDistinct() )
                    {
                        result = new AmbryDistinctResult( result, ap, sql,
                                                          m_selectRowInfo,
                                                          m_clientRowInfo, 0 );
                    }
                }
            }
            else
            {
                // The AmbryTableRowInfo object creates the proper AmbryResult
                // for its type of table.
                result = rowinfo.makeResult( result, ap, sql,
                                             m_selectRowInfo, m_clientRowInfo,
                                             0 ) ;
            }
        }

        // A FetchAheadRows value in the meta data overrides the fetchAheadCount argument. A value
        // of 0 means no buffer, and no buffer is added when noInitialQuery() is true.
        int bufferRows =
            m_metaData.getIntValue("FetchAheadRows", fetchAheadCount);

        if(bufferRows != 0  && !noInitialQuery()) 
        {
            try
            {
                AmbryResult newResult =
                    new AmbryResultBuffer(result, ap, m_selectRowInfo,
                                          m_clientRowInfo, bufferRows);
                result = newResult;
            }
            catch (AmbryNoBuffersException bufferX)
            {
                // no buffers left, keep the unbuffered result
            }
        }
        // Zero or a negative value leaves the result's client row limit untouched.
        // getMaxClientRows() is not consulted here.
        if ( maxClientRows > 0 )
        {
            result.setMaxClientRowCount( maxClientRows );
        }
        Debug.endFunc("AmbryDataSet::prepareQuery");

        return result;
    }


      /**
       * Given a where clause that contains terms for full text searching,
       * append the full-text where clause of each referenced full-text
       * table.
       */
    
    private String rewriteFullTextWhere( String whereClause,
                                         String[][] fullTextTerms )
        throws AmbryInvalidDataSet
    {
        StringBuffer newWhere = null;
        if ( whereClause != null )
        {
            newWhere = new StringBuffer(whereClause);
        }
        for ( int i=0; i<fullTextTerms.length; i++ )
        {
            String[] info = fullTextTerms[i];

            // info[0] is the table name from the fulltext() call. It is resolved like any other
            // name, with an optional database prefix.
            String tableName = info[0];  // tableName must match

            // First ensure that the name in the "fulltext()" call
            // matches a tableName in this DataSet.
            AmbryWebbaseRowInfo tableInfo = (AmbryWebbaseRowInfo)
                findTableinTableInfo( m_tables, tableName );
            if ( tableInfo == null )
            {
                throw new AmbryInvalidDataSet( null, AmbryRsrc.getIC(),
                                AmbryRsrc.DataSetUnknownTable,
                                tableName, (String) null);
            }
            // Next, find the row info object that describes the related
            // full-text SQL objects.

            AmbryTableRowInfo otherTable = tableInfo.getOtherTable();
            if ( otherTable == null )
            {
                throw new AmbryInvalidDataSet( null,
                                               AmbryRsrc.getIC(),
                                           AmbryRsrc.DataSetNotFullText,
                                           tableName, (String) null);
            }

            AmbryFTRowInfo ftRowInfo = null;
            try
            {
                // A related table that is not an AmbryFTRowInfo is reported with the same error 34
                // as a missing one.
                ftRowInfo = (AmbryFTRowInfo) otherTable;
            }
            catch ( ClassCastException e )
            {
                throw new AmbryInvalidDataSet( null,
                                               AmbryRsrc.getIC(),
                                           AmbryRsrc.DataSetNotFullText,
                                           tableName, (String) null);
            }

            String subWhere = ftRowInfo.getFTWhereClause();
            if ( newWhere == null )
            {
                newWhere = new StringBuffer(subWhere);
            }
            else
            {
                // Each full-text table's clause is appended with " and ". Example: "x=1" with two
                // terms gives "x=1 and <ft1> and <ft2>". With no original clause, the first sub
                // clause starts the string.
                newWhere.append( " and " );
                newWhere.append( subWhere );
            }
        }
        return newWhere.toString();
    }



    /**
        Set whether the rows will return only distinct rows.

        @param value value of the distinct property
    */

    public void setDistinct( boolean value )
    {
        // Stored in the meta data, so getDistinct reads it back.
        m_metaData.setValue("Distinct", value);
    }


      /**
       * Set the maximum number of client rows that can be returned for this
       * dataset to the user.
       */
    
    public void setMaxClientRows( int   maxRows )
    {
        m_metaData.setValue("MaxClientRows", maxRows );
    }


    /**
        Set the name of this dataset.

        @param name the name of the dataset.
    */

    public void setName(String name)
    {
        m_metaData.setValue("Name", name);
    }


    /**
     * When the dataset is created, this call will create an enumeration
     * over all the datasets in the metadata.
     */

    private Enumeration subDataSetMeta()
    {
	return new SubMetaDataEnumeration(m_metaData, "DATASET");
    }


    /**
     * This call will create an enumeration
     * over the sub datasets in the metadata.
     *
     * @return an enumeration of AmbryDataSets
     */

    public Enumeration subDataSets()
    {
	return new SubDataSetEnumeration(m_metaData);
    }


      /**
       * Ensure that all of the internal information denotes the current
       * structures in the database.
       */
    
    public void validate()
        throws AmbryException
    {
        // A stale dataset rebuilds all of its row info. Sub datasets are validated afterwards
        // whether or not this one was rebuilt. Children with no dataset stored under META_AMBRY_DS
        // are skipped.
        if ( isValid() == false )
        {
            // something about the tables or columns has changed, rebuild
            // all of the internal structures.

            m_tables = null;
            m_fullTextTables = null;
            m_clientRowInfo = null;
            m_modifyRowInfo = null;
            m_versionRowInfo = null;
            m_baseRowInfo = null;
            m_modifyToClientColumnMap = null;
            initRowandColumnInfo();
        }
        Enumeration children = subDataSetMeta();
        while ( children.hasMoreElements() )
        {
            MetaData childMeta = (MetaData) children.nextElement();
            AmbryDataSet child = (AmbryDataSet)
                (childMeta.getObjectValue(META_AMBRY_DS));
            if ( child != null )
            {
                child.validate();
            }
	}
    }
}
