package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.desutil.FieldReference;
import com.syrorio.des.impl.desutil.TableReference;
import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Agent Object Designer class for Agent Objects that can contain other Agent Objects.
 */
public abstract class AgoDesignerContainer extends AgoDesigner implements AgiDesignerContainer {
    private static void _fixupDataSet(WebBase webbase, MetaData ds) throws AgoException {
       String tableName = ds.getStringValue("_Table", null);
       AgoDesignerContainer.dealWithFieldFixups(webbase, ds);

       // If there is table specified, then ensure that any table references and fields used in the
       // expression have correct aliases that don't clash.
       if (tableName != null && tableName.trim().length() > 0) {
          Table rootTable = webbase.getTable(tableName);

          // Get existing table references and aliases
          Vector tableRefs = new Vector();
          MetaData parent = (MetaData)ds.getParent();
          String[] refTrs = null;
          if (parent != null)
             refTrs = parent.getStringArrayValue("TableRefs");
          if (refTrs != null) {
             for (int i=0; i<refTrs.length; i+=2) {
                String path = refTrs[i];
                String alias = refTrs[i+1];
                TableReference tableRef = TableReference.fromAbsolutePath(webbase, path);
                Object[] entry = new Object[] {tableRef, path, alias, Boolean.TRUE};
                tableRefs.addElement(entry);
             }
          }

          // Do dry run through all three clauses to build up table references and aliases
          fixupFieldReferences(ds, rootTable, tableRefs, false);
          Vector intermediates = new Vector();
          fixupWhereClause(ds, rootTable, tableRefs, intermediates, false);
          AgoDesignerContainer.fixupOrderbyClause(ds, rootTable, tableRefs, intermediates, false);
          createJoinClause(rootTable, tableRefs, intermediates, false);
          // The dry run above may have renamed aliases that earlier names were translated with, so
          // nothing it produced is kept. The real pass below starts a fresh intermediates list and
          // rewrites every clause using the final alias set.
          intermediates = new Vector();

          // Do real pass through all three clauses to create clauses
          fixupFieldReferences(ds, rootTable, tableRefs, true);
          fixupWhereClause(ds, rootTable, tableRefs, intermediates, true);
          AgoDesignerContainer.fixupOrderbyClause(ds, rootTable, tableRefs, intermediates, true);
          String joinClause = createJoinClause(rootTable, tableRefs, intermediates, true);

          // Add all the fields referenced in the link clause to the dataset
          Enumeration e = intermediates.elements();
          while (e.hasMoreElements()) {
             String field = (String)e.nextElement();
             AgoDesigner.addFieldToDataSet(ds, field, (MetaData[])null, true);
          }

          // Add the table aliases to the dataset
          e = tableRefs.elements();
          while (e.hasMoreElements()) {
             Object[] entry = (Object[])e.nextElement();
             Boolean copiedFromReference = (Boolean)entry[3];
             // Entries copied from the parent's TableRefs were already joined and aliased there,
             // so only references created here are handled.
             if (!copiedFromReference.booleanValue()) {
                TableReference tableRef = (TableReference)entry[0];
                Table tab = tableRef.getDestTable();
                String tabName = tab.getName();
                String alias = (String)entry[2];
                // An ALIAS node is needed only when the alias differs from the table name.
                if (!alias.equals(tabName)) {
                   MetaData aliasNode = ds.addChild();
                   aliasNode.setType("ALIAS");
                   aliasNode.setValue("_Table", tabName);
                   aliasNode.setValue("Alias", alias);
                }
             }
          }

          // Preserve the table references we created.
          ArrayList tr = null;
          e = tableRefs.elements();
          while (e.hasMoreElements()) {
             Object[] entry = (Object[])e.nextElement();
             Boolean copiedFromReference = (Boolean)entry[3];
             if (!copiedFromReference.booleanValue()) {
                if (tr == null)
                   tr = new ArrayList();
                String path = (String)entry[1];
                String alias = (String)entry[2];
                tr.add(path);
                tr.add(alias);
             }
          }
          if (tr != null) {
             String[] trs = new String[tr.size()];
             trs = (String[])tr.toArray(trs);
             ds.setValue("TableRefs", trs);
          }

          if (joinClause != null) {
             String exp = ds.getStringValue("Expression", null);
             if (exp == null) {
                exp = joinClause;
             }
             else {
                // The existing expression is parenthesised so that any "or" inside it cannot bind
                // across the join terms. The result has the form "(expr) and joins".
                StringBuffer b = new StringBuffer();
                b.append("(");
                b.append(exp);
                b.append(") and ");
                b.append(joinClause);
                exp = b.toString();
             }
             ds.setValue("Expression", exp);
          }

          // Remove the parent's TableRefs info, it has been taken over above
          if (parent != null) {
             // This is deleted only after ds has copied what it needs.
             parent.deleteProperty("TableRefs");
          }
       }

       // Fix up nested datasets, and remove root table reference if no columns in dataset
       boolean usesColumns = false;
       MetaData child = ds.getFirstChild();
       while (child != null) {
          if ("COLUMN".equals(child.getType()))
             usesColumns = true;
          if ("DATASET".equals(child.getType()))
             _fixupDataSet(webbase, child);
          child = child.getNextMetaData();
       }
       // This is checked only after all fixups and nested datasets have run. A dataset with no
       // COLUMN child keeps no root table.
       if (!usesColumns)
          ds.deleteProperty("_Table");
    }

    /**
	 * This method always returns true.
	 */
    public boolean allowsNamedVarChildren(GetNamedVarUIArg arg) {
        return true;
    }

    /**
     * Removes any existing DATASET and URL_Reference nodes from destMeta (or from this
     * designer's metadata if destMeta is null), then adds a new dataset for the given
     * webbase and, if autoFixup is set, fixes it up.
     */
    protected MetaData createDataSet(URL webbaseURL,
		                             MetaData destMeta,
                                     String datasetName,
                                     boolean autoFixup) throws AgoException {
       MetaData meta = getMetaData();

       // Find the destMeta we want to fixup, and create the dataset in it.
       if (destMeta == null)
          destMeta = meta;

       // Remove any dataset nodes that already exist.
       MetaData child = destMeta.getFirstChild();
       while (child != null) {
          // The next sibling is saved before remove() so the walk can continue.
          MetaData nextChild = child.getNextMetaData();
          String childType = child.getType();
          if ("DATASET".equals(childType) || "URL_Reference".equals(childType))
             child.remove();
          child = nextChild;
       }

       // Existing dataset nodes are removed even when no webbase is given.
       if (webbaseURL == null)
          return null;       

       WebBase webbase = WebBase.fromURL(webbaseURL);
       // The table name always comes from this designer's metadata, even when destMeta is another
       // node.
       String tableName = meta.getStringValue("_Table", null);
       MetaData ds = addDataSet(destMeta, tableName, datasetName, true);

       if (autoFixup)
          fixupDataSet(webbase, destMeta, ds);

       if (ds == null)
          return null;

       return ds;
    }

    /**
	 * Create JOIN clause for given Vector of table references.
	 */
    private static String createJoinClause(Table rootTable,
		                                   Vector tableRefs,
                                           Vector intermediates,
                                           boolean actuallyChange)
                                           throws AgoException {
       String joinClause = null;
       Enumeration e = tableRefs.elements();
       while (e.hasMoreElements()) {
          Object[] entry = (Object[])e.nextElement();
          Boolean copiedFromReference = (Boolean)entry[3];
          if (!copiedFromReference.booleanValue()) {
             TableReference tableRef = (TableReference)entry[0];
             String alias = (String)entry[2];
             Vector rels = tableRef.getRelationships();
             int s = rels.size();
             // The last relationship in the chain links the destination table to the table it is
             // joined from. For example, a chain of three relationships joins from the reference
             // built from the first two.
             Relationship r = (Relationship)rels.elementAt(s-1);
             String fromAlias;
             if (s > 1) {
                Vector newr = new Vector();
                for (int i=0; i<s-1; i++)
                   newr.addElement(rels.elementAt(i));
                TableReference from = new TableReference(rootTable, newr);
                // The reference made of all relationships except the last is the table this one
                // joins from. Its alias must already exist on the real pass; the dry run creates
                // it. Entries appended to tableRefs during the dry run are still reached by this
                // Vector enumeration, so their own prefixes get aliases too.
                fromAlias = getTableRefAlias(tableRefs, from, actuallyChange);
             }
             else {
                fromAlias = rootTable.getName();
                Assert.isTrue(rootTable == r.getOtherTable(tableRef.getDestTable()),
                              "Huh?  Single relationship doesn't come from root table.");
             }
             Table t = tableRef.getDestTable();
             Field[] fromFields = r.getOtherFields(t);
             Field[] toFields = r.getThisFields(t);
             for (int i=0; i<fromFields.length; i++) {
                String ff = new StringBuffer(fromAlias).append(".").append(fromFields[i].getName()).toString();
                String tf = new StringBuffer(alias).append(".").append(toFields[i].getName()).toString();
                intermediates.addElement(ff);
                intermediates.addElement(tf);
                String clause;
                // Join type 2 is written as an outer join
                if (r.getJoinType() != 2)
                   clause = new StringBuffer(ff).append("=").append(tf).toString();
                else
                   clause = new StringBuffer(ff).append(" outer ").append(tf).toString();
                if (joinClause == null)
                   joinClause = clause;
                else
                   joinClause = new StringBuffer(joinClause).append(" and ").append(clause).toString();
             }
          }
       }
       return joinClause;
    }

    private static void dealWithFieldFixup(WebBase webbase, MetaData ds, MetaData topmostDS, MetaData fixup) throws AgoException {
       String baseTableRefString = fixup.getStringValue("TableRef");
       TableReference baseTableRef = TableReference.fromAbsolutePath(webbase, baseTableRefString);
       Table baseTable = baseTableRef.getDestTable();
       String baseTableName = baseTable.getName();

       String fieldRef = fixup.getStringValue("Name");

       MetaData[] exprDeps = (MetaData[])fixup.getProperty("ExpressionDependencies");
       boolean isAggregate = fixup.getBooleanValue("InAggregate", false);
       boolean isIntermediate = fixup.getBooleanValue("IntermediateResult", false);

       if (isAggregate) {
          // The dot must exist and cannot be the first character, because the part before it is
          // the relationship path.
          int index = fieldRef.lastIndexOf('.');
          Assert.isTrue(index > 0, "no '.' in aggregate field ref");
          String absString = new StringBuffer(baseTableRefString).append(".").append(fieldRef).toString();
          String relsString = fieldRef.substring(0, index);
          String atrString = new StringBuffer(baseTableRefString).append(".").append(relsString).toString();
          TableReference atr = TableReference.buildAggregateTableRef(webbase, atrString);
          atrString = atr.getAbsolutePath();
          int length = atr.getAbsolutePath().length();
          // fieldRef becomes whatever follows the aggregate reference's path in absString. For
          // example, with base "P" and fieldRef "r1.r2.Amount", if the aggregate path is "P.r1",
          // fieldRef becomes "r2.Amount". This assumes that path is a prefix of absString.
          fieldRef = absString.substring(length+1);

          // Find all the DATASET nodes whose TableRef is atrString, and add the column
          // to those datasets.
          boolean foundOne = false;
          Enumeration e = topmostDS.depthFirstElements();
          while (e.hasMoreElements()) {
             MetaData child = (MetaData)e.nextElement();
             if ("DATASET".equals(child.getType()) &&
                 atrString.equals(child.getStringValue("TableRef"))) {
                AgoDesigner.addFieldToDataSet(child, fieldRef, exprDeps, isIntermediate);
                foundOne = true;
             }
          }

          if (!foundOne) {
             StringBuffer b = new StringBuffer("Unable to find a dataset for ");
             b.append(atrString);
             throw new AgoException(b.toString());
          }
       }
       else {
          // Find the DATASET node under the top most dataset for the table referenced
          // by the fixup object and add the column to that dataset.
          MetaData destDS = topmostDS.findChild("DATASET", "_Table", baseTableName, true);
          if (destDS == null) {
             StringBuffer b = new StringBuffer("Unable to find a dataset for table ");
             b.append(baseTableName);
             throw new AgoException(b.toString());
          }
          AgoDesigner.addFieldToDataSet(destDS, fieldRef, exprDeps, isIntermediate);
       }

       // The fixup is removed only when the column was placed. If an exception is thrown above,
       // the fixup node stays.
       fixup.remove();	// Always delete the fixup once done with it
    }

    private static void dealWithFieldFixups(WebBase webbase, MetaData ds) throws AgoException {
       // Get the top-most dataset to which this dataset is attached
       MetaData topmostDS = ds;
       // Climbs while the parent is itself a DATASET, so fixups can reach any dataset in the whole
       // nested tree.
       for (;;) {
          MetaData parent = (MetaData)topmostDS.getParent();
          if (parent == null || !("DATASET".equals(parent.getType())))
             break;
          topmostDS = parent;
       }

       // Find the ColumnFixup informational nodes and process them.
       MetaData child = ds.getFirstChild();
       while (child != null) {
          // The next sibling is saved before processing, because dealWithFieldFixup removes the
          // fixup node.
          MetaData nextChild = child.getNextMetaData();
          if ("ColumnFixup".equals(child.getType()))
             dealWithFieldFixup(webbase, ds, topmostDS, child);
          child = nextChild;
       }
    }

    /**
     * Fixes up the given dataset and any URL_Reference nodes under destMeta.
     * If the fixup fails, the dataset is removed.
     *
     * @param webbase the enclosing webbase
     * @param destMeta the meta data that holds the dataset and URL_Reference nodes
     * @param ds The DATASET tag to fixup
     * @throws AgoException -- when a failure happens
     */
    public static void fixupDataSet(WebBase webbase, 
                                    MetaData destMeta, 
                                    MetaData ds) throws AgoException {
       try {
          if (ds != null) {
             _fixupDataSet(webbase, ds);
          }

          // Find any URL_Reference nodes as children of this node.
          for (MetaData child = destMeta.getFirstChild();
               child != null;
               child = child.getNextMetaData()) {
             if ("URL_Reference".equals(child.getType())) {
                // Use the enclosing webbase for the dataset, unless it specifies a particular webbase
                WebBase wb = webbase;
                String webbaseName = child.getStringValue("Webbase", null);
                if (webbaseName != null) {
                   // A named webbase is looked up on the same host as the enclosing one.
                   Host h = webbase.getHost();
                   wb = h.getWebbase(webbaseName);
                }
                _fixupDataSet(wb, child);
             }
          }
       } 
       catch (AgoException exx) {
          // On any failure, including one in a URL_Reference fixup, the new dataset is removed and
          // the exception is rethrown.
          if (ds != null)
             ds.remove();
          throw exx;
       }
    }

    /**
     * Convert field references to alias/field pairs, if needed.
     */
    private static void fixupFieldReferences(MetaData ds,
		                                     Table rootTable, 
                                             Vector tableRefs,
                                             boolean actuallyChange)
                                             throws AgoException{
       for (MetaData fld = ds.getFirstChild(); fld != null; fld = fld.getNextMetaData()) {
          if ("COLUMN".equals(fld.getType())) {
             String refString = fld.getStringValue("Name", "");
             FieldReference fieldRef = new FieldReference(rootTable, refString);
             String r = getFieldReplacement(tableRefs, fieldRef, actuallyChange);
             if (actuallyChange)
                fld.setValue("Name", r);
          }
       }
    }

   /**
    * Translate the order by clause for the dataset.
    */
    private static void fixupOrderbyClause(MetaData ds, 
		                                   Table rootTable, 
                                           Vector tableRefs, 
                                           Vector intermediates,
                                           boolean actuallyChange)
                                           throws AgoException {
       MetaData dsOrd = ds.findChild("Ordering", null, null);
       if (dsOrd != null) {
          String orderby = null;
          for (MetaData clause = dsOrd.getFirstChild(); clause != null; clause = clause.getNextMetaData()) {
             TreeExpression cExp = (TreeExpression)clause.getObjectValue("Expression");
             String direction = clause.getStringValue("OrderBy");
             // Order-by names are translated the same way as where names, except the colid
             // table-reference case. The result has the form "expr1 ASC, expr2 DESC", using each
             // clause's OrderBy text.
             String cString = translateExpression(cExp, rootTable, intermediates, tableRefs, false, actuallyChange);
             if (orderby == null)
                orderby = new StringBuffer(cString).append(" ").append(direction).toString();
             else {
                StringBuffer b = new StringBuffer(orderby);
                b.append(", ");
                b.append(cString);
                b.append(" ");
                b.append(direction);
                orderby = b.toString();
             }
          }
          
          // The Ordering node is replaced by the OrderBy string only on the real pass, so the dry
          // run can read it.
          if (actuallyChange) {
             ds.setValue("OrderBy", orderby);
             dsOrd.remove();
          }
       }
    }

   /**
    * Translate the where clause for the dataset.
    */
    private static void fixupWhereClause(MetaData ds,
		                                 Table rootTable, 
                                         Vector tableRefs,
                                         Vector intermediates,
                                         boolean actuallyChange) 
                                         throws AgoException {
       Object te = ds.getObjectValue("Expression");
       // Expression is either a TreeExpression or a MetaData node holding a LinkClause; values of
       // any other type are left untouched. In the MetaData case the translated text goes to
       // LinkClause and Expression is deleted.
       if (te instanceof TreeExpression || te instanceof MetaData) {
          TreeExpression whereExp;
          if (te instanceof TreeExpression)
             whereExp = (TreeExpression)te;
          else
             whereExp = (TreeExpression)((MetaData)te).getObjectValue("LinkClause");
          String where = translateExpression(whereExp, rootTable, intermediates, tableRefs, true, actuallyChange);
          if (actuallyChange) {
             if (te instanceof TreeExpression)
                ds.setValue("Expression", where);
             else {
                ((MetaData)te).setValue("LinkClause", where);
                ds.deleteProperty("Expression");
             }
          }
       }
    }

    /**
	 * Adds the AgiDesigner's that are contained in this container to designers.
	 */
    public abstract void getAllDesigners(Vector designers, boolean includeDirectObjectReferences);

    /**
	 * Returns the number of AgiDesigner's that are contained in this container.
	 */
    public abstract int getDesignerCount(boolean includeDirectObjectReferences);

    private static String getFieldReplacement(Vector tableRefs,
		                                      FieldReference fieldRef,
                                              boolean dontChangeAliases)
                                              throws AgoException {
       TableReference tableRef = fieldRef.getTableReference();
       // A field directly on the root table needs no alias and keeps its full name.
       if (tableRef == null)
          return fieldRef.getField().getFullName();
       // The flag means the real pass; there the alias must already exist.
       String alias = getTableRefAlias(tableRefs, tableRef, dontChangeAliases);
       return new StringBuffer(alias).append(".").append(fieldRef.getField().getName()).toString();
    }

    /**
	 * This calls getNamedVarChildren() below with the 'recurse' parameter defaulted
     * to false
	 */
    public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg) {
       return getNamedVarChildren(arg, false);
    }

    /**
	 * Returns the GetNamedVarUI's contained within this object that have a named var
     * name for 'arg', sorted by that name, or null if there are none.
     * @param recurse passed on to getAllDesigners()
	 */
    public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg, boolean recurse) {
       // Find all the children that are of type GetNamedVarUI and that getNamedVarName()
       // to arg returns non-null.
       Vector v = new Vector();
       getAllDesigners(v, recurse);
       if (v.size() == 0)
          return null;
       // The excluded designer is never returned, even if it has a name.
       GetNamedVarUI exclude = arg.getExclude();
       Vector gnv = new Vector();
       Enumeration e = v.elements();
       while (e.hasMoreElements()) {
          AgiDesigner d = (AgiDesigner)e.nextElement();
          if (d == exclude)
             continue;
          if (d instanceof GetNamedVarUI) {
             GetNamedVarUI g = (GetNamedVarUI)d;
             if (g.getNamedVarName(arg) != null)
                gnv.addElement(g);
          }
       }

       // Sort on the namedVarNames.
       int s = gnv.size();
       // This returns null rather than an empty array when nothing qualifies.
       if (s == 0)
          return null;
       String[] names = new String[s]; 
       for (int i=0; i<s; i++)
          names[i] = ((GetNamedVarUI)gnv.elementAt(i)).getNamedVarName(arg);
       AgSort.sort(names, false);

       // Add the NamedVarChildren in sort order of their names.
       GetNamedVarUI[] children = new GetNamedVarUI[gnv.size()];
       boolean[] used = new boolean[s];
       // Each sorted name is matched back to the designer that returned it, using s*s lookups.
       for (int i=0; i<s; i++)
          for (int j=0; j<s; j++) {
             GetNamedVarUI vv = (GetNamedVarUI)gnv.elementAt(j);
             if (!used[j] && names[i].equals(vv.getNamedVarName(arg))) {
                children[i] = vv;
                used[j] = true;
                break;
             }
          }

       return children;
    }

   /**
    * Returns the first alias of the form name_N that is not yet used in tableRefs.
    * @param  tableRefs  the table references with their aliases
    * @param  name  the base name
    * @param  stripSuffix  if true, the existing _N suffix is removed from name first
    */
    private static String getNextAlias(Vector tableRefs,
		                               String name,
                                       boolean stripSuffix) {
       if (stripSuffix) {
          // An alias to be renamed must end in "_N". The suffix is stripped before a new number is
          // chosen.
          int i = name.lastIndexOf('_');
          if (i == -1)
             Assert.condition("Duplicate table reference without alias.");
          name = name.substring(0, i);
       }
       int suf = 0;
       String alias = null;
       boolean ok = false;
       // This tries suffixes from 1 upward. For example, if "Orders_1" is taken, "Orders_2" is
       // returned.
       while (!ok) {
          suf++;
          alias = new StringBuffer(name).append("_").append(Integer.toString(suf)).toString();
          ok = true;
          Enumeration e = tableRefs.elements();
          while (e.hasMoreElements()) {
             Object[] entry = (Object[])e.nextElement();
             String loopAlias = (String)entry[2];
             if (alias.equals(loopAlias)) {
                ok = false;
                break;
             }
          }
       }

       return alias;
    }

   /**
    * Returns the alias for the given table reference, creating and registering one if needed.
    * @param  tableRefs  the table references with their aliases
    * @param  tableRef  the table reference to look up
    */
    private static String getTableRefAlias(Vector tableRefs,
		                                   TableReference tableRef,
                                           boolean dontChangeAliases)
                                           throws AgoException {
       String path = tableRef.getAbsolutePath();
       String alias = null;

       // See if this path already has an alias
       Enumeration e = tableRefs.elements();
       while (e.hasMoreElements()) {
          Object[] entry = (Object[])e.nextElement();
          if (((String)entry[1]).equals(path)) {
             alias = (String)entry[2];
             return alias;
          }
       }

       // On the real pass every path must already have an alias from the dry run; creating one now
       // would use an alias the earlier clauses never saw.
       if (dontChangeAliases)
          Assert.condition(new StringBuffer("Attempt to create table alias on second pass through dataset: ").
                           append(path).toString());

       // Build up a table alias for it from the table name.  If that alias is already used by a
       // reference to the same table, use a suffixed alias for this one.  If it is used by a
       // reference to a different table, give that reference a new suffixed alias instead.
       Table destTable = tableRef.getDestTable();
       // The plain table name is tried first. Only the first entry already using it is resolved.
       alias = destTable.getName();
       e = tableRefs.elements();
       while (e.hasMoreElements()) {
          Object[] entry = (Object[])e.nextElement();
          String loopAlias = (String)entry[2];
          if (alias.equals(loopAlias)) {
             TableReference tr = (TableReference)entry[0];
             if (tr.getDestTable() == destTable) {
                // Duplicate case
                alias = getNextAlias(tableRefs, alias, false);
             }
             else {
                // Rename the existing alias
                loopAlias = getNextAlias(tableRefs, loopAlias, true);
                // The other table's entry gets a new suffixed alias, and the new reference takes
                // the plain table name. This is why aliases must be final before the real pass
                // writes any of them.
                entry[2] = loopAlias;
             }
             break;
          }
       }

       // We're done, add this reference to vector.
       Object[] entry = new Object[] {tableRef, path, alias, Boolean.FALSE};
       tableRefs.addElement(entry);

       return alias;
    }

    /**
    * Replaces root table references in the expression by aliased references and returns its syntax.
    * @param  exp  exp
    * @param  rootTable  rootTable
    * @param  intermediates  intermediates
    * @param  tableRefs  tableRefs
    */
    private static String translateExpression(TreeExpression exp,
		                                      Table rootTable, 
                                              Vector intermediates,
                                              Vector tableRefs,
                                              boolean whereExp,
                                              boolean actuallyChange)  
                                              throws AgoException {
       // Note that it is important that all the table references and aliases be remapped on first
       // pass through dataset, then again on later passes.
       ExprName[] refs = exp.getExpressionNameRefs();
       // An expression with no name references needs no translation.
       if (refs == null)
          return exp.expressionToSyntax();

       String[] replacement = new String[refs.length];
       String rootTableName = rootTable.getName();
       for (int i=0; i<refs.length; i++) {
          String ref = refs[i].getName();
          replacement[i] = ref;
          int index = ref.indexOf('.');
          if (index != -1) {
             // See if this is a reference into the root table.
             String tab = ref.substring(0, index);
             if (tab.equals(rootTableName)) {
                String rest = ref.substring(index+1);
                // In a where expression, a root-table name whose colid is 9999999 is treated as a
                // table reference and becomes the bare alias. Any other such name is a field and
                // becomes "alias.field", which is also recorded in intermediates.
                if (!whereExp || refs[i].getColid() != 9999999) {
                   FieldReference fr = new FieldReference(rootTable, rest);
                   replacement[i] = getFieldReplacement(tableRefs, fr, actuallyChange);
                   intermediates.addElement(replacement[i]);
                }
                else {
                   TableReference tr = new TableReference(rootTable, rest);
                   replacement[i] = getTableRefAlias(tableRefs, tr, actuallyChange);
                }
             }
          }
       }

       // On the dry run the expression object is left untouched, so the returned syntax is the
       // untranslated text.
       if (actuallyChange)
          exp.substituteExpressionNames(refs, replacement);

       return exp.expressionToSyntax();
    }

    /**
     * Lets each contained designer create its child dataset in ds and update it.
     * Returns true if any data was added.
     */
    public boolean updateDataSet(MetaData ds, String defaultTable) throws AgoException {

       boolean dataAdded = false;                

       Vector v = new Vector();
       getAllDesigners(v, false);
       Enumeration e = v.elements();
       while (e.hasMoreElements()) {
          AgiDesigner d = (AgiDesigner)e.nextElement();
          int flags = d.createChildDataSet(ds, defaultTable);
          // Bit 1 of the flags means the designer added data directly. Bit 2 asks for its own
          // updateDataSet to run.
          boolean res = (flags & 1) != 0;
          if ((flags & 2) != 0) {
             boolean data = d.updateDataSet(ds, defaultTable);
             res = res || data;
          }
          if (res)
             if (!dataAdded)
                dataAdded = true;
       }
       
       return dataAdded;
       
    }
    
    protected void updateHierachyReferences(WebBase parentWebbase,
                                            MetaData parentDS,
                                            WebBase childWebbase,
                                            MetaData childDS) throws AgoException {
       // Add appropriate relationship right here for hierarchy...

       String parentTableName = parentDS.getStringValue("_Table", null);
       if (parentTableName == null)
          return;
       Table parentTable = parentWebbase.getTable(parentTableName);
       MetaData hier = childDS.getTypedMetaData("HIERARCHY", false);
       if (hier == null)
          return;
       String relationshipName = hier.getStringValue("Relationship", null);
       if (relationshipName == null)
          return;
       Table relTable = parentTable;
       String fieldref = "";
       int index;
       // Each dotted prefix of the relationship name is followed from the parent table. For
       // "r1.r2.r3", r1 and r2 move relTable along and fieldref becomes "r1.r2."; r3 supplies the
       // linking fields.
       while ((index = relationshipName.indexOf('.')) >= 0) {
          String thisRelName = relationshipName.substring(0, index);
          relationshipName = relationshipName.substring(index+1);
          fieldref = new StringBuffer(fieldref).append(thisRelName).append('.').toString();
          Relationship thisRel = parentWebbase.getRelationship(thisRelName);
          relTable = thisRel.getOtherTable(relTable);
       }
       Relationship relationship = parentWebbase.getRelationship(relationshipName);
       Field[] childFields = relationship.getOtherFields(relTable);
       Field[] parentFields = relationship.getThisFields(relTable);
       // If a self-join relation, then reverse fields.
       if (relationship.getTable1() == relationship.getTable2()) {
          Field[] temp = childFields;
          childFields = parentFields;
          parentFields = temp;
       }

       // We have to add the fields in the proper order.  First parent, then child node.
       // The parent fields are added to parentDS, then the child fields are added to childDS
       // and the link expression is stored on the HIERARCHY node.
       int[] parentIndices = new int[parentFields.length];
       // Parent fields are added first because their returned indices become the "%n%"
       // placeholders in the link expression.
       for (int i=0; i<parentFields.length; i++)
          parentIndices[i] = AgoDesigner.addFieldToDataSet(parentDS,
                                             new StringBuffer(fieldref).append(parentFields[i].getName()).toString());

       String clause = null;
       for (int i=0; i<parentFields.length; i++) {
          AgoDesigner.addFieldToDataSet(childDS, childFields[i].getName(), (MetaData[])null, true);
          // Each term has the form "%3%=Emp.MgrId"; terms are joined with " AND ".
          String term = new StringBuffer("%").append(parentIndices[i]).
                           append("%=").append(childFields[i].getFullName()).toString();
          if (i == 0)
             clause = term;
          else
             clause = new StringBuffer(clause).append(" AND ").append(term).toString();
       }

       hier.setProperty("Expression", clause);
  }

}
