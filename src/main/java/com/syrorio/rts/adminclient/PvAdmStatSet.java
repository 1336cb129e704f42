package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.rts.adminapi.AgoAdmStatInfo;
import com.syrorio.rts.rtsutil.RtsUtilHelper;
import com.syrorio.rts.rtsutil.StatHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Build up a set of statistics references for a single server or cluster.
 * The values of the statistics are requested from the server's statistics
 * resource; once values have been retrieved the set is frozen.
 */
class PvAdmStatSet implements AgiAdmStatSet
{
    // The Vector that holds the statistics
    private Vector  m_stats = new Vector();
    private AgoRsrcMgr  m_IC = PvrAdmResources.getIC();

    private String      m_clusterSpec;
    private String      m_serverSpec;
    private URL         m_statsURL;
    private URL         m_statResourceUrl;

    // indication that this stat set has been used to get values once, and can no longer be selected, etc.
    private boolean     m_freeze;

    private static final String STATS_LOCATION = "SilverStream/Statistics";
    private static final String ACTION_SETSTATINFOS = "action=createStatSet";


    /**
     * Reads a StatSet metadata tree and groups its StatInfo children by owner path. The cluster
     * and server specs are taken from each leading child until the first one with both a name and
     * an owner path. Every later owner path must agree with them.
     */
    PvAdmStatSet (InputStream in) throws AgoUnrecoverableSystemException, AgoSecurityException, IOException {
        // Our ultimate goal is to map the serverURLs to stat names for that server

        Hashtable elementStatsTable = new Hashtable();
        MetaData child;
        String metatype = null;

        try {
            MetaData meta = MetaDataParser.fromStream(in);

            boolean bFirstElement = true;
            // iterate over the StatInfo set, one at a time getting an AdmStatElement associated with
            // each one
            for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData()) {
                String  name = (String) child.getProperty("StatName");
                String  ownerPath = (String) child.getProperty("OwnerPath");

                if (bFirstElement) {
                    String  splitOwnerPath[] = StatHelper.splitPath(ownerPath);
                    // splitPath yields the cluster at index 0 and the server at index 1, either of
                    // which may be null.
                    m_serverSpec = splitOwnerPath[1];
                    m_clusterSpec = splitOwnerPath[0];
                }
                else {
                    // check this ownerpath against the current server.  if this is a cluster,
                    // we obviously had better be a cluster.  otherwise if we are a server, we
                    // cannot select stats from a different server.
                    checkServerPath(ownerPath);
                }
                // skip any null/missing properties
                boolean bNamePresent = !StringMisc.isEmpty(name);
                boolean bPathPresent = !StringMisc.isEmpty(ownerPath);

                if (bNamePresent && bPathPresent) {
                    // Grouping by owner path lets each element be queried once with all of its
                    // names.
                    Vector  statList = (Vector) elementStatsTable.get(ownerPath);
                    if (statList != null) {
                        statList.addElement(name);
                    }
                    else {
                        statList = new Vector();
                        statList.addElement(name);
                        elementStatsTable.put(ownerPath, statList);
                    }
                    // Cleared only after a complete child, so incomplete leading children keep
                    // resetting the specs instead of being checked.
                    bFirstElement = false;
                }
            }

            // go through table of stats, and query the element at this path for the associated AgoAdmStatInfos
            Enumeration paths = elementStatsTable.keys();
            while (paths.hasMoreElements()) {
                String  path = (String) paths.nextElement();
                // Paths with no element are skipped without error, and their stats drop out of the
                // set.
                AgiAdmStatElement   element = AgAdmin.getStatElement(path);
                if (element != null) {
                    Vector  vStats = (Vector) elementStatsTable.get(path);
                    String  statNames[] = new String[vStats.size()];
                    vStats.copyInto(statNames);
                    AgoAdmStatInfo  infos[] = element.getStatInfos(statNames);
                    if (infos != null) {
                        // add the stats to our collection
                        for(int j = 0; j < infos.length; j++) {
                            m_stats.addElement(infos[j]);
                        }
                    }
                }
            }
        }
        catch (IOException ioe) {
            // Rethrown as is so I/O failures reach the caller unwrapped rather than through
            // handleException.
            throw ioe;
        }
        catch (Exception e) {
            // If handleException returns, stats added before the failure stay in the set.
            PvAdmHelper.handleException(e, m_IC, 174, true);
        }

    }

    /**
     * At least one of cluster or server must be present in the spec. The other may stay null.
     */
    PvAdmStatSet (String cloneSpec) {
        String  splitCloneSpec[] = StatHelper.splitPath(cloneSpec);
        m_serverSpec = splitCloneSpec[1];
        m_clusterSpec = splitCloneSpec[0];
        // make sure the initial string has either a cluster, or a server
        if (StringMisc.isEmpty(m_serverSpec) && StringMisc.isEmpty(m_clusterSpec)) {
            throw new AgoApplicationException(null, m_IC, 0, cloneSpec, null);
        }
    }


    /**
     * Add a new Statistic to the set.
     *
     * @param stat   statistic to be added
     *
     * @throws  AgoApplicationException if this stat set has been frozen (ie. it has been used to getValues() already)
     *          or if this element has an invalid OwnerPath
     */
    public void addStat(AgoAdmStatInfo stat) {
        // A null stat is ignored, even on a frozen set.
        if (stat != null) {
            if (m_freeze) {
                throw new AgoApplicationException(null, m_IC, 186);
            }
            // Checked before adding, so a rejected path leaves the set unchanged.
            checkServerPath(stat.getOwnerPath());
            m_stats.addElement(stat);
        }
    }

    // helper to validate the ownerpath of a statinfo against the cluster/server
    // as currently defined for this statSet
    private void checkServerPath(String ownerPath) {
        // A path with a cluster part is accepted only by a cluster set whose cluster URL matches.
        // A path without one is accepted only by a set with no cluster.
        String  splitOwnerPath[] = StatHelper.splitPath(ownerPath);
        if (splitOwnerPath[0] != null) {
            if (m_clusterSpec == null) {
                // we must be a server, so this is not valid
                throw new AgoApplicationException(null, m_IC, 187, ownerPath, null);
            }
            // Compared as URLs rather than strings, so specs that parse to equal URLs match.
            if (!AgoURLHelper.getUrlFromSpec(m_clusterSpec).equals(AgoURLHelper.getUrlFromSpec(splitOwnerPath[0]))) {
                // conflicting cluster
                throw new AgoApplicationException(null, m_IC, 177, splitOwnerPath[0], m_clusterSpec);
            }
        }
        else {
            if (m_clusterSpec != null) {
                // we should be a cluster
                throw new AgoApplicationException(null, m_IC, 188, ownerPath, m_clusterSpec);
            }
        }
        if (splitOwnerPath[1] != null) {
            // A set with no server accepts any server part. A path with no server part is accepted
            // by any set.
            if (m_serverSpec != null) {
                // compare server
                if (!AgoURLHelper.getUrlFromSpec(m_serverSpec).equals(AgoURLHelper.getUrlFromSpec(splitOwnerPath[1]))) {
                    // conflicting server
                    throw new AgoApplicationException(null, m_IC, 178, splitOwnerPath[1], m_serverSpec);
                }
            }
        }
    }

    /**
     * Overloaded from Object, this method will compare this statSet and another statSet
     * for similarity.
     *
     * @return true if the two statSets have the same unique name
     */
    public boolean equals(Object obj) {
        boolean eq = false;

        // Equal only when unique names match, which includes the order of the stats.
        if (obj != null && obj instanceof PvAdmStatSet) {
            PvAdmStatSet info = (PvAdmStatSet)obj;
            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }

        return(eq);
    }

    /**
     * Retrieve the statInfos stored in this statistic set
     *
     * @return  an array of the statistic infos stored in the set, or null if the set is empty.
     */
    public AgoAdmStatInfo[] getStats() {
        AgoAdmStatInfo  infos[] = null;
        // An empty set yields null, not an empty array.
        if (!m_stats.isEmpty()) {
            infos = new AgoAdmStatInfo[m_stats.size()];
            Misc.enumToArray(m_stats.elements(), infos);
        }
        return (infos);
    }


    /**
     * Get a string representation that should be unique
     *
     * @return  a string with the identity information for this object
     */
    public String getUniqueName() {
        // Build a string to uniquely identify this object
        String un = getClass().getName() + ": ";

        // A missing spec still emits ":", so positions stay fixed. For example, no cluster and
        // server "srv" gives "com.syrorio.rts.adminclient.PvAdmStatSet: :srv:[...]".
        un += (m_clusterSpec != null ? m_clusterSpec + ":" : ":");
        un += (m_serverSpec != null ? m_serverSpec + ":" : ":");

        // The name, and so hashCode, changes whenever stats are added or removed. Don't mutate a
        // set while it is held in a hashed collection.
        un += m_stats.toString();

        return(un);
    }


    /**
     * Retrieve the actual values of the server/cluster's current statistics.
     * The first call registers the set with the server; every call
     * requests the values from the server again.
     *
     * @return  an array of the corresponding statistic values.  to associate each of the
     *          values with the given statistic info object, you must assume the same ordering
     *          of statistic infos as the array returned from getStats() call.
     *
     * @throws  AgoSecurityException if your associated AgAdmin connection does not have permissions to view
     *          all of the values for these statistics.
     * @throws  AgoUnrecoverableSystemException in other cases
     */
    public long[] getValues() throws AgoUnrecoverableSystemException, AgoSecurityException {
        long[]  values = null;
        try {
            // An empty set returns null without contacting the server and without freezing.
            if (!m_stats.isEmpty()) {

                // Only before the first successful read: registers the stat list with the server.
                // Later calls reuse m_statResourceUrl.
                if (!m_freeze) {
                    // The server is preferred. The cluster is used only when the set names no
                    // server.
                    String serverSpec = m_serverSpec != null ? m_serverSpec : m_clusterSpec;
                    URL serverURL = AgoURLHelper.getUrlFromSpec(serverSpec);
                    // construct a url that the rts util will be able to handle
                    // to request a creation of the above statSet
                    m_statsURL = AgoURLHelper.buildUrlWithRelative(serverURL, STATS_LOCATION + "?" + ACTION_SETSTATINFOS);
                    // encode the list of infos into a metadata node

                    MetaData    meta = statInfosToMeta();

                    // This class's loader is passed so the server utilities resolve classes
                    // through it.
                    ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatSet").getClassLoader();

                    String  strURL = (String) RtsUtilHelper.toURLWithMeta(m_statsURL, meta, true,
                                                                                        cl);
                    m_statResourceUrl = AgoURLHelper.buildUrlWithRelative(serverURL, strURL);
                }

                // read the current values from the stat resource created above
                ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatSet").getClassLoader();

                // Values line up with m_stats order, as sent by statInfosToMeta. If this throws,
                // m_freeze stays false and the next call registers again.
                values = (long[])RtsUtilHelper.fromURLWithObject(m_statResourceUrl, cl);

                // after we select a value from one of these, we've created an intermediate resource,
                // and the statSet is frozen forever
                m_freeze = true;
            }
        }
        catch(Exception e) {
            // If handleException returns, null is returned.
            PvAdmHelper.handleException(e, m_IC, 175);
        }

        return(values);
    }


    /**
     * Overloaded from super's implementation to return an int that
     * represents this object.  Implemented such that the value returned
     * from getUniqueName is used to calculate its hash code value.
     * This method is supported for the benefit of hashtables such as those
     * provided by java.util.Hashtable.
     *
     * @see Object#hashCode
     */
    public int hashCode() {
        // Derived from the same unique name as equals, so the two stay consistent.
        return(getUniqueName().hashCode());
    }


    /**
     * Remove a statistic from this statistic set.
     *
     * @param stat  the statistic to be removed.
     *
     * @throws  AgoApplicationException if this stat set has been frozen (ie. it has been used to getValues() already)
     */
    public void removeStat(AgoAdmStatInfo stat) {
        if (stat != null) {
            if (m_freeze) {
                throw new AgoApplicationException(null, m_IC, 186);
            }
            // Vector.removeElement removes only the first equal element.
            m_stats.removeElement(stat);
        }
    }


    /**
     * Add the given statistics to this set.
     * @param stats the statInfos to store in the set.
     *
     * @throws  AgoApplicationException if this stat set has been frozen (ie. it has been used to getValues() already)
     *          or if an element has an invalid OwnerPath
     */
    public void setStats(AgoAdmStatInfo[] stats) {
        // A null array is ignored, even on a frozen set.
        if (stats != null) {
            if (m_freeze) {
                throw new AgoApplicationException(null, m_IC, 186);
            }
            for(int i = 0; i < stats.length; i++) {
                // Each entry is checked just before it is added, so a bad entry throws after the
                // earlier ones are already in the set.
                checkServerPath(stats[i].getOwnerPath());
                m_stats.addElement(stats[i]);
            }
        }
    }


    // helper to pull together the list of stat infos to their representation as
    // a metadata tree in our private format
    private MetaData statInfosToMeta() {
        // Writes a StatSet root with one StatInfo child per stat, carrying StatName and OwnerPath.
        // These are the names the InputStream constructor reads back.
        MetaData    meta = new MetaData();
        meta.setType("StatSet");
        meta.setProperty("StatVersion", "1.0");

        for (int i = 0; i < m_stats.size(); i++) {
            MetaData    child = meta.addChild();
            child.setType("StatInfo");
            AgoAdmStatInfo  info = (AgoAdmStatInfo) m_stats.elementAt(i);
            child.setValue("StatName", info.getName());
            child.setValue("OwnerPath", info.getOwnerPath());
        }

        return (meta);
    }

    /**
     * Streams out the persistent data for this object to a file.
     *
     * @param file  the file that is to receive the persistent data.
     *
     * @throws AgoUnrecoverableSystemException if an error occurs while locating resources or streaming.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void toFile(File file) throws AgoUnrecoverableSystemException, IOException {
        if (file != null) {
            try {
                MetaData    meta = statInfosToMeta();
                // A null file writes nothing.
                MetaDataStreamer.toFile(meta, file.getAbsolutePath(), null, 0);
            }
            catch (IOException ioe) {
                // Rethrown unwrapped. Other failures are wrapped with message 173.
                throw ioe;
            }
            catch(Exception e) {
                throw new AgoUnrecoverableSystemException(e, m_IC, 173);
            }
        }
    }

    /**
     * Streams out the persistent data for this object to an OutputStream.
     *
     * @param out the OutputStream that is to receive the persistent data.
     *
     * @throws AgoUnrecoverableSystemException if an error occurs while locating resources or streaming.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void toStream(OutputStream out) throws AgoUnrecoverableSystemException, IOException {
        if (out != null) {
            try {
                MetaData    meta = statInfosToMeta();
                MetaDataStreamer.toStream(meta, out, null, 0);
            }
            catch (IOException ioe) {
                // Rethrown unwrapped. Other failures are wrapped with message 172.
                throw ioe;
            }
            catch(Exception e) {
                throw new AgoUnrecoverableSystemException(e, m_IC, 172);
            }
        }
    }


    /**
     * Retrieve a string representation of this object containing the
     * cluster, the server and the statistics of this set.  This method is
     * supported primarily for debugging purposes.
     *
     * @return  a string representation of this StatSet.
     */
    public String toString() {
        // The hex hash comes from the unique name, so it changes as stats change.
        String  text = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
        String  summary[] = new String[3];
        summary[0] = m_clusterSpec != null ? m_clusterSpec : "";
        summary[1] = m_serverSpec != null ? m_serverSpec : "";
        summary[2] = m_stats.toString();
        text += m_IC.buildMessage(258, summary);

        return(text);
    }
}
