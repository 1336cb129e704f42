/*
 * Page control whose value comes from a data source run through the page manager; it writes no
 * HTML of its own. notifyPageLoaded must come first, because it records the page and initialises
 * the data under the name set by setName, and most other methods use that page. When the manager
 * returns a two-part array, invokeQuery names the metadata, marks the query as invoked and builds
 * or refreshes the table data store under the top-most parent page. cleanup closes the data and
 * ignores any AgoException.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgoData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Define a value which gets obtained from an Ago Server somewhere.
 * <p>
 */
public class AgpData extends AgoData implements AgiPageControl, AgiPageCleanup, Serializable {
    
    static final long serialVersionUID = -149012370506333025L;
    /**
     * Both are transient, so after deserialization they stay null until setName and
     * notifyPageLoaded run again.
     */
    protected transient AgpPage m_page;
    protected transient String m_name;

    public void cleanup() {
        try {
            close();
        } catch (AgoException e) {
            // ignore error
        }
    }

    public void generateHTML(String namespace, PrintWriter writer) throws IOException {
    }

    public String getPrefix() {
        return "agpData";
    }

    /**
     * Returns null when a data source is set, and otherwise the page's database name.
     */
    public String getTableDataStoreDatabase() {
        if (getDataSource() != null)
            return (null);
        return (m_page.getDatabase());
    }

    /**
    * This method overrides the same AgoData class method.  This data has
    * its own TableDataStore for its top level TableDataStore.
    */
    public String getTableDataStoreName() {
        return (m_name);
    }
    
    /**
     * Once the base class has set up the store, its locale and time zone for conversions are made
     * to match the page, provided a store exists.
     */
    public void initTableDataStore(TableDataStoreUser topLevel, AgiDataSource dataSource, String rowKeyPrefix) throws AgoException {
        super.initTableDataStore(topLevel, dataSource, rowKeyPrefix);
        TableDataStore tds = getTableDataStore();
        if (tds != null) {
            tds.setConversionLocale(m_page.getLocale());
            tds.setConversionTimeZoneID(m_page.getTimeZoneID());
        }
    }

    public Serializable invokeQuery(Serializable param) throws Exception {
        String busObjSpec = getDataSource();
        // Without a data source spec, the query cannot run and an unrecoverable error naming this
        // control is raised.
        if (busObjSpec == null)
            throw new AgoUnrecoverableSystemException(null, PageRsrc.getIC(), 1, m_name, null);
        AgiPageManager sess = m_page.getPageManager();
        String dbname = m_page.getDatabase();
        Serializable result = sess.invokeDataSourceObject(dbname, busObjSpec, param);
        // An array result carries the metadata at index 0 and the real result at index 1, and that
        // result may be an exception that is rethrown here.
        if (result != null && result instanceof Object[]) {
            Object[] o = (Object[])result;
            result = (Serializable)o[1];
            if (result instanceof Exception)
                throw (Exception)result;
            MetaData dataSource = (MetaData)o[0];
            dataSource.setValue("Name", m_name);
            
            // Stick data with top most page
            AgpPage topLevel = m_page;
            AgpPage pf;
            // Climbs parent links until a page has no parent, so the data attaches to the
            // outermost page.
            while ((pf = topLevel.getParentPage()) != null) {
                topLevel = pf;
            }
    
            try {
                setInvokedQuery();
                TableDataStore tds = getTableDataStore();
                // The first invocation builds the store hierarchy, and each later one
                // reinitialises the existing store with the new metadata.
                if (tds == null)
                    TableDataStore.initChildHierarchy(topLevel, this, m_name, dataSource);
                else
                    tds.reInit(dataSource);
                return (result);
            } catch (AgoException e) {
                throw new AgoUnrecoverableSystemException(e, null);
            }
        } else if (result instanceof Exception)
            throw (Exception)result;
        return (result);
    }

    public int notifyPageLoaded(AgpPage page, AgiHttpServletRequest req,
            AgiHttpServletResponse resp) {
        // Records the page before init, because init and the later query calls depend on it.
        m_page = page;
        // Pass null for toplevel
        init(m_name, m_page, null);
        return (0);
    }

    public void notifyPageRequestBegin(AgiHttpServletRequest req,
            AgiHttpServletResponse resp) {
    }

    public void notifyPageRequestEnd(AgiHttpServletRequest req,
            AgiHttpServletResponse resp) {
    }

    /**
     * Posted values are ignored, and no submit processor is returned.
     */
    public com.syrorio.shr.page.AgiPageSubmitProcessor notifyPostValue(String name, String value) {
        return (null);
    }

    public com.syrorio.shr.page.AgiPageSubmitProcessor notifyPostValues(String name, String[] values) {
        return (null);
    }

    public void setName(String name) {
       m_name = name;
    }
}
