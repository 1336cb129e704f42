/*
 * Names one field of a DsoDescriptor and resolves its column type in two steps: it looks up the
 * field's column index, then that column's type. It returns 'o' when the field is not among the
 * columns.
 */
package com.syrorio.des.impl.designer;

import java.net.URL;

public class DsoFieldDescriptor {
	private DsoDescriptor m_dso;
	private String m_fieldName;
	public DsoFieldDescriptor(DsoDescriptor dso, String fieldName) {
		m_dso = dso;
		m_fieldName = fieldName;
	}

	public DsoFieldDescriptor(
		URL webbaseURL,
		String dsoName,
		String fieldName) {
		this(new DsoDescriptor(webbaseURL, dsoName), fieldName);
	}

	/**
	 * Two fields are equal when both their descriptors and their field names match.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DsoFieldDescriptor)) {
			return false;
		}
		DsoFieldDescriptor d = (DsoFieldDescriptor) obj;
		return d.m_dso.equals(m_dso)
			&& d.m_fieldName.equals(m_fieldName);
	}

	public char getColumnType() {
		int index = m_dso.getColumnIndex(m_fieldName);
		if (index < 0) {
			return 'o';
		}
		return m_dso.getColumnType(index);
	}

	public DsoDescriptor getDso() {
		return m_dso;
	}

	public String getFieldName() {
		return m_fieldName;
	}
}
