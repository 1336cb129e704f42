/*
 * Declares the SQL work that container-managed persistence hands to one database product. The
 * generate methods build statement text from a table's structure (AgiEntityRowInfo) and arrays of
 * column positions. The execute methods run such text with a row's values, or with parallel arrays
 * of parameters and SQL types, and return a count or an ArrayList of results. The smaller generate
 * methods turn operands into single dialect fragments: functions, literals and identifier
 * references.
 */
package com.syrorio.shr.ejb2.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;

/**
 * Writes and runs the SQL of container-managed persistence for one database product.
 */
public interface AgiEJBSqlHandler
{
	public void initialize(DataSource datasource, int isolationLevel);

	public Connection getConnection() throws SQLException;

	public int executeDeleteStmt(String sql, AgiEntityRow row) throws SQLException;

	public int executeInsertStmt(String sql, AgiEntityRow row) throws SQLException;

	/**
	 * One select form binds the values at the given positions of a row; the other binds explicit
	 * parameter objects together with their type codes.
	 */
	public ArrayList executeSelectStmt(String sql, AgiEntityRow row, int[] pos) throws SQLException;

	public ArrayList executeSelectStmt(String sql, Object[] params, int[] types) throws SQLException;

	public int executeUpdateStmt(String sql, AgiEntityRow row) throws SQLException;

	public String generateDeleteStmt(AgiEntityRowInfo rowInfo);

	public String generateDeleteStmt(AgiEntityRowInfo rowInfo, int[] pos);

	public String generateInsertStmt(AgiEntityRowInfo info);

	/**
	 * Builds a select across a link table, given separate column-position arrays for the selected
	 * table and each side of the join.
	 */
	public String generateSelectLinkStmt(AgiEntityRowInfo selectRowInfo, int[] selectPosFromJoinTable,
			AgiEntityRowInfo linkRowInfo, int[] joinPosFromLinkTable, int[] joinPosFromSelectTable);

	public String generateSelectStmt(AgiEntityRowInfo rowInfo, String whereClause, boolean pkOnly);

	public String generateSelectStmt(AgiEntityRowInfo rowInfo, int[] pos, boolean pkOnly);

	public String generateAbsFunction(String x);

	public String generateBooleanLiteral(boolean b);

	public String generateConcatFunction(String x, String y);

	public String generateFloatingNumericLiteral(String x);

	public String generateIdentifierReference(String x);

	public String generateLengthFunction(String x);

	public String generateLocateFunction(String x, String y, String z);

	public String generateSqrtFunction(String x);

	public String generateSubstringFunction(String x, String y, String z);
}
