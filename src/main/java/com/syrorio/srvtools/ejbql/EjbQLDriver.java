package com.syrorio.srvtools.ejbql;

import antlr.Parser;
import antlr.RecognitionException;
import antlr.TreeParser;

import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

/**
 * This class is a wrapper for the various EJBQL translation classes, it acts as the public
 * interface for generating SQL code from a String EJBQL statement.
 * 
 * @see com.syrorio.srvtools.ejbql.EjbQLAST
 * @see com.syrorio.srvtools.ejbql.EjbQLCodeGen
 * @see com.syrorio.srvtools.ejbql.EjbQLLexer
 * @see com.syrorio.srvtools.ejbql.EjbQLRecognizer
 * @see com.syrorio.srvtools.ejbql.EjbQLTreeWalker
 * @see com.syrorio.srvtools.ejbql.Symbol
 * @see com.syrorio.srvtools.ejbql.SymbolTable
 */

public class
EjbQLDriver
{
    private SymbolTable    m_symTab;
    private MetaData    m_meta;
    private ClassLoader m_classLoader;
    private AgiEJBSqlHandler    m_sqlHelper;
    /**
     * Maps an EJB name to that bean's meta-data node. It is filled in the constructor and read by
     * getColumnNames to resolve relation column numbers.
     */
    private HashMap     m_tableMetas = new HashMap();
	
/**
 * Builds the symbol table from the EJB persistence meta-data.
 * @param meta the deployment meta-data
 * @param loader class loader used to load result classes
 */
public EjbQLDriver(MetaData meta, ClassLoader loader)
    throws ClassNotFoundException
{
    // Built once per driver. getResult works on a clone, so parameters added for one statement
    // never leak into another.
    m_symTab     = new SymbolTable();
    m_meta       = meta;
    m_classLoader = loader;

    // Build up the symbol table
    MetaData persistMeta = meta.findChild("EJBPersistenceInfo", null, null, true);
    Assert.isTrue(persistMeta != null, "Can't find persistence info in meta-data");
    for (MetaData ejbMeta=persistMeta.findChild("EJBBeans", null, null, true).getFirstChild();
                 ejbMeta!=null; ejbMeta=ejbMeta.getNextMetaData())
    {
        String schemaName = ejbMeta.getStringValue("PersistenceSchemaName", null);
        // Beans without a schema name get no symbols and no m_tableMetas entry. A relation naming
        // such a bean fails the lookup assert in getColumnNames.
        if (schemaName != null)
        {
            String ejbClass = ejbMeta.getStringValue("EJBBeanClass");
            String ejbName  = ejbMeta.getStringValue("EJBName");
			debugPrint("Adding Abstract Schema Name, Name = " + schemaName + ", Class = " + ejbClass);
			AbstractSchemaNameSymbol sym =
				m_symTab.addAbstractSchemaName(schemaName, ejbClass, ejbName);
			debugPrint("Adding EJB Name, Name = " + ejbName);
			// The EJB name resolves to the same schema symbol, which lets relations look beans up
			// by EJB name.
			m_symTab.addEJBName(ejbName, sym);
			
            // This clause adds the tables, fields and primary key fields
            MetaData table = ejbMeta.findChild("TABLE", null, null);
            Assert.isTrue(table != null,  "Can't find table in EJB Bean");

	        String tableName = table.getStringValue("Name");
            sym.setTableName(tableName);

		    for (MetaData field=table.getFirstChild(); field!=null; field=field.getNextMetaData())
		    {
		    	String  cmpFieldName = field.getStringValue("CMPFieldName");
		    	String  columnName   = getColumnNameFromField(field);
		    	// Only fields with a CMP name become queryable symbols. Every column is still
		    	// recorded as a field and as a reserved name below.
		    	if (! StringMisc.isEmpty(cmpFieldName))
				{
					String  fieldClass   = field.getStringValue("ClassName");
		    		debugPrint("Adding CMP field, Name = " + cmpFieldName + ", In = " + sym + ", Class = " + fieldClass);
		    		CMPSymbol newSym = m_symTab.addCmpField(cmpFieldName, sym, fieldClass);
		    		newSym.setColumnName(columnName);
				}
                // Primary key membership is recorded by column name, whether or not the field has
                // a CMP name.
                if (field.getBooleanValue("EJBPartOfPrimaryKey", false))
                {
		            debugPrint("Adding Part of Primary Key, Name = " + columnName + ", In = " + sym);
                    sym.setPrimaryKeyPart(columnName);
                }
				debugPrint("Adding field, Name = " + columnName + ", in = " + sym);
				sym.setFieldName(columnName);
				m_symTab.addReservedName(columnName);
		    }
		    // Stored only after the table has been read, so getColumnNames sees beans with
		    // complete tables.
		    m_tableMetas.put(ejbName, ejbMeta);
		}
    }
	
    // This clause defines single  or collection  valued CMR fields.
    MetaData relationList = meta.findChild("EJBRelationList", null, null, true);
	MetaData relation = null;
	if (relationList != null) {
		relation = relationList.getFirstChild();
	}
	for (;relation!=null; relation=relation.getNextMetaData()) {
		debugPrint("Examining relation: " + relation.getStringValue("EJBRelationName"));
        int dir = relation.getIntValue("EJBRelationDirection", -1);
        if (dir!= -1)   // skip single sided relations - one side will have -1 direction
        {
            // The search restarts at the head of the list for every relation.
            MetaData otherRelation = findOtherRelation(relation, relationList.getFirstChild());
            Assert.isTrue(otherRelation != null, "Couldn't find matching relation");
			debugPrint("Matching relation: " + otherRelation.getStringValue("EJBRelationName"));

            String cmrFieldName= relation.getStringValue("EJBRelationFieldName");
				 
		    // Find symbol for the from field in the relation
            String fromEJB = relation.getStringValue("EJBRelationFromEJB");
            Assert.isTrue(fromEJB != null, "Relation doesn't have a from field");
			Symbol fromSym = m_symTab.lookupSymbol(fromEJB);
			Assert.isTrue(fromSym != null, "Couldn't find symbol for from field: " + fromEJB + " in relation");
            AbstractSchemaNameSymbol fromAbsSym = fromSym.getAbstractSchemaName();

            // Find symbol for the to field in the relation
            String toEJB = otherRelation.getStringValue("EJBRelationFromEJB");
            Assert.isTrue(toEJB != null, "Relation doesn't have a to field");
            Symbol toSym = m_symTab.lookupSymbol(toEJB);
			Assert.isTrue(toSym != null, "Couldn't find symbol for to field: " + toEJB + " in relation");
            AbstractSchemaNameSymbol toAbsSym = toSym.getAbstractSchemaName();

            // Get the multiplicity of the relation: 3 or 5 are single valued, 4 or 6 collection valued,
            // 6 being M:N which requires a link table.

            CMRSymbol symbol = null;
            int       mult   = relation.getIntValue("EJBRelationMultiplicity", -1);
            if (mult == 3 || mult == 5)
            {
				debugPrint("Adding Single Valued CMR field, Name = " + cmrFieldName + ", In = " + fromEJB);
            	symbol = m_symTab.addSingleValuedCmrField(cmrFieldName, fromAbsSym, toAbsSym);
			}
            else if (mult == 4 || mult == 6)
            {
				debugPrint("Adding Collection Valued CMR field, Name = " + cmrFieldName + ", In = " + fromEJB);
				symbol = m_symTab.addCollectionValuedCmrField(cmrFieldName, fromAbsSym, toAbsSym);
            }
			else
			{
				Assert.condition("Bad Multiplicty value in Meta Data Relation");
			}
		
            // Each side's column numbers are resolved against that side's own bean table.
            String [] columns      = getColumnNames(relation);
            String [] otherColumns = getColumnNames(otherRelation);
            symbol.setRelationColumns(columns, otherColumns);

            String linkTable      = getLinkTable(relation);
            String otherLinkTable = getLinkTable(otherRelation);
            // Both sides must agree on whether a link table exists. The XOR is true when exactly
            // one side names one.
            Assert.isFalse(linkTable == null ^ otherLinkTable == null, "MetaData inconsistent about link tables, linkTable = " + linkTable+ ", otherLinkTable = " + otherLinkTable );
            String []  linkColumns      = null;
            String []  otherLinkColumns = null;
            if (linkTable != null)
            {
                Assert.isTrue(linkTable.equals(otherLinkTable), "MetaData inconsistent about link table names");
                linkColumns      = getLinkColumnNames(relation);
                otherLinkColumns = getLinkColumnNames(otherRelation);
                symbol.setRelationLinkTableColumns(linkTable, linkColumns, otherLinkColumns);
            }
			else if (mult == 6) {
				Assert.condition("M:N relationship doesn't have link table");
			}
        }
    }
}

private void debugPrint(String msg) {
}

/**
 * Returns the first other entry with the same EJBRelationID, or null. Two entries that both lack
 * an ID (-1) count as a match.
 */
private MetaData findOtherRelation(MetaData relation, MetaData relationList) {
    while (relationList!=null
    	&& (/* get other side of relation */
    		relation.getIntValue("EJBRelationID", -1) != relationList.getIntValue("EJBRelationID", -1)
    		/* skip if it's this relation */
    	    || relation.equals(relationList)))
    {
        relationList=relationList.getNextMetaData();
    }
	/* At this point relationList is null or points at the other side of this relation */
	return relationList;
}

private String
getColumnNameFromField(MetaData field)
{
    return field.getStringValue("ColumnName");
}

private String []
getColumnNames(MetaData relation)
{
    String  fromEJB     = relation.getStringValue("EJBRelationFromEJB");
    MetaData ejbMeta     = (MetaData)m_tableMetas.get(fromEJB);
    Assert.isTrue(ejbMeta != null, "Can't find EJB named: "+ fromEJB);
    
    int    [] fieldNos  = relation.getIntArrayValue("EJBRelationColumnNo");
    MetaData  table     = ejbMeta.findChild("TABLE", null, null);

    return getColumnNamesFromTable(table, fieldNos);
}

/**
 * Maps each field's Index to its column name and then selects names in the order of fieldNos.
 * Example: Index 1 "ID" and 2 "NAME" with fieldNos {2,1} give {"NAME","ID"}. An unknown number
 * yields null, and with a duplicate Index the later field wins.
 */
private String []
getColumnNamesFromTable(MetaData table, int [] fieldNos)
{
    Assert.isTrue(table != null, "Table not present, can't lookup fields");
    Assert.isTrue(fieldNos != null, "Array of column numbers is null");

    MetaData field      = table.getFirstChild();
    HashMap  columnMap  = new HashMap(5);
    for (; field!=null; field=field.getNextMetaData())
    {
        int index = field.getIntValue("Index", -1);
        if (index == -1)
        {
            Assert.condition("Index not specified for field");
        }
        columnMap.put(new Integer(index), getColumnNameFromField(field));
    }

    String [] columnNames = new String[fieldNos.length];
    for (int i=0; i < fieldNos.length; i++)
    {
        columnNames [i] = (String) columnMap.get(new Integer(fieldNos[i]));
    }

    return columnNames;
}

private String []
getLinkColumnNames(MetaData relation)
{
    // Get the meta data children that represent a M:M relation
    // Find the index numbers of the columns in table
    // Look up the fields in the link table that's named, this should give
    //    a hash, built to do lookups on field number
    // Select out the columns using that number

    MetaData manyMany=relation.findChild("ManyRelation", null, null);
    // No ManyRelation child means the relation uses no link table.
    if (manyMany == null)
    {
        return null;
    }
    int []   fieldNos        = manyMany.getIntArrayValue("EJBRelationColumnNo");
    String   linkTableName   = manyMany.getStringValue("EJBLinkTable");
    MetaData  linkTableList   = m_meta.findChild("EJBLinkTable", null, null, true);
    Assert.isTrue(linkTableList != null, "Can't find list of link tables");
    // The link table is found by name among the TABLE children of EJBLinkTable. If no table
    // matches, getColumnNamesFromTable asserts.
    MetaData  linkTable       = linkTableList.findChild("TABLE", "Name", linkTableName);

    return getColumnNamesFromTable(linkTable, fieldNos);
}
private String
getLinkTable(MetaData relation)
{
    MetaData manyMany=relation.findChild("ManyRelation", null, null);
    if (manyMany == null)
    {
        return null;
    }
    String   linkTableName   = manyMany.getStringValue("EJBLinkTable");
    Assert.isTrue(linkTableName != null, "No link table name");

    return linkTableName;
}

public EjbQLResult
getResult(String ejbql,
		   String   returnClassName, AgiEJBSqlHandler sqlHandler, String[] paramTypes)
	throws EJBQLInvalidSyntaxException, ClassNotFoundException
{
	// By default full rows are selected, not only primary keys.
	return getResult(ejbql, returnClassName, sqlHandler, paramTypes, false);
}

public EjbQLResult
getResult(String ejbql,
		   String   returnClassName, AgiEJBSqlHandler sqlHandler, String[] paramTypes,
           boolean primaryKeysOnly)
	throws EJBQLInvalidSyntaxException, ClassNotFoundException
{
    // The return class is loaded before parsing, so a missing class is reported as
    // ClassNotFoundException rather than a syntax error.
    Class    returnClass  = m_classLoader.loadClass(returnClassName);
	EjbQLLexer      lexer             = new EjbQLLexer(new StringReader(ejbql));
	SymbolTable     symTab = (SymbolTable) m_symTab.clone();

	/*
		The entries in the ParamTypes array correspond to the parameter number
		in the EjbQL statement, therefore, if two parameters have the same number,
		they'll have the same position in the array (ie, the same type)
	*/

	if (paramTypes != null)
	{
		// Array index i becomes parameter "?(i+1)". Example: {"java.lang.String","int"} gives ?1
		// as String and ?2 as int.
		for (int i=0; i<paramTypes.length; i++)
		{
			symTab.addParameter("?" + (i+1), paramTypes[i]);
		}
	}

	// The following objects control the grammar recognition.  The recognizer, which
	// validates the syntax of the ejbql statement and generates an AST, the tree walkers, which 
	// update the AST with type information and then the actual code generator, which
	// generates the SQL code.

	EjbQLRecognizer  recognizer  = new EjbQLRecognizer(lexer);
			 recognizer.setSymbolTable(symTab);
			 // Every stage must build EjbQLAST nodes, because EjbQLAST.initialize casts the tree
			 // it copies.
			 recognizer.setASTNodeType("com.syrorio.srvtools.ejbql.EjbQLAST");  
			 
	EjbQLTreeWalker  treeWalker  = new EjbQLTreeWalker();
			 treeWalker.setSymbolTable(symTab);
			 treeWalker.setASTNodeType("com.syrorio.srvtools.ejbql.EjbQLAST");  

    EjbQLTreeWalker2 treeWalker2 = new EjbQLTreeWalker2();
             treeWalker2.setSymbolTable(symTab);
             // A Set return type asks for distinct results.
             treeWalker2.setReturnDistinct(Set.class.isAssignableFrom(returnClass));
             treeWalker2.setPrimaryKeysOnly(primaryKeysOnly);
			 treeWalker2.setASTNodeType("com.syrorio.srvtools.ejbql.EjbQLAST");  

	EjbQLCodeGen     codeGen     = new EjbQLCodeGen();
			 codeGen.setSymbolTable(symTab);
			 codeGen.setSqlHandler(sqlHandler);
			 codeGen.setASTNodeType("com.syrorio.srvtools.ejbql.EjbQLAST");

	StringBuffer buff = new StringBuffer(60);
	try
	{
		// Parse the statement, walk the tree and generate the SQL code
		recognizer.ejbql();
		// Each stage consumes the tree produced by the previous one, so this order is fixed.
		treeWalker.ejbql(recognizer.getAST());
		treeWalker2.ejbql(treeWalker.getAST());
		codeGen.sql(treeWalker2.getAST(), buff);
	} catch (RecognitionException recognitionException) {
		throw new EJBQLInvalidSyntaxException("In EJBQL statement: " + ejbql,
			recognitionException);
	} catch (Exception unknownException) {
		throw new EJBQLInvalidSyntaxException("Internal parsing error in EJBQL statement: " + ejbql, 
			unknownException);
	}

	return codeGen.getEjbQLResult();
}
}
