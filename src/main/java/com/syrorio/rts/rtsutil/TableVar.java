package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Exposes a table's columns to expression building as NamedVariables named "alias.column", or
 * "table.column" when there is no alias.
 */
public class TableVar implements GetNamedVar {
  /** table alias, null for table */
  private String m_alias;

  /** table meta data */
  private Table m_table;

  /** manufactured named variables */
  private Hashtable m_fields;

  public TableVar(Table table)
      throws AgoException {
    this(table, null);
  }

  public TableVar(Table table, String alias)
      throws AgoException {
    m_alias = alias;
    m_table = table;
  }

  /**
   * Shared by all instances and counting down, so each variable gets a distinct negative ID: -1,
   * -2, and so on.
   */
  static private int m_uniqueColID = -1;

  /**
   *  Create a NamedVariable from the field data.
   */

  public NamedVariable getNamedVar(String name, Object onCompletionClientData) {
    // Variables are built once, on the first lookup, and deleted fields are left out. Fields added
    // or deleted later are not seen by this instance.
    if (m_fields == null) {
      m_fields = new Hashtable();
      String tname;
      if (m_alias != null)
        tname = m_alias;
      else
        tname = m_table.getName();
      for (Enumeration e = m_table.getFields(); e.hasMoreElements(); ) {
        com.syrorio.rts.rtsutil.Field f = (com.syrorio.rts.rtsutil.Field) e.nextElement();
        // skip deleted fields
        if (f.getState() == 2)
          continue;
	String fname = tname + "." + f.getName();
        NamedVariable nv = NamedVariable.fromData(fname, f.getJavaType(),
					m_uniqueColID--, 
					null,	// fixSize
					null,	// encrypt
					2,	// nSQLLevels
					null,	// orgType
					null);	// ODBCType
        m_fields.put(fname, nv);
      }
    }
    // name must be the qualified name. An unknown name returns null.
    return (NamedVariable) m_fields.get(name);
  }

  /**
   * Return the number of a  variable(column field). It is actually an
   * opaque int
   */

  public int getOrdinal(NamedVariable nv) {
    return -1;
  }

  /**
   * Table has full text search columns
   */

  public boolean isFullTextSearchTable(String dbNameTn) {
    return false;
  }

}
