/*
 * Holds a finder query given either as a query-language string or as a "where" clause with
 * numbered "?N" markers; the clause form is rewritten to plain "?" markers and keeps the numbers
 * for parameter ordering.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.util.ArrayList;
import java.util.StringTokenizer;

class Query11Info extends QueryInfo {
    private String m_whereClause;
    private ArrayList m_params;

    Query11Info(String ql,
		String methodName, String[] signatureList
	) {
        super(methodName, signatureList, null, false, ql);

		m_whereClause = null;
    }

    Query11Info(String methodName, String[] signatureList, String whereClause) {
        super(methodName, signatureList, null, false, null);
		
		doParse(whereClause);
    }

	// Rewrites the clause so each "?N" becomes "?" and records N in order
	private void doParse(String sql) {
		// A null or empty clause becomes "" and leaves m_params null.
		if (sql == null || sql.equals("")) {
			m_whereClause = "";
		} else {
			StringTokenizer tk = new StringTokenizer(sql, " ", false);
			String whereClause = tk.nextToken();

			// The first space-separated token must be "where", in any case, or
			// IllegalArgumentException is thrown.
			if (!whereClause.equalsIgnoreCase("where"))
		throw new IllegalArgumentException(
			DeployEJBUtil.buildMessage(
				EJBResources.BAD_SQL_ERR, sql, null));

			// For example, "where a = ?2 and b = ?1" becomes " where a = ? and b = ?" with leading
			// space, recording "2" then "1".
			StringBuffer buf = new StringBuffer(" ");
			buf.append(whereClause);

			while (tk.hasMoreTokens()) {
				buf.append(" ");
				String tok = tk.nextToken();

				if (tok.startsWith("?")) {
					this.extractIndex(tok);

					tok = "?";
				}

				buf.append(tok);
			}

			m_whereClause = buf.toString();
		}	
	}

	private void extractIndex(String token) {
		String posStr = token.substring(1);

		if (m_params == null)
			m_params = new ArrayList();

		m_params.add(posStr);
	}

	/**
	 * Returns {2, 1} for that example, or null when no marker was recorded.
	 */
	public int[] getParamOrders() {
		if (m_params == null)
			return null;

		int size = m_params.size();
		int[] results = new int[size];

		for (int i = 0; i < size; i++) {
			String posStr = (String) m_params.get(i);
			results[i] = Integer.parseInt(posStr);
		}

		return results;
    }

	String getWhereClause() {
		return m_whereClause;
	}
	
	boolean usesEJBQL() {
		return (m_ql != null);
	}
}
