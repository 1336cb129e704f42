/*
 * Wraps one result row's column values with the user it was fetched for, so that expressions can
 * read columns and look up users and groups through it. Validation expressions are run against the
 * row and may reject it. For sorting, comparePrep must run on every row before compare, because
 * compare reads only the cached sort keys. Rows can be narrowed to chosen columns, cloned, or
 * merged into a partial row. equals and hashCode compare column values, and byte arrays are
 * compared by content.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.QSortCompare;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.WorldGroup;

import java.security.Principal;
import java.util.ArrayList;

public class AmbryResultRow implements GetData, Cloneable, QSortCompare {
	AgUser m_user;
	protected Object[] m_row;
	/**
	 * Sort key values cached by comparePrep, one per order-by expression; null until comparePrep
	 * has run.
	 */
	protected Object[] m_cmpValue;
    /**
     * Set by mergeToResultRow to the length of the partial result array it was given.
     */
    protected int m_partialResultCursor;

    /**
     * Static, so every row returns this same world principal from getWorldPrincipal.
     */
    protected static WorldGroup m_world = new WorldGroup();
	
	/**
	 * All columns start null; callers fill m_row by index.
	 */
	public AmbryResultRow(AgUser user, int length) {
		m_user = user;
		m_row = new Object[length];
	}
	
	/**constructor for use in filterRow to wrap an already filtered column array*/
	AmbryResultRow(AgUser user, Object[] row) {
		m_user = user;
		m_row = row;
	}

	private static boolean byteArrayEquals(byte[] ba1, byte[] ba2) {
		if (ba1.length != ba2.length) {
			return false;
		}
		for (int i = 0; i < ba1.length; i++) {
			if (ba1[i] != ba2[i]) {
				return false;
			}
		}
		return true;
	}

	private static int byteArrayHashCode(byte[] value) {
		int h = 0;
		// Hashes at most the first 16 bytes one by one; longer arrays are then sampled with a
		// fixed step so that the cost stays bounded.
		int len = Math.min(value.length, 16);	// limit hash time
		for (int i = 0; i < len; i++) {
			h = h * 41 + value[i];
		}
		if (value.length > 16) {
			// Example: a 32-byte array gives skip 4, so offsets 16, 20, 24 and 28 are added; a
			// 17-byte array gives skip 2, so only offset 16 is added.
			int skip = value.length / 8;
			for (int i = value.length, off = 16; i > 0 && off < value.length; i -= skip, off += skip) {
				h = h * 43 + value[off];
			}
		}
		return h;
	}

	/**
	 * A null list accepts the row; otherwise each expression must yield Boolean.TRUE, and a null
	 * or false result rejects the row at once.
	 */
	public boolean checkValidationExpressions(ArrayList exprs) {
		if (exprs != null) {
			for (int i = 0; i < exprs.size(); i++) {
				TreeExpression expr = (TreeExpression) exprs.get(i);
				Boolean Res = expr.evaluateExpressionBool(this, null);
				boolean res = false;
				if (Res == null) {
					return false;
				} else {
					res = Res.booleanValue();
				}
				if (!res) {
					return false;
				 }
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Shallow copy: the new row shares the same column value objects and user, but gets no sort
	 * keys and a zero cursor.
	 */
	protected Object clone() {
		AmbryResultRow newRow = new AmbryResultRow(m_user, m_row.length);
		System.arraycopy(m_row, 0, newRow.m_row, 0, m_row.length);
		return newRow;
	}

	/**
	 * Compares the cached keys in order and returns the first nonzero result, so later order-by
	 * terms only break ties; with null userdata every pair counts as equal.
	 */
	public int compare(QSortCompare o2, Object userdata) {
		if (userdata == null) {
			return 0;
		}
		AmbrySortData sortData = (AmbrySortData)userdata;
		AmbryResultRow otherRow = (AmbryResultRow)o2;
		for (int i = 0; i < m_cmpValue.length; i++) {
			int res = AgSort.compare(
				m_cmpValue [i],
				otherRow.m_cmpValue [i],
				sortData.getType(i),
				sortData.isDescending(i),
				null,
				sortData.getCollator());
			if (res != 0) {
				return res;
			}
		}
		return 0;
	}
	
	/**
	 * Evaluates each order-by expression against this row. A key whose type is still unknown takes
	 * the type of the first non-null value seen, so that later rows are compared as that type.
	 */
	public void comparePrep(AmbrySortData sortData) {
		ArrayList orderBys = sortData.getOrderBys();
		m_cmpValue = new Object[orderBys.size()];
		for (int i = 0; i < orderBys.size(); i++) {
			TreeExpression expr = (TreeExpression) orderBys.get(i);
			Object obj = expr.evaluateExpressionOrderBy(this, null);
			m_cmpValue[i] = obj;
			if (sortData.typeIsUnknown(i) && obj != null) {
				sortData.setType(i, AgSort.getType(obj));
			}
		}
	}

	public void convertRowDataTypes(AmbryRowInfo rowInfo) throws DBXQueryFailed {
        // Declared outside the try so that the catch blocks can report the failing column index
        // and type.
        int i = 0;
        int columnType = -1;
		try {
			for (i = 0; i < rowInfo.size(); i++) {
				// Null values are left null and need no conversion.
				if (m_row[i] == null) {
					continue;
				}
				AmbryColumnInfo ci = rowInfo.elementAt(i);
				columnType = ci.getColumnType();
				switch (columnType) {
				case 1234567: // UUID
					{
						// A column of this type must hold a String here; any other value raises
						// ClassCastException, which is rethrown below as a query failure.
						UUID uuid = UUID.generateUUIDFromString((String)m_row[i]);
						m_row[i] = uuid;
					}
					break;
				default:
					break;
				}
			}
        } catch (ClassCastException ex) {
            throw new DBXQueryFailed(
                ex, 
                'C', 
                "0",
                i,
                16777216,
                new StringBuffer("Object of type '").append(columnType).
                    append(" has unexpected type in database").toString());
        } 
        catch (NumberFormatException ex) {
            throw new DBXQueryFailed(
                ex, 
                'S', 
                "0",
                i,
                16777216,
                new StringBuffer("Object of type '").append(columnType).
                    append(" has bad value in database").toString());
        } 
        catch (Exception ex) {
            throw new DBXQueryFailed(
                ex, 
                'S', 
                "0",
                i,
                16777216,
                new StringBuffer("Error converting object of type '").append(columnType).
                    append(" from database to internal format").toString());
        }
	}

	/**
	 * Null columns match only nulls, byte arrays match by content, and other values use their own
	 * equals; rows of different widths never match.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AmbryResultRow)) {
			return false;
		}
		AmbryResultRow row = (AmbryResultRow)obj;
		if (this == row) {
			return true;
		}
		if (row.m_row.length != m_row.length) {
			return false;
		}
		for (int i = 0; i < m_row.length; i++) {
			if (m_row[i] == null || row.m_row[i] == null) {
				if (m_row[i] != row.m_row[i]) {
					return false;
				}
			} else if (m_row[i] instanceof byte[]) {
				if (!(row.m_row[i] instanceof byte[]) ||
						!byteArrayEquals((byte[])m_row[i], (byte[])row.m_row [i])) {
					return false;
				}
			} else if (!m_row[i].equals(row.m_row[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: ints {5,6,7} with filter {2,0} gives {7,5}.
	 */
	static int[] filterIntArray(int[] ints, int[] filter) {
		int[] filteredResult = new int[filter.length];
		for (int i = 0; i < filter.length; i++) {
			filteredResult[i] = ints[filter[i]];
		}
		return filteredResult;
	}

	/**
	 * Copy a new row with columns chosen from a filter list of indexes
	 * 
	 * @param filter indexes of columns desired, in order
	 * @return a new row with the indexed columns
	 */
	public AmbryResultRow filterRow(int[] filter) {
		// The same index may repeat in filter, which copies that column more than once; the values
		// themselves are shared with this row, not copied.
		Object[] filteredResult = new Object[filter.length];
		for (int i = 0; i < filter.length; i++) {
			filteredResult[i] = m_row[filter[i]];
		}
		return new AmbryResultRow(m_user, filteredResult);
	}

	public Object getData(int colid) {
		return m_row[colid];
	}

	public AgiGroup getGroup(UUID groupID) {
		return AgGroup.getGroup(groupID);
	}

	public AgiGroup getGroup(String groupName) {
		return AgGroup.getGroup(groupName);
	}

	public UUID getGroupID(String groupName) {
		AgGroup group = AgGroup.getGroup(groupName);
		return group == null ? null : ((AgPrincipal) group).getUUID();
	}

	public String getGroupName(UUID uuid) {
		AgGroup group = AgGroup.getGroup(uuid);
		if (group != null) {
			return ((AgPrincipal) group).getQualifiedNameString();
		} else {
			return null;
		}
	}

	public String[] getGroupUsers(String group) {
		try {
			// Any failure while building the checker or fetching members yields null rather than
			// an exception.
			AmbryAccessChecker aac = new AmbryAccessChecker(AgWebbaseMgr.getWebbaseMgr()
					.getWebmaster(), m_user);
			return aac.getGroupUsers(group);
		} catch (Exception e) {
			return null;
		}
	}

	public Object[] getObjects() {
		return m_row;
	}

	public int getPartialResultCursor() {
		return m_partialResultCursor;
	}

	public int getPrincipalType(String sUUID) {
		return AgPrincipal.getType(sUUID);
	}

	public AgiUser getUser() {
		return m_user;
	}

	public AgiUser getUser(UUID uuid) {
		AgUser user = null;
		// Reuses the row's own user when the UUID matches, which avoids a lookup.
		if (m_user != null &&
				((AgPrincipal) m_user).getUUID().equals(uuid)) {
			user = m_user;
		} else {
			user = AgUser.getUser(uuid);
		}
		return user;
	}

	public AgiUser getUser(String userName) {
		AgUser user = null;
		String curName = null;
		if (m_user != null) {
			curName = ((AgPrincipal)m_user).getQualifiedNameString();
		}
		if (curName != null &&
				curName.equalsIgnoreCase(userName)) {  // reuse the current user instead of looking it up
			user = m_user;
		} else {
			user = AgUser.getUser(userName);
		}
		return user;
	}

	public UUID getUserID() {
		return m_user == null ? null : ((AgPrincipal) m_user).getUUID();
	}

	public UUID getUserID(String userName) {
		AgUser user = AgUser.getUser(userName);
		return user == null ? null : ((AgPrincipal) user).getUUID();
	}

	public String getUserName() {
		return ((AgPrincipal) m_user).getQualifiedNameString();
	}

	public String getUserName(UUID uuid) {
		AgUser user = AgUser.getUser(uuid);
		if (user != null) {
			return ((AgPrincipal) user).getQualifiedNameString();
		} else {
			return null;
		}
	}

	public Principal getWorldPrincipal() {
		return m_world;
	}

	/**
	 * XOR of the column hashes, so it does not depend on column order; byte arrays use the content
	 * hash, which matches equals.
	 */
	public int hashCode() {
		int hash = 0xdeadbeef;
		for (int i = 0; i < m_row.length; i++) {
			int fieldHash = 0;
			if (m_row[i] != null) {
				if (m_row[i] instanceof byte[]) {
					fieldHash = byteArrayHashCode((byte[])m_row[i]);
				} else {
					fieldHash = m_row[i].hashCode();
				}
			}
			hash ^= fieldHash;
		}
		return hash;
	}

	public boolean isWorldPrincipal(UUID groupID) {
		AgGroup group = AgGroup.getGroup(groupID);
		// True only when the lookup finds a group and that group is a WorldGroup.
		if (group != null && (Object) group instanceof WorldGroup) {
			return true;
		}
		return false;
	}

	public boolean isWorldPrincipal(String groupName) {
		AgGroup group = AgGroup.getGroup(groupName);
		if (group != null && (Object) group instanceof WorldGroup) {
			return true;
		}
		return false;
	}

	public AmbryResultRow mergeToResultRow(AmbryResultRow[] partialResult, int[] toColIds,
			int colBound, int[] colBinds, int partialResultCursor) throws AmbryException {
		// Starts from a copy of the partial row at the given cursor, then writes column i of this
		// row into slot toColIds[i]. toColIds needs at least m_row.length entries.
		AmbryResultRow resultFields = (AmbryResultRow) partialResult[partialResultCursor].clone();
		// Example: with two columns and toColIds {3,0}, column 0 goes to slot 3 and column 1 to
		// slot 0 of the copy; the partial row itself is left unchanged.
		for (int i = 0; i < m_row.length; i++) {
			resultFields.m_row [toColIds [i]] = m_row[i];
		}
		m_partialResultCursor = partialResult.length;
		return resultFields;
	}

}
