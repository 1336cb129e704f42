package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.util.Hashtable;

/**
 * Modify statement that deletes rows from a table in the database.
 */
class AmbryDeleteStatement extends AmbryModifyStatement {

	/**
	 * Create an object of this class.
	 * @param type  -- the type of modify statement object to create.
	 * @param dataSource  -- The AgiDataSource that called this modify
	 * 		request.
	 * @param ui -- The user that caused this modify statement to be created.
	 * @param rowFactory -- the data row factory to use.
	 * @param dataSet -- the dataset to which this modify statement will
	 * 		modify.
	 * @param dbConn -- the database connection for this modify statement
	 *		to use.
	 * @param clientRow -- the data row to use with this modify statement.
	 * @param cache -- prepared statement cache.
	 * @param qgen -- The sql query generator to use.
	 */
	public AmbryDeleteStatement(
		char type,
		AgiDataSource dataSource,
		AgUser ui,
		AgiDataRowFactory rowFactory,
		AmbryDataSet dataSet,
		AgConnection dbConn,
		AgiDataRow clientRow,
		Hashtable cache,
		AgiSqlQGenerator qgen)
		throws AgoApiException{
		// The client row is converted to the modify-row layout inside the super call, because no
		// statement may run before it. The base class therefore receives the converted row.
		super(
			type,
			dataSource,
			ui,
			rowFactory,
			dataSet,
			dbConn,
			convertClientToModifyRow(
				clientRow,
				ui,
				dataSet,
				dataSet.getModifyRowInfo(),
				dataSet.getClientRowInfo()),
			cache,
			qgen);
	}

	/**
	 * Get the listener method for this modify statement.
	 *
	 * @return the table listener method code used for deletes.
	 */
	protected int getTableListenerMethod() {
		return 3;
	}

	/**
	 * Create the sql required to delete rows from the desired table in
	 * the database.
	 */
	protected void generateSQL() {
		// The generated SQL has the form DELETE FROM <table> WHERE <conditions on m_row>. Which
		// rows are deleted depends entirely on the values of m_row under the modify-row layout.
		AgoEditBuffer buf = new AgoEditBuffer("DELETE FROM ");
		buf.append(getDBTableName());
		buf.append(" WHERE ");
		// The same row info is used here as in the constructor's conversion, so the WHERE columns
		// match the layout of m_row.
		generateWhereClause(buf, getModifyRowInfo(), m_row);
		m_sql = buf.toString();
	}
}
