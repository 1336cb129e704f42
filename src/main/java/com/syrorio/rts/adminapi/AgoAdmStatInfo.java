/*
 * Holds the identity of one statistic (name, description, kind, owner path) plus an optional item
 * subtype, and turns the numeric kind into a localized description through the Resources string
 * ids. Equality and hashing both use the same four identity fields, so two infos built separately
 * for the same statistic match, while the subtype is ignored. The summary, unique-name and
 * toString outputs all pass the kind through getKindDesc.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rts.rtsutil.RtsUtilHelper;

import java.io.Serializable;

/**	This class is the "data bag" aggregating identification info for StatSpec */
public class AgoAdmStatInfo implements Serializable {
	/** Contains/increases a (positive) number in each update */
	public static final int KIND_COUNTER = 1;
	/** Contains a (positive) number. */
	public static final int KIND_VALUE   = 2;
	/** Contains an absolute time */
	public static final int KIND_TIME    = 3;
	/** Contains a time duration */
	public static final int KIND_DURATION= 4;
	/** Contains an operating parameter	*/
	public static final int KIND_STATIC  = 5;

	/**
	 * KIND_FIRST and KIND_LAST bound the valid kind range 1..5, which getKindDesc checks before
	 * indexing g_kinds.
	 */
	private static final int KIND_FIRST = KIND_COUNTER;
	private static final int KIND_LAST  = KIND_STATIC;
	// Resource string ids of the kind descriptions, indexed by kind - KIND_FIRST
	private static final int[] g_kinds = new int[KIND_LAST];
	
	static {
		// Each slot is kind minus KIND_FIRST, e.g. KIND_TIME 3 - 1 = index 2; the array length
		// KIND_LAST (5) fits because kinds start at 1.
		g_kinds [KIND_COUNTER-KIND_FIRST] = Resources.STR_STAT_KIND_COUNTER;
		g_kinds [KIND_VALUE-KIND_FIRST] = Resources.STR_STAT_KIND_VALUE;
		g_kinds [KIND_TIME-KIND_FIRST] = Resources.STR_STAT_KIND_TIME;
		g_kinds [KIND_DURATION-KIND_FIRST] = Resources.STR_STAT_KIND_DURATION;
		g_kinds [KIND_STATIC-KIND_FIRST] = Resources.STR_STAT_KIND_STATIC;
	}
	
	private String m_name;
	private String m_description;
	private int m_kind;
	private String m_ownerPath;
	/**
	 * Set only through setItemSubtype, and left out of equals, hashCode and every string form.
	 */
	private String m_itemSubtype;
	
	public AgoAdmStatInfo (String name, String desc, int kind, String ownerPath) {
		m_name = name;
		m_description = desc;
		m_kind = kind;
		m_ownerPath = ownerPath;
	}
	
	public boolean equals (Object o) {
		boolean result = false;
		if ((o != null) && (o instanceof AgoAdmStatInfo)) {
			AgoAdmStatInfo ui = (AgoAdmStatInfo) o;
			if ((m_kind == ui.getKind()) && RtsUtilHelper.safeEquals(m_name, ui.getName()) && RtsUtilHelper.safeEquals(m_description, ui.getDescription()) && RtsUtilHelper.safeEquals(m_ownerPath, ui.getOwnerPath())) {
				result = true;
			}
		}
		return result;
	}
	
	public String getDescription () { return m_description; }
	public String getItemSubtype () { return m_itemSubtype; }
	public int getKind () { return m_kind; }

	private String getKindDesc (int kind) {
		int strID = Resources.STR_STAT_KIND_UNKNOWN;
		// Kinds outside 1..5, such as 0 or 7, keep the STR_STAT_KIND_UNKNOWN description instead
		// of indexing out of range.
		if ((kind >= KIND_FIRST) && (kind <= KIND_LAST)) {
			strID = g_kinds [kind-KIND_FIRST];
		}
		return Resources.getIC().getString(strID);
	} 

	public String getName () { return m_name; }
	public String getOwnerPath () { return m_ownerPath; }
	
	public String getSummaryString () {
		String params [] = new String[4];
		params[0] = m_name;
		params[1] = getKindDesc (m_kind);
		params[2] = m_description;
		params[3] = m_ownerPath;
		return Resources.getIC().buildMessage (Resources.STR_STAT_SUMMARY_EX, params);
	}
	
	/**
	 * A null name, description or owner path adds nothing between its ':' separators, so the
	 * segment count stays fixed.
	 */
	String getUniqueName () {
		String result = null;
		result = getClass().getName() + ":";
		result += ":";
		if (m_name != null) { result += m_name; }
		result += ":";
		result += getKindDesc (m_kind);
		result += ":";
		if (m_description != null) { result += m_description; }
		result += ":";
		if (m_ownerPath != null) { result += m_ownerPath; }
		return result;
	}
	
	/**
	 * Adds the kind to the hashes of the three strings that equals compares; a null string counts
	 * as 0.
	 */
	public int hashCode () {
		int result = 0;
		result = ((m_name == null) ? 0 : m_name.hashCode());
		result += ((m_description == null) ? 0 : m_description.hashCode());
		result += m_kind;
		result += ((m_ownerPath == null) ? 0 : m_ownerPath.hashCode());
		return result;
	}

	/**
	 * Changing any identity field changes hashCode, so an info already stored in a hash-based
	 * collection can no longer be found.
	 */
	public void setDescription (String desc) { m_description = desc; }
	
	public void setItemSubtype (String subtype) { m_itemSubtype = subtype; }

	/**
	 * No range check here; an out-of-range kind is later described with the unknown-kind string.
	 */
	public void setKind (int kind) { m_kind = kind; }
	
	public void setName (String name) { m_name = name; }
	
	public void setOwnerPath (String ownerPath) { m_ownerPath = ownerPath; }

	/**
	 * Uses the STR_STAT_SUMMARY template rather than getSummaryString's STR_STAT_SUMMARY_EX,
	 * prefixed by the class name and the hex hash code.
	 */
	public String toString () {
		String result = null;
		result = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String params [] = new String[4];
		params[0] = m_name;
		params[1] = getKindDesc (m_kind);
		params[2] = m_description;
		params[3] = m_ownerPath;
		result += Resources.getIC().buildMessage (Resources.STR_STAT_SUMMARY, params);
		return result;
	}
}
