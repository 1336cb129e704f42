package com.syrorio.shr.page;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiRowQuery;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Primary data object of a page. Most navigation and edit calls go to a data proxy when one
 * exists. Otherwise they validate the page's current record first and do nothing, or return false,
 * when validation fails.
 */
public class AgpDataPrimary extends AgpData implements AgiRowQuery {
	
	/**
	 * 1 inserts a new row, 2 begins a find, 3 queries the first row. The default 0 does none of
	 * these in initTableDataStore.
	 */
	private transient int m_dataMode = 0;
	/**
	 * Becomes true only in setPropertyName and is never reset here. Until then the property
	 * getters report no columns.
	 */
	private transient boolean m_dataAccessAllowed;
	
	/**
	 * True while positioned on a real record. validatePage skips validation while this is false.
	 */
	private transient boolean m_validRecord;
	private transient AgpData m_dataProxy;
	private transient boolean m_autoQuery = true;
	
	public AgpDataPrimary(AgpPage page) {
		super();
		
		m_page = page;
		init(null, m_page, null);

		setUseExpressions(false);
    }
	
	/**
	 * Determine if this page branch can have children.<br>
	 * <p>
	 * If this table has a data proxy, then this function calls on the proxy's
	 * function.
	 * @return      <code>true</code> if, and only if, children are
	 *				allowed;
	 *              <code>false</code>otherwise.
	 */
	
	public boolean allowsChildren() {
		AgpData dp = getDataProxy();
		if (dp != null) {
			return dp.allowsChildren();
		}

		return super.allowsChildren();
	}
	
	/**
	 * Appends a child row, after validating the page.
	 */
	public void appendChild() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.appendChild();
			return;
		}

		if (!validatePage_NT())return;
		super.appendChild();
		m_validRecord = true;
	}
	
	public void delete() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.delete();
			return;
		}
		super.delete();
	}
	
	public AgpData getDataProxy() {
		// An explicitly set proxy wins. Otherwise the parent page's data object is used,
		// recomputed on every call, when shouldProxy agrees.
		if (m_dataProxy != null)return m_dataProxy;
		
		if (shouldProxy(m_page)) {
			AgpPage p;
			
			p = m_page.getParentPage();
			return (p != null) ? p.agData : null;
		}
		return null;
	}
	
	/**
	 * Return the number of data columns
	 */	
	public int getPropertyCount() {
		// Before any property is named, the object reports zero columns, -1 for lookups and null
		// for names.
		if (!m_dataAccessAllowed)return 0;
		return super.getPropertyCount();
	}
	
	public int getPropertyIndex(String s) {
		if (!m_dataAccessAllowed)return -1;
		return super.getPropertyIndex(s);
	}
	
	/**
	 * Return property name corresponding to the property index 
	 */ 
	public String getPropertyName(int colnum) {
		if (!m_dataAccessAllowed)return null;
		return super.getPropertyName(colnum);
	}
	
	/**
	 * Go to the first child, after validating the page.
	 */
	public boolean gotoChild() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoChild();
		}
		if (!validatePage_NT())return false;
		return super.gotoChild();
	}
	
	/**
	 * Go to the first record, after validating the page.
	 */
	
	public boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoFirst();
		}
		if (!validatePage_NT())return false;
		// Record validity follows the navigation result, so a failed move turns off later
		// validation.
		m_validRecord = super.gotoFirst();
		return m_validRecord;
	}
	
	/**
	 * Go to the last record, after validating the page.
	 */

	public boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoLast();
		}
		if (!validatePage_NT())return false;
		
		m_validRecord = super.gotoLast();
		return m_validRecord;
	}
	
	/**
	 * Go to the next record, after validating the page.
	 */

	public boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;

		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoNext();
		}
		if (!validatePage_NT())return false;

   		return super.gotoNext();
	}
	
	/**
	 * Goto the parent node, after validating the page.
	 */

	public boolean gotoParent() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoParent();
		}
		if (!validatePage_NT())return false;
		return super.gotoParent();
	}
	
	/**
	 * Go to the previous record, after validating the page.
	 */

	public boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;

		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoPrevious();
		}

		if (!validatePage_NT())return false;
		return super.gotoPrevious();
	}
	
	public boolean gotoRoot() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;

		dp = getDataProxy();
		if (dp != null) {
			return dp.gotoRoot();
		}

		if (!validatePage_NT())return false;
		return super.gotoRoot();
	}
	
	/**
	 * Determine if this page branch has any children.<br>
	 * <p>
	 * If this table has a data proxy, then this function calls on the proxy's
	 * function.  If not then the inherited version of this
	 * function is called.
	 * @return      <code>true</code> if, and only if, has children;
	 *              <code>false</code>otherwise.
	 */
	public boolean hasChildren() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.hasChildren();
		}
		return super.hasChildren();
	}
	
	public boolean haveRowsChanged() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			return dp.haveRowsChanged();
		}

		return TableDataStore.isDataStoreDirty(m_page);
	}
	
	/**
	 * Init the datastore and prepare it according to the data mode:
	 * 1 inserts a new row, 3 queries the first row when automatic
	 * query is on, 2 begins a find.
	 */
	
	public void initTableDataStore(TableDataStoreUser topLevel,
		AgiDataSource ds,
		String rowKeyPrefix)
		throws AgoException {
		super.initTableDataStore(topLevel, ds, rowKeyPrefix);
		// Mode 1 puts the datastore in insert-only state and adds a row at once. Any failure is
		// wrapped in AgoException.
		if (m_dataAccessAllowed && m_dataMode == 1) {
			getTableDataStore().insertOnly(true);
			
			try {
				insertAfter();
			} catch (Exception exx) {
				throw new AgoException(exx, "");
			}
		} else if (m_dataAccessAllowed && m_dataMode == 3 && m_autoQuery) {
			// Goes to the base class directly, bypassing the proxy and page validation.
			m_validRecord = super.gotoFirst();
		} else if (m_dataMode == 2) {
	     		m_page.agDataMgr.beginFind();
		}
	}
	
	public void insertAfter() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.insertAfter();
			return;
		}
		
		if (!validatePage_NT())return;
		super.insertAfter();
		m_validRecord = true;
	}
	
	public void insertBefore() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.insertBefore();
			return;
		}
		
		if (!validatePage_NT())return;
		super.insertBefore();
		m_validRecord = true;
	}
	
	public void makePrimaryVersion() {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.makePrimaryVersion();
			return;
		}
		if (!validatePage_NT())return;
		super.makePrimaryVersion();
	}
	
	public void refreshRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.refreshRows();
			return;
		}
		
		if (!m_dataAccessAllowed)return;
		// Marks the page as refreshing for the duration of the datastore refresh.
		m_page.m_inRefresh = true;
		try {
			TableDataStore.refresh(m_page);
		} finally {
			m_page.m_inRefresh = false;
		}
		// The cursor moves back to the first row after a refresh, again without validation.
		m_validRecord = super.gotoFirst();
	}
	
	/**
	 * Builds a query from the given property values and executes it.
	 * <P>
	 * String values are matched as prefixes, numbers, booleans and
	 * date/time values are matched exactly; empty values are skipped.
	 * <P>
	 * @param propertyValues values keyed by property name
	 * @return true if a valid record was found
	 */
	
	public boolean rowQuery(Hashtable propertyValues) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		String query = null;

		// Each non-empty value becomes one parenthesised term joined by "and". For example
		// {name:"Sm", age:3} gives (name like "Sm%") and (age=3). Term order follows the
		// Hashtable's enumeration.
		for (Enumeration e = propertyValues.keys(); e.hasMoreElements();) {
			String prop = (String) e.nextElement();
			Object newValue = propertyValues.get(prop);
			
			char type;
			try {
				type = getTableDataStore().getColumnType(getPropertyIndex(prop));
			}
			catch(AgoException exx) {
				// The three declared exception types are rethrown as they are. Any other
				// AgoException is wrapped as unrecoverable.
				if (exx instanceof AgoSecurityException)throw (AgoSecurityException)exx;
				if (exx instanceof AgoTransientSystemException)throw (AgoTransientSystemException)exx;
				if (exx instanceof AgoUnrecoverableSystemException)throw (AgoUnrecoverableSystemException)exx;
				throw new AgoUnrecoverableSystemException(exx, null);
			}
			
			Locale locale = m_page.getLocale();
			String zoneStr = m_page.getTimeZoneID();

			newValue = AgConvert.toType(newValue, type, locale, zoneStr);
			
			String val = null;
			
			// Date, time and timestamp columns use the value's own toString. Other values are
			// formatted with the US locale, whatever the page locale is.
			if (type == 'D' || type == 't' || type == 'T') {
				val = ((Date)newValue).toString();
			} else {
				val = AgConvert.toString(newValue, java.util.Locale.US);
			}
				
			// Empty values add no term. If every value is empty, the query stays null.
			if (StringMisc.isEmpty(val))continue;
			
			String term;
			
			term = prop;
			if (newValue instanceof String) {
				term += " like \"" + StringMisc.javaEscape(val) + "%\"";
			} else if (newValue instanceof Number) {
				term += "=" + val;
			} else if (newValue instanceof Boolean) {
				term += "=" + val;
			} else if (newValue instanceof java.sql.Date) {
				term += "=\"" + val + "\"";
			} else if (newValue instanceof Time) {
				term += "=\"" + val + "\"";
			} else if (newValue instanceof Timestamp) {
				term += "=\"" + val + "\"";
			} else {
				// A converted value of any other type aborts the whole query.
				throw new AgoUnrecoverableSystemException(null);
			}
			
			if (query == null) {
				query = "(" + term + ")";
			} else {
				query += " and (" + term + ")";
			}
		}

		// Cleared first, so the result reflects only what internalQuery leaves behind.
		m_validRecord = false;
		internalQuery(query);
		return m_validRecord;
	}
	
	public void setAutomaticQuery(boolean b) {
		m_autoQuery  = b;
	}
	
	public void setDataMode(int mode) {
		m_dataMode = mode;
	}
	
	public void setDataProxy(AgpData dp) {
		m_dataProxy = dp;
	}
	
	/**
	 * Set the property name and allow data access.
	 */	
	public void setPropertyName(int n, String name) {
		m_dataAccessAllowed = true;
		super.setPropertyName(n, name);
	}
	
	/**
	 * Proxy only when the binding manager requires it and nothing below the page holds its own
	 * data. Subpages are checked recursively. A view panel, or any data object other than the
	 * page's own agData, vetoes the proxy, and the loop stops at the first veto.
	 */
	private boolean shouldProxy(AgpPage page) {
		boolean bProxy = page.getAgoBindingManager().mustProxy(this);
		if (bProxy) {
			AgiPageControl[] controls = page.getControls();

			for (int i = 0; bProxy && i < controls.length; i++) {
				if (controls[i] instanceof AgpPage) {
					bProxy = shouldProxy((AgpPage) controls[i]);
				} else if (controls[i] instanceof AgpViewPanel) {
					bProxy = false;
				} else if (controls[i] instanceof AgpData) {
					if (controls[i] == page.agData)
						continue;
					
					bProxy = false;
				}
			}
		}
		return bProxy;
	}
	
	public void updateRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException, AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException {
		AgpData dp;
		
		dp = getDataProxy();
		if (dp != null) {
			dp.updateRows();
			return;
		}
		
		if (!validatePage_NT())return;
		TableDataStore.update(m_page);
	}
	
	/**
	 * Update the data in multiple data providers in a single transaction. 
	 * @param dataObjects the data providers
	 */
	
	public void updateTransactionally(AgpData[] dataObjects) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException, AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException {
		// Not forwarded to the data proxy, unlike updateRows.
		TableDataStore.updateTransactionally(dataObjects);
	}

	public boolean usingTableDataStore() {
		return m_dataAccessAllowed;
	}	
	
	public boolean validatePage() throws Exception {
		// With no current record there is nothing to validate, so the page passes.
		if (!m_validRecord)return true;
		
		if (!m_page.agDataMgr.validateAll()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Any exception during validation counts as failure, so the calling operation is skipped
	 * without an error.
	 */
	private boolean validatePage_NT() {
		try {
			return validatePage();
		} catch (Exception e) {
			return false;
		}
	}

}
