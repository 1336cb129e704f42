package com.syrorio.rt.util;

import java.text.CollationKey;
import java.text.Collator;

/**
 * A value with the collation key of its text, so that a sort compares texts by the collator's
 * rules. A null value sorts first.
 */
public class StringCollationKey implements QSortCompare {
	private Object m_source;
	private CollationKey m_key;

	public StringCollationKey(Collator collator, Object source) {
		m_source = source;
		m_key = (source == null) ? null : collator.getCollationKey(source.toString());
	}

	public Object getSource() {
		return m_source;
	}

	public int compare(QSortCompare other, Object sortState) {
		CollationKey key = ((StringCollationKey) other).m_key;
		if (m_key == null || key == null)
			return (m_key == null) ? ((key == null) ? 0 : -1) : 1;
		return m_key.compareTo(key);
	}
}
