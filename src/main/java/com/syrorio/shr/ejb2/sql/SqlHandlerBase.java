package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds INSERT and UPDATE text and binds its parameters; every bind method must skip exactly the
 * columns its matching generate method skips, in the same order.
 */
public class SqlHandlerBase extends AgoEJBSqlHandler
{
	protected void bindInsertValues(PreparedStatement stmt, AgiEntityRow row) throws SQLException
	{
		AgoRowInfo info = (AgoRowInfo)row.getRowInfo();
		int maxCols = info.getColumnCount();
		int position = 1;

		// Skips alternate and auto-increment columns as generateInsertStmt does; an alternate
		// column gets the literal 0 in the SQL text, not a parameter.
		for (int i = 0; i < maxCols; i++)
		{
			if (!(info.columnIsAlternate(i) || info.columnIsAutoIncrement(i)))
			{
				bindValue(stmt, position++, row.getData(i), info.getColumnSQLType(i));
			}
		}
	}

	protected int bindUpdateValues(PreparedStatement stmt, AgiEntityRow row) throws SQLException
	{
		return bindUpdateValues(stmt, row, false);
	}

	/**
	 * Returns the count of SET parameters bound, which is the offset where binding of the where
	 * clause starts; with two modified columns it returns 2, and the first where parameter goes to
	 * index 3.
	 */
	private int bindUpdateValues(PreparedStatement stmt, AgiEntityRow row, boolean pkOnly)throws SQLException
	{
		AgoRowInfo info = (AgoRowInfo)row.getRowInfo();
		// pos is the start position of where clause.
		int pos = 0;
		int maxCol = info.getColumnCount();

		for (int i = 0; i < maxCol; i++)
		{
			if (!info.columnIsAlternate(i)
			   && row.isElementModified(i))
			{
				pos++;

				// Delta columns bind getDifference(original, current) to fit "col = col + ?"; the
				// pkOnly form writes "col=?" and so binds the plain value.
				if (!pkOnly && info.columnIsDeltaType(i))
				{
					Object diffValue;
					diffValue = getDifference(row.getOriginalData(i), row.getData(i));
					bindValue(stmt, pos, diffValue, info.getColumnSQLType(i));
				}
				else
				{
					bindValue(stmt, pos, row.getData(i), info.getColumnSQLType(i));
				}
			}
		}
		return pos;
	}

	protected int bindUpdateValuesWithPK(PreparedStatement stmt, AgiEntityRow row)throws SQLException
	{
		// Pairs with generateUpdateStmtWithPK; the delta form is never used.
		return bindUpdateValues(stmt, row, true);
	}

  /**
   * Extracts the values from a row and fills them into a PreparedStatement.
   *
   * @param stmt a <code>PreparedStatement</code> value with the proper number of fields
   * @param position an <code>int</code> value, starting index of where claue
   * @param row an <code>AgiEntityRow</code> value with data to put in the middle of the PreparedStatement
   * @exception SQLException if an error occurs
   */
	protected void bindWhereClauseUsingAllValues( PreparedStatement stmt, int position, AgiEntityRow row )
		throws SQLException
	{
		// Must follow generateWhereClause column by column: a null original value gets IS NULL in
		// the text and no placeholder, so it is skipped here.
		AgoRowInfo rowinfo = (AgoRowInfo)row.getRowInfo();

		int position0 = position;

		int maxCol = rowinfo.getColumnCount();

		for ( int column = 0; column < maxCol; column++ )
		{
            if( isComparable(rowinfo, column) && !rowinfo.columnIsAlternate( column) && !rowinfo.columnIsDeltaType( column))
            {
								// if this column has an alternate use the alternate instead,
								// because it is the second part of the where clause
	            // The get method uses the column number to get the data.
		        int columnForGet;		        

        		// A column with an alternate is compared through the alternate's original value
        		// and SQL type.
        		columnForGet = rowinfo.alternateColumn( column);
        		if ( columnForGet < 0 )
					columnForGet = column;

				if ( row.getOriginalData( columnForGet) != null )
				{
            		// position is the last index already used, so the first where value goes to
            		// position + 1.
            		position0++;
					bindValue( stmt, position0, row.getOriginalData( columnForGet), rowinfo.getColumnSQLType( columnForGet));
				}
           	}
		}
	}

  /**
   * Extracts the values from a row and fills them into a PreparedStatement.
   *
   * @param stmt a <code>PreparedStatement</code> value with the proper number of fields
   * @param position an <code>int</code> value, starting index of where claue
   * @param row an <code>AgiEntityRow</code> value with data to put in the middle of the PreparedStatement
   * @exception SQLException if an error occurs
   */
  protected void bindWhereClauseUsingPKs( PreparedStatement stmt, int position, AgiEntityRow row )
	  throws SQLException
  {
	  AgoRowInfo rowinfo = (AgoRowInfo)row.getRowInfo();
	  int position0 = position;
	  // Binds the current values of the key columns in primaryKeyColumns order; a null key value
	  // is bound as a parameter, not skipped.
	  int[] keys = rowinfo.primaryKeyColumns();
	  int length = keys.length;

	  for( int i = 0; i < length; i++ )
	  {
		  int column = keys[i];
		  position0++;
		  bindValue( stmt, position0, row.getData( column), rowinfo.getColumnSQLType( column));
	  }
	}

    /**
     * With columns A, auto-increment B, and C whose alternate is D, this gives column list A, C, D
     * and VALUES (?, ?, 0).
     */
    public String generateInsertStmt(AgiEntityRowInfo entity)
    {
        AgoRowInfo rowInfo = (AgoRowInfo)entity;
        int maxCol = 0;
        int altCol = 0;
        StringBuffer sql = new StringBuffer("INSERT INTO ");
        StringBuffer val = new StringBuffer(" VALUES (");

        sql.append(quoteName(rowInfo.getTableName()));
        sql.append("(");
        String appendix = "";
        maxCol = rowInfo.getColumnCount();
        for (int i = 0; i < maxCol; ++i)
        {
            if(rowInfo.columnIsAutoIncrement(i) ||
               rowInfo.columnIsAlternate(i))
            {
                continue;
            }
            sql.append(appendix);
            val.append(appendix);
            appendix = ", ";
            sql.append(quoteName(rowInfo.getColumnName(i)));
            val.append("?");

            // Set alternate column name and constant.  For this case, we
            // usually do not supply a value for the secondary column, as it is
            // a duplicate column.
            if( (altCol =rowInfo.alternateColumn(i)) >= 0)
            {
                sql.append(appendix);
                val.append(appendix);
                appendix = ", ";
                sql.append(quoteName(rowInfo.getColumnName(altCol)));
                // Appends the literal 0, not a placeholder; bindInsertValues binds nothing for it.
                val.append(0);
            }
        }
        sql.append(")");
        val.append(")");
        sql.append(val.toString());
        return sql.toString();
    }

	protected String generateUpdateStmt(AgiEntityRow row)
	{
		return generateUpdateStmt(row, false);
	}

	/**
	 * The flag only picks "col=?" over the delta form; the WHERE clause is appended in both cases.
	 */
	private String generateUpdateStmt(AgiEntityRow row, boolean withOutWhereclause)
	{
		AgoRowInfo rowInfo = (AgoRowInfo)row.getRowInfo();
		StringBuffer update = new StringBuffer("UPDATE ");
		update.append(quoteName(rowInfo.getTableName()));
		update.append(" SET ");
		String appendix = "";
		int maxCol = rowInfo.getColumnCount();

		for (int i = 0; i < maxCol; i++)
		{
			// At least one non-alternate column must be modified, or SET has no assignments.
			if ( !rowInfo.columnIsAlternate(i) &&
				row.isElementModified(i))
			{
				update.append(appendix);
				appendix = ", ";
				String usedColumn = quoteName(rowInfo.getColumnName(i));
				//Don't use delta statement if it is withOutWhereClause
				if (withOutWhereclause || !rowInfo.columnIsDeltaType(i))
				{
					update.append(usedColumn);
					update.append("=");
					update.append("?");
				}
				else
				{
					update.append(usedColumn);
					update.append("=");
					update.append(usedColumn);
					update.append(" + ");
					update.append("?");
				}

				int altCol = rowInfo.alternateColumn(i);
				// Set alternate column name and constant.  For this case, we
				// set the values as the update needs to affect them.
				if ( altCol >= 0 )
				{
					update.append(", ");
					update.append(quoteName(rowInfo.getColumnName(altCol)));
					update.append("=");
					// The current time in milliseconds goes in as a literal, so each update writes
					// a new value to the alternate; no parameter is bound for it.
					update.append(System.currentTimeMillis());
				}
			}
		}

		// Compares original values, so the update matches only rows whose compared columns still
		// hold the values read.
		update.append(generateWhereClause(row));

		return update.toString();
	}
	
	protected String generateUpdateStmtWithPK(AgiEntityRow row)
	{
		return generateUpdateStmt(row, true);
	}

	/**
	 *  @param row the AgiEntityRow object.
	 *  @return the where clause of a sql string.
	 */
	protected String generateWhereClause(AgiEntityRow row)
	{
		// Must apply the same filter as bindWhereClauseUsingAllValues. Original values A=5 and
		// B=null give " WHERE A=? AND B IS NULL". If no column qualifies, only " WHERE " is
		// returned.
		StringBuffer where = new StringBuffer(" WHERE ");
		AgoRowInfo rowInfo = (AgoRowInfo)row.getRowInfo();
		String appendix = "";
		int columnBits = rowInfo.getColumnCount();
		int originalCol = 0;

		for (int i = 0; i < columnBits; i++)
		{
			// handle alternate column
			// if this column has an alternate use the alternate instead,
			// because it is the second part of the where clause
            if(isComparable(rowInfo, i) && !rowInfo.columnIsAlternate(i) && !rowInfo.columnIsDeltaType(i))
            {
                where.append(appendix);
                appendix = " AND ";

                // The alternate replaces both the column name and the original value used for the
                // comparison.
                originalCol = (rowInfo.alternateColumn(i)>=0) ? rowInfo.alternateColumn(i) : i;
                where.append(quoteName(rowInfo.getColumnName(originalCol)));
				// The get method uses the column number to get the data.
				// Even if we used the constants for the composite table, here
    			// we shouldn't be mussing with them.
            	if (row.getOriginalData(originalCol) == null)
                {
                    where.append(" IS NULL");
                }
                else
                {
                    where.append("=?");
                }
            }
		}

		return where.toString();
	}
}
