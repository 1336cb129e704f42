/*
 * Describes the columns of a named data source object for a designer, reading them on demand from
 * a metadata document found under the web base URL. getBusObjResultSet loads and caches the
 * document's ColumnSpec node; the column methods then scan its values. Each value whose name
 * starts with "Name" counts as one column, numbered by its position among those values. A column's
 * type is the first character of the matching "Type" value, or 'o' when that value cannot be
 * found.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.net.URL;

public class DsoDescriptor implements AgiBandDescriptor {

	private URL m_webbaseURL;
	private String m_dsoName;
	private boolean m_updatable;

	public DsoDescriptor(URL webbaseURL, String dsoName) {
		this(webbaseURL, dsoName, false);

	}
	public DsoDescriptor(URL webbaseURL, String dsoName, boolean updatable) {
		m_webbaseURL = webbaseURL;
		m_dsoName = dsoName;
		m_updatable = updatable;
	}

	public boolean canQueryColumn(int index) {
		return true;
	}

	/**
	 * Equality compares the URL and the name only; the updatable flag is ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DsoDescriptor)) {
			return false;
		}
		DsoDescriptor d = (DsoDescriptor) obj;
		return d.m_webbaseURL.equals(m_webbaseURL)
			&& d.m_dsoName.equals(m_dsoName);
	}

	public String getBandName() {
		return null;
	}


	private MetaData m_busObjResultSet;
	private boolean m_gotResultSet;
	/**
	 * The flag is set before loading, so a failed load is tried only once and later calls keep
	 * returning null. Dots in the name become slashes before the resource path is resolved against
	 * the invoked agents path; "sales.Orders", for example, becomes "sales/Orders".
	 */
	public MetaData getBusObjResultSet() {
		if (!m_gotResultSet) {
			m_gotResultSet = true;
			String name = m_dsoName.replace('.', '/');
			AgoRsrcMgr r = new AgoRsrcMgr(m_webbaseURL);
			String path =
				r.getResourcePath(name, AGC.getInvokedAgentsPath());
			try {
				URL agentURL = new URL(r.getContextBase(), path);
				MetaData m = MetaDataParser.fromURL(agentURL);
				m_busObjResultSet =
					m.findChild("ColumnSpec", null, null, true);
			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}
		return m_busObjResultSet;
	}

	public int getColumnCount() {
		if (getBusObjResultSet() == null) {
			return 0;
		}
		int count = 0;
		int n = m_busObjResultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = m_busObjResultSet.getName(i);
			if (name.startsWith("Name")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the column's position among the Name values whose value equals columnName, so it
	 * agrees with getColumnName and getColumnType. It returns -1 when the name is absent or the
	 * metadata did not load.
	 */
	public int getColumnIndex(String columnName) {
		if (getBusObjResultSet() == null) {
			return -1;
		}
		int count = 0;
		int n = m_busObjResultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = m_busObjResultSet.getName(i);
			if (name.startsWith("Name")) {
				String xxx =
					m_busObjResultSet.getStringValue(name, null);
				if (columnName.equals(xxx)) {
					return count;
				}
				count++;
			}
		}
		return -1;
	}

	public String getColumnName(int index) {
		if (getBusObjResultSet() == null) {
			return null;
		}
		int count = 0;
		int n = m_busObjResultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = m_busObjResultSet.getName(i);
			if (name.startsWith("Name")) {
				if (index == count) {
					return m_busObjResultSet.getStringValue(name, null);
				}
				count++;
			}
		}
		return null;
	}

	public char getColumnType(int index) {
		if (getBusObjResultSet() == null) {
			return 'o';
		}
		int count = 0;
		int n = m_busObjResultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = m_busObjResultSet.getName(i);
			if (name.startsWith("Name")) {
				if (index == count) {
					// The type key replaces the Name prefix with Type, so "Name3" reads "Type3". A
					// missing or empty type yields 'o'.
					String tname =
						new StringBuffer("Type").append(
							name.substring("Name".length())).toString();
					String type =
						m_busObjResultSet.getStringValue(tname, null);
					if (type == null || type.length() < 1) {
						return 'o';
					}
					return type.charAt(0);
				}
				count++;
			}
		}
		return 'o';
	}

	public DsoFieldDescriptor getField(String name) {
		return new DsoFieldDescriptor(this, name);
	}

	public String getName() {
		return m_dsoName;
	}

	public String getPrimaryTableName() {
		return null;
	}

	public URL getWebbaseURL() {
		return m_webbaseURL;
	}

	public boolean isUpdatable() {
		return m_updatable;
	}
}
