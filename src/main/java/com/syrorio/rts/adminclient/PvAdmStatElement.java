package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgoAdmStatInfo;
import com.syrorio.rts.rtsutil.RtsUtilHelper;
import com.syrorio.rts.rtsutil.StatHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Leaf stat element. Its stat packages are fetched from the server on first use and kept in
 * m_stats.
 */
class PvAdmStatElement implements AgiAdmStatElement {
    ///
    ///  Protected constants.
    ///

    protected static final String STATS_LOCATION = "SilverStream/Statistics";
    protected static final String PARAM_PATH = "path";


    ///
    ///  Protected members
    ///

    protected URL m_statsURL;
    protected String m_path;
    protected String m_name;
    protected String m_type;
    protected AgoRsrcMgr m_IC;


    ///
    ///  Private constants.
    ///

    private static final String ACTION_GETALLSTATINFOS = "action=getAllStatInfos";
    private static final String ACTION_GETSTATINFOS = "action=getStatInfos";


    ///
    ///  Private members
    ///

    private Vector m_stats;


    ///
    ///  Constructors
    ///

    PvAdmStatElement(String name, String type, String path) throws MalformedURLException {
        m_name = name;
        m_type = type;
        m_path = path;

        // When the second part of the split path is non-null it is the server base; otherwise the
        // first part is.
        String parts[] = StatHelper.splitPath(m_path);

        m_statsURL = (parts[1] != null) ?
                AgoURLHelper.createAgHttpURL(parts[1]) :
                AgoURLHelper.createAgHttpURL(parts[0]);

        // The statistics requests all go to STATS_LOCATION resolved against that base.
        m_statsURL = AgoURLHelper.buildUrlWithRelative(m_statsURL, STATS_LOCATION);
        m_IC = PvrAdmResources.getIC();
    }


    ///
    ///  Public methods
    ///

    /**
     *  Deletes this element from the parent container.  This operation is
     *  not supported.
     *
     *  @throws AgoApplicationException  Always.
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Always throws; stat elements cannot be deleted from the client.
        throw new AgoApplicationException(null, m_IC, 3,
            m_IC.getString(5),null);
    }

    /**
     *  Test for equality.  Two PvAdmStatElement objects are considered
     *  to be the same if their unique names are the same.
     *
     *  @see PvAdmStatElement#getUniqueName()
     */

    public boolean equals(Object obj) {
        boolean eq = false;

        // A PvAdmStatContainer also passes instanceof. Its unique name carries a different class
        // name, so it never equals a plain element.
        if (obj != null && obj instanceof PvAdmStatElement) {
            PvAdmStatElement info = (PvAdmStatElement)obj;

            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }

        return (eq);
    }

    /**
     *  Gets the name of the stat element.
     */

    public String getElementName() {
        return(m_name);
    }

    /**
     *  Gets the name of this element.
     */

    public String getName() {
        return(m_name);
    }

    /**
     *  Gets the complete pathname for this element.
     */

    public String getPath() {
        return (m_path);
    }

    /**
     *  Gets the number of available statistics packages contained by
     *  this element.
     */

    public int getStatCount() {
        // Loads m_stats on first use. Returns 0 if the load fails or the server returned null.
        if (m_stats == null) {
            try {
                getStatInfos();
            } catch (Exception ex) {
                // The count stays 0; the error is reported again by the next getStatInfo call.
            }
        }
        return (m_stats == null ? 0 : m_stats.size());
    }

    /**
     *  Gets a particular stat package by index.  Returns null if the
     *  index is out of range.
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public AgoAdmStatInfo getStatInfo(int index) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgoAdmStatInfo retInfo = null;

        try {
            // A null server reply keeps m_stats null, so each later call asks again. An empty
            // reply is cached and stops further requests.
            if (m_stats == null) {
                m_stats = internalGetStatInfos();
            }

            // Out-of-range indexes, negative ones included, give null instead of an exception.
            if (m_stats != null && index >= 0 && index < m_stats.size()) {
                retInfo = ((AgoAdmStatInfo)m_stats.elementAt(index));
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 171, m_path, null);
        }

        return (retInfo);
    }

    /**
     *  Gets a stat package by name
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public AgoAdmStatInfo getStatInfo(String statName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgoAdmStatInfo retInfo = null;

        try {
            if (m_stats == null) {
                m_stats = internalGetStatInfos();
            }

            if (m_stats != null) {
                for (int i = 0; i < m_stats.size(); i++) {
                    AgoAdmStatInfo info = (AgoAdmStatInfo)m_stats.elementAt(i);

                    // With duplicate names the first package wins. A null statName matches
                    // nothing.
                    if (info.getName().equals(statName)) {
                        retInfo = info;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 171, m_path, null);
        }

        return (retInfo);
    }

    /**
     *  Gets all available stat packages contained by this element.
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public AgoAdmStatInfo[] getStatInfos() throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgoAdmStatInfo infos[] = null;

        try {
            if (m_stats == null) {
                m_stats = internalGetStatInfos();
            }

            if (m_stats != null) {
                infos = new AgoAdmStatInfo[m_stats.size()];
                // Hands out a copy of the array, so callers cannot change the cache. The result is
                // null when the server returned null.
                m_stats.copyInto(infos);
            }
        } catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 171, m_path, null);
        }

        return (infos);
    }

    /**
     *  Gets all the specified stat packages contained by this element.
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public AgoAdmStatInfo[] getStatInfos(String[] statNames)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgoAdmStatInfo infos[] = null;

        // A null or empty list returns null without a request. This path never reads or fills
        // m_stats.
        if (statNames != null && statNames.length > 0) {
            try {
                URL url = AgoURLHelper.createAgHttpURL(
                        new StringBuffer(m_statsURL.toString())
                            .append("?")
                            .append(ACTION_GETSTATINFOS)
                            .append("&")
                            .append(PARAM_PATH)
                            .append("=")
                            .append(AgoHTTPHelper.escape(m_path)).toString());

                // The requested names travel in the request metadata, not in the URL.
                MetaData meta = new MetaData();
                meta.setType("StatRequest");
                meta.setProperty("StatNames", statNames);

                ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatElement").getClassLoader();
                infos = (AgoAdmStatInfo[])RtsUtilHelper.toURLWithMeta(url, meta, true, cl );
            } catch (Exception ex) {
                PvAdmHelper.handleException(ex, m_IC, 171, m_path, null);
            }
        }

        return (infos);
    }

    /**
     *  Gets the optional subtype for this element.
     *
     *  @return Always null.
     */

    public String getSubtype() {
        return(null);
    }

    /**
     *  Gets the type of the statistic element.
     */

    public String getType() {
        return (m_type);
    }

    /**
     *  Gets a human-readable string describing the specified stat type.
     */

    private String getTypeDesc(String type) {
        // String 211 is the fallback for types not listed below. Only leaf types are mapped here.
        String typeDesc = m_IC.getString(211);

        if ("EjbHome".equals(type)) {
            typeDesc = m_IC.getString(253);

        } else if ("Ejb2Home".equals(type)) {
            typeDesc = m_IC.getString(254);

        } else if ("Object".equals(type)) {
            typeDesc = m_IC.getString(255);

        } else if ("Session".equals(type)) {
            typeDesc = m_IC.getString(256);

        } else if ("Thread".equals(type)) {
            typeDesc = m_IC.getString(257);
        }

        return (typeDesc);
    }

    /**
     *  Gets a name that is guaranteed to be unique for each and every
     *  PvAdmStatElement object.
     */

    public String getUniqueName() {
        // Same format as the container's unique name, prefixed with this runtime class name.
        String un = new StringBuffer(getClass().getName()).append(": ").toString();
        un = new StringBuffer(un).append(m_name)
                                 .append(":")
                                 .append(m_type)
                                 .append(":")
                                 .append(m_path).toString();
        return (un);
    }

    /**
     *  Overridden to return a hash code that is consistent with
     *  PvAdmStatElement.equals().
     */

    public int hashCode() {
        // Built from the same string as equals(), so equal objects always share a hash code.
        return (getUniqueName().hashCode());
    }


    ///
    ///  Private methods
    ///

    /**
     *  Helper method to retrieve the list of AgoAdmStatInfo objects that are
     *  contained by this element.
     */

    private Vector internalGetStatInfos() throws Exception {
        Vector vInfos = null;
        AgoAdmStatInfo[] infos;
        int i;

        URL url = AgoURLHelper.createAgHttpURL(
                new StringBuffer(m_statsURL.toString())
                    .append("?")
                    .append(ACTION_GETALLSTATINFOS)
                    .append("&")
                    .append(PARAM_PATH)
                    .append("=")
                    .append(AgoHTTPHelper.escape(m_path)).toString());

        ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatElement").getClassLoader();
        infos = (AgoAdmStatInfo[])RtsUtilHelper.fromURLWithObject(url, cl);

        // A null reply returns null, leaving nothing cached. An empty array returns an empty
        // Vector.
        if (infos != null) {
            vInfos = new Vector();

            for (i = 0; i < infos.length; i++) {
                vInfos.addElement(infos[i]);
            }
        }

        return (vInfos);
    }

    /**
     *  Gets a string of information that describes this object.  Currently,
     *  the information returned is:
     *  <ul>
     *    <li> Object type
     *    <li> Element name
     *    <li> Element type
     *    <li> Element path
     *  </ul>
     */

    public String toString() {
        String str = new StringBuffer(getClass().getName())
                            .append("@")
                            .append(Integer.toHexString(hashCode()))
                            .append(": ").toString();

        String summary[] = new String[3];
        summary[0] = m_name;
        summary[1] = getTypeDesc(m_type);
        summary[2] = m_path;

        str = new StringBuffer(str).append(m_IC.buildMessage(241, summary)).toString();

        return(str);
    }
}
